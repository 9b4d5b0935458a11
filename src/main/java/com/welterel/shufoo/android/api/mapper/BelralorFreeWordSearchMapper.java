/*
 * Maps the XML ResultSet of a free-word search onto nested objects through Simple XML annotations.
 * Each Result carries search properties and parameters, an optional geocode, error entries, the
 * matched items and facet counts. Lists that are not required keep their empty initial ArrayList
 * when the XML has no matching elements, so callers can iterate without null checks. Classes
 * marked strict = false skip unknown elements. The small Item and Facet classes use Simple XML's
 * default strict mode, so an unexpected child there fails parsing.
 */
package com.welterel.shufoo.android.api.mapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Mapper for BELRALOR search
 */
@Root(name = "ResultSet", strict = false)
public class BelralorFreeWordSearchMapper extends MapperBase {

    /**
     * Result elements sit directly under ResultSet with no wrapper element because the list is
     * inline, and each one becomes one Result.
     */
    @ElementList(entry = "Result", inline = true, name = "Result", required = false)
    public List<Result> result = new ArrayList<>();

    /**
     * One search result; strict = false lets Simple XML skip child elements that are not mapped
     * here.
     */
    @Root(name = "Result", strict = false)
    public static class Result {

        /**
         * hit, QTime, start, end and status are read from the Property child of Result and are
         * required, so a response missing any of them fails to parse.
         */
        @Element
        @Path("Property")
        public String hit;

        @Element
        @Path("Property")
        public String QTime;

        @Element
        @Path("Property")
        public String start;

        @Element
        @Path("Property")
        public String end;

        /**
         * key and q come from the Parameter child and are required as well.
         */
        @Element
        @Path("Parameter")
        public String key;

        @Element
        @Path("Property")
        public String status;

        @Element
        @Path("Parameter")
        public String q;

        /**
         * The three Geocode values are optional; when the Geocode element or one of its children
         * is absent the field stays null.
         */
        @Element(required = false)
        @Path("Geocode")
        public String geocodeStr;

        @Element(required = false)
        @Path("Geocode")
        public String lat;

        @Element(required = false)
        @Path("Geocode")
        public String lon;

        /**
         * Read from an attribute on the Result element itself, not from a child element, and left
         * null when the attribute is absent.
         */
        @Attribute(required = false)
        public String category;

        /**
         * Error entries are read from inside the Errors element; with no Errors element the list
         * stays empty rather than null.
         */
        @ElementList(entry = "Error", inline = true, name = "Errors", required = false)
        @Path("Errors")
        public List<Error> errorList = new ArrayList<>();

        /**
         * One error entry; both code and messages are required children.
         */
        @Root(name = "Error", strict = false)
        public static class Error implements Serializable {

            //region constants constructor
            /**
             * 連番
             */
            private static final long serialVersionUID = 8446001310987684080L;
            //endregion

            @Element
            public String code;

            @Element
            public String messages;

        }

        /**
         * Item entries inside ResultList, one per matched place; each must provide lat, lon,
         * poi_code, taxonomy, poi_name and the city and prefecture codes and names.
         */
        @ElementList(entry = "Item", inline = true, name = "ResultList", required = false)
        @Path("ResultList")
        public List<ResultListItem> resultList = new ArrayList<>();

        @Root(name = "Item", strict = false)
        public static class ResultListItem {

            @Element
            public String lat;
            @Element
            public String lon;
            @Element
            public String poi_code;
            @Element
            public String taxonomy;
            /**
             * Optional string fields such as zip or address stay null when their element is
             * missing.
             */
            @Element(required = false)
            public String zip;
            @Element
            public String poi_name;
            @Element(required = false)
            public String poi_name_ext;
            @Element(required = false)
            public String poi_yomi;
            @Element(required = false)
            public String address;
            @Element(required = false)
            public String address_yomi;
            /**
             * Multi-valued fields are read as repeated Item elements inside an element of the same
             * name, for example a gnr1_code element holding several Item entries; the text of each
             * Item becomes one Gnr1CodeItem.
             */
            @ElementList(entry = "Item", inline = true, name = "gnr1_code", required = false)
            @Path("gnr1_code")
            public List<Gnr1CodeItem> gnr1_code = new ArrayList<>();

            /**
             * Holds the text of one Item; the text is optional, so an empty Item yields a null
             * value.
             */
            @Root(name = "gnr1_code")
            public static class Gnr1CodeItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "gnr1_name", required = false)
            @Path("gnr1_name")
            public List<Gnr1NameItem> gnr1_name = new ArrayList<>();

            @Root(name = "gnr1_name")
            public static class Gnr1NameItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "gnr1_yomi", required = false)
            @Path("gnr1_yomi")
            public List<Gnr1YomiItem> gnr1_yomi = new ArrayList<>();

            @Root(name = "gnr1_yomi")
            public static class Gnr1YomiItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "gnr2_code", required = false)
            @Path("gnr2_code")
            public List<Gnr2CodeItem> gnr2_code = new ArrayList<>();

            @Root(name = "gnr2_code")
            public static class Gnr2CodeItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "gnr2_name", required = false)
            @Path("gnr2_name")
            public List<Gnr2NameItem> gnr2_name = new ArrayList<>();

            @Root(name = "gnr2_name")
            public static class Gnr2NameItem {
                @Text(required = false)
                public String Item;
            }

            /**
             * Entries here are built as Gnr1YomiItem objects, so callers read them through that
             * type.
             */
            @ElementList(entry = "Item", inline = true, name = "gnr2_yomi", required = false)
            @Path("gnr2_yomi")
            public List<Gnr1YomiItem> gnr2_yomi = new ArrayList<>();

            @Root(name = "gnr2_yomi")
            public static class Gnr2YomiItem {
                @Text(required = false)
                public String Item;
            }

            /**
             * city_code, city_name, pref_code and pref_name are required; every field after them
             * in this class is optional.
             */
            @Element
            public String city_code;
            @Element
            public String city_name;
            @Element
            public String pref_code;
            @Element
            public String pref_name;
            @Element(required = false)
            public String oaza_name;
            @Element(required = false)
            public String aza_name;
            @Element(required = false)
            public String banchi_name;
            @Element(required = false)
            public String line_num;
            @Element(required = false)
            public String address_level;
            @Element(required = false)
            public String city_location_distance;
            @Element(required = false)
            public String distance;
            @Element(required = false)
            public String phone_number;

            /**
             * Nearest-station codes, names and distances arrive as three separate lists; nothing
             * here links their entries to one another.
             */
            @ElementList(entry = "Item", inline = true, name = "near_station_code", required = false)
            @Path("near_station_code")
            public List<NearStationCodeItem> near_station_code = new ArrayList<>();

            @Root(name = "near_station_code")
            public static class NearStationCodeItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "near_station_name", required = false)
            @Path("near_station_name")
            public List<NearStationNameItem> near_station_name = new ArrayList<>();

            @Root(name = "near_station_name")
            public static class NearStationNameItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "near_station_distance", required = false)
            @Path("near_station_distance")
            public List<NearStationDistanceItem> near_station_distance = new ArrayList<>();

            @Root(name = "near_station_distance")
            public static class NearStationDistanceItem {
                @Text(required = false)
                public String Item;
            }

            /**
             * line_code, line_name and station_no follow the same repeated-Item pattern.
             */
            @ElementList(entry = "Item", inline = true, name = "line_code", required = false)
            @Path("line_code")
            public List<LineCodeItem> line_code = new ArrayList<>();

            @Root(name = "line_code")
            public static class LineCodeItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "line_name", required = false)
            @Path("line_name")
            public List<LineNameItem> line_name = new ArrayList<>();

            @Root(name = "line_name")
            public static class LineNameItem {
                @Text(required = false)
                public String Item;
            }

            @ElementList(entry = "Item", inline = true, name = "station_no", required = false)
            @Path("station_no")
            public List<StationNoItem> station_no = new ArrayList<>();

            @Root(name = "station_no")
            public static class StationNoItem {
                @Text(required = false)
                public String Item;
            }
        }

        /**
         * Facet entries inside FacetList; the field is spelled fasetList, so code must use that
         * name.
         */
        @ElementList(entry = "Facet", inline = true, name = "FacetList", required = false)
        @Path("FacetList")
        public List<FacetListItem> fasetList = new ArrayList<>();

        /**
         * Its Item entries are read from a Facet element nested inside this Facet entry, and any
         * other unknown child fails parsing.
         */
        @Root(name = "Facet")
        public static class FacetListItem {
            @ElementList(entry = "Item", inline = true, name = "Facet", required = false)
            @Path("Facet")
            public List<FacetItem> Item = new ArrayList<>();
        }

        /**
         * One facet value with required count, code and name, all kept as strings; it is
         * Serializable, unlike FacetListItem.
         */
        @Root(name = "Item")
        public static class FacetItem implements Serializable {

            //region constants constructor
            /**
             * 連番
             */
            private static final long serialVersionUID = -910561985775228732L;
            //endregion

            @Element
            public String count;
            @Element
            public String code;
            @Element
            public String name;
        }
    }



}
