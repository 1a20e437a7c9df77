/*
 * Declares a review request whose outcome arrives through a ReviewCompleteListener callback.
 */
package com.telvonex.lab.app;

public interface IARManager {

	void requestReview(ReviewCompleteListener listener, boolean giveGoodies);

	interface ReviewCompleteListener {

		void onReviewCompleted(boolean userConfirmation);

	}

}
