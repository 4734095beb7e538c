// Part of the AWS stand-in: the orders REST API that TranscribeAPI calls. Orders are kept in memory; each
// is worked in the background by the Recognizer from its media URI (read from the S3 stand-in).
package cattura.stubs.aws;

import cattura.stubs.aws.AwsStandIn.Request;
import cattura.stubs.aws.AwsStandIn.Response;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Orders {

    private final S3 _s3;
    /** Orders by number, in the order they were placed. */
    private final Map<String,Map<String,Object>> _orders = new LinkedHashMap<>();
    /** Recognised segments by attachment id. */
    private final Map<String,List<List<Recognizer.Word>>> _content = new LinkedHashMap<>();
    private final ExecutorService _runner = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "order");
        t.setDaemon(true);
        return t;
    });

    Orders(S3 s3) {
        _s3 = s3;
    }

    synchronized Response handle(Request req) throws Exception {
        String[] path = req.path().replaceFirst("^/", "").split("/");
        if (path[0].equals("attachments") && path.length >= 2)  return attachment(req, path[1], path.length > 2);
        if (path.length == 1 && req.method().equals("POST"))  return place(AwsStandIn.JSON.readTree(req.body()));
        if (path.length == 1)  return page(req.query());
        Map<String,Object> order = _orders.get(path[1]);
        if (order == null)  return error(404, "order " + path[1] + " not found");
        if (path.length == 3 && path[2].equals("cancel")) {
            if (!order.get("status").equals("In Progress"))  return error(400, "order " + path[1] + " can't be cancelled: " + order.get("status"));
            order.put("status", "Cancelled");
            return Response.of(204, "application/json", "");
        }
        return Response.json(200, order);
    }

    private Response place(JsonNode in) throws Exception {
        boolean isCaption = in.has("caption_options");
        JsonNode options = isCaption ? in.get("caption_options") : in.get("transcription_options");
        if (options == null || !options.path("inputs").has(0))  return error(400, "an order needs transcription_options or caption_options with inputs");
        String number = String.valueOf(_orders.size() + 1);
        Map<String,Object> order = new LinkedHashMap<>();
        order.put("order_number", number);
        if (in.has("client_ref"))  order.put("client_ref", in.get("client_ref").asText());
        order.put("status", "In Progress");
        order.put("kind", isCaption ? "caption" : "transcription");
        order.put("uri", options.path("inputs").get(0).path("uri").asText());
        if (isCaption)  order.put("output_file_formats", options.path("output_file_formats"));
        order.put("attachments", new ArrayList<>());
        _orders.put(number, order);
        _runner.submit(() -> work(order));
        return Response.json(201, order);
    }

    private void work(Map<String,Object> order) {
        List<List<Recognizer.Word>> segments = null;
        String failure = null;
        try {
            byte[] media = Transcribe.media(_s3, (String) order.get("uri"));
            if (media == null)  failure = "media not found: " + order.get("uri");
            else  segments = Recognizer.recognise(media);
        } catch (Exception ex) {
            failure = "media isn't valid audio: " + ex.getMessage();
        }
        synchronized (this) {
            if (!order.get("status").equals("In Progress"))  return;
            if (failure != null) {
                order.put("status", "Failed");
                order.put("failure", failure);
                return;
            }
            String kind = order.get("kind").equals("caption") ? "caption" : "transcript";
            String id = order.get("order_number") + "-" + kind;
            _content.put(id, segments);
            ((List<Object>) order.get("attachments")).add(Map.of("id", id, "kind", kind, "name", kind + "-" + order.get("order_number")));
            order.put("status", "Complete");
        }
    }

    /** GET /orders?page=&pageSize= (0-based pages), or ?clientRef= */
    private Response page(Map<String,String> q) throws Exception {
        List<Map<String,Object>> orders = new ArrayList<>(_orders.values());
        if (q.containsKey("clientRef"))  orders.removeIf(o -> !q.get("clientRef").equals(o.get("client_ref")));
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        int from = Math.min(orders.size(), Integer.parseInt(q.getOrDefault("page", "0")) * pageSize);
        Map<String,Object> out = new LinkedHashMap<>();
        out.put("total_count", orders.size());
        out.put("orders", orders.subList(from, Math.min(orders.size(), from + pageSize)));
        return Response.json(200, out);
    }

    /** Metadata, or the content: transcript JSON, or captions in the format of the Accept header (srt, vtt). */
    private Response attachment(Request req, String id, boolean isContent) throws Exception {
        List<List<Recognizer.Word>> segments = _content.get(id);
        if (segments == null)  return error(404, "attachment " + id + " not found");
        String kind = id.substring(id.lastIndexOf('-') + 1);
        if (!isContent)  return Response.json(200, Map.of("id", id, "kind", kind, "name", kind + "-" + id.substring(0, id.indexOf('-'))));
        String accept = String.valueOf(req.header("Accept"));
        if (accept.endsWith("/srt"))  return Response.of(200, "application/x-subrip", Recognizer.captions(segments, "srt"));
        if (accept.endsWith("/vtt"))  return Response.of(200, "text/vtt", Recognizer.captions(segments, "vtt"));
        if (!accept.contains("json"))  return error(406, "can't give " + id + " as " + accept);
        List<Object> monologues = new ArrayList<>();
        for (List<Recognizer.Word> segment : segments) {
            List<Object> elements = new ArrayList<>();
            for (Recognizer.Word word : segment) {
                elements.add(Map.of("type", "text", "value", word.text(), "ts", Double.parseDouble(word.start()),
                        "end_ts", Double.parseDouble(word.end()), "confidence", Double.parseDouble(word.confidence())));
            }
            elements.add(Map.of("type", "punct", "value", "."));
            monologues.add(Map.of("speaker", 0, "elements", elements));
        }
        return Response.json(200, Map.of("monologues", monologues));
    }

    private static Response error(int status, String message) throws Exception {
        return Response.json(status, Map.of("message", message));
    }
}
