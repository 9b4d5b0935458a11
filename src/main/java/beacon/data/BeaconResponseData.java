/*
 * Carries one immutable set of settings: a nullable Long device id and 28 int, long and double
 * values, all fixed by the single constructor. equals, hashCode and toString treat every field as
 * part of the value, so two instances built from the same arguments compare equal. hashCode and
 * toString also carry fixed zero entries for settings that have no field in this class, placed at
 * matching positions in both.
 */
package beacon.data;

import hashing.WorkResults;

import java.util.Objects;

import util.StringBuilderExt;

public final class BeaconResponseData {

    /**
     * The only reference-typed field, so the only one that may be null; equals compares it by
     * value, so two separate Long objects both holding 1000 match even though == on them would be
     * false.
     */
    public final Long userDeviceId;

    /**
     * ビーコンセキュリティモード
     */
    public final int enableSecurityMode;

    /**
     * 貸し出しビーコン検知の有効無効
     */
    public final int enableDetectSharedBeacon;

    /**
     * スキャン間隔
     */
    public final int scanInterval;

    /**
     * スキャン時間
     */
    public final int scanDuration;

    /**
     * 規約不同意フラグ
     */
    public final int agreementNotRequired;

    /**
     * Immedia補正値
     */
    public final double correctImm;

    /**
     * Near補正値
     */
    public final double correctNear;

    /**
     * 位置ログ間隔
     */
    public final int locationLogInterval;

    /**
     * 行動ログ無効フラグ
     */
    public final int disableBehaviorLog;

    /**
     * リアルタイムログ送信無効フラグ
     */
    public final int disableRealtimeSendLogs;

    /**
     * 離散ログ間隔
     */
    public final long scanByDistanceInterval;

    /**
     * ステータスリクエスト間隔
     */
    public final int statusInterval;

    /**
     * ジオフェンス間隔
     */
    public final int geoFenceInterval;

    public final int geoFenceDuration;

    /**
     * 最大ログ内容数
     */
    public final int maxNumberOfLogs;

    /**
     * ジオフェンス領域から外に出た時のログを出力させない
     */
    public final int disableLocationOnExitLog;

    /**
     * ビーコンスキャンモード
     */
    public final int bleScanMode;

    /**
     * 位置情報精度
     */
    public final int locationPriority;

    public final long locationIntervalMillis;

    public final long locationFastestIntervalMillis;

    /**
     * ログ送信間隔
     */
    public final long sendLogsInterval;

    /**
     * Unlike the int statusInterval and geoFenceInterval, this interval is a long, so values above
     * 2147483647 fit.
     */
    public final long updateBeaconsInterval;

    /**
     * Kept as a raw int like the flags above; equals compares the exact number, so 1 and 2 count
     * as different even though neither is 0.
     */
    public final int disableUnlistedBeaconInquiries;

    public final long conditionalContentRequestInterval;

    /**
     * An int, while the request interval just above is a long; both are stored unchanged.
     */
    public final int conditionalContentLocationValidPeriod;

    /**
     * デバックモード設定
     */
    public final int enableDebugMode;

    /**
     * 1箇所に対する最低取得範囲
     */
    public final double locationMinUpdateDistanceMeters;

    /**
     * Userピーゲントログ取得フラグ
     */
    public final int recordUseragentFlg;

    /**
     * Takes every field positionally in declaration order; many neighbouring parameters share a
     * type, so swapping two int arguments still compiles and nothing here detects it.
     */
    public BeaconResponseData(
            Long userDeviceId,
            int enableSecurityMode,
            int enableDetectSharedBeacon,
            int scanInterval,
            int scanDuration,
            int agreementNotRequired,
            double correctImm,
            double correctNear,
            int locationLogInterval,
            int disableBehaviorLog,
            int disableRealtimeSendLogs,
            long scanByDistanceInterval,
            int statusInterval,
            int geoFenceInterval,
            int geoFenceDuration,
            int maxNumberOfLogs,
            int disableLocationOnExitLog,
            int bleScanMode,
            int locationPriority,
            long locationIntervalMillis,
            long locationFastestIntervalMillis,
            long sendLogsInterval,
            long updateBeaconsInterval,
            int disableUnlistedBeaconInquiries,
            long conditionalContentRequestInterval,
            int conditionalContentLocationValidPeriod,
            int enableDebugMode,
            double locationMinUpdateDistanceMeters,
            int recordUseragentFlg
    ) {
        // Assigns each argument as given, with no range checks or defaults; a null userDeviceId is
        // stored as null.
        this.userDeviceId = userDeviceId;
        this.enableSecurityMode = enableSecurityMode;
        this.enableDetectSharedBeacon = enableDetectSharedBeacon;
        this.scanInterval = scanInterval;
        this.scanDuration = scanDuration;
        this.agreementNotRequired = agreementNotRequired;
        this.correctImm = correctImm;
        this.correctNear = correctNear;
        this.locationLogInterval = locationLogInterval;
        this.disableBehaviorLog = disableBehaviorLog;
        this.disableRealtimeSendLogs = disableRealtimeSendLogs;
        this.scanByDistanceInterval = scanByDistanceInterval;
        this.statusInterval = statusInterval;
        this.geoFenceInterval = geoFenceInterval;
        this.geoFenceDuration = geoFenceDuration;
        this.maxNumberOfLogs = maxNumberOfLogs;
        this.disableLocationOnExitLog = disableLocationOnExitLog;
        this.bleScanMode = bleScanMode;
        this.locationPriority = locationPriority;
        this.locationIntervalMillis = locationIntervalMillis;
        this.locationFastestIntervalMillis = locationFastestIntervalMillis;
        this.sendLogsInterval = sendLogsInterval;
        this.updateBeaconsInterval = updateBeaconsInterval;
        this.disableUnlistedBeaconInquiries = disableUnlistedBeaconInquiries;
        this.conditionalContentRequestInterval = conditionalContentRequestInterval;
        this.conditionalContentLocationValidPeriod = conditionalContentLocationValidPeriod;
        this.enableDebugMode = enableDebugMode;
        this.locationMinUpdateDistanceMeters = locationMinUpdateDistanceMeters;
        this.recordUseragentFlg = recordUseragentFlg;
    }

    /**
     * Checks identity first, then type, then compares all 29 fields in declaration order, stopping
     * at the first mismatch.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        // A null argument or an object of any other class gives false; the class is final, so no
        // subclass instance can reach the cast.
        if (!(other instanceof BeaconResponseData))
            return false;
        BeaconResponseData resp = (BeaconResponseData) other;
        // Two null userDeviceIds are equal. Doubles are compared with
        // Double.equals, so NaN equals NaN and 0.0 differs from -0.0.
        return Objects.equals(this.userDeviceId, resp.userDeviceId) && this.enableSecurityMode == resp.enableSecurityMode
                && this.enableDetectSharedBeacon == resp.enableDetectSharedBeacon
                && this.scanInterval == resp.scanInterval && this.scanDuration == resp.scanDuration
                && this.agreementNotRequired == resp.agreementNotRequired
                && Double.valueOf(this.correctImm).equals(
                Double.valueOf(resp.correctImm)) && Double.valueOf(
                this.correctNear).equals(Double.valueOf(resp.correctNear))
                && this.locationLogInterval == resp.locationLogInterval
                && this.disableBehaviorLog == resp.disableBehaviorLog
                && this.disableRealtimeSendLogs == resp.disableRealtimeSendLogs && this.scanByDistanceInterval == resp.scanByDistanceInterval && this.statusInterval == resp.statusInterval
                && this.geoFenceInterval == resp.geoFenceInterval
                && this.geoFenceDuration == resp.geoFenceDuration && 0d == 0d
                && this.maxNumberOfLogs == resp.maxNumberOfLogs
                && this.disableLocationOnExitLog == resp.disableLocationOnExitLog
                && this.bleScanMode == resp.bleScanMode && this.locationPriority == resp.locationPriority
                && this.locationIntervalMillis == resp.locationIntervalMillis
                && this.locationFastestIntervalMillis == resp.locationFastestIntervalMillis
                && this.sendLogsInterval == resp.sendLogsInterval
                && this.updateBeaconsInterval == resp.updateBeaconsInterval
                && this.disableUnlistedBeaconInquiries == resp.disableUnlistedBeaconInquiries
                && this.conditionalContentRequestInterval == resp.conditionalContentRequestInterval
                && this.conditionalContentLocationValidPeriod == resp.conditionalContentLocationValidPeriod
                && this.enableDebugMode == resp.enableDebugMode
                && Double.valueOf(this.locationMinUpdateDistanceMeters).equals(
                Double.valueOf(resp.locationMinUpdateDistanceMeters))
                && this.recordUseragentFlg == resp.recordUseragentFlg;
    }

    /**
     * Feeds every field into a running hash in declaration order, ints through hashInt, longs
     * through hashLong and doubles through hashDouble, with constant slots mixed in between, so
     * the same arguments always give the same sequence of inputs.
     */
    @Override
    public final int hashCode() {
        // A null userDeviceId contributes 0.
        int hash = Objects.hashCode(userDeviceId) * 31;
        // The seed is the id's hash times 31; for userDeviceId 5 that is Long.hashCode(5) * 31 =
        // 155.
        hash = WorkResults.hashInt(enableSecurityMode, hash, 31);
        hash = WorkResults.hashInt(enableDetectSharedBeacon, hash, 31);
        hash = WorkResults.hashInt(scanInterval, hash, 31);
        hash = WorkResults.hashInt(scanDuration, hash, 31);
        hash = WorkResults.hashInt(agreementNotRequired, hash, 31);
        // The two correction values are doubles, so they go through hashDouble instead of hashInt.
        hash = StringBuilderExt.hashDouble(correctImm, hash, 31);
        hash = StringBuilderExt.hashDouble(correctNear, hash, 31);
        hash = WorkResults.hashInt(locationLogInterval, hash, 31);
        // locationActivityType, locationDistanceFilter, locationDesiredAccuracy, locationPauseLocation
        hash = WorkResults.hashInt(0, hash, 31);
        hash = WorkResults.hashInt(0, hash, 31);
        hash = WorkResults.hashInt(0, hash, 31);
        hash = WorkResults.hashInt(0, hash, 31);
        hash = WorkResults.hashInt(disableBehaviorLog, hash, 31);
        // disableBgScanBeacon
        hash = WorkResults.hashInt(0, hash, 31);
        hash = WorkResults.hashInt(disableRealtimeSendLogs, hash, 31);
        hash = WorkResults.hashLong(scanByDistanceInterval, hash, 31);
        hash = WorkResults.hashInt(statusInterval, hash, 31);
        hash = WorkResults.hashInt(geoFenceInterval, hash, 31);
        hash = WorkResults.hashInt(geoFenceDuration, hash, 31);
        // wakeupMode, wakeupRegionRadius
        hash = WorkResults.hashInt(0, hash, 31);
        // This slot is the double 0.0 hashed with hashDouble, unlike the int zero slots, and
        // matches the 0.0 printed for wakeupRegionRadius in toString.
        hash = StringBuilderExt.hashDouble(0.0, hash, 31);
        hash = WorkResults.hashInt(maxNumberOfLogs, hash, 31);
        hash = WorkResults.hashInt(disableLocationOnExitLog, hash, 31);
        hash = WorkResults.hashInt(bleScanMode, hash, 31);
        hash = WorkResults.hashInt(locationPriority, hash, 31);
        hash = WorkResults.hashLong(locationIntervalMillis, hash, 31);
        hash = WorkResults.hashLong(locationFastestIntervalMillis, hash, 31);
        hash = WorkResults.hashLong(sendLogsInterval, hash, 31);
        hash = WorkResults.hashLong(updateBeaconsInterval, hash, 31);
        hash = WorkResults.hashInt(disableUnlistedBeaconInquiries, hash, 31);
        hash = WorkResults.hashLong(conditionalContentRequestInterval, hash, 31);
        hash = WorkResults.hashInt(conditionalContentLocationValidPeriod, hash, 31);
        hash = WorkResults.hashInt(enableDebugMode, hash, 31);
        // The last double field, which like the other doubles goes through hashDouble.
        hash = StringBuilderExt.hashDouble(locationMinUpdateDistanceMeters, hash, 31);
        // The last field is added straight to the running hash without a hashInt step;
        // Integer.hashCode returns the value itself, so recordUseragentFlg 1 adds exactly 1.
        return Integer.hashCode(recordUseragentFlg) + hash;
    }

    /**
     * Builds a single line listing every field as name=value in declaration order, with the absent
     * settings printed as fixed zeros at the same positions hashCode gives them.
     */
    @Override
    public final String toString() {
        // The text starts with ResponseData and labels statusInterval as getStatusInterval, so
        // anything reading it must use those names; wakeupRegionRadius prints as 0.0 because a
        // double constant is appended, and a correctImm of 1.5 prints as 1.5.
        return "ResponseData(userDeviceId=" + userDeviceId + ", enableSecurityMode=" + enableSecurityMode + ", enableDetectSharedBeacon=" + enableDetectSharedBeacon + ", scanInterval=" + scanInterval + ", scanDuration=" + scanDuration + ", agreementNotRequired=" + agreementNotRequired + ", correctImm=" + correctImm + ", correctNear=" + correctNear + ", locationLogInterval=" + locationLogInterval + ", locationActivityType=0, locationDistanceFilter=0, locationDesiredAccuracy=0, locationPauseLocation=0, disableBehaviorLog=" + disableBehaviorLog + ", disableBgScanBeacon=0, disableRealtimeSendLogs=" + disableRealtimeSendLogs + ", scanByDistanceInterval=" + scanByDistanceInterval + ", getStatusInterval=" + statusInterval + ", geoFenceInterval=" + geoFenceInterval + ", geoFenceDuration=" + geoFenceDuration + ", wakeupMode=0, wakeupRegionRadius=" + 0d + ", maxNumberOfLogs=" + maxNumberOfLogs + ", disableLocationOnExitLog=" + disableLocationOnExitLog + ", bleScanMode=" + bleScanMode + ", locationPriority=" + locationPriority + ", locationIntervalMillis=" + locationIntervalMillis + ", locationFastestIntervalMillis=" + locationFastestIntervalMillis + ", sendLogsInterval=" + sendLogsInterval + ", updateBeaconsInterval=" + updateBeaconsInterval + ", disableUnlistedBeaconInquiries=" + disableUnlistedBeaconInquiries + ", conditionalContentRequestInterval=" + conditionalContentRequestInterval + ", conditionalContentLocationValidPeriod=" + conditionalContentLocationValidPeriod + ", enableDebugMode=" + enableDebugMode + ", locationMinUpdateDistanceMeters=" + locationMinUpdateDistanceMeters + ", recordUseragentFlg=" + recordUseragentFlg + ")";
    }
}
