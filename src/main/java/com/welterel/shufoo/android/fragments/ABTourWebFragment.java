/*
 * Shows a tutorial page from the URL passed in the launching intent and intercepts links clicked
 * inside it. shouldOverrideUrl picks out shufoo/launch links and hands their page segment to
 * findShufooLaunch. That method may open a favourite-shop chooser, go home with the settings root,
 * pop back, or record the nearby-notification choice and clear a first-run preference. When that
 * choice asks for it, CheckSettingsLogic runs, and its end callback moves to the home screen.
 * onCreateView builds the settings logic and the Bluetooth permission handler, and activity and
 * permission results are forwarded to them.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.logic.CheckSettingsLogic;
import com.welterel.shufoo.android.permissions.BluetoothPermissionHandler;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.util.ArrayList;

/**
 * ABテスト用チュートリアルWebFragment
 */
public class ABTourWebFragment extends ShufooBaseWebFragment implements CheckSettingsLogic.CheckSettingsLogicCallBack {
    /**
     * Created in onCreateView and shared with mCheckSettingsLogic; it is null until the view has
     * been created.
     */
    private BluetoothPermissionHandler<ShufooBaseFragment> mBluetoothPermissionHandler;
    private CheckSettingsLogic mCheckSettingsLogic;

    /**
     * ヘッダの表示設定をする
     */
    @Override
    public void setupAppBar(AppBarHandler appBar) {
        super.setupAppBar(appBar);
        if (null == appBar)
            return;

        // The tutorial is shown without any header.
        appBar.setupNoHeader();
    }

    @Override
    protected void setHierarchy(){
        hierarchy = "first_";
    }

    /**
     * ViewCreated時の処理
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return 利用するView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初期化
        mPageName = "ツアー";

        // inflateと同時にWebViewを取得し、基本設定実施
        View v = inflater.inflate(R.layout.first_tour, container, false);
        // The same frame id later serves as the container into which the favourite-shop chooser is
        // added.
        setupWebView(v, R.id.firstTourWebViewFrame);

        // 初期設定
        mBluetoothPermissionHandler = new BluetoothPermissionHandler<>(this);
        // Built before loadDefaultURL so that links from the first page can already call start().
        mCheckSettingsLogic = new CheckSettingsLogic(getChildFragmentManager(), getActivity(), this, mBluetoothPermissionHandler);

        // デフォルト読み込み
        loadDefaultURL();
        
        return v;
    }

    /**
     * js:Shufoo.launch時の挙動
     *
     * @param page page=から始まる文字列
     */
    private boolean findShufooLaunch(String url, String page) {

        // Only "page=lpfavsearch" returns here, with true, after committing the chooser over the
        // web frame. The setting and notificationpermission branches fall through, so a return
        // value is still computed after they navigate.
        if (page.startsWith("page=lpfavsearch")) {
            // 初回よく行くお店選択画面起動
            ChooseFavShopFragment frag = ChooseFavShopFragment.newInstance(1);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.firstTourWebViewFrame, frag, frag.getClass().getName());
            transaction.commit();
            return true;
        } else if (page.startsWith("page=setting")) {
            // 設定画面をルートにしてホームへ
            ((BaseFragmentActivity) getActivity()).goHomeWithSettingRoot();
        } else if (page.startsWith("page=notificationpermission")) {
            // 前の画面に戻る
            getFragmentManager().popBackStack();
        }

        Context context = getActivity();
        // On older releases the first-run flag is cleared for every page that reaches here and
        // false is returned, so the postmyarea handling below never runs.
        if (Common.isBefore4_3) {
            // Android4.3より前は初回フラグOFFのみ
            offFirstRunFlag(context);
            return false;
        }

        boolean checkSettings = false;
        // A page is consumed only if it starts with "page=postmyarea" and contains "check=".
        // check=1 enables Popinfo and runs the settings check, and check=0 disables it and goes
        // straight home. Any other value, e.g. "check=2", leaves the stored setting unchanged but
        // still runs the check.
        if (page.startsWith("page=postmyarea")) {
            if(page.contains("check=")) {
                if (page.contains("check=1")) {
                    PopinfoDao.setUsingPopinfo(context, true);
                    checkSettings = true;
                } else if (page.contains("check=0")) {
                    PopinfoDao.setUsingPopinfo(context, false);
                } else {
                    checkSettings = true;
                }
                offFirstRunFlag(context);
                // The isBefore4_3 part is always true here, because older releases already
                // returned above.
                if (checkSettings && !Common.isBefore4_3) {
                    // 周辺開局ON。設定確認
                    mCheckSettingsLogic.start();
                } else {
                    callHomeFromABTourWeb();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * offFirstRunFlag 初回フラグoff
     */
    private void offFirstRunFlag(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes the false value asynchronously, so the call does not wait for storage.
        sp.edit().putBoolean("key_7_2_2_first_running_", false).apply();
    }

    /**
     * URL読み込み時の処理
     * @param view WebView
     * @param urlString URL
     * @param segments 分解された文字列
     * @return 処理した場合はtrue
     */
    @Override
    boolean shouldOverrideUrl(WebView view, String urlString, ArrayList<String> segments) {
        // Indices 1 and 2 are read without a size check, and index 4 only for shufoo/launch links;
        // a URL split into too few segments throws.
        String segment01 = segments.get(1);
        String segment02 = segments.get(2);
        if (segment01.equals("shufoo") && segment02.equals("launch")) {
            String page = segments.get(4);
            if(findShufooLaunch(urlString, page)){
                return true;
            }
        }
        // Reached when a launch link was not consumed or the link had another form. Any host
        // containing ".shufoo.net" sets mDefaultLoad and cancels the navigation.
        String urlHost = Common.getHostIfPossible(urlString);
        if (urlHost.contains(".shufoo.net")) {
            // URL先が「.shufoo.net」の場合、デフォルトのURLを読み込む
            mDefaultLoad = true;
            return true;
        }
        return false;
    }

    /**
     * JSトラック
     */
    @Override
    public void loadJSTrack() {
    }

    /**
     * jsアラート表示時の処理
     * @param view       passing WebView
     * @param urlString  URL
     * @param message    アラート表示部分の文字列
     * @param obj        JsResult
     * @return 常にfalse
     */
    @Override
    boolean willJsAlert(WebView view, String urlString, String message, JsResult obj) {
        // Returning false leaves the alert to the default handling.
        return false;
    }

    /**
     * ページ読み込み開始時処理
     * @param view PassingView
     * @param url  url
     * @param favicon Bitmap
     */
    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /**
     * ページ読み込み完了時処理
     * @param view PassingView
     * @param url  url
     */
    @Override
    void willPageFinished(WebView view, String url) {
    }

    /**
     * タイトル読み込み時処理
     * @param view WebView
     * @param title String タイトル
     */
    @Override
    void willReceivedTitle(WebView view, String title) {
    }


    /**
     * デフォルトURLの呼び出し
     */
    @Override
    public void loadDefaultURL() {
        // 起動インテントで渡されたURLを読み込む
        Intent callIntent = getActivity().getIntent();
        // The URL comes from the "key_url_" extra and is passed to loadUrl without a null check.
        String urlText = callIntent.getStringExtra("key_url_");
        webView.loadUrl(urlText);
    }

    @Override
    public void callTerminalSettings(Intent intent, int requestCode) {
        // Started from this fragment so that the result comes back to onActivityResult below.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Invoked by CheckSettingsLogic when it finishes, so every settings check ends on the home
     * screen.
     */
    @Override
    public void checkSettingsLogicDidEnd() {
    // 設定確認終了後のホーム画面への遷移
        callHomeFromABTourWeb();
    }


    /**
     * ABテスト用ホーム画面へ
     */
    private void callHomeFromABTourWeb() {
        // The cast requires the host activity to be a BaseFragmentActivity.
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        activity.goHomeFromABTourWeb();
    }

    /**
     * 店舗情報画面へ
     *
     * @param shopId 表示させるショップID
     */
    private void callShopInfoFromABTourWeb(String shopId) {
        // shopId is passed on unchanged to the host activity.
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        activity.goShopInfoFromABTourWeb(shopId);
    }

    // -------------------------------------------------------------------------
    // コールバック
    // -------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets CheckSettingsLogic match the request code it started through callTerminalSettings.
        mCheckSettingsLogic.checkRequestCode(requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler receives every permission result after super and decides itself which
        // request codes belong to it.
        mBluetoothPermissionHandler.permissionResult(requestCode, permissions, grantResults);
    }
}
