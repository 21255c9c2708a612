/**
 * Stand-in for libffmpeg's FFmpeg: runs the commands with Debian's ffmpeg in a background thread,
 * one after another, and posts every callback to the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final File DEV_NULL = new File("/dev/null");
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Run running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Checks that `ffmpeg -version` runs; reports onFailure on the main thread if it does not. */
    public void loadBinary(final LoadBinaryResponseHandler handler)
            throws FFmpegNotSupportedException {
        // Never throws and calls no handler method on success, where libffmpeg's loadBinary throws
        // FFmpegNotSupportedException on an unsupported CPU and reports onStart, onSuccess or
        // onFailure, then onFinish.
        boolean works;
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version")
                    .redirectInput(DEV_NULL)
                    .redirectOutput(DEV_NULL)
                    .redirectError(DEV_NULL)
                    .start();
            works = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            works = false;
        }
        if (!works) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onFailure();
                }
            });
        }
    }

    /** Starts the commands in a background thread and returns at once. */
    public synchronized void execute(List<String[]> commands, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // Takes a list of commands run one after another, where libffmpeg's execute takes a single
        // command array.
        if (running != null) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        running = new Run(commands, handler);
        new Thread(running, "ffmpeg").start();
    }

    /** Ends the running command; the run then reports only onStop. */
    public synchronized void killRunningProcesses() {
        // Returns nothing in this stub, where libffmpeg's killRunningProcesses returns a boolean.
        if (running != null) {
            running.kill();
        }
    }

    private synchronized void finished() {
        running = null;
    }

    private class Run implements Runnable {
        private final List<String[]> commands;
        private final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean killed;

        Run(List<String[]> commands, ExecuteBinaryResponseHandler handler) {
            this.commands = commands;
            this.handler = handler;
        }

        synchronized void kill() {
            killed = true;
            if (process != null) {
                process.destroy();
            }
        }

        private synchronized boolean start(List<String> command) throws IOException {
            if (killed) {
                return false;
            }
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(DEV_NULL)
                    .start();
            return true;
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onStart();
                }
            });
            StringBuilder output = new StringBuilder();
            boolean ok = true;
            try {
                for (String[] args : commands) {
                    List<String> command = new ArrayList<String>();
                    command.add("ffmpeg");
                    // The app reuses fixed temp file names, which would otherwise stop ffmpeg at
                    // an overwrite prompt that nobody can answer.
                    command.add("-y");
                    command.addAll(Arrays.asList(args));
                    if (!start(command)) {
                        break;
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    reader.close();
                    if (process.waitFor() != 0) {
                        ok = false;
                        break;
                    }
                }
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage()).append('\n');
                ok = false;
            }
            finished();
            final String all = output.toString();
            if (isKilled()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStop();
                    }
                });
            } else if (!ok) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(all);
                    }
                });
            } else {
                // Calls onFinish only after onSuccess, where libffmpeg calls onFinish after
                // onFailure as well.
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(all);
                        handler.onFinish();
                    }
                });
            }
        }

        private synchronized boolean isKilled() {
            return killed;
        }

        private void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }
}
