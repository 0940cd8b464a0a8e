/*
 * Distinct integer ids 1 through 11 for photo, contact, document capture, card scan and calendar
 * requests, so each request can be told apart by its id.
 */
package com.data.ellanix.tng.consumer.util;

public class RequestIds {
    public static final int TAKE_PHOTO_ENCODE_FILE_TO_BASE_64 = 0x01;

    public static final int TAKE_PHOTO_ENCODE_RETURN_FILE_PATH = 0x02;

    public static final int SELECT_PHOTO_FROM_ALBUM_FILE_TO_BASE64 = 0x03;

    public static final int SELECT_PHOTO_FROM_ALBUM_FILE_PATH = 0x04;

    public static final int TAKE_PHOTO_CROP_PHOTO = 0x05;

    public static final int SELECT_FROM_ALBUM_CROP_PHOTO = 0x06;

    public static final int EDIT_CONTACT = 0x07;

    public static final int INSERT_CONTACT = 0x08;

    public static final int PCI_CAPTURE_DOC_PHOTO = 0x09;

    public static final int SCAN_CREDIT_CARD = 0x0A;

    public static final int EVENT_CALENDAR = 0x0B;
}
