/*
 * Serializable record of one download, holding its display fields, url and image, plus a status
 * and progress that change as the download runs.
 */
package com.lorrotec.d2h.models;

import java.io.Serializable;

// One download job of DownloadService. code ends in three digits: they are its notification id.
public class AppInfo implements Serializable {

    public String code, size, type, hour, min, sec, name, url, image, downloadPerSize;
    public boolean isShown;
    public int status, progress;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public int getId() {
        // Parses the last three characters of code, e.g. a code ending in "042" gives 42; a code
        // shorter than three characters, or one with non-digits there, throws.
        return Integer.parseInt(code.substring(code.length() - 3));
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDownloadPerSize(String downloadPerSize) {
        this.downloadPerSize = downloadPerSize;
    }
}
