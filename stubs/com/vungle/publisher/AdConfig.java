/*
 * Stand-in for the Vungle SDK's per-play settings (an ad service, not rebuilt here). It only
 * keeps what is set.
 */
package com.vungle.publisher;

public class AdConfig {
    private boolean backButtonImmediatelyEnabled;
    private boolean incentivized;
    private String incentivizedUserId;
    private Orientation orientation;
    private String cancelDialogTitle;
    private String cancelDialogBodyText;
    private String cancelDialogCloseButtonText;
    private String cancelDialogKeepWatchingButtonText;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setIncentivized(boolean isIncentivized) {
        incentivized = isIncentivized;
    }

    public void setIncentivizedUserId(String userId) {
        incentivizedUserId = userId;
    }

    public void setOrientation(Orientation adOrientation) {
        orientation = adOrientation;
    }

    public void setIncentivizedCancelDialogTitle(String title) {
        cancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
        cancelDialogBodyText = bodyText;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
        cancelDialogCloseButtonText = closeButtonText;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
        cancelDialogKeepWatchingButtonText = keepWatchingButtonText;
    }
}
