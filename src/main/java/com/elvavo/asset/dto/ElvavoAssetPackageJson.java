/*
 * Plain data holder that Jackson fills from a package description: localized names, product id,
 * icon, type and a list of resource maps.
 */
package com.elvavo.asset.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ElvavoAssetPackageJson {
    /**
     * The JSON keys use snake_case, so these two fields are bound by explicit names, while icon,
     * type and resources match their accessor names.
     */
    @JsonProperty("localized_name")
    private Map<String, String> localizedName;
    @JsonProperty("product_id")
    private String productId;
    private String icon;
    private String type;
    /**
     * Each resource is a raw string-to-string map, and no keys are checked here.
     */
    private List<Map<String, String>> resources;

    public Map<String, String> getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(Map<String, String> localizedName) {
        this.localizedName = localizedName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map<String, String>> getResources() {
        return resources;
    }

    public void setResources(List<Map<String, String>> resources) {
        this.resources = resources;
    }
}
