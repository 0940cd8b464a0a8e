/*
 * Data holder for one message template: a name, plus title, body and detail text in English, zh-HK
 * and zh-CN variants, an icon reference, and create and update timestamps kept as strings. Every
 * field is public and mutable, and toString prints all fourteen fields with the string values in
 * quotes, which makes instances readable in logs.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class MsgTemplateObject {

    /**
     * id is a primitive long, so it defaults to 0 rather than null when a value is missing.
     */
    public long id;
    public String templateName;
    public String titleEn;
    public String titleZhHK;
    public String titleZhCN;
    public String templateEN;
    public String templateZhHK;
    public String templateZhCN;
    public String icon;
    public String templateDtlEN;
    public String templateDtlZhHK;
    public String templateDtlZhCN;
    public String createDatetime;
    public String updateDatetime;

    @Override
    public String toString() {
        return "MsgTemplateObject{" +
                "id=" + id +
                ", templateName='" + templateName + '\'' +
                ", titleEn='" + titleEn + '\'' +
                ", titleZhHK='" + titleZhHK + '\'' +
                ", titleZhCN='" + titleZhCN + '\'' +
                ", templateEN='" + templateEN + '\'' +
                ", templateZhHK='" + templateZhHK + '\'' +
                ", templateZhCN='" + templateZhCN + '\'' +
                ", icon='" + icon + '\'' +
                ", templateDtlEN='" + templateDtlEN + '\'' +
                ", templateDtlZhHK='" + templateDtlZhHK + '\'' +
                ", templateDtlZhCN='" + templateDtlZhCN + '\'' +
                ", createDatetime='" + createDatetime + '\'' +
                ", updateDatetime='" + updateDatetime + '\'' +
                '}';
    }
}
