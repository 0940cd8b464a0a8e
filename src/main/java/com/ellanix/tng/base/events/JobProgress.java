/*
 * Event carrying a progress percentage fixed at construction plus an optional UIConfig.
 * setUIConfig returns this so it can be chained after the constructor; uiConfig stays null until
 * set, and toString prints only the percentage.
 */
package com.ellanix.tng.base.events;

import com.domain.sinodynamic.tng.consumer.event.eventbus.BaseEvent;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public class JobProgress extends BaseEvent
{
    private float percentage = 0.0f;

    private UIConfig uiConfig;

    public JobProgress(float percentage)
    {
        this.percentage = percentage;
    }

    public float getPercentage()
    {
        return percentage;
    }

    public UIConfig getUIConfig() {
        return uiConfig;
    }

    public JobProgress setUIConfig(UIConfig mUIConfig) {
        this.uiConfig = mUIConfig;
        return this;
    }
    @Override
    public String toString()
    {
        return "JobProgress" + "{" +
                "mPercentage=" + percentage +
                '}';
    }
}
