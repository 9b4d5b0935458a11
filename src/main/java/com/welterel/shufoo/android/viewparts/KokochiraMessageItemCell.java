/*
 * Binds one delivery-notice entity into a list row showing title, logo, message, date and a
 * progress bar. Child views are looked up once in onFinishInflate, so the row must be inflated
 * before bindView or the other methods run. The logo bitmap is not loaded here; it is handed in
 * through setShopLogoThumb.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * お届け通知の項目
 */
public class KokochiraMessageItemCell extends LinearLayout {

    private TextView mDeliveryTitleTv;

    private ImageView mShopLogoIv;

    private TextView mDeliveryMessageTv;

    private TextView mDeliveryDateTv;

    private ProgressBar mKokoProgress;


    public KokochiraMessageItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDeliveryTitleTv = findViewById(R.id.deliveryTitleTv);
        mShopLogoIv = findViewById(R.id.shopLogoIv);
        mDeliveryMessageTv = findViewById(R.id.deliveryMessageTv);
        mDeliveryDateTv = findViewById(R.id.deliveryDateTv);
        mKokoProgress = findViewById(R.id.kokoProgress);
    }

    /**
     *
     * @param entity メッセージ情報エンティティ
     */
    public void bindView(KokochiraDeliveryInfoEntity entity){

        mDeliveryTitleTv.setText(entity.getShopName());

        // Clearing first keeps a reused row from showing the previous shop's logo; the tag then
        // holds the new logo URL.
        clearShopLogoIv();
        mShopLogoIv.setTag(entity.getShopLogoUrl());

        // Removes every occurrence of the shop name followed by a slash: shop "ABC" with message
        // "ABC/Sale" gives "Sale".
        String msgStr = entity.getDeliveryMessage().replace(entity.getShopName()+ "/","");
        mDeliveryMessageTv.setText(msgStr);


        mDeliveryDateTv.setText(dateFormat(entity.getDeliveryDate()));
        switchProgressBar(false);
    }

    /**
     * Converts a year/month/day hour:minute:second string into the Japanese year, month, day, hour
     * and minute form, dropping the seconds. Text that does not parse is shown unchanged.
     */
    private String dateFormat(String dateStr){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);

        SimpleDateFormat targetSdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分", Locale.JAPANESE);

        try {
            Date d = sdf.parse(dateStr);
            return targetSdf.format(d);
        } catch (ParseException e) {
        }
        return dateStr;
    }

    public void setShopLogoThumb(Bitmap thumb) {
        mShopLogoIv.setImageBitmap(thumb);
    }

    public ImageView getShopLogoIv() {
        return mShopLogoIv;
    }

    /**
     * ショップロゴイメージのクリア処理
     */
    public void clearShopLogoIv() {
        mShopLogoIv.setImageDrawable(null);
        mShopLogoIv.setImageBitmap(null);
    }

    /**
     *  ProgressBarの表示/非表示
     * @param isShow true:表示 false:非表示
     */
    public void switchProgressBar(boolean isShow) {
        // Uses INVISIBLE rather than GONE, so the bar keeps its space and the row does not shift.
        int visibility = (isShow) ? View.VISIBLE : View.INVISIBLE;
        mKokoProgress.setVisibility(visibility);
    }


}
