/*
 * A pack summary with title, description, price, duration and code, all as text. It is
 * Serializable, so it can be passed as a Serializable extra.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackType implements Serializable {

    public String packtitle;
    public String packdes;
    public String packprice;
    public String packduration;
    public String packcode;
}
