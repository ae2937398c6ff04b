/*
 * Plain holder for an int array of indices and a float array of values.
 */
package app.airquality;

public class SeriesData {

    public int[] indices;
    public float[] values;
}
