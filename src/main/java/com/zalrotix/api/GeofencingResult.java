/*
 * Carries a geofencing event kind with its list of EventInfo entries, and unpacks such results
 * from Intents. extractResult first looks for a marshalled GeofencingExceptionParcel extra and
 * throws the exception it holds. Otherwise it decodes the result extra through ParcelSerializer
 * and GeofencingResultParcel. Results also travel as Parcelables: the enum name is written first
 * and the list second, and the Parcel constructor reads them back in the same order.
 */
package com.zalrotix.api;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrotix.api.event.EventInfo;
import com.zalrotix.api.internal.delivery.GeofencingExceptionParcel;
import com.zalrotix.api.internal.delivery.GeofencingResultParcel;
import com.zalrotix.api.internal.util.ParcelSerializer;

import java.util.Collections;
import java.util.List;

/**
 * ジオフェンシングの検出イベント結果を表すクラスです.
 */
public class GeofencingResult implements Parcelable {

    /**
     * ジオフェンシングのイベント種別を表す定義です.
     */
    public static enum EventType {

        /**
         * エリア内への進入を表します.
         */
        ENTER(1),

        /**
         * エリア外への退出を表します.
         */
        EXIT(2),

        /**
         * エリア内に一定時間滞在していることを表します.
         */
        RANGE(3);

        /**
         * Numeric code for the kind, independent of declaration order and of the enum name that
         * parcels carry.
         */
        private final int id;

        private EventType(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static final Creator<GeofencingResult> CREATOR = new Creator<GeofencingResult>() {

        @Override
        public GeofencingResult createFromParcel(final Parcel parcel) {
            return new GeofencingResult(parcel);
        }

        @Override
        public GeofencingResult[] newArray(final int size) {
            return new GeofencingResult[size];
        }

    };

    private final EventType eventType;

    private final List<? extends EventInfo> eventInfoList;

    private GeofencingResult(final Parcel in) {
        // The name comes from writeToParcel; an unknown or null name makes valueOf throw, so
        // sender and receiver need matching enum constants.
        this.eventType = EventType.valueOf(in.readString());
        this.eventInfoList = in.readArrayList(EventInfo.class.getClassLoader());
    }

    private GeofencingResult(
            final EventType eventType,
            final List<? extends EventInfo> eventInfoList) {
        this.eventType = eventType;
        // A null list becomes an immutable empty list, so results built by create never return
        // null from getEventInfoList.
        if (eventInfoList == null) {
            this.eventInfoList = Collections.emptyList();
        } else {
            this.eventInfoList = eventInfoList;
        }

    }

    private static boolean hasException(final Intent intent) {
        return intent != null
                && intent.hasExtra("com.zalrotix.api.EXTRA_GEOFENCING_EXCEPTION");
    }

    /**
     * Returns null when the extra is absent, holds no bytes, or fails to unmarshal or read,
     * because any exception is swallowed; a corrupt error extra therefore falls through to result
     * decoding in extractResult.
     */
    private static GeofencingException extractException(final Intent intent) {
        if (!hasException(intent)) {
            return null;
        }

        final byte[] bytes = intent
                .getByteArrayExtra("com.zalrotix.api.EXTRA_GEOFENCING_EXCEPTION");
        if (bytes != null) {
            try {
                final Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // Rewinds after unmarshall, which leaves the position at the end, so
                // readParcelable starts from the first byte.
                parcel.setDataPosition(0);
                final GeofencingExceptionParcel exParcel = parcel
                        .readParcelable(GeofencingExceptionParcel.class.getClassLoader());
                parcel.recycle();
                return exParcel.getException();

            } catch (final Exception ignore) {
                // ignore
            }
        }

        return null;
    }

    /**
     * 新しい{@link GeofencingResult}インスタンスを生成します.
     *
     * @param eventType イベント種別
     * @param eventInfoList イベント内容のリスト
     * @return 生成したインスタンス
     */
    public static GeofencingResult create(
            final EventType eventType,
            final List<? extends EventInfo> eventInfoList) {
        if (eventType == null) {
            throw new IllegalArgumentException("type must not be null.");
        }
        return new GeofencingResult(eventType, eventInfoList);
    }

    /**
     * PendingIntentから{@link GeofencingResult}を抽出します.
     *
     * @param intent ジオフェンシング結果を格納しているインテント
     * @return 抽出した{@link GeofencingResult}
     * @throws GeofencingException 提供されたインテントからエラー情報が含まれている場合
     */
    public static GeofencingResult extractResult(final Intent intent)
            throws GeofencingException {
        // An error extra wins over a result extra when both are present.
        final GeofencingException exception = extractException(intent);
        if (exception != null) {
            throw exception;
        } else if (!hasResult(intent)) {
            return null;
        }

        final byte[] bytes = intent
                .getByteArrayExtra("com.zalrotix.api.EXTRA_GEOFENCING_RESULT");
        if (bytes == null) {
            return null;
        }

        final GeofencingResultParcel resultParcel = (GeofencingResultParcel) ParcelSerializer
                .fromBytes(bytes, GeofencingResultParcel.class.getClassLoader());
        if (resultParcel == null) {
            return null;
        }

        return resultParcel.getResult();
    }

    /**
     * PendingIntentにジオフェンシングの結果を含むかを判定します.
     *
     * @param intent ジオフェンシング結果を格納しているインテント
     * @return 処理結果が含まれる場合{@code true}
     */
    public static boolean hasResult(final Intent intent) {
        return intent != null
                && intent.hasExtra("com.zalrotix.api.EXTRA_GEOFENCING_RESULT");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<? extends EventInfo> getEventInfoList() {
        return eventInfoList;
    }

    /**
     * ジオフェンシングのイベント種別を取得します.
     *
     * @return イベント種別
     */
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        // Prints, for example, "[ENTER] [...]", using the list's own toString.
        return "[" + eventType.name() + "] " + eventInfoList;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the enum by name rather than by id or ordinal; the list elements must be writable
        // by Parcel.writeList.
        dest.writeString(this.eventType.name());
        dest.writeList(this.eventInfoList);
    }

}
