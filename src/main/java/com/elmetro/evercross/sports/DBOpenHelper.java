/*
 * Creates the SQLite file gps_evercross.db at schema version 1 with a single gpsinfo table, keyed
 * by an autoincrement id, holding one recorded activity per row.
 */
package com.elmetro.evercross.sports;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {


    public DBOpenHelper(Context context) {
        super(context, "gps_evercross.db", null, 1);

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every data column is varchar, so all values are kept as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS gpsinfo (gpsinfoid integer primary key autoincrement, location varchar, timeInterval varchar,distance varchar,time varchar,topspeed varchar,avgspeed varchar)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
