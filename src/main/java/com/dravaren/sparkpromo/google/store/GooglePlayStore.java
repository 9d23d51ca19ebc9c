/*
 * Connects the Google Play Billing Library to native code. Calls from the native side start
 * purchases, consumptions, restores, purchase-detail lookups and product-detail queries, and each
 * outcome goes back through one of the private native notify methods. Each of the five request
 * methods first checks the billing connection state, posts an immediate failure to the UI thread
 * when not connected, and restarts the connection only from the disconnected state. Each kind of
 * request allows one call in flight, tracked by a token field that the matching handle method
 * clears before it calls its notify method. A per-product cache of purchase JSON, tokens and
 * signatures is filled by inventory queries and read by consume and getPurchaseDetails. Product
 * types registered through setProductType decide whether SKUs are queried as in-app items or
 * subscriptions.
 */
package com.dravaren.sparkpromo.google.store;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The overridden destroy, pause, resume and onActivityResult come from IStoreEventListener, and
 * PurchasesUpdatedListener delivers purchase-flow results to onPurchasesUpdated.
 */
public class GooglePlayStore implements IStoreEventListener, PurchasesUpdatedListener
{
    // *********************************************************************************************** INTERNAL TYPES

    private static class PurchaseInfo
    {
        /**
         * Filled by addPurchaseInfo: productId and purchaseToken are read from the purchase's
         * JSON, purchaseData keeps that JSON unchanged, and purchaseSignature is the signature
         * delivered with it.
         */
        public String productId;
        public String purchaseToken;
        public String purchaseData;
        public String purchaseSignature;
    }

    /**
     * Callback for updatePurchaseInfoAsync; consume uses it only as a signal to read the cache
     * again.
     */
    private interface IUpdatePurchaseInfoListener 
    {
        /**
         * Receives the result of the query pass that ended the refresh: the first failing pass, or
         * the subscription pass when both passes succeed.
         */
        void    onReady(BillingResult result);
    }

    // *********************************************************************************************** CONSTANTS

    private final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    /**
     * Product type codes as registered through setProductType. Only the subscription code selects
     * the SUBS SKU type, and UNDEFINED is what getProductType reports for a product that was never
     * registered.
     */
    private final int PRODUCT_TYPE_UNDEFINED = 3;
    private final String TAG = "GooglePlayStore";

    // *********************************************************************************************** MEMBERS

    private final Activity m_Activity;
    /**
     * Only changes which message handleServiceReady logs; it is cleared on the first successful
     * setup, so later setups log a restored connection.
     */
    private boolean m_IsFirstRun = true;
    /**
     * Set only by pause and resume.
     */
    private boolean m_IsPaused;
    /**
     * Single client built in the constructor. endConnection in destroy moves it to the CLOSED
     * state, after which the request methods no longer try to reconnect.
     */
    private final BillingClient m_BillingClient;

    /**
     * Product id of the purchase in flight, or null when none is running. Only one purchase runs
     * at a time across all products, and the id doubles as the token handed back to the caller.
     */
    private String m_PurchaseToken = null;
    /**
     * Product id of the consumption in flight, or null; the same one-at-a-time rule as for
     * purchases applies.
     */
    private String m_ConsumeToken = null;
    /**
     * Fresh Object identities for restore, purchase-detail and product-detail requests; null means
     * no request of that kind is running.
     */
    private Object m_RestoreToken = null;
    private Object m_PurchaseDetailsToken = null;
    private Object m_QueryToken = null;

    /**
     * Latest known purchase per product id, written from billing callbacks and read by consume and
     * getPurchaseDetails; every access goes through a synchronized block on the map itself.
     */
    private final Map<String, PurchaseInfo> m_PurchaseInfo = new HashMap<String, PurchaseInfo>();
    /**
     * Product id to type code as registered by the caller; request methods treat unregistered
     * products as in-app items.
     */
    private final Map<String, Integer> m_ProductTypes = new HashMap<String, Integer>();

    // *********************************************************************************************** CONSTRUCTOR / INITIALIZATION

    @SuppressWarnings("deprecation")
    public GooglePlayStore(final Activity activity)
    {
        super();

        // Initialize variables.

        m_IsPaused = false;
        m_Activity = activity;

        //  Create the client.

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
	    // The billing library requires pending purchases to be enabled before build is called.
	    builder.enablePendingPurchases();
        // Routes every purchase-flow outcome to onPurchasesUpdated.
        builder.setListener(this);
        m_BillingClient = builder.build();

        // Start the connection.

        startConnection();
    }

    /**
     * Connects asynchronously. The constructor calls this once, and the request methods call it
     * again only when they find the client disconnected, so a lost connection is not retried until
     * the next request.
     */
    private void    startConnection()
    {
        m_BillingClient.startConnection(new BillingClientStateListener() 
        {
            @Override
            public void onBillingSetupFinished(BillingResult result) 
            {
                // Only OK counts as ready; any other code is reported once as not supported,
                // together with the library's debug text.
                if (result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) 
                {
                    // The BillingClient is ready. You can query purchases here.
        
                    handleServiceReady();
                }
                else
                {
                    handleServiceNotSupported(result.getResponseCode(), result.getDebugMessage());
                }
            }
            
            // No reconnect happens here; the state stays DISCONNECTED until a request method sees
            // it and calls startConnection.
            @Override
            public void onBillingServiceDisconnected() 
            {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

                handleServiceNotReady();
            }
        });
    }
    
    /**
     * Ends the billing connection for good, since a closed client cannot be restarted.
     */
    @Override
    public void destroy()
    {
        m_BillingClient.endConnection();
    }

    @Override
    public void pause()
    {
        Log.d(TAG, "Pause");
        m_IsPaused = true;
    }

    @Override
    public void resume()
    {
        Log.d(TAG, "Resume");
        m_IsPaused = false;
    }

    /**
     * First setup and reconnection end in the same native notification; only the log text differs.
     */
    private void    handleServiceReady()
    {
        if (m_IsFirstRun)
        {
            Log.d(TAG, "Service ready.");
        }
        else
        {
            Log.d(TAG, "Service connected restored.");
        }

        m_IsFirstRun = false;

        notifyServiceReady();
    }
    
    /**
     * Runs when an established connection drops, so native code learns the service is not ready.
     */
    private void    handleServiceNotReady()
    {
        Log.d(TAG, "Service connection lost.");

        notifyServiceNotReady();
    }
    
    private void    handleServiceNotSupported(int responseCode, String debugMessage)
    {
        Log.d(TAG, "Service not ready.");

        notifyServiceNotSupported(responseCode, debugMessage);
    }

    // *********************************************************************************************** PRODUCT TYPE HANDLING

    public synchronized void    setProductType(String productId, int productType)
    {
        // A later call for the same id overwrites the earlier type; the type is read when a
        // request starts, so it affects only requests started afterwards.
        m_ProductTypes.put(productId, productType);
    }

    /**
     * Never returns null: an unregistered id yields PRODUCT_TYPE_UNDEFINED, which both callers
     * treat like an in-app product.
     */
    private Integer getProductType(String productId)
    {
        Integer productType = m_ProductTypes.get(productId);

        if (productType == null)
        {
            productType = PRODUCT_TYPE_UNDEFINED;
        }

        return productType;
    }

    /**
     * Ids are appended once per entry of productTypes, so the output follows that order rather
     * than the order of productIds, and a type listed twice adds its ids twice. Ids of a
     * registered type that productTypes does not list are left out, and unregistered ids come
     * last.
     */
    private ArrayList<String>    selectProductsWithGivenTypes(String[] productIds, Integer[] productTypes)
    {
        ArrayList<String>   result = new ArrayList<String>();

        for (Integer productType : productTypes)
        {
            for (String productId : productIds)
            {
                Integer currentProductType = m_ProductTypes.get(productId);

                if (currentProductType != null && currentProductType == productType)
                {
                    result.add(productId);
                }
            }
        }

        //  Append all products whose type is not known.

        for (String productId : productIds)
        {
            if (m_ProductTypes.containsKey(productId) == false)
            {
                result.add(productId);
            }
        }

        return result;
    }

    // *********************************************************************************************** PURCHASING

    public synchronized Object purchase(final String productId) 
    {

        // Returns the product id in every branch; this is the token the purchase notifications
        // carry for the request, and outcomes arrive only through the notify methods.
        final int connectionState = m_BillingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.CONNECTED) 
        {

            m_Activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    
                    handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    
                    // Reconnects only from DISCONNECTED: a CONNECTING client is already on its
                    // way, and a CLOSED one was ended by destroy and cannot restart.
                    if (!((connectionState == BillingClient.ConnectionState.CONNECTING) || (connectionState == BillingClient.ConnectionState.CLOSED))) 
                    {
                        startConnection();
                    }
                }
            });

        } 
        else 
        {
            // Any purchase in flight blocks a new one, while a consumption blocks only the
            // purchase of the same product; for example, consuming a while buying b is allowed.
            boolean purchaseInProgress = m_PurchaseToken != null;
            boolean consumptionInProgressForProduct = m_ConsumeToken != null && m_ConsumeToken.equals(productId);

            if (purchaseInProgress || consumptionInProgressForProduct) 
            {
                m_Activity.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        if (purchaseInProgress) 
                        {
                            handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Purchase already in progress.");
                        } 
                        else 
                        {
                            handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Consumption of this product is already in progress.");
                        }
                    }
                });
            } 
            else 
            {

                //  The product id is used as the purchase token.

                m_PurchaseToken = productId;

                //  Query the SKU details.

                List<String> skuList = new ArrayList<String>();
                skuList.add(productId);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                
                if (getProductType(productId) == PRODUCT_TYPE_SUBSCRIPTION) {
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                }
                else {
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                }

                //  Continue with purchase if info available.

                m_BillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() 
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) 
                    {
                        // A successful query alone is not enough; the first returned detail must
                        // be this very product before the flow is launched.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) 
                        {
                            if (skuDetailsList == null || (skuDetailsList.size() == 0) || skuDetailsList.get(0).getSku().equals(productId) == false) 
                            {
                                handlePurchaseFailed(m_PurchaseToken, productId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "SKU not available");
                            } 
                            else 
                            {
                                SkuDetails skuDetails = skuDetailsList.get(0);

                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                // Launching only shows the Google Play purchase screen; OK here
                                // means the flow started, and the real outcome arrives later in
                                // onPurchasesUpdated.
                                BillingResult response = m_BillingClient.launchBillingFlow(m_Activity, flowParams);

                                if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) 
                                {
                                    // An already owned item is reported as restored rather than
                                    // failed, the same mapping onPurchasesUpdated uses.
                                    if (response.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) 
                                    {
                                        handlePurchaseRestored(m_PurchaseToken, productId);
                                    } 
                                    else 
                                    {
                                        handlePurchaseFailed(m_PurchaseToken, productId, response.getResponseCode(), response.getDebugMessage());   
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            handlePurchaseFailed(m_PurchaseToken, productId, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });

                // The token stays set until one of the purchase handle methods clears it.
                return m_PurchaseToken;
            }
        }

        return productId;
    }

    /**
     * Receives the outcome of the launched flow. A purchase counts as succeeded only after Google
     * Play confirms the acknowledgement, and every branch reports m_PurchaseToken as both token
     * and product id.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) 
    {

        // Need to also check that this is the correct purchase/sku being returned
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            // Only the first purchase in the list is acknowledged and reported.
            final Purchase purchase = purchases.get(0);

            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Acknowledgement is asynchronous, so m_PurchaseToken stays set until this listener
            // reports success or failure.
            m_BillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() 
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) 
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
                    {
                        // The purchase's original JSON and signature go to native code unchanged.
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchase.getOriginalJson(), purchase.getSignature());
                       
                    } 
                    else 
                    {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            });

        } 
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) 
        {
            // Owning the item already is reported as a restore, matching the launch-time check in
            // purchase.
            handlePurchaseRestored(m_PurchaseToken, m_PurchaseToken);
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle the user cancelling the purchase flow.
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        }
        else
        {
            // Handle any other error codes.
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, result.getResponseCode(), result.getDebugMessage());
        }
    }

    private synchronized void    handlePurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature)
    {
        Log.i(TAG, String.format("%s: Purchase succeeded.", productId));

        // The token is cleared before notifying, so native code reacting to the callback can start
        // another purchase at once.
        m_PurchaseToken = null;

        notifyPurchaseSucceeded(purchaseToken, productId, purchaseData, purchaseSignature);
    }

    private synchronized void   handlePurchaseRestored(Object purchaseToken, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));

        m_PurchaseToken = null;

        notifyPurchaseRestored(purchaseToken, productId);
    }

    private synchronized void   handlePurchaseCancelled(Object purchaseToken, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));

        m_PurchaseToken = null;

        notifyPurchaseCancelled(purchaseToken, productId);
    }
    
    /**
     * The log shows the readable name from resultToString, while native code receives the numeric
     * code.
     */
    private synchronized void   handlePurchaseFailed(Object purchaseToken, String productId, int responseCode, String debugMessage)
    {
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(responseCode), debugMessage));

        m_PurchaseToken = null;

        notifyPurchaseFailed(purchaseToken, productId, responseCode, debugMessage);
    }

    // *********************************************************************************************** CONSUME PURCHASE
    
    public synchronized Object consume(final String productId) 
    {
        // Mirrors purchase: it returns the product id in every branch and reports only through the
        // consume notify methods.
        final int connectionState = m_BillingClient.getConnectionState();
        
        if (connectionState != BillingClient.ConnectionState.CONNECTED) 
        {
            m_Activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    
                    if (!((connectionState == BillingClient.ConnectionState.CONNECTING) || (connectionState == BillingClient.ConnectionState.CLOSED))) 
                    {
                        startConnection();
                    }
                }
            });
        } 
        else 
        {
            // Any consumption in flight blocks a new one, while a purchase blocks only consuming
            // the same product.
            boolean consumptionInProgress = m_ConsumeToken != null;
            boolean purchaseInProgressForProduct = m_PurchaseToken != null && m_PurchaseToken.equals(productId);

            if (consumptionInProgress || purchaseInProgressForProduct) 
            {
                m_Activity.runOnUiThread(new Runnable() 
                {
                    public void run()
                    {
                        if (consumptionInProgress) 
                        {
                            handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Consumption already in progress.");
                        } 
                        else 
                        {
                            handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR, "Purchase of this product is already in progress.");
                        }
                    }
                });
            } 
            else 
            {

                // The product id is used as the consume token.

                m_ConsumeToken = productId;

                //  Retrieve product information.

                PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
                // Without a cached entry the inventory is refreshed first. Whatever the refresh
                // returns, startConsume then decides from what the cache holds, so a refresh that
                // finds nothing ends as a consume failure.
                if (purchaseInfo == null)
                {
                    updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() 
                    {
                        @Override
                        public void    onReady(BillingResult result)
                        {
                            PurchaseInfo    purchaseInfo = getPurchaseInfo(productId);
                            startConsume(productId, purchaseInfo, true);
                        }
                    });
                }
                else
                {
                    startConsume(productId, purchaseInfo, true);
                }

                // The token stays set until handleConsumeSucceeded or handleConsumeFailed clears
                // it.
                return m_ConsumeToken;
            }
        }

        return productId;
    }

    /**
     * Consumes using the cached purchase token. allowRetry lets one ITEM_NOT_OWNED answer trigger
     * an inventory refresh and a second attempt with retry off, so at most two consume calls go
     * out per request.
     */
    private void                startConsume(final String productId, PurchaseInfo purchaseInfo, final boolean allowRetry)
    {
        if (purchaseInfo != null && purchaseInfo.purchaseToken != null)
        {
            ConsumeResponseListener listener = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult result, String outToken)
                {
                    // The cached token may be stale; after the refresh, the cache holds whatever
                    // Google Play currently reports for the product.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && allowRetry)
                    {
                        //  Refresh the purchase information and try once more.

                        updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() 
                        {
                            @Override
                            public void    onReady(BillingResult result)
                            {
                                PurchaseInfo    purchaseInfo = getPurchaseInfo(productId);
                                startConsume(productId, purchaseInfo, false);
                            }
                        });
                    }
                    else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // m_ConsumeToken still holds this product id here, because only the
                        // consume handle methods clear it.
                        handleConsumeSucceeded(m_ConsumeToken, productId);
                    }
                    else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    {
                        // Reached on an ITEM_NOT_OWNED answer to the retry; this fixed message
                        // replaces the library's debug text.
                        handleConsumeFailed(m_ConsumeToken, productId, result.getResponseCode(), "Product was not purchased therefore cannot be consumed.");
                    }
                    else
                    {
                        handleConsumeFailed(m_ConsumeToken, productId, result.getResponseCode(), result.getDebugMessage());
                    }
                }
            };

            // consumeAsync needs the purchase token taken from the purchase JSON, not the product
            // id.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseInfo.purchaseToken).build();
            m_BillingClient.consumeAsync(consumeParams, listener);
        }
        else
        if (purchaseInfo != null && purchaseInfo.purchaseToken == null)
        {
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information does not contain purchase token.");
        }
        else
        {
            // There is no cache entry even after a refresh, so the product was not among the owned
            // in-app items or subscriptions returned.
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information is not available.");
        }
    }

    private synchronized void   handleConsumeSucceeded(Object consumeToken, String productId)
    {
        Log.i(TAG, String.format("Consume succeeded: %s", productId));

        m_ConsumeToken = null;

        // The consumed purchase's token is spent, so dropping the entry makes the next consume of
        // this product fetch fresh data instead of reusing it.
        removePurchaseInfo(productId);

        notifyConsumeSucceeded(consumeToken, productId);
    }

    /**
     * Unlike success, failure leaves the cached entry in place for a later attempt.
     */
    private synchronized void   handleConsumeFailed(Object consumeToken, String productId, int responseCode, String debugMessage)
    {
        Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(responseCode), debugMessage));

        m_ConsumeToken = null;

        notifyConsumeFailed(consumeToken, productId, responseCode, debugMessage);
    }

    // *********************************************************************************************** RESTORE PROCESS

    public Object   restoreProducts()
    {
        // Restores only in-app purchases, because subscriptions are not queried here. A fresh
        // Object identifies this request and is returned in every branch.
        final Object    restoreToken = new Object();
        final int connectionState = m_BillingClient.getConnectionState();
        
        if (connectionState != BillingClient.ConnectionState.CONNECTED) 
        {
            m_Activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    handleRestoreFailed(restoreToken, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    
                    if (!((connectionState == BillingClient.ConnectionState.CONNECTING) || (connectionState == BillingClient.ConnectionState.CLOSED))) 
                    {
                        startConnection();
                    }
                }
            });
        } 
        else 
        {
            // Only one restore runs at a time; a rejected request is failed with its own token,
            // not the running one's.
            if (m_RestoreToken != null)
            {
                m_Activity.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        handleRestoreFailed(restoreToken, BillingClient.BillingResponseCode.ERROR, "Restore already in progress.");
                    }
                });
            }
            else
            {
                //  Create the token.

                m_RestoreToken = restoreToken;

                // Each owned purchase is cached for later consume or detail lookups and announced
                // to native code one by one before the final outcome.
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() 
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) 
                    {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) 
                        {
                            for (Purchase purchase : purchases) 
                            {
                                //  Add purchase info.

                                addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());

                                //  Notify Spark Promo.

                                handleRestoreProduct(m_RestoreToken, purchase.getSkus().get(0));
                            }

                            // Success comes after the per-product notifications, so native code
                            // has seen every restored product before it learns the restore
                            // finished; an empty list gives success with no product calls.
                            handleRestoreSucceeded(m_RestoreToken);
                        }
                        else
                        {
                            // A non-OK code or a null list ends the restore with the library's
                            // code and debug text.
                            handleRestoreFailed(m_RestoreToken, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });

                return m_RestoreToken;
            }
        }

        return restoreToken;
    }

    /**
     * Leaves m_RestoreToken untouched, because more products or the final outcome may still
     * follow.
     */
    private synchronized void    handleRestoreProduct(Object restoreToken, String productId)
    {
        Log.i(TAG, String.format("Product restored: %s", productId));

        notifyRestoreProduct(restoreToken, productId);
    }

    private synchronized void    handleRestoreSucceeded(Object restoreToken)
    {
        Log.i(TAG, "Restore succeded.");

        m_RestoreToken = null;

        notifyRestoreSucceeded(restoreToken);
    }
    
    private synchronized void    handleRestoreFailed(Object restoreToken, int responseCode, String debugMessage)
    {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(responseCode), debugMessage));

        m_RestoreToken = null;

        notifyRestoreFailed(restoreToken, responseCode, debugMessage);
    }

    // *********************************************************************************************** GET PRODUCT DETAILS

    public synchronized Object getPurchaseDetails(final String productId)
    {
        // Looks up the purchase JSON and signature of one owned product by refreshing the in-app
        // inventory; a fresh Object identifies the request and is returned in every branch.
        final Object    purchaseDetailsToken = new Object();
        final int connectionState = m_BillingClient.getConnectionState();
        
        if (connectionState != BillingClient.ConnectionState.CONNECTED) 
        {
            m_Activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    handlePurchaseDetailsFailed(purchaseDetailsToken, productId, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    
                    if (!((connectionState == BillingClient.ConnectionState.CONNECTING) || (connectionState == BillingClient.ConnectionState.CLOSED))) 
                    {
                        startConnection();
                    }
                }
            });
        } 
        else 
        {
            // A running detail query rejects new ones, each failed with its own token.
            if (m_PurchaseDetailsToken != null)
            {
                m_Activity.runOnUiThread(new Runnable() 
                {
                    public void run()
                    {
                        handlePurchaseDetailsFailed(purchaseDetailsToken, productId, BillingClient.BillingResponseCode.ERROR, "Query already in progress.");
                    }
                });
            }
            else
            {
                m_PurchaseDetailsToken = purchaseDetailsToken;

                // Only INAPP purchases are queried, so a subscription's details can come only from
                // entries cached earlier, for example by a consume refresh.
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() 
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) 
                    {
                        //  Update the cached purchase info.

                        if (purchases != null)
                        {
                            // The cache is updated whatever the response code, as long as a list
                            // arrived.
                            for (Purchase purchase : purchases) 
                            {
                                addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                            }
                        }

                        //  Retrieve the correct information.

                        PurchaseInfo purchaseInfo = getPurchaseInfo(productId);

                        // Success needs an OK query and a cached entry with data and signature;
                        // the entry can come from an earlier query when this one no longer lists
                        // the product.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseSignature != null) 
                        {                
                            handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productId, purchaseInfo.purchaseData, purchaseInfo.purchaseSignature);
                        }
                        else
                        {
                            // A missing product still fails with the query's own response code,
                            // which can be OK, together with the library's debug text.
                            handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });

                return m_PurchaseDetailsToken;
            }
        }

        return purchaseDetailsToken;
    }

    private synchronized void   handlePurchaseDetailsSucceeded(Object queryToken, String productId, String purchaseData, String purchaseSignature)
    {
        Log.i(TAG, "Purchase details query succeded.");

        m_PurchaseDetailsToken = null;

        notifyPurchaseDetailsSucceeded(queryToken, productId, purchaseData, purchaseSignature);
    }

    private synchronized void    handlePurchaseDetailsFailed(Object queryToken, String productId, int responseCode, String debugMessage)
    {
        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(responseCode), debugMessage));

        m_PurchaseDetailsToken = null;

        notifyPurchaseDetailsFailed(queryToken, productId, responseCode, debugMessage);
    }

    // *********************************************************************************************** PUBLIC QUERY METHODS
    
    public synchronized Object  getProductDetails(final String[] productIds)
    {
        // Fetches store details for many products at once, split by registered type into one INAPP
        // and one SUBS request, and reports all details as JSON strings in a single callback.
        final Object queryToken = new Object();
        final int connectionState = m_BillingClient.getConnectionState();
        
        if (connectionState != BillingClient.ConnectionState.CONNECTED) 
        {
            m_Activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    handleQueryFailed(queryToken, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    
                    if (!((connectionState == BillingClient.ConnectionState.CONNECTING) || (connectionState == BillingClient.ConnectionState.CLOSED))) 
                    {
                        startConnection();
                    }
                }
            });
        } 
        else 
        {
            // Only one product query runs at a time; a second is failed with its own token.
            if (m_QueryToken != null)
            {
                m_Activity.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        handleQueryFailed(queryToken, BillingClient.BillingResponseCode.ERROR, "Query already in progress.");
                    }
                });
            }
            else
            {

                m_QueryToken = queryToken;

                //  We need to iterate over all the products and split them into two lists: a list
                //  for IAPs and a list for subscriptions.

                List<String> inappProductIds = new ArrayList<String>();
                List<String> subsProductIds = new ArrayList<String>();

                // Example: ids a, b, c with only b registered as a subscription give inapp [a, c]
                // and subs [b], so two requests go out and expectedResponseCount is 2.
                for (String productId : productIds) 
                {
                    Integer productType = getProductType(productId);

                    if (productType == PRODUCT_TYPE_SUBSCRIPTION) 
                    {
                        subsProductIds.add(productId);
                    } 
                    else 
                    {
                        inappProductIds.add(productId);
                    }
                }

                //  Two requests must be sent to the billing client - one for IAP products and one for
                //  subscriptions - therefore the total number of responses is one per list that has items.

                final int expectedResponseCount = (!inappProductIds.isEmpty() ? 1 : 0) + (!subsProductIds.isEmpty() ? 1 : 0);

                //  Create the response listener that will be shared by all requests sent.

                SkuDetailsResponseListener  responseListener = new SkuDetailsResponseListener() 
                {
                    // Per-request state shared by both callbacks: the responses counted so far, a
                    // lock object, the result kept for the final verdict and the collected details
                    // JSON.
                    private int             m_ResponseCount = 0;
                    private Object          m_SyncToken = new Object();
                    private BillingResult   m_LastResult = null;
                    private List<String>    m_Result = new ArrayList<String>();

                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) 
                    {
                        boolean isLast = false;

                        synchronized(m_SyncToken)
                        {
                            // The counter is checked under the lock, so only the callback that
                            // brings the count to expectedResponseCount goes on to report.
                            isLast = ++m_ResponseCount == expectedResponseCount;

                            // A failed or empty response adds nothing, and details from a
                            // successful one are kept even if the other request fails.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null)
                            {
                                for (SkuDetails detail : details)
                                {
                                    m_Result.add(detail.getOriginalJson());
                                }

                                // Only OK results are ever stored here, so m_LastResult ends up as
                                // the latest OK result, or stays null when no request succeeded.
                                if (m_LastResult == null || m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    m_LastResult = result;
                                }
                            }
                        }
                    
                        // Runs outside the lock; by this point every response has been counted.
                        if (isLast) {
                        	
                            // No request succeeded, so the failure uses the code and message of
                            // the response that arrived last.
                            if (m_LastResult == null) 
                            {
                                handleQueryFailed(m_QueryToken, result.getResponseCode(), result.getDebugMessage());
                            } 
                            else 
                            {
                                // With one OK and one failed request, the query succeeds with only
                                // the OK request's details; for example, inapp OK with 2 details
                                // and subs failing give a 2-element array.
                                if (m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
                                {
                                    String[] productDetails = new String[m_Result.size()];
                                    productDetails = m_Result.toArray(productDetails);

                                    handleQuerySucceeded(m_QueryToken, productDetails);
                                } 
                                else 
                                {  
                                    handleQueryFailed(m_QueryToken, m_LastResult.getResponseCode(), m_LastResult.getDebugMessage());             
                                }
                            }
                        }
                    }
                };

                // Each request is sent only for a non-empty list, matching the count computed
                // above.
                if (!inappProductIds.isEmpty()) {
                    SkuDetailsParams.Builder inappParams = SkuDetailsParams.newBuilder();
                    inappParams.setSkusList(inappProductIds).setType(BillingClient.SkuType.INAPP);
                    
                    m_BillingClient.querySkuDetailsAsync(inappParams.build(), responseListener);
                }

                if (!subsProductIds.isEmpty()) {
                    SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
                    subsParams.setSkusList(subsProductIds).setType(BillingClient.SkuType.SUBS);
                    
                    m_BillingClient.querySkuDetailsAsync(subsParams.build(), responseListener);
                }

                //  With no products no request is sent, so the query is answered here.

                if (expectedResponseCount == 0)
                {
                    // With an empty productIds array no billing callback will come, so success
                    // with an empty array is posted directly.
                    m_Activity.runOnUiThread(new Runnable() 
                    {
                        public void run() 
                        {
                            handleQuerySucceeded(queryToken, new String[0]);
                        }
                    });
                }

                return    queryToken;
            }
        }

        return    queryToken;
    }

    private synchronized void    handleQuerySucceeded(Object queryToken, String[] productDetails)
    {
        Log.i(TAG, "Query succeeded.");

        // The token is cleared on both outcomes, so a new product query is accepted once either
        // notify method runs.
        m_QueryToken = null;

        notifyQuerySucceeded(queryToken, productDetails);
    }

    private synchronized void    handleQueryFailed(Object queryToken, int responseCode, String debugMessage)
    {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(responseCode), debugMessage));

        m_QueryToken = null;

        notifyQueryFailed(queryToken, responseCode, debugMessage);
    }

    // *********************************************************************************************** INTERNALS

    private String  resultToString(int responseCode)
    {
        // Turns a billing response code into its constant name for log messages only; native code
        // always receives the numeric code.
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";

            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";

            case BillingClient.BillingResponseCode.OK:
                return "OK";

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
        }

        // Codes not listed fall through to a generic text; for example, 99 gives "Unknown result
        // code 99."
        return String.format("Unknown result code %d.", responseCode);
    }
 
    /**
     * Refreshes the purchase cache with two chained queries, INAPP then SUBS, that reuse one
     * listener; listener.onReady fires once, after the SUBS pass or after the first pass that
     * fails.
     */
    private void updatePurchaseInfoAsync(final IUpdatePurchaseInfoListener listener) 
    {
        //  Update the cached inventory; in-app purchases first, then subscriptions.

        PurchasesResponseListener   responseListener = new PurchasesResponseListener() {

            // Tells the INAPP answer apart from the SUBS answer, since the same listener object
            // serves both queries.
            boolean     m_FirstPass = true;

            @Override
            public void onQueryPurchasesResponse(BillingResult inBillingResult, List<Purchase> inPurchases) {
                // Purchases found are also announced through handleRestoreProduct with whatever
                // m_RestoreToken currently holds, which is null unless a restore is running.
                if (inBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inPurchases != null) {
                    for (Purchase purchase : inPurchases) {
                        //  Add purchase info.
                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());

                        //  Notify Spark Promo.
                        handleRestoreProduct(m_RestoreToken, purchase.getSkus().get(0));
                    }

                    if (m_FirstPass) {
                        m_FirstPass = false;
                        // Passing this chains the SUBS query to the same listener; m_FirstPass is
                        // flipped first, so the second answer ends the refresh.
                        m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
                    }
                    else
                    {
                        listener.onReady(inBillingResult);
                    }
                }
                else
                {
                    // A failed pass ends the refresh at once; after an INAPP failure, the SUBS
                    // query is never sent.
                    listener.onReady(inBillingResult);
                }
            }
        };

        m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, responseListener);
    }

    /**
     * Parses the purchase JSON for its productId and purchaseToken and stores the entry under that
     * id, replacing any earlier one. It returns the id, or null when parsing fails, in which case
     * the cache is left unchanged.
     */
    private String  addPurchaseInfo(String purchaseData, String purchaseSignature)
    {
        try
        {
            PurchaseInfo    purchaseInfo = new PurchaseInfo();
            // Both getString calls throw when their field is absent, which lands in the catch
            // below.
            JSONObject      json = new JSONObject(purchaseData);

            purchaseInfo.productId = json.getString("productId");
            purchaseInfo.purchaseToken = json.getString("purchaseToken");
            purchaseInfo.purchaseData = purchaseData;
            purchaseInfo.purchaseSignature = purchaseSignature;

            synchronized (m_PurchaseInfo)
            {
                if (m_PurchaseInfo.containsKey(purchaseInfo.productId))
                {
                    m_PurchaseInfo.remove(purchaseInfo.productId);
                }

                m_PurchaseInfo.put(purchaseInfo.productId, purchaseInfo);
            }

            return purchaseInfo.productId;
        }
        catch (Exception e)
        {
            // Malformed JSON or a missing field is dropped without a log line; no caller checks
            // the return value.
            return null;
        }
    }

    /**
     * Removing an id that has no entry does nothing.
     */
    private void    removePurchaseInfo(String productId)
    {
        synchronized (m_PurchaseInfo)
        {
            if (m_PurchaseInfo.containsKey(productId))
            {
                m_PurchaseInfo.remove(productId);
            }
        }
    }

    /**
     * Returns the cached object itself, not a copy, or null when the product has no entry.
     */
    private PurchaseInfo    getPurchaseInfo(String productId)
    {
        PurchaseInfo    result = null;

        synchronized (m_PurchaseInfo)
        {
            if (m_PurchaseInfo.containsKey(productId))
            {
                result = m_PurchaseInfo.get(productId);
            }
        }
        
        return result;
    }

    /**
     * Does nothing, because the billing library delivers purchase results through
     * onPurchasesUpdated rather than through activity results.
     */
    @Override
    public void    onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    // *********************************************************************************************** NATIVE METHODS

    private native void    notifyServiceReady();
    private native void    notifyServiceNotReady();
    private native void    notifyServiceNotSupported(int responseCode, String debugMessage);

    /**
     * Each notify method is a JNI entry into native code; the token arguments are normally the
     * objects the request methods returned, so native code can match results to requests.
     */
    private native void    notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature);
    private native void    notifyPurchaseRestored(Object purchaseToken, String productId);
    private native void    notifyPurchaseCancelled(Object purchaseToken, String productId);
    private native void    notifyPurchaseFailed(Object purchaseToken, String productId, int responseCode, String debugMessage);

    private native void    notifyConsumeSucceeded(Object consumeToken, String productId);
    private native void    notifyConsumeFailed(Object consumeToken, String productId, int responseCode, String debugMessage);

    private native void    notifyRestoreProduct(Object restoreToken, String productId);
    private native void    notifyRestoreSucceeded(Object restoreToken);
    private native void    notifyRestoreFailed(Object restoreToken, int responseCode, String debugMessage);

    private native void    notifyPurchaseDetailsSucceeded(Object queryToken, String productId, String purchaseData, String purchaseSignature);
    private native void    notifyPurchaseDetailsFailed(Object queryToken, String productId, int responseCode, String debugMessage);

    private native void    notifyQuerySucceeded(Object queryToken, String[] details);
    private native void    notifyQueryFailed(Object queryToken, int responseCode, String debugMessage);
}
