/*
 * Each native notify method is replaced by one that only records its name and arguments through
 * Engine.receive. No engine acts on them, so the store never gets an answer, such as a purchase
 * being consumed or a query being followed up. A test can read the outcome only from
 * Engine.calls() or standard output. The details array passed to notifyQuerySucceeded is kept as
 * given and printed element by element.
 */
package engine;

import com.dravaren.sparkpromo.google.store.GooglePlayStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the engine's side of GooglePlayStore's native notify* methods.
 */
@Implements(GooglePlayStore.class)
public class ShadowGooglePlayStore
{
    @Implementation protected void notifyServiceReady()                                                                                    { Engine.receive("notifyServiceReady"); }
    @Implementation protected void notifyServiceNotReady()                                                                                 { Engine.receive("notifyServiceNotReady"); }
    @Implementation protected void notifyServiceNotSupported(int responseCode, String debugMessage)                                        { Engine.receive("notifyServiceNotSupported", responseCode, debugMessage); }

    @Implementation protected void notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature) { Engine.receive("notifyPurchaseSucceeded", purchaseToken, productId, purchaseData, purchaseSignature); }
    @Implementation protected void notifyPurchaseRestored(Object purchaseToken, String productId)                                         { Engine.receive("notifyPurchaseRestored", purchaseToken, productId); }
    @Implementation protected void notifyPurchaseCancelled(Object purchaseToken, String productId)                                        { Engine.receive("notifyPurchaseCancelled", purchaseToken, productId); }
    @Implementation protected void notifyPurchaseFailed(Object purchaseToken, String productId, int responseCode, String debugMessage)    { Engine.receive("notifyPurchaseFailed", purchaseToken, productId, responseCode, debugMessage); }

    @Implementation protected void notifyConsumeSucceeded(Object consumeToken, String productId)                                          { Engine.receive("notifyConsumeSucceeded", consumeToken, productId); }
    @Implementation protected void notifyConsumeFailed(Object consumeToken, String productId, int responseCode, String debugMessage)      { Engine.receive("notifyConsumeFailed", consumeToken, productId, responseCode, debugMessage); }

    @Implementation protected void notifyRestoreProduct(Object restoreToken, String productId)                                            { Engine.receive("notifyRestoreProduct", restoreToken, productId); }
    @Implementation protected void notifyRestoreSucceeded(Object restoreToken)                                                            { Engine.receive("notifyRestoreSucceeded", restoreToken); }
    @Implementation protected void notifyRestoreFailed(Object restoreToken, int responseCode, String debugMessage)                        { Engine.receive("notifyRestoreFailed", restoreToken, responseCode, debugMessage); }

    @Implementation protected void notifyPurchaseDetailsSucceeded(Object queryToken, String productId, String purchaseData, String purchaseSignature) { Engine.receive("notifyPurchaseDetailsSucceeded", queryToken, productId, purchaseData, purchaseSignature); }
    @Implementation protected void notifyPurchaseDetailsFailed(Object queryToken, String productId, int responseCode, String debugMessage) { Engine.receive("notifyPurchaseDetailsFailed", queryToken, productId, responseCode, debugMessage); }

    @Implementation protected void notifyQuerySucceeded(Object queryToken, String[] details)                                              { Engine.receive("notifyQuerySucceeded", queryToken, details); }
    @Implementation protected void notifyQueryFailed(Object queryToken, int responseCode, String debugMessage)                            { Engine.receive("notifyQueryFailed", queryToken, responseCode, debugMessage); }
}
