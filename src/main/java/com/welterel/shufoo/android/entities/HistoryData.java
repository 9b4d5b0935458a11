/*
 * Converts a list of search entries (word, latitude, longitude) to and from JSON with Jackson,
 * wrapping them in HistoryData so the JSON carries a single "history" array. A failure is logged
 * in either direction; writing then returns null and reading returns an empty list.
 */
package com.welterel.shufoo.android.entities;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryData {

    /**
     * Inside this class the name History means the nested class below, not the entities.History
     * table class.
     */
    public List<History> history = new ArrayList<History>();

    public static String toJsonString(List<History> list) {
        if (list == null || list.isEmpty()) {
            // Null and empty input both give null, so an empty list never produces JSON.
            return null;
        }

        final HistoryData data = new HistoryData();
        data.history.addAll(list);
        final ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            json = mapper.writeValueAsString(data);
        } catch (JsonProcessingException ex) {
            Log.d("HistoryData", "toJsonString: failed " + list.toString());
            json = null;
        }
        return json;
    }

    /**
     * Only HistoryData.class fits casterClazz; null json gives null, malformed json an empty list.
     */
    public static List<History> parseJson(String json, Class<HistoryData> casterClazz) {
        if (json == null) {
            return null;
        }

        final ObjectMapper mapper = new ObjectMapper();
        HistoryData data;
        try {
            data = mapper.readValue(json, casterClazz);
        } catch (IOException ex) {
            Log.d("HistoryData", "parseJson: failed " + json);
            return new ArrayList<History>();
        }

        return data.history;
    }

    public static class History {
        public String searchWord;
        public String latitude;
        public String longitude;
    }

    public static History createHistory(String searchWord, String latitude, String longitude) {
        History history = new History();
        history.searchWord = searchWord;
        history.latitude = latitude;
        history.longitude = longitude;
        return history;
    }
}
