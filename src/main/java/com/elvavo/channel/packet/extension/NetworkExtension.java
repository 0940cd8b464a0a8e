/*
 * Reports the device's network as an empty "network" element with a "category" name and a numeric
 * "type" code. Callers either set a Category, which fixes the code for wifi, ethernet and unknown,
 * or pass an Android TelephonyManager network type. That type is mapped to a code through
 * NETWORK_TYPES, and the category follows from the code's hundreds digit.
 */
package com.elvavo.channel.packet.extension;

import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.elvavo.Log;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkExtension extends BaseElvavoExtension {
    public static final String NAME = "network";
    public static final String XMLNS = "";

    private static final String TYPE_ATTR = "type";
    private static final String CATEGORY_ATTR = "category";
    /**
     * Maps Android network type constants to codes whose hundreds digit selects the category in
     * setNetworkType: 2xx is 2G, 3xx is 3G and 4xx is 4G.
     */
    private static final SparseIntArray NETWORK_TYPES = new SparseIntArray();

    @Nonnull
    private Category category = Category.Unknown;
    /**
     * 0 pairs with the default Category.Unknown, whose code is also 0.
     */
    private int networkType = 0;

    public enum Category {
        /**
         * The cellular categories have an empty name and code -1, so their type code has to come
         * from setNetworkType.
         */
        Network2G("", -1),
        Network3G("", -1),
        Network4G("", -1),
        NetworkWifi("wifi", 10),
        NetworkEthernet("ethernet", 1),
        Unknown("unknown", 0);

        private final String mName;
        private final int mNetworkTypeCode;

        Category(String name, int networkTypeCode) {
            mName = name;
            mNetworkTypeCode = networkTypeCode;
        }

        public String getName() {
            return mName;
        }

        public int getNetworkTypeCode() {
            return mNetworkTypeCode;
        }
    }

    /*
     * Static
     */

    static {
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_GPRS, 201);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_EDGE, 202);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_CDMA, 203);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_1xRTT, 204);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_IDEN, 205);

        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_UMTS, 301);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_EHRPD, 302);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 303);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 304);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 305);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_HSPA, 306);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_HSUPA, 307);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_HSDPA, 308);
        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_HSPAP, 309);

        NETWORK_TYPES.put(TelephonyManager.NETWORK_TYPE_LTE, 401);
    }

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public String getNamespace() {
        return XMLNS;
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .optAttribute(CATEGORY_ATTR, getCategory().getName())
                .optAttribute(TYPE_ATTR, String.valueOf(getNetworkType()))
                .closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
    }

    public void setCategory(@Nonnull Category category) {
        this.category = category;

        // A negative code leaves the current type in place, so setting Network3G after
        // setNetworkType keeps the mapped code, for example 308.
        if (category.getNetworkTypeCode() >= 0) {
            this.networkType = category.getNetworkTypeCode();
        }
    }

    @Nonnull
    public Category getCategory() {
        return this.category;
    }

    /**
     * @param networkType equals to TelephonyManager::NETWORK_TYPE_XXX on Android
     * @see TelephonyManager
     */
    public void setNetworkType(final int networkType) {
        // SparseIntArray.get returns 0 for an unmapped key, so an unknown Android type gives code
        // 0 and falls to the default branch, which logs and leaves the category unchanged.
        // Example: NETWORK_TYPE_LTE maps to 401, 401 / 100 is 4, and the category becomes
        // Network4G.
        this.networkType = NETWORK_TYPES.get(networkType);

        switch (this.networkType / 100) {
            case 2: {
                this.category = Category.Network2G; break;
            }
            case 3: {
                this.category = Category.Network3G; break;
            }
            case 4: {
                this.category = Category.Network4G; break;
            }
            default: {
                Log.e("Unknown category for android network type code : " +
                        networkType + " converted--> " + this.networkType);
            }
        }
    }

    public int getNetworkType() {
        // A code of -1 is logged and reset to 0, so toXML never writes -1.
        if (this.networkType == -1) {
            Log.wtf("For 2/3/4G category a network type must be provided!!");
            this.networkType = 0;
        }

        return this.networkType;
    }
}
