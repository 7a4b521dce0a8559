/*
 * Reads a layered image archive (a zip with a root Contents.json, one folder per layer and an
 * image-set folder inside each) into a list of ImageStackLayer, checks it, and can write it back
 * as a zip or flatten it into one PNG. open sorts every zip entry by FileType, parses the JSON
 * files and buffers the images into case-insensitive maps, then walks the root layer list to
 * assemble each layer and its ImageSet, recording every name it uses in tracked so leftover
 * entries can be rejected. The list mutators clear the cached root Contents through afterModify,
 * so getRootContents and saveAs rebuild it from the current layers. saveAs and flatten rely on
 * canvasSize and each layer's properties, which open or the setters must have filled first.
 */
package com.apple.its.asset.lsr;

import com.apple.its.asset.lsr.io.ImageBuffer;
import com.apple.its.asset.lsr.io.NullImageBuffer;
import com.apple.its.asset.lsr.json.Contents;
import com.apple.its.asset.lsr.json.Image;
import com.apple.its.asset.lsr.json.Layer;
import com.apple.its.asset.lsr.json.Point;
import com.apple.its.asset.lsr.json.Properties;
import com.apple.its.asset.lsr.json.Size;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.text.Normalizer;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.w3c.dom.Node;

public class LSRFile extends AbstractList<ImageStackLayer> {

    /**
     * Name of the descriptor expected at the archive root and inside every layer and image-set
     * folder.
     */
    static final String JSON_FILENAME = "Contents.json";
    static final String IMAGESTACKLAYER_EXT = ".imagestacklayer";
    static final String IMAGESET_EXT = ".imageset/";
    /**
     * matches() needs the whole name to fit, so the name must end in .lsr in any letter case.
     */
    static final Pattern LSR_FILENAME_PATTERN = Pattern.compile(".*\\.lsr", Pattern.CASE_INSENSITIVE);
    /**
     * Supplies the Info block that createJson writes into every rebuilt root descriptor.
     */
    static final LSRConfig config = new DefaultLSRConfig();

    /**
     * Rejects archive entry names that are empty, longer than MAX_FILENAME_LEN, contain a
     * backslash, or have any slash-separated segment starting with a dot, e.g.
     * "a.imagestacklayer/.hidden" fails on its second segment.
     */
    static void checkFileName(String name) throws LSRException {
        if (name == null || name.isEmpty()) {
            fail("filename not set");
        }
        if (name.length() > MAX_FILENAME_LEN) {
            fail("filename exceeds %d characters: %s", MAX_FILENAME_LEN, name);
        }
        // file contains \ is not supported in LSR zip archive
        if (name.contains("\\")) {
            fail("filename contains \\ (backslash): %s", name);
        }
        for (String p : name.split("/")) {
            if (p.startsWith(".")) {
                fail("filename starts with . (dot): %s", name);
            }
        }
    }

    /**
     * Classifies an archive entry by name; the patterns are case-insensitive and must match the
     * whole name.
     */
    enum FileType {
        reject("__MACOSX"),
        image("([^/]*)\\.imagestacklayer/([^/]*)\\.imageset/([^/]+\\.(png|jpeg|jpg))"),
        /**
         * Matches the root descriptor (groups 2 and 4 null), a layer descriptor (group 4 null) or
         * an image-set descriptor (both set); group 2 is the layer name and group 4 the image-set
         * name.
         */
        json("(([^/]*)\\.imagestacklayer/)?(([^/]*)\\.imageset/)?Contents.json"),
        directory(".*/"),
        /**
         * Any path with a segment starting with a dot, or anything under META-INF/.
         */
        ignore("((.*/)?\\..*)|(META-INF/.*)"),
        /**
         * The empty pattern only matches an empty name; of() also falls back to this value when
         * nothing matches.
         */
        other("");

        public final Pattern pattern;

        FileType(String re) {
            pattern = Pattern.compile(re, Pattern.CASE_INSENSITIVE);
        }

        /**
         * Tries the values in declaration order and returns the first match, so image and json win
         * over ignore and other for names they fit.
         */
        public static FileType of(String name) {
            for (FileType ft : values()) {
                if (ft.pattern.matcher(name).matches()) {
                    return ft;
                }
            }
            return other;
        }
    }

    /**
     * Layers in list order; this list is what the AbstractList views, iteration and equals work
     * on.
     */
    private final List<ImageStackLayer> backing = Lists.newArrayList();
    private Size canvasSize;

    /**
     * Root descriptor as read by open or built by saveAs; null means it must be rebuilt from the
     * current layers.
     */
    Contents root = null;

    public LSRFile() { }

    public LSRFile(File input) throws IOException {
        this(input, ImageBuffer.Strategy.heap);
    }

    /**
     * Loads the archive at once; ImageBuffer.Strategy decides how image bytes are held.
     */
    public LSRFile(File input, ImageBuffer.Strategy strategy) throws IOException {
        open(input, strategy);
    }

    /**
     * open reads through a ZipFile built from a File, so the stream is first copied to a temporary
     * file, which is deleted in the finally block whether loading succeeds or fails.
     */
    public LSRFile(InputStream in, ImageBuffer.Strategy strategy) throws IOException {
        File f = File.createTempFile("LSRFile-", ".lsr");
        try {
            try (FileOutputStream out = new FileOutputStream(f)) {
                ByteStreams.copy(in, out);
            }
            open(f, strategy);
        } finally {
            f.delete();
        }
    }

    /**
     * Same temp-file route as the stream constructor, with the array wrapped in a stream.
     */
    public LSRFile(byte[] data, ImageBuffer.Strategy strategy) throws IOException{
        File f = File.createTempFile("LSRFile-", ".lsr");
        try {
            try (FileOutputStream out = new FileOutputStream(f)) {
                ByteStreams.copy(new ByteArrayInputStream(data), out);
            }
            open(f, strategy);
        } finally {
            f.delete();
        }
    }

    /**
     * Ensures each layer maps to a single image set, compared case-insensitively.
     */
    static void ensureUnique(Map<String, String> imageSet, String layer, String is) {
        // A later image set for the same layer replaces the stored one; a name that differs only
        // in letter case is accepted, any other difference fails. Null layer or set names, as for
        // the root descriptor, are not recorded.
        if (layer != null && is != null) {
            String oldIs = imageSet.put(layer, is);
            if (oldIs != null && String.CASE_INSENSITIVE_ORDER.compare(oldIs, is) != 0) {
                fail("duplicate image set for layer %s", layer);
            }
        }
    }

    /**
     * Case-insensitive set of every archive path the layer assembly looked up;
     * checkForUnreferenced subtracts it from all parsed paths.
     */
    private Set<String> tracked = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);

    /**
     * Records the name and returns it unchanged, so a lookup and its tracking happen in one
     * expression.
     */
    String track(String file) {
        tracked.add(file);
        return file;
    }

    /**
     * Two passes: the first reads every zip entry into the maps below, the second builds layers
     * from the root descriptor. The maps are case-insensitive, so names from the JSON find archive
     * entries whatever their case, and two entries differing only in case count as duplicates.
     */
    void open(File input, ImageBuffer.Strategy strategy) throws IOException {
        Map<String, Contents> jsonFiles = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        Map<String, ImageBuffer> imageBuffers = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> imageSetMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);

        ZipFile zf = new ZipFile(input);
        try {
            for (ZipArchiveEntry ze : Collections.list(zf.getEntries())) {
                // NFC normalisation makes composed and decomposed forms of the same accented name
                // compare equal in the maps.
                String name = Normalizer.normalize(ze.getName(), Normalizer.Form.NFC);
                if (ze.isUnixSymlink()) {
                    fail("symlink is not supported");
                }
                // Directory entries are recognised by the zip flag, the rest by name.
                FileType ft = ze.isDirectory() ? FileType.directory : FileType.of(name);
                if (ft != FileType.ignore) {
                    // Ignored entries skip the name rules, which would otherwise reject their
                    // dot-prefixed segments.
                    checkFileName(name);
                }
                // Every entry, ignored ones included, is read in full and its CRC compared before
                // it is handled.
                checkCRC(zf, ze);
                switch (ft) {
                case reject:
                    fail("file not supported: %s", name);
                    break;
                case ignore:
                case directory:
                    break;
                case image:
                    Matcher m = FileType.image.pattern.matcher(name);
                    if (m.matches()) {
                        ensureUnique(imageSetMap, m.group(1), m.group(2));
                        String n = m.group(3);
                        // The buffer gets only the bare file name but is keyed by full path, which
                        // is how the image-set descriptor's filenames are later resolved.
                        if (null != imageBuffers.put(name,
                                ImageBuffer.create(strategy, n, zf.getInputStream(ze), ze.getSize()))) {
                            fail("duplicate image named: %s", name);
                        }
                    } else {
                        fail("invalid image filename %s", name);
                    }
                    break;
                case json:
                    m = FileType.json.pattern.matcher(name);
                    if (m.matches()) {
                        ensureUnique(imageSetMap, m.group(2), m.group(4));
                        Contents contents = Contents.from(zf.getInputStream(ze));
                        if (contents.info == null) {
                            fail("missing Info in %s", name);
                        }
                        // Only Info.version 1 is accepted.
                        if (!isSupported(contents.info.version)) {
                            fail("version not supported: %d", contents.info.version);
                        }
                        contents.validate();
                        if (null != jsonFiles.put(name, contents)) {
                            fail("duplicate file: %s", name);
                        }
                    } else {
                        fail("invalid json filename %s", name);
                    }
                    break;
                default:
                    fail("unknown file type for %s", name);
                }
            }
        } catch (JsonMappingException e) {
            // JSON that does not map onto the model becomes an LSRException with a user-facing
            // message; other IOExceptions pass through unchanged.
            throw new LSRException("Your media file does not meet expected guidelines. Please refer to LSR Guidelines to troubleshoot", e);
        } finally {
            // The archive is closed on success and on failure.
            ZipFile.closeQuietly(zf);
        }

        // all layers
        root = jsonFiles.get(track(JSON_FILENAME));
        if (root == null) {
            fail("missing %s", JSON_FILENAME);
        }
        if (root.properties == null) {
            fail("missing Properties in %s", JSON_FILENAME);
        }
        if (root.properties.canvasSize == null) {
            fail("missing Properties.canvasSize in %s", JSON_FILENAME);
        }
        canvasSize = root.properties.canvasSize;

        if (root.layers == null || root.layers.isEmpty()) {
            throw new LSRException("no layer defined in Contents.json");
        }

        // Counts layers only for the error message about a missing filename.
        int id = 0;
        for (Layer layer : root.layers) {
            if (layer.filename == null) {
                fail("no filename for layer[%d]", id);
            }
            // Contents.json in the imagestacklayer
            String isl = layer.filename + "/" + JSON_FILENAME;
            Contents islContents = jsonFiles.get(track(isl));
            if (islContents == null) {
                fail("missing %s", isl);
            }
            // image layer file name (no path and no extension)
            String dirName = layer.filename.replaceFirst("([^/]*)\\.imagestacklayer", "$1");
            // image set name
            String imageSetName = imageSetMap.get(dirName);
            // Contents.json in the imageset
            String imageset = layer.filename + "/" + imageSetName + ".imageset/";
            Contents isContents = jsonFiles.get(track(imageset + JSON_FILENAME));

            ImageStackLayer imageStackLayer = new ImageStackLayer(dirName);
            // Info is copied from the layer descriptor before the image-set checks, which may
            // still fail.
            imageStackLayer.setInfo(islContents.info);
            if (isContents == null) {
                fail("No %s found for layer [%s] imageset", JSON_FILENAME, dirName);
            }
            if (isContents.images == null || isContents.isEmpty()) {
                fail("no image for image set in layer %s", dirName);
            }
            ImageSet is = new ImageSet(imageSetName);

            // Each image the image-set descriptor lists must exist as a buffered archive entry
            // under imageset + filename.
            for (Image img : isContents.images) {
                String name = imageset + img.filename;
                ImageBuffer ib = imageBuffers.get(track(name));
                if (ib == null) {
                    fail("no image found: %s", name);
                }
                is.add(img, ib);
                if (islContents.properties != null) {
                    // A missing frameCenter defaults to the canvas centre with integer division,
                    // e.g. a 1921x720 canvas gives (960, 360); once set, later images leave it as
                    // is.
                    if (islContents.properties.frameCenter == null) {
                        islContents.properties.frameCenter = new Point(
                                canvasSize.width / 2, canvasSize.height / 2);
                    }
                    imageStackLayer.setProperties(islContents.properties);
                }
            }
            imageStackLayer.setImageSet(is);
            backing.add(imageStackLayer);
            ++id;
        }
        // files exists but not referenced
        checkForUnreferenced(Sets.union(jsonFiles.keySet(), imageBuffers.keySet()));
    }

    /**
     * Takes the author of the first layer only; on an empty list get(0) throws
     * IndexOutOfBoundsException. The methods below read the first layer's image set the same way.
     */
    public AuthoringTool authoringTool() {
        return AuthoringTool.of(this.get(0).getInfo().author);
    }

    public Boolean isCarUtilAuthored() {
        return authoringTool() == AuthoringTool.carutil;
    }

    public Boolean hasDisplayGamut(DisplayGamut displayGamut) {
        return this.get(0).getImageSet().hasDisplayGamut(displayGamut);
    }

    public DisplayGamut bestDisplayGamut() {
        return this.get(0).getImageSet().bestDisplayGamut();
    }

    public ImageScale bestScale() {
        return this.get(0).getImageSet().bestScale();
    }

    public ImageScale bestScaleForGamut(DisplayGamut displayGamut) {
        return this.get(0).getImageSet().bestScaleForGamut(displayGamut);
    }

    public AssetBundleScheme assetBundleScheme() {
        return this.get(0).getImageSet().assetBundleScheme();
    }

    /**
     * Compares case-insensitively, so an entry is counted as referenced even when the descriptor
     * spells it with other letter case.
     */
    void checkForUnreferenced(Set<String> names) {
        Set<String> unused = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        unused.addAll(names);
        unused.removeAll(tracked);
        if (!unused.isEmpty()) {
            fail("unreferenced files: %s", Joiner.on(" ").join(unused));
        }
    }

    /**
     * Reads the entry in 10 KiB blocks into a CRC32 and compares it with the CRC in the zip
     * header.
     */
    private void checkCRC(ZipFile zf, ZipArchiveEntry ze) throws IOException {
        CRC32 crcIn = new CRC32();
        byte[] buffer = new byte[10 * 1024];
        int n;
        InputStream in = zf.getInputStream(ze);
        try {
            while ((n = in.read(buffer)) > 0) {
                crcIn.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        if (crcIn.getValue() != ze.getCrc()) {
            // The message is formatted here, so the one-argument fail is used and it is not
            // formatted a second time.
            fail(String.format("CRC mismatch for %s, expect=%08x actual=%08x",
                    ze, ze.getCrc(), crcIn.getValue()));
        }
    }

    public static final int MAX_FILENAME_LEN = 255;

    /**
     * Only version 1 is accepted.
     */
    private boolean isSupported(int v) {
        return v == 1;
    }

    static void fail(String msg) throws LSRException {
        throw new LSRException(msg);
    }

    static void fail(String msg, Object... args) throws LSRException {
        throw new LSRException(String.format(msg, args));
    }

    /**
     * The output name must end in .lsr; validation runs before the file is opened, and root is
     * rebuilt so the written descriptor lists the current layers. The root descriptor is written
     * as the first entry, then each layer writes its own entries.
     */
    public void saveAs(File output) throws IOException, LSRException {
        Preconditions.checkNotNull(output);
        Preconditions.checkArgument(
                matches(LSR_FILENAME_PATTERN, output.getName()), "output file must have lsr extension");
        validate();
        root = createJson();

        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(output));
        try {
            ZipArchiveEntry json = new ZipArchiveEntry(JSON_FILENAME);
            out.putArchiveEntry(json);
            root.outputTo(out);
            out.closeArchiveEntry();
            for (ImageStackLayer isl : this) {
                isl.outputTo(out);
            }
        } finally {
            out.close();
        }
    }

    /**
     * fail throws, so canvasSize.validate is only reached when canvasSize is set.
     */
    public void validate() throws LSRException {
        if (this.isEmpty()) {
            fail("no layer defined");
        }
        if (canvasSize == null) {
            fail("canvasSize not set");
        }
        canvasSize.validate();

        // Counts 1x and 2x entries across all layers together, not per layer.
        Integer x1Count = 0;
        Integer x2Count = 0;

        // layer names must be unique
        Set<String> names = Sets.newHashSet();
        for (ImageStackLayer isl : this) {
            if (!names.add(isl.name())) {
                fail("duplicate layer name: %s", isl.name());
            }
            isl.validate();

            if (isl.getProperties() != null) {
                Size size = isl.getProperties().frameSize;
                if (size == null) {
                    fail("frame-size is missing - layer " + isl.name());
                }
            }

            ImageSet is = isl.getImageSet();
            for (ImageSet.Entry e : is) {
                if (Objects.equal(e.scale(), ImageScale._1x)) {
                    x1Count++;
                }

                if (Objects.equal(e.scale(), ImageScale._2x)) {
                    x2Count++;
                }
            }
        }
        // Fails only when both scales occur and their counts differ, e.g. three 1x and two 2x
        // entries; three 1x and no 2x passes, and files from carutil skip this check. get(0)
        // inside isCarUtilAuthored is safe because an empty list already failed above.
        if (!x1Count.equals(x2Count) && x1Count > 0 && x2Count > 0 && !isCarUtilAuthored()) {
            fail("ImageSet Entry mismatch");
        }
        // Decodes every image, so validation reads all image data.
        validateImageReadability();
    }

    /**
     * Gives width x height + x + y, e.g. a 400x200 frame at (760, 260) gives "400x200+760+260".
     */
    static String formatFrame(Point center, Size frameSize, Dimension canvasSize, String layerName) {
        Rectangle frame = frameRect(center, frameSize, canvasSize, layerName);
        return frame.width + "x" + frame.height + "+" + frame.x + "+" + frame.y;
    }

    /**
     * Clears the cached root so the next getRootContents or saveAs builds it from the current
     * layers; every mutator below calls it.
     */
    public void afterModify() {
        root = null;
    }

    /**
     * Overridden so that appending also clears the cached root.
     */
    @Override
    public boolean add(ImageStackLayer isl) {
        if (backing.add(isl)) {
            afterModify();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ImageStackLayer get(int index) {
        return backing.get(index);
    }

    @Override
    public ImageStackLayer set(int index, ImageStackLayer element) {
        ImageStackLayer old = backing.set(index, element);
        afterModify();
        return old;
    }

    @Override
    public void add(int index, ImageStackLayer element) {
        backing.add(index, element);
        afterModify();
    }

    @Override
    public ImageStackLayer remove(int index) {
        ImageStackLayer old = backing.remove(index);
        afterModify();
        return old;
    }

    @Override
    public int size() {
        return backing.size();
    }

    public Size canvasSize() {
        return canvasSize;
    }

    public void setCanvasSize(Size cs) {
        canvasSize = cs;
        afterModify();
    }

    public void setCanvasSize(int w, int h) {
        setCanvasSize(new Size(w, h));
    }

    public static String joinPath(String... names) {
        return Joiner.on("/").skipNulls().join(names);
    }

    /**
     * Builds a fresh descriptor without caching it when none is held.
     */
    public Contents getRootContents() {
        return (root == null) ? createJson() : root;
    }

    /**
     * Info comes from the default config rather than any loaded file, and each layer entry is the
     * layer name plus ".imagestacklayer", e.g. "Back" becomes "Back.imagestacklayer".
     */
    public Contents createJson() {
        Contents json = new Contents();
        json.info = config.defaultInfo();
        json.properties = new Properties();
        json.properties.canvasSize = canvasSize;

        // transform gives a lazy view; newArrayList copies it so the descriptor does not track
        // later list changes.
        json.layers = Lists.newArrayList(Iterables.transform(this, new Function<ImageStackLayer, Layer>() {
            @Override
            public Layer apply(ImageStackLayer isl) {
                return new Layer(isl.name() + IMAGESTACKLAYER_EXT);
            }
        }));
        return json;
    }

    /**
     * Compares canvas size and layers only; the cached root is ignored. hashCode is inherited from
     * AbstractList and depends on the layers alone, so equal files still hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LSRFile) {
            LSRFile that = (LSRFile) obj;
            return Objects.equal(canvasSize, that.canvasSize)
                    && Objects.equal(backing, that.backing);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("canvasSize", canvasSize == null ? "?" : canvasSize.toShortString())
                .addValue(super.toString())
                .toString();
    }

    /**
     * A null input gives false instead of failing.
     */
    static boolean matches(Pattern pattern, String input) {
        return input != null && pattern.matcher(input).matches();
    }

    final static Pattern FLATTEN_OUTPUT_PATTERN = Pattern.compile(".*\\.(png)", Pattern.CASE_INSENSITIVE);
    /**
     * Flattens using the first layer's best display gamut as target.
     */
    public void flatten(File output) throws IOException {
        flatten(output, Optional.of(bestDisplayGamut()));
    }

    /**
     * The target gamut falls back to the first layer's best gamut when absent or not present
     * there. The canvas starts transparent and layers are drawn last to first, so the first layer
     * ends up on top.
     */
    public void flatten(File output, Optional<DisplayGamut> targetDG) throws IOException {
        DisplayGamut dg;
        if (targetDG.isPresent()) {
            dg = targetDG.get();
        } else {
            dg = bestDisplayGamut();
        }
        if (!hasDisplayGamut(dg)) {
            dg = bestDisplayGamut();
        }
        Matcher m = FLATTEN_OUTPUT_PATTERN.matcher(output.getName());
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported format, use only the png file extension");
        }
        final String mime = "PNG";

        ICC_Profile cp = null;
        Dimension canvasDimension = new Dimension(canvasSize.width, canvasSize.height);
        BufferedImage finalImage = getBufferedImage();
        Graphics canvasGraphics = finalImage.createGraphics();
        try {
            for (ImageStackLayer layer : Lists.reverse(this)) {
                if (layer.getProperties() == null) {
                    throw new IllegalStateException("missing properties in layer " + layer.name());
                }
                ImageSet imageSet = layer.getImageSet();
                // Each layer may fall back to a different gamut than the target, through
                // profileToMatch.
                DisplayGamut bestDG = profileToMatch(dg, imageSet);

                ImageScale bestScale = imageSet.bestScaleForGamut(bestDG);
                for (ImageSet.Entry e : imageSet) {
                    // Draws every entry with both the chosen gamut and the best scale for it; each
                    // is resized to the layer's frameSize and placed at its frame's top-left
                    // corner.
                    if (e.displayGamut() == bestDG && bestScale == e.scale()) {
                        BufferedImage img = ImageIO.read(e.imageBuffer().asInputStream());
                        // ImageIO.read returns null when no reader accepts the data, so that case
                        // is raised as a stream error.
                        if (img == null) {
                            throw new StreamCorruptedException("Could not read input stream for image: \"" + layer.dir() + "/" + e.filename() + "\"");
                        }
                        java.awt.Image inputImage = scaledImage(img, layer.getProperties().frameSize);
                        Rectangle frame = frameRect(
                                layer.getProperties().frameCenter,
                                layer.getProperties().frameSize,
                                canvasDimension, layer.name());
                        canvasGraphics.drawImage(inputImage, frame.x, frame.y, null);
                    }
                }
            }

            // Display P3 output is written through an ImageWriter so an iCCP metadata node with
            // the P3 profile can be attached; sRGB output needs no profile and uses the plain
            // write.
            if (dg.equals(DisplayGamut.display_p3)) {
                // in case of Display P3, tag ICC profile to output so image is correctly interpreted on various devices
                cp = ICC_Profile.getInstance(this.getClass().getResourceAsStream("/Display-P3.icc"));

                Iterator<ImageWriter> writerIt = ImageIO.getImageWritersByFormatName("PNG");
                ImageWriter writer = writerIt.next();
                IIOMetadata imageMetaData = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(finalImage), writer.getDefaultWriteParam());
                // allocate a new iCCP NativeMetadataNode
                IIOMetadataNode iCCPNode = new IIOMetadataNode("iCCP");
                // make it a ICC_ColorSpace from specified ICC Profile path
                ICC_ColorSpace cs = new ICC_ColorSpace(cp);
                // PNG stores the iCCP profile compressed, hence the deflated bytes and the
                // "deflate" compression method.
                iCCPNode.setUserObject(getAsDeflatedBytes(cs));
                iCCPNode.setAttribute("profileName", "Display P3");
                iCCPNode.setAttribute("compressionMethod", "deflate");
                // add the iCC native metadata node to PNG image
                Node nativeTree = imageMetaData.getAsTree(imageMetaData.getNativeMetadataFormatName());
                nativeTree.appendChild(iCCPNode);
                // The node is appended to the writer's default native tree, which is merged back
                // so the other default PNG metadata is kept.
                imageMetaData.mergeTree(imageMetaData.getNativeMetadataFormatName(), nativeTree);
                ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output);
                writer.setOutput(imageOutput);
                try {
                    writer.write(new IIOImage(finalImage, null, imageMetaData));
                } finally {
                    imageOutput.close();
                    writer.dispose();
                }
            } else {
                // srgb case
                ImageIO.write(finalImage, mime, output);
            }
        } finally {
            // Releases the canvas graphics even when reading or writing throws.
            canvasGraphics.dispose();
        }
    }

    private BufferedImage getBufferedImage() {
        // ARGB, so canvas areas no layer covers stay transparent.
        return new BufferedImage(canvasSize.width, canvasSize.height, BufferedImage.TYPE_INT_ARGB);
    }


    /**
     * DeflaterOutputStream uses a default Deflater, which writes zlib-wrapped data; close finishes
     * the stream before the bytes are taken.
     */
    private static byte[] getAsDeflatedBytes(ICC_ColorSpace cs) throws IOException {
        byte[] iccProfileBytes = cs.getProfile().getData();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
        dos.write(iccProfileBytes);
        dos.flush();
        dos.close();
        return baos.toByteArray();
    }

    /**
     * Stretches to exactly the frame size, so the aspect ratio follows frameSize rather than the
     * source image.
     */
    public static java.awt.Image scaledImage(java.awt.Image img, Size targetSize) {
        return img.getScaledInstance(targetSize.width, targetSize.height, java.awt.Image.SCALE_SMOOTH);
    }

    /**
     * Without a centre the frame is centred on the canvas, e.g. canvas 1920x720 and frame 400x200
     * give (760, 260). With a centre the corner is centre minus half the size, e.g. centre (960,
     * 360) and width 401 give x = 960 - 200.5, cast to 759.
     */
    public static Rectangle frameRect(Point center, Size frameSize, Dimension canvasSize, String layerName) {
        if (center == null || frameSize == null) {
            if (center == null) {
                return new Rectangle(
                        (canvasSize.width - frameSize.width) / 2,
                        (canvasSize.height - frameSize.height) / 2,
                        frameSize.width, frameSize.height);
            } else {
                throw new IllegalStateException("no frameSize - layer " + layerName);
            }
        }
        return new Rectangle(
                round(center.x.floatValue() - frameSize.width / 2.0),
                round(center.y.floatValue() - frameSize.height / 2.0),
                frameSize.width, frameSize.height);
    }

    /**
     * Casting drops the fraction, e.g. 759.5 becomes 759.
     */
    static int round(double x) {
        return (int) (x);
    }

    /**
     * Unlike checkFileName, this only checks that the whole name does not start with a dot, and
     * does not test backslashes or later path segments.
     */
    public static void validateFilename(String file) {
        if (file == null || file.isEmpty()) {
            fail("filename is null or empty");
        }
        if (file.length() > MAX_FILENAME_LEN) {
            fail("filename must be 255 characters or less");
        }
        if (file.startsWith(".")) {
            fail("filename must not start with .");
        }
    }

    /**
     * Walks layers in the same reverse order as flatten, and any undecodable entry fails with its
     * file name.
     */
    public void validateImageReadability() {
        for (ImageStackLayer layer : Lists.reverse(this)) {
            ImageSet imageSet = layer.getImageSet();
            for (ImageSet.Entry e : imageSet) {
                try {
                    ImageBuffer input = e.imageBuffer();
                    // Placeholder buffers are skipped. A stream that ImageIO cannot decode returns
                    // null rather than throwing, and is reported like a read error.
                    if (!(input instanceof NullImageBuffer) && ImageIO.read(input.asInputStream()) == null) {
                        fail("Cannot read image ".concat(e.filename()));
                    }
                } catch (IOException io) {
                    // I/O errors while reading a buffer fail with the same message as an
                    // undecodable image.
                    fail("Cannot read image ".concat(e.filename()));
                }
            }
        }
    }

    /**
     * Determines DisplayGamut to use based on input profile and provided ImageSet
     * @param colorProfile profile specified by user
     * @param imageSet ImageSet to compare if priority profile is available
     * @return Profile to be used.
     */
    private static DisplayGamut profileToMatch(DisplayGamut colorProfile, ImageSet imageSet) {
        // Starts from the set's own best gamut, which is kept when the requested gamut is neither
        // P3 nor sRGB or the set has neither of them.
        DisplayGamut profileToMatch = imageSet.bestDisplayGamut();
        if (colorProfile == null) {
            if (imageSet.hasDisplayGamut(DisplayGamut.display_p3)) {
                colorProfile = DisplayGamut.display_p3;
            } else {
                colorProfile = DisplayGamut.srgb;
            }

        }
        // A P3 request uses P3 when present, else sRGB, e.g. a set holding only sRGB images gives
        // sRGB.
        if (colorProfile.equals(DisplayGamut.display_p3)) {
            if (imageSet.hasDisplayGamut(DisplayGamut.display_p3)) {
                profileToMatch = DisplayGamut.display_p3;
            } else if (imageSet.hasDisplayGamut(DisplayGamut.srgb)) {
                profileToMatch = DisplayGamut.srgb;
            }
        }
        // An sRGB request uses sRGB when present, else P3.
        if (colorProfile.equals(DisplayGamut.srgb)) {
            if (imageSet.hasDisplayGamut(DisplayGamut.srgb)) {
                profileToMatch = DisplayGamut.srgb;
            } else if (imageSet.hasDisplayGamut(DisplayGamut.display_p3)) {
                profileToMatch = DisplayGamut.display_p3;
            }
        }
        return profileToMatch;
    }

}
