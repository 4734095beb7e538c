package cattura.integration.stt.amazon;

import cattura.stubs.aws.AwsStandIn;

import java.io.File;
import java.io.IOException;

/**
 * Test helper: one AWS stand-in for the test run, on a free port, that the clients reach through
 * the aws.endpointUrl setting; and speech made by espeak-ng.
 */
public final class StandIn {

    public static final AwsStandIn AWS;

    static {
        try {
            AWS = new AwsStandIn(0);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        System.setProperty("aws.endpointUrl", AWS.endpoint());
    }

    public static String endpoint() {
        return AWS.endpoint();
    }

    /** Writes the sentence, spoken, to a wav file. */
    public static File speech(File file, String sentence) throws Exception {
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "130", "-w", file.getPath(), sentence).inheritIO().start();
        if (espeak.waitFor() != 0)  throw new IOException("espeak-ng failed");
        return file;
    }
}
