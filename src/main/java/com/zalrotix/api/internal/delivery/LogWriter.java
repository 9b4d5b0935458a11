package com.zalrotix.api.internal.delivery;

import android.content.Context;

import com.zalrotix.api.internal.log.StartupLogBuilder;
import com.zalrotix.internal.log.EventLogger;

/**
 * Writes a startup log entry into the SDK's log store, which the log sending uploads.
 */
public final class LogWriter {

    private LogWriter() {
    }

    public static void write(final Context context, final StartupLogBuilder builder) {
        EventLogger.getInstance(context).append(builder.toJson());
    }
}
