/*
 * Plain top-up type record: numeric id, English name, type string and enabled flag.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class TopupType {
    public int id;
    public String nameEN;
    public String type;
    public boolean enable;
}
