/*
 * Checks the account layer against DynamoDB, reached through the endpoint that StandIn publishes.
 * Client items are written straight into the Client table with a raw client. They are then read
 * and adjusted through the DynamoDB wrapper, which is built from the same user name. The item's
 * key is the id that IAM gives for that name, so the wrapper and the raw client meet on one item.
 * Order records written by the wrapper are read back with the raw client to check every stored
 * field.
 */
package cattura.integration.stt.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The static block loads StandIn, which sets aws.endpointUrl before any client is built, so
 * AwsEndpoint points every SDK client at the same endpoint.
 */
class AccountTest {

    static { StandIn.endpoint(); }

    /** Puts a Client item for the user, as the account's owner would; returns the user id. */
    public static String putClient(String userName, boolean isActive, String billingType, int balanceSec) {
        // Keying the item by the IAM user id, not the name, lets a DynamoDB wrapper made with the
        // same user name find this record.
        String userID = new IAM("key-id", "key", Regions.US_EAST_1).getUserID(userName);
        Map<String,AttributeValue> item = new HashMap<>();
        item.put("UserID", new AttributeValue(userID));
        item.put("UserName", new AttributeValue(userName));
        item.put("IsActive", new AttributeValue().withBOOL(isActive));
        item.put("S3Bucket", new AttributeValue("bucket-" + userName));
        item.put("BillingType", new AttributeValue(billingType));
        // Counters are DynamoDB number attributes, passed as decimal strings. UsedSec and
        // UsedEverSec start at 0, so the accrual calls below return just the amount added.
        item.put("BalanceSec", new AttributeValue().withN(String.valueOf(balanceSec)));
        item.put("UsedSec", new AttributeValue().withN("0"));
        item.put("UsedEverSec", new AttributeValue().withN("0"));
        // putItem replaces any Client item with the same UserID, so calling this again for a user
        // resets its balance and counters.
        rawClient().putItem("Client", item);
        return userID;
    }

    /**
     * A fresh client is built on each call. It names the endpoint and region itself instead of
     * going through AwsEndpoint.
     */
    static AmazonDynamoDB rawClient() {
        return AmazonDynamoDBClient.builder()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(StandIn.endpoint(), "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key-id", "key")))
                .build();
    }

    @Test
    void iamGivesEachUserItsOwnId() {
        IAM iam = new IAM("key-id", "key", Regions.US_EAST_1);
        // The id must match the one on the IAM user record and differ between names, since it keys
        // both the Client and the order items.
        assertEquals(iam.getUser("alice").getUserId(), iam.getUserID("alice"));
        assertNotEquals(iam.getUserID("alice"), iam.getUserID("bob"));
    }

    @Test
    void readsAndAdjustsTheClientRecordAndWritesOrders() throws Exception {
        String userID = putClient("carol", true, "PREPAY", 600);
        DynamoDB db = new DynamoDB("key-id", "key", Regions.US_EAST_1, "carol");

        assertTrue(db.getIsActive());
        assertEquals("PREPAY", db.getBillingType());
        assertEquals("bucket-carol", db.getBucketName());
        assertEquals(600, db.getBalanceSec());
        // The atomic calls return the new value: 600 - 30 = 570. The used counters start at 0, so
        // they return 45 and 10, and accruing usage leaves the balance at 570.
        assertEquals(570, db.atomicDeductBalanceSec(30));
        assertEquals(45, db.atomicAccrueUsedSec(45));
        assertEquals(10, db.atomicAccrueUsedEverSec(10));
        assertEquals(570, db.getBalanceSec());

        // two writers at once: each lost race is re-read and retried, so no update is lost
        DynamoDB other = new DynamoDB("key-id", "key", Regions.US_EAST_1, "carol");
        // Two wrappers on one item each add 1 twenty times. Starting from the 10 accrued above,
        // the count reaches 10 + 2 × 20 = 50 only if no increment is lost.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (DynamoDB writer : new DynamoDB[] { db, other }) {
            pool.submit(() -> { for (int i = 0; i < 20; i++) writer.atomicAccrueUsedEverSec(1); });
        }
        pool.shutdown();
        // awaitTermination returns false if the writers are still running after 60 seconds, which
        // fails here instead of reading a partial count.
        assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(50, db.getUsedEverSec());

        // The order key joins the user id and the package id with '+'. BalanceBeforeSec is the
        // current 570, and BalanceAfterSec is 570 - 90 = 480. CompletionTime is stored as the
        // ISO-8601 text of the second instant.
        db.putTableOrder("package-1", Instant.parse("2026-01-01T00:00:00Z"), Instant.parse("2026-01-01T00:05:00Z"), 90, "COMPLETED");
        Map<String,AttributeValue> order = rawClient().getItem("TranscribeOrder",
                Map.of("UserID+MediaPackageID", new AttributeValue(userID + "+package-1"))).getItem();
        assertEquals("carol", order.get("UserName").getS());
        assertEquals("package-1", order.get("MediaPackageID").getS());
        assertEquals("2026-01-01T00:05:00Z", order.get("CompletionTime").getS());
        assertEquals("COMPLETED", order.get("Status").getS());
        assertEquals("570", order.get("BalanceBeforeSec").getN());
        assertEquals("480", order.get("BalanceAfterSec").getN());
    }
}
