package com.lorrotec.d2h.utils;

import java.util.Locale;

public class Utils {

    // Megabytes as a plain decimal number, always with '.'.
    public static String getDownloadedSize(long bytes) {
        return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
    }
}
