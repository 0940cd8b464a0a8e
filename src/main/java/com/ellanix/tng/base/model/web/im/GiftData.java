/*
 * Holds a menuKey and a params string that Gson maps from JSON. It is Serializable so an
 * IMFragmentArgument holding it can be serialized whole.
 */
package com.ellanix.tng.base.model.web.im;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GiftData implements Serializable{

    public String getMenuKey() {
        return menuKey;
    }

    public void setMenuKey(String menuKey) {
        this.menuKey = menuKey;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Expose
    @SerializedName("menuKey")
    private String menuKey;
    @Expose
    @SerializedName("params")
    private String params;

}
