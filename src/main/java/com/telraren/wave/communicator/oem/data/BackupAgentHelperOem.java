package com.telraren.wave.communicator.oem.data;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;

public class BackupAgentHelperOem extends BackupAgentHelper {

    private static final String TAG = WtcLog.TAG(BackupAgentHelperOem.class);

    // A key to uniquely identify the set of backup data
    private final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate()
    {
        WtcLog.info(TAG, "+onCreate()");
        // The file names must match those the preferences are stored under, such as
        // FILE_NAME_USER in PreferencesOem, or that file drops out of backup and restore.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
                this,
                WavePreferences.FILE_NAME_APP,
                WavePreferences.FILE_NAME_USER,
                WavePreferences.FILE_NAME_USER_CHANNELS
        );

        addHelper(PREFS_BACKUP_KEY, helper);
        WtcLog.info(TAG, "-onCreate()");
    }
}
