/*
 * A mutable, serializable record of one place: its names, codes and coordinates, plus values
 * filled in later such as the dust station and the shown temperature. All fields are public and
 * the class has no behaviour, so each producer decides which fields it sets and the rest stay
 * null.
 */
package app.weather;

import java.io.Serializable;

/**
 * One place the app shows weather for: a dong of dongcode.db's address table, a located dong, or
 * an interest place of a theme table. Saved with ObjectFileStore ("dongFileName.obj",
 * "themeFileName.obj", "dongData", the widget map).
 */
public class LocationInfo implements Serializable {
    /**
     * Held fixed so that recompiling or adding fields does not change the stream version that
     * earlier saved copies carry.
     */
    private static final long serialVersionUID = 1L;

    /** Suffix of per-place cache files. */
    public int id;
    /** Full province name, e.g. "서울특별시" (address column 1). */
    public String sidoName;
    /** Short province name, e.g. "서울" (address column 6). */
    public String sidoShortName;
    /** District, e.g. "서초구" (address column 2). */
    public String sigunguName;
    /** Dong shown to the user, e.g. "반포1동" (address column 3). */
    public String dongName;
    /** 10-digit KMA area code, e.g. "1165056000" (address column 4). */
    public String dongCode;
    /** Observation station that WeatherFetchTask looks up, e.g. "서울" (address column 5). */
    public String regionName;
    /** Address column 7. */
    public String column7;
    /**
     * Kept apart from dongName and sigunguName; nothing here checks that the two pairs agree.
     */
    public String legalDongName;
    public String legalSigunguName;
    /** Decimal latitude and longitude, address columns 10 and 11. */
    public String latitude;
    public String longitude;
    /** Interest place name, e.g. "123골프클럽"; null for a dong. */
    public String themeName;
    /** An interest place with an hourly page of its own (mountains). */
    public boolean isCustom;
    /** AirKorea station and its code, found by DustFetchTask. */
    public String stationName;
    public String dustCode;
    /** Current temperature shown in the saved-dong list. */
    public String temperature;
}
