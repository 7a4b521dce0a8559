package com.apple.its.asset.lsr;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The application or toolset that was used to construct the original source image.
 */
public enum AuthoringTool {
    xcode,
    carutil,
    photoshop,
    parallax_previewer,
    other;

    @JsonCreator
    public static AuthoringTool of(String value) {
        // Matching is by substring in this order, so a value holding both "photoshop" and
        // "previewer" maps to photoshop; xcode is never returned here, and a null value throws.
        if (value.contains("photoshop")) return photoshop;
        if (value.contains("previewer")) return parallax_previewer;
        if (value.contains("carutil")) return carutil;
        return other;
    }
}
