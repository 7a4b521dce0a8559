/*
 * Parses gamut names from JSON into two constants and writes each constant back out as its display
 * string.
 */
package com.apple.its.asset.lsr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The gamut for the associated image. P3 gamut has more vibrant colors than sRGB.
 */
public enum DisplayGamut {
    display_p3("display-P3"),
    srgb("sRGB");

    private final String displayGamut;

    DisplayGamut(String name) {
        this.displayGamut = name;
    }

    @JsonCreator
    public static DisplayGamut of(String value) {
        // A missing value means sRGB. Three P3 spellings are matched case-insensitively, and
        // anything else must equal a constant name once lowercased, so "SRGB" gives srgb and
        // unknown text throws from valueOf.
        if (value == null) return srgb;
        if (value.toLowerCase().equals("display p3")) return display_p3;
        if (value.toLowerCase().equals("display-p3")) return display_p3;
        if (value.toLowerCase().equals("displayp3")) return display_p3;
        return valueOf(value.toLowerCase());
    }

    @JsonValue
    public String toValue() {
        return displayGamut;
    }
}
