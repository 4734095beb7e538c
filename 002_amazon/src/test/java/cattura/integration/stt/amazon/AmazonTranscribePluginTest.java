/*
 * Runs AmazonTranscribePlugin as ExampleHost loads it over a media folder, where each media
 * package is a subfolder holding one recording. An upload sends the package's media to an S3
 * bucket, starts a Transcribe job under the package id and lists the package as pending. A later
 * refresh writes machine-transcription.json and transcription.json, removes the object and the
 * job, or moves the package to the failed list. Without a billing type the user's own bucket is
 * used. With billingType ACCOUNT in the host settings, the user's Client record gives the bucket,
 * billing type and balance that uploads charge and failures refund. Uploads and refreshes run in
 * the background, so every check waits with waitUntil.
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.stubs.host.ExampleHost;
import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.regions.Region;

/**
 * The static block loads StandIn, which sets aws.endpointUrl before the plugin or any client here
 * is built.
 */
class AmazonTranscribePluginTest {

    static { StandIn.endpoint(); }

    @TempDir
    File media;

    /**
     * Checks every 200 ms up to 600 times, about two minutes, and fails with the description if
     * the condition never holds.
     */
    static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean())  return;
            Thread.sleep(200);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /**
     * Creates the package folder if it is absent; its name is the id that upload, cancel and the
     * other calls take.
     */
    File mediaPackage(String id) {
        File root = new File(media, id);
        root.mkdirs();
        return root;
    }

    /**
     * Loading again over the same folder stands for a restart: the new instance reads back what
     * the earlier one saved there.
     */
    static AmazonTranscribePlugin load(File media) throws Exception {
        return (AmazonTranscribePlugin) ExampleHost.load(media);
    }

    /**
     * Writes three seconds of black 32×32 video with no audio track, in MP4 form whatever the file
     * name says, so its transcription fails for lack of audio.
     */
    static void silentVideo(File file) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=black:s=32x32:d=3",
                "-c:v", "mpeg4", "-f", "mp4", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    static Transcript transcript(File file) throws Exception {
        return new JSON.Default().parse(Files.readString(file.toPath()), Transcript.class).getOrRethrow();
    }

    @Test
    void customUploadIsTranscribedAfterARestartAndReloaded() throws Exception {
        File talk = mediaPackage("talk");
        StandIn.speech(new File(talk, "talk.wav"), "Good morning everyone. Today we talk about the weather.");
        AmazonTranscribePlugin plugin = load(media);
        plugin.savePluginSettings("key-id", "key", "alice", "us-east-1", "us-east-1", "custom-bucket");
        // No host settings exist in this folder, and the plugin reports custom billing and an
        // active account.
        assertTrue(plugin.isCustomBilling() && plugin.isActive());

        // upload returns before its work is done, so pending is polled. A second upload of the
        // same pending package throws.
        plugin.upload("talk");
        waitUntil(() -> !plugin.getPending().isEmpty(), "the upload is pending");
        assertThrows(RuntimeException.class, () -> plugin.upload("talk"));
        // the wav went up transcoded to mp3, and its temporary file is gone
        File uploaded = new File(media, "uploaded.mp3");
        new S3("key-id", "key").download("custom-bucket", "talk", uploaded);
        // An MP3 with an ID3 tag starts with the bytes ID3, which shows that the wav went up as
        // MP3.
        assertEquals("ID3", new String(Files.readAllBytes(uploaded.toPath()), 0, 3));
        assertFalse(new File(talk, "tmp.mp3").exists());

        // a restart finds the pending request and schedules the poll
        AmazonTranscribePlugin restarted = load(media);
        // The new instance lists the pending package without uploading anything, and a next
        // refresh time is stored in the host's system settings.
        assertEquals(List.of("talk"), restarted.getPending().stream().map(AmazonTranscribePlugin.Pending::getMediaPackageId).toList());
        assertTrue(Files.readString(new File(media, ".host/system-settings.json").toPath()).contains("nextScheduledRefresh"));

        // Once getPending(true) is empty, the result files exist, the bucket is empty and the job
        // is gone from Transcribe.
        waitUntil(() -> restarted.getPending(true).isEmpty(), "the job is done");
        assertTrue(restarted.getFailed().isEmpty());
        assertTrue(transcript(new File(talk, "machine-transcription.json")).getMetadata().getNumWords() > 0);
        assertTrue(new File(talk, "transcription.json").exists());
        assertTrue(new S3("key-id", "key").listKeys("custom-bucket").isEmpty());
        assertThrows(RuntimeException.class, () -> new Transcribe("key-id", "key", Region.US_EAST_1).getJob("talk"));
        RuntimeException again = assertThrows(RuntimeException.class, () -> restarted.upload("talk"));
        assertTrue(again.getMessage().contains("already has a valid machine JSON transcription"));

        // reloaded from the local original
        Files.writeString(new File(talk, "transcription.json").toPath(), "broken");
        // reloadTranscript replaces the broken transcription.json with content equal to
        // machine-transcription.json.
        restarted.reloadTranscript("talk");
        assertEquals(transcript(new File(talk, "machine-transcription.json")), transcript(new File(talk, "transcription.json")));

        // cleared by the host; an upload then resumes from the local original without a new job
        restarted.clearTranscript("talk");
        assertFalse(new File(talk, "transcription.json").exists() || new File(talk, "machine-transcription.json").exists());
        // No waiting is needed: right after upload returns, machine-transcription.json exists and
        // nothing is pending.
        restarted.upload("talk");
        assertTrue(new File(talk, "machine-transcription.json").exists() && restarted.getPending().isEmpty());
    }

    @Test
    void prepayAccountIsChargedRefundedOnFailureAndRefusedWhenInactiveOrShort() throws Exception {
        // dave is active with 100 s, erin is active with only 1 s, and frank is inactive.
        // bucket-dave is the bucket name putClient stores for dave.
        AccountTest.putClient("dave", true, "PREPAY", 100);
        AccountTest.putClient("erin", true, "PREPAY", 1);
        AccountTest.putClient("frank", false, "PREPAY", 100);
        new S3("key-id", "key").createBucket("bucket-dave");
        silentVideo(new File(mediaPackage("silent"), "silent.mp3"));
        new File(media, ".host").mkdirs();
        // billingType ACCOUNT puts the plugin on the Client records, so region and bucket are left
        // empty and the bucket comes from the record.
        Files.writeString(new File(media, ".host/system-settings.json").toPath(), "{\"billingType\":\"ACCOUNT\"}");
        AmazonTranscribePlugin plugin = load(media);

        plugin.savePluginSettings("key-id", "key", "frank", "", "", "");
        // frank is refused as inactive. erin is refused because her 1 s balance is shorter than
        // the three-second clip.
        RuntimeException inactive = assertThrows(RuntimeException.class, () -> plugin.upload("silent"));
        assertTrue(inactive.getMessage().contains("does not have active account"));
        plugin.savePluginSettings("key-id", "key", "erin", "", "", "");
        RuntimeException shortBalance = assertThrows(RuntimeException.class, () -> plugin.upload("silent"));
        assertTrue(shortBalance.getMessage().startsWith("Insufficient balance (1 [sec])"));

        plugin.savePluginSettings("key-id", "key", "dave", "", "", "");
        assertEquals("PREPAY", plugin.billingType());
        assertEquals("bucket-dave", plugin.bucket());
        plugin.upload("silent");
        // The charge is taken at upload: 100 - 3 s of media = 97.
        waitUntil(() -> !plugin.getPending().isEmpty() && plugin.refreshBalanceSec() == 97, "the upload is pending and charged");

        waitUntil(() -> plugin.getPending(true).isEmpty(), "the job is done");
        // The silent job fails, the 3 s are refunded to 100 and no usage is recorded. The failure
        // keeps the package id, submission time and error, and is marked retryable.
        assertEquals(100, plugin.refreshBalanceSec());
        assertEquals(0, plugin.refreshUsedEverSec());
        AmazonTranscribePlugin.Failed failed = plugin.getFailed().get(0);
        assertEquals("silent", failed.getMediaPackageId());
        assertTrue(failed.isCanRetry() && failed.getSubmittedAt() != null);
        assertTrue(failed.getErrMessage().contains("audio"), failed.getErrMessage());

        // clearFailed drops the package's entry from the failed list.
        plugin.clearFailed("silent");
        assertTrue(plugin.getFailed().isEmpty());

        // a cancelled request is refunded
        plugin.upload("silent");
        waitUntil(() -> !plugin.getPending().isEmpty() && plugin.refreshBalanceSec() == 97, "the upload is pending and charged");
        plugin.cancel("silent");
        // Cancelling refunds at once: the balance is back to 100 without any wait.
        assertEquals(100, plugin.refreshBalanceSec());
    }

    @Test
    void payAsYouGoAccountAccruesUsageWhenARetriedJobCompletes() throws Exception {
        // gina pays as she goes with a balance of 0. The first run on the silent file fails as in
        // the prepay test.
        AccountTest.putClient("gina", true, "PAY_AS_YOU_GO", 0);
        new S3("key-id", "key").createBucket("bucket-gina");
        File note = mediaPackage("note");
        silentVideo(new File(note, "note.mp3"));
        new File(media, ".host").mkdirs();
        Files.writeString(new File(media, ".host/system-settings.json").toPath(), "{\"billingType\":\"ACCOUNT\"}");
        AmazonTranscribePlugin plugin = load(media);
        plugin.savePluginSettings("key-id", "key", "gina", "", "", "");
        plugin.upload("note");
        waitUntil(() -> !plugin.getPending().isEmpty(), "the upload is pending");
        waitUntil(() -> plugin.getPending(true).isEmpty(), "the job has failed");
        assertEquals(1, plugin.getFailed().size());

        // the retry's completion clears the failure
        new File(note, "note.mp3").delete();
        StandIn.speech(new File(note, "note.wav"), "The meeting starts at noon.");
        plugin.upload("note");
        waitUntil(() -> !plugin.getPending().isEmpty(), "the upload is pending");
        // The duration is read while the entry is still pending, since the entry goes away once
        // the job completes.
        int durationSec = plugin.getPending().get(0).getDurationSec();
        waitUntil(() -> plugin.getPending(true).isEmpty(), "the job is done");

        assertTrue(new File(note, "machine-transcription.json").exists() && plugin.getFailed().isEmpty());
        // Pay as you go adds the duration to both used counters and leaves the balance at 0.
        assertEquals(durationSec, plugin.refreshUsedSec());
        assertEquals(durationSec, plugin.refreshUsedEverSec());
        assertEquals(0, plugin.refreshBalanceSec());
    }

    @Test
    void cancelDeletesThePendingJobAndIsRefusedWhenNothingIsPending() throws Exception {
        StandIn.speech(new File(mediaPackage("memo"), "memo.wav"), "Remember to buy milk.");
        AmazonTranscribePlugin plugin = load(media);
        plugin.savePluginSettings("key-id", "key", "alice", "us-east-1", "us-east-1", "memo-bucket");
        // Cancel with nothing pending throws.
        assertThrows(RuntimeException.class, () -> plugin.cancel("memo"));

        plugin.upload("memo");
        waitUntil(() -> !plugin.getPending().isEmpty(), "the upload is pending");
        // Cancelling removes the job, the uploaded object and the pending entry, under both forms
        // of getPending.
        plugin.cancel("memo");

        assertThrows(RuntimeException.class, () -> new Transcribe("key-id", "key", Region.US_EAST_1).getJob("memo"));
        assertTrue(new S3("key-id", "key").listKeys("memo-bucket").isEmpty());
        assertTrue(plugin.getPending().isEmpty());
        assertTrue(plugin.getPending(true).isEmpty());
    }

    @Test
    void aRefreshWaitsOnQueuedJobsAndPassesOverOnesNoLongerListed() throws Exception {
        // The first recording is longer, so its job is still running when the second is queued
        // behind it.
        StandIn.speech(new File(mediaPackage("first"), "first.wav"),
                "The first recording is a little longer than the second one. It goes on about the weather, the roads and the trains.");
        StandIn.speech(new File(mediaPackage("second"), "second.wav"), "The second recording.");
        AmazonTranscribePlugin plugin = load(media);
        plugin.savePluginSettings("key-id", "key", "alice", "us-east-1", "us-east-1", "queue-bucket");
        plugin.upload("first");
        waitUntil(() -> plugin.getPending().size() == 1, "the first upload is pending");
        plugin.upload("second");
        waitUntil(() -> plugin.getPending().size() == 2, "both uploads are pending");

        // the stand-in runs one job at a time, so the second waits queued behind the first, deleted here
        new Transcribe("key-id", "key", Region.US_EAST_1).deleteJob("first");
        // The refresh finishes the second job and leaves first pending, because first's job is no
        // longer listed.
        waitUntil(() -> plugin.getPending(true).size() == 1, "the second job is done");
        // The package whose job vanished is neither failed nor cleared; it stays in the pending
        // list.
        assertEquals("first", plugin.getPending().get(0).getMediaPackageId());
        assertTrue(new File(mediaPackage("second"), "machine-transcription.json").exists());
    }
}
