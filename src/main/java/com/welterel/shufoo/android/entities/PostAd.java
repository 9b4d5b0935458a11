/*
 * Serializable holder for a post's URL, publish start time and last-modified time; its natural
 * order puts the latest publish start first when a list is sorted.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;
import java.util.Date;

public class PostAd implements Serializable, Comparable<PostAd> {

    private static final long serialVersionUID = -3810914525858729126L;

    private Date publishStartTime;

    private String url;

    private Date lastModified;

    public void setPublishStartTime(Date publishStartTime) {
        this.publishStartTime = publishStartTime;
    }

    public Date getPublishStartTime() {
        return publishStartTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastModified() {
        return lastModified;
    }

    // Newest publish start time first
    @Override
    public int compareTo(PostAd another) {
        int sortVal = 0;
        // Both objects need a non-null publish start time; e.g. 2000 against 1000 gives -1, so the
        // 2000 entry sorts first, and equal times give 0.
        if (getPublishStartTime().getTime() > another.getPublishStartTime().getTime()) {
            sortVal = -1;
        } else if (getPublishStartTime().getTime() < another.getPublishStartTime().getTime()) {
            sortVal = 1;
        }
        return sortVal;
    }
}
