/*
 * Plain data holder for a keyed message entry, with its action, description, creation time and
 * message text in three locales (en, zh-CN, zh-HK).
 */
package com.domain.sinodynamic.tng.consumer.model;

public class KycVersionRootCheckObject {

    public String action;
    public String createDatetime;
    public String desc;
    public int id;
    public String key;
    public String msgEn;
    public String msgZhCn;
    public String msgZhHk;
}
