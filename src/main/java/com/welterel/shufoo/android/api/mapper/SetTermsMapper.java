/*
 * Jackson mapping for the terms-save response: a result string and a list of message entries, each
 * holding one text.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetTermsMapper extends MapperBase {

    public String result;
    public List<Message> messages;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {

        public String message;

    }

}
