package com.downloader.video.ins.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.downloader.video.ins.models.AdSetting;
import com.downloader.video.ins.models.Setting;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Java, so that callers may use both the property form (helper.setting) and the method form
 * (helper.getSetting()). Objects are stored as JSON; each get returns a fresh copy, so a change
 * is kept only once it is set again.
 */
public class SharedPrefHelper {

    private static final String PREFERENCES_NAME = "downloader_preferences";
    private static final String KEY_SETTING = "setting";
    private static final String KEY_AD_SETTING = "ad_setting";
    private static final String KEY_CURRENT_TAB_ID = "current_tab_id";
    private static final String KEY_APP_OPEN_COUNT = "app_open_count";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_PRIVATE_FOLDER_PASSCODE = "private_folder_passcode";
    private static final String KEY_POSITION = "position";
    private static final String KEY_QUEUE = "queue";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SharedPrefHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Setting getSetting() {
        return gson.fromJson(preferences.getString(KEY_SETTING, "{}"), Setting.class);
    }

    public void setSetting(Setting setting) {
        preferences.edit().putString(KEY_SETTING, gson.toJson(setting)).apply();
    }

    /**
     * Until one is stored, this returns an AdSetting whose data is null (Gson fills no field from
     * "{}").
     */
    public AdSetting getAdSetting() {
        return gson.fromJson(preferences.getString(KEY_AD_SETTING, "{}"), AdSetting.class);
    }

    public void setAdSetting(AdSetting adSetting) {
        preferences.edit().putString(KEY_AD_SETTING, gson.toJson(adSetting)).apply();
    }

    /**
     * -1 when no tab is current.
     */
    public int getCurrentTabId() {
        return preferences.getInt(KEY_CURRENT_TAB_ID, -1);
    }

    public void setCurrentTabId(int currentTabId) {
        preferences.edit().putInt(KEY_CURRENT_TAB_ID, currentTabId).apply();
    }

    public int getAppOpenCount() {
        return preferences.getInt(KEY_APP_OPEN_COUNT, 0);
    }

    public void setAppOpenCount(int appOpenCount) {
        preferences.edit().putInt(KEY_APP_OPEN_COUNT, appOpenCount).apply();
    }

    public boolean isFirstRun() {
        return preferences.getBoolean(KEY_FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(KEY_FIRST_RUN, firstRun).apply();
    }

    /**
     * "no_passcode" when none is set.
     */
    public String getPrivateFolderPasscode() {
        return preferences.getString(KEY_PRIVATE_FOLDER_PASSCODE, "no_passcode");
    }

    public void setPrivateFolderPasscode(String privateFolderPasscode) {
        preferences.edit().putString(KEY_PRIVATE_FOLDER_PASSCODE, privateFolderPasscode).apply();
    }

    /**
     * The index in the queue where the player starts.
     */
    public int getPosition() {
        return preferences.getInt(KEY_POSITION, 0);
    }

    public void setPosition(int position) {
        preferences.edit().putInt(KEY_POSITION, position).apply();
    }

    /**
     * The paths the player plays, in order.
     */
    public List<String> getQueue() {
        return gson.fromJson(preferences.getString(KEY_QUEUE, "[]"),
                new TypeToken<List<String>>() {}.getType());
    }

    public void setQueue(List<String> queue) {
        preferences.edit().putString(KEY_QUEUE, gson.toJson(queue)).apply();
    }
}
