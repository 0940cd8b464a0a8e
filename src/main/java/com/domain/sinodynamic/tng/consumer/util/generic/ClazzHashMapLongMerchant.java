/*
 * Holds a field typed as the Class of a Long-to-Merchant HashMap, while getType has an empty body.
 */
package com.domain.sinodynamic.tng.consumer.util.generic;

import com.domain.sinodynamic.tng.consumer.model.Merchant;

import java.util.HashMap;

public class ClazzHashMapLongMerchant<T> {
    Class<HashMap<Long, Merchant>> merchantMapClass;

    public void getType() {

    }

}
