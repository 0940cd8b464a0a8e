package com.ellanix.tng.stub.start;

import static org.junit.Assert.assertTrue;

import com.ellanix.tng.consumer.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

/** The README's start command, as a person runs it: grant the permissions, then act as the page. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: TNGApplication's servant registry is set up once per sandbox.
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.console")
public class AppConsoleTest {

    @Test
    public void startsOnTheSplashPageAndServesBridgeCalls() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new AppConsole(new PrintStream(printed, true, "UTF-8")).session(new BufferedReader(new StringReader(
                "y\ngetAppVersion {}\ngetAppVersion {bad\n")));
        String out = printed.toString("UTF-8");

        assertTrue(out, out.contains("top fragment: VersatileFragment"));
        assertTrue(out, out.contains("/views/splash/index.html"));
        assertTrue(out, out.contains("\"app_version\":\"" + BuildConfig.VERSION_NAME + "\""));
        assertTrue(out, out.contains("< bridge error: not a bridge message"));
    }
}
