// Stand-in for com.aspsine:multithreaddownload's DownloadException (not served): why a download failed.
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {
    /** The server answered with a status other than 200. */
    public static final int ERROR_HTTP = 108;
    /** The file could not be written. */
    public static final int ERROR_FILE = 109;
    /** The connection failed or broke off. */
    public static final int ERROR_IO = 110;

    private final int errorCode;

    public DownloadException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
