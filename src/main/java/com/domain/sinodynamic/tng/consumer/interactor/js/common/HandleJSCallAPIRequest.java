/*
 * Serves a JavaScript bridge call that asks the app to make an HTTP request. The call's data JSON
 * becomes an APIRequestEntity, the repository answers from cache or the web, a signature is stored
 * for selected APIs, and the raw response is wrapped into bridge JSON, in that order, inside one
 * observable chain started by subscription. Request building signs the query with an HMAC checksum
 * keyed on the stored signature, and it may RSA-encrypt chosen parameters. The tag pairs are
 * instance fields written by fromRequestDataToAPIRequest and read right after it, so the tags
 * reflect the most recent request built on this instance.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.exception.JSONHandleException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.net.http.block.FilePostPart;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.MessageBody;
import com.domain.sinodynamic.tng.consumer.net.http.block.RequestUrl;
import com.domain.sinodynamic.tng.consumer.net.http.block.StrPostPart;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.domain.sinodynamic.tng.consumer.util.MessageDigest;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func1;

public class HandleJSCallAPIRequest extends HandleJSCallUseCase<BaseRepo> {
	private static final String LOG_TAG = "HandleJSCallAPIRequest";
	/**
	 * Name/value pairs attached to the result as tags; saveSignature reads the api tag to decide
	 * whether to store a signature.
	 */
	private Pair<String, String> apiPair;
	private Pair<String, String> methodPair;
	private Pair<String, String> paramsPair;
	private Pair<String, String> messageBodyPair;
	private Pair<String, String> versionKeyPair;
	private Pair<String, String> cacheKeyPair;
	private Pair<String, String> consumerTokenKeyPair;


	public HandleJSCallAPIRequest(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(repo, "COMMON_JS_CALL_API", threadExecutor, postExecutionThread);
	}

	/**
	 * Lets a caller run the same flow under a different task key.
	 */
	public HandleJSCallAPIRequest(BaseRepo repo, String taskKey, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(repo, taskKey, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override
			public APIResultEntity call() throws Exception {
				// Both keys are passed to getCacheOrWebAPIRequest along with the request, and both
				// are also kept as tags on the result.
				String versionKey = getDataJsonObject().optString("versionKey");
				String cacheKey = getDataJsonObject().optString("cacheKey");
				versionKeyPair = new Pair<>("versionKey", versionKey);
				cacheKeyPair = new Pair<>("cacheKey", cacheKey);
				// The first argument picks the mode. externalAPIRequest marks a full URI,
				// externalFileRequest marks a full URI and a file request that reads url instead
				// of api, and any other value sets neither flag.
				String call = getArg1();
				APIRequestEntity observable = fromRequestDataToAPIRequest(getDataJsonObject(), taskKey, cache, "externalAPIRequest".equals(call) || "externalFileRequest".equals(call), "externalFileRequest".equals(call));
				return typedRepo.getCacheOrWebAPIRequest(observable, versionKey, cacheKey)
						.setTag(apiPair).setTag(methodPair).setTag(paramsPair).setTag(messageBodyPair).setTag(versionKeyPair).setTag(cacheKeyPair);
			}
		}).map(new Func1<APIResultEntity, APIResultEntity>() {
			@Override
			public APIResultEntity call(APIResultEntity apiResultEntity) {
				return saveSignature(apiResultEntity);
			}
		}).map(new Func1<APIResultEntity, APIResultEntity>() {
			@Override
			public APIResultEntity call(APIResultEntity apiResultEntity) {
				return fromAPIResponseToJSBridgeResponse(apiResultEntity);
			}
		});
	}

	/**
	 * Only results whose api tag is listed in MessageDigest.callToSaveSignature are examined. Data
	 * that is not JSON or lacks a status throws JSONHandleException and fails the stream. A
	 * success status stores the signature under KEY_SIGNATURE, which later requests use as their
	 * HMAC key, and the entity is returned unchanged.
	 */
	protected APIResultEntity saveSignature(APIResultEntity result) {
		if (Arrays.asList(MessageDigest.callToSaveSignature).contains(result.getTag("api"))) {
			boolean isSuccess;
			JSONObject resultObject;
			try {
				resultObject = new JSONObject(result.getData());
				isSuccess = "success".equals(resultObject.getString("status"));
			} catch (JSONException e) {
				e.printStackTrace();
				throw new JSONHandleException(result, e);
			}
			if (isSuccess) {
				try {
					// A missing signature becomes JSONHandleException, which the outer catch then
					// swallows, so the previously stored key stays in place.
					try {
						String newSignature = resultObject.getString("signature");
						if (newSignature != null) {
							cache.setSharedPreferences("KEY_SIGNATURE", newSignature);
						}
					} catch (JSONException e) {
						throw new JSONHandleException(result, e);
					}
				} catch (Throwable ignored) {
					// errors while saving the signature are ignored
				}
			}
		}
		return result;
	}


	/**
	 * Reads the request fields and records them in the tag pairs. It then builds the body parts,
	 * the signed query parameters and any document parts into one HTTP request. A missing api or
	 * url throws JSONException, and an empty method falls back to GET.
	 */
	public APIRequestEntity fromRequestDataToAPIRequest(JSONObject requestData, String taskKey, Cache cache, boolean isFullApi, boolean isFileRequest) throws JSONException {
		String api = isFileRequest ? requestData.getString("url") : requestData.getString("api");
		String method = TextUtils.isEmpty(requestData.optString("method")) ? "GET" : requestData.optString("method");
		String paramsString = requestData.optString("params");
		boolean encrypted = requestData.optBoolean("encrypted");

		String messageBody = requestData.optString("messageBody");
		String consumerTokenKey = requestData.optString("consumerTokenKey");
		apiPair = new Pair<>("api", api);
		methodPair = new Pair<>("method", method);
		paramsPair = new Pair<>("params", paramsString);
		messageBodyPair = new Pair<>("messageBody", messageBody);
		consumerTokenKeyPair = new Pair<>("consumerTokenKey", consumerTokenKey);

		JSONObject filesMap = requestData.optJSONObject("files");

		MessageBody.MessageBodyBuilder messageBodyBuilder = MessageBody.getBuilder();
		if (!TextUtils.isEmpty(messageBody)) {
			// A non-empty messageBody is sent as one string part under a fixed field name.
			messageBodyBuilder.addPostPart(new StrPostPart().setCopyContent(messageBody).setFieldName("My Bonnie lies over the ocean"));
		}
		if (filesMap != null) {
			Set<String> fileKeys = filesMap.keySet();
			for (String fileKey : fileKeys) {
				String fileRelativePath = filesMap.getString(fileKey);
				File targetFile;
				// Paths starting with the separator are used as given, while others resolve under
				// the cache root, so img/a.jpg becomes rootFolder/img/a.jpg.
				if (fileRelativePath.startsWith(File.separator)) {
					targetFile = new File(fileRelativePath);
				} else {
					targetFile = new File(cache.getRootFolder(), fileRelativePath);
				}

				messageBodyBuilder.addPostPart(new FilePostPart().setFilePath(targetFile.getAbsolutePath()).setFieldName(fileKey));
			}
		}

		Log.d(LOG_TAG, "apiPath :" + api);

		Uri.Builder builderUri = new Uri.Builder();
		//add HMAC key
		String token = this.cache.getTokenFromSecuredPlace();
		// The stored signature serves as the HMAC key; when it is empty, no timestamp, token or
		// checksum is added.
		String hcmaKey = this.cache.getSharedPreferences("KEY_SIGNATURE", "");

		if (!TextUtils.isEmpty(paramsString)) {
			// Params are joined to api so that the Uri parser can split them into named values.
			Uri originUri = Uri.parse(api + "?" + paramsString);

			ArrayList<String> urlParameterNames = new ArrayList<>(originUri.getQueryParameterNames());

			// The device id is appended to the key only when a key exists and some parameter name
			// appears in MessageDigest.sensitiveAPIKeys.
			if (TextUtils.isEmpty(hcmaKey) ||
					Collections.disjoint(originUri.getQueryParameterNames(), new HashSet<>(Arrays.asList(MessageDigest.sensitiveAPIKeys)))) {
				// nothing
			} else {
				hcmaKey += typedRepo.getDeviceId();
			}

			for (String urlParameterName : urlParameterNames) {
				// Parameters named in keyShouldRSAEncrypt are RSA-encrypted with the PEM
				// certificate key unless the request is flagged as encrypted. Other values are
				// copied, with the text null in any letter case replaced by an empty value.
				if (Arrays.asList(MessageDigest.keyShouldRSAEncrypt).contains(urlParameterName) && !encrypted) {
					PublicKey publicKey = typedRepo.readCertificateFromPem();
					String rsaEncryptStr = new MessageDigest(typedRepo).encryptRSAToString(originUri.getQueryParameter(urlParameterName), publicKey);
					builderUri.appendQueryParameter(urlParameterName, rsaEncryptStr);
				} else {
					builderUri.appendQueryParameter(urlParameterName, originUri.getQueryParameter(urlParameterName).equalsIgnoreCase("null") ? "" : originUri.getQueryParameter(urlParameterName));
				}
			}
		}

		if (!TextUtils.isEmpty(hcmaKey)) {
			// Timestamp and consumer token are appended before the URI is built, so both are part
			// of the checksum input.
			builderUri.appendQueryParameter("epoch_time_ms", String.valueOf(System.currentTimeMillis()));
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(consumerTokenKey)) {
				builderUri.appendQueryParameter(consumerTokenKey, token);
			}

			Uri originUri = builderUri.build();
			ArrayList<String> urlParameterNames = new ArrayList<>(originUri.getQueryParameterNames());

			// Sorting names case-insensitively fixes the order, so names b, A, c give values
			// joined as vA|vb|vc.
			Collections.sort(urlParameterNames, new Comparator<String>() {
				public int compare(String obj1, String obj2) {
					return obj1.compareToIgnoreCase(obj2);
				}
			});
			StringBuilder concatenatedValue = new StringBuilder();
			for (int i = 0; i < urlParameterNames.size(); i++) {
				// Values over 500 characters are left out of the checksum input, and a pipe goes
				// before a value only when something is already appended.
				if (originUri.getQueryParameter(urlParameterNames.get(i)).length() <= 500) {
					if (i > 0 && concatenatedValue.length() > 0) {
						concatenatedValue.append("|");
					}
					concatenatedValue.append(originUri.getQueryParameter(urlParameterNames.get(i)));
				}
			}

			// msg_checksum is appended after hashing, so it is not part of its own input.
			String checkSum = new MessageDigest(typedRepo).encryptHCMAToString(hcmaKey, concatenatedValue.toString());
			Log.d(LOG_TAG, "checkSum  :" + checkSum);

			builderUri.appendQueryParameter("msg_checksum", checkSum);
		}
		// The built query string becomes the request parameters, while the api or url is parsed
		// separately as the URL.
		String paramString = builderUri.toString();
		paramString = TextUtils.isEmpty(paramString) ? "" : paramString;
		RequestUrl requestParam = RequestUrl.getBuilder().parse(paramString).build();

		//add pci doc as request param
		if (requestData.has("docParamKeys")) {
			// Each key in docParamKeys names a file in the PCI photo directory whose name is the
			// MD5 hex of the key. An existing file's content is sent as a string part under that
			// key, while missing files and read failures skip that key.
			File pciDocFileDir = repo.getPCIPhotoDir();
			JSONArray docParamKeys = requestData.getJSONArray("docParamKeys");
			for (int i = 0; i < docParamKeys.length(); i++) {
				String docParamKey = docParamKeys.getString(i);
				File docFile = new File(pciDocFileDir, Md5Util.md5Hex(docParamKey));
				if (docFile.exists()) {
					try {
						String docReadBase64String = typedRepo.readStringFromFile(docFile);
						messageBodyBuilder.addPostPart(new StrPostPart().setCopyContent(docReadBase64String).setFieldName(docParamKey));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The method is upper-cased so that post and POST match, and the consumer token key and
		// both flags go into the request's string map.
		return APIRequestEntity.getEmptyBuilder().setTask(taskKey).setHttpRequest(
				HttpRequest.getBuilder()
						.setMethodType(HttpMethod.valueOf(method.toUpperCase()))
						.setUrl(RequestUrl.getBuilder().parse(api))
						.setRequestParameter(requestParam)
						.setMessageBody(messageBodyBuilder.build())
						.putToIdiotMap("IDIOT_KEY_CONSUMER_TOKEN_PARAM_KEY", consumerTokenKey)
						.putToIdiotMap("IDIOT_KEY_IS_FULL_URI", Boolean.valueOf(isFullApi).toString())
						.putToIdiotMap("IDIOT_KEY_IS_FILE_REQUEST", Boolean.valueOf(isFileRequest).toString())
						.build()
		).build();
	}

	/**
	 * A success gives {status: success, data: {response: raw data}}, and a failure gives status
	 * fail with errorCode E0001. An updated tag, when present, is copied into data. If building
	 * the JSON fails, the data becomes the generic fail reply.
	 */
	public APIResultEntity fromAPIResponseToJSBridgeResponse(APIResultEntity entity) {
		JSONObject wrap = null;
		try {
			wrap = new JSONObject();
			JSONObject dataWrap = new JSONObject();
			wrap.put("data", dataWrap);
			if (entity.isProcessSuccess()) {
				wrap.put("status", "success");
			} else {
				wrap.put("status", "fail");
				wrap.put("errorCode", BridgeErrorCode.ERROR_CODE_0001);
			}
			if (entity.getTag("updated") != null) {
				dataWrap.put("updated", entity.getTag("updated"));
			}
			dataWrap.put("response", entity.getData());
			entity.setData(wrap.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			entity.setData(makeFailResponseForJSBridge());
		}
		return entity;
	}

	@Override
	public String makeFailResponseForJSBridge() {
		JSONObject fail = null;
		try {
			fail = new JSONObject().put("status", "fail").put("errorCode", BridgeErrorCode.ERROR_CODE_0001);
		} catch (JSONException e) {
			e.printStackTrace();
			return BridgeCommonResponse.API_REQUEST_FAIL;
		}
		return fail.toString();
	}
}
