/*
 * Groups string helpers: null and blank tests, per-character script checks, full-width digit and
 * space handling, hex MD5 and SHA-1 digests, title shortening by display width, and
 * comma-separated list conversion. The only fields are constants, so each method works on its
 * arguments alone and can be called in any order.
 */
package com.welterel.shufoo.android.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文字列ヘルパークラス。
 */
public class StringUtils {
    /** 空白文字 */
    public static final String BLANK_CHARACTER = " ";
    /** 空文字（ヌル文字列） */
    public static final String NULL_CHARACTER = "";

    /**
     * 全角数字の半角への変換
     */
    public static String convertFullNumToHelfNum(String str) {
        // Only full-width digits U+FF10 to U+FF19 change: subtracting U+FF10 and adding '0' maps
        // U+FF15 to '5'. Other characters are kept, and a null argument throws
        // NullPointerException from the StringBuilder constructor.
        StringBuilder halfNumStr = new StringBuilder(str);
        for (int i = 0; i < halfNumStr.length(); i++) {
            char c = halfNumStr.charAt(i);
            if ('\uff10' <= c && c <= '\uff19') {
                halfNumStr.setCharAt(i, (char)(c - '\uFF10' + '0'));
            }
        }
        return halfNumStr.toString();
    }

    /**
     * 指定した文字列がnullもしくは空文字列か判定する
     * @param value
     *            判定対象の文字列
     * @return true ⇒ nullもしくは空文字列 false ⇒ null , 空文字列以外
     */
    public static boolean isEmpty(String value) {
        return (value == null || NULL_CHARACTER.equals(value));
    }

    /**
     * 指定した文字列が空文字列もしくはnull以外かかどうか判定する
     * @param value
     *            判定対象の文字列
     * @return true ⇒ null , 文字列 ""以外 false ⇒ 文字列 "" もしくは null が指定された
     */
    public static boolean isNotEmpty(String value) {
        return (value != null && !NULL_CHARACTER.equals(value));
    }

    /**
     * 指定した文字列がnull or 半角スペース or 全角スペースチェック
     * @param value
     *            判定対象の文字列
     * @return true ⇒ 文字列 半角スペース、全角スペース もしくは null が指定さた<br />
     *         false ⇒ 文字列 半角スペース、全角スペース、null 以外が指定された
     */
    public static boolean isBlank(String value) {
        // Only exact matches count: null, one half-width space, or one full-width space. An empty
        // string or two spaces give false.
        return (value == null || BLANK_CHARACTER.equals(value) || "　".equals(value));
    }

    /**
     * Exact negation of isBlank, so "" and "  " both give true.
     */
    public static boolean isNotBlank(String value) {
        return (value != null && !BLANK_CHARACTER.equals(value) && !"　".equals(value));
    }

    /**
     * 一文字単位のひらがな判定
     * @param value
     *            判定対象の文字列(一文字のみ)
     * @return true ⇒ ひらがな false ⇒ ひらがな以外
     */
    public static boolean isHiraganaChar(String value) {
        boolean result = false;
        // A null value throws NullPointerException; anything other than exactly one character
        // gives false, and that character must lie in the Hiragana block U+3040 to U+309F.
        if ((value.length()) == 1) {
            if (value.matches("[\\u3040-\\u309F]")) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 一文字単位のカタカナ判定
     * @param value
     *            判定対象の文字列
     * @return true ⇒ 全角カタカナ or 半角カタカナ false ⇒ カタカナ以外
     */
    public static boolean isKatakanaChar(String value) {
        boolean result = false;
        if ((value.length()) == 1) {
            if (value.matches("[\\u30A0-\\u30FF]") || // 全角カタカナ
                    value.matches("[\\uFF66-\\uFF9D]")) { // 半角カタカナ
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 指定された文字が英数字もしくは記号かを判定する。
     * @param value
     * @return trueなら英数字もしくは記号、falseなら英数字、記号以外の文字。
     */
    public static boolean isAlphaNumSymbolChar(String value) {
        if (value.length() == 1) {
            // Accepts one character from U+0020 (space) to U+007D ('}'), or from U+FF10 to U+FF5A,
            // the full-width run from '０' to 'ｚ'.
            if (value.matches("[\\u0020-\\u007D]") || value.matches("[\\uff10-\\uff5a]")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定された文字列のMD5ハッシュ値を求める。<br />
     * パラメータの文字コードは UTF8 を想定して処理します。
     * @param str
     *            ハッシュ値を求める対象の文字列
     * @return MD5で計算されたハッシュ値 (HEX) /
     *         エンコードできない場合は null を返します。
     */
    public static String getMD5Hash(String str) {
        MessageDigest md = null;
        String ret = null;

        if (str == null) {
            Log.w("Shufoo", "can't get MD5 hash as input string is null");
            return ret;
        } else {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            // getBytes uses the platform default charset. Each byte is masked with 0xFF and padded
            // to two hex digits, so 0x0A becomes "0a", and the 16-byte digest always yields 32
            // lowercase hex characters.
            md.update(str.getBytes());
            byte[] hash = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            ret = hexString.toString();
            return ret;
        }

    }

    /**
     * 指定された文字列のSHA-1ハッシュ値を求める。<br />
     * パラメータの文字コードは UTF8 を想定して処理します。
     * @param str
     *            ハッシュ値を求める対象の文字列
     * @return SHA-1で計算されたハッシュ値 (HEX) /
     *         エンコードできない場合は null を返します。
     */
    public static String getSHA1Hash(String str) {
        MessageDigest md = null;
        String ret = null;

        if (str == null) {
            Log.w("Shufoo", "can't get SHA1 hash as input string is null");
            return ret;
        } else {
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            // Same hex encoding as getMD5Hash; the 20-byte SHA-1 digest gives 40 characters.
            md.update(str.getBytes());
            byte[] hash = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            ret = hexString.toString();
            return ret;
        }

    }

    /**
     * 指定された文字列を、文字数ベースで切り詰めます。<br />
     * バイナリ（Shift_JIS）ベースでの計算です。<br />
     * <br />
     * 半角1・全角2として24以上になる場合は切り詰めて「..」を連結する。
     */
    public static String getShortTitle(String title) {
        String shortTitle = "";
        char[] ca = title.toCharArray();
        // Width counts 1 for each char up to U+007F and 2 for any other; m records the cut length
        // the first time width reaches 24. Twelve full-width chars reach exactly 24 at i = 12, so
        // m = 12 and the result is those 12 chars plus "..". Twenty-three ASCII chars followed by
        // one kanji reach 25 at i = 24, giving m = 24 - 1 = 23.
        int picInstance = 0, m = 0, i = 0;
        for (char c : ca) {
            if (c <= '\u007F') {
                picInstance++;
            } else {
                picInstance += 2;
            }
            i++;
            if (m == 0 && picInstance >= 24) {
                m = i - (picInstance - 24);
            }
        }

        // Titles whose whole width is under 24 are returned unchanged; a width of exactly 24 is
        // still cut and gets "..".
        if (picInstance < 24) {
            shortTitle = title;
        } else {
            CharSequence cs = title.subSequence(0, m);
            shortTitle = cs + "..";
        }
        return shortTitle;
    }

    /**
     * CSV形式の文字列からリストを作成
     * カンマで分割
     */
    public static List<String> createListFromCSVFormat(final String csvString) {
        // null or "" give an empty list. split drops trailing empty strings, so "a,b," gives [a,
        // b] while ",a" gives ["", "a"]; every branch returns a new mutable ArrayList.
        if (isEmpty(csvString)) {
            return new ArrayList<String>();
        } else if (csvString.contains(",")) {
            return new ArrayList<String>(Arrays.asList(csvString.split(",")));
        } else {
            List<String> oneList = new ArrayList<String>();
            oneList.add(csvString);
            return oneList;
        }
    }

    /**
     * CSV形式の文字列を作成
     * commaTerminationがfalseの場合は終端にカンマを含まない
     */
    public static String createCSVStrFromList(List<String> list, boolean commaTermination) {
        // An empty list gives null rather than "", and a null list throws NullPointerException.
        // Every item is followed by a comma, and the last comma is removed when commaTermination
        // is false: [a, b] gives "a,b" in that case, or "a,b," otherwise.
        if (list.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            sb.append(item).append(",");
        }
        String ret = sb.toString();
        if (!commaTermination) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;

    }

    /**
     * 余分なスペースをtrimする。<br />
     * ただし全角スペースもスペースとみなします。
     */
    public static String trim(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        int len = str.length();
        int st = 0;
        char[] val = str.toCharArray();
        while ((st < len) && ((val[st] <= ' ') || val[st] == '　')) {
            st++;
        }
        while ((st < len) && ((val[len - 1] <= ' ') || val[len - 1] == '　')) {
            len--;
        }
        return ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;
    }

    /**
     * （文字列がnullの場合、empty文字列に変換）
     */
    public static String convFromNullString(String str) {
        return str == null ? "" : str;
    }

}
