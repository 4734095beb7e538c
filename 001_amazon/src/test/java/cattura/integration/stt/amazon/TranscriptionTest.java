/*
 * Checks Transcription.parseAmazonTranscription on a hand-built Amazon Transcribe result. Speaker
 * segments group the items into monologues, punctuation closes sentences, and times in seconds
 * become milliseconds. The segments carry empty item lists, so the grouping can only come from
 * their times. toWords then flattens the transcript, with or without space words, and the metadata
 * counts are checked.
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TranscriptionTest {

    /**
     * Times and confidence are strings, as in the service's output. Pronunciation items carry
     * start and end times.
     */
    static String word(String content, String start, String end) {
        return "{\"type\":\"pronunciation\",\"start_time\":\"" + start + "\",\"end_time\":\"" + end
                + "\",\"alternatives\":[{\"content\":\"" + content + "\",\"confidence\":\"0.9\"}]}";
    }

    /**
     * Punctuation items have no times.
     */
    static String punctuation(String content) {
        return "{\"type\":\"punctuation\",\"alternatives\":[{\"content\":\"" + content + "\",\"confidence\":\"0.0\"}]}";
    }

    static String segment(String speaker, String start, String end) {
        return "{\"speaker_label\":\"" + speaker + "\",\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\",\"items\":[]}";
    }

    @Test
    void parsesMonologuesSentencesAndWords() {
        // spk_0 has segments 0.0–0.9, 1.0–1.8, 1.9–2.2 and 2.3–2.6, and spk_1 has 3.0–3.5. A
        // leading comma comes before any word.
        String json = "{\"results\":{\"transcripts\":[{\"transcript\":\"Hello there. Fine. And you? Good.\"}],"
                + "\"speaker_labels\":{\"speakers\":2,\"segments\":["
                + segment("spk_0", "0.0", "0.9") + "," + segment("spk_0", "1.0", "1.8") + ","
                + segment("spk_0", "1.9", "2.2") + "," + segment("spk_0", "2.3", "2.6") + "," + segment("spk_1", "3.0", "3.5") + "]},"
                + "\"items\":[" + punctuation(",") + "," + word("Hello", "0.1", "0.4") + "," + word("there", "0.5", "0.9") + ","
                + punctuation(".") + "," + word("Fine", "1.0", "1.4") + "," + punctuation(".") + "," + word("And", "1.5", "1.8") + ","
                + word("you", "1.9", "2.2") + "," + punctuation("?") + "," + word("So", "2.3", "2.6") + "," + word("Good", "3.0", "3.5") + "," + punctuation(".") + "]}}";

        Transcript transcript = Transcription.parseAmazonTranscription(json, 5000);

        // a segment ending mid-sentence joins the next one only when that has the same speaker
        List<String> monologues = transcript.getMonologues().stream()
                .map(m -> m.getSpeaker() + ":" + m.getSentences().stream()
                        .map(s -> s.getWords().stream().map(Word::getText).collect(Collectors.joining(" ")))
                        .collect(Collectors.joining("|")))
                .collect(Collectors.toList());
        // Fine. closes a sentence inside 1.0–1.8, but And ends that segment unpunctuated, so it
        // merges with 1.9–2.2 into Fine.|And you?. So also ends unpunctuated, but the next segment
        // is spk_1, so it stays alone. The leading comma, with no word before it, yields no word.
        assertEquals(List.of("spk_0:Hello there.", "spk_0:Fine.|And you?", "spk_0:So", "spk_1:Good."), monologues);

        List<Word> words = Transcription.toWords(transcript, false);
        assertEquals(7, words.size());
        Word hello = words.get(0);
        // Hello's start_time of 0.1 comes out as 0. Its spoken end stays at 400, while its end
        // reaches 500, where there starts.
        assertEquals(0, hello.getStartMs());
        assertEquals(400, hello.getSpokenEndMs());
        assertEquals(500, hello.getEndMs());
        assertEquals(0.9f, hello.getConfidence());
        Word good = words.get(6);
        // Good is the last word: its spoken end is 3.5 s, and its end is the 5000 ms duration
        // passed in.
        assertEquals(3500, good.getSpokenEndMs());
        assertEquals(5000, good.getEndMs());

        assertEquals(7, transcript.getMetadata().getNumWords());
        // (400 + 400 + 400 + 300 + 300 + 300 + 500) / 7
        assertEquals(371, transcript.getMetadata().getAvgWordDurationMs());

        List<Word> spaced = Transcription.toWords(transcript, true);
        // With spaces on, a space word is put between two words of one sentence only, never across
        // sentence or monologue breaks. Punctuation is attached to the word before it.
        assertEquals("Hello| |there.|Fine.|And| |you?|So|Good.", spaced.stream().map(Word::getText).collect(Collectors.joining("|")));
        assertEquals(true, spaced.get(1).isSpace());

        // the last segment is kept when it has the same speaker as the one before and no closing punctuation
        String tail = "{\"results\":{\"speaker_labels\":{\"segments\":[" + segment("spk_0", "0.0", "0.4") + "," + segment("spk_0", "0.5", "0.9")
                + "]},\"items\":[" + word("Hi", "0.0", "0.4") + "," + punctuation(".") + "," + word("bye", "0.5", "0.9") + "]}}";
        // Hi. closes the first segment with a period, so the same speaker's bye becomes a second
        // monologue.
        assertEquals(2, Transcription.parseAmazonTranscription(tail, 1000).getMonologues().size());
    }
}
