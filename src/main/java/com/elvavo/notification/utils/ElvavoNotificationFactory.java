/*
 * Turns a push payload into a typed notification object. The Bundle overload reads the type string
 * and copies every non-null entry onto a DefaultElvavoNotification as a string attribute, then
 * passes it to the second overload. That overload switches on the parsed notification type and
 * wraps the raw notification in the matching subclass. Either overload can return null when no
 * type is available, so callers must handle a null result.
 */
package com.elvavo.notification.utils;

import android.os.Bundle;

import com.elvavo.Log;
import com.elvavo.notification.AssetNotification;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.ConferenceCallNotification;
import com.elvavo.notification.DefaultElvavoNotification;
import com.elvavo.notification.DeviceRegistrationNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.EphemeralNotification;
import com.elvavo.notification.FileMessageNotification;
import com.elvavo.notification.GiftReceivedNotification;
import com.elvavo.notification.GiftSentNotification;
import com.elvavo.notification.GroupPersonalPropertiesNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.NewJoinerNotification;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.notification.PromotionalWelcomeNotification;
import com.elvavo.notification.ReceiptNotification;
import com.elvavo.notification.SyncAddressBookNotification;
import com.elvavo.notification.TextMessageNotification;
import com.elvavo.notification.UserActionNotification;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds typed Elvavo notifications from push payloads, choosing the subclass by notification type.
 */
public class ElvavoNotificationFactory {

    private final static String TAG = ElvavoNotificationFactory.class.getSimpleName();
    /**
     * The long key is looked up first, and the short key is used only as its fallback.
     */
    private static final String TYPE_KEY = "type";
    private static final String SHORT_TYPE_KEY = "t";

    public static ElvavoNotification newNotification(@Nonnull Bundle data) {
        // Bundle.getString with a default returns the default only when the key is missing or maps
        // to null, so "type" wins when both keys are present. For example, {"t":"x"} yields "x",
        // and a bundle with neither key yields null.
        String nType = data.getString(TYPE_KEY, data.getString(SHORT_TYPE_KEY));

        // Without a type string no subclass can be chosen, so the payload is dropped here after
        // logging.
        if (nType == null) {
            Log.e(TAG, "Type not found in bundle, cannot create elvavo notification!");
            return null;
        }

        // The type is set before the attributes are copied, and the loop below also copies the
        // "type" or "t" entry itself as an ordinary attribute.
        DefaultElvavoNotification notification = new DefaultElvavoNotification();
        notification.setType(nType);

        for (String key : data.keySet()) {
            // Values are stringified with toString, so non-string extras such as an Integer 5 are
            // stored as "5". Entries whose value is null are skipped and leave no attribute
            // behind.
            Object value = data.get(key);

            if (value != null)
                notification.setAttribute(key, value.toString());
        }

        // Every bundle that has a type string ends up in the switch overload, so both entry points
        // share one mapping.
        return newNotification(notification);
    }

    @Nullable
    public static ElvavoNotification newNotification(@Nonnull DefaultElvavoNotification rawNotification) {
        // Starts as the raw notification, so a type with no case below comes back as the generic
        // DefaultElvavoNotification.
        ElvavoNotification notification = rawNotification;
        // The switch below would throw a NullPointerException on a null enum. A type that resolves
        // to null therefore returns null here, unlike a resolved but unmapped type, which reaches
        // the default branch.
        ElvavoPushNotificationType type = rawNotification.getNotificationType();

        if (type == null) {
            return null;
        }

        // Each case group passes the same raw notification to one subclass constructor. Plain,
        // Social and Echo variants of a message kind share a wrapper, so adding an enum value
        // means adding it to the right group.
        switch (type) {
            case IncomingMessage:
            case IncomingMessageSocial:
            case EchoText:
                notification = new TextMessageNotification(rawNotification);
                break;
            case IncomingFile:
            case IncomingFileSocial:
            case IncomingImage:
            case IncomingImageSocial:
            case IncomingAudio:
            case IncomingAudioSocial:
            case IncomingVideo:
            case IncomingVideoSocial:
            case EchoFile:
                notification = new FileMessageNotification(rawNotification);
                break;
            case MissedCall:
            case MissedCallSocial:
            case AnsweredCall:
            case AnsweredCallSocial:
            case CallTerminated:
            case IncomingCall:
            case IncomingCallSocial:
                notification = new CallNotification(rawNotification);
                break;
            case MissedConferenceCall:
            case TerminatedConferenceCall:
                notification = new ConferenceCallNotification(rawNotification);
                break;
            case IncomingEphemeral:
            case IncomingEphemeralSocial:
            case EchoEphemeral:
                notification = new EphemeralNotification(rawNotification);
                break;
            case IncomingSticker:
            case IncomingStickerSocial:
            case IncomingAnimation:
            case IncomingAnimationSocial:
            case IncomingVoiceSticker:
            case IncomingOnlineVideo:
            case IncomingOnlineVideoSocial:
            case IncomingOnlineAudio:
            case IncomingOnlineAudioSocial:
                notification = new AssetNotification(rawNotification);
                break;
            case DeviceRegistration:
                notification = new DeviceRegistrationNotification(rawNotification);
                break;
            case EarnCreditUpdate:
                notification = new EarnCreditUpdateNotification(rawNotification);
                break;
            case NewJoiner:
                notification = new NewJoinerNotification(rawNotification);
                break;
            case EchoDisplayedReceipt:
                notification = new ReceiptNotification(rawNotification);
                break;
            case ProfileUpdate:
                notification = new ProfileUpdateNotification(rawNotification);
                break;
            case BalanceInfo:
                notification = new BalanceInfoNotification(rawNotification);
                break;
            case SyncAddressBook:
                notification = new SyncAddressBookNotification(rawNotification);
                break;
            case UserProfileUpdated:
            case UserPreferencesUpdated:
                notification = new UserActionNotification(rawNotification);
                break;
            case GroupPersonalPropertiesUpdated:
                notification = new GroupPersonalPropertiesNotification(rawNotification);
                break;
            case PromotionalWelcome:
                notification = new PromotionalWelcomeNotification(rawNotification);
                break;
            case GiftReceived:
                notification = new GiftReceivedNotification(rawNotification);
                break;
            case GiftSent:
                notification = new GiftSentNotification((rawNotification));
                break;
            default:
                // The raw type string is logged rather than the enum value. The notification stays
                // the generic raw one, so the caller still gets a usable object.
                Log.w(TAG, "No predefined push notification type: " + rawNotification.getType());
                break;
        }

        // The result is either the matched wrapper or the unchanged rawNotification. It is never
        // null on this path.
        return notification;
    }
}
