/*
 * Keeps log entries as lines of one file in the app's files directory. append and removeFirst each
 * read the whole file, change the list and rewrite it under the instance lock, so entries are
 * added at the end and removed from the front in order. The count cap is read from SettingsStore
 * on each append, and I/O errors are ignored.
 */
package com.zalrotix.internal.log;

import android.content.Context;

import com.zalrotix.api.internal.settings.SettingsStore;
import com.zalrotix.api.internal.util.PreferencesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's log store: one JSON entry a line in a file of the app, kept to the set maximum count
 * (oldest dropped first). Geofence events and startup entries go here; LogSender uploads them.
 */
public final class EventLogger {

    private static final String FILE_NAME = "com.zalrotix.log";
    private static EventLogger instance;

    private final Context context;
    private final File file;

    private EventLogger(final Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized EventLogger getInstance(final Context context) {
        // A new instance is made only when the given context's files directory differs from the
        // current file's directory.
        if (instance == null || !instance.file.getParentFile().equals(context.getFilesDir())) {
            // The application context is kept so the shared instance does not hold a shorter-lived
            // context.
            instance = new EventLogger(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the id of this device for the logs: the SDK's client id
     */
    public String getDeviceId() {
        return new PreferencesHelper(context, "com.zalrotix.preferences").getString("client_id");
    }

    public void logEvent(final GeofenceEvent event) {
        append(event.toJson());
    }

    public synchronized void append(final JSONObject entry) {
        final List<String> lines = readAll();
        lines.add(entry.toString());
        // A max of zero or less means no cap.
        final long max = SettingsStore.getInstance(context).getMaxLogCount();
        // Keeps the newest max lines; for example, with 5 lines and max 3, subList(2, 5) drops the
        // two oldest.
        write(max > 0 && lines.size() > max ? lines.subList((int) (lines.size() - max), lines.size()) : lines);
    }

    public synchronized List<String> readAll() {
        final List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so the newline written after the last entry never
                // becomes an empty entry.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (final IOException ignore) {
        }
        return lines;
    }

    /**
     * Drops the first count entries (those that were sent).
     */
    public synchronized void removeFirst(final int count) {
        final List<String> lines = readAll();
        // Math.min keeps subList in range: a count above the size removes everything, and 0 keeps
        // everything.
        write(lines.subList(Math.min(count, lines.size()), lines.size()));
    }

    private void write(final List<String> lines) {
        // FileOutputStream truncates the file, so the whole list is rewritten each time; every
        // caller holds the instance lock.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (final String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (final IOException ignore) {
        }
    }
}
