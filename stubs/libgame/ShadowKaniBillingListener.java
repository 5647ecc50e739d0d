/*
 * Stand-in for the native game library's billing calls (see NativeGame).
 */
package libgame;

import com.talmezo.common.KaniBillingListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KaniBillingListener.class)
public class ShadowKaniBillingListener {
    @Implementation
    protected String[] getBillingIDsNATIVE() {
        // Gives an empty array until the host calls NativeGame.setBillingIDs; no native code runs.
        return NativeGame.getBillingIDs();
    }

    @Implementation
    protected void onPurchaseStateChangeNATIVE(int purchaseState, String productId, int quantity, long purchaseTime, String notificationId, String developerPayload) {
        NativeGame.record("onPurchaseStateChangeNATIVE", purchaseState, productId, quantity, purchaseTime, notificationId, developerPayload);
    }

    // the game knows no permanent items; the app also takes a SKU ending in "permanent" as one
    @Implementation
    protected boolean isPermanentItemNATIVE(String productId) {
        return false;
    }

    @Implementation
    protected void setCurrentOwnedPurchasesNATIVE(Object[] array) {
        NativeGame.record("setCurrentOwnedPurchasesNATIVE", (Object) array);
    }

    @Implementation
    protected void setPriceAsStringNATIVE(String productId, String price) {
        NativeGame.record("setPriceAsStringNATIVE", productId, price);
    }

    @Implementation
    protected void enableSpecialOfferNATIVE(int distributableObjectIndex) {
        NativeGame.record("enableSpecialOfferNATIVE", distributableObjectIndex);
    }
}
