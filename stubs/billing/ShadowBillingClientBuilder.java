/*
 * build ignores every builder setting except the listener and returns a GooglePlay, where the
 * library returns a client bound to Play's billing service.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Google Play stand-in: the Play Billing Library's builder hands out the GooglePlay stand-in as
 * its client, in place of the client that binds Google Play's billing service.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder
{
    @RealObject private BillingClient.Builder m_Builder;
    private PurchasesUpdatedListener m_Listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener)
    {
        m_Listener = listener;
        return m_Builder;
    }

    @Implementation
    protected BillingClient build()
    {
        return new GooglePlay(m_Listener);
    }
}
