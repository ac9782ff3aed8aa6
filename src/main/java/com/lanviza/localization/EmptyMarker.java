/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package com.lanviza.localization;

public class EmptyMarker {
}
