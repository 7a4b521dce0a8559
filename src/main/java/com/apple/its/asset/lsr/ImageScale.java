package com.apple.its.asset.lsr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scale factor for the associated image. A scale of 1x designates the base size, while 2x and 3x indicate an increase by a factor of 2 or 3, respectively.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public enum ImageScale {

    _1x(1), _2x(2), _3x(3);

    /**
     * Matches "1x", "_2x", "3" and similar forms, but only a single digit, so "10x" fails.
     */
    static final Pattern PATTERN = Pattern.compile("_?(\\d)x?"); // _?(\d)x?
    final int x;

    ImageScale(int x) {
        this.x = x;
    }

    /**
     * Outputs scale string as per JSON spec: 1x, 2x, or 3x.
     * If scale is 0 outputs as null (causing field excluded from output).
     */
    @Override
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonValue
    public String toString() {
        // Every constant has x of 1 to 3, so this null branch is never reached by the shown
        // constants.
        if (x == 0) return null;
        return x + "x"; // magnification factor
    }

    @JsonCreator
    public static ImageScale of(String value) {
        if (value == null) return null;
        Matcher matcher = PATTERN.matcher(value);
        if (matcher.matches()) {
            // A digit without a matching constant, such as "4x" or "0x", falls through to the
            // exception.
            int x = Integer.parseInt(matcher.group(1));
            for (ImageScale is : values()) {
                if (x == is.x) {
                    return is;
                }
            }
        }
        throw new IllegalArgumentException("invalid value for ImageScale: " + value);
    }
}
