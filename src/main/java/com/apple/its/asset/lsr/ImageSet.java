/*
 * An ordered list of entries, each pairing an Image JSON record with its image bytes, under a name
 * that becomes the folder "<name>.imageset". Entries are added from files or from other buffers.
 * Query methods derive the set of scales, idioms and gamuts and pick a best scale or gamut, and
 * they treat a set with one or no entries as thin. validate checks the name, requires at least one
 * entry and validates each entry's JSON, path and size. outputTo writes every image and then a
 * Contents.json built from the entries' records, with info from LSRFile.config, into a zip.
 */
package com.apple.its.asset.lsr;

import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.apple.its.asset.lsr.io.ImageBuffer;
import com.apple.its.asset.lsr.json.Contents;
import com.apple.its.asset.lsr.json.Image;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Image Set contains one or more images at different scales and idiom.
 * It contains image files on the disk and image info sufficient to create the image catalog.
 * Only one Contents.json exists under each ImageSet.
 *
 * The default name of an Image Set is "Content".
 */
public class ImageSet extends ArrayList<ImageSet.Entry> {

    /**
     * The fallback in imageChannelDepth compares a tag's whole text with this prefix plus " - "
     * and the depth, for example "[PNG-IHDR] Bits Per Sample - 8".
     */
    static final String CHANNEL_DEPTH_HDR_STRING = "[PNG-IHDR] Bits Per Sample";
    /**
     * Only these depths are accepted; if the metadata holds any other depth, imageChannelDepth
     * returns -1.
     */
    static final List<Integer> VALID_CHANNEL_BIT_DEPTHS = Arrays.asList(1, 2, 4, 8, 16);

    /**
     * The no-argument constructor keeps this name, so dir() gives "Content.imageset".
     */
    private String name = "Content";

    public ImageSet() {
        super();
    }

    public ImageSet(String name) {
        super();
        // The name becomes a path segment in dir() and in zip entry names, so it must be non-null,
        // non-blank and free of slashes.
        if (name == null) throw new NullPointerException("name is null");
        if (name.trim().isEmpty()) throw new IllegalArgumentException("name is blank");
        if (name.contains("/")) throw new IllegalArgumentException("name contains slash");
        this.name = name;
    }

    public String name() {
        return name;
    }

    public boolean add(Image json, ImageBuffer imageBuffer) {
        return add(new Entry(json, imageBuffer));
    }

    /**
     * Adds image file with default Universal Idiom to this image set.
     */
    public boolean add(File source, ImageScale scale) throws IOException {
        return add(source, scale, Idiom.universal);
    }

    public boolean add(File source, ImageScale scale, Idiom idiom) throws IOException {
        Preconditions.checkNotNull(scale);
        Preconditions.checkNotNull(idiom);
        Preconditions.checkNotNull(source);
        // The Closer closes the file stream on every exit path, after the buffer has been created
        // and the entry added.
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(new FileInputStream(source));
            // Entries added from a file always get the sRGB gamut and take the file's own name as
            // their filename.
            Image image = new Image(idiom.toString(), source.getName(), scale.toString(), DisplayGamut.srgb.toString());
            Entry entry = new Entry(image, ImageBuffer.create(ImageBuffer.Strategy.heap, source.getName(), in, -1L));
            return add(entry);
        } finally {
            closer.close();
        }
    }

    public void add(ImageBuffer imageBuffer, String name, ImageScale scale, Idiom idiom) {
        Image image = new Image(idiom, name, scale, DisplayGamut.srgb);
        // The source buffer's bytes are wrapped in a new buffer under the given name, and the
        // gamut defaults to sRGB. The overload below takes the gamut explicitly.
        add(image, ImageBuffer.create(name, imageBuffer.toBytes()));
    }

    public void add(ImageBuffer imageBuffer, String name, ImageScale scale, Idiom idiom, DisplayGamut displayGamut) {
        Image image = new Image(idiom, name, scale, displayGamut);
        add(image, ImageBuffer.create(name, imageBuffer.toBytes()));
    }

    /**
     * Returns the set of scales available in this image set.
     */
    public Set<ImageScale> scales() {
        // Duplicate scales collapse, and an EnumSet iterates in declaration order; for example,
        // entries at 2x, 1x and 2x give {_1x, _2x}.
        return Sets.newEnumSet(
            Iterables.transform(
                this, new Function<Entry, ImageScale>() {
                    @Override
                    public ImageScale apply(Entry input) {
                        if (input == null) return null;
                        return input.scale();
                    }
                }
            ), ImageScale.class
        );
    }

    public Set<Idiom> idiomSet() {
        return Sets.newEnumSet(
            Iterables.transform(
                this, new Function<Entry, Idiom>() {
                    @Override
                    public Idiom apply(Entry input) {
                        return input == null ? null : input.json.idiom;
                    }
                }
            ), Idiom.class
        );
    }

    public Set<DisplayGamut> displayGamutSet() {
        return Sets.newEnumSet(
            Iterables.transform(
                this, new Function<Entry, DisplayGamut>() {
                    @Override
                    public DisplayGamut apply(Entry input) {
                        return (input == null) ? null : input.json.displayGamut;
                    }
                }
            ), DisplayGamut.class
        );
    }

    /**
     * Retrieves image data with specified scale.
     * @return Returns null if layer image set does not contain specified scale.
     */
    public ImageBuffer getImageWithScale(final String scale) {
        // The comparison uses the scale's JSON form, so callers pass "2x" and not "_2x". The first
        // matching entry in list order wins.
        Entry entry = Iterables.getFirst(Iterables.filter(
            this, new Predicate<Entry>() {
                @Override
                public boolean apply(Entry input) {
                    return input != null && input.scale() != null &&
                        Objects.equal(scale, input.scale().toString());
                }
            }
        ), null);
        return entry == null ? null : entry.imageBuffer();
    }

    public ImageScale bestScale() {
        // A thin set returns its first entry's scale without comparing. On an empty set, get(0)
        // throws IndexOutOfBoundsException.
        if (assetBundleScheme() == AssetBundleScheme.thin) {
            return get(0).scale();
        }
        List<ImageScale> scales = this.stream()
            .map(Entry::scale)
            .collect(Collectors.toList());
        // Enum order decides the maximum, so 3x beats 2x and 2x beats 1x.
        return Collections.max(scales);
    }

    /**
     * Look up the scale to use for the given display gamut: the smallest for sRGB, the largest otherwise.
     * @throws IllegalArgumentException if there are no images with the given gamut.
     */
    public ImageScale bestScaleForGamut(DisplayGamut displayGamut) {
        if (assetBundleScheme() == AssetBundleScheme.thin) {
            return get(0).scale();
        }
        // Only entries of the requested gamut count. For example, sRGB at 1x and 2x with P3 at 3x
        // gives 1x for srgb and 3x for display_p3.
        List<ImageScale> scales = this.stream().filter(
            (entry) -> displayGamut.equals(entry.displayGamut())
        ).map(Entry::scale).collect(Collectors.toList());

        if (scales.isEmpty()) {
            throw new IllegalArgumentException("No image sets for requested display gamut of " +
                displayGamut.name());
        }

        return (displayGamut.equals(DisplayGamut.srgb)) ? Collections.min(scales) : Collections.max(scales);
    }

    /**
     * Enumerates all display gamuts that are given for this image set, then selects
     * the most vibrant color space available in the image set.
     */
    public DisplayGamut bestDisplayGamut() {
        // A thin set reports its only entry's gamut. A fat set reports P3 if any entry is P3, and
        // sRGB otherwise.
        if (assetBundleScheme() == AssetBundleScheme.thin) {
            return get(0).displayGamut();
        }
        for (Entry entry : this) {
            if (entry.displayGamut().equals(DisplayGamut.display_p3)) {
                return DisplayGamut.display_p3;
            }
        }
        return DisplayGamut.srgb;
    }

    /**
     * Determine whether we have a single specified display gamut in the current image set.
     */
    public Boolean hasDisplayGamut(final DisplayGamut displayGamut) {
        for (Entry entry : this) {
            if (entry.displayGamut().equals(displayGamut)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether this image set is thin or fat.
     * An one element image set is thin; fat otherwise.
     */
    public AssetBundleScheme assetBundleScheme() {
        // An empty set also counts as thin.
        if (size() > 1) {
            return AssetBundleScheme.fat;
        } else {
            return AssetBundleScheme.thin;
        }
    }

    /**
     * Each image is written as its own zip entry under dir, and Contents.json is written last.
     * Entries are opened and closed one at a time, because the zip stream accepts one open entry
     * at a time.
     */
    public void outputTo(String dir, ZipArchiveOutputStream zip) throws IOException {
        Preconditions.checkNotNull(dir);
        Preconditions.checkNotNull(zip);
        for (Entry entry : this) {
            String filename = LSRFile.joinPath(dir, entry.filename());
            // Every path passes LSRFile.checkFileName before its zip entry is opened.
            LSRFile.checkFileName(filename);
            zip.putArchiveEntry(new ZipArchiveEntry(filename));
            entry.imageBuffer().copyTo(zip);
            zip.closeArchiveEntry();
        }
        zip.putArchiveEntry(new ZipArchiveEntry(LSRFile.joinPath(dir, "Contents.json")));
        // getContents validates the JSON, so a failure here comes after the image entries have
        // already been written.
        getContents().outputTo(zip);
        zip.closeArchiveEntry();
    }

    public Contents getContents() {
        Contents json = new Contents();
        // Info always comes from the shared config, not from any stored value.
        json.info = LSRFile.config.defaultInfo();
        // newArrayList copies the transformed view, so later changes to this set do not alter the
        // returned Contents.
        json.images = Lists.newArrayList(Iterables.transform(this, new Function<Entry, Image>() {
            @Override
            public Image apply(Entry input) {
                return input.json();
            }
        }));
        json.validate();
        return json;
    }

    public void exportTo(File file, final ImageScale scale, final Idiom idiom) throws IOException {
        // Iterables.find throws NoSuchElementException when no entry has both the scale and the
        // idiom.
        Entry entry = Iterables.find(
            this, new Predicate<Entry>() {
                @Override
                public boolean apply(Entry input) {
                    return input != null && input.scale() == scale && input.idiom() == idiom;
                }
            }
        );
        entry.imageBuffer().copyTo(file);
    }

    public void validate(ImageStackLayer layer) throws LSRException {
        if (name == null || name.trim().isEmpty()) throw new LSRException("ImageSet name is not set");
        // A set with no images is invalid even when its name is valid.
        if (isEmpty()) throw new LSRException("no image in image set");
        for (Entry e : this) {
            // Each entry is given the layer so that it can check its full path, layer folder /
            // imageset folder / filename.
            e.validate(layer, this);
        }
    }

    String dir() {
        return name() + ".imageset";
    }

    @Override
    public int hashCode() {
        // The hash combines the order-sensitive list hash with the name, matching equals, which
        // compares the name and the entries in order.
        return 31 * super.hashCode() + (name == null ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof ImageSet) {
            ImageSet that = (ImageSet) o;
            // Two sets holding the same entries in a different order are not equal.
            return Objects.equal(this.name, that.name) &&
                    Iterables.elementsEqual(this, that);

        }

        return false;
    }

    /**
     * Pairs an entry's JSON record with its bytes. Both are required at construction and cannot be
     * reassigned.
     */
    public static class Entry {

        private final Image json;
        private final ImageBuffer buffer;

        public Entry(Image json, ImageBuffer buffer) {
            this.json = Preconditions.checkNotNull(json);
            this.buffer = Preconditions.checkNotNull(buffer);
        }

        public ImageScale scale() {
            return json.scale;
        }

        public String filename() {
            return json.filename;
        }

        public Idiom idiom() {
            return json.idiom;
        }

        public ImageBuffer imageBuffer() {
            return buffer;
        }

        public Image json() {
            return json;
        }

        public DisplayGamut displayGamut() { return json.displayGamut; }

        public void validate(ImageStackLayer layer, ImageSet imageSet) throws LSRException {
            json.validate();
            LSRFile.checkFileName(imagePath(layer, imageSet));
            // An empty buffer is rejected even when the JSON and path are valid.
            if (buffer.size() == 0) throw new LSRException("0 byte image is not allowed");
        }

        private String imagePath(ImageStackLayer layer, ImageSet imageSet) {
            // For layer "Back", set "Content" and file "a.png", this joins "Back.imagestacklayer",
            // "Content.imageset" and "a.png".
            return LSRFile.joinPath(layer.dir(), imageSet.dir(), json.filename);
        }

        /**
         * Retrieves channel bit-depth. Function does not distinguish between different
         * color channels, such as RGB in 24-bit PNG images.
         *
         * Function first looks for bit depth defined in XMP metadata (BitsPerSample); if it
         * doesn't find the bit-depth, then it reads the PNG header's bits per sample tag.
         *
         * @return the colour depth, one of the VALID_CHANNEL_BIT_DEPTHS list;
         *         if it couldn't find the bit-depth, then function returns -1.
         */
        public Integer imageChannelDepth() {
            try {
                // The metadata is read from a stream opened from this entry's buffer.
                Metadata metadata = ImageMetadataReader.readMetadata(imageBuffer().asInputStream());
                for (XmpDirectory xmpDirectory : metadata.getDirectoriesOfType(XmpDirectory.class)) {
                    XMPMeta xmpMeta = xmpDirectory.getXMPMeta();
                    XMPIterator itr = xmpMeta.iterator();

                    while (itr.hasNext()) {
                        XMPPropertyInfo property = (XMPPropertyInfo) itr.next();

                        // Properties without a path are skipped; only a BitsPerSample value
                        // that equals a valid depth is taken.
                        if ((property == null) || property.getPath() == null) {
                            continue;
                        }

                        // XMP is tried first: a property path must contain BitsPerSample and its
                        // value must equal a depth's text exactly, so "8" matches and "08" does
                        // not.
                        for (Integer depth : VALID_CHANNEL_BIT_DEPTHS) {
                            if (property.getPath().contains("BitsPerSample") && depth.toString().equals(property.getValue())) {
                                return depth;
                            }
                        }
                    }
                }

                // If no XMP depth is found, every tag of every metadata directory is compared
                // against the PNG header text.
                for (Directory directory : metadata.getDirectories()) {
                    for (Tag tag : directory.getTags()) {
                        for (Integer depth : VALID_CHANNEL_BIT_DEPTHS) {
                            // The fallback reads only the PNG header's bits per sample tag.
                            if (tag.toString().equals(CHANNEL_DEPTH_HDR_STRING + " - " + depth)) {
                                return depth;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure is printed and falls through to -1, so callers must test for -1
                // rather than catch an exception.
                e.printStackTrace();
            }

            return -1;
        }

        @Override
        public String toString() {
            return buffer.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o instanceof Entry) {
                Entry that = (Entry) o;
                // Entries are equal only when both the JSON and the buffer are equal, so ImageSet
                // equality depends on ImageBuffer.equals.
                return Objects.equal(this.json, that.json) && Objects.equal(this.buffer, that.buffer);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(json, buffer);
        }
    }
}
