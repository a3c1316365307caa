/*
 * Runs the app under Robolectric with native graphics, from its launcher activity through the
 * splash to DataScreen, then prints the screen's texts and saves a rendered image of it.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.DataScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): launches Firstlaunch as the system would, follows it to
 * DataScreen, prints the texts the screen shows and writes target/screenshots/DataScreen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services are bound before the launcher activity is built.
        Host.bindServices(app, new StoreBillingStandIn());
        Robolectric.buildActivity(Firstlaunch.class).setup();
        // the splash fades in, then hands over
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DataScreen.class.getName(), next.getComponent().getClassName());
        // DataScreen is built from the intent Firstlaunch sent; try-with-resources closes the
        // controller afterwards.
        try (ActivityController<DataScreen> controller = Robolectric.buildActivity(DataScreen.class, next).setup()) {
            // Runs the work the setup posted before the view tree is read.
            ShadowLooper.idleMainLooper();
            View root = controller.get().getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            // Gathers into texts the texts shown in the window's view tree.
            Host.texts(root, texts);
            System.out.println("DataScreen shows: " + texts);
            System.out.println("screenshot: " + Host.screenshot(root, "DataScreen").getAbsolutePath());
        }
    }
}
