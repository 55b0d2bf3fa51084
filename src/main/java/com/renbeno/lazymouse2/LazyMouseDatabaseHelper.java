package com.renbeno.lazymouse2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved PCs, table DEVICE. SCREEN_SIZE and SCREEN_DPI hold "WxH" as Device.LazyPoint writes
 * and reads it, SECURITY_OPTION one of Device's OPEN, PIN_CODE and ASK_BEFORE_CONNECT.
 */
public class LazyMouseDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lazy_mouse.db";
    private static final int DATABASE_VERSION = 1;

    public static final String[] ALL_COLUMNS = {"_id", "HOST_NAME", "IP", "SCREEN_SIZE", "WALLPAPER_PATH",
            "SCREEN_DPI", "SERVER_VERSION", "MIN_ANDROID_VERSION", "SECURITY_OPTION"};

    public LazyMouseDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE DEVICE (_id INTEGER PRIMARY KEY AUTOINCREMENT, HOST_NAME TEXT, IP TEXT, "
                + "SCREEN_SIZE TEXT, WALLPAPER_PATH TEXT, SCREEN_DPI TEXT, SERVER_VERSION TEXT, "
                + "MIN_ANDROID_VERSION TEXT, SECURITY_OPTION INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists
    }
}
