/*
 * Carries per-call UI options; showLoading defaults to true, and the setter returns this so calls
 * can be chained.
 */
package com.domain.sinodynamic.tng.consumer.uicontrol;

public class UIConfig {
    private boolean showLoading = true;

    public boolean isShowLoading() {
        return showLoading;
    }

    public UIConfig setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    @Override
    public String toString() {
        return "UIConfig{" +
                "showLoading=" + showLoading +
                '}';
    }
}
