/*
 * Runs a one-time in-app purchase of the single "paid_version" product through the Play Billing
 * client and reports each outcome to a listener as one of the PF_ integer codes. Building the
 * instance starts the client connection, and a successful connection caches the product details
 * through either the ProductDetails API or the older SkuDetails API, depending on which one the
 * device supports. purchaseFlow_start proceeds only once the client is connected and details are
 * cached. It first checks existing purchases and opens the purchase screen only if there are none.
 * The purchase query, onPurchasesUpdated and acknowledgement all end in
 * purchaseFlow_informListenerOnUIThread, which calls the listener on the activity's UI thread.
 */
package com.belvato.waveform.Lib;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Shared instance created by the first getInstance call; it keeps the Activity from that first
     * call for its whole life.
     */
    private static BillingManager singleton = null;
    private final Activity activity;
    /**
     * Replaced on every later getInstance call, so only the most recently registered listener
     * receives results.
     */
    private BillingManagerListener billingManagerListener;
    /**
     * Written only by the connection callbacks: false until setup succeeds, and set back to false
     * on a failed setup or a disconnect. Only initBillingClient starts a connection.
     */
    private boolean isBillingClientConnected = false;
    private BillingClient billingClient = null;
    //used for newer version google play service, product id format is str (e.g., "paid_version")
    private ProductDetails availableProductDetails = null;
    //used for older version google play service, sku id format is str (e.g., "paid_version")
    private SkuDetails availableSkuDetails = null;
    /**
     * Product id used both to query details and to check that a returned purchase is the paid
     * version.
     */
    private static final String PAID_VERSION_ID = "paid_version";
    /**
     * Negative codes are failures and positive codes are purchase outcomes; all are passed to
     * BillingManagerListener.purchaseFlowStateListener.
     */
    public static int PF_NETWORK_ERROR = -1;
    public static int PF_UNEXPECTED_ERROR = -2;
    public static int PF_NEW_PURCHASE_SUCCESS = 1;
    public static int PF_NEW_PURCHASE_PENDING = 2;
    public static int PF_PREVIOUS_PURCHASE_RESTORED = 3;
    public static int PF_USER_CANCELED_PURCHASE = 4;
    /**
     * Has no initializer, so it holds Java's default of 0, which differs from every other PF_
     * code.
     */
    public static int PF_FLOW_STARTED_SUCCESSFULLY;

    private  BillingManager(Activity thisActivity, BillingManagerListener thisBillingManagerListener) {
        activity = thisActivity;
        billingManagerListener = thisBillingManagerListener;
        initBillingClient();
    }

    /**
     * Only the first call builds the manager and connects the client. Later calls ignore
     * thisActivity and only swap in the new listener.
     */
    public static BillingManager getInstance(Activity thisActivity, BillingManagerListener thisBillingManagerListener){
        if (singleton == null){
            singleton = new BillingManager(thisActivity, thisBillingManagerListener);
        }
        else{
            singleton.billingManagerListener = thisBillingManagerListener;
        }

        return  singleton;
    }

    /**
     * Registering this class as the PurchasesUpdatedListener routes purchase screen results to
     * onPurchasesUpdated. enablePendingPurchases allows purchases in the PENDING state to be
     * delivered.
     */
    private void initBillingClient(){
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous. Product details are queried only after a successful
        // setup, so they are not available right after construction.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBillingClientConnected = true;
                    queryProductDetails();
                } else {
                    isBillingClientConnected = false;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                isBillingClientConnected = false;
            }
        });
    }

    /**
     * Makes the same feature check as purchaseFlow_launchBillingFlow, so the cached details match
     * the API used to launch the purchase.
     */
    private void queryProductDetails(){
        if (isGooglePlayServiceNewFeatureSupported()){
            queryProductDetailsFromNewerPlayService();
        }else{
            queryProductDetailsFromLegacyPlayService();
        }
    }

    private void queryProductDetailsFromNewerPlayService(){

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PAID_VERSION_ID)

                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // Stores only the first result, and only if its id matches. On any failure
                        // availableProductDetails stays null and isBillingServiceReady keeps
                        // returning false.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            if (!productDetailsList.isEmpty() && productDetailsList.get(0) != null){
                                if (productDetailsList.get(0).getProductId().equals(PAID_VERSION_ID)){
                                    availableProductDetails = productDetailsList.get(0);
                                }
                            }

                        }
                    }
                }
        );
    }

    private void queryProductDetailsFromLegacyPlayService(){

        List<String> skuList = new ArrayList<>();
        skuList.add(PAID_VERSION_ID);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    // The legacy listener also checks for a null list. A non-OK or empty response
                    // leaves availableSkuDetails null.
                    if (skuDetailsList != null && !skuDetailsList.isEmpty() && skuDetailsList.get(0) != null){
                        if (skuDetailsList.get(0).getSku().equals(PAID_VERSION_ID)){
                            availableSkuDetails = skuDetailsList.get(0);
                        }
                    }

                }
            }
        });
    }

    //this is the function to call to start the purchase flow
    //after this function runs successfully, it will inform the registered listener
    public int purchaseFlow_start(){
        // Also returns PF_NETWORK_ERROR when the client is connected but product details have not
        // arrived yet.
        if (!isBillingServiceReady()){
            return PF_NETWORK_ERROR;
        }

        purchaseFlow_queryPurchase();
        // Returns as soon as the asynchronous purchase query is issued. The real outcome reaches
        // the listener later on the UI thread.
        return PF_FLOW_STARTED_SUCCESSFULLY;
    }

    /**
     * Looks only at the first owned in-app purchase. No purchase opens the purchase screen. A
     * PENDING paid_version purchase reports PF_NEW_PURCHASE_PENDING. A PURCHASED and acknowledged
     * one reports PF_PREVIOUS_PURCHASE_RESTORED. Any other product or state reports
     * PF_UNEXPECTED_ERROR.
     */
    private void purchaseFlow_queryPurchase(){
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                }
                else{
                    // An empty list means nothing is owned yet, so the purchase screen is opened.
                    if (list.isEmpty()){
                        purchaseFlow_launchBillingFlow();
                    }
                    else{
                        if (list.get(0) == null){
                            purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                        }
                        else{
                            if (!list.get(0).getProducts().contains(PAID_VERSION_ID)){
                                purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                            }
                            else{
                                if(list.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING){
                                    //TODO: need to handle pending purchase status
                                    purchaseFlow_informListenerOnUIThread(PF_NEW_PURCHASE_PENDING);
                                }
                                else if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                    // An owned but unacknowledged purchase is acknowledged here,
                                    // and the listener then gets PF_NEW_PURCHASE_SUCCESS rather
                                    // than PF_PREVIOUS_PURCHASE_RESTORED.
                                    if(!list.get(0).isAcknowledged()){
                                        purchaseFlow_startAcknowledgeFlow(list.get(0));
                                    }
                                    else{
                                        purchaseFlow_informListenerOnUIThread(PF_PREVIOUS_PURCHASE_RESTORED);
                                    }
                                }
                                else{
                                    purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                                }
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Builds the launch parameters from whichever details object matches the feature check. The
     * ProductDetails path wraps the one product in a single-item list.
     */
    private void purchaseFlow_launchBillingFlow(){
        BillingFlowParams billingFlowParams = null;
        if (isGooglePlayServiceNewFeatureSupported()){
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(availableProductDetails).build());

            billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
        }
        else{
            billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(availableSkuDetails)
                            .build();
        }

        // Opens the purchase screen over the activity from the first getInstance call. Its result
        // arrives later through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Maps the purchase screen result to PF_ codes. An OK result passes its first purchase on for
     * checking. ITEM_ALREADY_OWNED becomes PF_PREVIOUS_PURCHASE_RESTORED. NETWORK_ERROR and
     * SERVICE_UNAVAILABLE both become PF_NETWORK_ERROR. USER_CANCELED becomes
     * PF_USER_CANCELED_PURCHASE. A null list, an empty list or any other code becomes
     * PF_UNEXPECTED_ERROR.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            if (purchases == null){
                purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                return;
            }
            else{
                if (!purchases.isEmpty() && purchases.get(0) != null){
                    purchaseFlow_handlePurchaseResponse(purchases.get(0));
                }
                else{
                    purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                    return;
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            purchaseFlow_informListenerOnUIThread(PF_PREVIOUS_PURCHASE_RESTORED);
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR){
            purchaseFlow_informListenerOnUIThread(PF_NETWORK_ERROR);
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE){
            purchaseFlow_informListenerOnUIThread(PF_NETWORK_ERROR);
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            purchaseFlow_informListenerOnUIThread(PF_USER_CANCELED_PURCHASE);
            return;
        }
        else{
            purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
            return;
        }
    }

    /**
     * Follows the same checks as the branch in purchaseFlow_queryPurchase. Here an already
     * acknowledged purchase counts as a new success, because it came from the purchase screen.
     */
    private void purchaseFlow_handlePurchaseResponse(final Purchase purchase){
        if(!purchase.getProducts().contains(PAID_VERSION_ID)){
            purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
        }
        else{
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                //TODO: need to handle pending purchase status
                purchaseFlow_informListenerOnUIThread(PF_NEW_PURCHASE_PENDING);
            }
            else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                if(!purchase.isAcknowledged()){
                    purchaseFlow_startAcknowledgeFlow(purchase);
                }
                else{
                    purchaseFlow_informListenerOnUIThread(PF_NEW_PURCHASE_SUCCESS);
                }
            }
            else{
                purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
            }
        }
    }

    /**
     * Acknowledges the purchase by its token. An OK reply reports PF_NEW_PURCHASE_SUCCESS and any
     * other reply reports PF_UNEXPECTED_ERROR.
     */
    private void purchaseFlow_startAcknowledgeFlow(Purchase purchase){
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            purchaseFlow_informListenerOnUIThread(PF_NEW_PURCHASE_SUCCESS);
                        }
                        else{
                            purchaseFlow_informListenerOnUIThread(PF_UNEXPECTED_ERROR);
                        }
                    }
                });
    }

    /**
     * Billing callbacks can arrive off the UI thread, so the call is posted to the activity's UI
     * thread. The listener field is read when the Runnable runs, so a listener swapped in before
     * then receives the result.
     */
    private void purchaseFlow_informListenerOnUIThread (final int purchaseFlowResponseCode){
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                billingManagerListener.purchaseFlowStateListener(purchaseFlowResponseCode);
            }
        });
    }

    /**
     * Requires a built client, a live connection and at least one cached details object. For
     * example, a connected client whose details query failed is not ready.
     */
    private boolean isBillingServiceReady(){
        return billingClient != null && (availableProductDetails != null || availableSkuDetails != null)
                && isBillingClientConnected;
    }

    /**
     * Checks the PRODUCT_DETAILS feature: OK selects the ProductDetails API, and any other
     * response selects the SkuDetails API.
     */
    private boolean isGooglePlayServiceNewFeatureSupported(){
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return  billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
