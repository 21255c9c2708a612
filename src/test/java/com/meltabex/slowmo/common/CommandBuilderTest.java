/*
 * Checks the argument arrays that CommandBuilder produces for four chained calls, reading back
 * individual arguments by position or by the flag before them.
 */
package com.meltabex.slowmo.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommandBuilderTest {
    // Speed graphs (0.25 as two atempo, watermark as second input into [outw]) and argument order
    @Test
    public void commands() {
        // The calls are chained, and getCommandList returns one String array per call in call
        // order, so indexes 0 to 3 match the four calls.
        List<String[]> commands = new CommandBuilder()
                .changeSpeed("0.25", "in.mp4", "out.mp4", 1000, 2000, false, false, "w.png", false)
                .changeSpeed("0.5", "in.mp4", "out.mp4", 1000, 2000, false, true, "w.png", false)
                .splitMp3("song.mp3", 1500, 4000)
                .changeAudio("song.mp3", "video.mp4", "out.mp4").getCommandList();
        List<String> quarter = asList(commands.get(0)), marked = asList(commands.get(1));
        // A speed of 0.25 is expected as two chained atempo 0.5 filters, since 0.5 * 0.5 = 0.25.
        // The 0.5 command below needs just one.
        assertTrue(quarter.get(quarter.indexOf("-filter_complex") + 1).contains("[a2]atempo=0.5,atempo=0.5[slowa]"));
        String graph = marked.get(marked.indexOf("-filter_complex") + 1);
        assertTrue(graph.contains("[a2]atempo=0.5[slowa]") && graph.endsWith(";[outv]overlay=0:main_h-overlay_h[outw]"));
        // With the watermark flag set, w.png is the second input and the -map target becomes the
        // overlay's [outw] label.
        assertEquals(asList("-i", "in.mp4", "-i", "w.png"), marked.subList(0, 4));
        assertEquals("[outw]", marked.get(marked.indexOf("-map") + 1));
        List<String> split = asList(commands.get(2)), audio = asList(commands.get(3));
        // splitMp3 with 1500 and 4000 expects a start of 1.5 s and a length of 4000 - 1500 = 2500
        // ms, written to CommandBuilder.tempMp3 as the last argument.
        assertEquals(asList("-ss", "00:00:01.500", "-t", "00:00:02.500", CommandBuilder.tempMp3), split.subList(split.size() - 5, split.size()));
        assertEquals(asList("-i", "song.mp3", "-i", "video.mp4"), audio.subList(0, 4));
        // changeAudio is expected to copy the video stream unchanged and stop at the shorter
        // input.
        assertEquals(asList("-vcodec", "copy", "-shortest", "out.mp4"), audio.subList(audio.size() - 4, audio.size()));
    }
}
