/*
 * Read-only holder for a template's id, name and text. The fields are private, there are only
 * getters, and no constructor assigns them, so a plain new instance returns null from every
 * getter.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class NotificationTemplate {
    /**
     * id is a String, and NotificationTemplates.findById matches it with equals.
     */
    private String id;
    private String templateName;
    private String template;

    public String getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        return "NotificationTemplate{" +
                "id=" + id +
                ", templateName='" + templateName + '\'' +
                ", template='" + template + '\'' +
                '}';
    }
}
