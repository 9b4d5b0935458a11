/*
 * Shows a first-launch web page and moves the user from it to my-area setup and then to the main
 * screen. The page is loaded with the device's suid, app version and stored AppsFlyer values. Link
 * taps go through shouldOverrideUrl, where a "shufoomyarea" path records the next URL, turns on
 * location use, clears a first-run preference and opens MyAreaActivity for a result; the on-screen
 * button also opens that activity. When it returns RESULT_OK and a next URL is held, geofencing is
 * started or stopped to match the location setting, BaseFragmentActivity opens with that URL, and
 * the host activity finishes. mProhibitclick blocks a second launch until the result arrives, and
 * mNextURL survives recreation through the saved state.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.MyAreaActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.AppsFlyerDao;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.util.AnalyticsLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

public class FirstTourWebFragment extends ShufooBaseWebFragment implements View.OnClickListener {
    /**
     * Set when MyAreaActivity is launched and cleared in onActivityResult, whatever the result
     * code.
     */
    private boolean mProhibitclick = false;
    private View mDummyView;
    private View mView;
    private LinearLayout mOffLineView;
    /**
     * Page to open after my-area setup; only the link path in shouldOverrideUrl assigns it, so a
     * return from the button path goes on only if an earlier value is still held.
     */
    private String mNextURL;

    public static final String URL_MYAREA = "shufoomyarea";

    private interface Key {
        String SAVE_NEXT_URL = "save_next_url";
    }

    public static FirstTourWebFragment newInstance() {
        return new FirstTourWebFragment();
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.sendUseLocationScreenLog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.first_tour, container, false);
        setupWebView(mView, R.id.firstTourWebViewFrame);

        mOffLineView = (LinearLayout) mView.findViewById(R.id.offLineView);
        mOffLineView.setVisibility(View.GONE);

        mDummyView = mView.findViewById(R.id.dummyView);
        mDummyView.setVisibility(View.GONE);

        mView.findViewById(R.id.firstTourSetMyArea).setOnClickListener(this);

        loadDefaultURL();

        // Restored after loadDefaultURL has already run; the load does not use mNextURL.
        if(savedInstanceState != null){
            mNextURL = savedInstanceState.getString(Key.SAVE_NEXT_URL);
        }

        return mView;
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> urlList) {

        if (url.equals("reload://")) {
            return false;
        }
        // urlList.get(1) is read as the path and get(2) as the query, so these lookups expect at
        // least three entries for any other URL.
        String path = urlList.get(1);
        if (path.equals(URL_MYAREA)) {
            // A second hit while a launch is pending returns false without launching again.
            if (mProhibitclick) {
                return false;
            }
            mProhibitclick = true;
            URL nurl = null;
            String param = urlList.get(2);
            String[] params = param.split("&");
            if(params[0].contains("url")) {
                String[] paramurl = params[0].split("=");
                String nexturl = paramurl[1];
                String currentUrl = webView.getUrl();
                try {
                    nexturl = URLDecoder.decode(nexturl, "UTF-8");
                    nurl = new URL(currentUrl);
                    mNextURL = String.format("%s://%s%s", nurl.getProtocol(), nurl.getHost(), nexturl);
                } catch (MalformedURLException | UnsupportedEncodingException e) {}
            }else {
                // Without a url parameter, the next page is urlList.get(0).
                mNextURL = urlList.get(0);
            }

            PopinfoDao.setUsingPopinfo(getActivity(), true); // 位置情報を使用します

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // The first-run flag is written synchronously with commit before MyAreaActivity
            // starts.
            editor.putBoolean("key_7_2_2_first_running_", false);
            editor.commit();

            // マイエリア設定画面を呼び出す
            callMyAreaActivity();

            return true;
        }
        // Every other link sets mDefaultLoad and returns true, except shufoo/launch, which returns
        // false.
        path = urlList.get(2);
        if (urlList.get(1).equals("shufoo") && path.equals("launch")) {
            return false;
        }
        mDefaultLoad = true;
        return true;
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
    }

    @Override
    void willPageFinished(WebView view, String url) {
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, final JsResult result) {
        return false;
    }

    @Override
    public void loadJSTrack() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Key.SAVE_NEXT_URL, mNextURL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mProhibitclick = false;
        // Geofencing changes only after a successful result that has a next URL, and is left alone
        // when Common.isBefore4_3 is true.
        if(resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mNextURL)) {
            if(!Common.isBefore4_3){
                if(PopinfoDao.getUsingPopinfo(getActivity())) {
                    GeofencingHelper.startGeofencing();
                }else{
                    GeofencingHelper.stopGeofencing();
                }
            }
            Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
            intent.putExtra("Activity", 7);
            intent.putExtra("key_url_", mNextURL);
            this.startActivity(intent);
            // Finishing the host activity means Back from the new screen does not return to the
            // tour.
            Objects.requireNonNull(getActivity()).finish();

        }
    }

    /**
     * マイエリア設定画面を呼び出す
     */
    private void callMyAreaActivity() {
        Intent intent = new Intent(getActivity(), MyAreaActivity.class);
        intent.putExtra("Activity", 8);
        startActivityForResult(intent, 0);
    }



    @Override
    public void loadDefaultURL() {
        // Builds the tour URL from suid, app version and a fixed app_update=false, then adds
        // attribution parameters; the base URL already has a query, so each extra parameter starts
        // with "&".
        CookieHelper.setPntVersion(getActivity());
        Context context = getActivity();

        String suid = Common.getSUID(context);
        String appVer = Common.getAppVer(Objects.requireNonNull(getActivity()));
        String url = String.format(
                "https://www.shufoo.net/contents/appli_shufoo/v10/location/initGroup.html?suid=%s&appVer=%s&app_update=%s",
                suid,
                appVer,
                "false");
        final StringBuilder builder = new StringBuilder(url);
        addAppsFlyerParam(context, builder);
        String loadUrl = builder.toString();
        webView.loadUrl(loadUrl);
    }

    @Override
    public void onClick(View view) {
        // マイエリア設定画面を呼び起こす
        if (mProhibitclick) {
            return;
        }
        // Only the my-area button is handled, and the flag is set before launching so a quick
        // double tap starts one activity. Unlike the link path, this path does not set mNextURL,
        // turn on location use or clear the first-run flag.
        switch (view.getId()) {
            case R.id.firstTourSetMyArea:
            {
                mProhibitclick = true;
                Intent intent = new Intent(getActivity(), MyAreaActivity.class);
                intent.putExtra("Activity", 8);
                startActivityForResult(intent, 0);
                break;
            }
        }
    }

    /**
     * Appends each stored AppsFlyer value only when it is non-empty; for example, af_sub1 "a b"
     * becomes "&af_sub1=a+b". The sub values and pid are URL-encoded as UTF-8, while afid and imid
     * are appended as stored. UTF-8 is a charset every Java platform must support, so the catch
     * branch is not expected to run.
     */
    private void addAppsFlyerParam(Context context, StringBuilder sb) {
        AppsFlyerDao appsFlyerDao = new AppsFlyerDao(context);
        String sub_id_1 = appsFlyerDao.getAfSub("af_sub1");
        String sub_id_2 = appsFlyerDao.getAfSub("af_sub2");
        String sub_id_3 = appsFlyerDao.getAfSub("af_sub3");
        String sub_id_4 = appsFlyerDao.getAfSub("af_sub4");
        String sub_id_5 = appsFlyerDao.getAfSub("af_sub5");
        String pid = appsFlyerDao.getPID();
        String afid = appsFlyerDao.getAFID();
        String imid = appsFlyerDao.getIMID();
        try {
            if (!TextUtils.isEmpty(sub_id_1)) {
                sb.append("&af_sub1=").append(URLEncoder.encode(sub_id_1, "UTF-8"));
            }
            if (!TextUtils.isEmpty(sub_id_2)) {
                sb.append("&af_sub2=").append(URLEncoder.encode(sub_id_2, "UTF-8"));
            }
            if (!TextUtils.isEmpty(sub_id_3)) {
                sb.append("&af_sub3=").append(URLEncoder.encode(sub_id_3, "UTF-8"));
            }
            if (!TextUtils.isEmpty(sub_id_4)) {
                sb.append("&af_sub4=").append(URLEncoder.encode(sub_id_4, "UTF-8"));
            }
            if (!TextUtils.isEmpty(sub_id_5)) {
                sb.append("&af_sub5=").append(URLEncoder.encode(sub_id_5, "UTF-8"));
            }
            if (!TextUtils.isEmpty(pid)) {
                sb.append("&pid=").append(URLEncoder.encode(pid, "UTF-8"));
            }
            if (!TextUtils.isEmpty(afid)) {
                sb.append("&afid=").append(afid);
            }
            if (!TextUtils.isEmpty(imid)) {
                sb.append("&imid=").append(imid);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
