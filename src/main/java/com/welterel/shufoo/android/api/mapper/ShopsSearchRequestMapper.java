/*
 * Request body for a shop search, serialized by Jackson with null fields left out, so only what
 * the Builder sets is sent. The Builder gathers a shop id, coordinates, company id, keyword,
 * search type and page size, and build() copies them into the body's snake_case fields. A shop id
 * short-circuits everything else; otherwise the type, optional company and coordinates, split
 * keywords and page size are filled in.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShopsSearchRequestMapper {
    public String site_id;
    public Integer search_type; // 検索種別
    public List<String> keywords; // フリーワード検索に利用
    public Integer page_size; // 1ページ分の取得数
    public String page_number; // ページ番号
    public String company_id; // 会社ID
    public String category_id; // カテゴリーID
    public List<String> shop_ids; // 店舗ID（リストで渡す）
    public String lat; // 緯度
    public String lng; // 経度
    public String radius; // 絞り込み範囲の半径
    public String mini_lat; // 絞り込み範囲（四角）の南西点の緯度
    public String min_lng; // 絞り込み範囲（四角）の南西点の経度
    public String max_lat; // 絞り込み範囲（四角）の北東点の緯度
    public String max_lng; // 絞り込み範囲（四角）の北東点の経度
    public String alliance_id; // 提携ID
    public String target; // 検索対象

    public static class Builder {
        private String shopId;      // 店舗ID
        private String lat;         // 緯度
        private String lng;         // 経度
        private String companyId;   // 会社ID
        private String keyword;     // キーワード

        /**
         * Defaults to 1; keyword() switches it to 3 for non-empty text, and searchType() overrides
         * either, so the last call wins: searchType(5) then keyword("x") sends 3, while
         * keyword("x") then searchType(5) sends 5.
         */
        private Integer searchType = 1;

        // 1ページ分の取得数
        private Integer pageSize = 20;

        public Builder latLng(double latitude, double longitude) {
            // Double.toString produces the text sent, so 35.6812 stays "35.6812", but a value
            // below 0.001 in magnitude, such as 0.0001, becomes exponent form "1.0E-4".
            lat = Double.toString(latitude);
            lng = Double.toString(longitude);
            return this;
        }

        /**
         * A null or empty keyword leaves the search type as it was but still replaces any earlier
         * keyword.
         */
        public Builder keyword(String keyword) {
            if (keyword != null && !keyword.isEmpty()) {
                searchType = 3;
            }
            this.keyword = keyword;
            return this;
        }

        public Builder pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder shopId(String shopId) {
            this.shopId = shopId;
            return this;
        }

        public Builder companyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Builder searchType(int searchType) {
            this.searchType = searchType;
            return this;
        }

        public ShopsSearchRequestMapper build() {
            final ShopsSearchRequestMapper params = new ShopsSearchRequestMapper();
            // With a shop id set, even search_type and page_size stay null, so the body carries
            // shop_ids alone.
            if (shopId != null) {
                params.shop_ids = new ArrayList<>();
                params.shop_ids.add(shopId);
                return params;  // 店舗IDがセットされた時は他のパラメータは間引く。
            }
            // 会社IDがセットされているときは "company_id" をセット
            if (companyId != null) {
                params.company_id = companyId;
            }
            // 検索種別
            params.search_type = searchType;
            // 中心座標はnull許容
            if (lat != null) {
                params.lat = lat;
            }
            if (lng != null) {
                params.lng = lng;
            }
            // キーワードを半角・全角スペースで分割して送る
            if (!TextUtils.isEmpty(keyword)) {
                params.keywords = new ArrayList<>();
                params.keywords.addAll(Arrays.stream(keyword.split("[ 　]+")).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
            }
            // 1ページ分の取得数は null 許容
            if (pageSize != null) {
                params.page_size = pageSize;
            }
            return params;
        }
    }
}
