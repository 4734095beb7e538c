// Part of the AWS stand-in: Transcribe's JSON 1.1 API. Jobs run in the background one at a time, the rest
// QUEUED: a job's media comes from the S3 stand-in, the Recognizer makes the words, and <jobName>.json
// lands in the output bucket.
package cattura.stubs.aws;

import cattura.stubs.aws.AwsStandIn.Request;
import cattura.stubs.aws.AwsStandIn.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class Transcribe {

    /** Where transcripts go when a job names no output bucket. */
    private static final String SERVICE_BUCKET = "transcribe-service-output";

    private final S3 _s3;
    private final Supplier<String> _endpoint;
    /** Jobs by name, in creation order. */
    private final Map<String,Map<String,Object>> _jobs = new LinkedHashMap<>();
    private final ExecutorService _runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "transcribe-job");
        t.setDaemon(true);
        return t;
    });

    Transcribe(S3 s3, Supplier<String> endpoint) {
        _s3 = s3;
        _endpoint = endpoint;
    }

    /** Requests and answers in JSON 1.1 or in CBOR, as the mapper reads and writes them. */
    synchronized Response handle(String operation, Request req, ObjectMapper mapper) throws Exception {
        JsonNode in = req.body().length == 0 ? mapper.createObjectNode() : mapper.readTree(req.body());
        // A missing TranscriptionJobName reads as an empty name here, and Media and LanguageCode
        // are never checked, whereas the real service rejects a start request that lacks a job
        // name, media or a language setting.
        String name = in.path("TranscriptionJobName").asText();
        switch (operation) {
            case "StartTranscriptionJob": {
                if (_jobs.containsKey(name))  return error(mapper, "ConflictException", "The requested job name already exists.");
                Map<String,Object> job = new LinkedHashMap<>();
                job.put("TranscriptionJobName", name);
                job.put("TranscriptionJobStatus", "QUEUED");
                job.put("LanguageCode", in.path("LanguageCode").asText());
                job.put("Media", Map.of("MediaFileUri", in.path("Media").path("MediaFileUri").asText()));
                job.put("CreationTime", System.currentTimeMillis() / 1000.0);
                _jobs.put(name, job);
                String bucket = in.hasNonNull("OutputBucketName") ? in.get("OutputBucketName").asText() : SERVICE_BUCKET;
                _runner.submit(() -> run(job, bucket));
                return Response.encoded(mapper, 200, Map.of("TranscriptionJob", job));
            }
            case "GetTranscriptionJob": {
                if (!_jobs.containsKey(name))  return notFound(mapper);
                return Response.encoded(mapper, 200, Map.of("TranscriptionJob", _jobs.get(name)));
            }
            case "DeleteTranscriptionJob": {
                if (_jobs.remove(name) == null)  return notFound(mapper);
                return Response.encoded(mapper, 200, Map.of());
            }
            // The real operation's Status and JobNameContains filters are ignored here, so every
            // job is listed, and NextToken is only the index of the next job.
            case "ListTranscriptionJobs": {
                List<Map<String,Object>> jobs = new ArrayList<>(_jobs.values());
                int from = in.hasNonNull("NextToken") ? Integer.parseInt(in.get("NextToken").asText()) : 0;
                int to = Math.min(jobs.size(), from + in.path("MaxResults").asInt(100));
                List<Map<String,Object>> summaries = new ArrayList<>();
                for (Map<String,Object> job : jobs.subList(Math.min(from, to), to)) {
                    Map<String,Object> summary = new LinkedHashMap<>(job);
                    summary.remove("Media");
                    summary.remove("Transcript");
                    summaries.add(summary);
                }
                Map<String,Object> out = new LinkedHashMap<>();
                out.put("TranscriptionJobSummaries", summaries);
                if (to < jobs.size())  out.put("NextToken", String.valueOf(to));
                return Response.encoded(mapper, 200, out);
            }
            default:
                return error(mapper, "BadRequestException", "Unknown operation " + operation);
        }
    }

    private void run(Map<String,Object> job, String bucket) {
        String name = (String) job.get("TranscriptionJobName");
        String uri = ((Map<?,?>) job.get("Media")).get("MediaFileUri").toString();
        synchronized (this) {
            job.put("TranscriptionJobStatus", "IN_PROGRESS");
            job.put("StartTime", System.currentTimeMillis() / 1000.0);
        }
        Map<String,Object> outcome = new LinkedHashMap<>();
        try {
            byte[] media = media(_s3, uri);
            if (media == null) {
                fail(outcome, "The media file at " + uri + " couldn't be found.");
            } else {
                Map<String,Object> results = Recognizer.amazonResults(Recognizer.recognise(media));
                Map<String,Object> transcript = new LinkedHashMap<>();
                transcript.put("jobName", name);
                // The account ID is a fixed value here, where the real transcript carries the
                // caller's account.
                transcript.put("accountId", "000000000000");
                transcript.put("results", results);
                transcript.put("status", "COMPLETED");
                _s3.put(bucket, name + ".json", AwsStandIn.JSON.writeValueAsBytes(transcript));
                outcome.put("TranscriptionJobStatus", "COMPLETED");
                outcome.put("Transcript", Map.of("TranscriptFileUri", _endpoint.get() + "/" + bucket + "/" + name + ".json"));
            }
        } catch (Exception ex) {
            fail(outcome, "The media file isn't valid audio: " + ex.getMessage());
        }
        outcome.put("CompletionTime", System.currentTimeMillis() / 1000.0);
        synchronized (this) {
            job.putAll(outcome);
        }
    }

    private static void fail(Map<String,Object> outcome, String reason) {
        outcome.put("TranscriptionJobStatus", "FAILED");
        outcome.put("FailureReason", reason);
    }

    /**
     * The object a media URI names in the S3 stand-in: s3://bucket/key, a path-style URL
     * (http://host/bucket/key, https://s3[.region].amazonaws.com/bucket/key) or a virtual-host one
     * (https://bucket.s3[.region].amazonaws.com/key).
     */
    static byte[] media(S3 s3, String uri) {
        URI u = URI.create(uri);
        String host = u.getHost() == null ? "" : u.getHost();
        String path = u.getPath() == null ? "" : u.getPath().replaceFirst("^/", "");
        if ("s3".equals(u.getScheme()))  return s3.get(host, path);
        int s3Part = host.indexOf(".s3");
        if (s3Part > 0 && host.endsWith("amazonaws.com"))  return s3.get(host.substring(0, s3Part), path);
        String[] parts = path.split("/", 2);
        return parts.length < 2 ? null : s3.get(parts[0], parts[1]);
    }

    private static Response notFound(ObjectMapper mapper) throws Exception {
        return error(mapper, "BadRequestException", "The requested job couldn't be found. Check the job name and try your request again.");
    }

    private static Response error(ObjectMapper mapper, String type, String message) throws Exception {
        return Response.encoded(mapper, 400, Map.of("__type", "com.amazonaws.transcribe#" + type, "Message", message));
    }
}
