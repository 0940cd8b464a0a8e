// Stand-in for the phone the app runs on, under Robolectric: what a device has (an Android ID, a ready SIM and a
// network operator, the install-time permissions, an address book, a fingerprint sensor with an enrolled finger
// and a secure lock screen, an accelerometer, playable bundled sounds, the apps a phone comes with, a clock that has
// run for hours; the microphone, the WebView capture and the fingerprint sensor's checks are
// shadows beside this class) and what a device does (an SMS or a push arrives, the network goes off, the phone is
// shaken, a location fix comes, a call rings, a finger touches the sensor, a code is held before the camera). The
// start command (AppConsole) installs it before the launcher activity is built and drives its events from console
// lines; tests may do the same. Each event is delivered on the main thread, which then runs what it posted.
package com.ellanix.tng.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Device {

    public static final String ANDROID_ID = "5a7e1c0d2b9f4e63";
    public static final String OPERATOR = "45400";
    public static final String OPERATOR_NAME = "Stand-in Mobile";
    public static final String COUNTRY_ISO = "hk";
    /** The shake's acceleration along x, in m/s² (with gravity on y): a brisk shake of the hand. */
    private static final float SHAKE = 30f;

    /** The platform's dangerous permissions (Android 6 to 15) and the special ones the user grants in the settings. */
    private static final List<String> USER_GRANTED = Arrays.asList("READ_CALENDAR", "WRITE_CALENDAR", "CAMERA",
            "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
            "ACCESS_BACKGROUND_LOCATION", "ACCESS_MEDIA_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE",
            "READ_PHONE_NUMBERS", "CALL_PHONE", "ANSWER_PHONE_CALLS", "READ_CALL_LOG", "WRITE_CALL_LOG",
            "ADD_VOICEMAIL", "USE_SIP", "PROCESS_OUTGOING_CALLS", "BODY_SENSORS", "ACTIVITY_RECOGNITION", "SEND_SMS",
            "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE",
            "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO", "POST_NOTIFICATIONS",
            "NEARBY_WIFI_DEVICES", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "UWB_RANGING",
            "SYSTEM_ALERT_WINDOW", "WRITE_SETTINGS", "REQUEST_INSTALL_PACKAGES", "MANAGE_EXTERNAL_STORAGE");

    private static Application app;
    private static NetworkInfo onlineNetwork;

    private Device() {
    }

    /**
     * Makes the Robolectric device a phone with the app installed: Android ID, a ready SIM and its operator, the
     * manifest's install-time permissions, an address book, a fingerprint sensor with an enrolled finger and a secure
     * lock screen, an accelerometer, location providers, the app's bundled sounds, the apps a phone comes with and a
     * clock that has run for hours. Call before the app's activity.
     */
    public static void install(Application application) {
        app = application;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(OPERATOR);
        shadowOf(tm).setSimOperatorName(OPERATOR_NAME);
        shadowOf(tm).setNetworkOperator(OPERATOR);
        shadowOf(tm).setNetworkOperatorName(OPERATOR_NAME);
        shadowOf(tm).setSimCountryIso(COUNTRY_ISO);
        shadowOf(tm).setNetworkCountryIso(COUNTRY_ISO);
        grantInstallTimePermissions();

        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        registerSounds();
        installApps();
        // the phone has been on for hours (asleep most of the time): the clock that stamps sensor events is well on
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(3));
    }

    /**
     * The apps a phone comes with, for what this app asks of others: a browser, the dialer and the call service, the
     * settings, a calendar, the contacts, a camera, a gallery with its video player, the share sheet with a share
     * target, and the permission dialog. Each activity has the intent filter its app declares (actions, the default
     * category, data schemes and types); with the host's check on, an intent that no filter matches finds no app.
     */
    private static void installApps() {
        String[] view = {Intent.ACTION_VIEW};
        String[] edit = {Intent.ACTION_EDIT, Intent.ACTION_INSERT};
        installApp("com.android.chrome/com.google.android.apps.chrome.Main", view, "http https", null, Intent.CATEGORY_BROWSABLE);
        installApp("com.android.dialer/.DialtactsActivity", new String[]{Intent.ACTION_DIAL, Intent.ACTION_VIEW}, "tel", null);
        installApp("com.android.server.telecom/.components.UserCallActivity", new String[]{Intent.ACTION_CALL}, "tel", null);
        installApp("com.android.settings/.Settings", new String[]{Settings.ACTION_SETTINGS}, null, null);
        installApp("com.android.settings/.applications.InstalledAppDetails",
                new String[]{Settings.ACTION_APPLICATION_DETAILS_SETTINGS}, "package", null);
        installApp("com.android.calendar/.event.EditEventActivity", edit, null, "vnd.android.cursor.item/event");
        installApp("com.android.contacts/.activities.ContactEditorActivity", edit, null,
                "vnd.android.cursor.item/contact vnd.android.cursor.dir/contact vnd.android.cursor.dir/raw_contact");
        installApp("com.android.camera2/com.android.camera.CaptureActivity", new String[]{MediaStore.ACTION_IMAGE_CAPTURE}, null, null);
        installApp("com.android.camera2/com.android.camera.VideoCamera", new String[]{MediaStore.ACTION_VIDEO_CAPTURE}, null, null);
        installApp("com.android.gallery3d/.app.GalleryActivity", new String[]{Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT,
                Intent.ACTION_VIEW}, null, "image/* video/*", Intent.CATEGORY_OPENABLE);
        installApp("com.android.gallery3d/.app.MovieActivity", view, "http https content file", "video/*");
        installApp("com.android.intentresolver/.ChooserActivity", new String[]{Intent.ACTION_CHOOSER}, null, null);
        installApp("com.android.bluetooth/.opp.BluetoothOppLauncherActivity", new String[]{Intent.ACTION_SEND}, null, "*/*");
        installApp(app.getPackageManager().getPermissionControllerPackageName() + "/.permission.ui.GrantPermissionsActivity",
                new String[]{PackageManager.ACTION_REQUEST_PERMISSIONS}, null, null);
    }

    private static void installApp(String component, String[] actions, String schemes, String types, String... categories) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String category : categories) {
            filter.addCategory(category);
        }
        for (String scheme : schemes == null ? new String[0] : schemes.split(" ")) {
            filter.addDataScheme(scheme);
        }
        try {
            for (String type : types == null ? new String[0] : types.split(" ")) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        ComponentName name = ComponentName.unflattenFromString(component);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * What the package installer grants: every permission the manifest asks for except the platform's runtime
     * (dangerous) ones, left for the user, and the special ones granted in the system settings. Robolectric's package
     * manager knows the protection of the app's own permissions only; the platform's are named here.
     */
    private static void grantInstallTimePermissions() {
        PackageManager pm = app.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                boolean installTime;
                try {
                    int protection = pm.getPermissionInfo(permission, 0).getProtection();
                    installTime = protection == PermissionInfo.PROTECTION_NORMAL || protection == PermissionInfo.PROTECTION_SIGNATURE;
                } catch (PackageManager.NameNotFoundException platformPermission) {
                    installTime = !USER_GRANTED.contains(permission.replace("android.permission.", ""));
                }
                if (installTime) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's raw sounds, as the media framework reads them: a player made from the resource (MediaPlayer.create,
     * an android.resource URI) gets the sound's length.
     */
    private static void registerSounds() {
        try {
            for (Field field : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
                int id = field.getInt(null);
                try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(app.getResources().openRawResource(id)))) {
                    AudioFormat format = audio.getFormat();
                    ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000 / format.getFrameRate()), 0);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), sound);
                } catch (Resources.NotFoundException | IOException | UnsupportedAudioFileException notPlayable) {
                    // not a sound the platform decodes here (a JSON table)
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a contact to the phone's address book, as the Contacts app saves one. */
    public static void addContact(String name, String phoneNumber) {
        ContentResolver resolver = app.getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
        idle();
    }

    /** A finger on the fingerprint sensor: the enrolled one (good) or another (bad). Unheard while nothing listens. */
    public static void touchFingerprint(boolean good) {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        try {
            if (good) {
                fingerprints.authenticationSucceeds();
            } else {
                fingerprints.authenticationFails();
            }
        } catch (IllegalStateException noAuthentication) {
            // no app is asking for a finger: the sensor ignores the touch
        }
        idle();
    }

    /** An SMS arrives from a number, as the radio delivers it (SMS_RECEIVED with its PDUs). */
    public static void receiveSms(String from, String body) {
        // UCS-2 parts of at most 67 characters, joined by a concatenation header when there are several
        int parts = Math.max(1, (body.length() + 66) / 67);
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            String text = body.substring(i * 67, Math.min(body.length(), (i + 1) * 67));
            pdus[i] = deliverPdu(from, text, parts > 1 ? new byte[]{5, 0, 3, 42, (byte) parts, (byte) (i + 1)} : null);
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", SmsMessage.FORMAT_3GPP);
        app.sendOrderedBroadcast(sms, android.Manifest.permission.RECEIVE_SMS);
        idle();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with no SMSC, a UCS-2 body and an optional user data header. */
    private static byte[] deliverPdu(String from, String text, byte[] header) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC address
        pdu.write(header == null ? 0x04 : 0x44); // SMS-DELIVER, no more messages, [user data header]
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0); // protocol identifier
        pdu.write(0x08); // UCS-2
        Calendar now = Calendar.getInstance();
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write((header == null ? 0 : header.length) + ud.length);
        if (header != null) {
            pdu.write(header, 0, header.length);
        }
        pdu.write(ud, 0, ud.length);
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
    }

    /** The phone rings: an incoming call from a number (the telephony call state, as a phone would ring). */
    public static void ring(String fromNumber) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, fromNumber);
    }

    /** The network goes off (false) or on (true), with the connectivity broadcast (sticky, as a phone's is). */
    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (onlineNetwork == null) {
            onlineNetwork = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? onlineNetwork : null);
        shadowOf(cm).setDefaultNetworkActive(connected);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        if (onlineNetwork != null) {
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, onlineNetwork.getType());
        }
        app.sendStickyBroadcast(change);
        idle();
    }

    /** The phone is shaken: the accelerometer reports a sharp swing to its listeners. */
    public static void shake() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float[][] swing = {{SHAKE, SensorManager.GRAVITY_EARTH, 0f}, {-SHAKE, SensorManager.GRAVITY_EARTH, 0f}};
        for (float[] values : swing) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        idle();
    }

    /** A location fix arrives, from satellites and from the network alike. */
    public static void locationFix(double latitude, double longitude) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
        }
        idle();
    }

    /**
     * A push message arrives, as Play services delivers it: the GCM broadcast to the app's receiver, with the data
     * as extras; the service that the receiver starts in the app's package then handles it.
     */
    public static void push(Map<String, String> data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            message.putExtra(entry.getKey(), entry.getValue());
        }
        app.sendOrderedBroadcast(message, null);
        idle();
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null && started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
            shadowOf(app).getNextStartedService();
            runService(started);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /**
     * Shows an image to the QR scanner's camera on the activity's screen: the scanner's own decoder reads the frame
     * and, while it is decoding, hands the result to the app's callback. Answers the text decoded, or null when no
     * scanner is on the screen or the image holds no code it reads.
     */
    public static String showToScanner(Activity activity, File image) {
        BarcodeView scanner = find(activity.getWindow().getDecorView());
        if (scanner == null) {
            return null;
        }
        SourceData frame = cameraFrame(image);
        frame.setCropRect(new Rect(0, 0, frame.getDataWidth(), frame.getDataHeight()));
        Result decoded = scanner.getDecoderFactory().createDecoder(new HashMap<>()).decode(frame.createSource());
        if (decoded == null) {
            return null;
        }
        try {
            Field results = BarcodeView.class.getDeclaredField("resultHandler");
            results.setAccessible(true);
            Message.obtain((Handler) results.get(scanner), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                    new BarcodeResult(decoded, frame)).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return decoded.getText();
    }

    private static BarcodeView find(View view) {
        if (view instanceof BarcodeView && view.isShown()) {
            return (BarcodeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BarcodeView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The image as the camera's preview frame: NV21, its luminance plane from the pixels, neutral chroma. */
    private static SourceData cameraFrame(File image) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(image);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + image, e);
        }
        if (picture == null) {
            throw new IllegalArgumentException("not an image: " + image);
        }
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                nv21[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
            }
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return new SourceData(nv21, width, height, ImageFormat.NV21, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
