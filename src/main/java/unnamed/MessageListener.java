package unnamed;

/**
 * Callback that receives one text message.
 */
public interface MessageListener
{
    void onMessage(String msg);
}
