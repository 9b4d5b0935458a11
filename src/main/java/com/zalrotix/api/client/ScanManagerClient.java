/*
 * Declares one call that applies scan settings and reports a boolean outcome through a Task.
 */
package com.zalrotix.api.client;

import com.zalrotix.api.task.Task;

/**
 * センサーのスキャン間隔を設定するクライアントです.
 */
public interface ScanManagerClient {

    Task<Boolean> setSettings(ScanManagerSettings settings);
}
