/*
 * Uploads a media package's file to an S3 bucket using credentials given at construction, and
 * reports the uploader's progress as task progress under the package title.
 */
package cattura.integration.stt.amazon;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.tasks.MediaPackageTask;
import cattura.task_queue.vos.Progress;

import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;

import java.io.File;

public class MediaPackageUploadTask extends MediaPackageTask<CompleteMultipartUploadResult> {

    private final String _keyId;
    private final String _key;
    private final String _bucketName;
    private final String _keyName;
    /**
     * Not final and not set by the constructor, so setFile must be called before call() runs.
     */
    private File _file;
    private final String _publisherId;

    public MediaPackageUploadTask(String keyId, String key, String bucketName, String keyName, MediaPackage mediaPackage, String publisherId) {
        super(mediaPackage);
        _keyId = keyId;
        _key = key;
        _bucketName = bucketName;
        _keyName = keyName;
        _publisherId = publisherId;
        setTitle("Machine Transcript - Uploading");
        // Progress starts at zero with the same message that later updates reuse, so only the
        // fraction changes during the upload.
        updateProgress(new Progress(0d, "Uploading " + getMediaPackage().getTitle() + " for Machine Transcription"));
    }

    public void setFile(File file) {
        _file = file;
    }

    @Override
    public CompleteMultipartUploadResult call() throws Exception {

        // Each call builds a new S3 wrapper from the stored key id and key.
        final S3 s3 = new S3(_keyId, _key);

        return s3.multipartUploadToS3(_bucketName, _keyName, _file, progress ->
                updateProgress(new Progress(progress.getProgress(), "Uploading " + getMediaPackage().getTitle() + " for Machine Transcription")));
    }

    /**
     * Stored only for callers; call() does not read it.
     */
    public String getPublisherId(){
        return _publisherId;
    }
}
