/*
 * Serializable record of one applying, holding its transaction ID, item, categories, name map,
 * icon path, purchase timestamp, product, consumable flag and a string attribute map. The
 * accessors are plain, with two exceptions: icon has no setter and is derived from the item by
 * setItem, and attributes starts out as an empty map.
 */
package com.elvavo.channel.packet.store.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ServerApplying implements Serializable {

    private static final long serialVersionUID = 5093713263909787888L;

    protected String transactionId;
    protected String item;
    private Set<String> categories;
    protected Map<String, String> name;
    protected String icon;
    private String purchaseTimestamp;
    protected ServerItem.Product product;
    private boolean consumable;
    protected Map<String, String> attributes = new HashMap<>();

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getItem() {
        return item;
    }

    /**
     * Each call also rewrites icon from the item: setItem("abc") gives "/store/abc/icon", and a
     * null item gives "/store/null/icon" through string concatenation.
     */
    public void setItem(String item) {
        this.item = item;
        this.icon = "/store/" + item + "/icon";
    }

    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    /**
     * There is no setter, so in a new object icon stays null until setItem runs.
     */
    public String getIcon() {
        return icon;
    }

    public String getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public void setPurchaseTimestamp(String purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
    }

    public ServerItem.Product getProduct() {
        return product;
    }

    public void setProduct(ServerItem.Product product) {
        this.product = product;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    @Nonnull
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(@Nonnull Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Prints every field, with nulls shown as "null".
     */
    @Override
    public String toString() {
        return "ServerApplying{" +
                "transactionId='" + transactionId + '\'' +
                ", item='" + item + '\'' +
                ", categories=" + categories +
                ", name=" + name +
                ", icon='" + icon + '\'' +
                ", purchaseTimestamp='" + purchaseTimestamp + '\'' +
                ", product=" + product +
                ", consumable=" + consumable +
                ", attributes=" + attributes +
                '}';
    }
}
