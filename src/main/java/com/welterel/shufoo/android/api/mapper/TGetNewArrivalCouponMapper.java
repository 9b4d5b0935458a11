/*
 * Reads a new-arrival coupon reply with Jackson: status_code as text and coupon_count, which stays
 * 0 when missing; unknown keys are ignored.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TGetNewArrivalCouponMapper extends MapperBase {

    @JsonProperty("status_code")
    public String statusCode;

    @JsonProperty("coupon_count")
    public int couponCount = 0;
}
