/*
 * start requests the ad list. The body callback parses it into mAds with the inner SAX parser,
 * fetches each ad page's Last-Modified and sorts the list, and onResponse then reports to the
 * holder. mAds and mParseException are the state the two callbacks share, so a parse or lookup
 * failure counts only if onResponse runs after the body callback.
 */
package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.PostAd;
import com.welterel.shufoo.android.logic.PostAdLogic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Loads the premium-panel ad list (premium_panel_android.xml: <ad> elements, each with
 * <publishStartTime> "yyyy/MM/dd HH:mm:ss" and <url>) and each ad page's Last-Modified, newest
 * start first.
 */
public class APIPostAd extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener {

    public interface APIPostAdHolder {
        void postAdContentsDidLoad(Exception exception, List<PostAd> results);
    }

    private final APIPostAdHolder mHolder;
    private final List<PostAd> mAds = new ArrayList<>();
    private Exception mParseException;

    public APIPostAd(APIPostAdHolder holder) {
        mHolder = holder;
    }

    public void start() {
        callGETBody(Constants.URL_POST_AD_CONTENTS, this, this);
    }

    @Override
    public void onGotResponseInBackgroundThread(String body, Exception exception) {
        // On a request error nothing is parsed and mAds stays empty; onResponse then reports that
        // error.
        if (exception != null) {
            return;
        }
        mParseException = new XmlParser().doSaxPaser(body);
        if (mParseException != null) {
            return;
        }
        // The ad page's Last-Modified tells a changed ad from the stored one.
        PostAdLogic logic = new PostAdLogic();
        for (PostAd ad : mAds) {
            try {
                ad.setLastModified(logic.getLastModified(new URL(ad.getUrl())));
            } catch (Exception e) {
                // Any failure, such as a malformed url or an unreachable page, stops the loop and
                // fails the whole list, even though earlier ads already have their dates.
                mParseException = e;
                return;
            }
        }
        Collections.sort(mAds);
    }

    @Override
    public void onResponse(String body, Exception exception) {
        // A request error takes precedence over a parse or Last-Modified error. The list is passed
        // only when neither happened; otherwise the holder gets null.
        if (exception == null) {
            exception = mParseException;
        }
        mHolder.postAdContentsDidLoad(exception, exception == null ? mAds : null);
    }

    private class XmlParser extends XmlParserBase {
        private PostAd mAd;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if ("ad".equals(localName)) {
                mAd = new PostAd();
            }
            // The text buffer is cleared at every start tag, so at an end tag it holds only the
            // element's own text when that element has no children.
            mStringBuilder.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Elements outside an <ad> are ignored.
            if (mAd == null) {
                return;
            }
            String text = mStringBuilder.toString().trim();
            if ("publishStartTime".equals(localName)) {
                try {
                    // A date in any other pattern is wrapped in a SAXException, which stops the
                    // parse.
                    mAd.setPublishStartTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).parse(text));
                } catch (ParseException e) {
                    throw new SAXException(e);
                }
            } else if ("url".equals(localName)) {
                mAd.setUrl(text);
            } else if ("ad".equals(localName)) {
                // An ad is stored only once its closing tag is reached, and mAd is reset so that
                // later elements are ignored until the next <ad>.
                mAds.add(mAd);
                mAd = null;
            }
        }
    }
}
