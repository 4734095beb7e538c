/*
 * Looks up IAM users by name; here it turns a user name into its IAM user ID. The client is either
 * built from static credentials for a region or passed in ready-made, and close shuts it down.
 */
package cattura.integration.stt.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.User;

import java.util.logging.Logger;

public class IAM {

    public static final String                  NAME = IAM.class.getSimpleName();
    public static final Logger                  LOGGER = Logger.getLogger( NAME );

    /**
     * Package-private and not final; the constructors are the only code shown that sets it.
     */
    AmazonIdentityManagement                    _client;


    public IAM(String keyId, String key, Regions region) {
        this(
                AwsEndpoint.region(AmazonIdentityManagementClient.builder(), region)
                        .withCredentials(
                                new AWSStaticCredentialsProvider(
                                        new BasicAWSCredentials(keyId, key)))
                        .build()
        );
    }

    public IAM(AmazonIdentityManagement client) {
        _client = client;
    }

    public User                                 getUser(String userName) {
        GetUserRequest req = new GetUserRequest().withUserName(userName);
        // IAM answers a name that does not exist with NoSuchEntityException, which propagates to
        // the caller.
        GetUserResult res = _client.getUser(req);
        return res.getUser();
    }

    /**
     * Returns the unique ID IAM assigns to the user, which DynamoDB combines with the name to form
     * the Client key.
     */
    public String                               getUserID(String userName) {
        User user = getUser( userName );
        return user.getUserId();
    }

    public void                                 close() {
        _client.shutdown();
    }

}
