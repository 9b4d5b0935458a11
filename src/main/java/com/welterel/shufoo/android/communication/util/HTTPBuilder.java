/*
 * Builds an HTML menu table as text by appending rows to one StringBuilder. Each public append
 * method writes complete tr rows and returns this for chaining. appendURI adds a separator row
 * through appendHR before the item row that appendURIWithoutHR writes. Optional hex colours become
 * inline style attributes through customized, and titles, headers and icon URLs go through escape.
 * toString adds the closing table, body and html tags, so it belongs after the last row.
 */
package com.welterel.shufoo.android.communication.util;

import android.text.TextUtils;

/**
 * HTML 生成用のhelperクラス
 **/
public class HTTPBuilder {

    private final static String TABLE = "class=\"caption\" colspan=\"2\" ";

    private final static String TD = "<td ";
    private final static String TR = "<tr ";
    private final static String CLOSE = ">";
    private final static String HR = "<hr size=\"2\" ";
    private final static String WEBLINK = "class=\"weblink\" ";
    private final static String CENTERING = "class=\"centering\" ";
    private final static String COLSPAN2 = "colspan=\"2\" ";
    private final static String END_TD = "</td>";
    private final static String END_TR = "</tr>";
    private final static String FOOTER = "</table></body></html>";

    private StringBuilder mBuilder;
    private final static String ICON = "<img class=\"icon\" ";
    private final static String TITLE = "title=\"";
    private final static String SRC = "src=\"";

    /**
     * The given text becomes the start of the document, and every row is appended after it.
     */
    public HTTPBuilder(String footer) {
        mBuilder = new StringBuilder(footer);
    }

    /**
     * Rows are written into the caller's own buffer, so that buffer sees every append.
     */
    public HTTPBuilder(StringBuilder buffer) {
        mBuilder = buffer;
    }


    //メニューの Header
    public HTTPBuilder appendHeader(String header, String titleColor, String titleBgColor) {
        // The header is one cell with the caption class spanning both columns. A style attribute
        // is added only when at least one colour is set. A null header comes back null from escape
        // and is appended as the text "null".
        mBuilder
                .append(TR).append(CLOSE)
                    .append(TD).append(TABLE);
                    if (TextUtils.isEmpty(titleColor) && TextUtils.isEmpty(titleBgColor)) {
                        mBuilder.append(CLOSE).append(escape(header)).append(END_TD);
                    } else {
                        mBuilder
                                .append(customized(titleColor, titleBgColor))
                                .append(CLOSE).append(escape(header)).append(END_TD);
                    }
        mBuilder.append(END_TR);

        return this;
    }

    //メニュ一行
    public HTTPBuilder appendURI(String uri, String icon, String title, String color, String bgColor, String separatorColor) {

        appendHR(separatorColor);

        appendURIWithoutHR(uri, icon, title, color, bgColor);

        return this;
    }

    //区切り線なしのメニュー行
    public HTTPBuilder appendURIWithoutHR(String uri, String icon, String title, String color, String bgColor) {

        // With both colours empty the row carries only its title attribute.
        if (TextUtils.isEmpty(color) && TextUtils.isEmpty(bgColor)) {
            mBuilder.append(TR).append(TITLE).append(escape(title)).append("\"").append(CLOSE);
        } else {
            mBuilder.append(TR).append(TITLE).append(escape(title)).append("\"")
                    .append(customized(color, bgColor))
                    .append(CLOSE);
        }

        mBuilder.append(TD).append(CENTERING).append(CLOSE);

        appendIcon(icon)
                .append(END_TD);

        // The link cell is styled only when the text colour is set, so a background colour alone
        // styles the row but not this cell. The uri is inserted as given, unlike title and icon,
        // which are HTML-encoded.
        if (TextUtils.isEmpty(color)) {
            mBuilder
                    .append(TD).append(WEBLINK).append(CLOSE)
                    .append(uri)
                    .append(END_TD);
        } else {
            mBuilder
                    .append(TD).append(WEBLINK)
                    .append(customized(color, bgColor))
                    .append(CLOSE)
                    .append(uri)
                    .append(END_TD);
        }

        mBuilder.append(END_TR);

        return this;
    }

    //区切り線(HR)の行
    private final StringBuilder appendHR(String color) {

        // The separator row is one cell spanning both columns that holds an hr, coloured through a
        // background-color style when a colour is given.
        mBuilder.append(TR).append(CLOSE)
                .append(TD).append(COLSPAN2).append(CLOSE)
                .append(HR);

        if (TextUtils.isEmpty(color)) {
            mBuilder.append(CLOSE);
        } else {

            mBuilder.append(customized(color)).append(CLOSE);
        }

        mBuilder.append(END_TD).append(END_TR);

        return mBuilder;
    }

    //<html>のstyle="色指定"
    private final String customized(String color, String bgColor) {
        // Colours are bare hex digits, and the '#' is added here. For color "FF0000" and bgColor
        // "FFFFFF" the result is style="color:#FF0000;background-color:#FFFFFF" plus a trailing
        // space. With both empty it is style="" plus a space.
        StringBuilder builder = new StringBuilder("style=\"");

        if (!TextUtils.isEmpty(color)) {
            builder.append("color:#").append(color).append(";");
        }

        if (!TextUtils.isEmpty(bgColor)) {
            builder.append("background-color:#").append(bgColor);
        }
        builder.append("\" ");

        return builder.toString();
    }
    private final String customized(String separatorColor){
        return "style=\"background-color:#" +separatorColor +";\" ";
    }

    //<img>タグ追加
    private final StringBuilder appendIcon(String icon) {
        mBuilder.append(ICON)
                .append(SRC)
                .append(escape(icon)).append("\"")
                .append(">");

        return mBuilder;
    }

    //テキスト・属性値のHTMLエンコード
    private static String escape(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    public String toString() {
        // Each call appends the footer again, so a second call yields a second footer.
        return mBuilder.append(FOOTER).toString();
    }
}
