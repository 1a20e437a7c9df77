/*
 * Always reports billing as available and hands out fixed strings as the three donation product
 * IDs.
 */
package com.telvonex.lab.desktop;

import com.telvonex.lab.app.IAPManager;

/**
 * STAND-IN for the app store's billing service, which the desktop does not have. Purchases are
 * offered, so the donate code runs, but every purchase answers unpaid through onPurchaseFailed.
 */
public final class DesktopIAPManager implements IAPManager {

    @Override
    public boolean iapAvailable() {
        return true;
    }

    @Override
    public void purchase(String productID, PurchaseListener listener, boolean consumable) {
        listener.onPurchaseFailed();
    }

    @Override
    public String get5ID() {
        return "donation_5";
    }

    @Override
    public String get15ID() {
        return "donation_15";
    }

    @Override
    public String get50ID() {
        return "donation_50";
    }
}
