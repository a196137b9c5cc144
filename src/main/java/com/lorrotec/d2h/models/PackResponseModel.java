/*
 * A packs reply as Jackson fills it: the error code, the offer and access label texts, and the
 * PackModel packs, which start as an empty list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackResponseModel {

    public int error_code;
    public String offer;
    public String access_label;
    public List<PackModel> result = new ArrayList<>();
}
