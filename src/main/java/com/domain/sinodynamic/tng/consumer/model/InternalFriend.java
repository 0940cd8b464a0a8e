/*
 * Holds one friend record: an id, name parts, two mobile fields, a profile picture and status, and
 * an update time, all as strings set through setters that return this. It may also carry an
 * AndroidContact, set separately and null until then. No field is derived from another here: name
 * is stored apart from firstName and lastName, and mobile apart from mobileWOCC.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class InternalFriend {
    
    private String id;
    private String name;
    private String firstName;
    private String lastName;
    private String mobile;
    private String mobileWOCC;
    private String profilePic;
    private String profileStatus;
    /**
     * Kept as the string given, with no parsing.
     */
    private String updateDatetime;
    
    /**
     * Null until setAndroidContact is called; nothing here fills it from the other fields.
     */
    private AndroidContact mAndroidContact;
    
    public AndroidContact getAndroidContact() {
        return mAndroidContact;
    }

    
    /**
     * Stores the reference itself, so later changes made through the contact are visible from this
     * friend.
     */
    public InternalFriend setAndroidContact(AndroidContact androidContact) {
        mAndroidContact = androidContact;
        return this;
    }
    
    
    public String getId() {
        return id;
    }
    public InternalFriend setId(String id) {
        this.id = id;
        return this;
    }
    
    public String getName() {
        return name;
    }
    public InternalFriend setName(String name) {
        this.name = name;
        return this;
    }
    
    public String getFirstName() {
        return firstName;
    }
    public InternalFriend setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }
    public String getLastName() {
        return lastName;
    }
    public InternalFriend setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }
    public String getMobile() {
        return mobile;
    }
    public InternalFriend setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }
    
    public String getMobileWOCC() {
        return mobileWOCC;
    }
    public InternalFriend setMobileWOCC(String mobileWOCC) {
        this.mobileWOCC = mobileWOCC;
        return this;
    }
    public String getProfilePic() {
        return profilePic;
    }
    public InternalFriend setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        return this;
    }
    public String getProfileStatus() {
        return profileStatus;
    }
    public InternalFriend setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
        return this;
    }
    public String getUpdateDatetime() {
        return updateDatetime;
    }
    public InternalFriend setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
        return this;
    }
}
