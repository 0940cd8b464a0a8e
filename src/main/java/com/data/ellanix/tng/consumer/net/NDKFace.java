/*
 * Java methods named like MyNDK's request calls that ignore their arguments and always return
 * "Something".
 */
package com.data.ellanix.tng.consumer.net;

public class NDKFace {

  public static String httpRequestWithEntityString(String requestMethod, String url, String params) {
    return "Something";
  }

  public static String httpRequestWithString(String requestMethod, String url, String entity) {
    return "Something";
  }
}
