package com.elvavo.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvavoServiceExecutorTest {

    @Test
    public void twoIoTasksRunAtTheSameTime() throws Exception {
        ElvavoServiceExecutor.initiateSharedExecutor(RuntimeEnvironment.getApplication());
        final CountDownLatch bothRunning = new CountDownLatch(2);
        final CountDownLatch done = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            ElvavoServiceExecutor.submitToBackgroundIOThread(new Runnable() {
                @Override
                public void run() {
                    bothRunning.countDown();
                    try {
                        if (bothRunning.await(5, TimeUnit.SECONDS)) done.countDown();
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
