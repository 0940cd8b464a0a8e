/*
 * Checks a transaction PIN against the value held in HybridCache, counts failed attempts in the
 * cache's invalid-PIN counter, and builds localized dialogs for a missing or a mismatched PIN.
 * handleLocalPinNotMatchError picks its message from the counter before it increments it. Starting
 * from 0, the fifth failure sees a count of 4 and shows the normal message. The count then becomes
 * 5, so the sixth failure shows the repeated-failure message.
 */
package com.ellanix.tng.base.presentation.companion.pin;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.ellanix.tng.base.customexception.LocalPinNotFoundException;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.presentation.companion.DialogItem;

@Deprecated
public class PinHandler {
    /**
     * Counter value at or above which the mismatch dialog switches to the repeated-failure
     * message.
     */
    private static final int MAX_INVALID_PIN_COUNT = 5;
    private HybridCache hybridCache;

    public PinHandler() {
        hybridCache = HybridCache.getInstance();
    }

    /**
     * Compares the PIN with the value from getEncryptTxPin using plain equality. A missing cached
     * value throws instead of returning false, so callers can tell a missing PIN from a wrong one;
     * a null pin simply gives false.
     */
    public boolean matchPinValidLocally(String pin) throws LocalPinNotFoundException {
        String savedPin = hybridCache.getEncryptTxPin();
        if (savedPin == null) {
            throw new LocalPinNotFoundException();
        } else {
            return savedPin.equals(pin);
        }
    }

    public boolean matchPinValidLocallyAndResetInvalidPinCountIfSuccess(String pin) throws LocalPinNotFoundException {
        boolean isMatch = matchPinValidLocally(pin);
        if (isMatch) {
            // The counter can only be changed through an add method, so it is reset by adding the
            // negative of its current value, for example adding -3 to a count of 3 to reach 0.
            hybridCache.addToTxInvalidPinCount(-hybridCache.getTxInvalidPinCount());
        }

        return isMatch;
    }

    public void resetInvalidPinCount() {
        hybridCache.addToTxInvalidPinCount(-hybridCache.getTxInvalidPinCount());
    }

    public DialogItem generateNoLocalPinDialogItem() {
        return new DialogItem(hybridCache.getLang("system_message_title"),
                hybridCache.getLang("quick_payment_no_cached_pin"), new DialogButtonItem(hybridCache.getLang("system_message_ok")), null);
    }

    public DialogItem generateLocalPinNotMatchDialogItem() {
        String message;
        if (hybridCache.getTxInvalidPinCount() >= MAX_INVALID_PIN_COUNT) {
            message = hybridCache.getLang("quick_payment_invalid_pin_5_times");
        } else {
            message = hybridCache.getLang("quick_payment_invalid_pin");
        }

        return new DialogItem(hybridCache.getLang("system_message_title"), message, new DialogButtonItem(hybridCache.getLang("system_message_ok")), null);
    }

    /**
     * The single OK button is the positive item and the negative item is null, so the view
     * receives only one button.
     */
    public void handleNoLocalPinError(PinHandleableView pinHandleableView) {

        DialogItem dialogItem = generateNoLocalPinDialogItem();
        showDialogItem(pinHandleableView, dialogItem);
    }

    public void handleLocalPinNotMatchError(PinHandleableView pinHandleableView) {
        DialogItem dialogItem = generateLocalPinNotMatchDialogItem();
        showDialogItem(pinHandleableView, dialogItem);
        // The increment comes after the dialog is built, so this failure is not yet counted in the
        // message choice.
        hybridCache.addToTxInvalidPinCount(1L);
    }

    public void showDialogItem(PinHandleableView pinHandleableView, DialogItem dialogItem) {
        pinHandleableView.showDialog(dialogItem.getTitle(), dialogItem.getMessage(), dialogItem.getPositiveButtonItem(),
                dialogItem.getNegativeButtonItem());
    }
}
