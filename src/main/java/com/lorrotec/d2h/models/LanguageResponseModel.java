/*
 * A Jackson target for a language reply, holding an error code and the languages, which start as
 * an empty list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageResponseModel {

    public int error_code;
    public List<LanguageModel> result = new ArrayList<>();
}
