/*
 * Drives the settings screen, the file explorer and PremiumCheckScreen from a launched DataScreen,
 * with a StoreBillingStandIn bound as the store. settings opens InAppSettings from the menu and
 * waits until both products arrive; explorer grants storage write, opens ExtendedFileManager and
 * enters the internal storage root; row binds a fresh holder from whatever adapter is current.
 * Settings changed in InAppSettings are read later by the explorer, so each test changes them
 * before the explorer action it checks. The premium test checks the two TinyDB flags written from
 * the store's purchase answer.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.screen.PremiumCheckScreen;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared by the tests for permissions, TinyDB, strings and the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the settings from DataScreen's menu and waits for the store's products. */
    private static InAppSettings settings(ActivityController<DataScreen> data) {
        shadowOf(data.get()).clickMenuItem(R.id.action_settings);
        InAppSettings settings = Host.next(InAppSettings.class).setup().get();
        // Two available purchases means the store query finished; the wait fails after 5 seconds.
        Host.waitFor(() -> settings.availablePurchases.size() == 2, 5);
        return settings;
    }

    /** Opens the explorer from DataScreen's menu and taps the internal storage root. */
    private ExtendedFileManager explorer(ActivityController<DataScreen> data) {
        // Granted before the explorer opens so it can list external storage.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(data.get()).clickMenuItem(R.id.action_explorer);
        ExtendedFileManager fm = Host.next(ExtendedFileManager.class).setup().get();
        // The adapter stays null until the first listing is loaded.
        Host.waitFor(() -> fm.adapter != null, 5);
        // Row 0 of the first list is the internal storage root; the tap replaces the adapter with
        // that folder's contents.
        row(fm, 0).itemView.performClick();
        return fm;
    }

    /** A row of the explorer's current list, bound as the list shows it (the list swaps adapters after an animation). */
    private static ExtendedFileManager.FileManagerAdapter.MyViewHolder row(ExtendedFileManager fm, int index) {
        RecyclerView list = fm.findViewById(R.id.recycleView);
        ExtendedFileManager.FileManagerAdapter.MyViewHolder holder = fm.adapter.createViewHolder(list, 0);
        // Binding by hand gives a holder for the given index whatever the RecyclerView currently
        // displays.
        fm.adapter.bindViewHolder(holder, index);
        return holder;
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The 100 ms idle lets the selection callback posted on the main looper run and save the
        // choice.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    // The upgrade button (NavigationController.startProcess) is unreachable: SubCheckActivity.canDelete always allows.
    @Test
    public void opensFromMenuAsBasicAndBuyingGrantsNothing() {
        List<String> asked = new ArrayList<>();
        StoreBillingStandIn store = new StoreBillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // Records each asked product before the normal answer, so the test sees which
                // buttons reached the store.
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        InAppSettings settings = settings(Host.launch(store));
        assertEquals(app.getString(R.string.basic), ((TextView) settings.findViewById(R.id.mCurrentVersion)).getText().toString());

        settings.findViewById(R.id.mBuyPremium).performClick();
        settings.findViewById(R.id.mBuyPremiumSupport).performClick();
        // Both buttons reach the store, premium first, then premium with support.
        assertEquals(Arrays.asList(InAppSettings.ITEM_PREMIUM, InAppSettings.ITEM_PREMIUM_DEV_SUPPORT), asked);
        // No started activity: buying opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The default is true, so false means the flag was stored as false.
        assertFalse(new TinyDB(app).getBoolean("cb_is_premium", true));
    }

    @Test
    public void explorerErasesWithTheDefaultMethodOrAsks() throws Exception {
        // Created before launch, so the explorer's first listing of the root contains it.
        new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
        ActivityController<DataScreen> data = Host.launch(new StoreBillingStandIn());
        Spinner method = settings(data).findViewById(R.id.mDefaultMethod);
        // Spinner position 2 matches MethodScreen.mMethods[1] in the dialog title checked below,
        // and position 0 the ask-each-time case checked after it.
        choose(method, 2);
        ExtendedFileManager fm = explorer(data);
        // The long click starts the action mode with row 0 selected.
        row(fm, 0).itemView.performLongClick();

        fm.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        String name = ((MethodsAdapter.MethodItem) MethodScreen.mMethods[1]).getEraseMethod().mValue.getName(app);
        // With a default method the delete asks only for confirmation, titled with that method's
        // name.
        assertEquals(app.getString(R.string.confirm_erase_with, name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Changed while the explorer stays open; the next delete reads the new value.
        choose(method, 0);
        fm.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Without a default, the dialog lists every method through a MethodListAdapter.
        assertEquals(MethodScreen.mMethods.length, ask.getListView().getAdapter().getCount());
        assertTrue(ask.getListView().getAdapter() instanceof MethodListAdapter);
    }

    @Test
    public void hiddenFilesSwitchChangesTheExplorerList() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
        new File(Environment.getExternalStorageDirectory(), ".hidden").createNewFile();
        ActivityController<DataScreen> data = Host.launch(new StoreBillingStandIn());
        ExtendedFileManager fm = explorer(data);
        // Only a.txt is listed; .hidden is left out by default.
        assertEquals(1, fm.adapter.getItemCount());

        Switch hidden = settings(data).findViewById(R.id.mHiddenFiles);
        hidden.performClick();
        // Going back and reentering the root reloads the listing under the new switch value.
        fm.onBackPressed();
        row(fm, 0).itemView.performClick();
        // With hidden files shown, both files are listed.
        assertEquals(2, fm.adapter.getItemCount());
    }

    @Test
    public void premiumCheckScreenWritesTheStoresAnswer() {
        Host.launch(new StoreBillingStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle result = super.getPurchases(apiVersion, packageName, type, token);
                // Entries are appended to all three parallel lists, so item, data and signature
                // stay at the same index.
                result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(InAppSettings.ITEM_PREMIUM_DEV_SUPPORT);
                result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + InAppSettings.ITEM_PREMIUM_DEV_SUPPORT + "\",\"purchaseState\":0}");
                result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig");
                return result;
            }
        });
        // Nothing in the app starts it: built from its manifest entry, as the system would
        TinyDB db = new TinyDB(app);
        // Built directly, as the system would build it from the manifest; it asks the bound store
        // for purchases.
        Robolectric.buildActivity(PremiumCheckScreen.class).setup();
        // A support purchase sets both flags: premium and premium upgrade.
        Host.waitFor(() -> db.getBoolean("cb_is_premium", false), 5);
        assertTrue(db.getBoolean("cb_is_premium_upgrade", false));

        // Rebinding a store with no purchases makes the next check reset both flags.
        Host.bindServices(app, new StoreBillingStandIn());
        Robolectric.buildActivity(PremiumCheckScreen.class).setup();
        // The waits use true as default, so they end only once false is actually stored.
        Host.waitFor(() -> !db.getBoolean("cb_is_premium", true), 5);
        assertFalse(db.getBoolean("cb_is_premium_upgrade", true));
    }
}
