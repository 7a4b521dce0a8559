package com.apple.its.asset.lsr;

import com.apple.its.asset.lsr.json.Info;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Allows the LSR library to be customized.
 */
public interface LSRConfig {
    /**
     * Default value for Contents.info if not specified.
     */
    Info defaultInfo ();

    /**
     * Pattern matching for idiom.
     */
    Pattern idiomPattern ();

    /**
     * Static set of scales to validate against.
     */
    Set<String> definedScales ();
}
