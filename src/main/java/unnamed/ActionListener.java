/*
 * Callback interface with two methods: one receives a percent value, the other an integer error
 * code.
 */
package unnamed;

public interface ActionListener
{
    void onProgress(int percent);
    void onError(int code);
}
