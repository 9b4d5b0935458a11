/*
 * Immutable SDK configuration holding the API key and the log retention count. It is created only
 * through its Builder, which requires a non-empty key and a non-negative count. Both values have
 * package-private getters, which GeofencingSdk reads.
 */
package com.zalrotix.api;

import android.text.TextUtils;

/**
 * SDKの設定クラスです.
 */
public final class GeofencingSdkSettings {

    /**
     * ログの保持件数を無制限にする場合の特殊値です.
     */
    public static final int MAX_LOG_COUNT_UNLIMITED = 0;

    private final String apiKey;

    private final long maxLogCount;

    private GeofencingSdkSettings(final Builder builder) {
        this.apiKey = builder.apiKey;
        this.maxLogCount = builder.maxLogCount;
    }

    String getApiKey() {
        return apiKey;
    }

    long getMaxLogCount() {
        return maxLogCount;
    }

    /**
     * SDKの設定情報を生成するクラスです.
     */
    public static final class Builder {

        private String apiKey = null;

        /**
         * Stays unlimited when setMaxLogCount is never called.
         */
        private long maxLogCount = MAX_LOG_COUNT_UNLIMITED;

        /**
         * このビルダーを元に{@link GeofencingSdkSettings}を構築して返します.
         *
         * @return 生成した{@link GeofencingSdkSettings}
         */
        public GeofencingSdkSettings build() {
            // Catches a builder whose setApiKey was never called, since setApiKey itself already
            // refuses empty keys.
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException(
                        "API key is not set. Set the API key by setApiKey() method.");
            }
            return new GeofencingSdkSettings(this);
        }

        /**
         * APIキーを設定します.
         *
         * @param apiKey API利用時に利用するAPIキー
         */
        public Builder setApiKey(final String apiKey) {
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException(
                        "apiKey must not be null or empty.");
            }
            this.apiKey = apiKey;
            return this;
        }

        /**
         * ログの最大保持件数を設定します.
         *
         * @param maxLogCount 最大保持件数
         */
        public Builder setMaxLogCount(final long maxLogCount) {
            // Zero is allowed and means unlimited; only negative counts throw.
            if (maxLogCount < 0) {
                throw new IllegalArgumentException("maxCount must be a positive number.");
            }

            this.maxLogCount = maxLogCount;
            return this;
        }

    }

}
