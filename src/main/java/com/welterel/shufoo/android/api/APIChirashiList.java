/*
 * Fetches Chirashi records for a list of IDs through a GET in APIBase3 and reports them to an
 * APIChirashiListListener on the main thread. The instance is both listeners of callGETBody. The
 * worker callback parses the JSON on the background thread into mChirashis and invalidChirashiIDs.
 * onResponse runs afterwards on the main thread and reports a network or parse error, or else
 * passes this object as the result. mParseError carries a parse failure from the background thread
 * to onResponse.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.communication.util.JsonUtil;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Chirashi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIChirashiList extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener{

    /**
     * IDs the server reports under invalidIds; each parse appends to this list.
     */
    public ArrayList<String> invalidChirashiIDs = new ArrayList<String>();

    private APIChirashiListListener mListener;
    private Context mContext;
    private ArrayList<Chirashi> mChirashis = new ArrayList<Chirashi>();
    /**
     * Set on the background thread and read in onResponse on the main thread, so it is volatile.
     */
    private volatile Exception mParseError;

    public interface APIChirashiListListener {
        public abstract void endAPIChirashiList(Exception e, APIChirashiList result);
    }

    public APIChirashiList() {
	}

    public final void start(Context context, ArrayList<String> ids, APIChirashiListListener listener) {
        mContext = context;
        mListener = listener;

        String url = buildURL(ids);
        callGETBody(url, this, this);
    }

    // 先頭100件までのIDをカンマ区切りで連結する
    private static final String buildURL(ArrayList<String> ids) {
        StringBuilder builder = new StringBuilder("https://www.flyer-service.example/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=");
        int i = 0;
        for (String id : ids) {
            builder.append(id).append(",");
            i++;
            if(i >= 100)
                break;
        }
        // Removes the trailing comma: for ids ["a", "b"] the loop appends "a,b," and this leaves
        // "a,b".
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @Override
    public void onGotResponseInBackgroundThread(String responce, Exception e) {
        // A network error is posted to the main thread through the Context's looper, and parsing
        // is skipped.
        if(e != null && mListener != null) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleError(e);
                }
            });
            return;
        }

        try {
            // Reset before each parse so that an error from an earlier call is not reported for
            // this one.
            mParseError = null;
            parseJSON(responce);
        }catch(JSONException ex) {
            // A parse error is kept here and reported by onResponse on the main thread.
            mParseError = ex;
        }
    }

    private final void handleError(Exception e) {
        if(mListener != null) {
            mListener.endAPIChirashiList(e, null);
        }
    }

    public final ArrayList<Chirashi> parseJSON(String JSONstring) throws JSONException {

        if (Constants.isDebug) {
            Log.d("JSONParser", JSONstring);
        }

        JSONObject obj = new JSONObject(JSONstring);
        JSONObject data_obj  = obj.getJSONObject(CMN_JKEY_DATA);

        // optJSONObject returns null when invalidIds is absent, and parseInvalids treats that as
        // having no invalid IDs.
        parseInvalids(data_obj.optJSONObject("invalidIds"));

        JSONArray chirashis = data_obj.getJSONObject("chirashis").getJSONArray("chirashi");

        int chirashiIndex = 0;
        for (int i = 0; i < chirashis.length(); i++) {
            // chirashiIndex records each entry's position in the response array, starting at 0.
            parseChirashi(chirashis.getJSONObject(i), chirashiIndex);
            chirashiIndex++;
        }

        return mChirashis;
    }

    private final void parseChirashi(JSONObject obj, int chirashiIndex) throws JSONException {
        Chirashi chirashi = new Chirashi();
        chirashi.chirashiIndex_ = chirashiIndex;
        chirashi.id_ = JsonUtil.getString(obj, "chirashiId");
        chirashi.contentId_ = JsonUtil.getString(obj, "contentId");
        chirashi.title_ = JsonUtil.getString(obj, "title");
        chirashi.publishStartTime_ = JsonUtil.getString(obj, "publishStartTime");
        chirashi.publishEndTime_ = JsonUtil.getString(obj, "publishEndTime");
        chirashi.publishDisplayTime_ = JsonUtil.getString(obj, "publishDisplayTime");
        // The boolean is stored as an int: true becomes 1 and false becomes 0, and newShop below
        // is stored the same way.
        chirashi.timeShowPermit_ = JsonUtil.getBoolean(obj, "timeShowPermit").booleanValue() ? 1 : 0;
        chirashi.thumb_ = JsonUtil.getString(obj, "thumb");
        chirashi.contentURI_ = JsonUtil.getString(obj, "contentURI");
        String ticker = JsonUtil.getString(obj, "ticker");
        // Ticker text maps to a code: "todayLimit" to 1, "todayEnd" to 2, "new" to 3, and any
        // other value, such as "", to 0.
        if(ticker.equals("todayLimit")) {
            chirashi.ticker_ = 1;
        } else if(ticker.equals("todayEnd")) {
            chirashi.ticker_ = 2;
        } else if(ticker.equals("new")) {
            chirashi.ticker_ = 3;
        } else {
            chirashi.ticker_ = 0;
        }
        chirashi.shopId_ = JsonUtil.getString(obj, "shopId");
        chirashi.shopName_ = JsonUtil.getString(obj, "shopName");
        chirashi.categoryId_ = JsonUtil.getString(obj, "categoryId");
        chirashi.newShop_ = JsonUtil.getBoolean(obj, "newShop").booleanValue() ? 1 : 0;
        chirashi.minichira_ = JsonUtil.getInteger(obj, "minichira");
        // The response carries no group, so the ID is set to an empty string.
        chirashi.groupId_ = "";
        mChirashis.add(chirashi);

    }

    private final void parseInvalids(JSONObject obj) throws JSONException {
        if(obj==null) {
            return;
        }

        // 無効IDは配列または単一の文字列で返る
        JSONArray jsonData = obj.optJSONArray("chirashiId");
        // optJSONArray returns null when chirashiId is a single value rather than an array; that
        // value is added unless it is empty.
        if (jsonData == null) {
            String id = JsonUtil.getString(obj, "chirashiId");
            if (TextUtils.isEmpty(id)){
                return;
            }
            invalidChirashiIDs.add(id);
            return;
        }

        int max = jsonData.length();
        for (int i = 0; i < max; ++i) {
            String value = jsonData.getString(i);
            invalidChirashiIDs.add(value);
        }
    }

    @Override
    public void onResponse(String body, Exception e) {
        // A network error is reported before a parse error; the listener gets this object only
        // when neither exists, and by then the worker callback has already filled it.
        if(e!=null) {
            handleError(e);
        } else if(mParseError!=null) {
            handleError(mParseError);
        } else {
            if(mListener!=null) {
                mListener.endAPIChirashiList(null, this);
            }
        }
    }
}
