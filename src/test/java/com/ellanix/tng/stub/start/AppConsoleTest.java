package com.ellanix.tng.stub.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellanix.tng.consumer.BuildConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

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
        String out = run("y\ngetAppVersion {}\ngetAppVersion {bad\n");

        assertTrue(out, out.contains("top fragment: VersatileFragment"));
        assertTrue(out, out.contains("/views/splash/index.html"));
        assertTrue(out, out.contains("\"app_version\":\"" + BuildConfig.VERSION_NAME + "\""));
        assertTrue(out, out.contains("< bridge error: not a bridge message"));
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console2")
    public void aLaterPermissionIsAskedAndThePhoneCallStartsTheDialer() throws Exception {
        String out = run("y\nphoneCall {\"mobileNo\":\"85291234567\"}\ny\n");

        assertTrue(out, out.contains("The app asks for permissions [android.permission.CALL_PHONE]. Grant them? (y/n)"));
        assertTrue(out, out.contains("intent to another app: android.intent.action.DIAL data=tel:85291234567"));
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
}
