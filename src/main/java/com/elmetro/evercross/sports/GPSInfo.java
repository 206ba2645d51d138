/*
 * Plain holder for one gpsinfo row: each field maps to the table column of the same name, and all
 * but the id are kept as strings exactly as written to and read from the database.
 */
package com.elmetro.evercross.sports;

public class GPSInfo {
    /**
     * Null until a value is given; only the seven-argument constructor or setId fills it in.
     */
    private Integer gpsinfoid;
    private String location; //位置信息（JSON）
    private String timeInterval;  //开始时间
    private String distance;        //距离
    private String time;            //时间
    private String topspeed;        //最高速度
    private String avgspeed;        //平均速度


    /**
     * Builds a record that has not been saved yet, leaving the id null; insert never reads the id,
     * so SQLite assigns it.
     */
    public GPSInfo(String location, String timeInterval, String distance, String time, String topspeed, String avgspeed) {
        this.location = location;
        this.timeInterval = timeInterval;
        this.distance = distance;
        this.time = time;
        this.topspeed = topspeed;
        this.avgspeed = avgspeed;
    }

    public  GPSInfo(){
    }


    /**
     * Used when reading rows back, as find and getScrollData do, so the id matches the stored
     * gpsinfoid.
     */
    public GPSInfo(Integer gpsinfoid, String location, String timeInterval, String distance, String time, String topspeed, String avgspeed){
        this.gpsinfoid = gpsinfoid;
        this.location = location;
        this.timeInterval = timeInterval;
        this.distance = distance;
        this.time = time;
        this.topspeed = topspeed;
        this.avgspeed = avgspeed;
    }

    /**
     * Exposes gpsinfoid under the name id; delete by id and find take this value.
     */
    public Integer getId() {
        return gpsinfoid;
    }

    public void setId(Integer gpsinfoid) {
        this.gpsinfoid = gpsinfoid;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(String timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }


    public String getTopspeed() {
        return topspeed;
    }

    public String getAvgspeed() {
        return avgspeed;
    }

    public void setTopspeed(String topspeed) {
        this.topspeed = topspeed;
    }

    public void setAvgspeed(String avgspeed) {
        this.avgspeed = avgspeed;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "GPSInfo [gpsinfoid=" + gpsinfoid + ", location=" + location + ", timeInterval=" + timeInterval + ", distance=" + distance + ", time=" + time + ", topspeed=" + topspeed + ", avgspeed=" + avgspeed + "]";
    }
}
