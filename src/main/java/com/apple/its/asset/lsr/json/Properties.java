/*
 * Holds the properties block of both Contents.json levels in one class: unset fields stay null
 * and, under NON_NULL, are left out of the written JSON. validate checks only the sizes that are
 * present. equals and hashCode cover all four fields. toString prints sizes as WxH and the center
 * as x,y, skipping nulls.
 */
package com.apple.its.asset.lsr.json;

import com.apple.its.asset.lsr.LSRException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * The properties of the root Contents.json (canvasSize) or of a layer's (frame size and center).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Properties {

    public Size canvasSize;

    @JsonProperty("frame-size")
    public Size frameSize;

    @JsonProperty("frame-center")
    public Point frameCenter;

    /**
     * A Boolean rather than a boolean, so an absent key stays null and is not written back.
     */
    public Boolean fixedFrame;

    public void validate() throws LSRException {
        if (canvasSize != null) canvasSize.validate();
        if (frameSize != null) frameSize.validate();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Properties) {
            Properties that = (Properties) o;
            return Objects.equal(canvasSize, that.canvasSize)
                && Objects.equal(frameSize, that.frameSize)
                && Objects.equal(frameCenter, that.frameCenter)
                && Objects.equal(fixedFrame, that.fixedFrame);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(canvasSize, frameSize, frameCenter, fixedFrame);
    }

    @Override
    public String toString() {
        // Example: frame size 20x10 with center 16,10 prints frame-size=20x10 and
        // frame-center=16,10; canvasSize and fixedFrame are dropped while null.
        return MoreObjects.toStringHelper(this).omitNullValues()
            .add("canvasSize", canvasSize == null ? null : canvasSize.toShortString())
            .add("frame-size", frameSize == null ? null : frameSize.toShortString())
            .add("frame-center", frameCenter == null ? null : frameCenter.x + "," + frameCenter.y)
            .add("fixedFrame", fixedFrame)
            .toString();
    }
}
