/*
 * Reads and writes recorded activities in the gpsinfo table through one DBOpenHelper, converting
 * between rows and GPSInfo objects. Writes go through insert and the three delete methods. Reads
 * either build GPSInfo objects or hand back a raw Cursor that the caller must close.
 */
package com.elmetro.evercross.sports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a writable database in the constructor; each method below fetches the helper's handle again,
 * since insert and the deletes by location or time close it.
 */
public class GPSInfoService {
    private DBOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public GPSInfoService(Context context){
        dbOpenHelper = new DBOpenHelper(context);
        db= dbOpenHelper.getWritableDatabase();
    }

    /**
     *
    * 保存
    */

    public void insert(GPSInfo gpsinfo) {
        db = dbOpenHelper.getWritableDatabase();
        //生成ContentValues对象 //key:列名，value:想插入的值
        ContentValues contentValues = new ContentValues();
        // Concatenating with an empty string turns a null field into the text "null" rather than
        // SQL NULL, so every column of the new row is non-null.
        contentValues.put("location", "" + gpsinfo.getLocation());
        contentValues.put("timeInterval", "" + gpsinfo.getTimeInterval());
        contentValues.put("distance", "" + gpsinfo.getDistance());
        contentValues.put("time", "" + gpsinfo.getTime());
        contentValues.put("topspeed", "" + gpsinfo.getTopspeed());
        contentValues.put("avgspeed", "" + gpsinfo.getAvgspeed());
        //调用insert()方法插入数据
        db.insert("gpsinfo", null, contentValues);
        // Closes the shared handle after the insert; the other methods fetch a handle from the
        // helper again before using it.
        db.close();
    }


    /**
     * 删除一条数据
     * @param id
     */
    public void delete(Integer id){
        db = dbOpenHelper.getWritableDatabase();
        // Removes at most one row, since gpsinfoid is the primary key; an id with no matching row
        // changes nothing.
        db.execSQL("delete from gpsinfo where gpsinfoid=?", new Object[]{id});
        //1.原生执行sql语句
    }

    public void delete(GPSInfo gpsinfo){
        db = dbOpenHelper.getWritableDatabase();
        // Deletes every row whose location text equals this object's exactly, so identical tracks
        // go together; a null location matches rows stored as "null".
        db.delete("gpsinfo", "location=?", new String[]{""+gpsinfo.getLocation()});
        db.close();
    }


    public void deleteByTime(GPSInfo gpsinfo) {
        db = dbOpenHelper.getWritableDatabase();

        // Matches on the time column text, removing all rows that share that value.
        db.delete("gpsinfo", "time=?", new String[]{""+gpsinfo.getTime()});
        db.close();
    }

    /**
     * 根据gpsinfoid查询gpsinfo
     * @param id
     */
    public GPSInfo find(Integer id){
        db = dbOpenHelper.getWritableDatabase();
        // A null id becomes the text "null" and matches no row, so the method returns null.
        Cursor cursor = db.rawQuery("select * from gpsinfo where gpsinfoid=?", new String[]{String.valueOf(id)});
        GPSInfo gpsinfo = null;
        //对cursor进行判空 如果有数据返回true 没数据返回false
        if (cursor.moveToFirst()) {
            int gpsinfoid = cursor.getInt(cursor.getColumnIndex("gpsinfoid"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            String timeInterval = cursor.getString(cursor.getColumnIndex("timeInterval"));
            String distance = cursor.getString(cursor.getColumnIndex("distance"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            String topspeed = cursor.getString(cursor.getColumnIndex("topspeed"));
            String avgspeed = cursor.getString(cursor.getColumnIndex("avgspeed"));
            gpsinfo = new GPSInfo(gpsinfoid,location,timeInterval,distance,time,topspeed,avgspeed);
        }
        cursor.close();
        return gpsinfo;
    }

    /**
     * Skips offset rows and returns up to maxResult; with offset 10 and maxResult 10 the query is
     * limit 10,10, giving rows 11 to 20, or an empty list past the end. With no ORDER BY the row
     * order is whatever SQLite returns.
     */
    public List<GPSInfo> getScrollData(int offset, int maxResult) {
        List<GPSInfo> gpsinfos = new ArrayList<GPSInfo>();
        db = dbOpenHelper.getWritableDatabase();
        //为了程序的安全 可以对敏感的字符串进行转义
        Cursor cursor = db
                .rawQuery("select * from gpsinfo limit ?,?",
                        new String[]{String.valueOf(offset),
                                String.valueOf(maxResult)});
        while (cursor.moveToNext()) {
            int gpsinfoid = cursor.getInt(cursor.getColumnIndex("gpsinfoid"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            String timeInterval = cursor.getString(cursor.getColumnIndex("timeInterval"));
            String distance = cursor.getString(cursor.getColumnIndex("distance"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            String topspeed = cursor.getString(cursor.getColumnIndex("topspeed"));
            String avgspeed = cursor.getString(cursor.getColumnIndex("avgspeed"));
            GPSInfo gpsinfo = new GPSInfo(gpsinfoid, location, timeInterval, distance, time,topspeed, avgspeed);
            gpsinfos.add(gpsinfo);
        }
        cursor.close();
        return gpsinfos;
    }

    public Cursor getCursorScrollData(int offset, int maxResult) {
        //为了程序的安全 可以对敏感的字符串进行转义
        db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db
                .rawQuery("select gpsinfoid as _id,location,timeInterval,distance,time,topspeed from gpsinfo limit ?,?",
                        new String[]{String.valueOf(offset),
                                String.valueOf(maxResult)});
        // The cursor stays open over the database; the caller must close it.
        return cursor;
    }

    /**
     * 查询
     */
    public Cursor select() {
        // Reads all rows and columns with no order or limit; showView walks this cursor and closes
        // it.
        db = dbOpenHelper.getReadableDatabase();
        //查询获得游标
        Cursor cursor  = db.query("gpsinfo",null,null,null,null,null,null,null);
        return cursor;
    }
}
