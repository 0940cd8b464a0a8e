/*
 * Models the single sign-on stream header in both directions: toXML renders an outgoing opening
 * tag from the fields set, and checkResult reads the result attribute of a header received back.
 * Fields are plain holders filled by setters; errorMsg and time are only read back and toXML never
 * writes them. The version starts at DEFAULT_VERSION, so a new header carries it unless setVersion
 * replaces it.
 */
package org.jivesoftware.smack.packet;

public class ElvavoSSOPacket extends Packet
{
	/**
	 * Outcomes of checkResult; unknown covers a missing result and any value that is not matched.
	 */
	public enum SSOResult
	{
		success,
		auth_required,
		error,
		unknown,
	}
	
	public final static String DEFAULT_VERSION = "1.0.SSO";
	
	private static final String STREAM_NAMESPACE = "http://etherx.jabber.org/streams";
	private static final String SSO_NAMESPACE = "urn:elvavo:sso";
	private static final String ELVAVO_NAMESPACE = "urn:elvavo";
	private static final String VERIFY_NAMESPACE = "urn:elvavo:verify";
	/**
	 * Default namespace of the header, written as the first attribute by toXML.
	 */
	public static final String xmlns = "jabber:client";
	
	private String appKey;
	private String token;
	private String id;
	private String result;
	private String lang;
	private String verifyCapabilities;
	private String verifyExpires;
	private String verifyCapsig;
	private String verifyNonce;
	private String verifySig;
	private String errorMsg;
	private String time;
	
	private String version;
	
	public ElvavoSSOPacket()
	{
		version = DEFAULT_VERSION;
	}
	
	/**
	 * Builds only the opening stream:stream tag, ending with > and never closed, so the output is
	 * a stream header rather than a complete element. The five namespace declarations are always
	 * written. Every other attribute is written only when its value is non-null, in the order
	 * listed. For example, with only to set, the tag ends with to="..." version="1.0.SSO">.
	 */
	public String toXML()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<stream:stream");
		
		appendAttribute(sb, "xmlns", xmlns);
		appendAttribute(sb, "xmlns:stream", STREAM_NAMESPACE);
		appendAttribute(sb, "xmlns:elvavo", ELVAVO_NAMESPACE);
		appendAttribute(sb, "xmlns:sso", SSO_NAMESPACE);
		appendAttribute(sb, "xmlns:verify", VERIFY_NAMESPACE);
		
		appendAttribute(sb, "xml:lang", getLang());
		appendAttribute(sb, "id", id);
		appendAttribute(sb, "from", getFrom());
		appendAttribute(sb, "to", getTo());
		appendAttribute(sb, "elvavo:appkey", getAppKey());
		appendAttribute(sb, "version", getVersion());
		appendAttribute(sb, "sso:token", getToken());
		appendAttribute(sb, "sso:result", getResult());
		appendAttribute(sb, "verify:capabilities", getVerifyCapabilities());
		appendAttribute(sb, "verify:expires", getVerifyExpires());
		appendAttribute(sb, "verify:capsig", getVerifyCapsig());
		appendAttribute(sb, "verify:nonce", getVerifyNonce());
		appendAttribute(sb, "verify:sig", getVerifySig());
		
		sb.append(">");
		return sb.toString();
	}
	
	/**
	 * Appends a leading space and name="value". A null value adds nothing, so an unset field
	 * leaves no empty attribute behind.
	 */
	private void appendAttribute(StringBuilder builder, String name, String value)
	{
		if (value != null)
		{
			builder.append(" " + name + "=\"" + value + "\"");
		}
	}
	
	/**
	 * Maps the raw result string. The received form uses a hyphen, so "auth-required" gives
	 * auth_required. A value such as "auth_required" or "Success" falls through to unknown, as
	 * does null.
	 */
	public SSOResult checkResult()
	{
		if (result != null)
		{
			switch (result)
			{
				case "success":
					return SSOResult.success;
				case "auth-required":
					return SSOResult.auth_required;
				case "error":
					return SSOResult.error;
			}
		}
		
		return SSOResult.unknown;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * The verify getters are private because only toXML reads these values.
	 */
	private String getVerifyCapabilities() {
		return verifyCapabilities;
	}

	public void setVerifyCapabilities(String verifyCapabilities) {
		this.verifyCapabilities = verifyCapabilities;
	}

	private String getVerifyExpires() {
		return verifyExpires;
	}

	public void setVerifyExpires(String verifyExpires) {
		this.verifyExpires = verifyExpires;
	}

	private String getVerifyCapsig() {
		return verifyCapsig;
	}

	public void setVerifyCapsig(String verifyCapsig) {
		this.verifyCapsig = verifyCapsig;
	}

	private String getVerifyNonce() {
		return verifyNonce;
	}

	public void setVerifyNonce(String verifyNonce) {
		this.verifyNonce = verifyNonce;
	}

	private String getVerifySig() {
		return verifySig;
	}

	public void setVerifySig(String verifySig) {
		this.verifySig = verifySig;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}
}
