/*
 * Gathers plain strings, two boxed transition integers, a Profile and four menu-key/params
 * payloads into one Gson-mapped object. Every nested type also implements Serializable, so the
 * whole graph can be written with Java serialization, for example into a Bundle. Any field is null
 * when its JSON key is missing or set to JSON null.
 */
package com.ellanix.tng.base.model.web.im;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IMFragmentArgument implements Serializable{

    public FdDetailData getFdDetailData() {
        return fdDetailData;
    }

    public void setFdDetailData(FdDetailData fdDetailData) {
        this.fdDetailData = fdDetailData;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Integer rather than int, so a missing key gives null instead of 0. Unboxing it without a
     * null check throws NullPointerException.
     */
    public Integer getTransition() {
        return transition;
    }

    public void setTransition(Integer transition) {
        this.transition = transition;
    }

    public Integer getTransitionBack() {
        return transitionBack;
    }

    public void setTransitionBack(Integer transitionBack) {
        this.transitionBack = transitionBack;
    }

    /**
     * Returns the stored Profile itself, so changes made through it change this argument too.
     */
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocalProfilePicPath() {
        return localProfilePicPath;
    }

    public void setLocalProfilePicPath(String localProfilePicPath) {
        this.localProfilePicPath = localProfilePicPath;
    }

    public P2pData getP2pData() {
        return p2pData;
    }

    public void setP2pData(P2pData p2pData) {
        this.p2pData = p2pData;
    }

    public RequestPayData getRequestPayData() {
        return requestPayData;
    }

    public void setRequestPayData(RequestPayData requestPayData) {
        this.requestPayData = requestPayData;
    }

    public GiftData getGiftData() {
        return giftData;
    }

    public void setGiftData(GiftData giftData) {
        this.giftData = giftData;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Each SerializedName fixes the JSON key, so renaming a Java field does not break parsing. If
     * Gson is set to require Expose, removing that annotation drops the field from both reading
     * and writing.
     */
    @Expose
    @SerializedName("fdDetailData")
    private FdDetailData fdDetailData;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("transition")
    private Integer transition;
    /**
     * Boxed like transition, so it is null when the JSON omits it.
     */
    @Expose
    @SerializedName("transitionBack")
    private Integer transitionBack;
    @Expose
    @SerializedName("profile")
    private Profile profile;
    @Expose
    @SerializedName("displayName")
    private String displayName;
    @Expose
    @SerializedName("localProfilePicPath")
    private String localProfilePicPath;
    @Expose
    @SerializedName("p2pData")
    private P2pData p2pData;
    @Expose
    @SerializedName("requestPayData")
    private RequestPayData requestPayData;
    @Expose
    @SerializedName("giftData")
    private GiftData giftData;
    @Expose
    @SerializedName("action")
    private String action;
}
