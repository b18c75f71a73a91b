// Stand-in for Play billing, which no registry reached here serves: only what the app calls.
// Every purchase held here is an in-app one, so the product type selects nothing.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
