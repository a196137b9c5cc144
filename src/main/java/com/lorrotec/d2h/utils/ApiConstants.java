/*
 * Holds the server hosts and the endpoint paths the app calls. The three URLs are static finals
 * fixed when the class first loads, so a system property set later has no effect.
 */
package com.lorrotec.d2h.utils;

public class ApiConstants {

    // The hosts are settings so that every run can point them at its own backend.
    public static final String BASE_URL = System.getProperty("d2h.base.url", "http://api.example/");
    public static final String IMAGE_URL = System.getProperty("d2h.image.url", BASE_URL + "img/");
    public static final String ADMIN_URL = System.getProperty("d2h.admin.url", "http://admin.example/");

    public enum API_ADDRESS {
        SIGN_UP("signup"),
        VERIFY_OTP("verifyotp"),
        REMOVE_DEVICE("removedevice"),
        UPDATE_PROFILE("updateprofile"),
        UPDATE_DEVICE_TOKEN("devicetoken"),
        LANGUAGE_FILTER("languages"),
        LANGUAGE_BLOCK("languages/block"),
        REMINDER("reminders"),
        URL("home"),
        GETVIDEOURL("videourl"),
        RECOMMEND("recommend"),
        SUBSCRIBE_PACK("subscription"),
        VALIDATE_NUMBER("validatenumber"),
        MY_SUBSCRIPTIONS("mysubscriptions"),
        ACTIVATION_CODE("activationcode"),
        FEEDBACK("feedback"),
        SAVEDVOUCHERS("vouchers"),
        ADD_VOUCHER("vouchers/add"),
        GET_LORROTEC_PACKS("operatorpacks"),
        PURCHASE_LORROTEC_PACK("operatorpacks/purchase"),
        GETPACKS("packs"),
        COUPON_URL("coupon"),
        PURCHASE_URL("purchaseurl"),
        CONTENT("content"),
        TVSHOW_TABS("tvshows/tabs"),
        TVSHOWS("tvshows"),
        TVSHOW_SEASONS("tvshows/seasons"),
        VOD_CATEGORIES("vod/categories"),
        PLAYLISTS("playlists"),
        ADD_TO_PLAYLIST("playlists/add"),
        PLAYLIST_ITEMS("playlists/items"),
        DELETE_FROM_PLAYLIST("playlists/delete"),
        DOWNLOAD_URL("downloadurl"),
        ABOUT_US("pages/about"),
        PRIVACY("pages/privacy"),
        HELP("pages/help");

        /**
         * Paths have no leading slash because they are appended straight after BASE_URL, which
         * must end in "/" for the two to join correctly.
         */
        public final String path;

        API_ADDRESS(String path) {
            this.path = path;
        }
    }
}
