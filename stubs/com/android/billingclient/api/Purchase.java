/*
 * Built here from three fields, whereas Play's Purchase is built from its JSON and a signature,
 * and that JSON holds many more fields.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Part of the Play billing stand-in (see BillingClient): one purchase of one product. */
public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String productId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return new JSONObject(Map.of("productId", productId, "purchaseToken", purchaseToken,
                "purchaseState", purchaseState)).toString();
    }

    /** The stand-in signs nothing. */
    public String getSignature() {
        return "";
    }
}
