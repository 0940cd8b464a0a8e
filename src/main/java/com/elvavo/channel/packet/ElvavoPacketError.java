package com.elvavo.channel.packet;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.ElvavoManagementError;
import com.elvavo.type.ElvavoError;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Adds a ElvavoError code and a domain to XMPPError. The domain is Connect for errors built locally
 * and XMPP for wrapped ones.
 */
public class ElvavoPacketError extends XMPPError {

    public static final String ERROR_DOMAIN_CONNECT = "Connect";
    public static final String ERROR_DOMAIN_XMPP = "XMPP";

    private String domain = ERROR_DOMAIN_CONNECT;
    private ElvavoError elvavoError = ElvavoError.UNKNOWN;

    public ElvavoPacketError(ElvavoError errorCode) {
        // Locally built errors are always CANCEL with no condition. The code and name also go into
        // a management-error extension.
        super(XMPPError.Type.CANCEL, null, errorCode.getDescription(), null);

        this.elvavoError = errorCode;
        ElvavoManagementError mgmtError = new ElvavoManagementError();
        mgmtError.setCode(errorCode.code());
        mgmtError.setName(errorCode.name());
        this.addExtension(mgmtError);

        domain = ERROR_DOMAIN_CONNECT;
    }

    /**
     * elvavoError stays UNKNOWN unless the copied extensions include a management-error element
     * parsed as ElvavoManagementError.
     */
    public ElvavoPacketError(XMPPError xmppError) {
        super(xmppError.getType(), xmppError.getCondition(), xmppError.getMessage(), xmppError.getExtensions());

        domain = ERROR_DOMAIN_XMPP;
        ElvavoManagementError elvavoError = getManagementError();
        if (elvavoError != null) {
            this.elvavoError = ElvavoError.fromCode(elvavoError.getCode());

            Log.d("ElvavoManagementError: " + elvavoError.getName() + " - " + elvavoError.getCode());
        }
    }

    /**
     * Gives UNKNOWN's code when no code was mapped.
     */
    public int getCode() {
        return this.getElvavoError().code();
    }

    @Nonnull
    public ElvavoError getElvavoError() {
        return elvavoError;
    }

    /**
     * Prefers the ElvavoError description. The XMPP message text is used only when the error is
     * UNKNOWN.
     */
    @Override
    public String getMessage() {
        ElvavoError error = getElvavoError();
        return (ElvavoError.UNKNOWN != error) ? error.getDescription() : super.getMessage();
    }

    public String getDomain() {
        return domain;
    }

    private ElvavoManagementError getManagementError() {
        PacketExtension error = this.getExtension("management-error", "jabber:iq:elvavo:management");

        return (error instanceof ElvavoManagementError) ? (ElvavoManagementError) error : null;
    }
}
