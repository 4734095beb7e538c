/*
 * Runs Transcribe jobs against the endpoint StandIn sets, with media uploaded through the S3
 * wrapper, and polls each job until it leaves QUEUED and IN_PROGRESS. The first test sends
 * espeak-ng speech, downloads the job's JSON output from the bucket and parses it with
 * Transcription. It then checks the timed words against the wav's length. The second test covers a
 * taken job name, failure on non-audio input, listing past one page, and deletion.
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.transcribe.model.ConflictException;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJob;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobStatus;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobSummary;

class TranscribeTest {

    static { StandIn.endpoint(); }

    final S3 s3 = new S3("key-id", "key");
    final Transcribe transcribe = new Transcribe("key-id", "key", Region.US_EAST_1);

    @TempDir
    File dir;

    /**
     * Checks every 200 ms for up to 300 tries. It returns the job in whatever end state it
     * reached, so callers assert COMPLETED or FAILED themselves.
     */
    static TranscriptionJob finished(Transcribe transcribe, String jobName) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            TranscriptionJob job = transcribe.getJob(jobName);
            TranscriptionJobStatus status = job.transcriptionJobStatus();
            if (status != TranscriptionJobStatus.QUEUED && status != TranscriptionJobStatus.IN_PROGRESS)  return job;
            Thread.sleep(200);
        }
        throw new AssertionError(jobName + " did not finish");
    }

    @Test
    void jobOnSpeechCompletesAndItsTranscriptParsesIntoTimedWords() throws Exception {
        File wav = StandIn.speech(new File(dir, "speech.wav"), "Hello world. This is a test of the speech recognizer.");
        AudioFormat format = AudioSystem.getAudioFileFormat(wav).getFormat();
        // Duration is frames × 1000 / frame rate. For example, 44100 frames at 22050 frames per
        // second give 2000 ms; multiplying first keeps the milliseconds.
        int durationMs = (int) (AudioSystem.getAudioFileFormat(wav).getFrameLength() * 1000 / format.getFrameRate());
        String location = s3.multipartUploadToS3("media", "speech", wav, p -> {}).getLocation();

        // The job writes its result into the media bucket under the job name plus .json, which is
        // the key downloaded below.
        transcribe.startJobToBucket(location, "speech-job", "media");

        assertEquals(TranscriptionJobStatus.COMPLETED, finished(transcribe, "speech-job").transcriptionJobStatus());
        File json = new File(dir, "speech-job.json");
        s3.download("media", "speech-job.json", json);
        Transcript transcript = Transcription.parseAmazonTranscription(Files.readString(json.toPath()), durationMs);
        List<Word> words = Transcription.toWords(transcript, false);
        assertFalse(words.isEmpty());
        for (Word word : words) {
            // Each word must start at or after 0, end its speech after it starts, and end within
            // the audio; the word's text is the failure message.
            assertTrue(0 <= word.getStartMs() && word.getStartMs() < word.getSpokenEndMs() && word.getSpokenEndMs() <= durationMs, word.toString());
        }
        // The last word's end, unlike its spoken end, is stretched to the duration passed to the
        // parser.
        assertEquals(durationMs, words.get(words.size() - 1).getEndMs());
    }

    @Test
    void listsGetsAndDeletesJobsRefusesATakenNameAndFailsOnNonAudio() throws Exception {
        File notes = new File(dir, "notes.txt");
        Files.writeString(notes.toPath(), "not audio at all");
        s3.multipartUploadToS3("media", "notes.txt", notes, p -> {});

        transcribe.startJob("s3://media/notes.txt", "notes-job");
        // Reusing a job name is refused. The wrapper throws a RuntimeException whose cause is the
        // SDK's ConflictException.
        RuntimeException taken = assertThrows(RuntimeException.class, () -> transcribe.startJob("s3://media/notes.txt", "notes-job"));
        assertInstanceOf(ConflictException.class, taken.getCause());
        TranscriptionJob failed = finished(transcribe, "notes-job");
        assertEquals(TranscriptionJobStatus.FAILED, failed.transcriptionJobStatus());
        // A text file can't be decoded as audio, so the job ends FAILED with a reason that
        // mentions audio.
        assertTrue(failed.failureReason().contains("audio"), failed.failureReason());

        // more than one page of 100
        for (int i = 0; i < 101; i++)  transcribe.startJob("s3://media/missing", "missing-" + i);
        // The 101 missing-N jobs plus notes-job exceed a page of 100. Finding both missing-0 and
        // missing-100 shows that listJobs reads every page.
        Set<String> names = transcribe.listJobs().stream().map(TranscriptionJobSummary::transcriptionJobName).collect(Collectors.toSet());
        assertTrue(names.contains("notes-job") && names.contains("missing-0") && names.contains("missing-100"));

        // After deletion, getJob throws and the listing no longer shows the name.
        transcribe.deleteJob("notes-job");
        assertThrows(RuntimeException.class, () -> transcribe.getJob("notes-job"));
        assertFalse(transcribe.listJobs().stream().anyMatch(job -> job.transcriptionJobName().equals("notes-job")));
    }
}
