package com.data.ellanix.tng.consumer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The root check never reads a pass from SafetyNet: it answers "not determined" plus its su scan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheckRootTest {

    @Test
    public void attestationIsNotDeterminedAndTheSuScanStillRuns() {
        final List<Boolean[]> results = new ArrayList<>();
        new CheckRoot(RuntimeEnvironment.getApplication(), new CheckRoot.CheckRootListener() {
            @Override
            public void onResult(Boolean ctsProfileMatch, Boolean basicIntegrity, Boolean rootBinaryFound) {
                results.add(new Boolean[]{ctsProfileMatch, basicIntegrity, rootBinaryFound});
            }
        }).start();

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertNull(results.get(0)[0]);
        assertNull(results.get(0)[1]);
        assertFalse(results.get(0)[2]);
    }
}
