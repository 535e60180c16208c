/*
 * Robolectric tests for how BillingManager sets up and reports purchases. Each connect builds a
 * fresh manager on a new activity and records the listener callbacks in fields. It then idles the
 * main looper so posted callbacks have run before any assertion. BillingClient.setPurchase picks
 * which owned purchase the client reports; it is cleared before and after use so tests start with
 * none.
 */
package net.myoji_yurai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import net.myoji_yurai.util.billing.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Set and filled by the listener; shared across connects within one test, so a second connect
     * adds to the same list.
     */
    private boolean setupFinished;
    private final List<Purchase> reported = new ArrayList<Purchase>();
    private BillingManager manager;

    @Before
    public void setUp() {
        BillingClient.setPurchase(null, null);
        connect();
    }

    private void connect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
            public void onBillingClientSetupFinished() {
                setupFinished = true;
            }
            public void onConsumeFinished(String token, int result) {
            }
            public void onPurchasesUpdated(List<Purchase> purchases) {
                reported.addAll(purchases);
            }
        });
        // Runs the callbacks the manager posted to the main thread, so setup has finished when
        // connect returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupReportsNoOwnedPurchases() {
        assertTrue(setupFinished);
        assertEquals(0, reported.size());
    }

    @Test
    public void purchaseFlowEndsUnbought() {
        manager.initiatePurchaseFlow("25201", BillingClient.SkuType.SUBS);
        manager.initiatePurchaseFlow("25210", BillingClient.SkuType.INAPP);
        // Neither flow reports a purchase once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reported.size());
        manager.destroy();
    }

    @Test
    public void ownedPurchaseIsReportedAtSetup() throws Exception {
        BillingClient.setPurchase(BillingClient.SkuType.SUBS,
                new Purchase("{\"productId\":\"25201\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "sig"));
        connect();
        // Cleared right after setup so the owned purchase does not carry into later tests;
        // reported holds exactly one item because setUp's connect ran with none.
        BillingClient.setPurchase(null, null);
        assertEquals(1, reported.size());
        assertEquals("25201", reported.get(0).getSkus().get(0));
    }
}
