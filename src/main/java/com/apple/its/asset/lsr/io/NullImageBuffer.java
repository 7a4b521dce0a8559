package com.apple.its.asset.lsr.io;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image opened with {@link ImageBuffer.Strategy#none}: it holds no data, only the name and the
 * size of the image's zip entry.
 */
public class NullImageBuffer extends ImageBuffer {

    private final long size;

    NullImageBuffer(String name, long size) {
        // The base class holds null data, so every method that reads data is overridden to throw
        // rather than reach it.
        super(name, null);
        this.size = size;
    }

    /**
     * Reports the zip entry's size, so size checks such as refusing 0-byte images work without
     * loading the image.
     */
    @Override
    public long size() {
        return size;
    }

    @Override
    public InputStream asInputStream() {
        throw noData();
    }

    @Override
    public byte[] toBytes() {
        throw noData();
    }

    @Override
    public void copyTo(OutputStream out) {
        throw noData();
    }

    @Override
    public void copyTo(File file) {
        throw noData();
    }

    private UnsupportedOperationException noData() {
        return new UnsupportedOperationException("image data not loaded: " + name());
    }
}
