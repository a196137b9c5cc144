/*
 * A Jackson target for a categories reply with an error code and the category list. The list
 * starts empty, so a reply without result still gives an empty list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoriesModel {

    public int error_code;
    public List<CategoriesContentModel> result = new ArrayList<>();

    public List<CategoriesContentModel> getResult() {
        return result;
    }
}
