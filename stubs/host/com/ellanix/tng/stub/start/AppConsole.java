// The start command: runs the app here the way its Android host would, under Robolectric, beside the stand-in
// servers on 127.0.0.1, and lets a person act as the web page (no JavaScript runs here).
// Robolectric creates TNGApplication from the manifest and launches the activity that the launcher intent names;
// the start-up permissions that the first page asks for are granted or refused by the person; then each input line
// "handlerName {json}" is delivered through the JS bridge to the handler that the top page registered, and the
// reply and what the screen now shows are printed. Input comes from standard input, or from the file named by
// -Dinput=FILE. Run: see README.md.
package com.ellanix.tng.stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ellanix.tng.stub.wallet.WalletServer;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AppConsole {

    private static final long REPLY_TIMEOUT_MS = 30000;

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

    private final PrintStream out;
    private Activity activity;
    private WVJBWebView pageSeen;
    private int messagesSeen;
    private int toastsSeen;
    private Dialog lastDialog;
    private ShadowActivity.PermissionsRequest answered;

    public AppConsole(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-in servers and the app from its launcher intent, then serves the input lines. */
    void session(BufferedReader in) throws Exception {
        WalletServer wallet = WalletServer.start();
        out.println("wallet API stand-in at " + wallet.baseUrl());
        try {
            launch();
            String permissionsAsked = askedPermissions();
            if (permissionsAsked != null) {
                out.println("The app asks for permissions " + permissionsAsked + ". Grant them? (y/n)");
                String answer = in.readLine();
                answerPermissions(answer != null && answer.trim().toLowerCase().startsWith("y"));
            }
            printScreen();
            out.println("Type: handlerName {json}   (empty line or end of input quits)");
            String line;
            while ((line = in.readLine()) != null && !line.trim().isEmpty()) {
                handleLine(line.trim());
            }
        } finally {
            wallet.stop();
        }
    }

    /** Launches the activity that the manifest's launcher intent names, as the host does. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(type, launcher).setup().get();
        settle();
        return activity;
    }

    /** The permissions that the app asked for last and not yet answered, or null. */
    public String askedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null || request == answered ? null : java.util.Arrays.toString(request.requestedPermissions);
    }

    /** Answers the last permission request as a person on a device would. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        answered = request;
        settle();
    }

    /** One line "handlerName {json}": the call goes through the bridge as the page would make it. */
    void handleLine(String line) {
        int space = line.indexOf(' ');
        String handler = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "" : line.substring(space + 1).trim();
        out.println("> " + handler + " " + json);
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
            return "(no page with a JS bridge is on the screen)";
        }
        final AtomicReference<Object> reply = new AtomicReference<>();
        webView.callFromPage(handler, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object replyData) {
                reply.set(replyData == null ? JSONObject.NULL : replyData);
            }
        });
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (reply.get() == null && System.currentTimeMillis() < end) {
            settle();
        }
        settle();
        return reply.get() == null ? "(no reply within " + REPLY_TIMEOUT_MS / 1000 + " s)" : reply.get();
    }

    /** Lets the main looper run what background threads posted, for a short while. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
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

    public String loadedUrl() {
        WVJBWebView webView = topWebView();
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** Prints what the screen now shows and what happened since the last look. */
    void printScreen() {
        Fragment fragment = topFragment();
        out.println("  activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        out.println("  top fragment: " + (fragment == null ? "-" : fragment.getClass().getSimpleName()));
        out.println("  url: " + loadedUrl());
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                out.println("  started: " + started);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            out.println("  dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : ""));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        WVJBWebView webView = topWebView();
        if (webView != pageSeen) {
            pageSeen = webView;
            messagesSeen = 0;
        }
        if (webView != null) {
            List<JSONObject> messages = webView.getMessagesToPage();
            for (int i = messagesSeen; i < messages.size(); i++) {
                out.println("  native -> page: " + messages.get(i));
            }
            messagesSeen = messages.size();
        }
    }
}
