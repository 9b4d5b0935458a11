/*
 * Maps a shop reply: Jackson fills status and message, renames the shop_id, shop_name and
 * shop_icon keys to camelCase fields, and skips any unknown key instead of failing.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopsMapper extends MapperBase {
    public Integer status;

    public String message;

    @JsonProperty("shop_id")
    public String shopId;

    @JsonProperty("shop_name")
    public String shopName;

    @JsonProperty("shop_icon")
    public String shopIcon;
}
