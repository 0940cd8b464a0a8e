/*
 * Declares typed key constants, each an ObjKey whose type argument names the kind of value the key
 * refers to and whose string argument repeats the constant's own identifier. As interface fields
 * they are implicitly public, static and final, so each constant is created once when ObjKeys is
 * initialized and shared by every caller. Each initializer ends in empty braces, making it an
 * anonymous subclass of ObjKey. That subclass records its full generic type argument, such as
 * Map<Long, Merchant>, in its class metadata, where reflection can read it at runtime despite
 * erasure.
 */
package com.domain.sinodynamic.tng.consumer.util.generic;

import com.domain.sinodynamic.tng.consumer.model.AreaObject;
import com.domain.sinodynamic.tng.consumer.model.BusPassStatus;
import com.domain.sinodynamic.tng.consumer.model.InviteMessage;
import com.domain.sinodynamic.tng.consumer.model.KYCStatus;
import com.domain.sinodynamic.tng.consumer.model.KycVersionRootCheckObject;
import com.domain.sinodynamic.tng.consumer.model.Medias;
import com.domain.sinodynamic.tng.consumer.model.Merchant;
import com.domain.sinodynamic.tng.consumer.model.MsgTemplateObject;
import com.domain.sinodynamic.tng.consumer.model.NotificationTemplates;
import com.domain.sinodynamic.tng.consumer.model.PaymentSetting;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.model.Ticket;
import com.domain.sinodynamic.tng.consumer.model.TxQRCode;
import com.domain.sinodynamic.tng.consumer.model.VipPackage;
import com.domain.sinodynamic.tng.consumer.model.VirtualCard;
import com.domain.sinodynamic.tng.consumer.model.nativee.NativeStringWrapper;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;
import com.domain.sinodynamic.tng.consumer.model.tng.Coupon;
import com.domain.sinodynamic.tng.consumer.model.tng.MobileResources;
import com.domain.sinodynamic.tng.consumer.model.tng.PushMsgTypeObject;
import com.domain.sinodynamic.tng.consumer.model.tng.TNGConsumer;
import com.domain.sinodynamic.tng.consumer.model.tng.Wallets;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ObjKeys {

    /**
     * Typed with the Map interface rather than HashMap, unlike the other map keys here, so the
     * type argument admits any Map implementation with Long keys.
     */
    ObjKey<Map<Long, Merchant>> KEY_HM_MERCHANT_MAP = new ObjKey<Map<Long, Merchant>>("KEY_HM_MERCHANT_MAP") {
    };

    /**
     * This key and the next share the value type KycVersionRootCheckObject, so only their name
     * strings tell them apart.
     */
    ObjKey<KycVersionRootCheckObject> KEY_KYC_ROOT_CHECK_OBJECT = new ObjKey<KycVersionRootCheckObject>("KEY_KYC_ROOT_CHECK_OBJECT") {
    };

    ObjKey<KycVersionRootCheckObject> KEY_KYC_VERSION_CHECK_OBJECT = new ObjKey<KycVersionRootCheckObject>("KEY_KYC_VERSION_CHECK_OBJECT") {
    };

    ObjKey<ArrayList<AreaObject>> KEY_AREA_LIST = new ObjKey<ArrayList<AreaObject>>("KEY_AREA_LIST") {
    };

    ObjKey<KYCStatus> KEY_KYC_STATUS_OBJ = new ObjKey<KYCStatus>("KEY_KYC_STATUS_OBJ") {
    };

    /**
     * Keyed by Integer, whereas the other HashMap keys with numeric keys use Long.
     */
    ObjKey<HashMap<Integer, VirtualCard>> KEY_HM_VIRTUAL_CARD_MAP = new ObjKey<HashMap<Integer, VirtualCard>>("KEY_HM_VIRTUAL_CARD_MAP") {
    };

    ObjKey<InviteMessage> KEY_INVITE_MESSAGE = new ObjKey<InviteMessage>("KEY_INVITE_MESSAGE") {
    };

    ObjKey<ArrayList<PushMsgTypeObject>> KEY_AL_PUSH_MSG_TYPE_LIST = new ObjKey<ArrayList<PushMsgTypeObject>>("KEY_AL_PUSH_MSG_TYPE_LIST") {
    };

    /**
     * Same value type as the next constant; the two differ only in their name strings.
     */
    ObjKey<HashMap<Long, MsgTemplateObject>> KEY_AL_MSG_TEMPLATE_TYPE_MAP = new ObjKey<HashMap<Long, MsgTemplateObject>>("KEY_AL_MSG_TEMPLATE_TYPE_MAP") {
    };

    ObjKey<HashMap<Long, MsgTemplateObject>> KEY_AL_TX_HISTORY_TEMPLATE_TYPE_MAP = new ObjKey<HashMap<Long, MsgTemplateObject>>("KEY_AL_TX_HISTORY_TEMPLATE_TYPE_MAP") {
    };

    ObjKey<Wallets> KEY_WALLETS = new ObjKey<Wallets>("KEY_WALLETS") {
    };

    /**
     * This and the next two keys share ArrayList<TxQRCode>, so the compiler does not catch one
     * used in place of another; the name string is the only difference.
     */
    ObjKey<ArrayList<TxQRCode>> KEY_QUICK_PAYMENT_QR_CODE_LIST = new ObjKey<ArrayList<TxQRCode>>("KEY_QUICK_PAYMENT_QR_CODE_LIST") {
    };

    ObjKey<ArrayList<TxQRCode>> KEY_NORMAL_PAYMENT_QR_CODE_LIST = new ObjKey<ArrayList<TxQRCode>>("KEY_NORMAL_PAYMENT_QR_CODE_LIST") {
    };

    ObjKey<ArrayList<TxQRCode>> KEY_BUS_PASS_QR_CODE_LIST = new ObjKey<ArrayList<TxQRCode>>("KEY_BUS_PASS_QR_CODE_LIST") {
    };

    //NOTE: this constant is deprecated
    @Deprecated
    ObjKey<HashMap<String, Integer>> KEY_LATEST_VERSION_MAP = new ObjKey<HashMap<String, Integer>>("KEY_LATEST_VERSION_MAP") {
    };

    ObjKey<MobileResources> KEY_MOBILE_RESOURCES = new ObjKey<MobileResources>("KEY_MOBILE_RESOURCES") {
    };

    ObjKey<SystemVersionResponseRetry> KEY_SYSTEM_VERSION_RESPONSE_RETRY = new ObjKey<SystemVersionResponseRetry>("KEY_SYSTEM_VERSION_RESPONSE_RETRY") {
    };

    ObjKey<BusPassStatus> KEY_BUS_PASS_STATUS = new ObjKey<BusPassStatus>("KEY_BUS_PASS_STATUS") {
    };

    /**
     * Both key and value are String here; the web cache key further down uses the same types but
     * with ConcurrentHashMap.
     */
    ObjKey<HashMap<String, String>> KEY_HM_ANIMATION_MAP = new ObjKey<HashMap<String, String>>("KEY_HM_ANIMATION_MAP") {
    };

    ObjKey<HashMap<Long, VipPackage>> KEY_HM_VIP_PACKAGE_MAP = new ObjKey<HashMap<Long, VipPackage>>("KEY_HM_VIP_PACKAGE_MAP") {
    };

    ObjKey<HashMap<Long, Coupon>> KEY_HM_COUPON_MAP = new ObjKey<HashMap<Long, Coupon>>("KEY_HM_COUPON_MAP") {
    };

    ObjKey<HashMap<Long, Ticket>> KEY_HM_TICKET_MAP = new ObjKey<HashMap<Long, Ticket>>("KEY_HM_TICKET_MAP") {
    };

    ObjKey<TNGConsumer> KEY_TNG_CONSUMER = new ObjKey<TNGConsumer>("KEY_TNG_CONSUMER") {
    };

    ObjKey<PaymentSetting> KEY_PAYMENT_SETTING = new ObjKey<PaymentSetting>("KEY_PAYMENT_SETTING") {
    };

    ObjKey<Medias> KEY_MEDIAS = new ObjKey<Medias>("KEY_MEDIAS") {
    };

    ObjKey<NotificationTemplates> KEY_NOTIFICATION_TEMPLATES = new ObjKey<NotificationTemplates>("KEY_NOTIFICATION_TEMPLATES") {
    };

    /**
     * The only key typed with ConcurrentHashMap, which allows concurrent reads and updates without
     * external locking but throws NullPointerException on a null key or value.
     */
    ObjKey<ConcurrentHashMap<String, String>> KEY_WEB_CACHE_MAP = new ObjKey<ConcurrentHashMap<String, String>>("KEY_WEB_CACHE_MAP") {
    };

    ObjKey<HashMap<String, VersionableWithDownloadContent>> KEY_ZIP_VERSIONABLE_MAP = new ObjKey<HashMap<String, VersionableWithDownloadContent>>("KEY_ZIP_VERSIONABLE_MAP") {
    };

    ObjKey<HashMap<String, MenuControl>> KEY_MENU_CONTROL_MAP = new ObjKey<HashMap<String, MenuControl>>("KEY_MENU_CONTROL_MAP") {
    };

    ObjKey<NativeStringWrapper> KEY_TOKEN_NATIVE_STR_WRAPPER = new ObjKey<NativeStringWrapper>("KEY_TOKEN_NATIVE_STR_WRAPPER") {
    };

    /**
     * This and the next two keys are all typed String, so the compiler cannot catch one being used
     * in place of another.
     */
    ObjKey<String> KEY_CONTENT_KEY = new ObjKey<String>("KEY_CONTENT_KEY") {
    };

    ObjKey<String> KEY_CONTENT_IV = new ObjKey<String>("KEY_CONTENT_IV") {
    };

    ObjKey<String> KEY_CONTENT_INFO = new ObjKey<String>("KEY_CONTENT_INFO") {
    };

    /**
     * Unlike the three String keys above, this one is typed as an array of String.
     */
    ObjKey<String[]> KEY_CONTENT_REAL_INFO = new ObjKey<String[]>("KEY_CONTENT_REAL_INFO") {
    };
}
