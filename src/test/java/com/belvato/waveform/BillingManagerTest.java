/*
 * Feeds BillingManager billing answers and checks which purchase-flow states it reports, in order.
 * Each test builds a new manager whose listener is states::add, so every report lands in the
 * states list. The billing stub's held purchases are emptied first. Answers arrive either straight
 * through onPurchasesUpdated or as the held purchases that purchaseFlow_start finds.
 */
package com.belvato.waveform;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;
import com.belvato.waveform.Lib.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How BillingManager maps billing's answers to purchase-flow states. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The assertions compare whole lists, so both the number of reports and their order count.
     */
    private final List<Integer> states = new ArrayList<>();
    private BillingManager billingManager;

    @Before
    public void setUp() throws Exception {
        // The private static field named singleton is set to null before getInstance, so no
        // manager from an earlier test is left in it.
        Field singleton = BillingManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Held purchases are static in the billing stub and outlive a test.
        TestPurchases.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billingManager = BillingManager.getInstance(activity, states::add);
    }

    @Test
    public void purchaseUpdatesMapToFlowStates() {
        // Expected, in order: OK with null, with an empty list or with only another product gives
        // unexpected error. A pending paid_version gives pending, and a purchased one gives
        // success. Already owned restores. Network error and service unavailable both give network
        // error. User canceled gives canceled, and billing unavailable gives unexpected error.
        update(BillingResponseCode.OK, null);
        update(BillingResponseCode.OK, Collections.emptyList());
        update(BillingResponseCode.OK, Collections.singletonList(TestPurchases.make("other", Purchase.PurchaseState.PURCHASED, true)));
        update(BillingResponseCode.OK, Collections.singletonList(TestPurchases.make("paid_version", Purchase.PurchaseState.PENDING, false)));
        update(BillingResponseCode.OK, Collections.singletonList(TestPurchases.make("paid_version", Purchase.PurchaseState.PURCHASED, true)));
        update(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        update(BillingResponseCode.NETWORK_ERROR, null);
        update(BillingResponseCode.SERVICE_UNAVAILABLE, null);
        update(BillingResponseCode.USER_CANCELED, null);
        update(BillingResponseCode.BILLING_UNAVAILABLE, null);

        assertEquals(List.of(BillingManager.PF_UNEXPECTED_ERROR, BillingManager.PF_UNEXPECTED_ERROR,
                BillingManager.PF_UNEXPECTED_ERROR, BillingManager.PF_NEW_PURCHASE_PENDING,
                BillingManager.PF_NEW_PURCHASE_SUCCESS, BillingManager.PF_PREVIOUS_PURCHASE_RESTORED,
                BillingManager.PF_NETWORK_ERROR, BillingManager.PF_NETWORK_ERROR,
                BillingManager.PF_USER_CANCELED_PURCHASE, BillingManager.PF_UNEXPECTED_ERROR), states);
    }

    @Test
    public void heldPurchasesMapToFlowStates() {
        TestPurchases.hold("paid_version", Purchase.PurchaseState.PURCHASED, true);
        // The call itself returns flow-started, while the restore is reported through the listener
        // as the first entry of states.
        assertEquals(BillingManager.PF_FLOW_STARTED_SUCCESSFULLY, billingManager.purchaseFlow_start());
        TestPurchases.clear();
        TestPurchases.hold("paid_version", Purchase.PurchaseState.PENDING, false);
        billingManager.purchaseFlow_start();
        TestPurchases.clear();
        TestPurchases.hold("other", Purchase.PurchaseState.PURCHASED, true);
        billingManager.purchaseFlow_start();

        assertEquals(List.of(BillingManager.PF_PREVIOUS_PURCHASE_RESTORED, BillingManager.PF_NEW_PURCHASE_PENDING,
                BillingManager.PF_UNEXPECTED_ERROR), states);
    }

    /**
     * Calls onPurchasesUpdated directly, in the billing client's place, with a result that holds
     * only the response code.
     */
    private void update(int responseCode, List<Purchase> purchases) {
        billingManager.onPurchasesUpdated(new BillingResult(responseCode), purchases);
    }
}
