package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of GET_LORROTEC_PACKS (error_code, result) and one pack of a GETPACKS reply (PM_*,
 * payment_options). PM_PRICE is whole rupees, PM_VALIDITY days, PM_GROUP "" for no group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackModel {

    public int error_code;
    public LorrotecPackJsonResult result;
    public String PM_CHARGECODE;
    public String PM_NAME;
    public String PM_PRICE;
    public String PM_VALIDITY;
    public String PM_GROUP;
    public List<PaymentOption> payment_options = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaymentOption {
        public String option_name;
        public String pack_id;
        public String price;
        public String coupon;
    }
}
