/*
 * A subscription reply as Jackson fills it: the operators, each with a name and full_name, the
 * mobile number, and the selected operator and its name. operator is null when the reply lacks it.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionResponseModel {

    public int error_code;
    public List<Operator> operator;
    public String mobile;
    public String selected_operator;
    public String selected_operator_name;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Operator {
        public String full_name;
        public String name;
    }
}
