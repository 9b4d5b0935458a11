/*
 * Jackson mapping for the my-area prefecture lookup: status, zip code, address, prefecture name
 * and error fields.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyareaPrefMapper extends MapperBase {

    public int status;
    public String zipcode;
    public String address;
    public String prefName;
    @JsonProperty("error_code")
    public String errorCode;
    @JsonProperty("error_message")
    public String errorMessage;

    /**
     * Status 0, which is also the value when the JSON omits status, counts as an error.
     */
    public Boolean isError() {
        return status == 0;
    }

    // 日本の住所以外の場合は、"zipcode":"999-9999"の値で返る。
    public Boolean isNotJapan() {
        // A null or empty zipcode also counts as outside Japan.
        return TextUtils.isEmpty(zipcode) || zipcode.equals("999-9999");
    }

}
