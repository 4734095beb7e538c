/*
 * Thin blocking wrapper over the AWS SDK v2 Transcribe client that starts, reads, deletes and
 * lists transcription jobs. Both start methods request US English and speaker labelling from
 * startSettings, and one of them also names an output bucket. Each client call catches any
 * exception and rethrows it as a RuntimeException with the original as its cause. The instance
 * holds its client, and shutdown closes it, after which no other method should be called.
 */
package cattura.integration.stt.amazon;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.transcribe.TranscribeClient;
import software.amazon.awssdk.services.transcribe.model.DeleteTranscriptionJobRequest;
import software.amazon.awssdk.services.transcribe.model.GetTranscriptionJobRequest;
import software.amazon.awssdk.services.transcribe.model.GetTranscriptionJobResponse;
import software.amazon.awssdk.services.transcribe.model.LanguageCode;
import software.amazon.awssdk.services.transcribe.model.ListTranscriptionJobsRequest;
import software.amazon.awssdk.services.transcribe.model.ListTranscriptionJobsResponse;
import software.amazon.awssdk.services.transcribe.model.Media;
import software.amazon.awssdk.services.transcribe.model.Settings;
import software.amazon.awssdk.services.transcribe.model.StartTranscriptionJobRequest;
import software.amazon.awssdk.services.transcribe.model.StartTranscriptionJobResponse;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJob;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobSummary;

public final class Transcribe {
    public static final String NAME = Transcribe.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Set once by a constructor and closed by shutdown.
     */
    private TranscribeClient _client;

    public Transcribe(String keyId, String key, Region region) {
        // Builds a client from a static key pair and a region, then hands it to the other
        // constructor.
        this(TranscribeClient.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(keyId, key)))
                .region(region).build());
    }

    public Transcribe(TranscribeClient client) {
        this._client = client;
    }

    /**
     * Built fresh for each request: speaker labels on with up to 10 speakers, channel
     * identification off.
     */
    private static Settings startSettings() {
        return Settings.builder()
                .channelIdentification(false)
                .maxSpeakerLabels(10)
                .showSpeakerLabels(true)
                .build();
    }

    /**
     * Sends the same request as startJob, plus an output bucket where the transcript is written.
     */
    public StartTranscriptionJobResponse startJobToBucket(String s3Uri, String jobName, String bucketName) {
        Media media = Media.builder().mediaFileUri(s3Uri).build();

        StartTranscriptionJobRequest req =
                StartTranscriptionJobRequest.builder()
                        .media(media)
                        .languageCode(LanguageCode.EN_US)
                        .transcriptionJobName(jobName)
                        .outputBucketName(bucketName)
                        .settings(startSettings())
                        .build();

        try {
            StartTranscriptionJobResponse res = _client.startTranscriptionJob(req);
            return res;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts a job with no output bucket set and returns as soon as the job is accepted; its
     * progress must be polled through getJob.
     */
    public StartTranscriptionJobResponse startJob(String s3Uri, String jobName) {
        Media media = Media.builder().mediaFileUri(s3Uri).build();

        StartTranscriptionJobRequest req =
                StartTranscriptionJobRequest.builder()
                        .media(media)
                        .languageCode(LanguageCode.EN_US)
                        .transcriptionJobName(jobName)
                        .settings(startSettings())
                        .build();

        try {
            StartTranscriptionJobResponse res = _client.startTranscriptionJob(req);
            return res;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the job's state at the moment of the call, including its status, without waiting for
     * the job to finish.
     */
    public TranscriptionJob getJob(String jobName) {
        GetTranscriptionJobRequest req =
                GetTranscriptionJobRequest.builder()
                        .transcriptionJobName(jobName)
                        .build();

        try {
            GetTranscriptionJobResponse res = _client.getTranscriptionJob(req);
            TranscriptionJob job = res.transcriptionJob();
            return job;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the job by name; any failure, such as an unknown name, surfaces as a
     * RuntimeException.
     */
    public void deleteJob(String jobName) {
        DeleteTranscriptionJobRequest req =
                DeleteTranscriptionJobRequest.builder()
                        .transcriptionJobName(jobName)
                        .build();

        try {
            _client.deleteTranscriptionJob(req);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Collects every job summary across pages of up to 100, following nextToken from page to page.
     */
    public List<TranscriptionJobSummary> listJobs() {
        ArrayList<TranscriptionJobSummary> summaries = new ArrayList<>();
        // Null on the first request asks for the first page.
        String nextToken = null;
        do {
            ListTranscriptionJobsRequest req =
                    ListTranscriptionJobsRequest.builder()
                            .maxResults(100)
                            .nextToken(nextToken)
                            .build();

            try {
                ListTranscriptionJobsResponse res = _client.listTranscriptionJobs(req);
                nextToken = res.nextToken();
                summaries.addAll(res.transcriptionJobSummaries());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } while (nextToken != null);
        return summaries;
    }

    /**
     * Closes the held client; the instance should not be used after this.
     */
    public void shutdown() {
        _client.close();
    }
}
