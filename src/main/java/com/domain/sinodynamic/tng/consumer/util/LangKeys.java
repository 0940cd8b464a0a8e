/*
 * String keys for localized UI text. Each constant's value equals its own name, and the keys are
 * grouped by prefix.
 */
package com.domain.sinodynamic.tng.consumer.util;

public interface LangKeys {
    /**
     * Actions on the document capture screen.
     */
    public static final String doc_capture = "doc_capture";
    public static final String doc_drop = "doc_drop";
    public static final String doc_cancel = "doc_cancel";
    public static final String doc_confirm = "doc_confirm";

    /**
     * Call state labels, from incoming and dialing through answering and termination.
     */
    public static final String im_call_incoming = "im_call_incoming";
    public static final String im_call_dialing = "im_call_dialing";
    public static final String im_call_outgoing = "im_call_outgoing";
    public static final String im_connecting = "im_connecting";
    public static final String im_call_answering = "im_call_answering";
    public static final String im_call_terminated = "im_call_terminated";

    /**
     * Menu entries, including image and video camera choices and the request, pay and gift
     * actions.
     */
    public static final String im_menu_camera = "im_menu_camera";
    public static final String im_menu_gallery = "im_menu_gallery";
    public static final String im_menu_record= "im_menu_record";
    public static final String im_menu_call = "im_menu_call";
    public static final String im_menu_cancel = "im_menu_cancel";
    public static final String im_menu_camera_image = "im_menu_camera_image";
    public static final String im_menu_camera_video = "im_menu_camera_video";
    public static final String im_menu_request = "im_menu_request";
    public static final String im_menu_pay = "im_menu_pay";
    public static final String im_menu_gift = "im_menu_gift";

    /**
     * Placeholder for the text input field and label for the send button.
     */
    public static final String im_textfield_placeholder = "im_textfield_placeholder";
    public static final String im_textfield_send = "im_textfield_send";

    /**
     * Hints for the press, drag and release steps of recording.
     */
    public static final String im_record_press= "im_record_press";
    public static final String im_record_drag= "im_record_drag";
    public static final String im_record_release= "im_record_release";

    /**
     * Presence labels for online status and last seen.
     */
    public static final String im_online= "im_online";
    public static final String im_lastseen= "im_lastseen";

    /**
     * Text for the OCR screen, including manual submission and scan failure.
     */
    public static final String ocr_title= "ocr_title";
    public static final String ocr_instructions= "ocr_instructions";
    public static final String ocr_manualsubmit= "ocr_manualsubmit";
    public static final String ocr_scanfail= "ocr_scanfail";

    public static final String im_album_you = "im_album_you";
}
