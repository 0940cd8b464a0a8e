/*
 * Consumer profile record covering identity, contact details, device information, status strings,
 * address lines, push and PIN flags, and two limits held as text. Every setter returns this, which
 * lets parseJSONObj chain them. parseJSONObj builds an instance from a JSONObject but fills only
 * username, id, name and profilePic. If any of those lookups throws JSONException, it returns null
 * instead of a partly filled object.
 */
package com.domain.sinodynamic.tng.consumer.model.tng;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class TNGConsumer {

    private String id;
    private String userName;
    /**
     * name is a separate field from firstName and lastName and is never derived from them.
     * parseJSONObj fills name only.
     */
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * mobile and mobileWOCC are stored independently, and neither is computed from the other here.
     */
    private String mobile;
    private String mobileWOCC;
    private String type;
    /**
     * Boolean fields default to false. A consumer built by parseJSONObj therefore always has
     * passwordReset, enablePush and pinSet false.
     */
    private boolean passwordReset;
    private String accountStatus;
    private String profileStatus;
    /**
     * Kept as a string, not a boolean, so its content is whatever text was set.
     */
    private String emailValid;
    private String deviceId;
    private String deviceLanguage;
    private String deviceType;
    private String profilePic;
    private String backgroundPic;
    private String gender;
    private String dateOfBirth;
    /**
     * address and the three numbered address lines are independent fields. Nothing here joins them
     * or derives one from the others.
     */
    private String address;
    private String address1;
    private String address2;
    private String address3;
    private boolean enablePush;
    private boolean pinSet;
    /**
     * Both limits default to numeric text, "25000" and "3000", and are stored as strings, so any
     * numeric use needs parsing first. parseJSONObj never sets them, so a parsed consumer keeps
     * these defaults.
     */
    private String yearlyAmountLimit = "25000";
    private String maxStoreValue = "3000";

    /**
     * Returns the default text until setYearlyAmountLimit replaces it.
     */
    public String getYearlyAmountLimit() {
        return yearlyAmountLimit;
    }

    /**
     * Any string is accepted, including null or non-numeric text. Nothing here checks the value.
     */
    public TNGConsumer setYearlyAmountLimit(String yearlyAmountLimit) {
        this.yearlyAmountLimit = yearlyAmountLimit;
        return this;
    }

    public String getMaxStoreValue() {
        return maxStoreValue;
    }

    /**
     * Like the yearly limit, this replaces the default with no check on the value.
     */
    public TNGConsumer setMaxStoreValue(String maxStoreValue) {
        this.maxStoreValue = maxStoreValue;
        return this;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    /**
     * Stored as a free string; nothing here matches it against the Lang keys.
     */
    public TNGConsumer setDeviceLanguage(String deviceLanguage) {
        this.deviceLanguage = deviceLanguage;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public TNGConsumer setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public TNGConsumer setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public TNGConsumer setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Stored as given, with no format or country-code handling applied here.
     */
    public TNGConsumer setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public String getMobileWOCC() {
        return mobileWOCC;
    }

    public TNGConsumer setMobileWOCC(String mobileWOCC) {
        this.mobileWOCC = mobileWOCC;
        return this;
    }

    public String getType() {
        return type;
    }

    public TNGConsumer setType(String type) {
        this.type = type;
        return this;
    }

    public boolean isPasswordReset() {
        return passwordReset;
    }

    /**
     * Plain flag setter. The value is kept as passed and nothing else changes.
     */
    public TNGConsumer setPasswordReset(boolean passwordReset) {
        this.passwordReset = passwordReset;
        return this;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public TNGConsumer setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
        return this;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public TNGConsumer setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
        return this;
    }

    public String getEmailValid() {
        return emailValid;
    }

    public TNGConsumer setEmailValid(String emailValid) {
        this.emailValid = emailValid;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public TNGConsumer setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public TNGConsumer setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public String getBackgroundPic() {
        return backgroundPic;
    }

    public TNGConsumer setBackgroundPic(String backgroundPic) {
        this.backgroundPic = backgroundPic;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public TNGConsumer setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public TNGConsumer setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public TNGConsumer setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress1() {
        return address1;
    }

    public TNGConsumer setAddress1(String address1) {
        this.address1 = address1;
        return this;
    }

    public String getAddress2() {
        return address2;
    }

    public TNGConsumer setAddress2(String address2) {
        this.address2 = address2;
        return this;
    }

    public String getAddress3() {
        return address3;
    }

    public TNGConsumer setAddress3(String address3) {
        this.address3 = address3;
        return this;
    }

    public boolean isEnablePush() {
        return enablePush;
    }

    /**
     * The push flag is only stored here; turning it on or off has no other effect in this class.
     */
    public TNGConsumer setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
        return this;
    }

    public boolean isPinSet() {
        return pinSet;
    }

    public TNGConsumer setPinSet(boolean pinSet) {
        this.pinSet = pinSet;
        return this;
    }

    public String getId() {
        return id;
    }

    public TNGConsumer setId(String id) {
        this.id = id;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public TNGConsumer setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getName() {
        return name;
    }

    public TNGConsumer setName(String name) {
        this.name = name;
        return this;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public TNGConsumer setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        return this;
    }

    /**
     * Reads four keys with getString in order: username, id, name and profilePic. If any getString
     * throws JSONException, the stack trace is printed and null is returned, so callers must check
     * for null.
     */
    public static TNGConsumer parseJSONObj(JSONObject jsonObject) {
        TNGConsumer consumer = new TNGConsumer();
        try {
            // If an exception is thrown partway through the chain, the earlier setters have
            // already run on the object, but it is discarded below.
            consumer.setUserName(jsonObject.getString("username")).setId(jsonObject.getString("id")).setName(jsonObject.getString("name")).setProfilePic(jsonObject.getString("profilePic"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Failure is signalled by null, never by a partly filled consumer.
            consumer = null;
        }
        return consumer;
    }

    /**
     * Prints every field, including email, mobile, date of birth and the address lines, so logging
     * this object writes all of those details.
     */
    @Override
    public String toString() {
        return "TNGConsumer{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", name='" + name + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", mobileWOCC='" + mobileWOCC + '\'' +
                ", type='" + type + '\'' +
                ", passwordReset=" + passwordReset +
                ", accountStatus='" + accountStatus + '\'' +
                ", profileStatus='" + profileStatus + '\'' +
                ", emailValid='" + emailValid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceLanguage='" + deviceLanguage + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", profilePic='" + profilePic + '\'' +
                ", backgroundPic='" + backgroundPic + '\'' +
                ", gender='" + gender + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", address='" + address + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", address3='" + address3 + '\'' +
                ", enablePush=" + enablePush +
                ", pinSet=" + pinSet +
                ", yearlyAmountLimit='" + yearlyAmountLimit + '\'' +
                ", maxStoreValue='" + maxStoreValue + '\'' +
                '}';
    }
}
