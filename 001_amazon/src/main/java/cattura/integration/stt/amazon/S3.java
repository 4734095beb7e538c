/*
 * Wraps an S3 client for bucket setup, multipart file upload, listing, downloading and deleting
 * objects and buckets. Most operations catch SDK exceptions and rethrow them wrapped in
 * RuntimeException, but download lets its exceptions through unchanged. An upload first makes sure
 * the bucket exists, then hands the file to S3MultipartUpload together with a retry policy.
 * Emptying a bucket lists every key through the paging loop and deletes the objects one by one.
 */
package cattura.integration.stt.amazon;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.GetBucketLocationRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class S3 {

    public static final String                  NAME = S3.class.getSimpleName();
    public static final Logger                  LOGGER = Logger.getLogger( NAME );

    private final AmazonS3Client                _client;

    public S3(String keyId, String key) {
        this(AwsEndpoint.apply(new AmazonS3Client(new BasicAWSCredentials( keyId, key ))));
    }

    public S3(AmazonS3Client client) {
        _client = client;
    }

    /**
     * The retry policy retries any exception except InterruptedException, waits exponentially
     * longer between tries and stops after 15 attempts. It is handed to the uploader together with
     * onProgressFn. Any failure, including a bucket that cannot be created, surfaces as a
     * RuntimeException wrapping the cause.
     */
    public CompleteMultipartUploadResult        multipartUploadToS3(String bucket, String keyName, File file, Consumer<S3MultipartUpload.Progress> onProgressFn) {
        Retryer retryer =
                RetryerBuilder.newBuilder()
                        .retryIfException( exception -> ! (exception instanceof InterruptedException) )
                        .withWaitStrategy( WaitStrategies.exponentialWait() )
                        .withStopStrategy( StopStrategies.stopAfterAttempt(15) )
                        .build();
        try {
            createBucket(bucket);
            S3MultipartUpload uploader =
                    new S3MultipartUpload( _client, bucket, keyName, file, S3MultipartUpload.MIN_CHUNK_SIZE, onProgressFn);
            uploader.setLogger( LOGGER );
            uploader.setRetryer(retryer);
            return uploader.call();
        } catch (Exception ex) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Returns at once if the bucket already exists; otherwise it creates the bucket and then
     * queries its location. Failures are printed and rethrown wrapped.
     */
    public void                                 createBucket(String bucket) {
        try {
            if ( _client.doesBucketExistV2(bucket) )  return;

            _client.createBucket( new CreateBucketRequest(bucket) );
            _client.getBucketLocation( new GetBucketLocationRequest(bucket) );

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException( ex );
        }
    }

    public List<S3ObjectSummary>                listKeys(String bucket, String prefix) {
        ListObjectsV2Request req = new ListObjectsV2Request()
                .withBucketName(bucket)
                .withPrefix(prefix);

        return listKeys(req);
    }

    public List<S3ObjectSummary>                listKeys(String bucket) {
        ListObjectsV2Request req = new ListObjectsV2Request()
                .withBucketName(bucket);

        return listKeys(req);
    }

    /**
     * Pages through the results: each response's continuation token is copied into req, and the
     * loop repeats while the listing is truncated. With S3's default page of 1000 keys, a bucket
     * holding 2500 objects takes three calls. The caller's request object is left holding the last
     * token.
     */
    public List<S3ObjectSummary>                listKeys(ListObjectsV2Request req) {
        ArrayList<S3ObjectSummary> summaries = new ArrayList<>();
        try {
            ListObjectsV2Result result;
            do {
                result = _client.listObjectsV2(req);
                summaries.addAll(result.getObjectSummaries());
                String token = result.getNextContinuationToken();
                req.setContinuationToken(token);

            } while (result.isTruncated());
            return summaries;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException( ex );
        }
    }


    /**
     * Streams the object to outputFile in 1 KiB chunks, overwriting the file. read returns -1 at
     * end of stream, which ends the loop. Both streams are closed on success and on failure.
     */
    public void                                 download(String bucket, String key, File outputFile) throws FileNotFoundException, IOException {
        // Calls the client directly, so SDK exceptions are not wrapped here, unlike in getObject.
        S3Object object = _client.getObject( bucket, key );
        try (S3ObjectInputStream inputStream = object.getObjectContent();
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] readBuf = new byte[1024];
            int readLen = 0;

            while((readLen = inputStream.read(readBuf)) > 0) {
                outputStream.write(readBuf, 0, readLen);
            }
        }
    }

    public void                                 close() {
        _client.shutdown();
    }

    /**
     * The returned object holds an open content stream that the caller has to close.
     */
    public S3Object                             getObject(String bucket, String key) {
        try {
            return _client.getObject(new GetObjectRequest( bucket, key ));

        } catch (Exception ex) {
            throw new RuntimeException( ex );
        }
    }

    public void                                 deleteObject(String bucket, String key) {
        try {
            _client.deleteObject(bucket, key);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException( ex );
        }
    }

    /**
     * Lists everything before deleting, so objects added during the call can remain. The first
     * failed delete stops the loop and throws.
     */
    public void                                 emptyBucket(String bucket) {
        for (S3ObjectSummary summary : listKeys(bucket)) {
            deleteObject(bucket, summary.getKey());
        }
    }

    /**
     * S3 refuses to delete a bucket that still holds objects, so emptyBucket normally has to run
     * first.
     */
    public void                                 deleteBucket(String bucket) {
        try {
            _client.deleteBucket(bucket);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException( ex );
        }
    }

}
