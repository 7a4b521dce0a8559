package com.apple.its.asset.lsr.io;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The bytes of one image of an image set, held under the image's file name.
 */
public class ImageBuffer {

    /**
     * How the bytes of an image are kept when an LSR file is opened.
     */
    public enum Strategy {
        /** The image is read into memory. */
        heap,
        /** Only the name and the size are kept. */
        none
    }

    private final String name;
    private final byte[] data;

    /**
     * Keeps the array as given, without a copy, so callers of create must not change it
     * afterwards.
     */
    ImageBuffer(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Reads the stream into memory for heap; keeps only name and size for none. The stream is left
     * open for its owner to close.
     */
    public static ImageBuffer create(Strategy strategy, String name, InputStream in, long size) throws IOException {
        if (strategy == Strategy.none) {
            return new NullImageBuffer(name, size);
        }
        // The size argument is used only for none. For heap, the size is the number of bytes
        // actually read.
        return new ImageBuffer(name, ByteStreams.toByteArray(in));
    }

    public static ImageBuffer create(String name, byte[] data) {
        return new ImageBuffer(name, data);
    }

    public String name() {
        return name;
    }

    public long size() {
        return data.length;
    }

    public InputStream asInputStream() {
        return new ByteArrayInputStream(data);
    }

    /**
     * Returns a copy so that callers cannot change the held bytes.
     */
    public byte[] toBytes() {
        return data.clone();
    }

    /**
     * Writes the bytes to the stream and leaves it open, as an entry of an open zip must stay.
     */
    public void copyTo(OutputStream out) throws IOException {
        out.write(data);
    }

    public void copyTo(File file) throws IOException {
        Files.write(data, file);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ImageBuffer) {
            ImageBuffer that = (ImageBuffer) o;
            // Sizes are compared first as a cheap check. Two none buffers hold no data, so they
            // compare by name and size alone.
            return Objects.equal(name, that.name) && size() == that.size() && Arrays.equals(data, that.data);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, since equal buffers share name and bytes. A none buffer's null
        // data hashes to 0.
        return 31 * Objects.hashCode(name) + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Leaves the bytes out and shows only name and size.
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("size", size())
            .toString();
    }
}
