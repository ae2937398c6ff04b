/*
 * A plain serializable row of strings that carries one picked place between screens, kept stable
 * across the intent extra by its fixed serialVersionUID. Only ri has a default, so a filter that
 * reads it never sees null. Every other field stays null until the picking screen sets it.
 */
package com.ralvinex.cskim.weatherlife23;

import java.io.Serializable;

/**
 * One row picked in DongSelectActivity ("address" table) or ThemeSelectActivity (a theme table),
 * passed back to MainActivity as an intent extra. Field names follow LocationInfo.
 */
public class AddressItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    /** address/theme column 1. */
    public String sidoName;
    /** address/theme column 2. */
    public String sigunguName;
    /** address/theme column 3. */
    public String dongName;
    /** Address column 8, which DongSelectActivity does not read; the search filter reads it as empty. */
    public String ri = "";
    /** 10-digit area code: address column 4, theme column 5. */
    public String dongCode;
    /** Observation station: address column 5, theme column 6. */
    public String regionName;
    /** Short province name: address column 6, theme column 7. */
    public String sidoShortName;
    /** address column 7. */
    public String column7;
    /** Decimal latitude and longitude: address columns 10 and 11. */
    public String latitude;
    public String longitude;
    /** Place name, theme column 4. */
    public String themeName;
    /** Theme column 9; for a mountain, the forecast page it is shown with. */
    public String fullAddress;
}
