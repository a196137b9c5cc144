package com.lorrotec.d2h.models;

// One row of the offline (download) table.
public class OfflineModel {

    public String title, size, sizeFloat, url, code, status, download_status, type, hour, min, sec, image, download_size, percent;
    public boolean isSelected;
}
