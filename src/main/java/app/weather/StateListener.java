/*
 * Callbacks reporting an enabled flag alone or with an integer state.
 */
package app.weather;

public interface StateListener
{
    void onEnabledChanged(Boolean enabled);

    void onStateChanged(Boolean enabled, int state);
}
