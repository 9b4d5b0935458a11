/*
 * Immutable pair of a send interval in milliseconds and a job id, built through the nested
 * Builder. Its build step rejects a missing job id or a non-positive interval, and
 * ScheduledLogSender.start takes the result.
 */
package com.zalrotix.api.util;

public class ScheduledLogSenderSettings {

    private final long sendInterval;
    private final int jobId;

    /**
     * Only the Builder can create an instance, so every instance has passed the checks in build.
     */
    private ScheduledLogSenderSettings(final Builder builder){
        sendInterval = builder.sendInterval;
        jobId = builder.jobId;
    }

    /**
     * ログ送信を行う場合に使用するJobServiceのジョブID
     * @return ログ送信を行う場合に使用するJobServiceのジョブID
     */
    public int getJobId() {
        return jobId;
    }

    /**
     * ログ送信間隔
     * @return ログの送信間隔
     */
    public long getSendInterval() {
        return sendInterval;
    }



    public static final class Builder {

        /**
         * Zero marks the interval as unset, so build throws unless setSendInterval was called
         * first.
         */
        private long sendInterval = 0;
        /**
         * Boxed so that null can mark a job id that was never set. Any int, including 0 or a
         * negative value, is accepted.
         */
        private Integer jobId;

        /**
         * ログの送信間隔を設定します
         * @param sendIntervalInMillis 送信間隔をミリ秒で指定します
         * @return {@link Builder}
         */
        public Builder setSendInterval(long sendIntervalInMillis) {
            // Rejects zero and negatives at once: for example, 0 or -1000 throws, while 60000 is
            // stored.
            if(sendIntervalInMillis <= 0){
                throw new IllegalArgumentException("sendIntervalInMillis must be greater than 0.");
            }

            sendInterval = sendIntervalInMillis;
            return this;
        }

        /**
         * ログ送信を行う場合に使用するJobServiceのジョブIDを指定する
         * @param jobId ジョブID
         * @return {@link Builder}
         */
        public Builder setJobId(int jobId) {
            this.jobId = jobId;
            return this;
        }

        /**
         * 設定を組み立てた {@link ScheduledLogSenderSettings} を返します
         * @return {@link ScheduledLogSenderSettings}
         */
        public ScheduledLogSenderSettings build() {
            // Catches a builder on which setSendInterval was never called, since the field starts
            // at 0.
            if(sendInterval <= 0){
                throw new IllegalArgumentException("sendIntervalInMillis must be greater than 0.");
            }

            // There is no default job id, so it must be set explicitly.
            if (jobId == null) {
                throw new IllegalArgumentException("JobId must be set.");
            }

            return new ScheduledLogSenderSettings(this);
        }

    }

}
