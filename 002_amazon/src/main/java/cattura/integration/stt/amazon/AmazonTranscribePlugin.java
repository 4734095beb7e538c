package cattura.integration.stt.amazon;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.agents.configuration.model.vos.events.media_package.MediaPackageUpdatedEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.ffmpeg.FFmpegExtractTranscodeAudio;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.cattura.share.processor.Processor.Factory.Service;
import com.cattura.share.processor.Processor.Factory.Service.Parameter;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.media_package.MediaPackage.Output;
import com.google.common.base.MoreObjects;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import jodd.io.FileUtil;
import jodd.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.transcribe.model.ConflictException;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobStatus;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobSummary;

@PluginImplementation
public
class AmazonTranscribePlugin implements Plugin
{
    // ----------------------- Plugin Vars -----------------------
    /** The name of the plugin. */
    public static final String NAME = AmazonTranscribePlugin.class.getName();

    /** Scheduling parameters for refreshing pending requests (check every 1 minute). */
    private static final int POLL_MIN = 1;
    /**
     * 60 sec between polls; POLL_MS below is 60,000 ms.
     */
    private static final int POLL_SEC = 60 * POLL_MIN;
    private static final int POLL_MS = 1000 * POLL_SEC;

    // ----------------------- Store Keys -----------------------
    private
    static
    final
    class STORE_KEYS
    {
        /** [KEY=string pending[mediaPackageId]] [VALUE=Pending] */
        private static final String PENDING = "pending[%s]";

        /** [KEY=string failed[mediaPackageId]] [VALUE=Failed] */
        private static final String FAILED = "failed[%s]";
    }

    // ----------------------- System Keys -----------------------
    private
    static
    final
    class SYSTEM_KEYS
    {
        /** [KEY=string isDebugMode] [VALUE=TRUE|[ANY-OTHER]] */
        public static final String IS_DEBUG_MODE = "isDebugMode";

        /** [KEY=string billingType] [VALUE=CUSTOM|[ANY-OTHER]] */
        public static final String BILLING_TYPE = "billingType";

        /** [KEY=accessKeyId] [VALUE=string] */
        public static final String ACCESS_KEY_ID = "accessKeyId";

        /** [KEY=accessKey] [VALUE=string] */
        public static final String ACCESS_KEY = "accessKey";

        /** [KEY=userName] [VALUE=string] */
        public static final String USER_NAME = "userName";

        /** [KEY=regionV1] [VALUE=string (ex: us-east-1)] */
        public static final String REGION_V1 = "regionV1";

        /** [KEY=regionV2] [VALUE=string (ex: us-east-1)] */
        public static final String REGION_V2 = "regionV2";

        /** [KEY=bucketName] [VALUE=string] */
        public static final String BUCKET_NAME = "bucketName";

        /** [KEY=nextScheduledRefresh] [VALUE=datetime] */
        public static final String NEXT_SCHEDULED_REFRESH = "nextScheduledRefresh";
    }

    // ----------------------- Plugin Injections -----------------------
    @Inject.SystemSettings
    private final Settings _systemSettings = new Settings.Default();

    @Inject.UserSettings
    private final Settings _userSettings = new Settings.Default();

    @Inject.Facade
    private Facade _facade;

    @Inject.Info
    private PluginInfo.Configuration _info;

    @Inject.DataStore
    private DataStorageProxy.Store _store;

    // ----------------------- Plugin Fields -----------------------

    /** A cached access key id value (set from _systemSettings during onLoad). */
    private String _keyId;

    /** A cached access key value (set from _systemSettings during onLoad). */
    private String _key;

    /** A cached user name value (set from _systemSettings during onLoad). */
    private String _userName;

    /** A cached is active value (set during onLoad or savePluginSettings). */
    private boolean _isActive;

    /** A cached is custom reporting value (set during onLoad or savePluginSettings). */
    private boolean _isCustomBilling;

    /** A cached is debug mode value (set during onLoad or savePluginSettings). */
    private boolean _isDebugMode;

    /** A cached billing type value (set during onLoad or savePluginSettings). */
    private DynamoDB.CLIENT_KEYS.BILLING_TYPES _billingType = DynamoDB.CLIENT_KEYS.BILLING_TYPES.CUSTOM;

    /** A cached balance [seconds] value (set from during onLoad or savePluginSettings). */
    private int _balanceSec;

    /** A cached used [seconds this billing period] value (set from during onLoad or savePluginSettings). */
    private int _usedSec;

    /** A cached used (ever) [seconds] value (set from during onLoad or savePluginSettings). */
    private int _usedEverSec;

    /** A cached S3 region value (set from _systemSettings during onLoad). */
    private String _regionV1;

    /** A cached S3 region value (set from _systemSettings during onLoad). */
    private String _regionV2;

    /** A cached bucket value (set from _systemSettings during onLoad). */
    private String _bucket;

    /** The plugin's S3 client. (init during onLoad) */
    private S3 _s3;

    /** The plugin's Transcribe client. (init during onLoad) */
    private Transcribe _transcribe;

    /** The plugin's DynamoDB client. (init during onLoad) */
    private DynamoDB _dynamoDB;

    // ----------------------- Plugin Methods -----------------------

    @On.Load
    public
    void onLoad()
    {
        // default SYSTEM settings
        if (!_systemSettings.getString(SYSTEM_KEYS.IS_DEBUG_MODE).isPresent())
        {
            // The defaults let reloadPluginSettings call get() on these two keys without throwing.
            _systemSettings.set(SYSTEM_KEYS.IS_DEBUG_MODE, "FALSE");
        }
        if (!_systemSettings.getString(SYSTEM_KEYS.BILLING_TYPE).isPresent())
        {
            _systemSettings.set(SYSTEM_KEYS.BILLING_TYPE, "CUSTOM");
        }

        // load runtime settings attempt
        try
        {
            // With missing keys the Optional.get calls throw. The plugin then loads unconfigured:
            // cached credentials stay null, clients unset, and isValidPluginSettings false.
            reloadPluginSettings();
        }
        catch(Exception ex)
        {
            // it is Ok if plugin properties are not valid
        }

        // do not persist next scheduled refresh between sessions
        clearNextScheduledRefresh();

        // begin polling if pending requests
        boolean isWaitingOnTranscripts = !getPending(false).isEmpty();
        // clearNextScheduledRefresh must run before this. Otherwise a marker persisted from a
        // previous session makes scheduleNextRefresh return without starting a timer.
        if (isWaitingOnTranscripts)
        {
            scheduleNextRefresh();
        }
    }

    @Service
    public
    void reloadTranscript(
        @Parameter(name = "mediaPackageId") String mediaPackageId)
        throws IOException
    {
        MediaPackage mediaPackage = getMediaPackage(mediaPackageId);

        // do we have original transcript and where
        File originalFile = new File(mediaPackage.getRoot().get(), "original-machine-transcription.json");
        if (!originalFile.exists())
        {
            // Without valid settings _s3 may not exist, so fetching from S3 needs a configured
            // account.
            if (!isValidPluginSettings())
            {
                throw new RuntimeException("Can't reload transcript b/c don't have original and not a user with a valid account");
            }

            // download file (nuke remote copy)
            String transcriptS3Uri = mediaPackage.getID() + ".json";
            // The remote copy is deleted only after the download returns, so a failed download
            // leaves it in S3.
            _s3.download(_bucket, transcriptS3Uri, originalFile);
            _s3.deleteObject(_bucket, transcriptS3Uri);
        }

        // clear any existing transcription
        clearTranscript(mediaPackageId);

        // get primary audio output for duration
        Output primaryOutput = getPrimaryOutput(mediaPackage);
        MediaAsset mediaAsset = (MediaAsset) primaryOutput.getElement();
        Time.VO.Timestamp duration = mediaAsset.getDuration().getTimestamp();

        // parse amazon transcript (submitted at = now)
        parseAmazonTranscript(mediaPackageId, duration.toMillis(), Instant.now());

        // all done, so no longer in failed
        clearFailed(mediaPackageId);
    }

    @Service
    public
    void upload(
        @Parameter(name = "mediaPackageId") final String requestedId)
        throws InterruptedException, UnsupportedEncodingException, IOException, ExecutionException
    {
        // already waiting on this task to complete
        if (_store.get(String.format(STORE_KEYS.PENDING, requestedId)).isPresent())
        {
            throw new RuntimeException("Already waiting on media package (id: " + requestedId + ")");
        }

        // get media package
        MediaPackage mediaPackage = getMediaPackage(requestedId);

        // media package already has valid machine transcription
        MediaPackageTranscriptHelper transcriptionHelper =
            new MediaPackageTranscriptHelper(mediaPackage, "machine-transcription");
        // Refuses re-upload once a "machine-transcription" exists. parseAmazonTranscript attaches
        // under that name.
        if (transcriptionHelper.getTranscript().hasValue())
        {
            throw new RuntimeException(
                "Can't upload media package (id:" + requestedId + ") because it already has a valid machine JSON transcription.");
        }

        // get primary output for duration [millis and seconds]
        Output primaryOutput = getPrimaryOutput(mediaPackage);
        MediaAsset mediaAsset = (MediaAsset) primaryOutput.getElement();
        Time.VO.Timestamp duration = mediaAsset.getDuration().getTimestamp();
        // Durations above about 24.8 days (2^31 ms) overflow this int cast. Seconds round up, so a
        // partial second is charged as a whole one: 90,500 ms becomes 91 sec.
        int durationMs = (int) duration.toMillis();
        int durationSec = (int) Math.ceil((float) durationMs / 1000);
        Instant atBeforeUpload = Instant.now();

        // did a past attempt fail after successful upload
        File originalTranscript = new File(mediaPackage.getRoot().get(), "original-machine-transcription.json");
        // A local original means an earlier attempt downloaded the transcript but failed to parse
        // or attach it. It is re-parsed without contacting Amazon, using the failed record's
        // submit time when there is one.
        if (originalTranscript.exists())
        {
            // get the date we submitted
            Optional<Failed> fail = getFailed().stream()
                .filter(failed -> failed.getMediaPackageId().equals(requestedId))
                .findFirst();
            Instant submittedAt = fail.isPresent() ? fail.get().getSubmittedAt() : atBeforeUpload;

            // parse amazon transcript and attach
            parseAmazonTranscript(requestedId, durationMs, submittedAt);
            clearFailed(requestedId);

            return;
        }

        // already uploaded? (we're resuming from earlier attempt)
        String mediaPackageId = mediaPackage.getID();
        try
        {
            // An earlier job may already have left its JSON in S3. Any failure here, including an
            // unconfigured client, falls through to a new submission. This runs before
            // assurePluginProperties, so an unconfigured plugin only fails further down.
            downloadAndParseS3Transcript(mediaPackage, mediaPackageId, durationMs, atBeforeUpload);
            clearFailed(requestedId);

            return;
        }
        catch(Exception ex)
        {
            // no transcript available yet, so submit a new request
        }

        // valid settings?
        assurePluginProperties();

        // is account active?
        if (!isActive())
        {
            throw new RuntimeException("User does not have active account. Cannot submit transcription requests.");
        }

        // is account funded?
        if (_billingType == DynamoDB.CLIENT_KEYS.BILLING_TYPES.PREPAY)
        {
            // enough balance?
            int balanceSec = refreshBalanceSec();
            if (balanceSec < durationSec)
            {
                throw new RuntimeException(
                    "Insufficient balance (" + balanceSec + " [sec]) for this recording (id: " + requestedId + ", duration: " + durationSec + " [sec])");
            }
        }

        // extract audio from input file and build task
        MediaPackageUploadTask task =
            new MediaPackageUploadTask(_keyId, _key, _bucket, mediaPackageId, mediaPackage, AmazonTranscribePlugin.class.getName());
        final File file = primaryOutput.getFile().get();
        final String audioExtension = "mp3";
        // Files ending in mp3 are uploaded as they are. Anything else is transcoded to tmp.mp3
        // beside the source and deleted in either callback.
        final boolean isAudioFile = file.getName().endsWith(audioExtension);
        final File audioFile;
        if (isAudioFile)
        {
            audioFile = file;
        }
        else
        {
            // temporary audio file beside the original file
            File tmpAudioFile = new File(file.getAbsoluteFile().getParent() + File.separator + "tmp." + audioExtension);
            audioFile = new FFmpegExtractTranscodeAudio(file).extractAudio(tmpAudioFile).get();
        }
        task.setFile(audioFile);

        // kick off processing task
        TaskQueueProxy queue = (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME);
        // upload returns once the task is queued. Outcomes after that reach callers only through
        // the Pending and Failed store entries and EMIT_EVENT, not through exceptions here. The
        // callbacks run on whichever thread completes the future.
        Futures.addCallback(
            queue.submitProcessingTask(task),
            new FutureCallback<CompleteMultipartUploadResult>()
            {
                @Override
                public
                void onSuccess(final CompleteMultipartUploadResult result)
                {
                    // clean up
                    if (!isAudioFile)
                    {
                        audioFile.delete();
                    }

                    // now assign job for transcription
                    String location = result.getLocation();
                    // The job name must stay the media package id. getPending(true) matches jobs
                    // to pending entries by this name, cancel deletes the job by it, and a second
                    // job with the same id fails with ConflictException.
                    String jobName = mediaPackageId;
                    Instant submittedAt = Instant.now();
                    try
                    {
                        // Output goes to _bucket, where downloadAndParseS3Transcript later looks
                        // for "<mediaPackageId>.json".
                        _transcribe.startJobToBucket(location, jobName, _bucket);
                    }
                    catch(Exception ex)
                    {
                        // no transcription job was created, delete uploaded file
                        _s3.deleteObject(_bucket, mediaPackageId);

                        // handle exception
                        final String msg = ex instanceof ConflictException
                            ? "Transcription job name already exists"
                            : "Failed to submit transcription order";
                        dispatchFailed(mediaPackage, submittedAt, true, msg, ex);

                        throw new RuntimeException(ex);
                    }

                    // augment pending requests with vital details
                    final Pending p = new Pending(requestedId, submittedAt, durationMs, durationSec, refreshBalanceSec());
                    _store.set(String.format(STORE_KEYS.PENDING, requestedId), p);

                    // adjust the cached balanceSec by an updated value
                    if (_billingType == DynamoDB.CLIENT_KEYS.BILLING_TYPES.PREPAY)
                    {
                        // PREPAY is charged here at submission. getPending(true) refunds it if the
                        // job FAILED, cancel refunds it, and COMPLETED does not charge it again.
                        adjustBalance(-durationSec);
                    }

                    // if not scheduled to refresh
                    scheduleNextRefresh();

                    // tell all views
                    _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
                }

                @Override
                public
                void onFailure(Throwable throwable)
                {
                    // clean up
                    if (!isAudioFile)
                    {
                        audioFile.delete();
                    }

                    // error
                    throwable.printStackTrace();
                    dispatchFailed(mediaPackage, atBeforeUpload, true, "Failed to upload", throwable);

                    throw new RuntimeException(throwable);
                }
            },
            MoreExecutors.directExecutor());
    }

    @Service(
        description = "All pending requests from the data store and/or from Amazon"
    )
    public
    List<Pending> getPending(
        @Parameter(name = "isRefresh") boolean isRefresh)
    {
        final List<Pending> currPending = getPending();
        if (!isRefresh)
        {
            return currPending;
        }

        assurePluginProperties();

        // get all transcription jobs (from Amazon)
        final List<TranscriptionJobSummary> jobs = _transcribe.listJobs();
        // An empty listing while entries are pending is inconsistent with the local store.
        if (jobs.isEmpty() && !currPending.isEmpty())
        {
            throw new RuntimeException(
                "This state is invalid where we still have pending w/n the local store but no running jobs. Maybe the user changed their account while jobs processing?");
        }

        // process each pending
        for (final Pending pending : currPending)
        {
            final String mediaPackageId = pending.getMediaPackageId();
            // A pending id whose job of the same name isn't listed (e.g. under another account)
            // stays pending, and the refresh goes on with the other entries.
            final TranscriptionJobSummary pendingJob = jobs.stream()
                .filter(job -> job.transcriptionJobName().equals(mediaPackageId))
                .findAny()
                .orElse(null);
            if (pendingJob == null)
            {
                continue;
            }

            // still queued or running?
            TranscriptionJobStatus status = pendingJob.transcriptionJobStatus();
            if (status == TranscriptionJobStatus.QUEUED || status == TranscriptionJobStatus.IN_PROGRESS)
            {
                continue;
            }

            // regardless of state (failed/completed) delete with-in Amazon
            _s3.deleteObject(_bucket, mediaPackageId);
            _transcribe.deleteJob(mediaPackageId);

            // regardless of state, remove from pending store
            _store.remove(String.format(STORE_KEYS.PENDING, mediaPackageId));

            // duration of the pending request
            int durationSec = pending.getDurationSec();

            // get media package
            MediaPackage mediaPackage = getMediaPackage(mediaPackageId);

            switch (status)
            {
                case COMPLETED:
                {
                    // pay-as-you-go accrues used time
                    if (_billingType == DynamoDB.CLIENT_KEYS.BILLING_TYPES.PAY_AS_YOU_GO)
                    {
                        // PAY_AS_YOU_GO accrues usage only on completion. PREPAY was already
                        // deducted in upload.
                        adjustUsedSec(durationSec);
                    }

                    // always adjust transcription count
                    adjustUsedEverSec(durationSec);

                    // download and parse completed transcription
                    try
                    {
                        downloadAndParseS3Transcript(
                            mediaPackage, mediaPackageId, pending.getDurationMs(), pendingJob.creationTime());

                        // all done, so no longer in failed
                        clearFailed(mediaPackageId);
                    }
                    catch(Exception ex)
                    {
                        String failureReason = "Failed to download and save Amazon transcript JSON file";
                        dispatchFailed(mediaPackage, pendingJob.creationTime(), true, failureReason, ex);
                    }

                    break;
                }
                case FAILED:
                {
                    // need to refund our balance
                    if (_billingType == DynamoDB.CLIENT_KEYS.BILLING_TYPES.PREPAY)
                    {
                        adjustBalance(durationSec);
                    }

                    dispatchFailed(mediaPackage, pendingJob.creationTime(), true, pendingJob.failureReason(), new RuntimeException(pendingJob.failureReason()));

                    break;
                }
            }
        }

        return getPending();
    }

    @Service
    public
    void clearTranscript(
        @Parameter(name = "mediaPackageId") String mediaPackageId)
        throws IOException
    {
        try
        {
            // Notification failures are printed and swallowed, so clearing never throws here.
            _facade.sendNotification("CLEAR_TRANSCRIPT", mediaPackageId);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Service
    public
    boolean isValidPluginSettings()
    {
        // cached values
        final String keyId = _keyId;
        final String key = _key;
        final String userName = _userName;

        // does the plugin have a properly authorized user account?
        final boolean hasKeyId = !StringUtil.isEmpty(keyId);
        final boolean hasKey = !StringUtil.isEmpty(key);
        final boolean hasUserName = !StringUtil.isEmpty(userName);

        // [debug]
        System.err.println("\n" + "----- isValid -----");
        System.err.println("keyID: " + keyId);
        // The secret key is only logged as set or empty. The other values are printed in full.
        System.err.println("key: " + (hasKey ? "[set]" : "[empty]"));
        System.err.println("username: " + userName);
        System.err.println("-------------------" + "\n");

        return hasKeyId && hasKey && hasUserName;
    }

    @Service
    public
    void clearPluginSettings()
    {
        // unset values
        _systemSettings.unset(SYSTEM_KEYS.ACCESS_KEY_ID);
        _systemSettings.unset(SYSTEM_KEYS.ACCESS_KEY);
        _systemSettings.unset(SYSTEM_KEYS.USER_NAME);
        _systemSettings.unset(SYSTEM_KEYS.REGION_V1);
        _systemSettings.unset(SYSTEM_KEYS.REGION_V2);
        _systemSettings.unset(SYSTEM_KEYS.BUCKET_NAME);

        // flush cache
        _keyId = null;
        _key = null;
        _userName = null;
        _regionV1 = null;
        _regionV2 = null;
        _bucket = null;
    }

    @Service
    public
    void savePluginSettings(
        @Parameter(name = "accessKeyId") String keyId,
        @Parameter(name = "accessKey") String key,
        @Parameter(name = "userName") String userName,
        @Parameter(name = "regionV1") String regionV1,
        @Parameter(name = "regionV2") String regionV2,
        @Parameter(name = "bucketName") String bucketName)
    {
        // required values
        _systemSettings.set(SYSTEM_KEYS.ACCESS_KEY_ID, keyId);
        _systemSettings.set(SYSTEM_KEYS.ACCESS_KEY, key);
        _systemSettings.set(SYSTEM_KEYS.USER_NAME, userName);

        // allow empty region values
        if (!StringUtil.isEmpty(regionV1))
        {
            _systemSettings.set(SYSTEM_KEYS.REGION_V1, regionV1);
        }
        if (!StringUtil.isEmpty(regionV2))
        {
            _systemSettings.set(SYSTEM_KEYS.REGION_V2, regionV2);
        }

        // allow empty bucket
        if (!StringUtil.isEmpty(bucketName))
        {
            _systemSettings.set(SYSTEM_KEYS.BUCKET_NAME, bucketName);
        }

        // The values above are stored before validation, so invalid ones remain saved when this
        // throws.
        reloadPluginSettings();
    }

    @Service
    public
    void reloadPluginSettings()
    {
        // blow up if missing plugin property
        _keyId = _systemSettings.getString(SYSTEM_KEYS.ACCESS_KEY_ID).get();
        _key = _systemSettings.getString(SYSTEM_KEYS.ACCESS_KEY).get();
        _userName = _systemSettings.getString(SYSTEM_KEYS.USER_NAME).get();
        assurePluginProperties();

        // init s3 client
        _s3 = new S3(_keyId, _key);

        // update debug and custom reporting mode
        _isDebugMode = StringUtil.equals(_systemSettings.getString(SYSTEM_KEYS.IS_DEBUG_MODE).get(), "TRUE");
        String billingType = _systemSettings.getString(SYSTEM_KEYS.BILLING_TYPE).get();
        // Any value other than exactly "CUSTOM" uses the DynamoDB account record for activity,
        // balances, bucket and billing type.
        _isCustomBilling = StringUtil.equals(billingType, "CUSTOM");
        if (_isCustomBilling)
        {
            // blow up if missing regions and bucket
            _regionV1 = _systemSettings.getString(SYSTEM_KEYS.REGION_V1).get();
            _regionV2 = _systemSettings.getString(SYSTEM_KEYS.REGION_V2).get();
            _bucket = _systemSettings.getString(SYSTEM_KEYS.BUCKET_NAME).get();

            // init transcribe client
            _transcribe = new Transcribe(_keyId, _key, Region.of(_regionV2));

            // adopt CUSTOM reporting and is ALWAYS active
            _billingType = DynamoDB.CLIENT_KEYS.BILLING_TYPES.CUSTOM;
            // Custom billing is always active and keeps no balance, so the refresh*Sec methods
            // return 0.
            _isActive = true;
        }
        else
        {
            // init transcribe and dynamoDB clients (us-east-1)
            _transcribe = new Transcribe(_keyId, _key, Region.US_EAST_1);
            // Both clients are fixed to us-east-1 whatever regions are saved. _regionV1 and
            // _regionV2 keep their previous values in this branch.
            _dynamoDB = new DynamoDB(_keyId, _key, Regions.US_EAST_1, _userName);

            // account values loaded from DynamoDB
            _isActive = _dynamoDB.getIsActive();
            _balanceSec = _dynamoDB.getBalanceSec();
            _usedSec = _dynamoDB.getUsedSec();
            _usedEverSec = _dynamoDB.getUsedEverSec();

            // the bucket comes from the account record
            _bucket = _dynamoDB.getBucketName();

            // adopt the account's billing type
            _billingType = DynamoDB.CLIENT_KEYS.BILLING_TYPES.valueOf(_dynamoDB.getBillingType());
        }

        // [debug]
        System.out.println("--- reloadPluginSettings ---");
        System.out.println("is active: " + _isActive);
        System.out.println("balance sec: " + _balanceSec);
        System.out.println("used sec: " + _usedSec);
        System.out.println("used ever sec: " + _usedEverSec);
        System.out.println("billing type: " + _billingType);
        System.out.println("bucket: " + _bucket);
        System.out.println("region V1: " + _regionV1);
        System.out.println("region V2: " + _regionV2);
        System.out.println("----------------------------");
    }

    @Service(
        description = "All pending transcriptions"
    )
    public
    List<Pending> getPending()
    {
        // The "*" wildcard selects every pending[...] entry.
        return _store.select(String.format(STORE_KEYS.PENDING, "*"), Pending.class);
    }

    @Service(
        description = "All failed transcriptions"
    )
    public
    List<Failed> getFailed()
    {
        return _store.select(String.format(STORE_KEYS.FAILED, "*"), Failed.class);
    }

    @Service
    public
    void clearPendingStore()
    {
        _store.removeSelected(String.format(STORE_KEYS.PENDING, "*"));
    }

    @Service
    public
    void clearFailedStore()
    {
        _store.removeSelected(String.format(STORE_KEYS.FAILED, "*"));
    }

    @Service
    public
    void clearNextScheduledRefresh()
    {
        // Only the marker is removed; a timer that is already waiting still fires.
        _systemSettings.unset(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH);
    }

    @Service
    public
    void clearFailed(
        @Parameter(name = "mediaPackageId") String mediaPackageId)
    {
        for(Failed failed : getFailed())
        {
            // find failed (with media package id)
            if (!failed.getMediaPackageId().equals(mediaPackageId)) continue;

            // remove failed
            _store.removeSelected(String.format(STORE_KEYS.FAILED, mediaPackageId));
        }
    }

    @Service(
        description = "Cancel a transcription request. If work has already begun it can't be cancelled."
    )
    public
    void cancel(
        @Parameter(name = "mediaPackageId") final String mediaPackageId)
        throws InterruptedException, ExecutionException
    {
        // not waiting on this task to complete
        if (!_store.get(String.format(STORE_KEYS.PENDING, mediaPackageId)).isPresent())
        {
            throw new RuntimeException("Not waiting on media package (id: " + mediaPackageId + ") so it can't be canceled.");
        }

        assurePluginProperties();
        // Ends the request as getPending(true) ends a job that is over.
        final Pending pending = _store.select(String.format(STORE_KEYS.PENDING, mediaPackageId), Pending.class).get(0);
        _s3.deleteObject(_bucket, mediaPackageId);
        _transcribe.deleteJob(mediaPackageId);
        _store.remove(String.format(STORE_KEYS.PENDING, mediaPackageId));

        // refund what upload charged
        if (_billingType == DynamoDB.CLIENT_KEYS.BILLING_TYPES.PREPAY)
        {
            adjustBalance(pending.getDurationSec());
        }
    }

    @Service(
        description = "Refresh and return current balance [seconds]"
    )
    public
    int refreshBalanceSec()
    {
        // inactive account
        if (!isActive()) return 0;

        // no balance needed
        if (isCustomBilling()) return 0;

        // update cached value
        _balanceSec = _dynamoDB.getBalanceSec();

        return _balanceSec;
    }

    @Service(
        description = "Refresh and return current used [seconds]"
    )
    public
    int refreshUsedSec()
    {
        // inactive account
        if (!isActive()) return 0;

        // no balance needed
        if (isCustomBilling()) return 0;

        // update cached value
        _usedSec = _dynamoDB.getUsedSec();

        return _usedSec;
    }

    @Service(
        description = "Refresh and return current used ever [seconds]"
    )
    public
    int refreshUsedEverSec()
    {
        // inactive account
        if (!isActive()) return 0;

        // no balance needed
        if (isCustomBilling()) return 0;

        // update cached value
        _usedEverSec = _dynamoDB.getUsedEverSec();

        return _usedEverSec;
    }

    @Service(
        description = "Set debug mode for testing"
    )
    public
    boolean setIsDebugMode(
        @Parameter(name = "isDebugMode") boolean isDebugMode)
    {
        _isDebugMode = isDebugMode;
        _systemSettings.set(SYSTEM_KEYS.IS_DEBUG_MODE, _isDebugMode ? "TRUE" : "FALSE");

        return _isDebugMode;
    }

    @Service
    public
    int balanceSec()
    {
        return _balanceSec;
    }

    @Service
    public
    int usedSec()
    {
        return _usedSec;
    }

    @Service
    public
    boolean isActive()
    {
        return _isActive;
    }

    @Service
    public
    boolean isCustomBilling()
    {
        return _isCustomBilling;
    }

    @Service
    public
    boolean isDebugMode()
    {
        return _isDebugMode;
    }

    @Service
    public
    String billingType()
    {
        return _billingType.name();
    }

    @Service
    public
    String regionV1()
    {
        return _regionV1;
    }

    @Service
    public
    String regionV2()
    {
        return _regionV2;
    }

    @Service
    public
    String bucket()
    {
        return _bucket;
    }

    @Service
    public
    String accessKeyId()
    {
        return _keyId;
    }

    @Service
    public
    String accessKey()
    {
        return _key;
    }

    @Service
    public
    String userName()
    {
        return _userName;
    }

    // ----------------------- Helpers -----------------------

    private
    int adjustBalance(int sec)
    {
        // augment DynamoDB
        if (!_isCustomBilling)
        {
            _balanceSec = _dynamoDB.atomicAdjustBalanceSec(sec);
        }

        return _balanceSec;
    }

    private
    int adjustUsedSec(int sec)
    {
        // augment DynamoDB
        if (!_isCustomBilling)
        {
            _usedSec = _dynamoDB.atomicAdjustUsedSec(sec);
        }

        return _usedSec;
    }

    private
    int adjustUsedEverSec(int sec)
    {
        // augment DynamoDB
        if (!_isCustomBilling)
        {
            _usedEverSec = _dynamoDB.atomicAdjustUsedEverSec(sec);
        }

        return _usedEverSec;
    }

    private
    Output getPrimaryOutput(MediaPackage mediaPackage)
    {
        Output primaryOutput = null;
        for (Map.Entry<String, Output> entry : mediaPackage.getOutputs().entrySet())
        {
            Element elem = entry.getValue().getElement();

            // require a media asset element
            if (!(elem instanceof MediaAsset)) continue;

            // require a primary media output
            String elemId = MoreObjects.firstNonNull(elem.getID(), "");
            // The first MediaAsset whose id starts with "primary:" wins; a null id counts as "".
            // With several matches, the map's iteration order decides.
            if (!elemId.startsWith("primary:")) continue;

            // is primary audio output
            primaryOutput = entry.getValue();
            break;
        }
        if (primaryOutput == null)
        {
            throw new RuntimeException("Can't find valid output to upload for media package [id:" + mediaPackage.getID() + "]");
        }

        return primaryOutput;
    }

    private
    void downloadAndParseS3Transcript(MediaPackage mediaPackage, String mediaPackageId, long durationMs, Instant submittedAt)
        throws IOException, FileNotFoundException
    {
        // download from S3 to media package
        File originalFile = new File(mediaPackage.getRoot().get(), "original-machine-transcription.json");
        _s3.download(_bucket, mediaPackageId + ".json", originalFile);

        // delete amazon (transcription JSON) from S3
        _s3.deleteObject(_bucket, mediaPackageId + ".json");

        // parse it
        parseAmazonTranscript(mediaPackageId, durationMs, submittedAt);
    }

    private
    void parseAmazonTranscript(String mediaPackageId, long durationMs, Instant submittedAt)
    {
        // media package and original file
        MediaPackage mediaPackage = getMediaPackage(mediaPackageId);
        String originalFilename = "original-machine-transcription.json";
        File originalFile = new File(mediaPackage.getRoot().get(), originalFilename);

        // read file
        String json;
        try
        {
            json = FileUtil.readString(originalFile);
        }
        catch(Exception ex)
        {
            // Read and parse failures are recorded with canRetry false.
            dispatchFailed(mediaPackage, submittedAt, false, "Failed to read original transcript", ex);

            throw new RuntimeException(ex);
        }

        // parse file
        Transcript transcript;
        try
        {
            transcript = Transcription.parseAmazonTranscription(json, (int) durationMs);
        }
        catch(Exception ex)
        {
            dispatchFailed(mediaPackage, submittedAt, false, "Failed to parse transcript", ex);

            throw new RuntimeException(ex);
        }

        // attach
        attachTranscript("transcription", transcript, mediaPackage, submittedAt);
        attachTranscript("machine-transcription", transcript, mediaPackage, submittedAt);

        // tell all views
        _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
    }

    private
    void attachTranscript(String name, Transcript transcript, MediaPackage mediaPackage, Instant timestamp)
    {
        // save transcript under the given name
        MediaPackageTranscriptHelper transcriptHelper = new MediaPackageTranscriptHelper(mediaPackage, name);
        transcriptHelper.saveTranscript(transcript).ifError(ex -> {
            dispatchFailed(mediaPackage, timestamp, false, "Failed to save " + name, ex);
            throw new RuntimeException(ex);
        });
    }

    private
    void dispatchFailed(MediaPackage mediaPackage, Instant submittedAt, boolean canRetry, String msg, Throwable ex)
    {
        // There is one Failed entry per package, keyed by id, so the latest failure replaces any
        // earlier one.
        Failed failed = new Failed(mediaPackage.getID(), submittedAt, canRetry, msg, ex);
        _store.set(String.format(STORE_KEYS.FAILED, mediaPackage.getID()), failed);

        // tell all views
        _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
    }

    private
    void assurePluginProperties()
    {
        if (!isValidPluginSettings())
        {
            throw new RuntimeException("Missing a required plugin property");
        }
    }

    private
    void scheduleNextRefresh()
    {
        // scheduled?
        if (_systemSettings.getString(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH).isPresent())
        {
            return;
        }

        // not scheduled
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledAt = now.plus(POLL_SEC, ChronoUnit.SECONDS);
        _systemSettings.set(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH, scheduledAt);

        // schedule a poll of pending requests
        Timer timer = new Timer("Amazon Transcript Poll", true);
        timer.schedule(
            new TimerTask()
            {
                @Override
                public
                void run()
                {
                    // done current schedule
                    clearNextScheduledRefresh();

                    // refresh (force a check against Amazon transcribe service)
                    List<Pending> pending = getPending(true);

                    // all pending complete (stop polling)
                    if (pending.isEmpty()) return;

                    // still waiting on pending jobs to finish
                    scheduleNextRefresh();
                }
            },
            POLL_MS);
    }

    private
    MediaPackage getMediaPackage(String mediaPackageId)
    {
        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME);
        MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(mediaPackageId);
        // An identity comparison against the INVALID sentinel the proxy returns for unknown ids.
        if (mediaPackage == MediaPackage.Option.INVALID)
        {
            throw new RuntimeException("Could not add Transcript JSON media package [" + mediaPackageId + "] because it is not valid.");
        }

        return mediaPackage;
    }
    // ----------------------- Inner Types -----------------------
    /**
     * Description:
     * An object of this type is set in a data store to indicate media package
     * is waiting on for an Amazon transcription
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"mediaPackageId", "submittedAt", "durationMs", "durationSec", "balanceSec"})))
    public static
    class Pending
    {

        // Lombok generates the constructor in field order. It must keep matching the
        // @ConstructorProperties names used to rebuild entries from the store.
        @Getter@Setter
        private String _mediaPackageId;
        @Getter@Setter
        private Instant _submittedAt;
        @Getter@Setter
        private int _durationMs;
        @Getter@Setter
        private int _durationSec;
        @Getter@Setter
        private int _balanceSec;

    }

    /**
     * Description:
     * An object of this type is set in a data store to indicate media package
     * has had an existing Amazon transcription failure.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"mediaPackageId", "submittedAt", "canRetry", "errMessage", "exception"})))
    public static
    class Failed
    {

        // Lombok generates the constructor in field order. It must keep matching the
        // @ConstructorProperties names used to rebuild entries from the store.
        @Getter@Setter
        private String _mediaPackageId;
        @Getter@Setter
        private Instant _submittedAt;
        @Getter@Setter
        private boolean _canRetry;
        @Getter@Setter
        private String _errMessage;
        @Getter@Setter
        private Throwable _exception;

    }
}
