/*
 * One category of a categories reply as Jackson fills it; videoCount is held as a String, not a
 * number.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoriesContentModel {

    public String _id;
    public String category_name;
    public String videoCount;
    public String image_public_id;
}
