/*
 * Width and height with a WxH short form; validate accepts only sizes that are positive in both
 * dimensions, and equality is by value.
 */
package com.apple.its.asset.lsr.json;

import com.apple.its.asset.lsr.LSRException;
import com.google.common.base.Objects;

public class Size {

    public int width;
    public int height;

    public Size() { }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toShortString() {
        return width + "x" + height;
    }

    public void validate() throws LSRException {
        // A zero or negative side fails; for example, 0x40 throws with the message invalid size:
        // 0x40.
        if (width <= 0 || height <= 0) {
            throw new LSRException("invalid size: " + toShortString());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Size) {
            Size that = (Size) o;
            return width == that.width && height == that.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(width, height);
    }
}
