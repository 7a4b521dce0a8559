/*
 * Checks flattening and its helpers. Compositing places the first layer over the last at its
 * frame, and a display-P3 flatten embeds a Display P3 profile and leaves the output file closed.
 * ImageSet picks scales and gamuts, and frameRect turns a center and a size into a rectangle on
 * the canvas.
 */
package com.apple.its.asset.lsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.apple.its.asset.lsr.io.ImageBuffer;
import com.apple.its.asset.lsr.json.Point;
import com.apple.its.asset.lsr.json.Size;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlattenTest {

    @TempDir
    Path dir;

    @Test
    void flattenPutsTheFirstLayerOnTopWhereItsFramePlacesIt() throws Exception {
        LSRFile lsr = new LSRFile(Fixtures.zip(dir.resolve("x.lsr").toFile(), Fixtures.lsr("sRGB")));
        File png = dir.resolve("x.png").toFile();
        // With an sRGB target, the test compares raw RGB values against Color.RED and Color.BLUE.
        lsr.flatten(png, Optional.of(DisplayGamut.srgb));

        BufferedImage image = ImageIO.read(png);
        assertEquals(64, image.getWidth());
        assertEquals(40, image.getHeight());
        // frame 20x10 centered at 16,10 covers x 6..25 and y 5..14
        for (int[] xy : new int[][] {{6, 5}, {25, 14}}) {
            assertEquals(Color.RED.getRGB(), image.getRGB(xy[0], xy[1]));
        }
        // Each probe lies one pixel outside an edge of the frame, so it must show the blue back
        // layer.
        for (int[] xy : new int[][] {{5, 5}, {26, 14}, {6, 4}, {25, 15}}) {
            assertEquals(Color.BLUE.getRGB(), image.getRGB(xy[0], xy[1]));
        }
    }

    @Test
    void displayP3FlattenCarriesTheProfile() throws Exception {
        LSRFile lsr = new LSRFile(Fixtures.zip(dir.resolve("p3.lsr").toFile(), Fixtures.lsr("display-P3")));
        File png = dir.resolve("p3.png").toFile();
        // The one-argument flatten gets no gamut; the test expects a Display P3 profile, matching
        // the front layer's declared gamut.
        lsr.flatten(png);

        try (ImageInputStream in = ImageIO.createImageInputStream(png)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadata metadata = reader.getImageMetadata(0);
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
            // The PNG native metadata tree names the embedded ICC profile in the profileName
            // attribute of its iCCP node.
            IIOMetadataNode iccp = (IIOMetadataNode) tree.getElementsByTagName("iCCP").item(0);
            assertEquals("Display P3", iccp.getAttribute("profileName"));
            assertEquals(64, reader.read(0).getWidth());
        }
        // Linux lists a process's open files in /proc/self/fd: none may still point at the PNG.
        Path fdDir = Path.of("/proc/self/fd");
        // Aborts the check, rather than failing it, when no such directory exists.
        assumeTrue(Files.isDirectory(fdDir));
        File written = png.getCanonicalFile();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(fdDir)) {
            for (Path fd : fds) {
                // A descriptor that resolves to the PNG would mean flatten left its output stream
                // open.
                assertNotEquals(written, fd.toFile().getCanonicalFile());
            }
        }
    }

    /**
     * Takes alternating scale and gamut arguments; the pair starting at index i becomes the file
     * i<i>.png, so the second pair becomes i2.png.
     */
    private static ImageSet imageSet(Object... scalesAndGamuts) {
        ImageSet imageSet = new ImageSet();
        for (int i = 0; i < scalesAndGamuts.length; i += 2) {
            imageSet.add(ImageBuffer.create("i" + i + ".png", new byte[] {1}), "i" + i + ".png",
                (ImageScale) scalesAndGamuts[i], Idiom.universal, (DisplayGamut) scalesAndGamuts[i + 1]);
        }
        return imageSet;
    }

    @Test
    void scaleAndGamutChoice() {
        ImageSet thin = imageSet(ImageScale._2x, DisplayGamut.display_p3);
        // A single entry makes a thin set, and its only scale is chosen for sRGB even though the
        // entry is display-P3.
        assertEquals(AssetBundleScheme.thin, thin.assetBundleScheme());
        assertEquals(ImageScale._2x, thin.bestScaleForGamut(DisplayGamut.srgb));
        assertEquals(DisplayGamut.display_p3, thin.bestDisplayGamut());

        ImageSet fat = imageSet(ImageScale._2x, DisplayGamut.srgb, ImageScale._1x, DisplayGamut.srgb,
            ImageScale._2x, DisplayGamut.display_p3, ImageScale._3x, DisplayGamut.display_p3);
        // For this fat set, the expected choice is the lowest scale in sRGB (1x over 2x) and the
        // highest in display-P3 (3x over 2x).
        assertEquals(AssetBundleScheme.fat, fat.assetBundleScheme());
        assertEquals(ImageScale._1x, fat.bestScaleForGamut(DisplayGamut.srgb));
        assertEquals(ImageScale._3x, fat.bestScaleForGamut(DisplayGamut.display_p3));
        assertEquals(DisplayGamut.display_p3, fat.bestDisplayGamut());

        ImageSet srgbOnly = imageSet(ImageScale._1x, DisplayGamut.srgb, ImageScale._2x, DisplayGamut.srgb);
        assertEquals(DisplayGamut.srgb, srgbOnly.bestDisplayGamut());
        // With two entries and neither of them display-P3, asking for that gamut throws.
        assertThrows(IllegalArgumentException.class, () -> srgbOnly.bestScaleForGamut(DisplayGamut.display_p3));
    }

    @Test
    void frameWithAndWithoutCenter() {
        Dimension canvas = new Dimension(64, 40);
        // Worked example: center 16,10 minus half of 20x10 gives the top-left corner 6,5.
        assertEquals(new Rectangle(6, 5, 20, 10), LSRFile.frameRect(new Point(16, 10), new Size(20, 10), canvas, "Front"));
        // Without a center, the frame is centered on the canvas: (64-20)/2=22 and (40-10)/2=15.
        assertEquals(new Rectangle(22, 15, 20, 10), LSRFile.frameRect(null, new Size(20, 10), canvas, "Front"));
        // A center with no size cannot place a frame and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LSRFile.frameRect(new Point(16, 10), null, canvas, "Front"));
        // formatFrame writes the same rectangle as WIDTHxHEIGHT+X+Y.
        assertEquals("20x10+6+5", LSRFile.formatFrame(new Point(16, 10), new Size(20, 10), canvas, "Front"));
    }
}
