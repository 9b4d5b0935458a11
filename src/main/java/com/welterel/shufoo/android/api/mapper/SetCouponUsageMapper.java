/*
 * Jackson mapping for the result of recording a coupon usage: a status string plus error code and
 * error message.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetCouponUsageMapper extends MapperBase {

    public String status;
    @JsonProperty("error_code")
    public String errorCode;
    @JsonProperty("error_message")
    public String errorMessage;

}
