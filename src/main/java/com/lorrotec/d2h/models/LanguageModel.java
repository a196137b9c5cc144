/*
 * One language of a language reply as Jackson fills it, with a check on its block flag.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageModel {

    public String language_name;
    public String language_code;
    public String isBlock;

    // A language is selected (shown) unless blocked.
    public boolean isSelected() {
        // Only the exact text "1" counts as blocked; null, "0" or "true" all read as selected.
        return !"1".equals(isBlock);
    }
}
