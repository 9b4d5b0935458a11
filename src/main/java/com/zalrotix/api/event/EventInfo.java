package com.zalrotix.api.event;

/**
 * ジオフェンスイベントに関する情報を持つクラスのベースとなるインタフェース
 */
public interface EventInfo {
}
