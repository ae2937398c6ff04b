/*
 * A callback with three independent notifications: a list of temperature strings, a message text,
 * or the current rain and snow flags.
 */
package app.weather;

import java.util.ArrayList;

/**
 * Receives the current temperatures of the saved dongs (CityWeatherTask), messages and rain and
 * snow changes.
 */
public interface AddressPickerListener {
    void showTemperatures(ArrayList<String> temperatures);
    void showMessage(String message);
    void onRainSnowChanged(boolean raining, boolean snowing);
}
