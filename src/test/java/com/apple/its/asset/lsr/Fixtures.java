/*
 * Builds test inputs in memory. png draws a solid rectangle and encodes it with ImageIO. lsr lays
 * out a two-layer archive as an ordered map from entry path to bytes, and zip writes such a map to
 * a file. Tests add, replace or remove entries in the map that lsr returns before zipping it, so
 * each call builds a fresh map.
 */
package com.apple.its.asset.lsr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Inputs made in the tests: PNGs through ImageIO and hand-made LSR archives.
 */
final class Fixtures {

    /**
     * Shared info block with version 1, spliced into every Contents.json the fixtures write.
     */
    static final String INFO = "\"info\":{\"version\":1,\"author\":\"xcode\"}";
    static final String FRONT = "Front.imagestacklayer/";
    /**
     * Entry paths are zip names ending in slashes, so FRONT_SET + "fg.png" is
     * Front.imagestacklayer/Content.imageset/fg.png.
     */
    static final String FRONT_SET = FRONT + "Content.imageset/";
    static final String BACK = "Back.imagestacklayer/";
    static final String BACK_SET = BACK + "Content.imageset/";

    static byte[] png(int width, int height, Color color, int imageType) throws IOException {
        BufferedImage image = new BufferedImage(width, height, imageType);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        // The image type the caller picks decides the sample layout that the PNG encodes, such as
        // 8-bit ARGB or 16-bit gray.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Builds the JSON by concatenation with no escaping, so the arguments must not contain quotes.
     */
    static String imageJson(String filename, String scale, String gamut) {
        return "{\"idiom\":\"universal\",\"filename\":\"" + filename + "\",\"scale\":\"" + scale
            + "\",\"display-gamut\":\"" + gamut + "\"}";
    }

    /** Canvas 64x40; Front: a 20x10 red fg.png centered at 16,10; Back: a 64x40 blue bg.png. */
    static Map<String, byte[]> lsr(String frontGamut) throws IOException {
        // LinkedHashMap keeps insertion order, so the zip lists the root Contents.json first and
        // keeps each layer's entries together.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("Contents.json", utf8("{" + INFO + ",\"properties\":{\"canvasSize\":{\"width\":64,\"height\":40}},"
            + "\"layers\":[{\"filename\":\"Front.imagestacklayer\"},{\"filename\":\"Back.imagestacklayer\"}]}"));
        entries.put(FRONT + "Contents.json", utf8("{" + INFO
            + ",\"properties\":{\"frame-size\":{\"width\":20,\"height\":10},\"frame-center\":{\"x\":16,\"y\":10}}}"));
        entries.put(FRONT_SET + "Contents.json", imageSetJson(imageJson("fg.png", "1x", frontGamut)));
        entries.put(FRONT_SET + "fg.png", png(20, 10, Color.RED, BufferedImage.TYPE_INT_ARGB));
        entries.put(BACK + "Contents.json", utf8("{" + INFO + ",\"properties\":{\"frame-size\":{\"width\":64,\"height\":40}}}"));
        entries.put(BACK_SET + "Contents.json", imageSetJson(imageJson("bg.png", "1x", "sRGB")));
        entries.put(BACK_SET + "bg.png", png(64, 40, Color.BLUE, BufferedImage.TYPE_INT_ARGB));
        return entries;
    }

    /**
     * Wraps image objects that are already serialized, such as two imageJson strings joined by a
     * comma, in an images array.
     */
    static byte[] imageSetJson(String... images) {
        return utf8("{" + INFO + ",\"images\":[" + String.join(",", images) + "]}");
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static File zip(File file, Map<String, byte[]> entries) throws IOException {
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // Each entry is opened, written and closed in turn; closing the stream in
                // try-with-resources finishes the archive.
                zip.putArchiveEntry(new ZipArchiveEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeArchiveEntry();
            }
        }
        return file;
    }

    private Fixtures() { }
}
