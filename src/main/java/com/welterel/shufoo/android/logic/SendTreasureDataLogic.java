/*
 * Records metadata impression and click events with the TreasureData SDK. The two public senders
 * build an event map, and sendMeta adds the device SUID, the member ID from MyPageLogic and the
 * source code. It then queues the event in the meta database under a click or impression table and
 * asks the SDK to upload buffered events.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.constants.Constants;
import com.treasuredata.android.TDCallback;
import com.treasuredata.android.TreasureData;

import java.util.HashMap;
import java.util.Map;

public class SendTreasureDataLogic {

	private final static String SEND_CLICK = "click";
	private final static String SEND_IMPRESSION = "impression";
	public static final String IMPRESSION_SOURCE_COUPON = "m1";
	public static final String IMPRESSION_SOURCE_LIST_FAV_COUPON = "09";
	public static final String CLICK_SOURCE_ADD_MEMO = "05";
	public static final String CLICK_SOURCE_SHOW_MEMO = "06";

	public static final String IMPRESSION_SOURCE_DETAIL_MEMO = "15";
	public static final String IMPRESSION_SOURCE_LIST_MEMO = "16";

	public static final String CLICK_SOURCE_LINK_MEMO = "07";


    public interface SendTDCallBack {
        public void onSuccess();
        public void onError(String error, Exception  e);
    }


    public SendTreasureDataLogic(Context context){
        this.mContext = context;
    }

	public void sendTDShowMetaDetail(String brand_id, String source_id, SendTDCallBack tdCallBack) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The brand id goes under the products field for impressions but under shop_id for clicks.
		param.put("products", brand_id);
		sendMeta(mContext, SEND_IMPRESSION, source_id, param, tdCallBack);
	}

	public void sendTDClickMeta(String meta_id, String brand_id, String source_id, String position, SendTDCallBack tdCallBack) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("meta_id", meta_id);
		param.put("shop_id", brand_id);
		param.put("position", position);
		sendMeta(mContext, SEND_CLICK, source_id, param, tdCallBack);
	}


	private void sendMeta(Context context, String cptype, String source_id, final Map<String, Object> param, final SendTDCallBack tdCallback) {

		String suid = Common.getSUID(context);
		// A new MyPageLogic is built on every event to read the member ID.
		String member_id = new MyPageLogic(context).getMemberID();

		param.put("suid", suid);
		param.put("member_id", member_id);
		param.put("source", source_id);

		// The callback reports the outcome of adding the event and forwards it to the optional
		// SendTDCallBack; results are logged only when Constants.isDebug is set.
		TreasureData.sharedInstance().addEventWithCallback("meta", cptype, param,
				new TDCallback(){
			@Override
			public void onSuccess() {
				if(Constants.isDebug){Log.d("shufoo", "onSuccess: TreasureData send OK");}
				if(tdCallback != null){tdCallback.onSuccess();}
			}

			@Override
			public void onError(String message, Exception e) {
				if(Constants.isDebug){Log.d("shufoo", "onError:  TreasureData send NG " + message);}
				if(tdCallback != null){tdCallback.onError(message, e);}
			}
		});

		// Called after every event, so each send also triggers an upload of whatever the SDK has
		// buffered.
		TreasureData.sharedInstance().uploadEvents();
	}


	private final Context mContext;
}
