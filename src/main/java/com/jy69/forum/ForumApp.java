/*
 * Gives WorkManager a default Configuration whenever it asks the application for one through
 * Configuration.Provider.
 */
package com.jy69.forum;

import android.app.Application;

import androidx.work.Configuration;

/**
 * 应用入口：WorkManager 在首次使用时按需初始化
 */
public class ForumApp extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
