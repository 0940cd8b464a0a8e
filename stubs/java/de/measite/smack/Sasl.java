// Stand-in for aSmack's de.measite.smack.Sasl (harmony SASL factory, not served by any registry). It hands the
// request to javax.security.sasl, which the JVM and Robolectric provide (a real Android device lacks it).
package de.measite.smack;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public final class Sasl {

    private Sasl() {
    }

    public static SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
            String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        return javax.security.sasl.Sasl.createSaslClient(mechanisms, authorizationId, protocol, serverName, props, cbh);
    }
}
