// Stand-in for mobile-ffmpeg's FFmpeg class (the library is not served here), written for this app.
// It hands the command on to the machine's ffmpeg program (Debian's package ffmpeg).
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    /**
     * Runs ffmpeg with the space-separated arguments, waits for it and returns its exit code (0 on
     * success). ffmpeg reads no input from the console, so it never waits on a question.
     */
    public static int execute(String arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (String argument : arguments.trim().split(" +")) {
            command.add(argument);
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }
}
