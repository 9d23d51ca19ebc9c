package com.dravaren.sparkpromo.google.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.dravaren.tso8.gp.free.TheSecretOrder8Activity;

import billing.GooglePlay;
import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the store as the engine does, through the launched game, and reads what the engine
 * stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
    private GooglePlayStore m_Store;

    @Before
    public void launchGame() throws Exception
    {
        GooglePlay.reset();
        GooglePlay.addProduct("gold", SkuType.INAPP, "$1.99");
        GooglePlay.addProduct("gems", SkuType.INAPP, "$4.99");
        GooglePlay.addProduct("vip", SkuType.SUBS, "$2.99");

        TheSecretOrder8Activity activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup().get();
        m_Store = (GooglePlayStore) activity.findModuleInstance(GooglePlayStore.class);
        idle();
    }

    @Test
    public void connection()
    {
        assertNotNull(last("notifyServiceReady"));

        TheSecretOrder8Activity early = Robolectric.buildActivity(TheSecretOrder8Activity.class).create().get();
        GooglePlayStore store = (GooglePlayStore) early.findModuleInstance(GooglePlayStore.class);
        Object token = store.purchase("gold");

        assertArrayEquals(new Object[] { token, "gold", BillingResponseCode.ERROR, "Billing service is not ready." }, last("notifyPurchaseFailed").args);
    }

    @Test
    public void productDetails() throws Exception
    {
        m_Store.setProductType("vip", 2);

        Object token = m_Store.getProductDetails(new String[] { "gold", "vip", "unknown" });
        idle();

        Engine.Call call = last("notifyQuerySucceeded");
        List<String> skus = new ArrayList<String>();
        for (String json : (String[]) call.args[1])
        {
            skus.add(new JSONObject(json).getString("productId"));
        }
        assertEquals(token, call.args[0]);
        assertEquals(Arrays.asList("gold", "vip"), skus);

        // A query for no products is answered at once, and leaves no query in progress.
        token = m_Store.getProductDetails(new String[0]);
        idle();
        assertArrayEquals(new Object[] { token, new String[0] }, last("notifyQuerySucceeded").args);

        token = m_Store.getProductDetails(new String[] { "gold" });
        idle();
        assertEquals(token, last("notifyQuerySucceeded").args[0]);
    }

    @Test
    public void purchase() throws Exception
    {
        Object token = m_Store.purchase("gold");
        idle();
        assertArrayEquals(new Object[] { token, "gold" }, last("notifyPurchaseCancelled").args);

        Engine.Call bought = buy("gold");
        assertEquals("gold", bought.args[1]);
        assertEquals("gold", new JSONObject((String) bought.args[2]).getString("productId"));
        assertNotNull(bought.args[3]);

        token = m_Store.purchase("unknown");
        idle();
        assertArrayEquals(new Object[] { token, "unknown", BillingResponseCode.ITEM_UNAVAILABLE, "SKU not available" }, last("notifyPurchaseFailed").args);

        token = m_Store.purchase("gold");
        idle();
        assertArrayEquals(new Object[] { token, "gold" }, last("notifyPurchaseRestored").args);

        m_Store.purchase("gems");
        token = m_Store.purchase("vip");
        assertArrayEquals(new Object[] { token, "vip", BillingResponseCode.ERROR, "Purchase already in progress." }, last("notifyPurchaseFailed").args);
    }

    @Test
    public void consume()
    {
        buy("gold");

        Object token = m_Store.consume("gold");
        idle();
        assertArrayEquals(new Object[] { token, "gold" }, last("notifyConsumeSucceeded").args);

        token = m_Store.consume("gold");
        idle();
        assertArrayEquals(new Object[] { token, "gold", BillingResponseCode.ERROR, "Product information is not available." }, last("notifyConsumeFailed").args);
    }

    @Test
    public void restore()
    {
        buy("gold");
        buy("gems");
        int before = Engine.calls().size();

        Object token = m_Store.restoreProducts();
        idle();

        List<Engine.Call> calls = Engine.calls().subList(before, Engine.calls().size());
        assertEquals(3, calls.size());
        assertArrayEquals(new Object[] { token, "gold" }, calls.get(0).args);
        assertArrayEquals(new Object[] { token, "gems" }, calls.get(1).args);
        assertEquals("notifyRestoreProduct", calls.get(1).name);
        assertEquals("notifyRestoreSucceeded", calls.get(2).name);
    }

    @Test
    public void purchaseDetails()
    {
        Engine.Call bought = buy("gold");

        Object token = m_Store.getPurchaseDetails("gold");
        idle();
        assertArrayEquals(new Object[] { token, "gold", bought.args[2], bought.args[3] }, last("notifyPurchaseDetailsSucceeded").args);

        token = m_Store.getPurchaseDetails("gems");
        idle();
        assertEquals(token, last("notifyPurchaseDetailsFailed").args[0]);
        assertEquals("gems", last("notifyPurchaseDetailsFailed").args[1]);
    }

    /**
     * A paid purchase of the product, which the engine gets through notifyPurchaseSucceeded.
     */
    private Engine.Call buy(String productId)
    {
        GooglePlay.payNextPurchase();
        Object token = m_Store.purchase(productId);
        idle();

        Engine.Call call = last("notifyPurchaseSucceeded");
        assertEquals(token, call.args[0]);
        return call;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Engine.Call last(String name)
    {
        List<Engine.Call> calls = Engine.calls();

        for (int i = calls.size() - 1; i >= 0; i--)
        {
            if (calls.get(i).name.equals(name))
            {
                return calls.get(i);
            }
        }

        fail("The engine received no " + name);
        return null;
    }
}
