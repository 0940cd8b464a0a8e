/*
 * Wraps a list of NotificationTemplate objects and finds one by id with a linear scan. The setter
 * returns this so that calls can chain, and toString prints the whole list.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.util.List;

public class NotificationTemplates {
    private List<NotificationTemplate> templateList;

    public List<NotificationTemplate> getNotificationTemplateList() {
        return templateList;
    }

    public NotificationTemplates setNotificationTemplateList(List<NotificationTemplate> notificationTemplateList) {
        this.templateList = notificationTemplateList;
        return this;
    }

    /**
     * Returns the first template whose id equals the argument, or null when none matches. The list
     * must be set first because the loop reads templateList directly. Each template's id must be
     * non-null because equals is called on it.
     */
    public NotificationTemplate findById(String id){
        for (NotificationTemplate t: this.templateList){
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "NotificationTemplates{" +
                "notificationTemplateList=" + templateList +
                '}';
    }
}
