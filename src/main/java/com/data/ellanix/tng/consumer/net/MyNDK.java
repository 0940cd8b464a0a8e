/*
 * Declares the Java entry points into the native library "Https", which is loaded when the class
 * initializes. The methods cover domain and route settings, HTTP requests built from endpoints,
 * parameter arrays, file paths and tokens, and stored-value calls that return or take long values.
 * Every method is static native, so each call runs in native code and works only after the library
 * load in the static block has succeeded.
 */
package com.data.ellanix.tng.consumer.net;

public class MyNDK {

  public static native String getHmacKey();
  public static native String getDomain();
  public static native void setDomain(String domain);
  public static native String getApiDomain();
  public static native void setFriendDomain(String domain);
  public static native void setRoute(String route);

  public static native String apiRequest(String method, String url, String api_endpoint, String[] keys, String[] values, String[] paramKeys, String[] paramValues, String[] fileKeys, long cache, String token, boolean post, boolean proxy);
  public static native void changeDomain(String domain);
  public static native String getLevelOneInfo();
  public static native String httpRequestWithEntityString(String method, String url, String params);
  public static native String httpRequestWithString(String method, String api_endpoint, String request_content, String[] request_params);
  public static native String httpRequestCheckWithString(String method, String api_endpoint, String request_content, String[] request_params);
  public static native String httpRequestPost(String method, String api_endpoint, String request_content, String[] request_params);
  public static native String httpRequestPostFile(String method, String api_endpoint, String request_param, String file_path);
  public static native String httpRequestPostFiles(String method, String url, String[] paramKeys, String[] files);
  /**
   * These methods return a long, the same type that logToken and free take; what that value holds
   * is decided in native code.
   */
  public static native long getFromSecuredPlace(Object param);
  public static native String getTokenFromSecuredPlace(Object param);
  public static native long saveInSecuredPlace(Object param, String str);
  public static native void logThings();
  public static native void logToken(long obj);
  public static native void free(long obj);

  static {
		// A load failure is printed and then rethrown, so class initialization fails and any later
		// use of MyNDK throws NoClassDefFoundError instead of reaching a native method.
		try {
			System.loadLibrary("Https");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw e;
		}
  }

}
