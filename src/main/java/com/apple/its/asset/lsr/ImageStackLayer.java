/*
 * A named layer that holds info, optional properties and one image set. outputTo writes the
 * layer's Contents.json under "<name>.imagestacklayer" and then has the image set write itself
 * under "<setname>.imageset" inside that folder. createJSON replaces the stored info with the
 * config default each time it is called, so output changes the layer's state. validate checks the
 * properties if present and then requires an image set.
 */
package com.apple.its.asset.lsr;

import com.apple.its.asset.lsr.json.Builders;
import com.apple.its.asset.lsr.json.Contents;
import com.apple.its.asset.lsr.json.Info;
import com.apple.its.asset.lsr.json.Properties;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The imagestack layer.
 */
public class ImageStackLayer {

    private final String name;
    private Info info;
    private Properties properties;
    private ImageSet imageSet;

    /**
     * Construct empty layer with name
     */
    public ImageStackLayer (String name) {
        this.name = name;
    }

    /**
     * Gets info.
     */
    public Info getInfo () {
        return info;
    }

    /**
     * Sets info.
     */
    public void setInfo (Info info) {
        this.info = info;
    }

    /**
     * Gets properties.
     */
    public Properties getProperties () {
        return properties;
    }

    /**
     * Sets properties.
     */
    public void setProperties (Properties properties) {
        this.properties = properties;
    }

    /**
     * Gets the imageset that is present in the layer.
     */
    public ImageSet getImageSet () {
        return imageSet;
    }

    /**
     * Sets the imageset in the layer.
     */
    public void setImageSet (ImageSet imageSet) {
        this.imageSet = imageSet;
    }

    public void outputTo (ZipArchiveOutputStream zip) throws IOException {
        zip.putArchiveEntry(new ZipArchiveEntry(dir() + "/Contents.json"));
        createJSON().outputTo(zip);
        zip.closeArchiveEntry();
        // This path is the same as ImageSet.dir() under this layer's folder. The image set must be
        // set before output.
        imageSet.outputTo(dir() + "/" + imageSet.name() + ".imageset", zip);
    }

    public Contents createJSON () {
        // Overwriting the field means equals and hashCode can give different results before and
        // after output.
        info = LSRFile.config.defaultInfo();
        return new Builders.ContentsBuilder()
            .info(info)
            .properties(properties)
            .build();
    }

    public void validate () throws LSRException {
        if (properties != null) properties.validate();
        if (imageSet == null) LSRFile.fail("no image set for layer %s", name);
        imageSet.validate(this);
    }

    public String name() {
        return name;
    }

    public String dir () {
        return name + ".imagestacklayer";
    }

    public boolean isEditorial () {
        // A null fixedFrame counts as not editorial.
        return properties != null && MoreObjects.firstNonNull(properties.fixedFrame, false);
    }

    public void setEditorial (boolean editorial) {
        // Properties are created on demand, so setting editorial on a layer without properties
        // leaves only fixedFrame set.
        if (properties == null) properties = new Properties();
        properties.fixedFrame = editorial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof ImageStackLayer) {
            ImageStackLayer that = (ImageStackLayer) o;
            return Objects.equal(imageSet, that.imageSet)
                    && Objects.equal(name, that.name)
                    && Objects.equal(info, that.info)
                    && Objects.equal(properties, that.properties);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields that equals compares.
        return Objects.hashCode(name, info, properties, imageSet);
    }

    @Override
    public String toString() {
        // Info and properties are left out, and a null image set is omitted.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("name", name)
                .add("imageSet", imageSet)
                .toString();
    }
}
