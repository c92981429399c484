/*
 * Polls a forum API in the background for threads newer than the last recorded server time and
 * shows a notification for each of the first few. getLastPollTime supplies the "since" value in
 * epoch seconds. saveLastPollTime stores the response's server_time under the same preference key,
 * so the next run starts where this one ended. Non-200 responses and any exception ask WorkManager
 * to retry; a nonzero API code ends as success without saving.
 */
package com.jy69.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台轮询服务：检查新帖，有则弹通知
 */
public class PollWorker extends Worker {
    private static final String TAG = "PollWorker";
    private static final String API_URL = "https://forum.example/api-new-threads.php?limit=10";
    private static final String PREF_NAME = "poll_prefs";
    private static final String KEY_LAST_TIME = "last_poll_time";
    private static final int MAX_NOTIFICATIONS = 3; // 单次最多弹 3 条

    public PollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "Polling for new threads...");
        try {
            long lastTime = getLastPollTime();
            // API_URL already carries a query string, so "since" is appended with "&".
            String url = API_URL + "&since=" + lastTime;

            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mrp5-Android/1.0");

            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "API returned HTTP " + code);
                conn.disconnect();
                // The stored time is untouched, so the retry asks for the same window.
                return Result.retry();
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }

            JSONObject resp = new JSONObject(sb.toString());
            if (resp.getInt("code") != 0) {
                // Returning here skips saveLastPollTime, so the next run repeats the same "since".
                return Result.success(); // API 返回错误但不重试
            }

            JSONArray list = resp.getJSONArray("list");
            int count = list.length();
            // An empty list also leaves the stored time unchanged.
            if (count == 0) {
                return Result.success();
            }

            Log.d(TAG, "Found " + count + " new threads");

            // 弹通知（最多 MAX_NOTIFICATIONS 条）
            int toShow = Math.min(count, MAX_NOTIFICATIONS);
            // For example, 7 new threads give toShow = 3, so indexes 0 to 2 are shown and the
            // other four are never notified, because the saved time still moves past them.
            for (int i = 0; i < toShow; i++) {
                JSONObject t = list.getJSONObject(i);
                NotificationHelper.showNewThread(
                        getApplicationContext(),
                        t.getInt("tid"),
                        t.getString("subject"),
                        t.getString("forum_name"),
                        t.getString("username")
                );
            }

            // Saved only after the notification loop. If a missing field throws, the catch retries
            // without saving, so threads already shown may be notified again.
            saveLastPollTime(resp.getLong("server_time"));
            return Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Poll failed: " + e.getMessage(), e);
            return Result.retry();
        }
    }

    private long getLastPollTime() {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long t = prefs.getLong(KEY_LAST_TIME, 0);
        // 首次运行：往前推 1 小时
        if (t <= 0) {
            // With no stored time, this looks back 3600 seconds from now, since the API's times
            // are in seconds.
            t = System.currentTimeMillis() / 1000 - 3600;
        }
        return t;
    }

    private void saveLastPollTime(long time) {
        getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_TIME, time)
                .apply();
    }
}
