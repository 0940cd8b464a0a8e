package com.ellanix.tng.stub.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.consumer.BuildConfig;
import com.ellanix.tng.stub.device.DeviceAppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The README's start command, as a person runs it: grant the permissions, then act as the page and the device. */
@RunWith(RobolectricTestRunner.class)
// A sandbox for each case (the extra packages hold no class): TNGApplication's servant registry is set up once per
// sandbox.
public class AppConsoleTest {

    @Before
    public void shortWait() {
        System.setProperty("console.wait", "1");
    }

    @After
    public void clearWait() {
        System.clearProperty("console.wait");
    }

    private static String run(String input) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new AppConsole(new PrintStream(printed, true, "UTF-8")).session(new BufferedReader(new StringReader(input)));
        return printed.toString("UTF-8");
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console1")
    public void startsOnTheSplashPageAndServesBridgeCalls() throws Exception {
        String out = run("y\nshake\ngetAppVersion {}\ngetAppVersion {bad\n");

        assertTrue(out, out.contains("top fragment: VersatileFragment"));
        assertTrue(out, out.substring(out.indexOf("> shake"), out.indexOf("> getAppVersion")).contains("onMotionShakeDetected"));
        assertTrue(out, out.contains("/views/splash/index.html"));
        assertTrue(out, out.contains("\"app_version\":\"" + BuildConfig.VERSION_NAME + "\""));
        assertTrue(out, out.contains("< bridge error: not a bridge message"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console2")
    public void aLaterPermissionIsAskedAndThePhoneCallStartsTheDialerButNoAppTakesAnUnknownLink() throws Exception {
        String out = run("y\nphoneCall {\"mobileNo\":\"85291234567\"}\ny\nopenOtherApp {\"url\":\"whatsapp://send?phone=85298765432\"}\n");

        assertTrue(out, out.contains("The app asks for permissions [android.permission.CALL_PHONE]. Grant them? (y/n)"));
        assertTrue(out, out.contains("intent to another app: android.intent.action.DIAL data=tel:85291234567"));
        assertTrue(out, out.substring(out.indexOf("> openOtherApp")).contains("< {\"status\":\"fail\"}"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console3")
    public void paramsOfNativeOnBackReachThePreviousPageAsOnResume() throws Exception {
        String out = run("y\nnavigate {\"path\":\"views/splash/index.html\",\"params\":\"step=2\",\"type\":\"ADD\"}\n"
                + "nativeOnBack {\"params\":\"picked=42\"}\n");

        assertTrue(out, out.contains("index.html?step=2"));
        assertTrue(out, out.endsWith("native -> page: {\"handlerName\":\"onResume\",\"data\":\"{\\\"params\\\":\\\"picked=42\\\"}\"}"
                + System.lineSeparator()));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console4")
    public void anInternalWebViewShowsItsUrlAndBackReturns() throws Exception {
        String out = run("y\nnavigateToInternalWebView {\"type\":\"ADD\",\"externalUrl\":\"https://example.org/a/b?c=1\"}\nback\n");

        assertTrue(out, out.contains("top fragment: InternalBrowserFragment\n  url: https://example.org/a/b?c=1\n"));
        assertTrue(out, out.contains("view tvUrl: \"https://example.org/a/b?c=1\""));
        assertTrue(out, out.substring(out.lastIndexOf("> back")).contains("top fragment: VersatileFragment"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.browserresult")
    public void aPageReachedByALinkInTheInternalWebViewGetsNoTopUpResultButTheOpenedPageDoes() throws Exception {
        String open = "navigateToInternalWebView {\"type\":\"ADD\",\"externalUrl\":\"https://example.org/pay\"}\n";
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new AppConsole(new PrintStream(printed, true, "UTF-8")).session(new BufferedReader(new StringReader("y\n" + open
                + "js Android.callTopupResult {\"paid\":\"100\"}\n" + open + "js Android.callTopupResult {\"paid\":\"200\"}\n")) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if (line != null && line.contains("100")) {
                    // before that call, a link on the opened page has led the browser to another site
                    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                        WebView browser = AppConsole.findView(root, WebView.class);
                        if (browser != null) {
                            browser.loadUrl("https://example.net/pay");
                        }
                    }
                }
                return line;
            }
        });
        String out = printed.toString("UTF-8");

        String linked = out.substring(out.indexOf("> js"), out.lastIndexOf("> js"));
        assertTrue(out, linked.contains("top fragment: VersatileFragment"));
        assertTrue(out, !linked.contains("paid=100"));
        assertTrue(out, out.substring(out.lastIndexOf("> js")).contains("{\\\"params\\\":\\\"paid=200\\\"}"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console12")
    public void aNotificationTappedInTheBackgroundBringsItsPayloadToThePageOnce() throws Exception {
        String out = run("y\nbackground\npush {\"message\":\"{\\\"title\\\":\\\"Paid\\\",\\\"push\\\":\\\"HK$10 in\\\",\\\"app\\\":\\\"TNG\\\"}\"}\n"
                + "notification 1\ngetPushNotification {}\ngetPushNotification {}\n");

        assertTrue(out, out.contains("notification 1: Paid: HK$10 in"));
        String replies = out.substring(out.indexOf("> getPushNotification"));
        assertTrue(out, replies.startsWith("> getPushNotification {}\n< {\"status\":\"success\",\"data\":{\"payload\":\"{\\\"title\\\":\\\"Paid\\\""));
        assertTrue(out, replies.substring(1).contains("> getPushNotification {}\n< {\"status\":\"fail\"}"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.tappedonce")
    public void aTappedNotificationsPayloadIsNotBroughtBackWhenTheAppReturns() throws Exception {
        String out = run("y\nbackground\npush {\"message\":\"{\\\"title\\\":\\\"Paid\\\",\\\"push\\\":\\\"HK$10 in\\\",\\\"app\\\":\\\"TNG\\\"}\"}\n"
                + "notification 1\ngetPushNotification {}\nbackground\nforeground\ngetPushNotification {}\n");

        String replies = out.substring(out.indexOf("> getPushNotification"));
        assertTrue(out, replies.startsWith("> getPushNotification {}\n< {\"status\":\"success\""));
        assertTrue(out, out.substring(out.lastIndexOf("> getPushNotification")).startsWith("> getPushNotification {}\n< {\"status\":\"fail\"}"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console18")
    public void theNetworkLostInTheBackgroundReachesThePageOnItsReturn() throws Exception {
        String out = run("y\nbackground\nnetwork off\nforeground\n");

        assertTrue(out, out.substring(out.lastIndexOf("> foreground")).contains("onNetworkChange\",\"data\":\"{\\\"isOnline\\\":false}"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console15")
    public void aCardShownToTheScannerReachesThePage() throws Exception {
        File card = File.createTempFile("card", ".png");
        card.deleteOnExit();
        ImageIO.write(new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB), "png", card);
        String out = run("y\nopenOCR {\"type\":\"credit_card\",\"language\":\"en\"}\ny\ncard 4111111111111111 12/2028 " + card + "\n");

        assertTrue(out, out.substring(out.lastIndexOf("> card")).contains("openOCRCallback\",\"data\":\"{\\\"status\\\":\\\"success\\\","
                + "\\\"creditCardNumber\\\":\\\"4111111111111111\\\",\\\"expiryMonth\\\":\\\"12\\\",\\\"expiryYear\\\":\\\"2028\\\""));
    }

    /** Start-up permissions granted, then appInit and the first wallet user's login. */
    private static final String LOGGED_IN = "y\nappInit {\"country\":\"HK\",\"languagePath\":\"en\"}\nloginRequest {\"api\":\"/consumer/v2/login\","
                + "\"method\":\"POST\",\"params\":\"username=85291234567&password=Passw0rd!&device_id=dev1\"}\n";

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console13")
    public void eachPermissionRequestOfACallIsAnsweredToTheScreenThatAsked() throws Exception {
        String call = "navigateToIMView {\"action\":\"CALL\",\"profile\":{\"tngNumber\":\"8800005678\"}}\n";
        String out = run(LOGGED_IN + call + "n\nn\n" + call + "n\n");

        String first = out.substring(out.indexOf("> navigateToIMView"), out.lastIndexOf("> navigateToIMView"));
        assertTrue(out, first.contains("< {\"status\":\"fail\",\"errorCode\":\"E0002\"}"));
        assertTrue(out, out.lastIndexOf("[android.permission.RECORD_AUDIO]") > out.lastIndexOf("> navigateToIMView"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console5")
    public void anActivityTheAppStartsBecomesTheScreenAndItsResultGoesBack() throws Exception {
        String out = run("y\ntakeDocPhoto {\"type\":\"HKID\",\"msg\":\"Show your card\",\"language\":\"en\"}\ny\ntap iv_cancel\n");

        assertTrue(out, out.contains("activity: CameraActivity"));
        assertTrue(out, out.contains("view Take_ID_card: \"Show your card\""));
        String afterTap = out.substring(out.lastIndexOf("> tap iv_cancel"));
        assertTrue(out, afterTap.contains("activity: VersatileActivity"));
        assertTrue(out, afterTap.contains("\"handlerName\":\"takeDocPhotoCallback\",\"data\":\"{\\\"status\\\": \\\"cancel\\\"}\""));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console6")
    public void aPictureGivenToTheCameraReachesThePage() throws Exception {
        File picture = File.createTempFile("photo", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", picture);
        String out = run("y\ntakePhoto {\"openCamera\":true}\ny\nresult ok " + picture + "\ngetAppVersion {}\n");

        assertTrue(out, out.contains("intent to another app: android.media.action.IMAGE_CAPTURE extras={output=content://media/"));
        String returned = out.substring(out.lastIndexOf("\"handlerName\":\"returnFile\""));
        String path = returned.substring(returned.indexOf("path") + 9, returned.indexOf(".jpg") + 4).replace("\\\\\\/", "/");
        assertEquals(48, ImageIO.read(new File(path)).getWidth());
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console7")
    public void theContactsAppHandsBackTheEditedContact() throws Exception {
        String out = run("y\ncontact Lee Siu Ming 85298765432\ngetContactList {}\ny\n"
                + "editContact {\"contactId\":\"2\",\"lookupKey\":\"0r1-4C656520536975204D696E67\"}\nresult ok\n");

        assertTrue(out, out.contains("\"contactId\":\"2\",\"lookupKey\":\"0r1-4C656520536975204D696E67\"}]}}"));
        String answer = out.substring(out.lastIndexOf("> result ok"));
        assertTrue(out, answer.contains("\"contactList\":[{\"mobileNo\":\"85298765432\",\"contactName\":\"Lee Siu Ming\""));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console8")
    public void theScreenIsSharedAsAJpegStream() throws Exception {
        String out = run("y\ndoShare {\"msg\":\"Paid\",\"shareScreen\":true,\"subject\":\"TNG\"}\n");

        Matcher shared = Pattern.compile("action.CHOOSER extras=\\{android.intent.extra.INTENT=android.intent.action.SEND"
                + " type=image/jpeg extras=\\{android.intent.extra.STREAM=(content://media/\\S+)}").matcher(out);
        assertTrue(out, shared.find());
        try (InputStream stream = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(shared.group(1)))) {
            assertEquals(0xFFD8, stream.read() << 8 | stream.read()); // a JPEG's start
        }
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console9")
    public void theScannerStartsOnceTheScreenTurnsToLandscape() throws Exception {
        String out = run("y\nnavigateToScannerView {\"path\":\"views/splash/index.html\",\"type\":\"ADD\",\"transition\":0}\n"
                + "turnOnScanner {\"landscape\":true}\ny\nscan " + DeviceAppTest.qrImage("TNG-PAY-42") + "\n");

        assertTrue(out, out.contains("screen turned to landscape"));
        assertTrue(out, out.contains("\"handlerName\":\"scanResult\",\"data\":\"{\\\"code\\\":\\\"TNG-PAY-42\\\"}\""));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console14")
    public void theContactsAppHandsBackTheContactThePersonAdded() throws Exception {
        String out = run("y\naddContact {}\ny\ncontact Ho Wing Sze 85255501234\nresult ok\n");

        assertTrue(out, out.substring(out.lastIndexOf("> result ok")).contains(
                "{\\\"contactList\\\":[{\\\"contactName\\\":\\\"Ho Wing Sze\\\",\\\"mobileNo\\\":\\\"85255501234\\\""));
    }

    private static final String OPEN_CHAT = "navigateToIMView {\"action\":\"MSG\",\"type\":\"ADD\",\"transition\":0,"
            + "\"language\":\"en\",\"profile\":{\"tngNumber\":\"8800005678\"},\"fdDetailData\":{\"menuKey\":\"FD_LIST\"}}\n";

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console10")
    public void aVoiceMessageIsRecordedWhileTheRecordPadIsHeld() throws Exception {
        System.setProperty("console.wait", "5");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppConsole console = new AppConsole(new PrintStream(printed, true, "UTF-8"));
        // The chat with a TNG number has a room only once the app is connected to messaging, so the chat is
        // opened when the connection is up, as a person would open it.
        console.session(new BufferedReader(new StringReader(LOGGED_IN + OPEN_CHAT
                + "tap imageButtonClip\ntap Record\ny\nhold invisibleController 2500\n")) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if (line != null && line.startsWith("navigateToIMView")) {
                    MessengerManager messenger = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);
                    for (int i = 0; i < 100 && !messenger.hasConnected(); i++) {
                        console.settle();
                    }
                }
                return line;
            }
        });
        String out = printed.toString("UTF-8");

        String held = out.substring(out.lastIndexOf("> hold"));
        assertTrue(out, held.contains("< held 2500 ms"));
        assertTrue(out, held.contains("view textViewStopWatch: \"0:02\""));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console11")
    public void aDisabledViewTakesNoTap() throws Exception {
        String out = run("y\n" + OPEN_CHAT + "type editTextInput Hi\ntype editTextInput\ntap buttonSend\n");

        String tapped = out.substring(out.lastIndexOf("> tap buttonSend"));
        assertTrue(out, tapped.contains("< not tapped: the view is disabled"));
        assertTrue(out, tapped.contains("view buttonSend: \"im_textfield_send\" (tap) (disabled)"));
    }
}
