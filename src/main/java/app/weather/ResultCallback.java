/*
 * Single-method callback that delivers a LocationInfo result to its implementer.
 */
package app.weather;

public interface ResultCallback {
    void onResult(LocationInfo locationInfo);
}
