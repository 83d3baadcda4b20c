package com.android.billingclient.api;

/** Part of the Play billing stand-in (see BillingClient): the stand-in keeps no pending purchases. */
public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
