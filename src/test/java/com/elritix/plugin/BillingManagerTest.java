/*
 * Tests the BillingManager singleton against the BillingClient on the test classpath, whose reset,
 * putOnSale and markPaid set up a store with gem_100 for sale. Each test re-initialises the
 * manager with a new activity and clears the log. It then reads Unity messages and Airbridge
 * events back as log lines by tag.
 */
package com.elritix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * One instance is shared across tests, which is why setUp calls init again every time.
     */
    private final BillingManager billing = BillingManager.getInstance();

    @Before
    public void setUp() {
        BillingClient.reset();
        // The price is in micros: 1_200_000_000 / 1_000_000 gives 1200.0, the value the Airbridge
        // order event must carry.
        BillingClient.putOnSale("gem_100", 1_200_000_000L, "KRW", "₩1,200");
        billing.init(Robolectric.buildActivity(Activity.class).setup().get(), "gem_100");
        // Clearing here keeps the messages from setUp's init out of every assertion.
        ShadowLog.clear();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<String> unity() {
        return logs("UnityPlayer");
    }

    @Test
    public void initSendsTheProductsOnSaleThenSuccess() {
        // Calling init after the cleared log repeats the product info and then the success
        // message, in that order.
        billing.init(Robolectric.buildActivity(Activity.class).setup().get(), "gem_100");
        assertEquals(List.of("AndroidManager.OnReceiveProductInfo(gem_100|₩1,200|KRW)",
                "AndroidManager.OnBillingInitSuccess(BillingManager Init Success)"), unity());
    }

    @Test
    public void requestPurchaseFailsUnlessKnownAndPaid() {
        // An unknown id fails, and gem_100 fails while unpaid; only after markPaid does the same
        // request succeed.
        billing.requestPurchase("unknown");
        billing.requestPurchase("gem_100");
        BillingClient.markPaid("gem_100");
        billing.requestPurchase("gem_100");
        assertEquals(List.of("AndroidManager.OnBillingPurchaseFail()", "AndroidManager.OnBillingPurchaseFail()",
                "AndroidManager.OnBillingPurchaseSuccess(gem_100)"), unity());
        String order = logs("Airbridge").get(0);
        assertTrue(order, order.startsWith("airbridge.ecommerce.order.completed")
                && order.contains("productID=gem_100") && order.contains("value=1200.0"));
    }

    @Test
    public void restorePurchaseSendsEachOwnedProductOrFails() {
        billing.restorePurchase();
        assertEquals(List.of("AndroidManager.OnBillingRestoreFail(No purchases found)"), unity());
        BillingClient.markPaid("gem_100");
        billing.requestPurchase("gem_100");
        // Drops the purchase messages so the list holds only the restore result.
        ShadowLog.clear();
        billing.restorePurchase();
        assertEquals(List.of("AndroidManager.OnBillingRestoreSuccess(gem_100)"), unity());
    }

    @Test
    public void checkPurchaseItemStateLogsWhatIsOwned() {
        billing.checkPurchaseItemState();
        assertTrue(logs("BillingManager").contains(">>> Purchase Item is Nothing ! List Size is ZERO"));
        BillingClient.markPaid("gem_100");
        billing.requestPurchase("gem_100");
        billing.checkPurchaseItemState();
        assertTrue(logs("BillingManager").contains(">>> Purchase SKU : gem_100"));
    }

    @Test
    public void onPurchasesUpdatedAnswersEachOutcome() {
        // The expected answers come in call order. The pending purchase gives Fail(2) and the
        // purchased one with token not-issued gives Fail(8). USER_CANCELED gives Fail() with no
        // code, ITEM_ALREADY_OWNED reports a restore of gem_100 though no list is passed, and
        // ERROR gives Fail(6).
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                List.of(new Purchase("gem_100", "t1", Purchase.PurchaseState.PENDING)));
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                List.of(new Purchase("gem_100", "not-issued", Purchase.PurchaseState.PURCHASED)));
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""), null);
        assertEquals(List.of("AndroidManager.OnBillingPurchaseFail(2)", "AndroidManager.OnBillingPurchaseFail(8)",
                "AndroidManager.OnBillingPurchaseFail()", "AndroidManager.OnBillingRestoreSuccess(gem_100)",
                "AndroidManager.OnBillingPurchaseFail(6)"), unity());
    }
}
