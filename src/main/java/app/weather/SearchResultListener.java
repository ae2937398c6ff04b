/*
 * A two-method callback: one receives a list of string-keyed rows, the other a place together with
 * its list of dust value strings.
 */
package app.weather;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the per-province dust rows (DustTask) and the dust values of one place (DustFetchTask).
 */
public interface SearchResultListener {
    void showResults(ArrayList<HashMap<String, String>> rows);
    void onDustValuesLoaded(LocationInfo location, ArrayList<String> values);
}
