package com.zalrotix.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.internal.log.LogSender;

import java.util.concurrent.ExecutorService;

/**
 * Sends the stored logs on the given executor and hands the result to onPostExecute on the main
 * thread.
 */
class SendLogTask {

    protected void onPostExecute(final Boolean result) {
    }

    void executeOnExecutor(final ExecutorService executor, final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean result = LogSender.send(context);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
