// AWS stand-in: one HTTP server on one port, state in memory, standing in for Amazon's S3, IAM, DynamoDB and
// Transcribe and for the orders API. Run: AwsStandIn PORT; then point the code at it with AWS_ENDPOINT_URL
// (or the system property aws.endpointUrl) set to the endpoint it prints.
package cattura.stubs.aws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AwsStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    /** The v2 SDK's Transcribe client speaks Smithy RPC v2 CBOR: the same shapes as JSON 1.1, in CBOR. */
    static final ObjectMapper CBOR = new CBORMapper();

    /** One request, read whole. */
    record Request(HttpExchange exchange, String method, String path, Map<String,String> query, byte[] body) {
        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** One answer. */
    record Response(int status, String contentType, byte[] body) {
        static Response of(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
        static Response json(int status, Object body) throws IOException {
            return encoded(JSON, status, body);
        }
        static Response encoded(ObjectMapper mapper, int status, Object body) throws IOException {
            return new Response(status, mapper == CBOR ? "application/cbor" : "application/x-amz-json-1.1", mapper.writeValueAsBytes(body));
        }
    }

    private final HttpServer _server;
    private final S3 _s3 = new S3();
    private final DynamoDB _dynamoDB = new DynamoDB();
    private final Transcribe _transcribe;
    private final Orders _orders;

    /** Starts the server on the port (0 takes a free one). */
    public AwsStandIn(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _transcribe = new Transcribe(_s3, this::endpoint);
        _orders = new Orders(_s3);
        _server.createContext("/", this::handle);
        _server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aws-stand-in");
            t.setDaemon(true);
            return t;
        }));
        _server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]));
        System.out.println(standIn.endpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String,String> query = new LinkedHashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            Request req = new Request(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query, exchange.getRequestBody().readAllBytes());
            Response res;
            try {
                res = route(req);
            } catch (Exception ex) {
                ex.printStackTrace();
                res = Response.of(500, "text/plain", String.valueOf(ex));
            }
            exchange.getResponseHeaders().set("Content-Type", res.contentType());
            // Every response carries the same fixed request id, unlike AWS, which gives each
            // request its own.
            exchange.getResponseHeaders().set("x-amz-request-id", "stand-in");
            boolean isEmpty = res.body().length == 0;
            exchange.sendResponseHeaders(res.status(), isEmpty ? -1 : res.body().length);
            if (!isEmpty)  exchange.getResponseBody().write(res.body());
        }
    }

    private Response route(Request req) throws Exception {
        String target = req.header("X-Amz-Target");
        if (target != null && target.startsWith("DynamoDB_20120810."))  return _dynamoDB.handle(target.substring(18), req);
        if (target != null && target.startsWith("Transcribe."))  return _transcribe.handle(target.substring(11), req, JSON);
        if (req.path().startsWith("/service/Transcribe/operation/")) {
            req.exchange().getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
            return _transcribe.handle(req.path().substring(30), req, CBOR);
        }
        if (req.path().startsWith("/orders") || req.path().startsWith("/attachments"))  return _orders.handle(req);
        String body = new String(req.body(), StandardCharsets.UTF_8);
        // Any form POST to the root that names an Action is taken as IAM, and of IAM only GetUser
        // is answered; other actions get InvalidAction.
        if (req.method().equals("POST") && req.path().equals("/") && body.contains("Action="))  return iam(body);
        return _s3.handle(req, endpoint());
    }

    /** IAM GetUser: any user exists, with an id derived from the name. */
    private Response iam(String form) {
        Map<String,String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        if (!"GetUser".equals(params.get("Action"))) {
            return Response.of(400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>"
                    + params.get("Action") + "</Message></Error><RequestId>stand-in</RequestId></ErrorResponse>");
        }
        // Without UserName the name "default" is used, unlike IAM, which then describes the user
        // who signed the request.
        String name = params.getOrDefault("UserName", "default");
        // The id comes from the name's hash, so a name gets the same id on every run, unlike IAM,
        // which assigns an id when the user is created.
        String id = String.format("AIDA%016X", (long) name.hashCode() * 2654435761L);
        // The creation date and the account number in the ARN are fixed values.
        return Response.of(200, "text/xml", "<GetUserResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><GetUserResult><User>"
                + "<Path>/</Path><UserName>" + S3.xml(name) + "</UserName><UserId>" + id + "</UserId>"
                + "<Arn>arn:aws:iam::000000000000:user/" + S3.xml(name) + "</Arn><CreateDate>2020-01-01T00:00:00Z</CreateDate>"
                + "</User></GetUserResult><ResponseMetadata><RequestId>stand-in</RequestId></ResponseMetadata></GetUserResponse>");
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
