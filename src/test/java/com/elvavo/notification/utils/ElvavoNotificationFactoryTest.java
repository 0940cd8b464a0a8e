package com.elvavo.notification.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.ElvavoNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job "server-pushed notifications": a push payload becomes a typed notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvavoNotificationFactoryTest {

    @Test
    public void pushBundleBecomesTypedNotification() {
        Bundle push = new Bundle();
        push.putString("t", "c.m.n.b.i"); // short code of balance info
        push.putString("balance", "12.5");
        push.putString("currency", "344");

        ElvavoNotification notification = ElvavoNotificationFactory.newNotification(push);

        assertTrue(notification instanceof BalanceInfoNotification);
        assertEquals(12.5, ((BalanceInfoNotification) notification).getBalance(), 0);
        assertEquals(344, ((BalanceInfoNotification) notification).getCurrency());

        Bundle untyped = new Bundle();
        untyped.putString("balance", "1");
        assertNull(ElvavoNotificationFactory.newNotification(untyped));
    }
}
