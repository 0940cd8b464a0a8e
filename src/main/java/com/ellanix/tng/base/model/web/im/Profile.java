/*
 * Gson-mapped, Serializable profile record made of identity, contact, membership and picture
 * strings, a favorite flag and two update timestamps. No value is parsed or validated here, and
 * timestamps stay in whatever text form the JSON supplies. toString prints every field, which
 * makes it usable for debug logging.
 */
package com.ellanix.tng.base.model.web.im;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable{

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTngNumber() {
        return tngNumber;
    }

    public void setTngNumber(String tngNumber) {
        this.tngNumber = tngNumber;
    }

    public String getPendingMembership() {
        return pendingMembership;
    }

    public void setPendingMembership(String pendingMembership) {
        this.pendingMembership = pendingMembership;
    }

    public String getMembership() {
        return membership;
    }

    public void setMembership(String membership) {
        this.membership = membership;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getMembershipLevel() {
        return membershipLevel;
    }

    public void setMembershipLevel(String membershipLevel) {
        this.membershipLevel = membershipLevel;
    }

    /**
     * Boolean rather than boolean, so null means the key was absent. Using it directly in an if
     * test unboxes it and throws NullPointerException on null.
     */
    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Unparsed text, so any date handling is left to the caller.
     */
    public String getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(String updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    public Object getUserUpdateDateTime() {
        return userUpdateDateTime;
    }

    public void setUserUpdateDateTime(String userUpdateDateTime) {
        this.userUpdateDateTime = userUpdateDateTime;
    }

    /**
     * Every value is quoted except favorite. A null string shows as 'null' and an empty string as
     * '', so the two can be told apart.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "id='" + id + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", mobile='" + mobile + '\'' +
                ", name='" + name + '\'' +
                ", tngNumber='" + tngNumber + '\'' +
                ", pendingMembership='" + pendingMembership + '\'' +
                ", membership='" + membership + '\'' +
                ", profilePic='" + profilePic + '\'' +
                ", membershipLevel='" + membershipLevel + '\'' +
                ", favorite=" + favorite +
                ", updateDateTime='" + updateDateTime + '\'' +
                ", userUpdateDateTime='" + userUpdateDateTime + '\'' +
                '}';
    }

    /**
     * Keys equal the field names, so JSON such as {"id":"7","favorite":true} sets id to "7" and
     * favorite to true. Gson skips keys with no matching field by default.
     */
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("countryCode")
    private String countryCode;
    @Expose
    @SerializedName("mobile")
    private String mobile;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("tngNumber")
    private String tngNumber;
    @Expose
    @SerializedName("pendingMembership")
    private String pendingMembership;
    @Expose
    @SerializedName("membership")
    private String membership;
    @Expose
    @SerializedName("profilePic")
    private String profilePic;
    @Expose
    @SerializedName("membershipLevel")
    private String membershipLevel;
    @Expose
    @SerializedName("favorite")
    private Boolean favorite;
    @Expose
    @SerializedName("updateDateTime")
    private String updateDateTime;
    @Expose
    @SerializedName("userUpdateDateTime")
    private String userUpdateDateTime;

}
