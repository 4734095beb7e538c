/*
 * Runs the S3 wrapper end to end against the endpoint StandIn sets. It covers a multipart upload
 * that creates its bucket and reports progress per part, listing across pages and by prefix, and
 * reading and downloading objects. It also covers deleting objects and buckets, including refusal
 * of a non-empty bucket. Each test uses its own bucket name.
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3Test {

    static { StandIn.endpoint(); }

    final S3 s3 = new S3("key-id", "key");

    @TempDir
    File dir;

    @Test
    void multipartUploadCreatesTheBucketAndSendsThePartsWithProgress() throws Exception {
        // 11 MiB is two full 5 MiB parts plus a 1 MiB tail, so three parts are sent. Seed 7 makes
        // the bytes the same on every run.
        byte[] data = new byte[11 * 1024 * 1024];
        new Random(7).nextBytes(data);
        File file = new File(dir, "big.bin");
        Files.write(file.toPath(), data);
        List<S3MultipartUpload.Progress> progress = new ArrayList<>();

        String location = s3.multipartUploadToS3("uploads", "big.bin", file, progress::add).getLocation();

        // The returned location is the endpoint URL followed by /bucket/key.
        assertEquals(StandIn.endpoint() + "/uploads/big.bin", location);
        // Each report carries the running total after a part: 5242880, then 10485760, then
        // 11534336, the whole file, where the ratio reaches 1.0.
        assertEquals(List.of(5242880L, 10485760L, 11534336L),
                progress.stream().map(S3MultipartUpload.Progress::getBytesWritten).collect(Collectors.toList()));
        assertEquals(1.0, progress.get(2).getProgress());
        List<S3ObjectSummary> keys = s3.listKeys("uploads");
        assertEquals(1, keys.size());
        assertEquals(data.length, keys.get(0).getSize());
        File back = new File(dir, "back.bin");
        s3.download("uploads", "big.bin", back);
        // Comparing every byte of the download checks that the parts were joined in order.
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    void listsEveryPageThenDeletesObjectsAndTheBucket() throws Exception {
        File file = new File(dir, "small.txt");
        Files.writeString(file.toPath(), "small");
        for (String key : List.of("a/1", "a/2", "a/3", "a/4", "a/5", "b/1")) {
            // Each call uploads the same five-byte file under a new key into one bucket.
            s3.multipartUploadToS3("listing", key, file, p -> {});
        }

        // With at most two keys per page, the six keys need three pages. Getting all six in order
        // shows that listKeys follows continuation tokens to the end.
        assertEquals(List.of("a/1", "a/2", "a/3", "a/4", "a/5", "b/1"), keys(s3.listKeys(
                new ListObjectsV2Request().withBucketName("listing").withMaxKeys(2))));
        // The a/ prefix matches five keys and leaves out b/1.
        assertEquals(5, s3.listKeys("listing", "a/").size());
        // try-with-resources closes the S3Object, releasing its content stream.
        try (var object = s3.getObject("listing", "b/1")) {
            assertEquals(5, object.getObjectMetadata().getContentLength());
            assertEquals("small", new String(object.getObjectContent().readAllBytes()));
        }

        s3.deleteObject("listing", "b/1");
        assertEquals(5, s3.listKeys("listing").size());
        // a bucket with objects can't be deleted
        assertThrows(RuntimeException.class, () -> s3.deleteBucket("listing"));

        // emptyBucket removes the five keys left, which lets deleteBucket succeed. Listing the
        // deleted bucket then throws.
        s3.emptyBucket("listing");
        assertTrue(s3.listKeys("listing").isEmpty());
        s3.deleteBucket("listing");
        assertThrows(RuntimeException.class, () -> s3.listKeys("listing"));
    }

    static List<String> keys(List<S3ObjectSummary> summaries) {
        return summaries.stream().map(S3ObjectSummary::getKey).collect(Collectors.toList());
    }
}
