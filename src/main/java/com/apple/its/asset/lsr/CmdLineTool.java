/*
 * Reads LSR files and directories named on the command line and prints one summary line per file,
 * plus a final count of good and bad files. Options are read in the same pass that collects file
 * paths, and all files are processed only after every argument has been read, so an option placed
 * after a file name still applies. Each file is loaded as an LSRFile and validated. Any error is
 * caught for that file, so the remaining files are still processed. With -v the tool prints each
 * layer's properties, and adding -c also decodes every image so its size can be compared against
 * the layer's frameSize.
 */
package com.apple.its.asset.lsr;

import com.apple.its.asset.lsr.io.ImageBuffer;
import com.apple.its.asset.lsr.json.Properties;
import com.google.common.base.Strings;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Command line tool for reading and validating LSR file.
 */
public class CmdLineTool {

    /**
     * Shared flags set while the arguments are parsed and read later by the processing loop; -c
     * also chooses the ImageBuffer strategy used to load each file.
     */
    static boolean verbose = false;
    static boolean checkImage = false;

    public static void main(String[] args) {
        List<File> files = new ArrayList<>();

        for (String arg : args) {
            if (arg.startsWith("-")) {
                // A lone "-" is rejected here, and fatal ends the process with status 1 before any
                // file is processed.
                if (arg.length() < 2) fatal(1, "Illegal argument: " + arg);
                // Only the second character is examined, so "-verbose" acts like "-v" and "-vc"
                // sets only verbose.
                switch (arg.charAt(1)) {
                    case 'v' -> verbose = true;
                    case 'c' -> checkImage = true;
                    case '?', 'h' -> usage();
                    default -> fatal(1, "Illegal option: " + arg);
                }
            } else {
                // Directories are expanded recursively into their files, and paths that do not
                // exist are reported on stderr and skipped.
                list(files, new File(arg));
            }
        }

        int bad = 0;
        int good = 0;

        int width = 0;
        // The longest file name sets the width of the left-justified name column; for example,
        // names "a.lsr" and "long.lsr" give width 8 and the format "%-8s".
        for (File f : files) width = Math.max(width, f.getName().length()); // for formatting

        for (File file : files) {
            try {
                // Images are buffered on the heap only when -c is given, because only that mode
                // reads them back through asInputStream.
                LSRFile lsrFile = new LSRFile(file, checkImage ? ImageBuffer.Strategy.heap : ImageBuffer.Strategy.none);
                lsrFile.validate();
                // This check runs before info is dereferenced, so a missing root Contents.json is
                // reported as a readable error rather than a bare null dereference.
                if (lsrFile.getRootContents() == null) {
                    throw new IllegalStateException("missing root level Contents.json");
                }
                int version = lsrFile.getRootContents().info.version;
                String author = lsrFile.getRootContents().info.author;
                System.out.format("%-" + width + "s | %10s | %d layers | version %d | %s\n",
                    file.getName(), lsrFile.canvasSize().toShortString(), lsrFile.size(), version, author);
                if (verbose) {
                    for (ImageStackLayer layer : lsrFile) {
                        Properties properties = layer.getProperties();
                        System.out.println("\t" + layer.name() + ": " + properties);
                        if (checkImage) {
                            for (ImageSet.Entry e : layer.getImageSet()) {
                                Dimension dimension = imageSize(e.imageBuffer().asInputStream());
                                System.out.println("\t\timage name=" + e.filename() + " dimension=" +
                                    dimension.width + "x" + dimension.height);
                                // A layer without properties has no frameSize, so the comparison
                                // is skipped for it. A size mismatch is only printed to stderr,
                                // and the file still counts as good.
                                if (properties != null) {
                                    if (dimension.width != properties.frameSize.width ||
                                        dimension.height != properties.frameSize.height) {
                                        System.err.println("actual image dimension doesn't match frameSize in Contents.json");
                                    }
                                }
                            }
                        }
                    }
                }
                good++;
            } catch (Throwable t) {
                // Catching Throwable keeps one broken file from stopping the run; its message goes
                // in the name column's row and its stack trace goes to stderr.
                System.out.format("%-" + width + "s | ERROR: %s\n", file.getName(), t.getMessage());
                t.printStackTrace(System.err);
                bad++;
            }
        }

        // The summary is preceded by a rule of 80 dashes.
        info(String.format(
            "%s\n%d files processed (%d good, %d bad)",
            Strings.repeat("-", 80), files.size(), good, bad)
        );
    }

    // static helpers

    static void usage() {
        System.out.println(
            "lsrtool [-vch] [file ...]\n" +
                "    -v     verbose, prints layer information\n" +
                "    -c     check images, print actual dimension\n" +
                "    -h     prints help and usage\n"
        );
        // Help exits with status 0 at once, so any arguments after -h are never processed.
        System.exit(0);
    }

    static void list(List<File> files, File... args) {
        // File.listFiles returns null for a directory it cannot read, and this guard turns that
        // case into a no-op.
        if (args == null || files == null) return;
        for (File file : args) {
            if (file.isDirectory()) {
                list(files, file.listFiles());
            } else if (file.exists()) {
                files.add(file);
            } else {
                error("file not found: " + file);
            }
        }
    }

    static Dimension imageSize(InputStream in) {
        try {
            // Any decoding failure is rethrown as IllegalStateException, which main's per-file
            // catch reports as an error for that file.
            Image image = ImageIO.read(in);
            return new Dimension(image.getWidth(null), image.getHeight(null));
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so it cannot
            // replace the result or the original exception.
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    static void info(String msg) {
        System.out.println(msg);
    }

    static void error(String msg) {
        System.err.println(msg);
    }

    /**
     * The message goes to stderr before the exit, so it is visible even when stdout is redirected.
     */
    static void fatal(int code, String msg) {
        System.err.println(msg);
        System.exit(code);
    }
}
