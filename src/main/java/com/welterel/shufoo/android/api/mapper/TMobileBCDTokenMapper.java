/*
 * Simple XML binding for a token reply shaped as a root element with header, body and footer. The
 * header gives a status and request and response timestamps, and the body's single row holds data
 * elements whose name attribute labels their text value. Non-strict roots let unlisted elements
 * pass, but header, body, footer, status, timestamp and row are required by default.
 */
package com.welterel.shufoo.android.api.mapper;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "root", strict = false)
public class TMobileBCDTokenMapper extends MapperBase {

    @Element(name = "header")
    public Header header;

    @Element(name = "body")
    public Body body;

    @Element(name = "footer")
    public Footer footer;

    @Root(name = "header", strict = false)
    public static class Header {

        @Element(name = "status")
        public String status;

        @Element(name = "timestamp")
        public TimeStamp timestamp;
    }

    @Root(name = "timestamp", strict = false)
    public static class TimeStamp {

        @Element(name = "request")
        public String request;

        @Element(name = "response")
        public String response;
    }

    @Root(name = "body", strict = false)
    public static class Body {

        @Element(name = "row")
        public Row row;
    }

    @Root(name = "row", strict = false)
    public static class Row {
        /**
         * Inline means data elements sit directly inside row with no wrapper element; required
         * false lets a row hold none.
         */
        @ElementList(inline = true, name = "data", required = false)
        public List<Data> data;
    }

    @Root(name = "data", strict = false)
    public static class Data {

        @Attribute(name = "name", required = false)
        public String name;

        /**
         * Takes the element's text content, so <data name="x">v</data> gives name x and item v.
         */
        @Text(required = false)
        public String item;
    }

    /**
     * Empty class: the footer element must still be present, but its contents are ignored.
     */
    @Root(name = "footer", strict = false)
    public static class Footer {
    }
}
