/*
 * Jackson mapping for the coupon limit response: status and error fields plus a data object saying
 * whether the upper limit is reached.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCouponLimitMapper extends MapperBase {

    public String status;
    @JsonProperty("error_code")
    public String errorCode;
    @JsonProperty("error_message")
    public String errorMessage;

    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        /**
         * False when the JSON omits it.
         */
        @JsonProperty("upper_limit_reached")
        public boolean upperLimitReached;

    }

}
