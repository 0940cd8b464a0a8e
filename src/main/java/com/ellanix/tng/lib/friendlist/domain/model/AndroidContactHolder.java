/*
 * Declares a private local flag that defaults to false, and a constructor taking an Android
 * contact and a flag.
 */
package com.ellanix.tng.lib.friendlist.domain.model;

import com.domain.sinodynamic.tng.consumer.model.AndroidContact;

public class AndroidContactHolder {

    private boolean local = false;
    public AndroidContactHolder(AndroidContact androidContact, boolean local) {

    }

}
