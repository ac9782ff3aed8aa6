/*
 * Ten public static final String constants that other classes can read by name; the class holds no
 * behavior and no other state.
 */
package com.lanviza.utils;

public class PlaceholderStrings {
    public static final String placeholderA = "";
    public static final String placeholderB = "";
    public static final String placeholderC = "";
    public static final String placeholderD = "";
    public static final String placeholderE = "";
    public static final String placeholderF = "";
    public static final String placeholderG = "";
    public static final String placeholderH = "";
    public static final String placeholderI = "";
    public static final String placeholderJ = "";
}
