// Part of the AWS stand-in: speech recognition with Debian's ffmpeg and pocketsphinx, standing in for the
// transcription service. Words come with times and confidences, grouped into pause-delimited segments.
package cattura.stubs.aws;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Recognizer {

    /** One recognised word; times and confidence as pocketsphinx prints them. */
    record Word(String text, String start, String end, String confidence) {}

    private static final Pattern WORD_LINE = Pattern.compile("^(\\S+) (\\d+\\.\\d+) (\\d+\\.\\d+) (\\d+\\.\\d+)$");

    /** Segments of words, split at every pause; fails when the media holds no audio. */
    static List<List<Word>> recognise(byte[] media) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("recognise").toFile();
        try {
            File input = new File(dir, "media");
            File wav = new File(dir, "audio.wav");
            Files.write(input.toPath(), media);
            run(dir, "ffmpeg", "-nostdin", "-loglevel", "error", "-i", input.getPath(), "-vn", "-ar", "16000", "-ac", "1", wav.getPath());
            String output = run(dir, "pocketsphinx_continuous", "-infile", wav.getPath(), "-time", "yes", "-logfn", "/dev/null");

            List<List<Word>> segments = new ArrayList<>();
            List<Word> segment = new ArrayList<>();
            for (String line : output.split("\n")) {
                Matcher m = WORD_LINE.matcher(line.trim());
                if (!m.matches())  continue;
                String text = m.group(1).replaceAll("\\(\\d+\\)$", "");
                if (text.startsWith("<") || text.startsWith("[") || text.startsWith("+")) {
                    // <s>, </s> and <sil> are pauses; bracketed fillers are dropped
                    if (text.startsWith("<") && !segment.isEmpty()) {
                        segments.add(segment);
                        segment = new ArrayList<>();
                    }
                    continue;
                }
                segment.add(new Word(text, m.group(2), m.group(3), m.group(4)));
            }
            if (!segment.isEmpty())  segments.add(segment);
            return segments;
        } finally {
            for (File f : dir.listFiles())  f.delete();
            dir.delete();
        }
    }

    /** The recognised words in Amazon's transcript format, one speaker, a '.' closing each segment. */
    static Map<String,Object> amazonResults(List<List<Word>> segments) {
        List<Object> items = new ArrayList<>();
        List<Object> speakerSegments = new ArrayList<>();
        StringBuilder transcript = new StringBuilder();
        for (List<Word> segment : segments) {
            List<Object> segmentItems = new ArrayList<>();
            for (Word word : segment) {
                items.add(Map.of("type", "pronunciation", "start_time", word.start(), "end_time", word.end(),
                        "alternatives", List.of(Map.of("content", word.text(), "confidence", word.confidence()))));
                segmentItems.add(Map.of("speaker_label", "spk_0", "start_time", word.start(), "end_time", word.end()));
            }
            // Each pause-delimited segment gets exactly one '.' punctuation item with confidence
            // "0.0" in this stub, so full stops fall at pauses and no other mark appears; Amazon
            // Transcribe instead places periods, commas and question marks where its own model
            // judges them.
            items.add(Map.of("type", "punctuation", "alternatives", List.of(Map.of("content", ".", "confidence", "0.0"))));
            speakerSegments.add(Map.of("speaker_label", "spk_0", "start_time", segment.get(0).start(),
                    "end_time", segment.get(segment.size() - 1).end(), "items", segmentItems));
            transcript.append(transcript.length() > 0 ? " " : "").append(text(segment)).append('.');
        }
        Map<String,Object> results = new LinkedHashMap<>();
        results.put("transcripts", List.of(Map.of("transcript", transcript.toString())));
        // The speaker count is fixed at 1 and every segment and item is labelled spk_0 in this
        // stub, whereas Amazon Transcribe, asked for speaker labels, counts the speakers it tells
        // apart and labels them spk_0, spk_1 and so on.
        results.put("speaker_labels", Map.of("speakers", 1, "segments", speakerSegments));
        results.put("items", items);
        return results;
    }

    /** Captions, one cue a segment, as "srt" or "vtt". */
    static String captions(List<List<Word>> segments, String format) {
        boolean isVtt = format.equals("vtt");
        StringBuilder out = new StringBuilder(isVtt ? "WEBVTT\n\n" : "");
        for (int i = 0; i < segments.size(); i++) {
            List<Word> segment = segments.get(i);
            if (!isVtt)  out.append(i + 1).append('\n');
            out.append(cueTime(segment.get(0).start(), isVtt)).append(" --> ")
               .append(cueTime(segment.get(segment.size() - 1).end(), isVtt)).append('\n')
               .append(text(segment)).append("\n\n");
        }
        return out.toString();
    }

    static String text(List<Word> segment) {
        return String.join(" ", segment.stream().map(Word::text).toList());
    }

    private static String cueTime(String seconds, boolean isVtt) {
        long ms = Math.round(Double.parseDouble(seconds) * 1000);
        return String.format("%02d:%02d:%02d%s%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, isVtt ? "." : ",", ms % 1000);
    }

    private static String run(File dir, String... command) throws IOException, InterruptedException {
        File out = new File(dir, "out.txt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        int code = process.waitFor();
        String output = Files.readString(out.toPath(), StandardCharsets.UTF_8);
        if (code != 0)  throw new IOException(command[0] + " failed: " + output.trim());
        return output;
    }
}
