package com.apple.its.asset.lsr.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A Contents.json: the root one (info, properties with canvasSize, layers), a layer's (info,
 * properties) or an image set's (info, images).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contents {

    // The target is an open zip entry, so writing must not close it.
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    /**
     * Null fields are not written, which lets one class serve the root, layer and image set files.
     */
    public Info info;
    public Properties properties;
    public List<Layer> layers;
    public List<Image> images;

    public static Contents from(InputStream in) throws IOException {
        return MAPPER.readValue(in, Contents.class);
    }

    public void outputTo(OutputStream out) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(out, this);
    }

    /**
     * Only sizes and image filenames are checked here. Info and layers are not.
     */
    public void validate() {
        if (properties != null) properties.validate();
        if (images != null) {
            for (Image image : images) image.validate();
        }
    }

    /**
     * Ignored so that Jackson does not write this getter as an "empty" property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Null images and an empty list both count as empty.
        return images == null || images.isEmpty();
    }
}
