/*
 * Robolectric tests of the app's start. The first test runs the splash activity once: it records
 * the first-launch flag, waits out its delay and then hands over to DataScreen. A second launch
 * closes at once and goes straight to DataScreen. The second test adds a lifetime purchase to
 * BillingClient.TEST_PURCHASES and reruns MyApp.onCreate to show that the premium flag is
 * refreshed and the purchase is acknowledged. After each test the purchases are cleared, so a paid
 * state doesn't carry into later tests.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.utils.TinyDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void unpaid() {
        // TEST_PURCHASES is static, so a purchase added here would still be visible to the next
        // test unless it is cleared.
        BillingClient.TEST_PURCHASES.clear();
    }

    @Test
    public void splashOnceThenStraightToDataScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the billing services before the splash activity starts, because it needs them on
        // its way to DataScreen.
        Host.bindServices(app, new StoreBillingStandIn());
        Firstlaunch splash = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        assertNotNull(splash.findViewById(R.id.mImage));
        // The splash run stores the first-launch flag, which the second launch reads to skip the
        // splash.
        assertTrue(new TinyDB(app).getBoolean("Firstlaunch", false));
        // Nothing is started right away; the hand-over waits for the splash delay.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the main looper by 6 seconds runs the delayed hand-over, which finishes the
        // splash.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        DataScreen screen = Host.next(DataScreen.class).setup().get();
        // DataScreen opens with 5 rows in its list.
        assertEquals(5, screen.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.mRecyclerView).getAdapter().getItemCount());

        Firstlaunch second = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        // On the second launch, with the flag already set, the splash image isn't inflated and the
        // activity finishes straight away.
        assertNull(second.findViewById(R.id.mImage));
        assertTrue(second.isFinishing());
        Host.next(DataScreen.class);
    }

    @Test
    public void startRefreshesThePremiumFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MyApp has run the check before the test: no purchase, unpaid
        assertFalse(new TinyDB(app).getBoolean("cb_is_premium", true));

        // An unacknowledged purchase of the lifetime product, so the check must both mark the user
        // premium and acknowledge it.
        Purchase purchase = new Purchase("{\"productId\":\"" + SubCheckActivity.ITEM_SKU_LIFETIME
                + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}", "");
        BillingClient.TEST_PURCHASES.add(purchase);
        ((MyApp) app).onCreate();
        assertTrue(new TinyDB(app).getBoolean("cb_is_premium", false));
        assertTrue(purchase.isAcknowledged());
    }
}
