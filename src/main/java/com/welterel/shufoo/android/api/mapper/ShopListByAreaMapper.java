/*
 * Plain holders for a shop-list-by-area reply: response carries only an error message, while data
 * pairs an info block of paging and location values with a shopList of shops. Each shop holds
 * address, position and id strings plus four wrapper objects, and each wrapper holds a single list
 * of chirashi, minichira, kokochira or meta-content entries. No member converts or checks values,
 * so every scalar, including counts, page numbers, coordinates and times, stays a String for
 * callers to parse. Only Kokochira and MetaContent are Serializable.
 */
package com.welterel.shufoo.android.api.mapper;

import java.io.Serializable;
import java.util.List;

public class ShopListByAreaMapper extends MapperBase{
    public ShopListByAreaMapper.Response response;
    /**
     * Payload side of the reply; response sits beside it at the same level rather than inside it.
     */
    public ShopListByAreaMapper.Data data;

    public static class Response{
        public String ErrorMessage;
    }

    public static class Data {
        public ShopListByAreaMapper.Info info;

        public ShopListByAreaMapper.ShopList shopList;
    }

    public static class Info {
        /**
         * Page number and the available and returned counts are kept as text, so comparing or
         * adding them needs parsing first.
         */
        public String pageNumber;
        public String zipcode;
        public String address;

        public String available;
        public String returned;
    }

    public static class ShopList {
        public List<ShopListByAreaMapper.Shop> shop;
    }

    public static class Shop {
        public String id;
        public String name;
        public String address1;
        public String address2;
        public String address3;

        public String zipcode;
        public String logo;
        /**
         * Coordinates are strings here, so a caller must parse them and handle a null or malformed
         * value itself.
         */
        public String latitude;
        public String longitude;

        public String minichira;

        public String meta;

        public String kokochira;

        public String categoryId;

        public String prefectureId;

        public String prefectureName;

        public String companyId;

        public String groupId;

        /**
         * Each of these four wrappers holds only one list, so reaching an entry takes two steps,
         * for example chirashis.chirashi, and either level may be unset.
         */
        public ShopListByAreaMapper.Chirashis chirashis;
        public ShopListByAreaMapper.Minichiras minichiras;
        public ShopListByAreaMapper.Kokochiras kokochiras;
        public ShopListByAreaMapper.MetaContents metaContents;
    }

    public static class Chirashis {
        public List<ShopListByAreaMapper.Chirashi> chirashi;

        public Chirashis() {
        }
    }

    public static class Chirashi {
        public String id;
        public String priority;
        public String title;
        public String thumb;

        public String contentURI;

        public String contentId;

        public String timeShowPermit;

        /**
         * Publish times stay raw strings; no format is checked or parsed in this class.
         */
        public String publishStartTime;
        public String publishEndTime;
        public String publishDisplayTime;

        public Chirashi() {

        }
    }

    public static class Minichiras {
        public List<ShopListByAreaMapper.Minichira> minichira;

        public Minichiras() {
        }
    }

    public static class Minichira {
        public String id;

        public String description;
        public String imageUrl;

        public Minichira() {
        }
    }

    public static class Kokochiras {
        public List<ShopListByAreaMapper.Kokochira> kokochira;

        public Kokochiras() {
        }
    }

    /**
     * Serializable, so a single entry can be passed or stored on its own; all of its fields are
     * Strings, which serialize too.
     */
    public static class Kokochira implements Serializable {
        /**
         * Fixed version id: keeping it unchanged lets forms serialized before a compatible field
         * change still be read, while changing it makes them fail to load.
         */
        private static final long serialVersionUID = -8566853544680619158L;
        public String kokoId;

        public String title;
        public String description;
        public String termStart;
        public String termEnd;
        public String kokochiraImageUrl;
        public String href;

        public Kokochira() {
        }
    }

    public static class MetaContents {
        public List<ShopListByAreaMapper.MetaContent> metaContent;

        public MetaContents() {
        }
    }

    /**
     * Serializable like Kokochira, with its own fixed version id; price, amount and the validity
     * and publish times are all unparsed strings.
     */
    public static class MetaContent implements Serializable {
        private static final long serialVersionUID = -4520605262775411776L;
        public String id;
        public String type;
        public String priority;
        public String url;
        public String name;
        public String price;
        public String limitedInfo;

        public String distributionManagementId;

        public String chirashiContentId;

        public String imageUrl;
        public String categoryId;
        public String categoryName;
        public String amount;
        public String taxIncluded;
        public String validityStartTime;
        public String validityEndTime;
        public String publishStartTime;
        public String publishEndTime;

        public MetaContent() {
        }
    }


}
