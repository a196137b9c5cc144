/*
 * Jackson target that holds the parsed packdetails array, ignoring any JSON properties it does not
 * declare.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LorrotecPackJsonResult implements Serializable {

    public List<PackType> packdetails = new ArrayList<>();

}
