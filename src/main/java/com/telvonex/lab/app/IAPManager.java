/*
 * Declares in-app purchase support: an availability check, a purchase call that reports its
 * outcome through PurchaseListener, and getters for three product IDs.
 */
package com.telvonex.lab.app;

public interface IAPManager {

	/**
	 * Do-nothing fallback that reports purchases unavailable, ignores purchase without calling the
	 * listener, and returns null for every product ID.
	 */
	IAPManager NOT_AVAILABLE = new IAPManager() {
		@Override
		public boolean iapAvailable() {
			return false;
		}

		@Override
		public void purchase(String productID, PurchaseListener listener, boolean consumable) {

		}

		@Override
		public String get5ID() {
			return null;
		}

		@Override
		public String get15ID() {
			return null;
		}

		@Override
		public String get50ID() {
			return null;
		}
	};

	boolean iapAvailable();
	void purchase(String productID, PurchaseListener listener, boolean consumable);
	String get5ID();
	String get15ID();
	String get50ID();

	interface PurchaseListener {

		void onPurchaseCompleted();
		void onPurchaseFailed();

	}

}
