/*
 * Maps the landing-page settings list from JSON and picks the setting whose group matches a letter
 * derived from a suid. filterWithSUID validates the suid, derives the letter through getMyGroup,
 * and returns the first setting whose group string contains that letter. Before returning it, the
 * letter is stored in that setting's myGroup. Any invalid input yields null rather than an
 * exception.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welterel.shufoo.android.util.Logger;

import java.util.List;

/**
 * OpenLandingPageAPIのレスポンスMapper
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenLandingPageMapper extends MapperBase {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {
        public String group;
        public String scheme;

        /**
         * Filled by filterWithSUID on the setting it returns.
         */
        public String myGroup;
    }

    public List<Settings> settings;

    public Settings filterWithSUID(final String suid) {
        // getMyGroup reads from the 15th character from the end, so shorter values are rejected
        // here.
        if (TextUtils.isEmpty(suid) || suid.length() < 15) {
            return null;
        }
        final List<Settings> list = settings;
        if (list == null || list.isEmpty()) {
            return null;
        }

        class WrapGroup {
            String myGroup;
        }
        final WrapGroup wrapped = new WrapGroup();


        String group;
        try {
            group = getMyGroup(suid);
            Logger.debug("myGroup: " + group);
        } catch (NumberFormatException e) {
            return null;
        }
        wrapped.myGroup = group;


        // filterの条件を満たすオブジェクトだけ返す
        for (Settings setting : list) {
            // Uses contains, not equals, so a group of "abc" matches the letter "b". Writing
            // myGroup changes the shared list element, so later reads of settings see it.
            if (setting.group != null && setting.group.contains(wrapped.myGroup)) {
                setting.myGroup = wrapped.myGroup;
                return setting;
            }
        }
        return null;
    }

    private String getMyGroup(final String suid) throws NumberFormatException {

        // 末尾から15〜14文字目の2桁を16進数として読む
        long hex = Long.parseLong(suid.substring(suid.length() - 15, suid.length() - 13), 16);
        String result = "";

        // Every value from 0 to 255 falls in one bucket; both 26–29 and 235–255 give "i".
        if (30 <= hex && hex <= 55) {
            result = "a";
        } else if (56 <= hex && hex <= 81) {
            result = "b";
        } else if (82 <= hex && hex <= 107) {
            result = "c";
        } else if (108 <= hex && hex <= 133) {
            result = "d";
        } else if (134 <= hex && hex <= 159) {
            result = "e";
        } else if (160 <= hex && hex <= 184) {
            result = "f";
        } else if (185 <= hex && hex <= 209) {
            result = "g";
        } else if (210 <= hex && hex <= 234) {
            result = "h";
        } else if (235 <= hex && hex <= 255) {
            result = "i";
        } else if (26 <= hex && hex <= 29) {
            result = "i";
        } else if (0 <= hex && hex <= 25) {
            result = "j";
        }

        return result;
    }
}
