/*
 * Client for an HTTP transcription ordering service. Each public method builds a JSON body or a
 * query path and passes it to post or get, which prefix the base URL and then go through request
 * and execute. request adds the Authorization header built once in the constructor, followed by
 * any per-call headers. execute runs the call on the shared HttpClient, reads the whole body as
 * text and either wraps it in a Response or throws an unchecked exception. getAllOrdersForUser
 * calls getOrdersForUser repeatedly and gathers every page into one list.
 */
package cattura.integration.stt.amazon;

import cattura.utils.parsing.JSON;

import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import jodd.util.StringUtil;

import lombok.Data;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Amazon Transcribe
 */
@SuppressWarnings("unused")
public final class TranscribeAPI {

    /**
     * Name and default logger shared by all instances; each instance starts with this logger in
     * _logger.
     */
    public static final String NAME = TranscribeAPI.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Sent as pageSize on every order listing, and used by getAllOrdersForUser to decide how many
     * pages to request.
     */
    private final static int PAGE_SIZE = 100;

    public static final class CONTENT_TYPE {
        public static final class AUDIO {
            public static final String MP3 = "audio/mp3";
        }
        public static final class VIDEO {
            public static final String MP4 = "video/mp4";
        }
    }

    /**
     * Shared fixed headers passed as extra headers: Accept on JSON reads, and Content-Type on
     * order posts.
     */
    private static final class HEADER {
        @SuppressWarnings("WeakerAccess")
        private static final BasicHeader ACCEPT_JSON = new BasicHeader("Accept", "application/json");
        @SuppressWarnings("WeakerAccess")
        private static final BasicHeader CONTENT_TYPE_JSON = new BasicHeader("Content-Type", "application/json");
    }

    public static final class CODE {
        public static final class SUCCESS {
            public static final int GET = 200;
            public static final int POST_NEW_ENTITY = 201;
            public static final int POST_OPERATION = 204;
        }
        public static final class ERROR {
            public static final int INVALID_DATA = 400;
            public static final int NOT_AUTH = 401;
            public static final int INVALID_OP = 403;
            public static final int NOT_FOUND = 404;
            public static final int TOO_MANY_REQ = 429;
            public static final int REV_ERR = 500;
            public static final int REV_DOWN = 503;
        }
    }

    private final ExecutorService _executor = Executors.newCachedThreadPool();
    /**
     * A single client per instance carries every request this object makes.
     */
    private final HttpClient _client = new DefaultHttpClient();
    /**
     * Serializes order bodies and parses listing responses into plain maps and lists.
     */
    private final JSON _json = new JSON.Default();
    private Logger _logger = LOGGER;
    private final String _reqPrefix;
    private final BasicHeader _authHeader;

    public TranscribeAPI(final String keyId, final String key, final String region) {
        assert !StringUtil.isEmpty(keyId);
        assert !StringUtil.isEmpty(key);
        _reqPrefix = AwsEndpoint.url() != null ? AwsEndpoint.url() + "/" : "https://transcribe." + region+ ".amazonaws.com/";
        _authHeader = new BasicHeader("Authorization", "Rev " + keyId + ":" + key);
    }

    /**
     * Place a transcription order with a media URI.
     */
    @SuppressWarnings("WeakerAccess")
    public Response placeTranscriptionOrder(final String uri,
                                            final int durationSec,
                                            final String clientRef,
                                            final boolean timestampPerWord,
                                            final boolean verbatim,
                                            final boolean rush) throws UnsupportedEncodingException {
        // Preconditions are a non-empty uri and a positive duration, checked only when assertions
        // are enabled.
        assert !StringUtil.isEmpty(uri);
        assert (durationSec > 0);
        // LinkedHashMaps keep insertion order, so the body serializes as
        // {"client_ref":…,"transcription_options":{"timestamps":…,"verbatim":…,"rush":…,"inputs":[{"uri":…,"audio_length_seconds":…}]}}.
        final Map<String, Object> input = Maps.newLinkedHashMap();
        input.put("uri", uri);
        input.put("audio_length_seconds", durationSec);
        final Map<String, Object> transcriptionOptions = Maps.newLinkedHashMap();
        transcriptionOptions.put("timestamps", timestampPerWord);
        transcriptionOptions.put("verbatim", verbatim);
        transcriptionOptions.put("rush", rush);
        transcriptionOptions.put("inputs", Arrays.asList(input));
        final Map<String, Object> json = Maps.newLinkedHashMap();
        // client_ref is left out of the body entirely when it is null or empty.
        putIfNotEmpty("client_ref", clientRef, json);
        json.put("transcription_options", transcriptionOptions);
        // The map is serialized twice, once for the log and once for the entity, so the logged
        // text and the sent text match.
        _logger.info(_json.stringify(json).getVal());
        final StringEntity entity = new StringEntity(_json.stringify(json).getVal());
        // A status of 400 or higher never comes back here; execute turns it into a
        // RuntimeException instead.
        final Response res = post("orders", entity, HEADER.CONTENT_TYPE_JSON);
        _logger.info(res.log());
        return res;
    }

    /**
     * Place a caption order with a media URI.
     */
    @SuppressWarnings("WeakerAccess")
    public Response placeCaptionOrder(final String uri,
                                      final int durationSec,
                                      final String clientRef,
                                      final Collection<String> outputFileFormats) throws UnsupportedEncodingException {
        assert !StringUtil.isEmpty(uri);
        assert (durationSec > 0);
        // At least one output format is required.
        assert (outputFileFormats != null && outputFileFormats.size() > 0);
        final Map<String, Object> input = Maps.newLinkedHashMap();
        input.put("uri", uri);
        // Caption inputs use video_length_seconds, while transcription inputs use
        // audio_length_seconds.
        input.put("video_length_seconds", durationSec);
        final Map<String, Object> captionOptions = Maps.newLinkedHashMap();
        // The collection is serialized as a JSON array under output_file_formats.
        captionOptions.put("output_file_formats", outputFileFormats);
        captionOptions.put("inputs", Arrays.asList(input));
        final Map<String, Object> json = Maps.newLinkedHashMap();
        putIfNotEmpty("client_ref", clientRef, json);
        json.put("caption_options", captionOptions);
        _logger.info(_json.stringify(json).getVal());
        final StringEntity entity = new StringEntity(_json.stringify(json).getVal());
        final Response res = post("orders", entity, HEADER.CONTENT_TYPE_JSON);
        _logger.info(res.log());
        return res;
    }

    /**
     * Return the order with the given order number.
     */
    @SuppressWarnings("WeakerAccess")
    public Response getOrderForOrderNumber(final String orderNum) {
        // orderNum is appended to the path as given, with no URL encoding.
        final Response res = get("orders/" + orderNum, HEADER.ACCEPT_JSON);
        _logger.info(res.log());
        return res;
    }

    /**
     * Return all orders, fetching page after page.
     */
    public List<Map<String, Object>> getAllOrdersForUser() {

        // Page 0 is fetched first; its total_count decides how many more pages to request.
        int pageNum = 0;
        Response res = getOrdersForUser(pageNum);
        // getOrRethrow throws when the body is not valid JSON; the int cast requires total_count
        // to be parsed as an Integer.
        Map<String, Object> json = (Map<String, Object>) _json.parse(res.getBody(), Map.class).getOrRethrow();
        int totalCount = (int)json.get("total_count");
        // The list parsed from page 0 serves as the accumulator, and later pages are appended to
        // it.
        final List<Map<String, Object>> orders = (List<Map<String, Object>>)json.get("orders");
        // The post-increment compares before advancing: with total_count 250 the loop checks 0,
        // 100, 200 and 300 against 250, so it fetches pages 1, 2 and 3 after page 0 and stops when
        // pageNum*100 reaches at least the total.
        while (totalCount > pageNum++ * PAGE_SIZE) {
            res = getOrdersForUser(pageNum);
            json = (Map<String, Object>) _json.parse(res.getBody(), Map.class).getOrRethrow();
            orders.addAll((List<Map<String, Object>>)json.get("orders"));
        }
        return orders;
    }

    /**
     * Return orders for a given client reference.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getOrderForClientRef(final String clientRef) {
        // The client reference is URL-encoded as UTF-8 (for example "a b" becomes "a+b"). Only the
        // first page of at most PAGE_SIZE orders is requested.
        final Response res = get("orders?clientRef=" + URLEncoder.encode(clientRef, StandardCharsets.UTF_8) + "&pageSize=" + PAGE_SIZE, HEADER.ACCEPT_JSON);
        final Map<String, Object> json = (Map<String, Object>) _json.parse(res.getBody(), Map.class).getOrRethrow();
        final List<Map<String, Object>> orders = (List<Map<String, Object>>)json.get("orders");
        // The log line comes after parsing, so an unparsable body throws before anything is
        // logged.
        _logger.info(res.log());
        return orders;
    }

    /**
     * Return one page of the orders associated with the account credentials.
     */
    @SuppressWarnings("WeakerAccess")
    public Response getOrdersForUser(final int pageNum) {
        // pageNum is passed through unchanged, and each call returns at most PAGE_SIZE orders.
        final Response res = get("orders?page=" + pageNum + "&pageSize=" + PAGE_SIZE, HEADER.ACCEPT_JSON);
        _logger.info(res.log());
        return res;
    }

    /**
     * Cancel an order.
     */
    @SuppressWarnings("WeakerAccess")
    public Response cancelOrder(final String orderNum) {
        // POST with a null entity and no extra headers, so only Authorization is sent. A bodiless
        // reply such as 204 gives an empty body.
        final Response res = post("orders/" + orderNum + "/cancel", null);
        _logger.info(res.log());
        return res;
    }

    /**
     * Get a description of an attachment resource.
     */
    @SuppressWarnings("WeakerAccess")
    public Response getAttachmentMetadata(final String attachmentId) {
        final Response res = get("attachments/" + attachmentId, HEADER.ACCEPT_JSON);
        _logger.info(res.log());
        return res;
    }

    /**
     * Return the transcription content of an attachment as 'application/json+rev-transcript'.
     */
    public Response getTranscriptionAttachment(final String attachmentId) {
        // The Accept header asks for a custom JSON transcript media type. Unlike the other public
        // calls, this one is not logged.
        final Response res = get("attachments/" + attachmentId + "/content", new BasicHeader("Accept", "application/json+rev-transcript"));
        return res;
    }

    /**
     * Return the caption content of an attachment in the given output file format.
     */
    @SuppressWarnings("WeakerAccess")
    public Response getCaptionAttachment(final String attachmentId, final String outputFileFormat) {
        // The format is appended to "application/", so "srt" is requested as application/srt.
        final Response res = get("attachments/" + attachmentId + "/content", new BasicHeader("Accept", "application/" + outputFileFormat));
        _logger.info(res.log());
        return res;
    }

    private static void putIfNotEmpty(final String key, final String value, final Map<String, Object> map) {
        // A null or empty value leaves the map unchanged.
        if (StringUtil.isEmpty(value)) return;
        map.put(key, value);
    }

    private Response post(final String operation, final HttpEntity entity, final Header... headers) {
        final HttpPost req = new HttpPost(_reqPrefix + operation);
        // A null entity produces a POST with no body.
        if (entity != null) req.setEntity(entity);
        return request(req, headers);
    }

    private Response get(final String operation, final Header... headers) {
        final HttpGet req = new HttpGet(_reqPrefix + operation);
        return request(req, headers);
    }

    /**
     * Authorization is added before the per-call headers, and addHeader appends rather than
     * replaces, so the headers go out in that order.
     */
    private Response request(final HttpUriRequest req, final Header... headers) {
        // Add authorization header
        req.addHeader(_authHeader);
        // Add headers
        Arrays.stream(headers).forEach(req::addHeader);
        return execute(req);
    }

    /**
     * Reads the whole response body into a string before returning. The HttpResponse kept in
     * Response therefore has its content already consumed.
     */
    private Response execute(final HttpUriRequest req) {
        InputStream in = null;
        try {
            final HttpResponse response = _client.execute(req);
            final int code = response.getStatusLine().getStatusCode();
            final String msg = response.getStatusLine().getReasonPhrase();
            // A response with no content (e.g. 204) has no entity and gives an empty body.
            in = response.getEntity() == null ? null : response.getEntity().getContent();
            final String body = in == null ? "" : CharStreams.toString(new InputStreamReader(in));
            // Any status of 400 or higher becomes an unchecked exception whose message is "code
            // reason body", for example "404 Not Found {…}".
            if (code >= 400) {
                throw new RuntimeException(code + " " + msg + " " + body);
            }
            return new Response(response, code, msg, body);
        } catch (final IOException exception) {
            // Network and read failures are rethrown unchecked, so no public method declares
            // IOException for them.
            throw new RuntimeException(exception);
        } finally {
            // The stream is closed even when the status exception is thrown. If close itself
            // fails, its RuntimeException replaces any exception already in flight.
            if (in != null) try {
                in.close();
            } catch (final IOException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    @Data
    public static final class Response {
        private final HttpResponse _res;
        private final int _statusCode;
        private final String _statusMsg;
        private final String _body;
        public String log() {
            // Example output: "200 : OK : {…}".
            return getStatusCode() + " : " + getStatusMsg() + " : " + getBody();
        }
    }

    /**
     * Lombok value holder for a file, the bytes written so far and a progress figure.
     */
    @Data
    public static final class UploadProgress {
        private final File _file;
        private final long _bytesWritten;
        private final double _progress;
    }
}
