package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which is not had here and is not rebuilt. The Play
 * Billing Library (com.android.billingclient:billing, the real library) hands it out as its
 * client, through ShadowBillingClientBuilder, and it answers as Google Play would, from its own
 * state: a catalogue of products and the purchases owned, both empty at first. Only a test's own
 * call adds a product or makes the next purchase flow paid; otherwise every purchase flow ends
 * unpaid, cancelled by the user. Each listener is called later, posted to the main Looper.
 */
public class GooglePlay extends BillingClient
{
    // -- GOOGLE PLAY'S STATE.
    private static final Map<String, SkuDetails> m_Catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> m_Owned = new LinkedHashMap<String, Purchase>();
    private static boolean m_PayNextPurchase = false;

    // -- CLIENT STATE.
    private final PurchasesUpdatedListener m_Listener;
    private int m_ConnectionState = ConnectionState.DISCONNECTED;

    /**
     * Test call: adds a product of the given type (SkuType.INAPP or SkuType.SUBS) to the catalogue.
     */
    public static void addProduct(String sku, String type, String price) throws Exception
    {
        m_Catalogue.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("price", price).toString()));
    }

    /**
     * Test call: the next purchase flow is paid instead of cancelled.
     */
    public static void payNextPurchase()
    {
        m_PayNextPurchase = true;
    }

    /**
     * Test call: empties the catalogue and the purchases owned.
     */
    public static void reset()
    {
        m_Catalogue.clear();
        m_Owned.clear();
        m_PayNextPurchase = false;
    }

    GooglePlay(PurchasesUpdatedListener listener)
    {
        m_Listener = listener;
    }

    @Override
    public int getConnectionState()
    {
        return m_ConnectionState;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener)
    {
        m_ConnectionState = ConnectionState.CONNECTING;
        post(() -> { m_ConnectionState = ConnectionState.CONNECTED; listener.onBillingSetupFinished(result(BillingResponseCode.OK)); });
    }

    @Override
    public void endConnection()
    {
        m_ConnectionState = ConnectionState.CLOSED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();

        for (String sku : params.getSkusList())
        {
            SkuDetails product = m_Catalogue.get(sku);

            if (product != null && product.getType().equals(params.getSkuType()))
            {
                details.add(product);
            }
        }

        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // The library keeps the flow's products behind an obfuscated accessor (zzj in 4.0.0).
        final SkuDetails product = params.zzj().get(0);

        if (product.getType().equals(SkuType.INAPP) && ownedOfType(SkuType.INAPP).stream().anyMatch(purchase -> purchase.getSkus().contains(product.getSku())))
        {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }

        final boolean paid = m_PayNextPurchase;
        m_PayNextPurchase = false;

        post(() ->
        {
            if (paid)
            {
                m_Listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(buy(product.getSku())));
            }
            else
            {
                m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });

        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        final int code = m_Owned.containsKey(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        final int code = m_Owned.remove(params.getPurchaseToken()) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    @Override
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener)
    {
        final List<Purchase> purchases = ownedOfType(skuType);
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    // -- NOT CALLED BY THE APP.
    @Override public boolean isReady()                                                         { throw new UnsupportedOperationException(); }
    @Override public BillingResult isFeatureSupported(String feature)                          { throw new UnsupportedOperationException(); }
    @Override public Purchase.PurchasesResult queryPurchases(String skuType)                   { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }

    // -- INTERNALS.

    /**
     * A new purchase of the SKU, owned from now on. Google Play signs the purchase JSON with its
     * key; the stand-in has none, so its signature is the JSON's SHA-256 digest in Base64.
     */
    private static Purchase buy(String sku)
    {
        try
        {
            String json = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString()).put("purchaseTime", System.currentTimeMillis()).toString();
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
            Purchase purchase = new Purchase(json, signature);

            m_Owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static List<Purchase> ownedOfType(String skuType)
    {
        List<Purchase> purchases = new ArrayList<Purchase>();

        for (Purchase purchase : m_Owned.values())
        {
            if (m_Catalogue.get(purchase.getSkus().get(0)).getType().equals(skuType))
            {
                purchases.add(purchase);
            }
        }

        return purchases;
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
