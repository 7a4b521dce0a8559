/*
 * JSON-mapped info block with value equality over version and author; the no-argument constructor
 * lets Jackson fill the public fields.
 */
package com.apple.its.asset.lsr.json;

import com.google.common.base.Objects;

/**
 * The info block of a Contents.json: format version and authoring tool.
 */
public class Info {

    public int version;
    public String author;

    public Info() { }

    public Info(int version, String author) {
        this.version = version;
        this.author = author;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Info) {
            Info that = (Info) o;
            // Author may be null on either side; Objects.equal treats two nulls as equal.
            return version == that.version && Objects.equal(author, that.author);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version, author);
    }
}
