/*
 * Tests LSRFile end to end. A layer built in code survives save and reopen as an equal object with
 * byte-identical image data, and PNG bit depth is read per entry. Opening or validating rejects
 * archives that break the expected layout, each with a fixed message. openingFails zips a map of
 * entries to a fresh temp file and returns the LSRException message from opening and validating
 * it.
 */
package com.apple.its.asset.lsr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.its.asset.lsr.io.ImageBuffer;
import com.apple.its.asset.lsr.json.Point;
import com.apple.its.asset.lsr.json.Properties;
import com.apple.its.asset.lsr.json.Size;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LSRFileTest {

    @TempDir
    Path dir;

    @Test
    void buildSaveReopenAndExport() throws Exception {
        byte[] fg = Fixtures.png(20, 10, Color.RED, BufferedImage.TYPE_INT_ARGB);
        // This ImageSet.add overload reads from a File, so the PNG is written to disk first.
        File source = Files.write(dir.resolve("fg.png"), fg).toFile();

        LSRFile lsr = new LSRFile();
        lsr.setCanvasSize(64, 40);
        ImageStackLayer layer = new ImageStackLayer("Front");
        ImageSet imageSet = new ImageSet();
        imageSet.add(source, ImageScale._1x);
        layer.setImageSet(imageSet);
        Properties properties = new Properties();
        properties.frameSize = new Size(20, 10);
        properties.frameCenter = new Point(16, 10);
        layer.setProperties(properties);
        lsr.add(layer);
        File saved = dir.resolve("built.lsr").toFile();
        lsr.saveAs(saved);

        LSRFile reopened = new LSRFile(saved);
        reopened.validate();
        // Equality after reopening shows that the JSON and the image entries round-trip, not just
        // that the file opens.
        assertEquals(lsr, reopened);

        File exported = dir.resolve("exported.png").toFile();
        reopened.get(0).getImageSet().exportTo(exported, ImageScale._1x, Idiom.universal);
        // Exporting the 1x universal image must give back the exact input bytes, which shows the
        // PNG is stored without re-encoding.
        assertArrayEquals(fg, Files.readAllBytes(exported.toPath()));
    }

    @Test
    void channelDepthIsTheBitsPerSample() throws Exception {
        ImageSet imageSet = new ImageSet();
        imageSet.add(ImageBuffer.create("rgba8.png", Fixtures.png(20, 10, Color.RED, BufferedImage.TYPE_INT_ARGB)),
            "rgba8.png", ImageScale._1x, Idiom.universal);
        imageSet.add(ImageBuffer.create("gray16.png", Fixtures.png(64, 40, Color.GRAY, BufferedImage.TYPE_USHORT_GRAY)),
            "gray16.png", ImageScale._2x, Idiom.universal);
        // 8 for an ARGB PNG and 16 for a 16-bit gray one: the depth is bits per sample, not per
        // pixel.
        assertEquals(8, imageSet.get(0).imageChannelDepth());
        assertEquals(16, imageSet.get(1).imageChannelDepth());
    }

    private String openingFails(Map<String, byte[]> entries, ImageBuffer.Strategy strategy) throws Exception {
        File file = Fixtures.zip(Files.createTempFile(dir, "rule", ".lsr").toFile(), entries);
        // Opening alone may throw; validate runs as well, so a rule checked only there also ends
        // up in assertThrows.
        return assertThrows(LSRException.class, () -> new LSRFile(file, strategy).validate()).getMessage();
    }

    @Test
    void openingRefusesFilesThatBreakTheLayout() throws Exception {
        Map<String, byte[]> entries = Fixtures.lsr("sRGB");
        // A second copy of fg.png that no Contents.json lists.
        entries.put(Fixtures.FRONT_SET + "extra.png", entries.get(Fixtures.FRONT_SET + "fg.png"));
        assertEquals("unreferenced files: " + Fixtures.FRONT_SET + "extra.png", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        entries.put("readme.txt", Fixtures.utf8("x"));
        assertEquals("unknown file type for readme.txt", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        // A zero-length __MACOSX entry is refused by its name.
        entries.put("__MACOSX", new byte[0]);
        assertEquals("file not supported: __MACOSX", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        // Only the root Contents.json is removed; the layer entries stay.
        entries.remove("Contents.json");
        assertEquals("missing Contents.json", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        // Version 2 in a layer's info block fails too, not only at the root.
        entries.put(Fixtures.BACK + "Contents.json", Fixtures.utf8("{\"info\":{\"version\":2,\"author\":\"xcode\"}}"));
        assertEquals("version not supported: 2", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        // A second .imageset folder under the same layer.
        entries.put(Fixtures.FRONT + "Other.imageset/other.png", entries.get(Fixtures.FRONT_SET + "fg.png"));
        assertEquals("duplicate image set for layer Front", openingFails(entries, ImageBuffer.Strategy.heap));

        entries = Fixtures.lsr("sRGB");
        // The image entry has only a filename, with no idiom or scale; the expected message is
        // checked by its prefix only.
        entries.put(Fixtures.FRONT_SET + "Contents.json", Fixtures.utf8("{\"info\":{\"version\":1,\"author\":\"xcode\"},\"images\":[{\"filename\":\"fg.png\"}]}"));
        assertTrue(openingFails(entries, ImageBuffer.Strategy.heap).startsWith("Your media file does not meet expected guidelines"));
    }

    @Test
    void validationRefusesEmptyImagesAndUnevenScales() throws Exception {
        // Opened without loading images, the size still comes from the zip entry.
        Map<String, byte[]> entries = Fixtures.lsr("sRGB");
        // Replaces bg.png with zero bytes; NullImageBuffer's size reports 0 although no data is
        // loaded.
        entries.put(Fixtures.BACK_SET + "bg.png", new byte[0]);
        assertEquals("0 byte image is not allowed", openingFails(entries, ImageBuffer.Strategy.none));

        entries = Fixtures.lsr("sRGB");
        entries.put(Fixtures.FRONT_SET + "Contents.json", Fixtures.imageSetJson(
            Fixtures.imageJson("fg.png", "1x", "sRGB"), Fixtures.imageJson("fg@2x.png", "2x", "sRGB")));
        entries.put(Fixtures.FRONT_SET + "fg@2x.png", Fixtures.png(40, 20, Color.RED, BufferedImage.TYPE_INT_ARGB));
        // The scales are 1x at 20x10 and 2x at 40x20; with the fixture's author, this set is
        // refused.
        assertEquals("ImageSet Entry mismatch", openingFails(entries, ImageBuffer.Strategy.heap));

        // The map still holds the two-scale set; only the layer's author string changes, and with
        // it the same set passes validation.
        entries.put(Fixtures.FRONT + "Contents.json", Fixtures.utf8("{\"info\":{\"version\":1,\"author\":\"carutil\"},"
            + "\"properties\":{\"frame-size\":{\"width\":20,\"height\":10}}}"));
        File carutil = Fixtures.zip(dir.resolve("carutil.lsr").toFile(), entries);
        new LSRFile(carutil).validate();
    }
}
