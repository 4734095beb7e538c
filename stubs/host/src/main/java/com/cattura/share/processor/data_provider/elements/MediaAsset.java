// Stand-in for the capture agent: a media file of a package; its duration is measured with ffprobe.
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.time.Time;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import lombok.Data;

@Data
public class MediaAsset implements Element {

    private final String                        _iD;
    private final File                          _file;

    @Data
    public static class Duration {
        private final Time.VO.Timestamp         _timestamp;
    }

    public Duration                             getDuration() {
        try {
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", _file.getPath()).start();
            String seconds = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (ffprobe.waitFor() != 0 || seconds.isEmpty())  throw new IOException("ffprobe could not measure " + _file);
            return new Duration(new Time.VO.Timestamp(Math.round(Double.parseDouble(seconds) * 1000)));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
