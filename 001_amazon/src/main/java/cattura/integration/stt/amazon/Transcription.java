/*
 * Converts a JSON speech-to-text result into the Transcript model. Speaker segments and recognized
 * items are read first, and each item becomes a timed Word, with punctuation merged into the word
 * before it. The words are then grouped into sentences at terminal punctuation and into monologues
 * by speaker segment, merging consecutive segments of one speaker when no sentence ends at the
 * boundary. toWords flattens a Transcript back into a word list, optionally with space entries.
 */
package cattura.integration.stt.amazon;

import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.Data;

public final class Transcription {
    public static final String NAME = Transcription.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Gates only the segment-count print; the per-word traces in the grouping loop print to
     * standard error either way.
     */
    private static final boolean IS_DEBUG = true;

    /**
     * Expects results.speaker_labels.segments and results.items. durationMs is used only to
     * stretch the last word's end to the length of the media.
     */
    public static Transcript parseAmazonTranscription(final String jsonStr, final int durationMs) {
        final JSON jsonLib = new JSON.Default();
        final Map<String, Object> json = (Map<String, Object>)jsonLib.parse(jsonStr, Map.class).getOrRethrow();
        final Map<String, Object> results = (Map<String, Object>)json.get("results");
        final Map<String, Object> speakerLabels = (Map<String, Object>)results.get("speaker_labels");
        final List<Map<String, Object>> srcSegments = (List<Map<String, Object>>)speakerLabels.get("segments");
        final int numSegments = srcSegments.size();
        final List<Segment> segments = new ArrayList<>();
        for (int i = 0; i < numSegments; i++) {
            final Map<String, Object> srcSegment = srcSegments.get(i);
            // The first segment is forced to start at 0, so the first monologue covers any lead-in
            // silence.
            final int monologueStartMs = (i == 0) ? 0 : timeStrToMs((String)srcSegment.get("start_time"));
            final int monologueEndMs = timeStrToMs((String)srcSegment.get("end_time"));
            final String speakerName = (String)srcSegment.get("speaker_label");
            segments.add(new Segment(speakerName, monologueStartMs, monologueEndMs));
        }
        if (IS_DEBUG) System.err.println("numSegments: " + segments.size());

        int numWords = 0;
        // Used to calculate average spoken duration
        int wordDurMs = 0;
        final List<Map<String, Object>> items = (List<Map<String, Object>>)results.get("items");
        final int numItems = items.size();
        final List<Word> allWords = new ArrayList<>();
        Word prevWord = null;

        for (int i = 0; i < numItems; i++) {
            // Stays true until the first non-punctuation item is stored.
            final boolean isFstWord = numWords == 0;
            final Map<String,Object> srcWord = items.get(i);
            // Skip punctuation that comes before the first word
            final String wordType = (String)srcWord.get("type");
            final boolean isPunctuation = wordType.equals("punctuation");
            if (isPunctuation) {
                // Punctuation before the first word is dropped, because there is no word to attach
                // it to.
                if (isFstWord) continue;
            }

            // Use only the first alternative
            final List<Map<String, Object>> alternatives = (List<Map<String, Object>>)srcWord.get("alternatives");
            // Only the first alternative is read, for both content and confidence.
            final Map<String, Object> primarySrcWord = alternatives.get(0);

            // Store word content
            final String content = (String)primarySrcWord.get("content");

            // Store word info
            final boolean hasPrevWord = prevWord != null;
            // Punctuation is appended to the previous word with no timestamps read, so "Hello"
            // followed by "," becomes "Hello,".
            if (isPunctuation && hasPrevWord) {
                prevWord.appendText(content);
            } else {
                // Store word timestamp
                final int wordStartMs = isFstWord ? 0 : timeStrToMs((String) srcWord.get("start_time"));
                final int wordEndMs = timeStrToMs((String) srcWord.get("end_time"));
                // Store confidence level
                final Float confidence = Float.parseFloat((String) primarySrcWord.get("confidence"));

                final Word word = new Word();
                word.setStartMs(wordStartMs);
                word.setSpokenEndMs(wordEndMs);
                word.setConfidence(confidence);
                word.setText(content);
                allWords.add(word);

                // Add to total duration
                wordDurMs += word.getSpokenEndMs() - word.getStartMs();
                numWords++;

                // Update end of previous word to match spoken start of current word
                if (hasPrevWord) prevWord.setEndMs(wordStartMs);
                prevWord = word;
            }
        }

        if (prevWord != null) {
            // Unspoken duration for final word of transcription to match duration of audio in metadata
            prevWord.setEndMs(Math.max(prevWord.getSpokenEndMs(), durationMs));
            prevWord = null;
        }

        final List<Monologue> monologues = new ArrayList<>();
        List<Sentence> sentences = new ArrayList<>();
        List<Word> words = new ArrayList<>();

        // Index into segments. It only moves forward, by one each time a word ends exactly where
        // the current segment ends.
        int j = 0;
        for (int i = 0; i < numWords; i++) {
            final Word word = allWords.get(i);
            // At most, words represents a single sentence
            words.add(word);

            final boolean isLastWord = i == numWords - 1;
            // Punctuation was already appended to words, so "Yes?" closes a sentence here.
            final boolean isSentenceEnd = word.getText().endsWith(".") || word.getText().endsWith("?") || word.getText().endsWith("!");
            System.err.println("\n---" + i + ", " + word.getText() + ", " + word.getStartMs() + " - " + word.getEndMs() + "---");
            System.err.println("\tisLastWord: " + isLastWord + ", isSentenceEnd: " + isSentenceEnd);
            if (isLastWord || isSentenceEnd) {
                // Store sentence
                sentences.add(new Sentence(words));
                // Remove all words
                words = new ArrayList<>();
            }

            final Segment segment = segments.get(j);
            final String speaker = segment.getSpeakerLabel();
            // Exact millisecond equality; both values come from the same string-to-ms conversion
            // of the item and segment end times.
            final boolean isMonoEnd = word.getSpokenEndMs() == segment.getEndMs();
            System.err.println("\tisMonoEnd: " + isMonoEnd);
            if (isMonoEnd) {
                j++;

                // The last segment has no next speaker.
                final String nextSpeaker = j < segments.size() ? segments.get(j).getSpeakerLabel() : null;
                // The speaker was read before j advanced, so it is compared with the following
                // segment; after the last segment nextSpeaker is null and the comparison is false.
                final boolean isSameSpeaker = speaker.equals(nextSpeaker);
                System.err.println("\tisSameSpeaker: " + isSameSpeaker + ", nextSpeaker: " + nextSpeaker + ", speaker: " + speaker);

                // Same speaker and no sentence end means the monologue stays open across the
                // segment boundary.
                if (isSameSpeaker && !isSentenceEnd) {
                    continue;
                }
            }
            System.err.println("\tisLastWord: " + isLastWord + ", isMonoEnd: " + isMonoEnd);

            if (isLastWord || isMonoEnd) {
                // words can be empty here, because a sentence closed on this same word.
                if (!words.isEmpty()) {
                    // Store final sentence of current monologue
                    sentences.add(new Sentence(words));
                    // Remove all previous words
                    words = new ArrayList<>();
                }

                // Create monologue
                final Monologue monologue = new Monologue(speaker, sentences);
                monologues.add(monologue);

                // Remove all sentences of previous monologue
                sentences = new ArrayList<>();
            }
        }

        // The error count is fixed at 0. The average uses integer division: 1500 ms over 4 words
        // gives 375.
        final int numErrs = 0;
        final int avgWordDurationMs = numWords > 0 ? wordDurMs/numWords : 0;
        final Transcript.Metadata metadata = new Transcript.Metadata(numWords, numErrs, avgWordDurationMs);
        return new Transcript(metadata, monologues, new ArrayList<>());
    }

    /**
     * Flattens all monologues and sentences in order. Space entries go only between words of one
     * sentence, so a three-word sentence yields five entries and none are added between sentences.
     */
    public static List<Word> toWords(final Transcript transcript, final boolean isIncludeSpaces) {
        final List<Word> words = new ArrayList<>();
        for (Monologue monologue : transcript.getMonologues()) {
            for (Sentence sentence : monologue.getSentences()) {
                for (int i = 0; i < sentence.getWords().size(); i++) {
                    // Add space between words
                    if (isIncludeSpaces && i > 0) {
                        final Word word = new Word();
                        word.setSpace(true);
                        word.setText(" ");
                        words.add(word);
                    }
                    words.add(sentence.getWords().get(i));
                }
            }
        }
        return words;
    }

    private static int timeStrToMs(final String secStr) {
        // Seconds to milliseconds, truncated by the cast: "1.25" gives 1250.
        return (int)(Float.parseFloat(secStr) * 1000);
    }

    private static String msToTimeStr(final int ms) {
        // At most two decimals, trailing zeros dropped: 1250 gives "1.25" and 1500 gives "1.5".
        return new DecimalFormat("##.##").format((double)ms/1000);
    }

    /**
     * One speaker turn; its end time is what the grouping loop matches word ends against.
     */
    @Data
    private static class Segment {
        private final String _speakerLabel;
        private final long _startMs;
        private final long _endMs;
    }
}
