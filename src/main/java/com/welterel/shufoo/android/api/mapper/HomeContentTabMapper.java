/*
 * Parses JSON holding six integer fields, one per home content kind, through parse.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeContentTabMapper {

    public int chirashi;
    public int coupon;
    public int event;
    public int pickup;
    public int recommend;
    public int timeline;

    /**
     * Builds a new ObjectMapper on each call and logs the raw input only when Constants.isDebug is
     * set. Missing keys leave their field at 0, unknown keys are ignored, and malformed JSON
     * returns null instead of throwing.
     */
    public static HomeContentTabMapper parse(String data) {
        if (Constants.isDebug) {
            Logger.debug("parse: " + data);
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(data, HomeContentTabMapper.class);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

}
