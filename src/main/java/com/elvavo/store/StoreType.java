package com.elvavo.store;

/**
 * The billing store a purchase goes through. Each store's public key (used to check the store's
 * purchase signatures) is set by the application before the store is used.
 */
public enum StoreType {
    GooglePlay;

    private volatile String publicKey;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
