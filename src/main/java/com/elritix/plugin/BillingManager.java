/*
 * Wraps the Play Billing client in a process-wide singleton that sells one-time in-app products
 * for a Unity game and reports each result to the Unity object "AndroidManager" through
 * UnitySendMessage. init must be called first. It builds the client and connects, and on a
 * successful setup it queries one product's details, caches them and sends their price text to
 * Unity. requestPurchase looks up the cached details and opens the purchase screen. The client
 * then calls onPurchasesUpdated, which acknowledges each purchased item; after the acknowledgement
 * it sends an Airbridge order event and tells Unity the purchase succeeded. The fields productID,
 * purchaseToken, purchasePrice and purchaseCurrency carry state between these asynchronous
 * callbacks, so they describe only the most recent purchase.
 */
package com.elritix.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ab180.airbridge.Airbridge;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Product id of the purchase in progress. requestPurchase sets it, init clears it, and the
     * success messages send it back to Unity.
     */
    private String productID = "";
    /**
     * Token of the last purchase that reached PURCHASED, stored by handlePurchase. It is logged on
     * acknowledgement and sent as the Airbridge transactionID.
     */
    private String purchaseToken = "";
    /**
     * On OK it reports OnBillingPurchaseSuccess with productID; on any other code it reports
     * OnBillingPurchaseFail with the numeric code as text.
     */
    private ConsumeResponseListener consumeResponseListener;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static BillingManager instance;
    private static final String TAG = BillingManager.class.getSimpleName();

    private BillingClient billingClient;
    /**
     * Details from the last query that returned OK with a non-null list. Until then it is null,
     * and requestPurchase fails at once.
     */
    private List<ProductDetails> productDetailsList;
    private Context context;

    /**
     * Price in whole currency units and the currency code of the last product with a one-time
     * offer seen by getProductList. These come from the queried details, not from the Purchase,
     * and feed the Airbridge event.
     */
    private double purchasePrice = 0.0;
    private String purchaseCurrency = "";

    public static BillingManager getInstance() {
        if (instance == null)
            instance = new BillingManager();
        return instance;
    }

    /**
     * Resets the purchase state and builds a client on the application context, with this object
     * as the purchase listener and pending purchases enabled for one-time products. It then starts
     * connecting; productId is used only after setup succeeds, to query that product's details.
     * The two response listeners are created here, so acknowledgement callbacks depend on init
     * having run.
     */
    public void init(Context ctx, @NonNull final String productId) {
        productID = "";
        purchaseToken = "";
        context = ctx;

        Log.d(TAG, ">>> BillingManager Init , Product ID : " + productId);

        // The application context keeps the client from holding on to the Activity passed in as
        // ctx.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                Log.d(TAG, "Billing setup finished. Code: " + billingResult.getResponseCode()
                        + ", Msg: " + billingResult.getDebugMessage());

                // The details query is asynchronous, so Unity gets OnBillingInitSuccess before the
                // product info arrives.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, ">>> BillingManager Init Success");

                    getProductList(productId);
                    UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingInitSuccess", "BillingManager Init Success");
                } else {
                    // A failed setup is only logged; Unity receives no message.
                    Log.d(TAG, ">>> BillingManager Init Failed : " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, ">>> Disconnected From Google Pay Server");
                // Passing this same listener means each successful reconnect queries the product
                // again and sends OnBillingInitSuccess again.
                billingClient.startConnection(this);
            }
        });


        consumeResponseListener = (billingResult, purchaseToken1) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consume Success : " + purchaseToken1);
                UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseSuccess", productID);
            } else {
                Log.d(TAG, "Consume Failed - Error : " + billingResult.getResponseCode() + ", Product : " + purchaseToken1);
                UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", Integer.toString(billingResult.getResponseCode()));
            }
        };

        // Unity hears of success only after the acknowledgement returns OK, and the Airbridge
        // event is sent just before that message. On failure Unity gets the response code as a
        // decimal string, for example "6".
        acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Acknowledge Success : " + purchaseToken);

                sendAirbridgePurchase(productID, purchasePrice, purchaseCurrency);
                UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseSuccess", productID);
            } else {
                Log.d(TAG, "Acknowledge Failed - Error : " + billingResult.getResponseCode());
                UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", Integer.toString(billingResult.getResponseCode()));
            }
        };
    }

    /**
     * Records productId first so that the later asynchronous callbacks report it. If the details
     * were never loaded, or the id has no cached entry with a one-time offer, it sends
     * OnBillingPurchaseFail with an empty string and never opens the purchase screen.
     */
    public void requestPurchase (@NonNull final String productId) {
        Log.d(TAG, ">>> requestPurchase , Product ID : " + productId);
        productID = productId;

        if(productDetailsList == null || productDetailsList.isEmpty()) {
            Log.d(TAG, ">>> requestPurchase , ProductDetailsList is empty");
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", "");
            return;
        }

        ProductDetails productDetails = null;
        for (ProductDetails pd : productDetailsList) {
            if (pd.getProductId().equals(productId)) {
                productDetails = pd;
                break;
            }
        }

        // Only products with a one-time purchase offer can be bought here; any other match is
        // treated as not found.
        if (productDetails == null || productDetails.getOneTimePurchaseOfferDetails() == null) {
            Log.d(TAG, ">>> No valid product found");
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", "");
            return;
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();

        BillingFlowParams billingParam =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                Collections.singletonList(productDetailsParams)
                        )
                        .build();

        Log.d(TAG, ">>> launchBillingFlow Start");

        // launchBillingFlow needs an Activity, so the Context given to init must be one; the
        // outcome arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow((Activity)context, billingParam);
    }

    /**
     * Queries one INAPP product by id. The result arrives on the listener, which sends price text
     * to Unity and replaces the cached details list on success.
     */
    public void getProductList(@NonNull final String productID) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // For each returned product with a one-time offer, it sends
        // "id|formattedPrice|currencyCode" to OnReceiveProductInfo and keeps its price for
        // Airbridge. With several products, the last one wins.
        ProductDetailsResponseListener productDetailsUpdated = (billingResult, productDetailsList) -> {
            Log.d(TAG, ">>> queryProductDetailsAsync Result : " + billingResult);
            Log.d(TAG, "queryProductDetailsAsync - Code: " + billingResult.getResponseCode()
                    + ", Msg: " + billingResult.getDebugMessage());
            Log.d(TAG, "details count = " + (productDetailsList == null ? 0 : productDetailsList.size()));

            for (ProductDetails pd : productDetailsList) {
                Log.d(TAG, "productId=" + pd.getProductId()
                        + ", offer=" + (pd.getOneTimePurchaseOfferDetails() != null));
                ProductDetails.OneTimePurchaseOfferDetails offer =
                        pd.getOneTimePurchaseOfferDetails();
                if (offer != null) {
                    String unityPrice = offer.getFormattedPrice();
                    String currencyCode = offer.getPriceCurrencyCode();
                    // Prices come in micros: 4_990_000 becomes 4.99.
                    purchasePrice = offer.getPriceAmountMicros() / 1_000_000.0;
                    purchaseCurrency = currencyCode;

                    // For example, "gem_pack|₩5,500|KRW", split on "|" by the receiver.
                    String sendText = pd.getProductId() + "|" +
                            unityPrice + "|" +
                            currencyCode;
                    UnityPlayer.UnitySendMessage(
                            "AndroidManager",
                            "OnReceiveProductInfo",
                            sendText
                    );
                    Log.d(TAG, ">>> Send product info to Unity: " + sendText);
                }
            }

            // On any other result the previously cached list stays in place.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && productDetailsList != null) {

                this.productDetailsList = productDetailsList;
            } else {
                Log.d(TAG, ">>> Failed to get product details : " + billingResult.getResponseCode());
            }
        };
        billingClient.queryProductDetailsAsync(queryParams, productDetailsUpdated);
    }
    /**
     * Called by the billing client after launchBillingFlow. On OK, each purchase goes to
     * handlePurchase. A cancel sends an empty fail message, and already owning the item is
     * reported as a restore. Any other code is sent to Unity as decimal text.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated - Code: " + billingResult.getResponseCode()
                + ", Msg: " + billingResult.getDebugMessage());

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "Purchase Success : " + purchases);
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User Canceled");
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", "");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Reports the id of the first cached product; init queries exactly one id, so this is
            // that product.
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingRestoreSuccess", productDetailsList.get(0).getProductId());
        } else {
            Log.d(TAG, "Purchase Failed : " + billingResult.getResponseCode());
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", Integer.toString(billingResult.getResponseCode()));
        }
    }

    /**
     * Purchases not in the PURCHASED state, such as pending ones, are reported to Unity as
     * failures carrying the state number. Purchased ones are acknowledged but not consumed, so
     * Play keeps them owned and restorePurchase can find them.
     */
    private void handlePurchase(Purchase purchase) {

        AcknowledgePurchaseParams acknowledgePurchaseParams = null;

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingPurchaseFail", Integer.toString(purchase.getPurchaseState()));
            return;
        }

        Log.d(TAG, ">>> Purchase PURCHASED");

        purchaseToken = purchase.getPurchaseToken();

        acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The outcome is handled by acknowledgePurchaseResponseListener, built in init.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Asks Play for the owned INAPP purchases and sends OnBillingRestoreSuccess once for each,
     * carrying that purchase's first product id. An empty list sends "No purchases found"; an
     * error or null list sends "No Restore Items".
     */
    public void restorePurchase() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    Log.d(TAG, "queryPurchasesAsync - Code: " + billingResult.getResponseCode()
                            + ", Msg: " + billingResult.getDebugMessage());
                    Log.d(TAG, "Restore Response : " + billingResult.getResponseCode());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        if (purchases.isEmpty()) {
                            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingRestoreFail", "No purchases found");
                            return;
                        }
                        for (Purchase purchase : purchases) {
                            Log.d(TAG, "Restore Success : " + purchase.getProducts().get(0));
                            UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingRestoreSuccess", purchase.getProducts().get(0));
                        }
                    } else {
                        Log.d(TAG, "No Restore Items");
                        UnityPlayer.UnitySendMessage("AndroidManager", "OnBillingRestoreFail", "No Restore Items");
                    }
                }
        );
    }

    /**
     * Diagnostic only: it logs each owned INAPP purchase's first product id, JSON and signature,
     * and sends nothing to Unity.
     */
    public void checkPurchaseItemState() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    Log.d(TAG, ">>> Check Purchase Response Code : " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        if (purchases.isEmpty()) {
                            Log.d(TAG, ">>> Purchase Item is Nothing ! List Size is ZERO");
                            return;
                        }
                        for (Purchase purchase : purchases) {
                            Log.d(TAG, ">>> Purchase SKU : " + purchase.getProducts().get(0));
                            Log.d(TAG, ">>> Origin JSON : " + purchase.getOriginalJson());
                            Log.d(TAG, ">>> Signature : " + purchase.getSignature());
                        }
                    } else {
                        Log.d(TAG, ">>> Check Purchase Response Code : " + billingResult.getResponseCode());
                    }
                }
        );
    }

    /**
     * Tracks an Airbridge "order completed" event with the total price, the currency,
     * purchaseToken as the transaction id, and a single-item product list. Any exception is caught
     * and logged, so the Unity success message sent after this call still goes out.
     */
    private void sendAirbridgePurchase(String productId, double price, String currency) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("value", price);
            params.put("currency", currency);
            params.put("inAppPurchased", true);
            params.put("transactionID", purchaseToken);
            // The anonymous subclasses build a one-element list holding one product map that
            // repeats id, price and currency.
            params.put("products", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("productID", productId);
                    put("price", price);
                    put("currency", currency);
                }});
            }});

            Map<String, Object> extras = new HashMap<>();
            extras.put("platform", "android");

            Airbridge.trackEvent(
                    "airbridge.ecommerce.order.completed",
                    params,
                    extras
            );

            Log.d(TAG, ">> Airbridge Purchase sent: " + productId + " / " + price + " " + currency);

        } catch (Exception e) {
            Log.e(TAG, ">> Airbridge Purchase failed: " + e.getMessage());
        }
    }
}
