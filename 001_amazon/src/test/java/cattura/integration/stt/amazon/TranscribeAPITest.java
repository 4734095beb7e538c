/*
 * Drives TranscribeAPI, which places transcript and caption orders, reads orders, attachments and
 * captions, and cancels orders. Each call returns a status code and a body that the helpers parse
 * as a JSON map. Media is spoken by espeak-ng and uploaded to S3, and its location becomes the
 * order's media URI. Orders are then polled until their status leaves "In Progress".
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscribeAPITest {

    static { StandIn.endpoint(); }

    final TranscribeAPI api = new TranscribeAPI("key-id", "key", "us-east-1");

    @TempDir
    File dir;

    /**
     * The body is parsed into a map keyed by field name; the unchecked cast relies on every body
     * here being a JSON object.
     */
    static Map<String, Object> json(TranscribeAPI.Response res) {
        return (Map<String, Object>) new JSON.Default().parse(res.getBody(), Map.class).getOrRethrow();
    }

    /**
     * Polls every 200 ms, at most 300 times (about a minute). It returns the first read whose
     * status is no longer In Progress, whatever end state that is.
     */
    Map<String, Object> complete(String orderNumber) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Map<String, Object> order = json(api.getOrderForOrderNumber(orderNumber));
            if (!order.get("status").equals("In Progress"))  return order;
            Thread.sleep(200);
        }
        throw new AssertionError("order " + orderNumber + " did not complete");
    }

    /**
     * Only the first attachment's id is used.
     */
    static String attachmentId(Map<String, Object> order) {
        return (String) ((List<Map<String, Object>>) order.get("attachments")).get(0).get("id");
    }

    @Test
    void placesOrdersAndReadsTheirTranscriptsAndCaptions() throws Exception {
        File wav = StandIn.speech(new File(dir, "order.wav"), "Good morning. The weather is fine today.");
        String uri = new S3("key-id", "key").multipartUploadToS3("order-media", "order.wav", wav, p -> {}).getLocation();

        // A placed order answers 201, and its order_number is the key for every later call on it.
        TranscribeAPI.Response placed = api.placeTranscriptionOrder(uri, 3, "ref-transcript", true, false, false);
        assertEquals(201, placed.getStatusCode());
        String transcriptOrder = (String) json(placed).get("order_number");
        String captionOrder = (String) json(api.placeCaptionOrder(uri, 3, "ref-caption", List.of("srt", "vtt"))).get("order_number");

        Map<String, Object> transcribed = complete(transcriptOrder);
        assertEquals("Complete", transcribed.get("status"));
        String transcriptId = attachmentId(transcribed);
        assertEquals("transcript", json(api.getAttachmentMetadata(transcriptId)).get("kind"));
        assertTrue(api.getTranscriptionAttachment(transcriptId).getBody().contains("\"monologues\""));

        String captionId = attachmentId(complete(captionOrder));
        // The SRT body must open with cue 1 at a start time under a minute; (?s) lets .* run
        // across lines. The VTT body must start with its header, a blank line and a time.
        assertTrue(api.getCaptionAttachment(captionId, "srt").getBody().matches("(?s)1\n00:00:\\d\\d,\\d{3} --> .*"));
        assertTrue(api.getCaptionAttachment(captionId, "vtt").getBody().startsWith("WEBVTT\n\n00:00:"));

        // ref-caption is used by a single order, so the lookup returns exactly the caption order.
        List<Map<String, Object>> byRef = api.getOrderForClientRef("ref-caption");
        assertEquals(1, byRef.size());
        assertEquals(captionOrder, byRef.get(0).get("order_number"));

        // a completed order can't be cancelled; one still in progress can
        assertThrows(RuntimeException.class, () -> api.cancelOrder(transcriptOrder));
        // This order is cancelled right after it is placed, while still in progress. Cancel
        // answers 204, and the order then reads Cancelled.
        String inProgress = (String) json(api.placeTranscriptionOrder(uri, 3, null, true, false, false)).get("order_number");
        assertEquals(204, api.cancelOrder(inProgress).getStatusCode());
        assertEquals("Cancelled", json(api.getOrderForOrderNumber(inProgress)).get("status"));
        assertThrows(RuntimeException.class, () -> api.getOrderForOrderNumber("999999"));
    }

    @Test
    void readsEveryPageOfOrders() throws Exception {
        // 101 orders push the total past 100. Their media URI names no object, since only the
        // count matters here.
        for (int i = 0; i < 101; i++)  api.placeTranscriptionOrder("s3://order-media/missing", 1, "paging", false, false, false);

        // total_count on page 0 counts all of the user's orders, including those from the other
        // test. That is why it is compared with the full listing rather than with 101.
        int total = (int) json(api.getOrdersForUser(0)).get("total_count");
        assertTrue(total > 100);
        assertEquals(total, api.getAllOrdersForUser().size());
    }
}
