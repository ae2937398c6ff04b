/*
 * Plain holder pairing two integer icon values with a description.
 */
package weather;

public class LocationEntry {
	public int mainIcon;
	public int subIcon;
	public String description;
}
