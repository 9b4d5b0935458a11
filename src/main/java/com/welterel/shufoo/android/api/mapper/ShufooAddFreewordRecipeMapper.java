/*
 * Jackson target for one recipe from a free-word search, ignoring unknown keys; the video_poster
 * key fills thumbnailUrl, and ingredients is read as string-to-string pairs.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShufooAddFreewordRecipeMapper {
    public String id; // レシピID
    public String title; // レシピタイトル
    @JsonProperty("video_poster")
    public String thumbnailUrl; // サムネイル画像
    public Map<String, String> ingredients; // 主な材料
}
