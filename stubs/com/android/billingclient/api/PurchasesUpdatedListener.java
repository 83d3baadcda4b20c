package com.android.billingclient.api;

import java.util.List;

/** Part of the Play billing stand-in (see BillingClient). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
