package com.m800.sdk.user.impl;

import com.m800.sdk.user.contact.IM800NativeContact;
import com.m800.sdk.user.contact.IM800NativeContactPhoneNumber;
import com.elvavo.database.DBNativeContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of one native address-book contact, copied from a DBNativeContact. It holds the id,
 * names, e-mail list and an M800-user flag, and wraps each phone entry in an
 * M800NativeContactPhoneNumberImpl.
 */
class M800NativeContactImpl implements IM800NativeContact {

    private long contactID;
    private String name;
    private String pinYinName;
    private List<String> emailAddressList;
    private List<IM800NativeContactPhoneNumber> phoneNumberList;
    private boolean isM800User;

    M800NativeContactImpl(DBNativeContact dbContact) {
        setContactId(dbContact.getContactId());
        setName(dbContact.getDisplayName());
        setPinYinName(dbContact.getPinYinName());
        // The e-mail set is copied into a new list, so the list's order is the set's iteration
        // order.
        setEmailAddressList(new ArrayList<String>(dbContact.getEmailSet()));
        setM800User(dbContact.isElvavoUser());

        // One wrapper per phone entry. There is no setter for this list, so only the constructor
        // fills it.
        phoneNumberList = new ArrayList<>();
        for (DBNativeContact.DBNativeContactPhone phone : dbContact.getPhoneSet()) {
            phoneNumberList.add(new M800NativeContactPhoneNumberImpl(phone));
        }
    }

    /**
     * Package-private setters let same-package code overwrite the copied values after
     * construction.
     */
    void setContactId(long contactID) {
        this.contactID = contactID;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPinYinName(String pinYinName) {
        this.pinYinName = pinYinName;
    }

    void setEmailAddressList(List<String> emailAddressList) {
        this.emailAddressList = emailAddressList;
    }

    void setM800User(boolean isM800User) {
        this.isM800User = isM800User;
    }

    @Override
    public long getContactID() {
        return contactID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPinYinName() {
        return pinYinName;
    }

    @Override
    public List<String> getEmailAddressList() {
        // Returns the held list itself, so a caller's change to it alters this contact.
        return emailAddressList;
    }

    @Override
    public List<IM800NativeContactPhoneNumber> getPhoneNumberList() {
        return phoneNumberList;
    }

    @Override
    public boolean isM800User() {
        return isM800User;
    }
}
