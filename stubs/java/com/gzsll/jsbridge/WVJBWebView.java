// Stand-in for com.gzsll.jsbridge.WVJBWebView, the WebView of the Android port of
// WebViewJavascriptBridge (no Maven artifact serves it). Written here from the members the app calls.
// Messages are JSON objects: a call {"handlerName","data","callbackId"?} and a reply
// {"responseId","responseData"}. The page sends through the JavaScript interface "WVJBInterface";
// native sends to the page through WebViewJavascriptBridge._handleMessageFromNative(msg), which
// WVJBWebViewClient injects when a page finishes loading. The host (tests, the start command),
// which runs no JavaScript, acts as the page with receiveFromPage/callFromPage and reads what native
// sends to the page with getMessagesToPage/setPageListener.
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WVJBWebView extends WebView {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    /** Host side: told of every message native sends to the page. */
    public interface PageListener {
        void onMessageToPage(JSONObject message);
    }

    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var hs={},cbs={},n=0;function send(m){WVJBInterface.send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={registerHandler:function(k,f){hs[k]=f;},"
            + "callHandler:function(k,d,c){if(typeof d=='function'){c=d;d=null;}var m={handlerName:k,data:d};"
            + "if(c){m.callbackId='js_'+(++n);cbs[m.callbackId]=c;}send(m);},"
            + "_handleMessageFromNative:function(m){if(m.responseId){var c=cbs[m.responseId];delete cbs[m.responseId];"
            + "if(c)c(m.responseData);return;}var h=hs[m.handlerName];if(h)h(m.data,function(r){"
            + "if(m.callbackId)send({responseId:m.callbackId,responseData:r});});}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    private final List<JSONObject> messagesToPage = new ArrayList<>();
    private List<JSONObject> notYetDelivered = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PageListener pageListener;
    private long nextId;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiveFromPage(message);
                    }
                });
            }
        }, "WVJBInterface");
        setWebViewClient(new WVJBWebViewClient(this));
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", toJsonValue(data));
            }
            if (callback != null) {
                String callbackId = "native_" + (++nextId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sendToPage(message);
    }

    /**
     * One message from the page (a call or a reply), as the page's bridge script sends it. A call
     * runs the handler registered under its name; its reply goes back to the page as a
     * responseId message. A call naming no registered handler gets no reply.
     */
    public void receiveFromPage(String messageJson) {
        final JSONObject message;
        try {
            message = new JSONObject(messageJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a bridge message: " + messageJson, e);
        }
        if (message.has("responseId")) {
            WVJBResponseCallback callback = responseCallbacks.remove(message.optString("responseId"));
            if (callback != null) {
                callback.callback(fromJsonValue(message.opt("responseData")));
            }
            return;
        }
        WVJBHandler handler = handlers.get(message.optString("handlerName"));
        if (handler == null) {
            return;
        }
        final String callbackId = message.has("callbackId") ? message.optString("callbackId") : null;
        handler.request(fromJsonValue(message.opt("data")), new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    reply.put("responseId", callbackId);
                    reply.put("responseData", data == null ? JSONObject.NULL : toJsonValue(data));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                sendToPage(reply);
            }
        });
    }

    /**
     * Host side: calls a handler as the page would, through the same messages; the reply, as the
     * page would receive it, goes to replyTo.
     */
    public void callFromPage(String handlerName, Object data, WVJBResponseCallback replyTo) {
        final String callbackId = "page_" + (++nextId);
        hostReplies.put(callbackId, replyTo);
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", toJsonValue(data));
            }
            message.put("callbackId", callbackId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        receiveFromPage(message.toString());
    }

    private final Map<String, WVJBResponseCallback> hostReplies = new HashMap<>();

    /** Host side: every message native has sent to the page, oldest first. */
    public List<JSONObject> getMessagesToPage() {
        return new ArrayList<>(messagesToPage);
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /** Called when a page starts loading: it has no bridge script until it finishes. */
    void onPageLoading() {
        if (notYetDelivered == null) {
            notYetDelivered = new ArrayList<>();
        }
    }

    /** Called once the page has the bridge script; messages sent before then are delivered now. */
    void onBridgeInjected() {
        List<JSONObject> pending = notYetDelivered;
        notYetDelivered = null;
        if (pending != null) {
            for (JSONObject message : pending) {
                deliver(message);
            }
        }
    }

    private void sendToPage(JSONObject message) {
        messagesToPage.add(message);
        if (pageListener != null) {
            pageListener.onMessageToPage(message);
        }
        if (message.has("responseId")) {
            WVJBResponseCallback hostReply = hostReplies.remove(message.optString("responseId"));
            if (hostReply != null) {
                hostReply.callback(fromJsonValue(message.opt("responseData")));
                return;
            }
        }
        if (notYetDelivered != null) {
            notYetDelivered.add(message);
        } else {
            deliver(message);
        }
    }

    private void deliver(JSONObject message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    private static Object toJsonValue(Object data) throws JSONException {
        if (data instanceof String || data instanceof Number || data instanceof Boolean
                || data instanceof JSONObject || data instanceof JSONArray) {
            return data;
        }
        // Other objects (JSON wrappers) go as the JSON their text holds, else as text.
        String text = data.toString();
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return text;
        }
    }

    private static Object fromJsonValue(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
