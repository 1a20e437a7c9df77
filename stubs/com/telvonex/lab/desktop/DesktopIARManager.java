/*
 * Ignores giveGoodies and always calls onReviewCompleted with false.
 */
package com.telvonex.lab.desktop;

import com.telvonex.lab.app.IARManager;

/**
 * STAND-IN for the app store's in-app review service, which the desktop does not have. A review
 * request ends at once without the user's confirmation.
 */
public final class DesktopIARManager implements IARManager {

    @Override
    public void requestReview(ReviewCompleteListener listener, boolean giveGoodies) {
        listener.onReviewCompleted(false);
    }
}
