/*
 * Maps one entry of an image set's images list between JSON and typed values. Jackson calls the
 * string constructor, which converts each field and delegates to the typed constructor. validate
 * checks only the file name, through LSRFile.validateFilename. Equality and hashCode cover all
 * four fields.
 */
package com.apple.its.asset.lsr.json;

import com.apple.its.asset.lsr.DisplayGamut;
import com.apple.its.asset.lsr.Idiom;
import com.apple.its.asset.lsr.ImageScale;
import com.apple.its.asset.lsr.LSRException;
import com.apple.its.asset.lsr.LSRFile;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * One image of an image set's Contents.json.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Image {

    public Idiom idiom;
    public String filename;
    public ImageScale scale;

    /**
     * Read and written under the hyphenated JSON key, and left out of the output when null because
     * of NON_NULL.
     */
    @JsonProperty("display-gamut")
    public DisplayGamut displayGamut;

    /**
     * Takes the JSON's strings; a missing display-gamut reads as sRGB.
     */
    @JsonCreator
    public Image(@JsonProperty("idiom") String idiom,
                 @JsonProperty("filename") String filename,
                 @JsonProperty("scale") String scale,
                 @JsonProperty("display-gamut") String displayGamut) {
        // Each string is converted here, during Jackson's read, so a bad value fails before
        // validate ever runs.
        this(Idiom.valueOf(idiom), filename, ImageScale.of(scale), DisplayGamut.of(displayGamut));
    }

    public Image(Idiom idiom, String filename, ImageScale scale, DisplayGamut displayGamut) {
        this.idiom = idiom;
        this.filename = filename;
        this.scale = scale;
        this.displayGamut = displayGamut;
    }

    public void validate() throws LSRException {
        LSRFile.validateFilename(filename);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Image) {
            Image that = (Image) o;
            // Idiom, scale and gamut are compared by reference, as constants are; the file name,
            // which may be null, is compared with Objects.equal.
            return idiom == that.idiom && scale == that.scale && displayGamut == that.displayGamut
                && Objects.equal(filename, that.filename);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(idiom, filename, scale, displayGamut);
    }
}
