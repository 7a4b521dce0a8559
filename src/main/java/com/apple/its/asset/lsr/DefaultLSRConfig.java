/*
 * Supplies fixed defaults to the LSR library: info version 1 with author "itms", an idiom pattern
 * that matches only "universal", and "1x" as the only defined scale.
 */
package com.apple.its.asset.lsr;

import com.apple.its.asset.lsr.json.Info;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Pattern;

public class DefaultLSRConfig implements LSRConfig {

    @Override
    public Info defaultInfo() {
        return new Info(1, "itms");
    }

    @Override
    public Pattern idiomPattern() {
        return Pattern.compile("universal");
    }

    @Override
    public Set<String> definedScales() {
        return ImmutableSet.of("1x");
    }
}
