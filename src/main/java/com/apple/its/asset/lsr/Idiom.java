package com.apple.its.asset.lsr;

/**
 * The device idiom for the image.
 */
public enum Idiom {

    /** For layers on iPad. */
    ipad,

    /** For layers on iPhone or iPod touch. */
    iphone,

    /** For layers on Mac. */
    mac,

    /** For the App Store. */
    marketing,

    /** For layers on Apple TV. */
    tv,

    /** For layers on iPhone, iPad and iPod. */
    universal,

    /** For layers on Apple Watch. */
    watch
}
