package com.m800.verification;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hand-written R of the verification SDK keeps its numeric ids in the built resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerificationResourcesTest {
    @Test
    public void handWrittenIdsResolveToTheirStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("No network", context.getString(R.string.no_network));
        assertEquals(context.getString(com.ellanix.tng.consumer.R.string.app_name), context.getString(R.string.app_name));
    }
}
