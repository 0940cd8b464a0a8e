/*
 * Runs a diagnostic pass that reads a fixed series of cached entries and logs an error naming each
 * one that is missing. check reads every value once, through the Cache accessor that matches how
 * that entry is stored, and passes whether it is null to logNullCheck. Debug lines mark the start
 * and finish of the pass. Nothing is returned or changed, so the only result is log output, and if
 * a read throws, the remaining entries are not checked.
 */
package com.ellanix.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.model.AreaObject;
import com.domain.sinodynamic.tng.consumer.model.KYCStatus;
import com.domain.sinodynamic.tng.consumer.model.KycVersionRootCheckObject;
import com.domain.sinodynamic.tng.consumer.model.tng.MobileResources;
import com.domain.sinodynamic.tng.consumer.util.CacheKeys;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * For checking caches exist or not
 */
public class CacheChecker {
	/**
	 * Queried by every read in check; it is never null-checked here, so a null cache fails on the
	 * first read.
	 */
	private Cache cache;

	@SuppressWarnings("WeakerAccess")
	public CacheChecker(Cache cache) {
		this.cache = cache;
	}

	/**
	 * The suppressions cover the unchecked cast of the area list and the ignored results of the
	 * cache reads.
	 */
	@SuppressWarnings({"CheckResult", "unchecked"})
	public void check() throws IOException {
		Timber.d("start check");

		// Casts run before the null test: a stored value of another type throws ClassCastException
		// and ends the pass, while a null value casts without error and is then reported.
		MobileResources mobileResources = (MobileResources) cache.getObj(ObjKeys.KEY_MOBILE_RESOURCES);
		logNullCheck("mobileResources", isNull(mobileResources));

		Object tngConsumer = cache.getObj(ObjKeys.KEY_TNG_CONSUMER);
		logNullCheck("TNG Consumer", isNull(tngConsumer));

		// getStr entries use literal key strings instead of CacheKeys or ObjKeys constants, so
		// renaming a key where it is written leaves this check reading the old name.
		String versionAPIResp = cache.getStr("KEY_CHECK_VERSION_API_RESP");
		logNullCheck("versionAPIResp", isNull(versionAPIResp));

		String languageFileCacheEN = cache.getENLanguageFileCache();
		logNullCheck("languageEN", isNull(languageFileCacheEN));

		String languageFileCacheTC = cache.getTCLanguageFileCache();
		logNullCheck("languageTC", isNull(languageFileCacheTC));

		String languageFileCacheSC = cache.getSCLanguageFileCache();
		logNullCheck("languageSC", isNull(languageFileCacheSC));

		String token = cache.getToken();
		logNullCheck("token", isNull(token));

		// Both KYC check objects share one type and differ only by key; they, and the KYC status
		// below, are read with getObjInMem instead of getObj.
		KycVersionRootCheckObject kycVersionCheckInfoObj =
				(KycVersionRootCheckObject) cache.getObjInMem(CacheKeys.KEY_KYC_VERSION_CHECK_OBJECT);
		logNullCheck("kycCheckVersionObj", isNull(kycVersionCheckInfoObj));

		KycVersionRootCheckObject kcyRootCheckInfoObj =
				(KycVersionRootCheckObject) cache.getObjInMem(CacheKeys.KEY_KYC_ROOT_CHECK_OBJECT);
		logNullCheck("kycCheckRootObj", isNull(kcyRootCheckInfoObj));

		KYCStatus kycStatus = (KYCStatus) cache.getObjInMem(CacheKeys.KEY_KYC_STATUS_OBJ);
		logNullCheck("kycStatus", isNull(kycStatus));

		String kycStatusJson = cache.getStr("KEY_KYC_STATUS_JSON_OBJ");
		logNullCheck("kycStatusJson", isNull(kycStatusJson));

		// Only the list reference is tested; its element types are not checked by the unchecked
		// cast.
		ArrayList<AreaObject> areaObjectList = (ArrayList<AreaObject>)cache.getObj(ObjKeys.KEY_AREA_LIST);
		logNullCheck("AreaObject", isNull(areaObjectList));

		String getDistrictAPIResp = cache.getStr("KEY_DISTRICT_DISTRICTS_API_RESP");
		logNullCheck("getDistrictAPIResp", isNull(getDistrictAPIResp));

		Object virtualCardMap = cache.getObj(CacheKeys.KEY_HM_VIRTUAL_CARD_MAP);
		logNullCheck("virtualCardMap", isNull(virtualCardMap));

		String getVirtualCardsAPIResp = cache.getStr("KEY_GET_VIRTUAL_CARDS_API_RESP");
		logNullCheck("virtualCardResp", isNull(getVirtualCardsAPIResp));

		Object inviteMessage = cache.getObj(CacheKeys.KEY_INVITE_MESSAGE);
		logNullCheck("inviteMessage", isNull(inviteMessage));

		String getInviteMessageAPIResp = cache.getStr("KEY_GET_INVITE_MESSAGE_API_RESP");
		logNullCheck("inviteMessageResp", isNull(getInviteMessageAPIResp));

		Object merchantMap = cache.getObj(CacheKeys.KEY_HM_MERCHANT_MAP);
		logNullCheck("merchantMap", isNull(merchantMap));

		String merchantJsonResp = cache.getStr("KEY_GET_UPDATED_MERCHANT_API_RESP");
		logNullCheck("Merchant resp", isNull(merchantJsonResp));

		// The merchant timestamp is read as a string; only its presence is checked, not its
		// format.
		String lastTimeStamp = cache.getStr("KEY_MERCHANT_LAST_DATE_TIME");
		logNullCheck("Merchant last Update", isNull(lastTimeStamp));

		Object animationMap = cache.getObj(CacheKeys.KEY_HM_ANIMATION_MAP);
		logNullCheck("AnimationMap cache", isNull(animationMap));

		Object pushMsgTypeList = cache.getObj(CacheKeys.KEY_AL_PUSH_MSG_TYPE_LIST);
		logNullCheck("AL Push msg type list", isNull(pushMsgTypeList));

		String getPushMessageTypeAPIResp = cache.getStr("KEY_GET_PUSH_MESSAGE_TYPE_API_RESP");
		logNullCheck("Push msg type resp", isNull(getPushMessageTypeAPIResp));

		String kycDialogLink = cache.getStr("KEY_KYC_DIALOG_LINK");
		logNullCheck("Kyc dialog link", isNull(kycDialogLink));

		String kycIndexLink = cache.getStr("KEY_KYC_INDEX_LINK");
		logNullCheck("kyc Index link", isNull(kycIndexLink));

		Object couponMap = cache.getObj(CacheKeys.KEY_HM_COUPON_MAP);
		logNullCheck("coupon map", isNull(couponMap));

		Object ticketMap = cache.getObj(CacheKeys.KEY_HM_TICKET_MAP);
		logNullCheck("hmTicket map", isNull(ticketMap));

		Object vipPackageMap = cache.getObj(CacheKeys.KEY_HM_VIP_PACKAGE_MAP);
		logNullCheck("vip package map", isNull(vipPackageMap));

		Object historyTemplateTypeMap = cache.getObj(ObjKeys.KEY_AL_TX_HISTORY_TEMPLATE_TYPE_MAP);
		logNullCheck("History template type map", isNull(historyTemplateTypeMap));

		Object messageTemplateTypeMap = cache.getObj(ObjKeys.KEY_AL_MSG_TEMPLATE_TYPE_MAP);
		logNullCheck("Message template type map", isNull(messageTemplateTypeMap));

		Object wallets = cache.getObj(ObjKeys.KEY_WALLETS);
		logNullCheck("Wallets", isNull(wallets));

		Timber.d("Finish check");
	}

	/**
	 * Only null entries produce output, at error level, so a pass with everything present logs
	 * just the start and finish lines.
	 */
	private void logNullCheck(String objName, boolean isNull) {
		if (isNull) {
			Timber.e("%s cache is null", objName);
		}
	}

	/**
	 * Empty strings and empty collections count as present: an empty language file string is not
	 * reported, and only null is.
	 */
	private static boolean isNull(Object obj) {
		return obj == null;
	}
}
