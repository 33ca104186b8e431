package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "wipe_logs" deletes the device-state and debug logs. "wipe_logs_custom" deletes the device-state
 * log lines except those whose type is in "logTypesToKeep" (from the data, else the stored
 * setting). "wipe_agent_data", or no message, also clears every queue and every preference file.
 */
public class WipeAgentDataHandler extends PushMessageHandler {

    private static final String TAG = "WipeAgentDataHandler";

    private boolean sendResult = true;

    public WipeAgentDataHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    public void setSendResult(boolean sendResult) {
        this.sendResult = sendResult;
    }

    @Override
    public void run() {
        String type = pushMessage != null ? pushMessage.getType() : PushMessage.WIPE_AGENT_DATA;

        if (PushMessage.WIPE_LOGS_CUSTOM.equals(type)) {
            boolean success = wipeLogsExcept(getLogTypesToKeep());
            if (sendResult) {
                sendResult(ResultJsonHelper.buildResult(success));
            }
            return;
        }

        if (PushMessage.WIPE_LOGS.equals(type)) {
            boolean success = wipeLogs();
            if (sendResult) {
                sendResult(ResultJsonHelper.buildResult(success));
            }
            return;
        }

        // Reported first: afterwards the credentials the result needs are gone.
        if (sendResult) {
            sendResult(ResultJsonHelper.buildResult(true));
        }
        wipeLogs();
        new QueueManager(context).clearQueuesExcept(null);
        new PrefManager(context).clearAllPreferenceFiles();
        LogWriter.reset(context);
    }

    private boolean wipeLogs() {
        DebugLogWriter.getInstance(context).deleteAllLogs();
        try {
            IOUtil ioUtil = new IOUtil();
            File[] files = LogWriter.getInstance(context).getLogDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    ioUtil.deleteRecursively(file);
                }
            }
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG, "Cannot get logs directory at wipeLogs", e);
            return false;
        }
    }

    private Set<String> getLogTypesToKeep() {
        Set<String> types = new HashSet<>();
        JSONObject data = pushMessage.getData();
        try {
            JSONArray array = data != null && data.has("logTypesToKeep")
                    ? data.getJSONArray("logTypesToKeep")
                    : new JSONArray(new PrefManager(context).getLogTypesToKeep());
            for (int i = 0; i < array.length(); i++) {
                types.add(array.getString(i));
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "Cannot read log types to keep", e);
        }
        return types;
    }

    /**
     * Rewrites each device-state log file with only the lines of the kept types.
     */
    private boolean wipeLogsExcept(Set<String> typesToKeep) {
        synchronized (LogWriter.class) {
            try {
                File[] files = LogWriter.getInstance(context).getLogDir().listFiles();
                if (files == null) {
                    return true;
                }
                for (File file : files) {
                    if (file.isFile()) {
                        filterFile(file, typesToKeep);
                    }
                }
                return true;
            } catch (IOException e) {
                AppLogger.error(TAG, "Cannot wipe logs", e);
                return false;
            }
        }
    }

    private void filterFile(File file, Set<String> typesToKeep) throws IOException {
        StringBuilder kept = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lineType;
                try {
                    lineType = new JSONObject(line).optString("type");
                } catch (JSONException e) {
                    lineType = null;
                }
                if (lineType != null && typesToKeep.contains(lineType)) {
                    kept.append(line).append('\n');
                }
            }
        }
        try (Writer writer = new FileWriter(file, false)) {
            writer.write(kept.toString());
        }
    }
}
