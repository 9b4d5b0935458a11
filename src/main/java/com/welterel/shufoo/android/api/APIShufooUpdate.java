/*
 * Fetches an update-information XML document with one GET, parses it with SAX on an AsyncTask, and
 * reports the entries to an APIShufooUpdateHolder. The constructor starts the request at once, and
 * onResponse either starts XmlPaserTask or reports the error right away. The parser writes into
 * the outer fields mUpdateInfoBeanList, mUpdateInfoBean and mIsFavoriteCountFlg, and onPostExecute
 * reads them afterwards. So the list is complete only once doInBackground has returned. Before the
 * holder is called, a non-empty list is sorted newest start date first and an empty list becomes
 * null.
 */
package com.welterel.shufoo.android.api;

import android.os.AsyncTask;

import com.welterel.shufoo.android.entities.UpdateInfoBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIShufooUpdate extends APIBase3 implements APIBase3.BodyListener {
    /**
     * Most tags are matched as CONSTANT.endsWith(localName), so any local name that is a
     * case-sensitive suffix of a constant matches it. For example, "Date" matches
     * UPDATE_START_DATE, while "version" matches VERSION but not MINIMUM_DEVICE_VERSION, whose
     * tail is "Version".
     */
    private final String UPDATE_CONTENT = "updateContent";
    private final String CONTENT = "content";
    private final String UPDATE_START_DATE = "updateStartDate";
    private final String VERSION = "version";
    private final String MINIMUM_DEVICE_VERSION = "minimumDeviceVersion";
    private final String MUST_UPDATE = "mustUpdate";
    private final String FAVORITE_COUNT = "count";

    /**
     * Bean for the updateContent element being read; it is null before the first one and after a
     * start date fails to parse, which makes endElement ignore its fields.
     */
    private UpdateInfoBean mUpdateInfoBean;
    /**
     * One bean is added for each content end tag reached while a bean exists; onPostExecute
     * replaces the list with null if nothing was added.
     */
    private List<UpdateInfoBean> mUpdateInfoBeanList;
    /**
     * Filled from the "count" element through Boolean.valueOf, so only the text "true", in any
     * case, gives true.
     */
    private boolean mIsFavoriteCountFlg = false;

    public interface APIShufooUpdateHolder {
        public void endShufooUpdate(List<UpdateInfoBean> list, boolean isFavoriteCountFlg, Exception exp);
    }
    private APIShufooUpdateHolder mAPIShufooUpdateHolder;

    public APIShufooUpdate(APIShufooUpdateHolder holder) {
        this.mAPIShufooUpdateHolder = holder;

        this.mUpdateInfoBeanList = new ArrayList<UpdateInfoBean>();

        // The worker listener does nothing; the body is handled in onResponse through this object
        // as BodyListener.
        this.callGETBody("https://www.shufoo.net/contents/update/appli/update_android.xml", this, new WorkerListener() {
            @Override
            public void onGotResponseInBackgroundThread(String result, Exception exp) {
            }
        });
    }

    @Override
    public void onResponse(String result, Exception exp) {
        if (exp == null) {
            new XmlPaserTask().execute(result);
        } else {
            if (this.mAPIShufooUpdateHolder != null) {
                // On a fetch error the holder gets a null list, a false flag and the exception.
                mIsFavoriteCountFlg = false;
                this.mAPIShufooUpdateHolder.endShufooUpdate(null,mIsFavoriteCountFlg, exp);
            }
        }
    }

    private class XmlPaserTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... params) {
            String xmlStr = params[0];
            XmlParser xmlParser = new XmlParser();
            // Whatever doSaxPaser returns is passed unchanged to onPostExecute and then to the
            // holder.
            return xmlParser.doSaxPaser(xmlStr);
        }

        @Override
        protected void onPostExecute(Exception exp) {
            super.onPostExecute(exp);

            if (APIShufooUpdate.this.mAPIShufooUpdateHolder != null) {
                // Example: start dates of 1 March, 5 March and 2 March come out in the order 5, 2,
                // 1 March, because the comparator negates compareTo.
                if (APIShufooUpdate.this.mUpdateInfoBeanList != null && APIShufooUpdate.this.mUpdateInfoBeanList.size() != 0) {
                    //開始日が新しい順にソート
                    Collections.sort(APIShufooUpdate.this.mUpdateInfoBeanList, new Comparator<UpdateInfoBean>() {
                        @Override
                        public int compare(final UpdateInfoBean one, final UpdateInfoBean two) {
                            // 開始日付を比較
                            int rslt = one.getUpdateStartDate().compareTo(two.getUpdateStartDate());
                            // 逆順にする
                            rslt *= -1;
                            return rslt;
                        }
                    });
                } else {
                    // A null list therefore means both "no entries" and a fetch failure, and the
                    // holder must check exp to tell them apart.
                    APIShufooUpdate.this.mUpdateInfoBeanList = null;
                }
                APIShufooUpdate.this.mAPIShufooUpdateHolder.endShufooUpdate(APIShufooUpdate.this.mUpdateInfoBeanList, APIShufooUpdate.this.mIsFavoriteCountFlg, exp);
            }
        }
    }

    private class XmlParser extends XmlParserBase {
        @Override
        public void startElement(String nameSpace, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(nameSpace, localName, name, attributes);

            // An updateContent start opens a new bean without clearing the buffer. Every other
            // start tag empties mStringBuilder, so the end handler sees only that element's text.
            if (UPDATE_CONTENT.endsWith(localName)) {
                mUpdateInfoBean = new UpdateInfoBean();
            } else {
                mStringBuilder.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            if (mStringBuilder != null) {
                if (mUpdateInfoBean != null) {
                    // The branches are tried in this order and at most one field is set per end
                    // tag.
                    if (UPDATE_START_DATE.endsWith(localName)) {
                        String str = mStringBuilder.toString();
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
                        try {
                            mUpdateInfoBean.setUpdateStartDate(fmt.parse(str));
                        } catch (ParseException e) {
                            // A date that does not match "yyyy/MM/dd HH:mm:ss" drops the whole
                            // entry. Its later fields and its content end tag are then skipped,
                            // because the bean is null.
                            mUpdateInfoBean = null;
                        }
                    } else if (VERSION.endsWith(localName)) {
                        mUpdateInfoBean.setVersion(mStringBuilder.toString());
                    } else if (MINIMUM_DEVICE_VERSION.endsWith(localName)) {
                        // Text that is not a number makes Integer.parseInt throw
                        // NumberFormatException, and this method does not catch it.
                        mUpdateInfoBean.setMinimumDeviceVersion(Integer.parseInt(mStringBuilder.toString()));
                    } else if (MUST_UPDATE.endsWith(localName)) {
                        mUpdateInfoBean.setMustUpdate(mStringBuilder.toString());
                    }
                    // This is a separate if, not an else, so the content end tag adds the current
                    // bean whether or not it also matched a field tag.
                    if (CONTENT.endsWith(localName)) {
                        mUpdateInfoBeanList.add(mUpdateInfoBean);
                    }
                }

                // Unlike the other tags, this is an exact match ignoring case, and it is checked
                // even when no bean is open.
                if (localName.equalsIgnoreCase(FAVORITE_COUNT)) {
                    mIsFavoriteCountFlg = Boolean.valueOf(mStringBuilder.toString());
                }
            }
        }
    }

}
