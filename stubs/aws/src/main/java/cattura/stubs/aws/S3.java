// Part of the AWS stand-in: S3's REST API, path style, objects kept in memory.
package cattura.stubs.aws;

import cattura.stubs.aws.AwsStandIn.Request;
import cattura.stubs.aws.AwsStandIn.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class S3 {

    private static final String NS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    private final Map<String,TreeMap<String,byte[]>> _buckets = new HashMap<>();
    /** uploadId: part number to bytes. */
    private final Map<String,TreeMap<Integer,byte[]>> _uploads = new HashMap<>();

    synchronized byte[] get(String bucket, String key) {
        TreeMap<String,byte[]> objects = _buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    synchronized void put(String bucket, String key, byte[] data) {
        _buckets.computeIfAbsent(bucket, b -> new TreeMap<>()).put(key, data);
    }

    synchronized Response handle(Request req, String endpoint) throws Exception {
        String[] parts = req.path().substring(1).split("/", 2);
        String bucket = parts[0];
        String key = parts.length > 1 ? parts[1] : "";
        TreeMap<String,byte[]> objects = _buckets.get(bucket);
        Map<String,String> q = req.query();
        String method = req.method();

        if (key.isEmpty()) {
            if (method.equals("PUT")) {
                _buckets.putIfAbsent(bucket, new TreeMap<>());
                return Response.of(200, "text/xml", "");
            }
            if (objects == null)  return error(404, "NoSuchBucket", bucket);
            if (method.equals("DELETE")) {
                if (!objects.isEmpty())  return error(409, "BucketNotEmpty", bucket);
                _buckets.remove(bucket);
                return Response.of(204, "text/xml", "");
            }
            if (q.containsKey("acl")) {
                // The ACL has no grants, unlike S3, which lists the owner's FULL_CONTROL grant.
                return Response.of(200, "text/xml", "<AccessControlPolicy" + NS + "><Owner><ID>stand-in</ID></Owner>"
                        + "<AccessControlList></AccessControlList></AccessControlPolicy>");
            }
            // Every bucket reports the empty location constraint, which S3 gives only for
            // us-east-1.
            if (q.containsKey("location"))  return Response.of(200, "text/xml", "<LocationConstraint" + NS + "/>");
            return list(bucket, objects, q);
        }

        if (method.equals("POST") && q.containsKey("uploads")) {
            if (objects == null)  return error(404, "NoSuchBucket", bucket);
            String uploadId = UUID.randomUUID().toString();
            _uploads.put(uploadId, new TreeMap<>());
            return Response.of(200, "text/xml", "<InitiateMultipartUploadResult" + NS + "><Bucket>" + xml(bucket) + "</Bucket><Key>"
                    + xml(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (q.containsKey("uploadId")) {
            TreeMap<Integer,byte[]> upload = _uploads.get(q.get("uploadId"));
            if (upload == null)  return error(404, "NoSuchUpload", q.get("uploadId"));
            if (method.equals("PUT")) {
                byte[] data = body(req);
                upload.put(Integer.parseInt(q.get("partNumber")), data);
                return etag(req, data);
            }
            if (method.equals("DELETE")) {
                _uploads.remove(q.get("uploadId"));
                return Response.of(204, "text/xml", "");
            }
            // complete: the parts named in the request, in order
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(req.body(), StandardCharsets.UTF_8));
            while (m.find())  whole.write(upload.get(Integer.parseInt(m.group(1))));
            _uploads.remove(q.get("uploadId"));
            if (objects == null)  return error(404, "NoSuchBucket", bucket);
            objects.put(key, whole.toByteArray());
            // The ETag is the MD5 of the whole object, unlike S3, whose multipart ETags are a
            // digest of the part digests with a "-count" suffix.
            return Response.of(200, "text/xml", "<CompleteMultipartUploadResult" + NS + "><Location>" + xml(endpoint + "/" + bucket + "/" + key)
                    + "</Location><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key) + "</Key><ETag>&quot;" + md5(whole.toByteArray())
                    + "&quot;</ETag></CompleteMultipartUploadResult>");
        }
        if (objects == null)  return error(404, "NoSuchBucket", bucket);
        if (method.equals("DELETE")) {
            objects.remove(key);
            return Response.of(204, "text/xml", "");
        }
        byte[] data = objects.get(key);
        if (data == null)  return error(404, "NoSuchKey", key);
        req.exchange().getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        req.exchange().getResponseHeaders().set("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
        // Range headers are ignored, so the whole object is always sent, unlike S3.
        return new Response(200, "application/octet-stream", data);
    }

    /** ListObjectsV2: keys after the continuation token (the last key of the page before). */
    private Response list(String bucket, TreeMap<String,byte[]> objects, Map<String,String> q) {
        String prefix = q.getOrDefault("prefix", "");
        // Only prefix, max-keys and continuation-token are read; delimiter and start-after are
        // ignored, so no CommonPrefixes are given, unlike S3.
        int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "1000"));
        String token = q.get("continuation-token");
        List<String> keys = (token == null ? objects.keySet() : objects.tailMap(token, false).keySet())
                .stream().filter(k -> k.startsWith(prefix)).toList();
        List<String> page = keys.subList(0, Math.min(maxKeys, keys.size()));
        boolean isTruncated = keys.size() > page.size();
        StringBuilder out = new StringBuilder("<ListBucketResult" + NS + "><Name>" + xml(bucket) + "</Name><Prefix>" + xml(prefix)
                + "</Prefix><KeyCount>" + page.size() + "</KeyCount><MaxKeys>" + maxKeys + "</MaxKeys><IsTruncated>" + isTruncated + "</IsTruncated>");
        if (isTruncated)  out.append("<NextContinuationToken>").append(xml(page.get(page.size() - 1))).append("</NextContinuationToken>");
        for (String k : page) {
            out.append("<Contents><Key>").append(xml(k)).append("</Key><LastModified>2026-01-01T00:00:00.000Z</LastModified><ETag>&quot;")
               .append(md5(objects.get(k))).append("&quot;</ETag><Size>").append(objects.get(k).length)
               .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        return Response.of(200, "text/xml", out.append("</ListBucketResult>").toString());
    }

    /** The request's payload; aws-chunked bodies ("size;chunk-signature=...\r\n data \r\n" ...) are decoded. */
    private static byte[] body(Request req) {
        String sha = req.header("x-amz-content-sha256");
        // Chunk signatures are skipped, not verified, unlike S3.
        if (sha == null || !sha.startsWith("STREAMING-"))  return req.body();
        byte[] raw = req.body();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int lineEnd = pos;
            while (raw[lineEnd] != '\r')  lineEnd++;
            String header = new String(raw, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)  break;
            out.write(raw, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Response etag(Request req, byte[] data) {
        req.exchange().getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        return Response.of(200, "text/xml", "");
    }

    private static Response error(int status, String code, String resource) {
        return Response.of(status, "application/xml", "<Error><Code>" + code + "</Code><Message>" + code + "</Message><Resource>"
                + xml(resource) + "</Resource><RequestId>stand-in</RequestId></Error>");
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))  hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
