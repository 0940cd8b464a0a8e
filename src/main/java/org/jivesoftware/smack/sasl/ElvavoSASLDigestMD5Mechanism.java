/*
 * Adds a DIGEST-MD5 login entry that takes the host and a value passed to the SASL client as its
 * server name, then runs the inherited exchange.
 */
package org.jivesoftware.smack.sasl;

import de.measite.smack.Sasl;

import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;

public class ElvavoSASLDigestMD5Mechanism extends SASLDigestMD5Mechanism
{
	public ElvavoSASLDigestMD5Mechanism(SASLAuthentication saslAuthentication)
	{
		super(saslAuthentication);
	}
	
	public void authenticate(String username, String host, String cbMethod, String password)
            throws IOException, SmackException.NotConnectedException
    {
        // Credentials go into the inherited fields before the client is created, because this
        // object is the callback handler the client asks for them.
        this.authenticationId = username;
        this.password = password;
        this.hostname = host;
        sc = Sasl.createSaslClient(new String[] { getName() }, username, "xmpp", cbMethod,
                new HashMap<String, String>(), this);
        
        authenticate();
    }
}
