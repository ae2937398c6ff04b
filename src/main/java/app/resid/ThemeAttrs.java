/*
 * Holds three compile-time int constants as public static finals.
 */
package app.resid;

public final class ThemeAttrs {

    public static final int attrFirst = 0x7f04002f;
    public static final int attrSecond = 0x7f040230;
    public static final int attrThird = 0x7f04033b;
}
