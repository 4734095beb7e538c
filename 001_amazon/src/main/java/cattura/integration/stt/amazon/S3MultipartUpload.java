/*
 * Uploads one local file to an S3 object key through the S3 multipart API, and runs as a Callable
 * so it can be handed to an executor. call() opens an upload, sends the file as consecutive byte
 * ranges in numbered parts, then completes the upload with the collected part ETags. If any
 * exception occurs after the upload is opened, call() aborts the upload and rethrows. Every S3
 * request goes through the shared _retryer, and after each part a Progress is passed to the
 * callback. The logger and retryer setters must be called before call() for it to use them.
 */
package cattura.integration.stt.amazon;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import lombok.Data;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class S3MultipartUpload implements Callable<CompleteMultipartUploadResult> {
    private static final Logger LOGGER = Logger.getLogger(S3MultipartUpload.class.getName());

    private final AmazonS3Client _s3Client;
    private final File _file;
    private final long _fileLength;
    private final String _bucketName;
    private final String _keyName;
    /**
     * Replaceable through setLogger; defaults to the class logger.
     */
    private Logger _logger = LOGGER;
    /**
     * Retries any exception other than InterruptedException, waits exponentially longer between
     * tries and gives up after the fifteenth attempt; every S3 request this class makes goes
     * through it.
     */
    private Retryer _retryer = RetryerBuilder.newBuilder()
            .retryIfException(exception -> !(exception instanceof InterruptedException))
            .withWaitStrategy(WaitStrategies.exponentialWait())
            .withStopStrategy(StopStrategies.stopAfterAttempt(15))
            .build();
    /**
     * Invoked on the thread running call(), once after each uploaded part.
     */
    private final Consumer<Progress> _progressCallback;

    //Smallest part size S3 accepts for multipart uploads (5MiB)
    public static final long MIN_CHUNK_SIZE = 5L * 1024 * 1024;
    /**
     * The sizing loop keeps the file length divided by the chunk size, rounded down, at or below
     * this value.
     */
    private static final int TARGET_NUM_CHUNKS = 1000;
    /**
     * Bytes per part; every part except the last has exactly this size.
     */
    private final long _chunkSize;

    public S3MultipartUpload(AmazonS3Client client, String bucketName, String keyName, File file, long requestedChunkSize, Consumer<Progress> progressCallback) {
        _s3Client = client;
        _bucketName = bucketName;
        _keyName = keyName;
        _file = file;
        // Read once here; every later offset and part size is computed against this value, not the
        // file's current length.
        _fileLength = file.length();
        _progressCallback = progressCallback;

        long chunkSize = requestedChunkSize;
        // A positive request is replaced by the computed size, while zero or a negative value
        // falls through and is raised to MIN_CHUNK_SIZE below.
        if(requestedChunkSize > 0) {
            //Grow the chunk size in MIN_CHUNK_SIZE steps until the part count stays within TARGET_NUM_CHUNKS
            chunkSize = MIN_CHUNK_SIZE;
            // Example: a 6144 MiB file gives 6144 / 5 = 1228 whole chunks, above 1000, so the size
            // steps to 10 MiB, where 614 fit and the loop stops.
            while((_fileLength / chunkSize) > TARGET_NUM_CHUNKS) {
                chunkSize += MIN_CHUNK_SIZE;
            }
        }
        // Raised to at least MIN_CHUNK_SIZE, then capped at the file length, so a 3 MiB file
        // becomes one 3 MiB part; an empty file yields 0, for which uploadParts runs no iteration.
        this._chunkSize = Math.min(_fileLength, Math.max(MIN_CHUNK_SIZE, chunkSize));
    }

    @Override
    public CompleteMultipartUploadResult call() throws Exception {
        // Declared outside the try so the catch can tell whether an upload exists to abort.
        String uploadId = null;
        try {
            uploadId = openUpload().getUploadId();
            List<UploadPartResult> parts = uploadParts(uploadId);
            return closeUpload(uploadId, parts);
        } catch (Exception failure) {
            // An interrupt or a request that ran out of tries leaves no parts behind.
            if (uploadId != null) abortUpload(uploadId);
            throw failure;
        }
    }

    private InitiateMultipartUploadResult openUpload() throws ExecutionException, RetryException {
        _logger.log(Level.FINE, "Opening upload for file key [{0}] in bucket [{1}]", new Object[] {_keyName, _bucketName});
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(_bucketName, _keyName);
        InitiateMultipartUploadResult result = (InitiateMultipartUploadResult) _retryer.call(() -> _s3Client.initiateMultipartUpload(request));
        _logger.log(Level.FINE, "[Upload id {0}] Opened for file key [{1}]", new Object[] {result.getUploadId(), _keyName});
        return result;
    }

    private List<UploadPartResult> uploadParts(String uploadId) throws InterruptedException, ExecutionException, RetryException {
        long filePosition = 0;
        int i = 1;
        List<UploadPartResult> results = Lists.newArrayList();
        while (filePosition < _fileLength) {
            // Thread.interrupted clears the flag, and the thrown exception reaches call(), which
            // aborts the upload; the check runs only between parts, not during one.
            if(Thread.interrupted()) throw new InterruptedException("Upload interrupted");
            UploadPartRequest request = new UploadPartRequest();
            // The last part takes the remainder: a 12 MiB file with 5 MiB chunks is sent as parts
            // of 5, 5 and 2 MiB.
            long partSize = Math.min(_chunkSize, (_fileLength - filePosition));
            request.setFile(_file);
            request.setBucketName(_bucketName);
            // Part numbers start at 1 and rise by one per part, the same order in which
            // closeUpload lists their ETags.
            request.setPartNumber(i);
            request.setPartSize(partSize);
            // The part's bytes come from _file, starting at this offset and running for partSize
            // bytes.
            request.setFileOffset(filePosition);
            request.setUploadId(uploadId);
            request.setKey(_keyName);
            _logger.log(Level.FINE, "[Upload id {0}] Attempting to upload part [{1}] (size [{2}] b) at file offset {3}",
                        new Object[] {uploadId, i, partSize, filePosition});
            UploadPartResult result = (UploadPartResult) _retryer.call(() -> _s3Client.uploadPart(request));
            results.add(result);
            filePosition += partSize;
            _logger.log(Level.FINE, "[Upload id {0}] Uploaded part [{1}] with etag [{2}], part etag [{3}] ([{4}] b total uploaded)",
                        new Object[] {uploadId, result.getPartNumber(), result.getETag(), result.getPartETag().getETag(), filePosition});
            // Reported only after a part has succeeded, retries included, so bytesWritten counts
            // completed parts only.
            _progressCallback.accept(new Progress(_file, _fileLength, filePosition));
            i++;
        }
        // Returns an unmodifiable copy of the collected results.
        return ImmutableList.copyOf(results);
    }

    private CompleteMultipartUploadResult closeUpload(String uploadId, List<UploadPartResult> parts) throws ExecutionException, RetryException {
        _logger.log(Level.FINE, "[Upload id {0}] Closing upload ([{1}] parts uploaded)", new Object[] {uploadId, parts.size()});
        // ETags are passed in upload order, which is ascending part number.
        CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(_bucketName, _keyName, uploadId,
                parts.stream().map(part -> part.getPartETag())
                     .collect(Collectors.toList()));
        CompleteMultipartUploadResult result = (CompleteMultipartUploadResult) _retryer.call(() -> _s3Client.completeMultipartUpload(request));
        _logger.log(Level.FINE, "[Upload id {0}] Upload closed", new Object[] {uploadId});
        return result;
    }

    private void abortUpload(String uploadId) throws ExecutionException, RetryException {
        _logger.log(Level.FINE, "[Upload id {0}] Aborting upload", new Object[] {uploadId});
        AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(_bucketName, _keyName, uploadId);
        // Wrapped to return null because the Retryer takes a Callable and the abort call returns
        // nothing.
        _retryer.call(() -> {_s3Client.abortMultipartUpload(request); return null;});
        _logger.log(Level.FINE, "[Upload id {0}] Upload aborted", new Object[] {uploadId});
    }

    /**
     * Takes effect for log lines written by a later call().
     */
    public void setLogger(Logger logger) {
        this._logger = logger;
    }

    /**
     * Replaces the retry policy for the open, part, complete and abort requests; set it before
     * call().
     */
    public void setRetryer(Retryer retryer) {
        this._retryer = retryer;
    }

    @Data
    public static class Progress {
        private final long _bytesWritten;
        private final File _file;
        private final double _progress;
        Progress(File file, long fileLength, long bytesWritten) {
            this._file = file;
            this._bytesWritten = bytesWritten;
            // A fraction from 0 to 1: after 10 MiB of a 40 MiB file it is 0.25; it is never built
            // for an empty file, because no part is uploaded.
            this._progress = ((double)bytesWritten) / fileLength;
        }
    }
}
