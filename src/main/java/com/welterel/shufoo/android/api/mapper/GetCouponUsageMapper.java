/*
 * Jackson mapping for the coupon usage response, with status, error code and message, and a data
 * flag for whether usage exists.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCouponUsageMapper extends MapperBase {

    public Data data;

    public String status;
    @JsonProperty("error_code")
    public String errorCode;
    @JsonProperty("error_message")
    public String errorMessage;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        /**
         * Defaults to false when absent.
         */
        @JsonProperty("usage_exists")
        public boolean usageExists;

    }

}
