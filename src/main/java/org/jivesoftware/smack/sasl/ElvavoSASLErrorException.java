package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.ElvavoSSOPacket;

/**
 * Built from either a SASL failure or an SSO packet. getSSOFailurePacket() returns null in the
 * SASL case; in the SSO case the SASL failure carries the SSO error text.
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
		// No SASLFailure exists on the SSO path; Smack 4.0.7 reads the failure's text, so the SSO
		// error text (or result) stands in for it.
		super(saslMechanism, new SASLMechanism.SASLFailure(ssoFailurePacket.getErrorMsg() != null
				? ssoFailurePacket.getErrorMsg() : String.valueOf(ssoFailurePacket.getResult())));
		mSSOFailurePacket = ssoFailurePacket;
	}
	
	public ElvavoSSOPacket getSSOFailurePacket()
	{
		return mSSOFailurePacket;
	}
}
