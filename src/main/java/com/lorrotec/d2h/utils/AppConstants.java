package com.lorrotec.d2h.utils;

public class AppConstants {

    public static final String catlogue = "lorrotec";
    public static final String catName = "_lorrotec";

    // Thumbnail size in dp of the live TV rows.
    public static final int IMAGE_HEIGHT = 90;
    public static final int IMAGE_WIDTH = 160;

    // Download states kept in the offline table.
    public static final String DOWNLOAD_START = "1";
    public static final String DOWNLOAD_IN_PROGRESS = "2";
    public static final String DOWNLOAD_COMPLETE = "3";
    public static final String DOWNLOAD_IN_COMPLETE = "4";
    public static final String DOWNLOAD_DELETE = "5";
    public static final String DOWNLOAD_NO_INTERNET = "6";
}
