/*
 * Holds a menu key and a params string that Gson reads from JSON and IMFragmentArgument carries.
 * The SerializedName keys pin the JSON names, so renaming the fields keeps parsing intact. Expose
 * matters only when Gson excludes unannotated fields.
 */
package com.ellanix.tng.base.model.web.im;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FdDetailData implements Serializable{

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



    /**
     * Both values are quoted, so a null prints as 'null'.
     */
    @Override
    public String toString() {
        return "FdDetailData{" +
                "menuKey='" + menuKey + '\'' +
                ", params='" + params + '\'' +
                '}';
    }

    @Expose
    @SerializedName("menuKey")
    private String menuKey;
    @Expose
    @SerializedName("params")
    private String params;

}
