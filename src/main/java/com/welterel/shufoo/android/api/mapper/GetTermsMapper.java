/*
 * Jackson mapping for the terms response, listing the type and version of each terms item.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetTermsMapper extends MapperBase {

    public String path;
    public String result;
    public Terms terms;

    /**
     * True when terms, its item list or the list contents are missing; checking in this order
     * avoids a null dereference, but mapper itself must not be null.
     */
    public static boolean isEmptyTerms(GetTermsMapper mapper) {
        return mapper.terms == null || mapper.terms.item == null || mapper.terms.item.isEmpty();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Terms {

        public List<Item> item;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {

        public String type;
        public int version;

    }

}
