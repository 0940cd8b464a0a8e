/*
 * Extends the TCP XMPP connection with a single sign-on step carried in the stream header. It
 * falls back to DIGEST-MD5 login when SSO is off, gets no answer, or gets an auth-required answer
 * whose error text does not mention a device. The stream reader and writer are wrapped so that
 * ssoHeaderSource can supply the opening header, and ssoHeaderListener can capture the server's
 * reply header and record read times. connectInternal holds back the first reply until the stream
 * is up, then passes it on for handleSSOResult, or schedules handleSSOResult with null.
 * Authentication outcomes are reported through ElvavoXMPPTCPConnectionListener.
 */
package org.jivesoftware.smack.tcp;

import android.os.SystemClock;
import android.util.Log;

import de.measite.smack.AndroidDebugger;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.MaaiiConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ConsoleDebugger;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.maaii.MaaiiAndroidDebugger;
import org.jivesoftware.smack.maaii.MaaiiSSOStream;
import org.jivesoftware.smack.maaii.MaaiiSlimXMPPMap;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.ElvavoSASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.ElvavoSASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class ElvavoXMPPTCPConnection extends XMPPTCPConnection
{
	private static final String TAG = ElvavoXMPPTCPConnection.class.getSimpleName();

    private static final String SASL_MECHANISM_DIGEST_MD5 = "DIGEST-MD5";
    	
	/**
	 * Registers ElvavoSASLDigestMD5Mechanism under the DIGEST-MD5 name when the class loads, so
	 * SASL login with that name goes through it.
	 */
	static
	{
        SASLAuthentication.registerSASLMechanism(SASL_MECHANISM_DIGEST_MD5, ElvavoSASLDigestMD5Mechanism.class);
    }
	
	/**
	 * Read by ssoHeaderSource and connectInternal, so it must be set before connecting to take
	 * effect on that connect.
	 */
	private boolean ssoEnabled = false;
	
	private PacketListener ssoPacketListener = null;
	private PacketListener saslFailureListener = null;
	
    private ElvavoXMPPTCPConnectionListener ssoListener = null;
    
    private ElvavoUserPresenceSyncListener presenceSyncListener = null;
	
	private MaaiiSlimXMPPMap slimXMPPMap = null;

	// elapsedRealtime of the last data read from the server
	private final AtomicLong lastReadTime = new AtomicLong(SystemClock.elapsedRealtime());
	// per connect: whether the SSO header went out, and the server's answering header
	private volatile boolean ssoHeaderSent = false;
	/**
	 * True only while super.connectInternal runs, and only until the first SSO reply header is
	 * stored in ssoReply.
	 */
	private volatile boolean awaitingSSOReply = false;
	private volatile ElvavoSSOPacket ssoReply = null;
	
	@Override
	public MaaiiConnectionConfiguration getConfiguration()
	{
		return (MaaiiConnectionConfiguration) super.getConfiguration();
	}

	/**
	 * Uses a slim map whose encode and decode methods return their input unchanged and which
	 * reports itself empty.
	 */
	public ElvavoXMPPTCPConnection(MaaiiConnectionConfiguration config)
	{
		this(config, new MaaiiSlimXMPPMap(){

			@Override
			public String encodeTag(String str)
			{
				return str;
			}

			@Override
			public String decodeTag(String str)
			{
				return str;
			}

			@Override
			public String encodeAttribute(String str)
			{
				return str;
			}

			@Override
			public String decodeAttribute(String str)
			{
				return str;
			}

			@Override
			public String encodeAttributeValue(String str)
			{
				return str;
			}

			@Override
			public String decodeAttributeValue(String str)
			{
				return str;
			}

			@Override
			public String encodeValues(String str)
			{
				return str;
			}

			@Override
			public String decodeValues(String str)
			{
				return str;
			}

			@Override
			public boolean isEmpty()
			{
				return true;
			}});
	}
	
	/**
	 * The SASL methods and both packet listeners are set up here, once per connection object
	 * rather than once per connect.
	 */
	public ElvavoXMPPTCPConnection(MaaiiConnectionConfiguration config, MaaiiSlimXMPPMap slimXMPPMap)
	{
		super(config);
		this.slimXMPPMap = slimXMPPMap;
		
		configureSASLMethods();
		addSSOPacketListener();
		addSASLFailureListener();
	}
	
	/**
	 * Wraps the raw reader and writer with the SSO header hooks before any debugger does, so the
	 * debugger wraps the hooked streams from outside. The base class must already have created
	 * reader and writer.
	 */
	@Override
	protected void initDebugger()
	{
		if (reader == null || writer == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        writer = new MaaiiSSOStream.HeaderWriter(writer, ssoHeaderSource);
        reader = new MaaiiSSOStream.HeaderReader(reader, ssoHeaderListener);
        // If debugging is enabled, the reader and writer are wrapped by the debugger.
        if (config.isDebuggerEnabled())
        {
            if (debugger == null)
            {
                Class<?> debuggerClass = null;
                try
                {
                    debuggerClass = MaaiiAndroidDebugger.class;
                } catch (Exception e)
                {
                    try
                    {
                        debuggerClass = AndroidDebugger.class;
                    } catch (Exception ex)
                    {
                        try
                        {
                            debuggerClass = ConsoleDebugger.class;
                        } catch (Exception exx)
                        {
                            exx.printStackTrace();
                        }
                    }
                }
                
                Constructor<?> constructor = null;
                try
                {
                    constructor = debuggerClass.getConstructor(
                            XMPPConnection.class, Writer.class, Reader.class);
                    debugger = (SmackDebugger) constructor.newInstance(this, writer, reader);
                    
                    // Only this debugger type receives the slim map.
                    if(debugger instanceof MaaiiAndroidDebugger)
                    {
                    	((MaaiiAndroidDebugger)debugger).setSlimMap(slimXMPPMap);
                    }
                    
                    reader = debugger.getReader();
                    writer = debugger.newConnectionWriter(writer);
                } catch (Exception e)
                {
                    throw new IllegalArgumentException("Can't initialize the configured debugger!", e);
                }
            } else
            {
                reader = debugger.newConnectionReader(reader);
                writer = debugger.newConnectionWriter(writer);
            }
        }
	}
	
	/**
	 * Does not call the base binding; this override only returns null.
	 */
	@Override
	protected String bindResourceAndEstablishSession(String resource)
			throws XMPPException.XMPPErrorException, SmackException.ResourceBindingNotOfferedException,
			SmackException.NoResponseException, SmackException.NotConnectedException
	{
		return null;
	}
	
	/**
	 * After the stream is up, the server's answer to the SSO header goes to the SSO listener. A header
	 * without an SSO result (or SSO off) counts as the SSO timeout: SASL login follows, and the
	 * server's SSO result on the restarted stream then reports the login.
	 */
	@Override
	protected void connectInternal() throws SmackException, java.io.IOException, XMPPException
	{
		// Per-connect state is cleared before the stream opens, so a header from an earlier
		// connect is neither skipped nor reused.
		ssoHeaderSent = false;
		ssoReply = null;
		awaitingSSOReply = true;
		super.connectInternal();
		// Cleared once the stream is up, so any SSO header that arrives later is dispatched as it
		// comes.
		awaitingSSOReply = false;
		if (isConnected() && !isAuthenticated())
		{
			// A reply captured while SSO was off is ignored and handled like no reply.
			final ElvavoSSOPacket reply = ssoEnabled ? ssoReply : null;
			if (reply != null)
			{
				processPacket(reply);
			}
			else
			{
				// With no reply, handleSSOResult(null) is queued through schedule with no delay
				// instead of being called inline; null is the timeout case that starts the SASL
				// login.
				schedule(new Runnable() {
					@Override
					public void run()
					{
						handleSSOResult(null);
					}
				}, 0, TimeUnit.MILLISECONDS);
			}
		}
	}

	private final MaaiiSSOStream.HeaderSource ssoHeaderSource = new MaaiiSSOStream.HeaderSource()
	{
		@Override
		public String openingHeader()
		{
			// The header is offered only once per connect and never once authenticated, so a
			// restarted stream gets no SSO header from here.
			if (!ssoEnabled || ssoHeaderSent || isAuthenticated())
			{
				return null;
			}
			// Marked before the header is built, so a second stream opening in the same connect
			// gets null.
			ssoHeaderSent = true;
			MaaiiConnectionConfiguration config = getConfiguration();
			// No id is set, so the header carries no id attribute, and the version stays
			// DEFAULT_VERSION.
			ElvavoSSOPacket header = new ElvavoSSOPacket();
			header.setTo(config.getServiceName());
			header.setFrom(config.getJID());
			// Only the language part of the default locale is sent, for example en for en_US.
			header.setLang(Locale.getDefault().getLanguage());
			header.setAppKey(config.getAppKey());
			header.setToken(config.getToken());
			header.setVerifyCapabilities(config.getVerifyCapabilities());
			header.setVerifyExpires(config.getVerifyExpires());
			header.setVerifyCapsig(config.getVerifyCapsig());
			header.setVerifyNonce(config.getVerifyNonce());
			header.setVerifySig(config.getVerifySig());
			return header.toXML();
		}
	};

	private final MaaiiSSOStream.HeaderListener ssoHeaderListener = new MaaiiSSOStream.HeaderListener()
	{
		@Override
		public void onStreamHeader(Map<String, String> attributes)
		{
			// Headers without sso:result, such as a plain stream header, are ignored and do not
			// end the wait in connectInternal.
			if (!attributes.containsKey("sso:result"))
			{
				return;
			}
			ElvavoSSOPacket packet = new ElvavoSSOPacket();
			packet.setId(attributes.get("id"));
			packet.setFrom(attributes.get("from"));
			packet.setResult(attributes.get("sso:result"));
			packet.setToken(attributes.get("sso:token"));
			// The prefixed attribute wins. With both sso:time and time present, sso:time is used;
			// with neither, the time is null.
			packet.setTime(attributes.containsKey("sso:time") ? attributes.get("sso:time") : attributes.get("time"));
			packet.setErrorMsg(attributes.containsKey("sso:error") ? attributes.get("sso:error") : attributes.get("error"));
			// During connect() the answer waits until the stream is up; later ones (the stream
			// restarted after SASL) go to the listener at once.
			if (awaitingSSOReply)
			{
				// Only the first reply is held back; a second one in the same connect is
				// dispatched at once.
				awaitingSSOReply = false;
				ssoReply = packet;
			}
			else
			{
				processPacket(packet);
			}
		}

		@Override
		public void onRead()
		{
			// Records the read time that isConnectionLost compares against.
			lastReadTime.set(SystemClock.elapsedRealtime());
		}
	};

    public void setSSOAuthenticationListener(ElvavoXMPPTCPConnectionListener listener) 
    {
    	this.ssoListener = listener;
	}
    
    public void setUserPresenceSyncListener(ElvavoUserPresenceSyncListener listener) 
    {
		presenceSyncListener = listener;
	}
	
	/**
	 * Limits SASL to DIGEST-MD5, the name registered in the static block.
	 */
	private void configureSASLMethods()
	{
		Collection<String> saslMethods = new ArrayList<String>();
		saslMethods.add(SASL_MECHANISM_DIGEST_MD5);
		getSASLAuthentication().setAvailableSASLMethods(saslMethods);
	}
	
	private void markAuthenticated()
	{
		// Sets the inherited flag directly, since SSO success involves no SASL exchange; the
		// debugger is then told the configured JID.
		authenticated = true;
	    if (config.isDebuggerEnabled() && debugger != null)
	    {
	    	debugger.userHasLogged(getConfiguration().getJID());
        }
	}
	
	boolean isSSOEnabled()
	{
		return ssoEnabled;
	}
	
	public void setSSOEnabled(boolean sso)
	{
		ssoEnabled = sso;
	}
	
	/**
	 * True when more than offset milliseconds of elapsed realtime have passed since the last read.
	 * Example: a last read at 100000 and now at 131000 with offset 30000 gives 31000 > 30000, so
	 * true; a gap of exactly 30000 gives false.
	 */
	public boolean isConnectionLost(long offset)
	{
		return SystemClock.elapsedRealtime() - lastReadTime.get() > offset;
	}

	MaaiiSlimXMPPMap getSlimXMPPMap()
	{
		return slimXMPPMap;
	}
	
	private void addSASLFailureListener()
	{
		if (saslFailureListener == null)
		{
			saslFailureListener = new PacketListener()
			{
				@Override
				public void processPacket(Packet packet)
				{
					handleSASLResult(packet);
				}
			};
		}

		// Success packets are matched too but are only logged; only failures are reported to the
		// SSO listener.
		PacketTypeFilter failureFilter = new PacketTypeFilter(SASLMechanism.SASLFailure.class);
		PacketTypeFilter successFilter = new PacketTypeFilter(SASLMechanism.Success.class);
		OrFilter errorFilter = new OrFilter(failureFilter, successFilter);
		addPacketListener(saslFailureListener, errorFilter);
	}
	
	private void handleSASLResult(Packet packet)
	{
		if (packet instanceof SASLMechanism.SASLFailure)
		{
			SASLMechanism.SASLFailure failure = (SASLMechanism.SASLFailure) packet;
			logDebug("failed to connect with error:" + failure.getSASLErrorString());
			notifyAuthenticationFailed(new ElvavoSASLErrorException(SASL_MECHANISM_DIGEST_MD5, failure));

		}
		else if (packet instanceof SASLMechanism.Success)
		{
			logDebug("success to connect:" + packet.toXML());
		}
		else
		{
			// Any other packet type is reported to the listener as a timeout.
			logDebug("SASL connecting failed by timeout, notify result");
			notifyAuthenticationFailed(new SocketTimeoutException("SASLMechanism.Failure condition:TIMEOUT"));
		}
	}
	
	private void addSSOPacketListener()
	{
		if (ssoPacketListener == null)
		{
			ssoPacketListener = new PacketListener()
			{
				@Override
				public void processPacket(Packet packet)
				{
					handleSSOResult(packet);
				}
			};
		}

		PacketTypeFilter packetFilter = new PacketTypeFilter(ElvavoSSOPacket.class);
		addPacketListener(ssoPacketListener, packetFilter);
	}
	
	/**
	 * Dispatches on the SSO result. Null (no reply) and auth_required lead to SASL login with the
	 * configured credentials. Success marks the connection authenticated and reports the token.
	 * Error reports a failure. Unknown matches no branch, so no listener is called.
	 */
	private void handleSSOResult(Packet packet)
	{
		ElvavoSSOPacket ssoPacket = (ElvavoSSOPacket) packet;
		ElvavoSSOPacket.SSOResult result = ssoPacket == null ? null : ssoPacket.checkResult();
		
		if (result == null || result == ElvavoSSOPacket.SSOResult.auth_required)
		{
			if (result == null)
			{
				logInfo("sso connect failed as timeout, start sasl connecting");
			}
			else if (shouldFallBackToSASL(ssoPacket))
			{
				logInfo("sso connect failed as token expired, start sasl connection");
			}
			else
			{
				// An auth_required whose error text mentions a device ends here with a failure
				// instead of a SASL attempt.
				notifyAuthenticationFailed(new ElvavoSASLErrorException(SASL_MECHANISM_DIGEST_MD5, ssoPacket));
				return;
			}
			
			// SSO AUTHENTICATION REQUIRED, switch to SASL connecting
			try
			{
				String userJID = getConfiguration().getUsername();
				String userPsw = getConfiguration().getPassword();
				String resource = getConfiguration().getResource();
				
				// Missing credentials are reported to the listener as a NullPointerException
				// rather than thrown, and the message masks the password.
				if (userJID != null && userPsw != null && resource != null) {
					login(userJID, userPsw, resource);
				} else {
					String message = "SSO auth_required, cannot start SASL, username:" + userJID + " resource:" + resource + " password:" + (userPsw == null ? "null" : "***");
					logInfo(message);
					notifyAuthenticationFailed(new NullPointerException(message));

				}
			}
			catch(Exception e)
			{
				// A failed login disconnects before the listener is told.
				logError(e.getMessage(), e);
				try
				{
					disconnect();
				}
				catch (SmackException.NotConnectedException e1)
				{
					logError("Error on disconnect", e1);
				}
				notifyAuthenticationFailed(e);
			}
		}
		else if (result == ElvavoSSOPacket.SSOResult.success)
		{
			// SSO AUTHENTICATION SUCCESS
			String token = ssoPacket.getToken();
			logDebug("New sso token:" + token);
			// Marked before notifying, so the listener sees an authenticated connection.
			markAuthenticated();
			
			notifySSOAuthenticated(token, ssoPacket.getTime());
		}
		else if (result == ElvavoSSOPacket.SSOResult.error)
		{
			notifyAuthenticationFailed(new ElvavoSASLErrorException(SASL_MECHANISM_DIGEST_MD5, ssoPacket));
		}
	}
	
	/**
	 * Returns false when the error message mentions the device, in which case SASL is not tried.
	 */
	private boolean shouldFallBackToSASL(ElvavoSSOPacket packet)
	{
		String errorMsg = packet.getErrorMsg();
		// Locale.ROOT keeps lower-casing independent of the default locale. For example, "Device
		// limit" becomes "device limit" and blocks the fallback, while null or "token expired"
		// allows it.
		return errorMsg == null || !errorMsg.toLowerCase(Locale.ROOT).contains("device");
	}
	
	private void notifySSOAuthenticated(String ssoToken, String time)
	{
		if(ssoListener != null)
		{
			ssoListener.onSSOAuthenticated(this, ssoToken, time);
		}
	}
	
	private void notifyAuthenticationFailed(Exception e)
	{
		if(ssoListener != null)
		{
			ssoListener.onAuthenticationFailed(this, e);
		}
	}
	
	private void logDebug(String message)
	{
		if(config.isDebuggerEnabled())
		{
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Info messages go through logError, so they are written at error level, and only when the
	 * debugger is enabled.
	 */
	private void logInfo(String message) {
		logError(message, null);
	}

	private void logError(String message, Exception e) {
		if (config.isDebuggerEnabled()) {
			if (message != null) {
				Log.e(TAG, message);
			}
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * False when no presence listener is set.
	 */
	public boolean isPresenceAvailable() {
		return presenceSyncListener != null && presenceSyncListener.isPresenceAvailable();
	}

	public void notifyPresenceUpdated(boolean available) {
		if (presenceSyncListener != null) {
			presenceSyncListener.onPresenceUpdated(available);
		}
	}

    /**
     * Receives the SSO outcome; lastSignOnTime is the time taken from the reply header and may be
     * null.
     */
    public interface ElvavoXMPPTCPConnectionListener
    {
    	void onSSOAuthenticated(ElvavoXMPPTCPConnection connection, String ssoToken, String lastSignOnTime);
    	void onAuthenticationFailed(ElvavoXMPPTCPConnection connection, Exception error);
    }

	public interface ElvavoUserPresenceSyncListener {
		boolean isPresenceAvailable();
		void onPresenceUpdated(boolean available);
	}
}
