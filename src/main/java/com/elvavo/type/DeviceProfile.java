/*
 * Wraps a string-to-string map of device media settings and reads typed values from it, turning
 * missing or unparsable entries into fixed defaults instead of exceptions. The constants name the
 * keys callers look up, and the map is stored as given without copying, so later changes to it
 * show through.
 */
package com.elvavo.type;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

import java.util.Map;

public class DeviceProfile {

	public static final String KEY_VIDEO_FRAMERATE = "com.elvavo.device.android.video.framerate";
	public static final String KEY_VIDEO_HEIGHT = "com.elvavo.device.android.video.height";
	public static final String KEY_VIDEO_WIDTH = "com.elvavo.device.android.video.width";
	public static final String KEY_VIDEO_ENCODING_BITRATE = "com.elvavo.device.android.video.encoding.bitrate";
	public static final String KEY_VIDEO_USE_NATIVE_CAMERA = "com.elvavo.device.android.video.useNativeCamera";
	public static final String KEY_VIDEO_AUDIO_ENCODER = "com.elvavo.device.android.video.audio.encoder";
	public static final String KEY_VIDEO_ENCODER = "com.elvavo.device.android.video.encoder";
	public static final String KEY_VIDEO_AUDIO_BITRATE = "com.elvavo.device.android.video.audio.bitrate";
	public static final String KEY_VIDEO_AUDIO_SAMPLERATE = "com.elvavo.device.android.video.audio.samplerate";
	public static final String KEY_VIDEO_OUTPUTFORMAT = "com.elvavo.device.android.video.outputformat";
	public static final String KEY_CAMERA_HINT = "com.elvavo.device.android.video.supports_hint";
	public static final String KEY_CAMERA_ORIENTATION = "com.elvavo.device.android.camera.orientation";
	public static final String KEY_AUDIO_ENCODING_BITRATE = "com.elvavo.device.android.audio.encoding.bitrate";
	public static final String KEY_AUDIO_SAMPLE_BITRATE = "com.elvavo.device.android.audio.sample.bitrate";
	public static final String KEY_AUDIO_SOURCE = "com.elvavo.device.android.audio.source";

	private final Map<String, String> profile;

	public DeviceProfile(Map<String, String> profileMap) {
		// A null map is rejected here, so later lookups can assume profile is non-null.
		Preconditions.checkNotNull(profileMap);
		this.profile = profileMap;
	}

	/**
	 * Returns -1 when the key is absent or its value is not a valid integer, e.g. "30" gives 30
	 * but "abc" logs NumberFormatException and gives -1.
	 */
	public int getInt(String key) {
		try {
			if (profile.containsKey(key)) {
				return Integer.valueOf(profile.get(key));
			}
		} catch (Exception e) {
			Log.d("DeviceProfile.getInt(key:" + key + ") exception-"
					+ e.getClass().getSimpleName());
		}
		return -1;
	}

	/**
	 * Boolean.valueOf is true only for "true" ignoring case, so any other value, including "yes",
	 * reads as false, as does an absent key.
	 */
	public boolean getBoolean(String key) {
		try {
			if (profile.containsKey(key)) {
				return Boolean.valueOf(profile.get(key));
			}
		} catch (Exception e) {
			Log.d("DeviceProfile.getBoolean(key:" + key + ") exception-"
					+ e.getClass().getSimpleName());
		}
		return false;
	}

	public boolean containKey(String key) {
		return profile.containsKey(key);
	}
	
	/**
	 * Raw value, or null when the key is absent.
	 */
	public String get(String key) {
		return profile.get(key);
	}
}
