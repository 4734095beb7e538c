/*
 * Keeps one client account's record in a DynamoDB Client table and writes transcription orders to
 * a TranscribeOrder table. The constructor resolves the IAM user ID for the given user name,
 * builds the DynamoDB client and loads the client item. Read helpers then either return that
 * cached item or reload it with a strongly consistent read. Counter changes, such as balance and
 * usage seconds, go through a compare-and-set loop that conditions each update on the value just
 * read and stores the returned item back into the cache. close shuts the DynamoDB client down.
 */
package cattura.integration.stt.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

public class DynamoDB {

    public static final String              NAME = DynamoDB.class.getSimpleName();
    public static final Logger              LOGGER = Logger.getLogger( NAME );

    /**
     * Attribute names of the Client table. The item key is made of USER_ID and USER_NAME (see
     * mkClientKey), and the three *_SEC attributes are numbers read as int.
     */
    public static final class CLIENT_KEYS {
        public static final        String  TABLE_NAME = "Client";
        public static final        String  IS_ACTIVE = "IsActive";
        public static final        String  USER_ID = "UserID";
        public static final        String  USER_NAME = "UserName";
        public static final        String  S3_BUCKET = "S3Bucket";
        public static              enum    BILLING_TYPES {
                                     CUSTOM,
                                     PREPAY,
                                     PAY_AS_YOU_GO,
                                     INFINITE,
                                   };
        public static final        String  BILLING_TYPE = "BillingType";
        public static final        String  BALANCE_SEC = "BalanceSec";
        public static final        String  USED_SEC = "UsedSec";
        public static final        String  USED_EVER_SEC = "UsedEverSec";
    }

    /**
     * Attribute names of the TranscribeOrder table, as written by putTableOrder.
     */
    public static final class TRANSCRIBE_ORDER_KEYS {
        public static final        String  TABLE_NAME = "TranscribeOrder";
        /**
         * Both parts are compile-time constants, so this resolves to the attribute name
         * UserID+MediaPackageID even though they are declared below. putTableOrder stores the user
         * ID and the media package ID, joined by a plus sign, under this name.
         */
        public static final        String  PRIMARY_KEY = TRANSCRIBE_ORDER_KEYS.USER_ID + "+" + TRANSCRIBE_ORDER_KEYS.MEDIA_PACKAGE_ID;
        public static final        String  USER_ID = "UserID";
        public static final        String  USER_NAME = "UserName";
        public static final        String  MEDIA_PACKAGE_ID = "MediaPackageID";
        public static final        String  CREATION_TIME = "CreationTime";
        public static final        String  COMPLETION_TIME = "CompletionTime";
        public static final        String  DURATION_SEC = "DurationSec";
        public static final        String  STATUS = "Status";
        public static final        String  BALANCE_BEFORE_SEC = "BalanceBeforeSec";
        public static final        String  BALANCE_AFTER_SEC = "BalanceAfterSec";
    }


    /**
     * Guards assignments to _clientEntry. Readers go through the volatile field without taking the
     * lock, so they see either the old map or the new one.
     */
    private final Object                    CLIENT_ENTRY_LOCK = new Object();

    private final AmazonDynamoDB            _client;
    private final String                    _userID;
    private final String                    _userName;
    /**
     * Cached Client item, replaced as a whole by each reload or successful atomic update.
     */
    private volatile Map<String,AttributeValue> _clientEntry;


    /**
     * The IAM lookup has to run first, because the Client item key needs the user ID as well as
     * the name. The IAM client is shut down as soon as the lookup returns or fails.
     */
    public DynamoDB(String keyId, String key, Regions region, String userName) {
        _userName = userName;

        IAM iam = new IAM(keyId, key, region);
        try {
            _userID = iam.getUserID(_userName);
        } finally {
            iam.close();
        }

        _client = AwsEndpoint.region(AmazonDynamoDBClient.builder(), region)
                .withCredentials(
                        new AWSStaticCredentialsProvider(
                                new BasicAWSCredentials(keyId, key)))
                .build();

        getClient(true);  // init _clientEntry
    }

    /**
     * With isReload false this returns the cached item without a network call. With true it first
     * fetches the item with a strongly consistent read and replaces the cache, so the returned map
     * reflects the latest committed write.
     */
    public Map<String,AttributeValue>       getClient(boolean isReload) {
        if (isReload) {
            synchronized (CLIENT_ENTRY_LOCK) {
                _clientEntry = getItem( CLIENT_KEYS.TABLE_NAME, mkClientKey() );
            }
        }
        return _clientEntry;
    }

    /**
     * Bucket name, active flag and billing type come from the cached item, so they are only as
     * current as the last reload or atomic update.
     */
    public String                           getBucketName() {
        Map<String,AttributeValue> client = getClient(false);
        String bucketName = client.get( CLIENT_KEYS.S3_BUCKET ).getS();
        return bucketName;
    }

    public boolean                          getIsActive() {
        Map<String,AttributeValue> client = getClient(false);
        boolean isActive = client.get( CLIENT_KEYS.IS_ACTIVE ).getBOOL();
        return isActive;
    }

    public String                           getBillingType() {
        Map<String,AttributeValue> client = getClient(false);
        String billingType = client.get( CLIENT_KEYS.BILLING_TYPE ).getS();
        return billingType;
    }

    /**
     * The counter getters reload on every call because these values change under concurrent
     * updates. parseInt throws NumberFormatException if the stored number is not an integer within
     * int range.
     */
    public int                              getBalanceSec() {
        Map<String,AttributeValue> client = getClient(true);
        int balanceSec = Integer.parseInt( client.get( CLIENT_KEYS.BALANCE_SEC ).getN() );
        return balanceSec;
    }

    public int                              getUsedSec() {
        Map<String,AttributeValue> client = getClient(true);
        int usedSec = Integer.parseInt( client.get( CLIENT_KEYS.USED_SEC ).getN() );
        return usedSec;
    }

    public int                              getUsedEverSec() {
        Map<String,AttributeValue> client = getClient(true);
        int usedEverSec = Integer.parseInt( client.get( CLIENT_KEYS.USED_EVER_SEC ).getN() );
        return usedEverSec;
    }

    /**
     * Deduct negates sec and Accrue passes it unchanged, so atomicDeductBalanceSec(30) is an
     * adjustment of -30. Each returns the attribute value after the update.
     */
    public int                              atomicDeductBalanceSec(int sec) { return atomicAdjustBalanceSec(-sec); }
    public int                              atomicAccrueBalanceSec(int sec) { return atomicAdjustBalanceSec( sec); }
    public int                              atomicAdjustBalanceSec(int sec) {
        // The getter lambda reloads the item, so every retry compares against the currently stored
        // value.
        return atomicAdjustClientEntryAttr( CLIENT_KEYS.BALANCE_SEC, sec, () -> getBalanceSec() );
    }

    public int                              atomicDeductUsedSec(int sec) { return atomicAdjustUsedSec(-sec); }
    public int                              atomicAccrueUsedSec(int sec) { return atomicAdjustUsedSec( sec); }
    /**
     * Same pattern as the balance methods, applied to UsedSec. The UsedEverSec methods below work
     * the same way.
     */
    public int                              atomicAdjustUsedSec(int sec) {
        return atomicAdjustClientEntryAttr( CLIENT_KEYS.USED_SEC, sec, () -> getUsedSec() );
    }

    public int                              atomicDeductUsedEverSec(int sec) { return atomicAdjustUsedEverSec(-sec); }
    public int                              atomicAccrueUsedEverSec(int sec) { return atomicAdjustUsedEverSec( sec); }
    public int                              atomicAdjustUsedEverSec(int sec) {
        return atomicAdjustClientEntryAttr( CLIENT_KEYS.USED_EVER_SEC, sec, () -> getUsedEverSec() );
    }


    /**
     * Writes an order snapshot but does not change the stored balance. The balance is reloaded
     * first and BalanceAfterSec is computed locally: a balance of 600 and a durationSec of 45 give
     * BalanceBeforeSec 600 and BalanceAfterSec 555.
     */
    public void                             putTableOrder(String mediaPackageID, Instant creationTime, Instant completionTime, int durationSec, String status) {
        Map<String,AttributeValue> client = getClient(true);
        // User ID and name are taken from the freshly loaded item rather than from the fields.
        String userID = client.get(CLIENT_KEYS.USER_ID).getS();
        String userName = client.get(CLIENT_KEYS.USER_NAME).getS();
        int balanceSec = Integer.parseInt( client.get( CLIENT_KEYS.BALANCE_SEC ).getN() );
        String primaryKey = userID + "+" + mediaPackageID;

        Map<String,AttributeValue> order = new HashMap<>();
        order.put( TRANSCRIBE_ORDER_KEYS.PRIMARY_KEY, new AttributeValue(primaryKey) );
        order.put( TRANSCRIBE_ORDER_KEYS.USER_ID, new AttributeValue(userID) );
        order.put( TRANSCRIBE_ORDER_KEYS.USER_NAME, new AttributeValue(userName) );
        order.put( TRANSCRIBE_ORDER_KEYS.MEDIA_PACKAGE_ID, new AttributeValue(mediaPackageID) );
        // Both times are stored as ISO-8601 text produced by Instant.toString.
        order.put( TRANSCRIBE_ORDER_KEYS.CREATION_TIME, new AttributeValue(creationTime.toString()) );
        order.put( TRANSCRIBE_ORDER_KEYS.COMPLETION_TIME, new AttributeValue(completionTime.toString()) );
        order.put( TRANSCRIBE_ORDER_KEYS.DURATION_SEC, new AttributeValue().withN(String.valueOf(durationSec)) );
        order.put( TRANSCRIBE_ORDER_KEYS.STATUS, new AttributeValue(status) );
        order.put( TRANSCRIBE_ORDER_KEYS.BALANCE_BEFORE_SEC, new AttributeValue().withN(String.valueOf(balanceSec)) );
        order.put( TRANSCRIBE_ORDER_KEYS.BALANCE_AFTER_SEC, new AttributeValue().withN(String.valueOf(balanceSec - durationSec)) );
        // PutItem replaces any existing order with the same key by this full set of attributes.
        replaceItem( TRANSCRIBE_ORDER_KEYS.TABLE_NAME, order );
    }

    public void                             close() {
        _client.shutdown();
    }



    /**
     * Optimistic compare-and-set loop. Each pass reads the current value through getter, then
     * sends an update that sets attr to the observed value plus inc, but only if the stored attr
     * still equals the observed value. Example: BalanceSec is 100 and inc is -30, so the condition
     * is BalanceSec = 100 and 70 is stored and returned. If another writer first changed it to 90,
     * the condition fails, the loop reloads 90, retries and stores 60. There is no retry limit,
     * and any other exception propagates.
     */
    private int                             atomicAdjustClientEntryAttr(String attrName, int inc, IntSupplier getter) {
        int currInt = getter.getAsInt();
        // A zero increment would change nothing, so the freshly read value is returned without an
        // update call.
        if (inc == 0)  return currInt;

        Map<String,AttributeValue> key = mkClientKey();
        while (true) {
            // Re-read on every pass, so a retry after a failed condition uses the value that
            // replaced the old one.
            currInt = getter.getAsInt();

            // The attribute name goes straight into the expressions and also names the
            // placeholder. For BalanceSec this gives the condition BalanceSec = :BalanceSec and
            // the update SET BalanceSec = :BalanceSec + :inc.
            String currPlaceholder = ":" + attrName;
            String incPlaceholder = ":inc";
            String condExp = attrName + " = " + currPlaceholder;
            String updateExp = "SET " + condExp + " + " + incPlaceholder;
            Map<String,AttributeValue> attrs = new HashMap<>();
            attrs.put( currPlaceholder, new AttributeValue().withN(String.valueOf(currInt)));
            attrs.put( incPlaceholder, new AttributeValue().withN(String.valueOf(inc)));

            System.err.println( "\n--- atomic ---" );
            System.err.println( "key::        "+key );
            System.err.println( "cond exp::   "+condExp );
            System.err.println( "update exp:: "+updateExp );
            System.err.println( "attrs::      "+attrs );
            System.err.println( "-------------" );

            try {
                // ALL_NEW returns the whole item after the update. That item replaces the cache,
                // so later cached reads see the new counter without another fetch.
                UpdateItemRequest req = new UpdateItemRequest()
                        .withTableName( CLIENT_KEYS.TABLE_NAME )
                        .withKey(key)
                        .withConditionExpression(condExp)
                        .withUpdateExpression(updateExp)
                        .withExpressionAttributeValues(attrs)
                        .withReturnValues("ALL_NEW")
                ;
                UpdateItemResult res = _client.updateItem(req);
                synchronized (CLIENT_ENTRY_LOCK) {
                    _clientEntry = res.getAttributes();
                }

                // The result is read from the returned item rather than recomputed, so it is the
                // value DynamoDB actually stored.
                int attr = Integer.parseInt( res.getAttributes().get(attrName).getN() );
                return attr;

            } catch (ConditionalCheckFailedException e) {
                // value changed in the meantime; re-read and retry
            }
        }
    }

    /**
     * Builds a fresh key map on each call from both the user ID and the user name, which together
     * identify the Client item.
     */
    private Map<String,AttributeValue>      mkClientKey() {
        Map<String,AttributeValue> key = new HashMap<>();
        key.put( CLIENT_KEYS.USER_ID, new AttributeValue(_userID) );
        key.put( CLIENT_KEYS.USER_NAME, new AttributeValue(_userName) );
        return key;
    }

    /**
     * Strong consistency matters for the compare-and-set loop, because an eventually consistent
     * read could return an older value and fail the condition again. Returns the item's attribute
     * map, which the SDK leaves null when no item has this key.
     */
    private Map<String,AttributeValue>      getItem(String tableName, Map<String,AttributeValue> key) {
        GetItemRequest req = new GetItemRequest()
            .withTableName(tableName)
            .withConsistentRead(true)
            // make a strongly consistent (up-to-date) read.
            .withKey(key);

        GetItemResult res = _client.getItem(req);
        return res.getItem();
    }

    private void                            updateItem(String tableName, String keyName, String keyValue, Map<String,AttributeValueUpdate> attrs) {
        updateItem(tableName, keyName, keyValue, null, null, attrs);
    }
    private void                            updateItem(String tableName, String keyName, String keyValue, String conditionalExp, String updateExp, Map<String,AttributeValueUpdate> attrs) {
        HashMap<String,AttributeValue> keyToGet = new HashMap<>();
        keyToGet.put(keyName, new AttributeValue(keyValue));

        UpdateItemRequest req = new UpdateItemRequest()
                .withTableName(tableName)
                .withKey(keyToGet)
        ;

        if (conditionalExp != null)  req.withConditionExpression(conditionalExp);
        if (updateExp != null)  req.withUpdateExpression(updateExp);
        if (attrs != null)  req.withAttributeUpdates(attrs);

        _client.updateItem(req);
    }

    /**
     * PutItem writes attrs as a complete item rather than merging them into an existing one.
     */
    private void                            replaceItem(String tableName, Map<String,AttributeValue> attrs) {
        PutItemRequest req = new PutItemRequest()
                .withTableName(tableName)
                .withItem(attrs)
        ;
        _client.putItem(req);
    }
}
