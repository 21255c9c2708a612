/*
 * Builds ffmpeg argument arrays and appends each one to a single list in call order. Every method
 * returns this so calls chain, and getCommandList returns that same list, not a copy.
 */
package com.meltabex.slowmo.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandBuilder {
    /**
     * Computed once when the class loads, so every splitMp3 call writes to this same path.
     */
    public static final String tempMp3 = Tools.getOutputDir() + "tempMp3.mp3";

    private List<String[]> commandList = new ArrayList<>();

    public List<String[]> getCommandList() {
        return commandList;
    }

    public CommandBuilder splitMp3(String song, int songStart, int songEnd) {
        // -t gets the span between the bounds: songStart 5000 and songEnd 15000 give
        // convertTime(10000), and the audio is stream-copied rather than re-encoded.
        String[] splitMp3 = new String[]{"-i", song, "-threads", "" + Runtime.getRuntime().availableProcessors(),
                "-preset", "ultrafast", "-strict", "-2", "-acodec", "copy",
                "-ss", Tools.convertTime(songStart), "-t", Tools.convertTime(songEnd - songStart), tempMp3};

        commandList.add(splitMp3);

        return this;
    }

    public CommandBuilder changeAudio(String fromFile, String songFile, String toFile) {
        // Video is copied unchanged, and -shortest stops the output when the shorter of the two
        // inputs ends.
        String[] changeAudio = new String[]{"-i", fromFile, "-i", songFile,
                "-threads", "" + Runtime.getRuntime().availableProcessors(), "-preset", "ultrafast", "-strict", "-2",
                "-vcodec", "copy", "-shortest", toFile};

        commandList.add(changeAudio);

        return this;
    }

    public CommandBuilder changeSpeed(String speed, String fromFile, String toFile,
                                      int startSlow, int endSlow, boolean isLandscape, boolean withWatermark, String watermarkFile, boolean faceVertical) {
        StringBuilder commandString = new StringBuilder();
        // Three pieces are cut from the input: before startSlow, from startSlow to endSlow, and
        // after endSlow, each with its timestamps reset to zero.
        commandString.append("[0:v]trim=0:" + Tools.getSeconds(startSlow) + ",setpts=PTS-STARTPTS[v1];[0:a]atrim=0:" + Tools.getSeconds(startSlow) + ",asetpts=PTS-STARTPTS,atempo=1.0[a1];");
        commandString.append("[0:v]trim=" + Tools.getSeconds(startSlow) + ":" + Tools.getSeconds(endSlow) + ",setpts=PTS-STARTPTS[v2];[0:a]atrim=" + Tools.getSeconds(startSlow) + ":" + Tools.getSeconds(endSlow) + ",asetpts=PTS-STARTPTS,atempo=1.0[a2];");
        commandString.append("[0:v]trim=start=" + Tools.getSeconds(endSlow) + ",setpts=PTS-STARTPTS[v3];[0:a]atrim=start=" + Tools.getSeconds(endSlow) + ",asetpts=PTS-STARTPTS,atempo=1.0[a3];");
        // Dividing timestamps by speed stretches the middle piece: speed 0.5 doubles each
        // timestamp, so that piece plays twice as long.
        commandString.append("[v2]setpts=PTS/" + speed + "[slowv];");
        // ffmpeg's atempo accepts factors only from 0.5 upward, so 0.25 is built as two chained
        // 0.5 stages (0.5 × 0.5 = 0.25).
        if (speed.equals("0.25")){
            commandString.append("[a2]atempo=0.5,atempo=0.5[slowa];");
        }else {
            commandString.append("[a2]atempo=" + speed + "[slowa];");
        }
        commandString.append("[v1][slowv][v3]concat=n=3:v=1:a=0[outv];[a1][slowa][a3]concat=n=3:v=0:a=1[outa]");

        if (withWatermark){
            // Only one input label is given, so overlay takes the next unused input, the
            // watermark, and places it at the bottom-left corner (x 0, y main_h minus overlay_h).
            commandString.append(";[outv]overlay=0:main_h-overlay_h[outw]");
        }

        String[] command = new String[]{"-i", fromFile, "-strict", "experimental", "-threads", ""+Runtime.getRuntime().availableProcessors(), "-preset", "ultrafast", "-filter_complex", commandString.toString(), "-map", withWatermark ? "[outw]" : "[outv]", "-map", "[outa]", toFile};

        if (withWatermark) {
            // watermark image becomes the second input
            ArrayList<String> update = new ArrayList<String>(Arrays.asList(command));
            // Indices 2 and 3 fall right after "-i fromFile", so the watermark comes second, before
            // the filter graph.
            update.add(2,"-i");
            update.add(3, watermarkFile);

            command = update.toArray(new String[update.size()]);
        }

        commandList.add(command);

        return this;
    }
}
