// Part of the AWS stand-in: DynamoDB's JSON 1.0 API (GetItem, PutItem, UpdateItem), items kept in memory.
// It starts with no items.
package cattura.stubs.aws;

import cattura.stubs.aws.AwsStandIn.Request;
import cattura.stubs.aws.AwsStandIn.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DynamoDB {

    /** The key attributes of each table the code uses. */
    private static final Map<String,List<String>> KEYS = Map.of(
            "Client", List.of("UserID", "UserName"),
            "TranscribeOrder", List.of("UserID+MediaPackageID"));

    /** table: key: item. */
    private final Map<String,Map<String,ObjectNode>> _tables = new HashMap<>();

    synchronized Response handle(String operation, Request req) throws Exception {
        JsonNode in = AwsStandIn.JSON.readTree(req.body());
        String table = in.path("TableName").asText();
        if (!KEYS.containsKey(table))  return error("ResourceNotFoundException", "Requested resource not found: " + table);
        Map<String,ObjectNode> items = _tables.computeIfAbsent(table, t -> new HashMap<>());
        ObjectNode out = AwsStandIn.JSON.createObjectNode();
        switch (operation) {
            case "GetItem": {
                ObjectNode item = items.get(key(table, in.path("Key")));
                if (item != null)  out.set("Item", item);
                return Response.json(200, out);
            }
            case "PutItem": {
                // PutItem ignores any ConditionExpression and ReturnValues, which DynamoDB would
                // apply.
                items.put(key(table, in.path("Item")), (ObjectNode) in.path("Item"));
                return Response.json(200, out);
            }
            case "UpdateItem": {
                String key = key(table, in.path("Key"));
                ObjectNode item = items.containsKey(key) ? items.get(key).deepCopy() : ((ObjectNode) in.path("Key")).deepCopy();
                JsonNode values = in.path("ExpressionAttributeValues");
                if (in.has("ConditionExpression")) {
                    // Only "name = operand" tests joined by AND are understood here, with no
                    // functions such as attribute_not_exists and no ExpressionAttributeNames,
                    // unlike DynamoDB.
                    for (String cond : in.path("ConditionExpression").asText().split("(?i)\\s+AND\\s+")) {
                        String[] sides = cond.split("=", 2);
                        if (!same(item.get(sides[0].trim()), operand(sides[1].trim(), item, values))) {
                            return error("ConditionalCheckFailedException", "The conditional request failed");
                        }
                    }
                }
                // Only SET with "+" and "-" is handled; REMOVE, ADD and DELETE clauses are not,
                // and "#name" placeholders are not resolved, unlike DynamoDB.
                String update = in.path("UpdateExpression").asText().trim().replaceFirst("(?i)^SET\\s+", "");
                for (String assignment : update.split(",")) {
                    String[] sides = assignment.split("=", 2);
                    item.set(sides[0].trim(), sum(sides[1], item, values));
                }
                items.put(key, item);
                if ("ALL_NEW".equals(in.path("ReturnValues").asText()))  out.set("Attributes", item);
                return Response.json(200, out);
            }
            default:
                return error("UnknownOperationException", operation);
        }
    }

    private static String key(String table, JsonNode attrs) {
        StringBuilder key = new StringBuilder();
        for (String name : KEYS.get(table))  key.append(attrs.path(name)).append('|');
        return key.toString();
    }

    /** ":value", or an attribute of the item. */
    private static JsonNode operand(String token, ObjectNode item, JsonNode values) {
        return token.startsWith(":") ? values.get(token) : item.get(token);
    }

    /** "a + b - c": a single operand as it is, more than one summed as numbers. */
    private static JsonNode sum(String expression, ObjectNode item, JsonNode values) {
        String[] tokens = expression.trim().split("\\s+");
        if (tokens.length == 1)  return operand(tokens[0], item, values);
        BigDecimal total = new BigDecimal(operand(tokens[0], item, values).path("N").asText());
        for (int i = 1; i + 1 < tokens.length; i += 2) {
            BigDecimal n = new BigDecimal(operand(tokens[i + 1], item, values).path("N").asText());
            total = tokens[i].equals("-") ? total.subtract(n) : total.add(n);
        }
        return AwsStandIn.JSON.createObjectNode().put("N", total.toPlainString());
    }

    private static boolean same(JsonNode a, JsonNode b) {
        if (a == null || b == null)  return false;
        if (a.has("N") && b.has("N"))  return new BigDecimal(a.get("N").asText()).compareTo(new BigDecimal(b.get("N").asText())) == 0;
        return a.equals(b);
    }

    private static Response error(String type, String message) throws Exception {
        return Response.json(400, Map.of("__type", "com.amazonaws.dynamodb.v20120810#" + type, "message", message));
    }
}
