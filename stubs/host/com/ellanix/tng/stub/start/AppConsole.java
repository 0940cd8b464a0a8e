// The start command: runs the app here the way its Android host would, under Robolectric, beside the stand-in
// servers on 127.0.0.1, and lets a person act as the web page and as the device (no JavaScript runs here).
// Robolectric creates TNGApplication from the manifest, the device stand-in (Device) is installed, and the activity
// that the launcher intent names is launched. Then each input line is either "handlerName {json}", delivered through
// the JS bridge to the handler that the top page registered, or a device/host line (see HELP and README.md).
// After each step the host's part is played: the window is drawn, permission requests are put to the person (y/n)
// and answered through the platform's own result dispatch to the activity that asked, activities of the app's own
// package are launched and become the screen (their results go back when they finish), its services are created and
// started, intents for other apps are printed whole (one that no installed app takes fails), and so are the
// notifications that the app posts. Input comes from standard input, or from the file named by -Dinput=FILE;
// -Dconsole.wait=SECONDS sets how long a line waits for the page's reply (30 s). Run: see README.md.
package com.ellanix.tng.stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ellanix.tng.consumer.view.modern.call.CallPanelButton;
import com.ellanix.tng.stub.device.Device;
import com.ellanix.tng.stub.wallet.WalletServer;
import com.google.android.gms.analytics.Tracker;
import com.gzsll.jsbridge.WVJBWebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppConsole {

    static final String HELP = "Type: handlerName {json} | result ok FILE | result cancel | tap ID | type ID TEXT | back"
            + " | js NAME.METHOD ARG | background | foreground | network off|on | shake | location LAT LNG | sms FROM TEXT"
            + " | push {json} | notification ID | open URL | finger good|bad | contact NAME NUMBER | scan FILE | hold ID MS"
            + " | card NUMBER MM/YYYY FILE"
            + "   (empty line or end of input quits)";
    private static final List<String> DEVICE_LINES = Arrays.asList("result", "tap", "type", "back", "js", "background",
            "foreground", "network", "shake", "location", "sms", "push", "notification", "open", "finger", "contact", "scan",
            "hold", "card");
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("! " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox; its one method is the whole session. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String input = System.getProperty("input");
            BufferedReader in = new BufferedReader(input == null || input.isEmpty()
                    ? new InputStreamReader(System.in) : new FileReader(input));
            new AppConsole(System.out).session(in);
        }
    }

    /** An activity of the app on the screen stack, with the intent that started it and who waits for its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final PrintStream out;
    private final long replyWaitMs = Long.parseLong(System.getProperty("console.wait", "30")) * 1000;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private BufferedReader in;
    private Activity activity;
    /** How many of each page's messages from native code have been printed. */
    private final Map<WVJBWebView, Integer> messagesSeen = new WeakHashMap<>();
    private int toastsSeen;
    private int hitsSeen;
    private Dialog lastDialog;
    /** The permission requests not yet answered, in order, and the activity that made each (the platform knows it). */
    private final List<ShadowActivity.IntentForResult> permissionRequests = new ArrayList<>();
    private final Map<Intent, Activity> permissionRequesters = new IdentityHashMap<>();
    /** Whether the app is in the background (its top activity stopped by "background"). */
    private boolean inBackground;
    /** The notifications shown, by id, as last printed. */
    private final Map<Integer, Notification> notificationsSeen = new HashMap<>();
    /** The other app's activity that the app waits on for a result, and the activity that waits. */
    private Intent awaiting;
    private Activity awaitingActivity;
    /** The contact that the person saved in the Contacts app while the app waited on it (addContact). */
    private Uri savedContact;
    private final List<String> events = new ArrayList<>();

    public AppConsole(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-in servers and the app from its launcher intent, then serves the input lines. */
    void session(BufferedReader in) throws Exception {
        this.in = in;
        WalletServer wallet = WalletServer.start();
        out.println("wallet API stand-in at " + wallet.baseUrl());
        try {
            launch();
            printScreen();
            out.println(HELP);
            String line;
            while ((line = in.readLine()) != null && !line.trim().isEmpty()) {
                handleLine(line.trim());
            }
        } finally {
            wallet.stop();
        }
    }

    /** Installs the device and launches the activity that the manifest's launcher intent names, as the host does. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // only the device's installed apps take intents: one that none resolves throws ActivityNotFoundException
        shadowOf(app).checkActivities(true);
        // the activity manager knows which activity started each permission request
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    permissionRequesters.put(intent, (Activity) who);
                }
                return null;
            }
        });
        // a phone has a back camera (the PCI document camera opens it; Robolectric's takes empty pictures)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        screens.add(new Screen(controller, null, launcher, -1));
        activity = controller.get();
        step();
        return activity;
    }

    /** The permissions of the first request that the app made and that is not yet answered, or null. */
    public String askedPermissions() {
        return permissionRequests.isEmpty() ? null : Arrays.toString(permissionRequests.get(0).intent.getStringArrayExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    /** Whether the first pending request asks only for permissions the app holds: the system answers it without asking. */
    private boolean alreadyGranted() {
        for (String name : permissionRequests.get(0).intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers the first pending permission request as a person on a device would, through the platform's result
     * dispatch to the activity that made it, under its request code.
     */
    public void answerPermissions(boolean grant) {
        ShadowActivity.IntentForResult request = permissionRequests.remove(0);
        Activity requester = permissionRequesters.remove(request.intent);
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(requester.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent(REQUEST_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(requester).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        step();
    }

    /** One input line: a device/host line, or "handlerName {json}" that goes through the bridge as the page's call. */
    void handleLine(String line) {
        String[] words = line.split("\\s+", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        out.println("> " + line);
        step(); // what arrived meanwhile reaches the screen before the line acts
        try {
            if (!deviceLine(words, rest)) {
                pageLine(words[0], rest);
                return;
            }
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            out.println("< " + e + (cause == e ? "" : ", caused by " + cause));
        }
        step();
        printScreen();
    }

    /** The device's and host's lines; false when the line is a page call. */
    private boolean deviceLine(String[] w, String rest) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "result":
                giveResult("ok".equals(arg), w.length > 2 ? new File(w[2]) : null);
                return true;
            case "tap":
                View tapped = view(rest);
                out.println("< " + (!clickable(tapped).isEnabled() ? "not tapped: the view is disabled"
                        : tap(tapped) ? "tapped" : "tapped (nothing listens)"));
                return true;
            case "hold":
                int space = rest.lastIndexOf(' ');
                long ms = Long.parseLong(rest.substring(space + 1));
                out.println("< " + (hold(view(rest.substring(0, space).trim()), ms) ? "held " + ms + " ms" : "held (nothing listens)"));
                return true;
            case "type":
                ((TextView) view(arg)).setText(w.length > 2 ? w[2] : "");
                return true;
            case "back":
                activity.onBackPressed();
                return true;
            case "js":
                out.println("< " + callJavascriptInterface(arg, w.length > 2 ? w[2] : null));
                return true;
            case "background":
                top().controller.pause().stop();
                // the window manager stops the window: no layout until the app comes back (restart starts it again)
                WindowManagerGlobal.getInstance().setStoppedState(activity.getActivityToken(), true);
                inBackground = true;
                for (int i = 0; i < 5; i++) {
                    settle(); // the app stays in the background for a second
                }
                return true;
            case "foreground":
                top().controller.restart().resume();
                inBackground = false;
                return true;
            case "network":
                Device.setNetwork("on".equals(arg));
                return true;
            case "shake":
                Device.shake();
                return true;
            case "location":
                Device.locationFix(Double.parseDouble(arg), Double.parseDouble(w[2]));
                return true;
            case "sms":
                Device.receiveSms(arg, w.length > 2 ? w[2] : "");
                return true;
            case "push":
                JSONObject payload = new JSONObject(rest);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, payload.get(key).toString());
                }
                Device.push(data);
                return true;
            case "notification":
                tapNotification(Integer.parseInt(arg));
                return true;
            case "open":
                open(Uri.parse(rest));
                return true;
            case "finger":
                Device.touchFingerprint("good".equals(arg));
                return true;
            case "contact":
                // the number is the trailing run of digits, spaces, + - ( )
                Matcher contact = Pattern.compile("(.+?)\\s+(\\+?[0-9][0-9 ()-]*)").matcher(rest);
                if (!contact.matches()) {
                    throw new IllegalArgumentException("contact NAME NUMBER");
                }
                Device.addContact(contact.group(1), contact.group(2).trim());
                if (awaiting != null && ContactsContract.RawContacts.CONTENT_TYPE.equals(awaiting.getType())) {
                    savedContact = lastContact();
                }
                return true;
            case "scan":
                out.println("< scanner read: " + Device.showToScanner(activity, new File(rest)));
                return true;
            case "card":
                String[] card = rest.split("\\s+", 3);
                CardScanStandIn.showCard(activity, card[0], card[1], new File(card[2]));
                return true;
            default:
                return false;
        }
    }

    private void pageLine(String handler, String json) {
        Object data = null;
        if (!json.isEmpty()) {
            try {
                data = new JSONTokener(json).nextValue();
            } catch (Exception notJson) {
                // the page's message then is not JSON either: the bridge refuses it
                data = null;
                WVJBWebView webView = topWebView();
                try {
                    if (webView != null) {
                        webView.receiveFromPage("{\"handlerName\":" + JSONObject.quote(handler) + ",\"data\":" + json + "}");
                    }
                } catch (IllegalArgumentException refused) {
                    out.println("< bridge error: " + refused.getMessage());
                    printScreen();
                    return;
                }
            }
        }
        out.println("< " + call(handler, data));
        printScreen();
    }

    /** Calls a bridge handler of the top page and waits for its reply; null when none came. */
    public Object call(String handler, Object data) {
        WVJBWebView webView = topWebView();
        if (webView == null) {
            step();
            return "(no page with a JS bridge is on the screen)";
        }
        final AtomicReference<Object> reply = new AtomicReference<>();
        webView.callFromPage(handler, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object replyData) {
                reply.set(replyData == null ? JSONObject.NULL : replyData);
            }
        });
        long end = System.currentTimeMillis() + replyWaitMs;
        while (reply.get() == null && System.currentTimeMillis() < end && !deviceLineWaits()) {
            step();
        }
        step();
        if (reply.get() == null) {
            return System.currentTimeMillis() < end ? "(no reply yet: it comes as a native -> page message)"
                    : "(no reply within " + replyWaitMs / 1000 + " s)";
        }
        return reply.get();
    }

    /** Whether the next input line is already there and is one of the device's: the person acts without waiting. */
    private boolean deviceLineWaits() {
        try {
            if (in == null || !in.ready()) {
                return false;
            }
            in.mark(65536);
            String next = in.readLine();
            in.reset();
            return next != null && DEVICE_LINES.contains(next.trim().split("\\s+")[0]);
        } catch (IOException e) {
            return false;
        }
    }

    /** Lets the main looper run what background threads posted, for a short while, its clock going as time goes. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Plays the host's part once: runs the looper, draws the window, and serves what the app asked of the host. */
    public void step() {
        settle();
        boolean more = true;
        for (int round = 0; more && round < 20; round++) {
            draw();
            more = serveStartedActivities() | serveStartedServices() | closeFinishedScreens();
            more |= turnScreen();
            if (!permissionRequests.isEmpty() && in != null) {
                String answer = "y";
                if (!alreadyGranted()) {
                    out.println("The app asks for permissions " + askedPermissions() + ". Grant them? (y/n)");
                    try {
                        answer = in.readLine();
                    } catch (IOException e) {
                        answer = null;
                    }
                    out.println("> " + answer);
                }
                answerPermissions(answer != null && answer.trim().toLowerCase().startsWith("y"));
                more = true;
            }
            if (more) {
                settle();
            }
        }
    }

    /**
     * The screen turns to the orientation that the top activity asks for (setRequestedOrientation), with the
     * configuration change a phone makes: onConfigurationChanged where the activity handles it, else a new activity.
     */
    private boolean turnScreen() {
        int asked = activity.getRequestedOrientation();
        boolean land = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE).contains(asked);
        boolean port = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT).contains(asked);
        int now = activity.getResources().getConfiguration().orientation;
        if (!(land && now != Configuration.ORIENTATION_LANDSCAPE || port && now != Configuration.ORIENTATION_PORTRAIT)) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        top().controller.configurationChange();
        activity = top().controller.get();
        events.add("screen turned to " + (land ? "landscape" : "portrait"));
        return true;
    }

    /** Lays out and draws the top activity's window as the device's screen does. */
    private void draw() {
        if (inBackground) {
            return; // a phone draws no window of an app in the background
        }
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        if (decor.getWidth() == 0 || decor.isLayoutRequested()) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
        drawWebViews(decor, canvas);
    }

    /** Robolectric's WebView keeps no size, so the window's draw passes it by: each shown one is drawn as itself. */
    private static void drawWebViews(View view, Canvas canvas) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            view.draw(canvas);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawWebViews(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    private Screen top() {
        return screens.get(screens.size() - 1);
    }

    /** Activities the app started: its own become the screen, permission requests are asked, others are printed. */
    private boolean serveStartedActivities() {
        Application app = activity.getApplication();
        boolean served = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            served = true;
            Intent intent = started.intent;
            if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequests.add(started);
                continue;
            }
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(app.getPackageManager());
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                events.add("intent to another app: " + describe(intent));
                if (started.requestCode >= 0) {
                    awaiting = intent;
                    savedContact = null;
                    awaitingActivity = activity;
                    events.add("  the app waits for its result: result ok FILE | result cancel");
                }
                continue;
            }
            events.add("started: " + describe(intent));
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
                boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                if (singleTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && type.isInstance(activity)
                        && !activity.isFinishing()) {
                    top().controller.newIntent(new Intent(intent)); // the system hands over a copy
                    if (inBackground) {
                        top().controller.restart().resume(); // the app comes to the front
                        inBackground = false;
                    }
                    continue;
                }
                Screen previous = top();
                if (!inBackground) { // a screen in the background is paused and stopped already
                    previous.controller.pause();
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
                screens.add(new Screen(controller, activity, intent, started.requestCode));
                activity = controller.get();
                if (!previous.controller.get().isFinishing() && !inBackground) {
                    previous.controller.stop();
                }
                inBackground = false;
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (screens.size() > 1) {
                        Screen gone = screens.remove(0);
                        gone.controller.get().finish();
                        gone.controller.destroy();
                    }
                }
            } catch (Exception e) {
                events.add("  could not launch it: " + e);
            }
        }
        return served;
    }

    /** Services the app started: its own are created and started, others are printed. */
    private boolean serveStartedServices() {
        Application app = activity.getApplication();
        boolean served = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            served = true;
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                events.add("service intent to another app: " + describe(intent));
                continue;
            }
            events.add("service started: " + component.getShortClassName());
            try {
                Service service = services.get(component.getClassName());
                if (service == null) {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(component.getClassName(), service);
                }
                service.onStartCommand(intent, 0, services.size());
            } catch (Exception e) {
                events.add("  could not start it: " + e);
            }
        }
        return served;
    }

    /** Finished activities leave the screen; a finished top one gives its result to the one that started it. */
    private boolean closeFinishedScreens() {
        boolean closed = false;
        for (int i = screens.size() - 2; i >= 0; i--) {
            if (screens.get(i).controller.get().isFinishing()) {
                screens.remove(i).controller.destroy();
                closed = true;
            }
        }
        Screen finished = top();
        if (screens.size() < 2 || !finished.controller.get().isFinishing()) {
            return closed;
        }
        screens.remove(screens.size() - 1);
        Activity child = finished.controller.get();
        finished.controller.pause();
        Screen back = top();
        activity = back.controller.get();
        if (finished.requestCode >= 0 && finished.parent == activity) {
            shadowOf(activity).receiveResult(finished.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        if (!activity.isFinishing()) {
            // one that finishes on the result is never shown again
            back.controller.restart().resume();
        }
        finished.controller.stop().destroy();
        events.add("finished: " + child.getClass().getSimpleName());
        return true;
    }

    /** "result ok FILE" / "result cancel": the other app that the app waits on gives its result. */
    private void giveResult(boolean ok, File file) {
        if (awaiting == null) {
            throw new IllegalStateException("the app waits on no other app's result");
        }
        Intent request = awaiting;
        awaiting = null;
        Intent data = null;
        if (ok && file != null) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            ContentResolver resolver = awaitingActivity.getContentResolver();
            if (output == null) {
                // a gallery hands back the picked file as an item of the media store
                ContentValues item = new ContentValues();
                item.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                output = resolver.insert(MediaStore.Files.getContentUri("external"), item);
            }
            // a camera writes the picture where the app asked
            try (OutputStream target = resolver.openOutputStream(output)) {
                Files.copy(file.toPath(), target);
            } catch (Exception e) {
                throw new IllegalStateException("cannot write " + output + ": " + e, e);
            }
            data = new Intent().setData(output);
        }
        if (ok && file == null && request.getData() != null
                && ContactsContract.AUTHORITY.equals(request.getData().getAuthority())) {
            // the Contacts app hands back the contact it edited (its lookup URI)
            data = new Intent().setData(request.getData());
        }
        if (ok && file == null && savedContact != null) {
            // the Contacts app hands back the contact that the person saved (addContact)
            data = new Intent().setData(savedContact);
        }
        shadowOf(awaitingActivity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The lookup URI of the contact added last to the address book. */
    private Uri lastContact() {
        try (Cursor last = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY}, null, null, ContactsContract.Data.RAW_CONTACT_ID + " DESC")) {
            last.moveToFirst();
            return ContactsContract.Contacts.getLookupUri(last.getLong(0), last.getString(1));
        }
    }

    /** Each notification that the app posted since the last look: "notification ID: title: text". */
    private void printNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if (notificationsSeen.put(shown.getId(), notification) != notification) {
                out.println("  notification " + shown.getId() + ": " + notification.extras.getCharSequence(
                        Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** "notification ID": the person taps that notification; the system sends its content intent (and clears it). */
    private void tapNotification(int id) throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if (shown.getId() == id) {
                if (notification.contentIntent != null) {
                    notification.contentIntent.send();
                }
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(shown.getTag(), id);
                }
                return;
            }
        }
        throw new IllegalStateException("no notification " + id + " is shown");
    }

    /** "open URL": the link is opened with the app, an ACTION_VIEW intent to its launcher activity. */
    private void open(Uri uri) {
        Application app = activity.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setComponent(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
        activity.startActivity(view);
    }

    /** "js NAME.METHOD ARG": calls a method of the JavaScript interface that the app added to the top plain WebView. */
    private Object callJavascriptInterface(String name, String arg) {
        WebView webView = findView(activity.getWindow().getDecorView(), WebView.class);
        int dot = name.indexOf('.');
        Object target = webView == null ? null : shadowOf(webView).getJavascriptInterface(name.substring(0, dot));
        if (target == null) {
            throw new IllegalStateException("no JavaScript interface " + name.substring(0, Math.max(dot, 0)) + " on the screen");
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name.substring(dot + 1))) {
                try {
                    return method.getParameterTypes().length == 0 ? method.invoke(target) : method.invoke(target, arg);
                } catch (Exception e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause().toString() : e.toString(), e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** The shown view of the top screen (a showing dialog first) whose id has that name, or whose text it is. */
    private View view(String idName) {
        List<View> roots = new ArrayList<>();
        if (shownDialog() != null) {
            roots.add(shownDialog().getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            for (String pkg : new String[]{activity.getPackageName(), "android"}) {
                int id = activity.getResources().getIdentifier(idName, "id", pkg);
                View view = id == 0 ? null : findShown(root, id);
                if (view != null) {
                    return view;
                }
            }
            View labelled = findText(root, idName);
            if (labelled != null) {
                return labelled;
            }
        }
        throw new IllegalStateException("no view " + idName + " on the screen");
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A tap: a list's item is chosen as the list does it, any other view is clicked. */
    private static boolean tap(View view) {
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return clickable(view).performClick();
    }

    /** A long press: a finger goes down on the middle of the view, stays for that long and is lifted, through its window. */
    private boolean hold(View view, long ms) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        boolean taken = window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (long held = 0; held < ms; held += 200) {
            settle(); // 200 ms, on the clock and the looper
        }
        return window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
                && taken;
    }

    /** What a finger on the view touches: the view, or else the first clickable view inside it. */
    private static View clickable(View view) {
        if (view.isClickable() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.isShown() && clickable(child).isClickable()) {
                return clickable(child);
            }
        }
        return view;
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An intent whole: action, full data URI, type, component and extras. */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras={");
            String separator = "";
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(separator).append(key).append('=').append(value instanceof Object[]
                        ? Arrays.toString((Object[]) value) : value instanceof Intent ? describe((Intent) value) : value);
                separator = ", ";
            }
            text.append('}');
        }
        return text.toString();
    }

    public Fragment topFragment() {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) != null && fragments.get(i).isAdded() && fragments.get(i).getView() != null) {
                return fragments.get(i);
            }
        }
        return null;
    }

    public WVJBWebView topWebView() {
        Fragment fragment = topFragment();
        return fragment == null ? null : findWebView(fragment.getView());
    }

    private static WVJBWebView findWebView(View view) {
        if (view instanceof WVJBWebView) {
            return (WVJBWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WVJBWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The URL that the top screen's web view (a bridge page or a plain WebView) loaded last. */
    public String loadedUrl() {
        Fragment fragment = topFragment();
        WebView webView = fragment != null ? findView(fragment.getView(), WebView.class)
                : findView(activity.getWindow().getDecorView(), WebView.class);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** Prints what the screen now shows and what happened since the last look. */
    void printScreen() {
        Fragment fragment = topFragment();
        out.println("  activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        out.println("  top fragment: " + (fragment == null ? "-" : fragment.getClass().getSimpleName()));
        out.println("  url: " + loadedUrl());
        for (String event : events) {
            out.println("  " + event);
        }
        events.clear();
        WVJBWebView webView = topWebView();
        if (webView == null) {
            printViews(fragment != null ? fragment.getView() : activity.getWindow().getDecorView(), false);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            out.println("  dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : ""));
        }
        if (shownDialog() != null) {
            printViews(shownDialog().getWindow().getDecorView(), true);
        }
        printNotifications();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Map<String, String>> hits = Tracker.sentHits();
        for (; hitsSeen < hits.size(); hitsSeen++) {
            out.println("  analytics hit: " + hits.get(hitsSeen));
        }
        if (webView != null) {
            List<JSONObject> messages = webView.getMessagesToPage();
            Integer seen = messagesSeen.get(webView);
            for (int i = seen == null ? 0 : seen; i < messages.size(); i++) {
                out.println("  native -> page: " + messages.get(i));
            }
            messagesSeen.put(webView, messages.size());
        }
    }

    /** " (disabled)" for a view that takes no tap; a call panel button's " (on)" or " (off)" (mute, speaker, hold). */
    private static String state(View view) {
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof CallPanelButton) {
            try {
                Field activated = CallPanelButton.class.getDeclaredField("activated");
                activated.setAccessible(true);
                state += activated.getBoolean(view) ? " (on)" : " (off)";
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return state;
    }

    /**
     * The shown views of a native screen that have an id of the app (in a dialog also the platform's texts and
     * buttons): "view ID: text", for tap and type lines.
     */
    private void printViews(View view, boolean anyId) {
        if (view == null || !view.isShown()) {
            return;
        }
        View target = clickable(view);
        boolean tappable = view.isClickable() || target != view && target.getId() == View.NO_ID;
        if (view.getId() != View.NO_ID && (view.getId() >>> 24 == 0x7f || anyId && (view instanceof TextView || tappable))) {
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception noName) {
                name = null;
            }
            if (name != null) {
                CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
                out.println("  view " + name + (text == null ? "" : ": \"" + text + "\"")
                        + (tappable ? " (tap)" : "") + state(view));
            }
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), anyId);
            }
        }
    }
}
