// Stand-in for the capture agent: extracts a media file's audio as mp3 with ffmpeg.
package cattura.utils.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class FFmpegExtractTranscodeAudio {

    private final File                          _input;

    public FFmpegExtractTranscodeAudio(File input) {
        _input = input;
    }

    public CompletableFuture<File>              extractAudio(File output) {
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", _input.getPath(),
                    "-vn", "-acodec", "libmp3lame", output.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            if (ffmpeg.waitFor() != 0)  throw new IOException("ffmpeg could not extract the audio of " + _input);
            return CompletableFuture.completedFuture(output);
        } catch (Exception ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }
}
