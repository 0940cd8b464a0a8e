/*
 * Holds one phone contact entry: an ID, the phone number and display name as read, a lookup key
 * and a local flag, with setters that return this for chaining. The number is kept raw and cleaned
 * only when getDigitOnlyPhoneNumber is called.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class AndroidContact {
    
    private String data__ID;
    
    private String rawPhoneNumber;
    private String rawDisplayName;
    
    /**
     * Three-valued: null means not yet set, distinct from true and false; isLocal returns the
     * Boolean as is, so callers that unbox it must handle null.
     */
    private Boolean local = null;
    
    private String lookupKey;
    
    
    public AndroidContact() {
        super();
    }
    
    public String getData__ID() {
        return  data__ID;
    }
    
    
    public AndroidContact setData__ID(String data__ID) {
        this.data__ID = data__ID;
        return this;
    }
    
    public Boolean isLocal() {
        return local;
    }

    
    public AndroidContact setLocal(Boolean local) {
        this.local = local;
        return this;
    }
    
    public String getLookupKey() {
        return lookupKey;
    }

    
    public AndroidContact setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
        return this;
    }
    
    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }
    
    /**
     * Strips every non-digit, for example "+852 1234-5678" becomes "85212345678"; throws
     * NullPointerException if no number was set.
     */
    public String getDigitOnlyPhoneNumber() {
        return rawPhoneNumber.replaceAll("[^0-9]", "");
    }

    public AndroidContact setRawPhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
        return this;
    }
    

    public String getRawDisplayName() {
        return rawDisplayName;
    }
    

    public AndroidContact setRawDisplayName(String rawDisplayName) {
        this.rawDisplayName = rawDisplayName;
        return this;
    }


    @Override
    public String toString() {
        // Leaves out data__ID.
        return "AndroidContact{" +
                "rawPhoneNumber='" + rawPhoneNumber + '\'' +
                ", rawDisplayName='" + rawDisplayName + '\'' +
                ", local=" + local +
                ", lookupKey='" + lookupKey + '\'' +
                '}';
    }
}
