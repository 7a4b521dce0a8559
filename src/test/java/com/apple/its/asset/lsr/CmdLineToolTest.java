/*
 * Runs the command-line tool on one valid LSR and on one that has a stray text entry, while
 * capturing standard output. It then checks each file's summary row and the final count.
 */
package com.apple.its.asset.lsr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdLineToolTest {

    @TempDir
    Path dir;

    @Test
    void summarizesGoodAndBadFiles() throws Exception {
        File good = Fixtures.zip(dir.resolve("x.lsr").toFile(), Fixtures.lsr("sRGB"));
        Map<String, byte[]> entries = Fixtures.lsr("sRGB");
        entries.put("notes.txt", Fixtures.utf8("notes"));
        // Same archive as the good one plus notes.txt, which the tool is expected to report as an
        // unknown file type.
        File bad = Fixtures.zip(dir.resolve("bad.lsr").toFile(), entries);

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        // Standard error goes to a discarded buffer; the finally block restores both streams even
        // if main throws.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            CmdLineTool.main(new String[] {good.getPath(), bad.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String printed = captured.toString(StandardCharsets.UTF_8);
        // The expected row shows the 64x40 canvas, the two layers, and the version and author from
        // the fixture's info block.
        assertTrue(printed.contains("x.lsr   |      64x40 | 2 layers | version 1 | xcode\n"), printed);
        assertTrue(printed.contains("bad.lsr | ERROR: unknown file type for notes.txt\n"), printed);
        assertTrue(printed.contains("2 files processed (1 good, 1 bad)"), printed);
    }
}
