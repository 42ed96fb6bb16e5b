/*
 * Stand-in for the Vungle SDK's per-play settings (an ad service, not rebuilt here). The stand-in
 * ad plays the same whatever is set, so nothing is kept.
 */
package com.vungle.publisher;

public class AdConfig {

    /**
     * Every setter here drops its value, unlike the SDK.
     */
    public void setBackButtonImmediatelyEnabled(boolean enabled) {
    }

    public void setIncentivized(boolean isIncentivized) {
    }

    public void setIncentivizedUserId(String userId) {
    }

    public void setOrientation(Orientation adOrientation) {
    }

    public void setIncentivizedCancelDialogTitle(String title) {
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
    }
}
