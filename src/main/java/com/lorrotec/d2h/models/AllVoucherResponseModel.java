/*
 * Jackson target for the voucher list reply. Unknown fields are skipped at both levels, and result
 * starts as an empty list, so a reply without that field gives no rows.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AllVoucherResponseModel {

    public int error_code;
    public List<Voucher> result = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Voucher {
        public String voucher_code;
        public String valid_till;
    }
}
