/*
 * Checks how Tools names new output files and counts saved videos in its output directory. Each
 * test creates empty files with touch, then asks Tools for the next name or for the limit. The
 * first assertion expects that directory to hold no numbered recording yet.
 */
package com.meltabex.slowmo.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    // Recordings and temp results are numbered one past the files of that prefix and extension, skipping taken numbers
    @Test
    public void outputFileNames() throws IOException {
        String dir = Tools.getOutputDir();
        assertEquals(dir + "slowmotion_0001.slo", Tools.getOutputFileName("slowmotion", "slo"));
        // These four share only the prefix or only the extension with slowmotion/slo, so they must
        // not move its number.
        touch("slowmotion_0001.mp4", "speed_0001.slo", "slowmotion_0001.slo.png", "temp_5_0001.mp4");
        for (int i = 1; i < 100; i++) {
            touch(String.format("slowmotion_%04d.slo", i));
            if (i == 9) {
                // After 0001 through 0009 the next name is 0010, so the number is kept four digits
                // wide past nine.
                assertEquals(dir + "slowmotion_0010.slo", Tools.getOutputFileName("slowmotion", "slo"));
            }
        }
        assertEquals(dir + "slowmotion_0100.slo", Tools.getOutputFileName("slowmotion", "slo"));
        // A deleted earlier recording frees no number that a later file still has.
        assertTrue(new File(dir, "slowmotion_0001.slo").delete());
        // The highest number left is still 0099 once 0001 is gone, so the next name stays 0100.
        assertEquals(dir + "slowmotion_0100.slo", Tools.getOutputFileName("slowmotion", "slo"));
        // Only slowmotion_0001.mp4 has this prefix and extension, so mp4 gets 0002.
        assertEquals(dir + "slowmotion_0002.mp4", Tools.getOutputFileName("slowmotion", "mp4"));
        String temp = Tools.getOutputFileName("temp", "mp4");
        // A temp name puts thirteen digits between prefix and index, and temp_5_0001.mp4 counts,
        // so the index is 0002.
        assertTrue(temp, temp.matches(Pattern.quote(dir) + "temp_\\d{13}_0002\\.mp4"));
    }

    // The free edition's limit is six videos, thumbnails not counted
    @Test
    public void sixVideoLimit() throws IOException {
        for (int i = 1; i <= 5; i++) {
            touch("slowmotion_000" + i + ".slo", "slowmotion_000" + i + ".slo.png");
        }
        assertFalse(Tools.overLimitSixVideos());
        touch("clip.mp4");
        // Five .slo files give false; one more video of any name makes six and gives true.
        assertTrue(Tools.overLimitSixVideos());
    }

    /**
     * createNewFile must return true, so touching a name that already exists fails the test.
     */
    private static void touch(String... names) throws IOException {
        for (String name : names) {
            assertTrue(new File(Tools.getOutputDir(), name).createNewFile());
        }
    }
}
