package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.ElvavoSSOPacket;

/**
 * Built from either a SASL failure or an SSO packet. getSSOFailurePacket() returns null in the
 * SASL case.
 */
public class ElvavoSASLErrorException extends SASLErrorException
{
	private final ElvavoSSOPacket mSSOFailurePacket;

	public ElvavoSASLErrorException(String saslMechanism, SASLMechanism.SASLFailure saslFailure)
	{
		super(saslMechanism, saslFailure);
		mSSOFailurePacket = null;
	}
	
	public ElvavoSASLErrorException(String saslMechanism, ElvavoSSOPacket ssoFailurePacket)
	{
		// No SASLFailure exists on the SSO path, so null is passed up.
		super(saslMechanism, null);
		mSSOFailurePacket = ssoFailurePacket;
	}
	
	public ElvavoSSOPacket getSSOFailurePacket()
	{
		return mSSOFailurePacket;
	}
}
