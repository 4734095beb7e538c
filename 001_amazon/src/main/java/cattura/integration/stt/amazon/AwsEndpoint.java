package cattura.integration.stt.amazon;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;

/**
 * The endpoint setting: the system property aws.endpointUrl, else the environment variable
 * AWS_ENDPOINT_URL, the two that the v2 SDK (so Transcribe) reads by itself. Unset, every client
 * keeps Amazon's own endpoints.
 */
final class AwsEndpoint {

    static String                               url() {
        return System.getProperty( "aws.endpointUrl", System.getenv("AWS_ENDPOINT_URL") );
    }

    static <C extends AmazonWebServiceClient> C apply(C client) {
        if (url() != null)  client.setEndpoint( url() );
        return client;
    }

    static <B extends AwsClientBuilder<B, ?>> B region(B builder, Regions region) {
        if (url() == null)  return builder.withRegion( region );
        return builder.withEndpointConfiguration( new AwsClientBuilder.EndpointConfiguration(url(), region.getName()) );
    }
}
