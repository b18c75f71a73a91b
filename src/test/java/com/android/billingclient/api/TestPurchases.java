package com.android.billingclient.api;

import java.util.Collections;

/** Test code's way to put a purchase into the billing stand-in: nobody can pay there otherwise. */
public final class TestPurchases {

    public static Purchase hold(String product, int purchaseState, boolean acknowledged) {
        Purchase purchase = make(product, purchaseState, acknowledged);
        BillingClient.heldPurchases.add(purchase);
        return purchase;
    }

    public static Purchase make(String product, int purchaseState, boolean acknowledged) {
        return new Purchase(Collections.singletonList(product), purchaseState, "token-" + product, acknowledged);
    }

    public static void clear() {
        BillingClient.heldPurchases.clear();
    }
}
