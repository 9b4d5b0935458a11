/*
 * Loads the layout description of one flyer and reports it to a ChirashiViewHolder once three
 * independent requests finish: the contents XML, the link data via APILink and the server time.
 * Each callback sets its own loaded flag and calls checkAllLoaded, which waits for all three and
 * then checks the server time against the flyer's publish window before reporting. The values
 * parsed from the XML feed the tile and container methods, which map page numbers to tiles and
 * spreads. Those methods are meaningful only after loading, since the numeric fields start at
 * zero.
 */
package com.welterel.shufoo.android.api;

import android.accounts.NetworkErrorException;
import android.graphics.PointF;

import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.viewparts.ChirashiViewHolder;
import com.welterel.shufoo.android.viewparts.ChirashiViewLinkHolder;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIContents extends APIBase3 implements Serializable, ChirashiViewLinkHolder, APIServerTime.ServerTimeHolder, APIBase3.BodyListener {
    private static final long serialVersionUID = 1L;    
    
    private int mTotalPages;
    private int mScaleSizes;
    private int mBookW, mBookH;
    private int mSliceW, mSliceH;
    /**
     * Internal style 1, 2 or 3, mapped from the server's value in endElement; it stays 0 until
     * then, which makes containers() return 0.
     */
    private int mPageStyle;
    private int mLink;
    private String mLinkColor;
    private String mStyle;
    private String mImgPrefix;
    /**
     * True only when the XML's opSpread text is exactly "right"; it decides which page number sits
     * on the left and which edge allows moving off the first and last containers.
     */
    private boolean mOpSpreadIsRight;
    
    private APILink mApiLink;
    /**
     * Each of the three flags is set once per start() by its own callback, and checkAllLoaded acts
     * only when all are true.
     */
    private boolean mContentsLoaded = false;
    private boolean mLinkLoaded = false;
    private boolean mServerTimeLoaded = false;
    /**
     * Failure of the contents request or parse, passed to the holder unless a contents element was
     * seen.
     */
    private Exception mEndAPIException = null;
    /**
     * Null when the server time request failed; checkAllLoaded then reports a
     * NetworkErrorException instead of the contents.
     */
    private Date mServerTime = null;

    public Chirashi chirashi_;
    
    public String getImgPrefix() { return mImgPrefix; }
    
    public boolean getOpSpreadIsRight() { return mOpSpreadIsRight; }
    public int getTotalPages() { return mTotalPages; }
    public int getScaleSizes() { return mScaleSizes; }
    public int getBookW() { return mBookW; }
    public int getBookH() { return mBookH; }
    public int getSliceW() { return mSliceW; }
    public int getSliceH() { return mSliceH; }
    public int getPageStyle() { return mPageStyle; }
    
    public int getLink() { return mLink; }
    public String getLinkColor() { return mLinkColor; }
    public String getStyle() { return mStyle; }
    public APILink getAPILink() { return mApiLink; }
    
    /**
     * Held strongly: a caller's holder may be an anonymous listener that nothing else keeps, and
     * must still be told when the requests end. Transient, so it is not serialized.
     */
    transient ChirashiViewHolder mChirashiViewHolder;
    
    public APIContents(final ChirashiViewHolder viewHolder, Chirashi chirashi) {
        mChirashiViewHolder = viewHolder;
        chirashi_ = chirashi;
        
        // Default prefix, replaced only if an imgPrefix element ends before any contents element
        // starts.
        mImgPrefix = "index/img/";
    }
    
    /**
     * Resets all completion state, so an instance can be started again, then fires the link,
     * server time and contents requests; checkAllLoaded does not depend on the order in which
     * their callbacks arrive.
     */
    public void start() throws MalformedURLException {
        mContentsLoaded = false;
        mLinkLoaded = false;
        mServerTimeLoaded = false;
        mEndAPIException = null;
        mApiLink = new APILink(this, chirashi_);
        // A request that fails to start counts as loaded at once; otherwise checkAllLoaded would
        // wait for a callback that never comes.
        try { mApiLink.start(); } catch (Exception e) { mLinkLoaded = true; }
        try { APIServerTime.getServerTime(this); } catch (Exception e) { mServerTimeLoaded = true; }
        
        String url = chirashi_.contentURI_ + "index/contents.xml";
        
        // Cleared before the request so a contents element from an earlier run cannot mark this
        // one as successful.
        mContentsTagStarted = false;
        callGETBody(url, this);
    }
    
    
    // Bodyリスナー
    
    public void onResponse(String body, Exception exception) {
        // A failed request still counts as loaded, and its exception is kept for checkAllLoaded.
        if (exception != null) {
            mContentsLoaded = true;
            mEndAPIException = exception;
            checkAllLoaded();
            return;
        }
        
        // The parser returns its failure instead of throwing it, and fills the layout fields as a
        // side effect.
        Exception endApiException = new XmlParser().doSaxPaser(body);

        mContentsLoaded = true;
        mEndAPIException = endApiException;
        checkAllLoaded();
    }
    
    
    // チラシリンクリスナー
    
    public void linkDidLoad(Exception exception, Object object) {
        // The link result and its exception are not inspected here; only completion matters.
        mLinkLoaded = true;
        checkAllLoaded();
    }
    
    // サーバー時間リスナー
    
    public void serverTimeDidLoad(Exception exception, Date serverTime) {
        
        if (exception == null) {
            mServerTime = serverTime;
        } else {
            mServerTime = null;
        }
        
        mServerTimeLoaded = true;
        checkAllLoaded();
    }
    
    // Notify the view holder once contents, link and server time have all loaded

    private boolean mContentsTagStarted;    
    
    /**
     * Runs after every callback but returns until the last of the three has arrived, so only that
     * last callback reaches the notification.
     */
    private void checkAllLoaded() {
        if (!mContentsLoaded || !mLinkLoaded || !mServerTimeLoaded) { return; }
        
        ChirashiViewHolder viewHolder = mChirashiViewHolder;
        if (viewHolder == null) {
            // No view holder, so notify no one.
            mChirashiViewHolder = null;
        } else {
            // Without a server time the publish window cannot be checked, so the holder gets an
            // error instead of the contents.
            if (mServerTime == null) {
                viewHolder.contentsDidLoad(this, new NetworkErrorException("\u6642\u523b\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093"), chirashi_);
            } else {
                boolean isBefore = false;
                boolean isAfter = false;
                
                String publishStartTime = chirashi_.publishStartTime_;
                String publishEndTime = chirashi_.publishEndTime_;

                try {
                    // Both bounds use the pattern yyyy/MM/dd HH:mm:ss; a string that does not
                    // parse is handled in the catch exactly like an expired flyer.
                    Date startDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).parse(publishStartTime);
                    Date endDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).parse(publishEndTime);
                    // Both comparisons are strict, so a server time equal to the start or the end
                    // still lies inside the window.
                    if (mServerTime.before(startDate)) { isBefore = true; } else if (mServerTime.after(endDate)) { isAfter = true; }
                    
                    if (isBefore || isAfter) {
                        viewHolder.onChirashiTimeOver();
                        return;
                    }
                } catch (ParseException e) {
                    viewHolder.onChirashiTimeOver();
                    return;
                }
                
                // Once a contents element was seen, any stored parse error is dropped and success
                // is reported.
                if (mContentsTagStarted) {
                    viewHolder.contentsDidLoad(this, null, chirashi_);
                } else {
                    viewHolder.contentsDidLoad(this, mEndAPIException, chirashi_);
                }
            }
        }
    }
    
    
    // Data manipolation
    
    public int horizontalTiles(final int scale) {
        // Dividing the slice width by the scale equals multiplying the book width by it: bookW
        // 1000, sliceW 256 and scale 2 give ceil(1000 / 128) = ceil(7.8125) = 8 tiles.
        return (int) Math.ceil((float) mBookW / ((float) mSliceW / scale));
    }
    
    public int verticalTiles(final int scale) {
        return (int) Math.ceil((float) mBookH / ((float) mSliceH / scale));
    }
    
    public PointF sliceSize() {
        return new PointF(mSliceW, mSliceH);
    }
    
    public PointF endSliceSize(final int scale) {
        // Size of the last column and row of tiles at this scale: bookW 1000, scale 2 and sliceW
        // 256 give 2000 % 256 = 208, so the last column is 208 wide.
        float w = ((float) mBookW * scale) % mSliceW;
        float h = ((float) mBookH * scale) % mSliceH;
        // A remainder of 0 means the book fills whole tiles, so the last tile has the full slice
        // size.
        if (0.0f == w) { w = mSliceW; }
        if (0.0f == h) { h = mSliceH; }
        return new PointF(w, h);
    }
    
    /**
     * A container is one screen of pages. Style 3 pairs pages and rounds up (5 pages give 3),
     * style 2 adds one for the single first page (5 give 3, 6 give 4), style 1 holds one page
     * each, and any other style gives 0.
     */
    public int containers() {
        int container = 0;
        
        switch (mPageStyle) {
            case 3:
                container = mTotalPages / 2;
                container += mTotalPages % 2;
                break;
            case 2:
                container = (mTotalPages / 2) + 1;
                break;
            case 1:
                container = mTotalPages;
                break;
            default:
                break;
        }
        return container;
    }
    
    /**
     * With 6 pages style 2 gives 1, 2, 2, 1 pages per container and with 5 pages 1, 2, 2; style 3
     * with 5 pages gives 2, 2, 1. Unknown styles give 0.
     */
    public int pagesInContainer(final int index) {
        int pages = 0;
        switch (mPageStyle) {
            case 3:
                pages = 2;
                if ((mTotalPages % 2 == 1)) {
                    // ラスト
                    if (index + 1 == containers()) {
                        pages = 1;
                    }
                }
                break;
            case 2:
                if (index == 0) {
                    pages = 1;
                } else {
                    pages = 2;
                    // ラスト
                    if (index + 1 == containers()) {
                        if (mTotalPages % 2 != 1) {
                            pages = 1;
                        }
                    }
                }
                break;
            case 1:
                pages = 1;
                break;
        }
        return pages;
    }
    
    /**
     * Zero-based first page of the container: style 2 with 6 pages yields 0, 1, 3, 5, matching the
     * counts from pagesInContainer.
     */
    public int minPageInContainer(final int index) {
        int minpage = 0;
        switch (mPageStyle) {
            case 3:
                minpage = index * 2;
                break;
            case 2:
                if (index == 0) {
                    minpage = 0;
                } else {
                    minpage = index * 2 - 1;
                }
                break;
            case 1:
                minpage = index;
                break;
        }
        return minpage;
    }
    
    /**
     * In a right-opening spread of two pages the higher page number sits on the left; a
     * single-page container keeps its only page.
     */
    public int leftPageInContainer(final int index) {
        int page = minPageInContainer(index);
        
        if (mOpSpreadIsRight & (1 != pagesInContainer(index))) {
            page++;
        }
        return page;
    }
    
    /**
     * In a left-opening spread the higher page number sits on the right; one is added whenever the
     * spread opens left, whatever the container's page count.
     */
    public int rightPageInContainer(final int index) {
        int page = minPageInContainer(index);
        
        if (!mOpSpreadIsRight) {
            page++;
        }
        return page;
    }
    
    /**
     * True for any middle container. At the first container, left is allowed only in a
     * right-opening book with more than one container; at the last, only in a left-opening book. A
     * one-container book allows neither direction.
     */
    public boolean canChangeContainerLeft(final int index) {
        if (index > 0) {
            if (containers() - 1 > index) {
                return true;
            } else {
                return !mOpSpreadIsRight;
            }
        } else {
            return mOpSpreadIsRight && containers() - 1 > index;
        }
    }
    
    /**
     * Mirror of canChangeContainerLeft with the spread direction swapped.
     */
    public boolean canChangeContainerRight(final int index) {
        if (index > 0) {
            if (containers() - 1 > index) {
                return true;
            } else {
                return mOpSpreadIsRight;
            }
        } else {
            return !mOpSpreadIsRight && containers() - 1 > index;
        }
    }
    
    
    // Custom XML parser
    
    private class XmlParser extends XmlParserBase {
        /**
         * The parser writes SAX events of contents.xml straight into the outer object's fields.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            
            if ("contents".equals(localName)) {
                mContentsTagStarted = true;
            } else if ("link".equals(localName)) {
                // The link element's attributes are read when it starts; its text becomes mLink
                // when it ends.
                mLinkColor = attributes.getValue("color");
                mStyle = attributes.getValue("style");
            }
            
            // Clearing here means the text read at endElement is only what was gathered since the
            // most recent element start.
            mStringBuilder.setLength(0);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            
            // After a contents element has started, no further values are stored, so only elements
            // that end before it take effect.
            if (mContentsTagStarted) { return; }
            
            if ("imgPrefix".equals(localName)) {
                mImgPrefix = mStringBuilder.toString();
            } else if ("opSpread".equals(localName)) {
                // Any text other than exactly "right", including surrounding whitespace, leaves
                // the spread left-opening.
                mOpSpreadIsRight = "right".equals(mStringBuilder.toString());
            } else if ("totalPages".equals(localName)) {
                mTotalPages = Integer.valueOf(mStringBuilder.toString());
            } else if ("scaleSize".equals(localName)) {
                // Only the number of entries is kept: "1,2,4" gives 3.
                String[] scaleSizes = mStringBuilder.toString().split(",");
                mScaleSizes = scaleSizes.length;
            } else if ("bookW".equals(localName)) {
                mBookW = Integer.valueOf(mStringBuilder.toString());
            } else if ("bookH".equals(localName)) {
                mBookH = Integer.valueOf(mStringBuilder.toString());
            } else if ("sliceW".equals(localName)) {
                mSliceW = Integer.valueOf(mStringBuilder.toString());
            } else if ("sliceH".equals(localName)) {
                mSliceH = Integer.valueOf(mStringBuilder.toString());
            } else if ("pageStyle".equals(localName)) {
                // Server value 1 stays style 1, 3 becomes style 2 and anything else becomes style
                // 3; containers() and the page methods use these internal numbers.
                switch (Integer.valueOf(mStringBuilder.toString())) {
                    case 1:
                        mPageStyle = 1;
                        break;
                    case 3:
                        mPageStyle = 2;
                        break;
                    default:
                        mPageStyle = 3;
                        break;
                }
            } else if ("link".equals(localName)) {
                mLink = Integer.valueOf(mStringBuilder.toString());
            }
        }
    }
}
