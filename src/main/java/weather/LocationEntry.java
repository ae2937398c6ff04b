package weather;

/**
 * Plain holder; fields are public and never validated.
 */
public class LocationEntry {
	public int code;
	public int level;
	public String label;
}
