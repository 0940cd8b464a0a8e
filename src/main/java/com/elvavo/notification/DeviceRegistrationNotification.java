/*
 * Turns a device-registration push into a device record: getDevice copies the flat attributes into
 * a new MUMSDevice on every call, and genMessageBody serialises that record to JSON with the
 * injected mapper, so the body always reflects the current attributes. The message is typed as
 * JSON.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.MUMSDevice;

import javax.annotation.Nonnull;

public class DeviceRegistrationNotification extends DefaultNotificationWrapper {

	private static final String KEY_DEVICE_IDENTIFIER = "deviceIdentifier";
	private static final String KEY_APPLICATION_IDENTIFIER = "applicationIdentifier";
	private static final String KEY_DEVICE_MODEL = "deviceModel";
	private static final String KEY_OS_VERSION = "osVersion";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_WEB_BROWSER = "webBrowser";
	private static final String KEY_IP = "ip";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_CITY = "city";
	private static final String KEY_REGISTRATION_TIMESTAMP = "registrationTimestamp";

	private static final String TAG = DeviceRegistrationNotification.class.getSimpleName();
	/**
	 * Used only by genMessageBody; supplied by a constructor.
	 */
	private ObjectMapper mapper;

	public DeviceRegistrationNotification(@Nonnull DefaultElvavoNotification notification) {
		this(notification, ElvavoJson.objectMapperWithNonNull());
	}

	/**
	 * Package-private so a different mapper can be supplied; the public constructor uses
	 * ElvavoJson.objectMapperWithNonNull().
	 */
	DeviceRegistrationNotification(@Nonnull DefaultElvavoNotification notification,
								   @Nonnull ObjectMapper mapper) {
		super(notification);
		this.mapper = mapper;
	}

	public MUMSDevice getDevice() {
		// A fresh object is built per call, so changes made to it do not write back to the
		// notification.
		MUMSDevice device = new MUMSDevice();

		// Each field is null when its attribute is absent; no fallback keys are used.
		device.setId(notification.getAttribute(KEY_DEVICE_IDENTIFIER, null));
		device.setApplicationIdentifier(notification.getAttribute(KEY_APPLICATION_IDENTIFIER, null));
		device.setOs_version(notification.getAttribute(KEY_OS_VERSION, null));
		device.setDevice_model(notification.getAttribute(KEY_DEVICE_MODEL, null));
		device.setPlatform(notification.getAttribute(KEY_PLATFORM, null));
		device.setIp(notification.getAttribute(KEY_IP, null));
		device.setWeb_browser(notification.getAttribute(KEY_WEB_BROWSER, null));
		device.setCountry(notification.getAttribute(KEY_COUNTRY, null));
		device.setCity(notification.getAttribute(KEY_CITY, null));

		// The registration timestamp is stored as the last-seen time; 0 when missing or not a
		// valid long.
		long time = notification.getLongAttribute(KEY_REGISTRATION_TIMESTAMP, null, 0);
		device.setLast_seen_timestamp(time);

		return device;
	}

	@Override
	public String genMessageBody() {
		String body = null;
		try {
			// On a serialisation error the failure is logged and null is returned.
			body = mapper.writeValueAsString(getDevice());
		} catch (JsonProcessingException e) {
			Log.e(TAG, "Failed to gen message body", e);
		}
		return body;
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.json;
	}
}
