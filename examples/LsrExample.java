import com.apple.its.asset.lsr.ImageScale;
import com.apple.its.asset.lsr.ImageSet;
import com.apple.its.asset.lsr.ImageStackLayer;
import com.apple.its.asset.lsr.LSRFile;
import com.apple.its.asset.lsr.json.Properties;
import com.apple.its.asset.lsr.json.Size;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Builds an LSR from PNGs (the first in front, the canvas taken from the last), saves it, reopens
 * and validates it, prints its layers and flattens it.
 *
 * java -cp target/lsrtool.jar examples/LsrExample.java OUT.lsr OUT.png FRONT.png ... BACK.png
 */
public class LsrExample {
    /**
     * args[0] is the LSR to write and args[1] the flattened PNG. args[2] onward are the layers,
     * front first, so the loop starts at 2.
     */
    public static void main(String[] args) throws Exception {
        LSRFile lsr = new LSRFile();
        for (int i = 2; i < args.length; i++) {
            File png = new File(args[i]);
            BufferedImage image = ImageIO.read(png);
            ImageSet imageSet = new ImageSet();
            imageSet.add(png, ImageScale._1x);
            Properties properties = new Properties();
            properties.frameSize = new Size(image.getWidth(), image.getHeight());
            // Strips only the last extension: "front.png" gives layer "front", and "a.b.png" gives
            // "a.b".
            ImageStackLayer layer = new ImageStackLayer(png.getName().replaceFirst("\\.[^.]*$", ""));
            layer.setImageSet(imageSet);
            layer.setProperties(properties);
            lsr.add(layer);
            // This is set on every pass, so the last PNG's size ends up as the canvas.
            lsr.setCanvasSize(image.getWidth(), image.getHeight());
        }
        lsr.saveAs(new File(args[0]));

        // Reads the file back from disk, so validation checks what was written rather than the
        // objects in memory.
        LSRFile reopened = new LSRFile(new File(args[0]));
        reopened.validate();
        for (ImageStackLayer layer : reopened) {
            System.out.println(layer.name() + ": " + layer.getProperties());
            for (ImageSet.Entry e : layer.getImageSet()) {
                System.out.println("    " + e.filename() + " channel depth " + e.imageChannelDepth());
            }
        }
        reopened.flatten(new File(args[1]));
    }
}
