/*
 * Maps the shop detail XML, a data root with repeated shop elements, each with id, name, optional
 * logo and its flyers, through Simple XML.
 */
package com.welterel.shufoo.android.api.mapper;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * ショップ情報取得
 */

@Root(name = "data", strict = false)
public class ShopDetailMapper extends MapperBase {

    /**
     * Has no initial value, so it is null when the response contains no shop elements.
     */
    @ElementList(inline = true, required = false)
    public ArrayList<Shop> shop;


    @Root(strict = false)
    public static class Shop {

        @Element
        public String id;

        @Element
        public String name;

        @Element(required = false)
        public String logo;

        /**
         * Flyer entries are chirashi elements inside chirashis; each needs contentId and both
         * publish times, or parsing fails.
         */
        @ElementList(entry = "chirashi", inline = true, name = "chirashis", required = false)
        @Path("chirashis")
        public ArrayList<Chirashi> chirashis;

    }

    @Root(name = "chirashis", strict = false)
    public static class Chirashi {

        @Element
        public String contentId;

        @Element
        public String publishStartTime;

        @Element
        public String publishEndTime;

    }

}
