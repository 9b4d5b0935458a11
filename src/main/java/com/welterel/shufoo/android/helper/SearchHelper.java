/*
 * Turns a free-word location search response into display entries. For a chosen category priority
 * (zip first, or station first), it takes the first result group of each category, walks their
 * items in that order, formats each as a label, and stops once maxDisplayCounts entries are
 * collected. The list variants return result objects with Mapbox coordinates; the map variants
 * return an insertion-ordered LatLng-to-label map for Google Maps. Separate static helpers check
 * suggest queries and rewrite shop search words.
 */
package com.welterel.shufoo.android.helper;

import com.google.android.gms.maps.model.LatLng;
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper;
import com.welterel.shufoo.android.entities.BelralorFreewordResult;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 検索結果の加工などを行うヘルパー
 */
public class SearchHelper {
    /**
     * 検索に使うカテゴリ
     */
    public static final List<String> SEARCH_USE_CATEGORY_LIST = new ArrayList<>();
    static {
        // Filled in the static block with zip, address and station, in that order.
        SEARCH_USE_CATEGORY_LIST.add("zip");
        SEARCH_USE_CATEGORY_LIST.add("address");
        SEARCH_USE_CATEGORY_LIST.add("station");
    }

    // 郵便番号を優先した順で結果を作る
    public static List<BelralorFreewordResult> processFreeWordAPIDataPrioritizeZip2 (BelralorFreeWordSearchMapper mapper, int maxDisplayCounts) {
        return processFreeWordAPIData2(mapper, maxDisplayCounts, ResultSort.ZIP);
    }

    public static List<BelralorFreewordResult> processFreeWordAPIData2(BelralorFreeWordSearchMapper mapper, int maxDisplayCounts) {
        return processFreeWordAPIData2(mapper, maxDisplayCounts, ResultSort.NORMAL);
    }

    private static List<BelralorFreewordResult> processFreeWordAPIData2 (BelralorFreeWordSearchMapper mapper, int maxDisplayCounts, ResultSort resultSort) {
        List<BelralorFreewordResult> resultList = new ArrayList<>();
        // カテゴリの優先順に結果を並べる
        String[] categoryPriorities = resultSort.priority();
        final List<BelralorFreeWordSearchMapper.Result> resultListByPriority = new ArrayList<>();
        // Only the first group of each category is taken (break). Categories absent from the
        // response are skipped, and groups of any other category are ignored.
        for (String category : categoryPriorities) {
            for (BelralorFreeWordSearchMapper.Result result : mapper.result) {
                if (category.equals(result.category)) {
                    resultListByPriority.add(result);
                    break;
                }
            }
        }
        for (BelralorFreeWordSearchMapper.Result result : resultListByPriority) {
            for (BelralorFreeWordSearchMapper.Result.ResultListItem resultListItem : result.resultList) {
                // 最大件数に達したら終了
                if (resultList.size() == maxDisplayCounts) {
                    return resultList;
                }
                String address = formatResult(resultListItem, result.category);
                // lat and lon are strings parsed with Double.parseDouble, so a non-numeric value
                // throws NumberFormatException.
                resultList.add(new BelralorFreewordResult(new com.mapbox.mapboxsdk.geometry.LatLng(Double.parseDouble(resultListItem.lat), Double.parseDouble(resultListItem.lon)), address, result.category, resultListItem));
            }
        }
        return resultList;
    }

    /**
     * Each constant returns a fresh category-order array. ZIP puts zip first; NORMAL puts station
     * first and zip last.
     */
    private enum ResultSort {
        ZIP(){
            @Override
            public String[] priority() {
                return new String[]{"zip", "address", "station"};
            }
        },
        NORMAL(){
            @Override
            public String[] priority() {
                return new String[]{"station", "address", "zip"};
            }
        },;

        public abstract String[] priority();
    }

    /**
     * Google Map用に緯度経度と表示文字列の対応を作る
     */

    public static Map<LatLng, String> processFreeWordAPIDataPrioritizeZip (BelralorFreeWordSearchMapper mapper, int maxDisplayCounts) {
        return processFreeWordAPIData(mapper, maxDisplayCounts, ResultSort.ZIP);
    }

    public static Map<LatLng, String> processFreeWordAPIData (BelralorFreeWordSearchMapper mapper, int maxDisplayCounts) {
        return processFreeWordAPIData(mapper, maxDisplayCounts, ResultSort.NORMAL);
    }

    private static Map<LatLng, String> processFreeWordAPIData (BelralorFreeWordSearchMapper mapper, int maxDisplayCounts, ResultSort resultSort) {
        // LinkedHashMap keeps insertion order, so the labels stay in priority order.
        final Map<LatLng, String> result = new LinkedHashMap<>();
        // カテゴリの優先順に結果を並べる
        String[] categoryPriorities = resultSort.priority();
        final List<BelralorFreeWordSearchMapper.Result> resultListByPriority = new ArrayList<>();
        for (String category : categoryPriorities) {
            for (BelralorFreeWordSearchMapper.Result googleMapsInfo : mapper.result) {
                if (category.equals(googleMapsInfo.category)) {
                    resultListByPriority.add(googleMapsInfo);
                    break;
                }
            }
        }
        for (BelralorFreeWordSearchMapper.Result googleMapsInfo : resultListByPriority) {
            for (BelralorFreeWordSearchMapper.Result.ResultListItem item : googleMapsInfo.resultList) {
                // 最大件数に達したら終了
                if (result.size() == maxDisplayCounts) {
                    return result;
                }
                String address = formatResult(item, googleMapsInfo.category);
                result.put(new LatLng(Double.valueOf(item.lat), Double.valueOf(item.lon)), address);
            }
        }
        return result;
    }

    /**
     * zip items show the zip code and address, station items go through stationFormat, and every
     * other category shows poi_name.
     */
    private static String formatResult (BelralorFreeWordSearchMapper.Result.ResultListItem resultListItem, String category) {
        if ("zip".equals(category)) {
            return zipFormat(resultListItem);
        } else if ("station".equals(category)) {
            return stationFormat(resultListItem);
        } else {
            return resultListItem.poi_name;
        }
    }

    private static String zipFormat (BelralorFreeWordSearchMapper.Result.ResultListItem resultListItem) {
        return resultListItem.zip + " " + resultListItem.address;
    }

    private static String stationFormat (BelralorFreeWordSearchMapper.Result.ResultListItem resultListItem) {
        // With no line names only poi_name is shown. Otherwise poi_name A with first line B gives
        // "A （B）" in full-width parentheses.
        if (resultListItem.line_name.isEmpty()) {
            return resultListItem.poi_name;
        }

        return resultListItem.poi_name + " （" + resultListItem.line_name.get(0).Item + "）";
    }

    /**
     * サジェストに使えるクエリかどうか判定する
     * 空文字とサジェストしても無意味な1文字を弾く
     * @param query
     * @return
     */
    public static boolean isCorrectQueryBySuggest (String query) {
        // Rejects the empty string and single characters that isUseless1Query flags. A null query
        // throws on length().
        return query.length() != 0 && !isUseless1Query(query) ;
    }

    /**
     * サジェストしても無意味な1文字（ひらがな・カタカナ・英数記号）か判定する
     * @param query
     * @return
     */
    private static boolean isUseless1Query (String query) {
        // Anything longer than one character passes here; only length-1 strings are tested against
        // the three StringUtils character classes.
        if (query.length() != 1) {
            return false;
        }

        return StringUtils.isHiraganaChar(query)
                || StringUtils.isKatakanaChar(query)
                || StringUtils.isAlphaNumSymbolChar(query);
    }

    /**
     * ショップ検索で使えない文字（_ ＿ % ％）を空白に置き換える
     * @param shopSearchWord
     * @return
     */
    public static String escapeShopSearchNGWord (String shopSearchWord) {
        // Half- and full-width underscores and percent signs each become one half-width space, so
        // "a_b％" becomes "a b ".
        return shopSearchWord.replace("_", " ").replace("＿", " ").replace("%", " ").replace("％", " ");
    }

    /**
     * 複数ワードを繋げる
     * 前後の空白を除き、半角・全角スペースをカンマに置き換える
     * @return
     */
    public static String replaceMultipleShopSearchWord (String shopSearchWord) {
        // After StringUtils.trim, each half-width or full-width space becomes one comma, so two
        // spaces in a row give two commas.
        return StringUtils.trim(shopSearchWord).replace(" ", ",").replace("　", ",");
    }
}
