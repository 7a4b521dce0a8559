package com.apple.its.asset.lsr.json;

/**
 * A layer named in the root Contents.json, e.g. "Front.imagestacklayer".
 */
public class Layer {

    /**
     * The layer's directory name with its extension, not a path to a file inside it.
     */
    public String filename;

    public Layer() { }

    public Layer(String filename) {
        this.filename = filename;
    }
}
