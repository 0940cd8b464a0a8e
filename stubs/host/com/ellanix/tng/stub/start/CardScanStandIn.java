// Stand-in for card.io's camera scan: the phone's camera and card.io's native recognizer (libcardioRecognizer), which
// cannot run here, so card.io shows its manual-entry screen instead. A card shown to the camera is read and confirmed
// as on a phone, and card.io's screen finishes with the result card.io defines: RESULT_CARD_INFO, EXTRA_SCAN_RESULT (a
// CreditCard with the number, and the expiry when EXTRA_SCAN_EXPIRY asks for it) and, when EXTRA_RETURN_CARD_IMAGE
// asks for it, EXTRA_CAPTURED_CARD_IMAGE (the picture's bytes). A screen under card.io's own screen gets it through
// card.io's code, as on a phone.
package com.ellanix.tng.stub.start;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

final class CardScanStandIn {

    private CardScanStandIn() {
    }

    /** "card NUMBER MM/YYYY FILE": the card in the picture is shown to the camera of card.io's screen on top. */
    static void showCard(Activity top, String number, String expiry, File picture) throws IOException {
        if (!top.getClass().getName().startsWith("io.card.payment.")) {
            throw new IllegalStateException("no card.io scanner on the screen");
        }
        Intent asked = top.getIntent();
        String[] monthYear = expiry.split("/");
        boolean scanExpiry = asked.getBooleanExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(number,
                scanExpiry ? Integer.parseInt(monthYear[0]) : 0, scanExpiry ? Integer.parseInt(monthYear[1]) : 0, null, null, null));
        if (asked.getBooleanExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, false)) {
            result.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, Files.readAllBytes(picture.toPath()));
        }
        top.setResult(CardIOActivity.RESULT_CARD_INFO, result);
        top.finish();
    }
}
