package unnamed;

public interface ActionListener
{
    void onPrimary(int id);
    void onSecondary(int id);
}
