/*
 * Turns a failed API result into user feedback, mostly an error dialog shown through an
 * ErrorCodeView. handleError first tries the optional APIErrorAdapter, then the ErrorCodeItem
 * registered for the result's error code, then, when asked, a general one-button dialog, and last
 * the adapter's fallback for errors nobody handled. Error codes map to items in a HashMap that
 * registerErrorCodeItems fills during construction, and task keys added with addTaskNotHandled
 * skip the item and general steps. Dialog text comes from the Cache by language key, and the OK
 * button reports clicks to the registered OnErrorDialogButtonClickedListeners.
 */
package com.ellanix.tng.base.presentation.companion.error.code;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.interfacee.APIErrorHandler;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.ErrorCodeItem;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.presentation.companion.DialogItem;
import com.ellanix.tng.base.presentation.companion.error.code.adapter.APIErrorAdapter;
import com.ellanix.tng.base.presentation.companion.error.code.item.HandleableErrorCodeItem;
import com.ellanix.tng.base.presentation.companion.error.code.listener.OnErrorDialogButtonClickedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import timber.log.Timber;

/**
 * Subclasses change behaviour by overriding registerErrorCodeItems, the per-code handler methods,
 * buildDialog or showDialog.
 */
public class ErrorCodeHandler implements APIErrorHandler {

    /**
     * Every dialog step uses this view. It stays null for handlers built by getInstance, so
     * setErrorCodeView must be called before an error reaches a dialog.
     */
    protected ErrorCodeView errorCodeView;
    /**
     * Optional. When it is null, the first and last steps of handleError are skipped, because
     * handleError catches the exceptions the two wrapper methods throw.
     */
    private APIErrorAdapter apiErrorAdapter;

    /**
     * Never changed here, so every public constructor rejects a view that is null or has no Context.
     */
    private boolean strictMode = true;

    // 不需要本类处理错误的Task的taskKey
    private HashSet<String> tasksNotHandled = new HashSet<>();

    /**
     * Listeners are notified in registration order, and a listener added twice is called twice.
     */
    private ArrayList<OnErrorDialogButtonClickedListener> dialogButtonListeners = new ArrayList<>();

    // key是ErrorCode
    private HashMap<String, ErrorCodeItem> errorCodeItems = new HashMap<>();
    /**
     * Every constructor sets this and falls back to the HybridCache singleton, so it is never
     * null.
     */
    private Cache cache;

    /**
     * @param errorCodeView 提供相关UI反馈(显示对话框)
     * @param apiErrorAdapter 自定义处理错误的接口API,优先级高于内部处理
     * @param cache Cache的实例,为null时使用HybridCache
     */
    public ErrorCodeHandler(ErrorCodeView errorCodeView, APIErrorAdapter apiErrorAdapter,
                            Cache cache) throws IllegalArgumentException {
        this.errorCodeView = errorCodeView;
        this.apiErrorAdapter = apiErrorAdapter;
        if (cache != null) {
            this.cache = cache;
        } else {
            this.cache = HybridCache.getInstance();
        }

        // setErrorCodeView does not repeat this check, so a view supplied later is accepted as it
        // is.
        if (strictMode && !checkErrorCodeView(errorCodeView)) {
            throw new IllegalArgumentException("In Strict mode, plz provide a valid error code view");
        }

        // This runs inside the constructor, so a subclass override executes before that subclass's
        // own field initializers.
        registerErrorCodeItems();
    }

    public ErrorCodeHandler(ErrorCodeView errorCodeView, APIErrorAdapter apiErrorAdapter) {
        this(errorCodeView, apiErrorAdapter, null);
    }

    public ErrorCodeHandler(ErrorCodeView errorCodeView) {
        this(errorCodeView, null, null);
    }

    /**
     * Skips the view check and leaves errorCodeView and apiErrorAdapter null.
     */
    private ErrorCodeHandler() {
        this.cache = HybridCache.getInstance();
        registerErrorCodeItems();
    }

    /**
     * Returns a new handler on every call, not a shared one; give it a view with setErrorCodeView
     * before use.
     */
    public static ErrorCodeHandler getInstance() {
        return new ErrorCodeHandler();
    }

    protected void registerErrorCodeItems() {
        // Each item catches JSONException from its handler and returns false, so a missing field
        // such as frozeTime lets handleErrorForTask fall through to the general dialog when that
        // step is enabled.
        addErrorCodeItem(new HandleableErrorCodeItem("0001", this) {
            @Override
            public boolean handleErrorCode(JSONObject jsonObject, String taskKey) {
                boolean handleSuccess = false;
                try {
                    handleSuccess = handleInvalidToken(jsonObject, taskKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return handleSuccess;
            }
        });

        addErrorCodeItem(new HandleableErrorCodeItem("0070", this) {
            @Override
            public boolean handleErrorCode(JSONObject jsonObject, String taskKey) {
                boolean handleSuccess = false;
                try {
                    handleSuccess = handleFrozenError(jsonObject, taskKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return handleSuccess;
            }
        });

        addErrorCodeItem(new HandleableErrorCodeItem("0011", this) {
            @Override
            public boolean handleErrorCode(JSONObject jsonObject, String taskKey) {
                boolean success = false;
                try {
                    success = handleInvalidPinError(jsonObject, taskKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return success;
            }
        });

        // Codes 0070 and 0081 both read frozeTime and build the same kind of dialog.
        addErrorCodeItem(new HandleableErrorCodeItem("0081", this) {
            @Override
            public boolean handleErrorCode(JSONObject jsonObject, String taskKey) {
                boolean success = false;
                try {
                    success = handleFrozenTimeError(jsonObject, taskKey);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return success;
            }
        });
    }

    public ErrorCodeHandler addErrorCodeItem(ErrorCodeItem item) {
        // Items are keyed by getErrorCode(), so an item for a code already present replaces the
        // old one; subclasses can replace a built-in code this way.
        errorCodeItems.put(item.getErrorCode(), item);
        return this;
    }

    public boolean removeErrorCodeItem(String errorCode) {
        // Returns true only if an item was registered for the code.
        return errorCodeItems.remove(errorCode) != null;
    }

    public final void setAPIErrorAdapter(APIErrorAdapter adapter) {
        this.apiErrorAdapter = adapter;
    }

    public final boolean checkErrorCodeView(ErrorCodeView errorCodeView) {
        if (errorCodeView == null) {
            return false;
        }

        // A view counts as valid only when it is non-null and its getContext() is also non-null.
        return errorCodeView.getContext() != null;
    }

    /**
     * @param errorCodeView 可以延迟提供
     */
    public ErrorCodeHandler setErrorCodeView(ErrorCodeView errorCodeView) {
        this.errorCodeView = errorCodeView;
        return this;
    }

    /**
     * 添加一个不由本类处理错误的Task
     *
     * @param taskKey
     * @return
     */
    public ErrorCodeHandler addTaskNotHandled(String taskKey) {
        // Stored in a HashSet, so adding a key twice changes nothing. canHandleError and
        // handleErrorForTask then decline errors from that task, but handleError still offers them
        // to the adapter.
        this.tasksNotHandled.add(taskKey);
        return this;
    }

    /**
     * 尝试优先用APIErrorAdapter处理错误
     *
     * @param jsonResultEntity
     * @return
     */
    private boolean handleApiError(JsonResultEntity jsonResultEntity) throws UnsupportedOperationException {
        // handleError catches this exception, so a missing adapter simply counts as not handled.
        if (apiErrorAdapter == null) {
            throw new UnsupportedOperationException("mAPIErrorAdapter should not be null");
        }

        return apiErrorAdapter.onHandleAPIError(jsonResultEntity);
    }

    /**
     * 处理无人认领的错误
     *
     * @param jsonResultEntity
     * @return
     */
    private boolean handleUnhandledApiError(JsonResultEntity jsonResultEntity) throws UnsupportedOperationException {
        if (apiErrorAdapter == null) {
            throw new UnsupportedOperationException("mAPIErrorAdapter should not be null");
        }

        return apiErrorAdapter.onNoOneHandleThisAPIError(jsonResultEntity);
    }

    /**
     * Returns true only for a failed result whose task is not excluded and whose error code has a
     * registered item; the adapter and the general dialog are not considered.
     */
    @Override
    public boolean canHandleError(JsonResultEntity jsonResultEntity) {
        if (jsonResultEntity == null) {
            return false;
        }

        if (jsonResultEntity.isApiStatusSuccess()) {
            return false;
        }

        String taskKey = jsonResultEntity.getTaskKey();
        if (tasksNotHandled.contains(taskKey)) {
            return false;
        }

        ErrorCodeItem errorCodeItem = errorCodeItems.get(jsonResultEntity.getErrorCode());
        if (errorCodeItem != null) {
            return true;
        }

        return false;
    }

    /**
     * 通用处理错误
     *
     * @param object JSONObject
     * @param taskKey      本次请求任务的标识key
     * @param handleGeneralError
     *        如果是true,则在{@link ErrorCodeItem#handleErrorCode(JSONObject, String)}未处理时,还会用通用的
     *        处理方法{@link #handleErrorGenerally(JSONObject, String)}
     *        进行处理,弹出一个对话框。
     * @return boolean  本次请求中的错误是否被处理
     */
    private boolean handleErrorForTask(JSONObject object, String taskKey, boolean handleGeneralError) {
        boolean handled = false;

        // For an excluded task the method returns false at once, with no item or general handling.
        if (!tasksNotHandled.contains(taskKey)) {
            try {
                handled = handleErrorCodeItem(object, taskKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The general dialog runs only when no item matched, the item returned false, or
            // reading the code or message threw.
            if (!handled && handleGeneralError) {
                try {
                    handled = handleErrorGenerally(object, taskKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return handled;
    }


    /**
     * 相当于{@link #handleError(JsonResultEntity, boolean)},但handleErrorGenerally真
     */
    public final boolean handleError(JsonResultEntity jsonResultEntity) {
        return handleError(jsonResultEntity, true);
    }

    /**
     * 基于@see {@link #handleErrorForTask},加了一层handleApiError。这样相当于
     * UI层先处理错误，再处理通用的错误。
     */
    @Override
    public boolean handleError(@NonNull JsonResultEntity jsonResultEntity, boolean handleGeneralError)
            throws IllegalArgumentException {
        Timber.d("handleError: %s", jsonResultEntity);
        boolean handled = false;

        // Throws IllegalArgumentException for a missing JSON object before any other step, even
        // for a result whose status is success.
        checkJsonObjectPresent(jsonResultEntity);

        if (jsonResultEntity.isApiStatusSuccess()) {
            Timber.d("Not going to handle, when API status is successful");
            return handled;
        }

        // Example: for code 0011 with an adapter that returns false, the adapter declines, the
        // 0011 item adds 1 to the invalid-PIN count and shows its dialog, handled becomes true,
        // and onNoOneHandleThisAPIError is not called.
        try { // 优先让APIErrorAdapter处理错误
            handled = handleApiError(jsonResultEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!handled) {
            handled = handleErrorForTask(jsonResultEntity.getJsonObject(),
                    jsonResultEntity.getTaskKey(), handleGeneralError);
        }

        // Reached only when the adapter, the item and the general step all declined, for example
        // when handleGeneralError is false and no item exists for the code.
        if (!handled) {
            try { // 无人认领的错误
                handled = handleUnhandledApiError(jsonResultEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handled;
    }

    @Override
    public boolean handleErrorGenerally(@NonNull JsonResultEntity jsonResultEntity) throws IllegalArgumentException {
        boolean handled = false;

        Timber.d("handleErrorGenerally JsonResultEntity: %s", jsonResultEntity);

        checkJsonObjectPresent(jsonResultEntity);

        try {
            // Goes straight to the general dialog, ignoring API status, excluded tasks and
            // registered items. Returns false only when errorCode or the localized message cannot
            // be read.
            handled = handleErrorGenerally(jsonResultEntity.getJsonObject(), jsonResultEntity.getTaskKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return handled;
    }

    /**
     * Returns true whenever it returns at all; callers use it only for the exception it can throw.
     */
    private boolean checkJsonObjectPresent(JsonResultEntity jsonResultEntity) {
        if (jsonResultEntity.getJsonObject() == null) {
            throw new IllegalArgumentException("JsonResultEntity.getJsonObject should not be null");
        }
        return true;
    }

    /**
     * object是一个API返回的结果, 对于errorCode的处理,在ErrorCodeItem中被注册;
     * 在{@link #registerErrorCodeItems()}方法中,为errorCode添加一个处理
     * 器，即{@link #addErrorCodeItem(ErrorCodeItem)},留给子类重写.
     *
     * @return 对应的ErrorCodeItem是否处理了错误
     */
    protected boolean handleErrorCodeItem(JSONObject object, String taskKey) throws JSONException {
        boolean handleSuccess = false;

        getLocalizedMessage(object);

        // Looks up the item for the result's errorCode; a JSONException from reading errorCode
        // propagates to the caller.
        ErrorCodeItem errorCodeItem = findErrorCodeItemWithBannedTaskBeingConcerned(getErrorCode(object));
        if (errorCodeItem != null) {
            try {
                // Any exception from an item, not only JSONException, is caught and counts as not
                // handled.
                handleSuccess = errorCodeItem.handleErrorCode(object, taskKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handleSuccess;
    }

    /**
     * @param errorCode
     * @return 如果返回null,则该errorCode没有对应的ErrorCodeItem
     */
    public ErrorCodeItem findErrorCodeItemWithBannedTaskBeingConcerned(String errorCode) {
        if (tasksNotHandled.contains(errorCode)) {
            return null;
        } else {
            return errorCodeItems.get(errorCode);
        }
    }

    /**
     * 通用处理异常情况的处理方法。
     * <p>
     * 当{@link #handleErrorCodeItem(JSONObject, String)}的返回值为false,这个方法就会开始工作.
     *
     * @param object API返回的结果
     * @return 总是true
     */
    public boolean handleErrorGenerally(JSONObject object, String taskKey) throws JSONException {
        String message = getLocalizedMessage(object);
        String errorCode = getErrorCode(object);

        // If reading the message or code throws, no dialog is built or shown.
        showDialog(buildDialog(message, errorCode, taskKey));

        return true;
    }

    /**
     * 将对话框按钮的点击事件传递给已注册的监听器
     */
    protected void notifyDialogButtonClicked(String whichButton, TNGErrorInfo errorInfo) {
        // Iterates over the ArrayList directly, so registering or unregistering a listener from
        // inside a callback throws ConcurrentModificationException.
        for (OnErrorDialogButtonClickedListener listener : dialogButtonListeners) {
            listener.onErrorDialogButtonClicked(whichButton, errorInfo);
        }
    }

    /**
     * 生成一个只有确定按钮的错误对话框
     *
     * @param message
     * @param errorCode
     * @param taskKey
     * @return
     */
    protected DialogItem buildDialog(String message, String errorCode, String taskKey) {
        String title = getLanguageText("system_message_title");

        // A null message becomes empty dialog text, but the TNGErrorInfo sent on click keeps the
        // original message, including null. The negative button is null, so the view gets only one
        // button.
        final DialogItem<DialogItem<?>> dialogItem = new DialogItem<>(title, message == null ? "" : message,
                new DialogButtonItem(getLanguageText("system_message_ok"), new Action00() {
                    @Override
                    public void call() {
                        // Each click on OK reports POSITIVE_BUTTON with the error code, message
                        // and task key captured when the dialog was built.
                        notifyDialogButtonClicked("POSITIVE_BUTTON",
                                new TNGErrorInfo(errorCode, message, taskKey));
                    }
                }), null);

        return dialogItem;
    }

    protected boolean handleInvalidToken(JSONObject object, String taskKey) throws JSONException {
        // Reuses buildDialog for the title and the OK button's listener notification, then
        // replaces the server message with the cached error_invalid_token text.
        DialogItem dialogItem = buildDialog(getLocalizedMessage(object), getErrorCode(object), taskKey)
                .setMessage(getLanguageText("error_invalid_token"));

        Log.d("handle001",
                String.format("title: %s message: %s " + "positiveButton: %s negativeButton: %s",
                        dialogItem.getTitle(), dialogItem.getMessage(),
                        dialogItem.getPositiveButtonItem(), dialogItem.getNegativeButtonItem()));

        // Calls the view directly instead of showDialog, so an override of showDialog does not
        // apply to this code.
        errorCodeView.showDialog(dialogItem.getTitle(), dialogItem.getMessage(),
                dialogItem.getPositiveButtonItem(), dialogItem.getNegativeButtonItem());
        return true;
    }

    /**
     *
     * @param object
     * @param taskKey 任务的标识key
     * @return
     */
    protected boolean handleFrozenError(JSONObject object, String taskKey) throws JSONException {
        String message = getLocalizedMessage(object);
        String errorCode = getErrorCode(object);
        // frozeTime is read in milliseconds and split into minutes and seconds for the localized
        // template.
        Long frozenTime = object.getLong("frozeTime");
        Pair<String, String> minAndSec = formatFrozenTime(frozenTime);

        // Example: server message "Account frozen" with frozeTime 125000 gives "Account frozen", a
        // line break, then the registration_05_frozen_time template filled with 2 and 5.
        String msg = message + "\n" + getFormattedText("registration_05_frozen_time", minAndSec.first, minAndSec.second);

        showDialog(buildDialog(msg, errorCode, taskKey));
        return true;
    }

    public void onGlobalPaymentError() {
    }

    protected boolean handleInvalidPinError(JSONObject object, String taskKey) throws JSONException {
        String message = getLocalizedMessage(object);
        String errorCode = getErrorCode(object);

        // The cached count rises by one for each handled 0011 error; nothing here resets it.
        cache.addToTxInvalidPinCount(1L);

        showDialog(buildDialog(message, errorCode, taskKey));

        return true;
    }

    /**
     *
     * @param object
     * @param taskKey
     * @return
     */
    protected boolean handleFrozenTimeError(JSONObject object, String taskKey) throws JSONException {
        // Reads and formats exactly as handleFrozenError does, so codes 0081 and 0070 produce the
        // same dialog.
        String message = getLocalizedMessage(object);
        String errorCode = getErrorCode(object);

        Long frozenTime = object.getLong("frozeTime");
        Pair<String, String> minAndSec = formatFrozenTime(frozenTime);

        String msg = message + "\n"
                + getFormattedText("registration_05_frozen_time",
                minAndSec.first, minAndSec.second);

        showDialog(buildDialog(msg, errorCode, taskKey));

        return true;
    }

    /**
     * 显示对话框， 子类重写可处理不同
     * @param dialogItem 对象可以直接new，也可以扩展DialogItem
     */
    public void showDialog(DialogItem dialogItem) {
        // Only the title, message, positive and negative buttons reach the view; the neutral and
        // extra buttons on the DialogItem are not passed. errorCodeView must be non-null here.
        errorCodeView.showDialog(dialogItem.getTitle(), dialogItem.getMessage(),
                dialogItem.getPositiveButtonItem(), dialogItem.getNegativeButtonItem());
    }

    private String getLanguageText(String key) {
        return cache.getLang(key);
    }

    private String getFormattedText(String key, Object... args) {
        // Templates use %@ placeholders. Turning them into %s lets String.format fill them in
        // order: for example, "%@ min %@ sec" with 2 and 5 gives "2 min 5 sec".
        return String.format(getLanguageText(key).replace("%@", "%s"), args);
    }

    private String getLanguagePref() {
        // The stored language choice, which selectLocalizedMessage compares with ZH_HK and ZH_CN.
        return cache.getStr("KEY_LANGUAGE_PREF");
    }

    private String getErrorCode(JSONObject object) throws JSONException {
        return object.getString("errorCode");
    }

    private String getLocalizedMessage(JSONObject object) throws JSONException {
        return selectLocalizedMessage(getLanguagePref(), object);
    }

    /**
     * 按语言选择错误文案,EN,ZH_CN,ZH_HK
     *
     * @param language
     * @param jsonObject
     * @return
     */
    private String selectLocalizedMessage(String language, JSONObject jsonObject) throws JSONException {
        String message;

        // Any other value, including null, selects errorEN; a JSONException from the chosen lookup
        // reaches the caller.
        if ("ZH_HK".equals(language)) {
            message = jsonObject.getString("errorZhHK");

        } else if ("ZH_CN".equals(language)) {
            message = jsonObject.getString("errorZhCN");

        } else { // English (默认)
            message = jsonObject.getString("errorEN");
        }

        return message;
    }

    /**
     * @param frozenTime 毫秒为单位
     */
    private static Pair<String, String> formatFrozenTime(Long frozenTime) {
        // Uses integer division. 125000 ms gives 125000/60/1000 = 2 minutes and (125000 %
        // 60000)/1000 = 5 seconds, and leftover milliseconds are dropped.
        Long min = frozenTime / 60 / 1000;
        Long sec = frozenTime % (60 * 1000) / 1000;
        return new Pair<>(min.toString(), sec.toString());
    }

    public void registerOnErrorDialogButtonClickedListener(OnErrorDialogButtonClickedListener errorDialogButtonClickedListener) {
        // The same listener may be added more than once.
        dialogButtonListeners.add(errorDialogButtonClickedListener);
    }

    public boolean unregisterOnErrorDialogButtonClickedListener(OnErrorDialogButtonClickedListener errorDialogButtonClickedListener) {
        // Removes only the first matching entry and returns true if one was found.
        return dialogButtonListeners.remove(errorDialogButtonClickedListener);
    }
}
