/*
 * JSON-mapped point whose fields are Number, so each holds whatever numeric type the parser
 * produces.
 */
package com.apple.its.asset.lsr.json;

import com.google.common.base.Objects;

public class Point {

    public Number x;
    public Number y;

    public Point() { }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Point) {
            Point that = (Point) o;
            // Uses Number.equals, so Integer 16 and Double 16.0 are not equal.
            return Objects.equal(x, that.x) && Objects.equal(y, that.y);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(x, y);
    }
}
