/*
 * Collects the settings for a push-notification registration request in public fields and turns
 * them into name/value pairs with getList(). Most values are URL-encoded as UTF-8, and list fields
 * are joined with "_" by concatWith_. pntauth and action are added only under the login flags.
 * getList reads the fields as they are when it is called, so callers fill them first.
 */
package com.welterel.shufoo.android.entities;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class PushParamForPost {

    public String appVersion;
    public String registrationID;
    /**
     * Sent as devicemodel unless replaced.
     */
    public String deviceModel = "Android";
    public String lat;
    public String lng;
    public String hourTypeFresh;
    public String hourTypeToday;
    public String hourTypeTomorrow;
    public String miniMyAreaFlag;
    public String miniFavoriteFlag;
    public String favoriteSchedule;
    public String infoFlag;
    /**
     * Sent as addshop; delShops is sent as delshop unless delAll is set.
     */
    public ArrayList<String> shops = new ArrayList<String>();
    public ArrayList<String> delShops = new ArrayList<String>();
    public String pntauth;
    /**
     * isLogin decides whether pntauth is sent; loggingIn matters only when isLogin is true, and
     * then adds action.
     */
    public boolean isLogin = false;
    public boolean loggingIn = false;

    public String action;
    public boolean delAll = false;
    public ArrayList<String> addNotice = new ArrayList<String>();
    public ArrayList<String> delNotice = new ArrayList<String>();
    public String suid;

    /**
     * Each String passed to URLEncoder.encode must be non-null, since encode throws
     * NullPointerException on null (pntauth and action only when they are added); the result has
     * 18 to 20 pairs, so 15 is only a starting capacity.
     */
    public ArrayList<BasicNameValuePair> getList() throws UnsupportedEncodingException {
        ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>(15);
        data.add(new BasicNameValuePair("appversion", URLEncoder.encode(appVersion, "UTF-8")));
        // The registration id is the only field value sent without URL encoding.
        data.add(new BasicNameValuePair("devicetoken", registrationID));
        data.add(new BasicNameValuePair("devicemodel", URLEncoder.encode(deviceModel, "UTF-8")));
        data.add(new BasicNameValuePair("deviceversion", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")));

        data.add(new BasicNameValuePair("lat", URLEncoder.encode(lat, "UTF-8")));
        data.add(new BasicNameValuePair("lng", URLEncoder.encode(lng, "UTF-8")));
        data.add(new BasicNameValuePair("hour_type_fresh", URLEncoder.encode(hourTypeFresh, "UTF-8")));
        data.add(new BasicNameValuePair("hour_type_today", URLEncoder.encode(hourTypeToday, "UTF-8")));
        data.add(new BasicNameValuePair("hour_type_tomorrow", URLEncoder.encode(hourTypeTomorrow, "UTF-8")));
        data.add(new BasicNameValuePair("mini_myarea_flag", URLEncoder.encode(miniMyAreaFlag, "UTF-8")));
        // miniFavoriteFlag goes out under favorite_flag, without the mini prefix.
        data.add(new BasicNameValuePair("favorite_flag", URLEncoder.encode(miniFavoriteFlag, "UTF-8")));
        data.add(new BasicNameValuePair("favorite_schedule", URLEncoder.encode(favoriteSchedule, "UTF-8")));
        data.add(new BasicNameValuePair("info_flag", URLEncoder.encode(infoFlag, "UTF-8")));
        data.add(new BasicNameValuePair("suid", URLEncoder.encode(suid, "UTF-8")));

        data.add(new BasicNameValuePair("addnotice", URLEncoder.encode(concatWith_(addNotice), "UTF-8")));
        data.add(new BasicNameValuePair("delnotice", URLEncoder.encode(concatWith_(delNotice), "UTF-8")));
        data.add(new BasicNameValuePair("addshop", URLEncoder.encode(concatWith_(shops), "UTF-8")));
        // delAll wins over delShops: the literal "all" is sent and the list is ignored.
        if (delAll) {
            data.add(new BasicNameValuePair("delshop", "all"));
        } else {
            data.add(new BasicNameValuePair("delshop", URLEncoder.encode(concatWith_(delShops), "UTF-8")));
        }
        if (isLogin) {
            data.add(new BasicNameValuePair("pntauth", URLEncoder.encode(pntauth, "UTF-8")));
            if (loggingIn) {
                data.add(new BasicNameValuePair("action", URLEncoder.encode(action, "UTF-8")));
            }
        }
        return data;
    }

    // Joins the values with "_"; null gives an empty string
    private static final String concatWith_(ArrayList<String> values) {
        if (values == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        if (values.size() > 0) {
            int size = values.size();
            for (int i = 0; i < size; i++) {
                builder.append(values.get(i));
                builder.append("_");
            }
            // Drops the "_" appended after the last value, so ["a","b","c"] becomes "a_b_c"; it
            // sits inside the size check because an empty builder has no character to delete.
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
