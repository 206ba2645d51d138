/*
 * Shows a list of recorded activities under sticky headers, one header per calendar date, and lets
 * the user open or delete a record. The constructor scans the list once and stores where each date
 * group starts, and the section-indexer methods answer from that table. getView shows distance and
 * average speed in miles or km, following the stored "Unit" preference. A tap packs the record and
 * its track points into a Bundle and opens the detail screen. A long press opens a dialog that
 * deletes the record by its duration string and reopens the history screen.
 */
package com.elmetro.evercross.sports;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.ChangeToHour;
import com.elmetro.evercross.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sticklistview listview条目适配器
 */
public class MyListViewAdapters extends BaseAdapter implements
        StickyListHeadersAdapter, SectionIndexer {
    private final static String TAG = "MyListViewAdapters";
    private LayoutInflater mInflater;
    /**
     * Activities in display order; date grouping assumes items of the same day are adjacent, since
     * a new group starts wherever the date changes from the previous item.
     */
    private List<ActivitiesInfo.ActivitiesBean> mList;
    private final Context mContext;
    /**
     * Ascending indexes into mList where each date group starts, always beginning with 0 for a
     * non-empty list; rebuilt by the constructor and restore, emptied by clear.
     */
    private int[] mDate_location;
    /**
     * Parallel to mDate_location: the raw timeInterval string of the first item in each group,
     * returned as the section objects.
     */
    private String[] mDate_list;
    /**
     * Distance conversion factor, overwritten on every row bind: 0.6213712 for miles, 1.0 for km.
     */
    private double num = 1;
    private String unit_state; // 公英制选择
    private String time_string;
    private String change;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private JSONArray mLocationArray;
    private JSONObject jsonObject;
    private GPSInfoService gpsinfoService;
    private String myTime;


    public MyListViewAdapters(Context context,
                              List<ActivitiesInfo.ActivitiesBean> list) {//构造函数
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = list;
        // Must run before getDate, which reads mDate_location to pick each group's first item.
        mDate_location = getLocationDate();
        mDate_list = getDate();
        mLocationArray = new JSONArray();
        preferences = MyApplication.preferences;
        editor = preferences.edit();
    }

    /**
     * Builds section labels by looking up the first item of each group, so the result has the same
     * length and order as mDate_location.
     */
    private String[] getDate() {
        String[] date_list = new String[mDate_location.length];
        for (int i = 0; i < mDate_location.length; i++) {
            date_list[i] = mList.get(mDate_location[i]).getTimeInterval();
        }
        return date_list;
    }

    /**
     * Walks the list once, comparing each item's date, with epoch seconds times 1000 as
     * milliseconds, against the current group's date, and records i whenever it changes. For dates
     * A, A, B, B, B, C the result is {0, 2, 5}. Reads element 0 first, so the list must not be
     * empty.
     */
    private int[] getLocationDate() {
        ArrayList<Integer> date_location = new ArrayList<Integer>();

        long date = Long.valueOf(mList.get(0).getTimeInterval());

        String date_string = ChangeToHour.changeTimeToDate(date * 1000);//对应的日期

        date_location.add(0);
        for (int i = 1; i < mList.size(); i++) {
            String date_head_string = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000);
            if (!date_head_string.equals(date_string)) {
                date_string = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000);
                date_location.add(i);
            }
        }
        int[] location_array = new int[date_location.size()];
        for (int i = 0; i < date_location.size(); i++) {
            location_array[i] = date_location.get(i);
        }
        return location_array;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d("listadapter", position + "");
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {//返回position也是所在Listview的位置
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activities_listview_item, parent, false);
            holder.tv_speed = (TextView) convertView.findViewById(R.id.listview_item_speed);
            holder.tv_distance = (TextView) convertView.findViewById(R.id.listview_item_distance);
            holder.listview_item_distance_unit = (TextView) convertView.findViewById(R.id.listview_item_distance_unit);
            holder.tv_time = (TextView) convertView.findViewById(R.id.listview_item_time);
            holder.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Read on every bind, so a unit change shows up the next time rows are drawn.
        unit_state = preferences.getString("Unit", "MPH");

        if (position >= 0) {
            final ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(position);
            String distance_result = activitiesBean.getDistance();
            String speed_result = activitiesBean.getAvgSpeed();
            // Average speed is shown from distance and duration instead, so this parse only
            // requires getAvgSpeed to be numeric.
            float top_speed = (float) (Double.valueOf(speed_result) * 1.0);
            Log.i("MyListViewAdapters", "distance_result=" + distance_result + "----" + speed_result + "----" + activitiesBean.getTime());

            time_string = activitiesBean.getTime();//时间
            if (unit_state.equals("MPH")) {
                num = 0.6213712; //英制
                Double total_distance = Double.valueOf(distance_result);
                holder.tv_distance.setText(String.format("%.2f", total_distance * num));
                holder.listview_item_distance_unit.setText("miles");
                // Speed is distance divided by hours, where time_string is in seconds. For 10 km
                // in 1800 s: 10 / 0.5 = 20, times 0.6213712 gives "12.43" mph; the distance shows
                // as "6.21".
                holder.tv_speed.setText(String.format("%.2f", (Double.valueOf(distance_result) / (Double.valueOf(time_string) / 3600)) * num));

            } else {
                num = 1.00; //公制
                Double total_distance = Double.valueOf(distance_result);
                holder.tv_distance.setText(String.format("%.2f", total_distance * num));
                holder.listview_item_distance_unit.setText("km");
                holder.tv_speed.setText(String.format("%.2f", (Double.valueOf(distance_result) / (Double.valueOf(time_string) / 3600)) * num));
            }

            // Formats the duration in seconds for display; the string must parse as an int here,
            // while the speed math parses it as a double.
            change = ChangeToHour.change(Integer.valueOf(time_string));
            holder.tv_time.setText(change);
            holder.rl_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MyListViewAdapters", "--------------------" + position);
                    switch (v.getId()) {

                        case R.id.rl_item:
                            // Reads the item again at click time using the captured position
                            // rather than the bound object.
                            final ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(position);
                            Intent intent = new Intent();
                            intent.setClass(mContext, MotionRecordActivity.class);
                            // Clears the "inSports" flag in shared preferences before the detail
                            // screen opens.
                            editor.putBoolean("inSports",false);
                            editor.commit();
                            Bundle bundle = new Bundle();
                            bundle.putString("distance",activitiesBean.getDistance());//里程
                            //timeLong为运动时长
                            bundle.putString("timeLong",activitiesBean.getTime());
                            bundle.putString("time",activitiesBean.getTimeInterval());//日期
                            bundle.putString("topSpeed",activitiesBean.getTopSpeed());//最高速度
                            bundle.putString("avgSpeed",activitiesBean.getAvgSpeed());//平均速度
                            List<ActivitiesInfo.ActivitiesBean.LocationBean> location = activitiesBean.getLocation();

                            Log.d("MyListViewAdapters", " location.size()--------------------" + location.size());

                            // Replaced on each click so points from a previously opened record are
                            // not carried over.
                            mLocationArray = new JSONArray();
                            for (int i = 0; i < location.size(); i++) {
                                ActivitiesInfo.ActivitiesBean.LocationBean locationBean = location.get(i);
                                // Each coordinate is stored as a string on the bean and must parse
                                // as a double, or the click throws before the activity starts.
                                double altitude = Double.valueOf(locationBean.getAltitude());
                                double longitude = Double.valueOf(locationBean.getLongitude());
                                double latitude = Double.valueOf(locationBean.getLatitude());

                                jsonObject = changeDataToJson(altitude, longitude, latitude);

                                mLocationArray.put(jsonObject);

                            }
                            // The detail screen receives the track as JSON array text under
                            // "location", not as parcelable objects.
                            String data = changeJsonToData(mLocationArray);
                            bundle.putString("location", data);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);

                            Log.i(TAG,"--------------------click");
                            break;
                        default:
                            break;
                    }
                }
            });
            holder.rl_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_item:
                            final ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(position);
                           // The record's duration string is the key the delete uses; it goes to
                           // deleteByTime through GPSInfo.setTime.
                           myTime = activitiesBean.getTime();
                            Log.i("myTime==",myTime);
                            showDeleteRecord(myTime);
                            break;
                        default:
                            break;
                    }
                    // The long press is consumed, so releasing it does not also open the record.
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Confirms deletion in a themed dialog; only the delete button acts, and touching outside just
     * closes it.
     */
    private void showDeleteRecord(String time) {
        final Dialog dialog = new Dialog(mContext, R.style.dialog_warn);//最后一个参数为加载dialog的样式
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_record, null);

        dialog.setContentView(view);
        dialog.findViewById(R.id.delete_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gpsinfoService = new GPSInfoService(mContext.getApplicationContext());
                GPSInfo gpsInfo = new GPSInfo();
                gpsInfo.setTime(time);
                Log.i("myTime01==",time);
                // Removes stored GPS data whose time matches this duration string, then relaunches
                // HistoryMemoryActivity with CLEAR_TOP so the list is rebuilt from storage instead
                // of being patched in place.
                gpsinfoService.deleteByTime(gpsInfo);
                Intent serverIntent = new Intent(mContext, HistoryMemoryActivity.class);
                serverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(serverIntent);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
        dialog.show();
    }

    /**
     * Hand-builds JSON array text from objects made by changeDataToJson, closing the bracket on
     * the last element. A one-point array gives [{"altitude":12.5,"longitude":…,"latitude":…}],
     * and an empty array gives "[]" through the check after the loop.
     */
    public String changeJsonToData(JSONArray jsonArray) {
        StringBuilder location_s = new StringBuilder();

        location_s.append("[");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String locAltitude = jsonObject.getString("altitude");
                String locLongitude = jsonObject.getString("longitude");
                String locLatitude = jsonObject.getString("latitude");
                // Only the last element appends "]" instead of a comma, which keeps commas out of
                // the end of the array.
                if (i == jsonArray.length() - 1) {
                    location_s.append("{\"altitude\":" + locAltitude + ",\"longitude\":" + locLongitude + ",\"latitude\":" + locLatitude + "}" + "]");

                } else {
                    location_s.append("{\"altitude\":" + locAltitude + ",\"longitude\":" + locLongitude + ",\"latitude\":" + locLatitude + "}" + ",");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray.length() == 0) {
            location_s.append("]");
        }
        return location_s.toString();
    }

    /**
     * Wraps one track point as a JSONObject with numeric values, the keys that changeJsonToData
     * reads back.
     */
    public JSONObject changeDataToJson(double altitude, double longitude, double latitude) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("altitude", altitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public Object[] getSections() {
        // Returns the raw timeInterval strings, not formatted dates, so any fast-scroll label
        // shows that text.
        return mDate_list;
    }

    @Override
    public int getPositionForSection(int section) {
        if (mDate_location.length == 0) {
            return 0;
        }
        if (section >= mDate_location.length) {
            section = mDate_location.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mDate_location[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mDate_location.length; i++) {
            if (position < mDate_location[i]) {
                return i - 1;
            }
        }
        return mDate_location.length - 1;
    }

    /**
     * Swaps in a fresh empty list instead of clearing the caller's list, and empties both section
     * tables together so they stay consistent.
     */
    public void clear() {
        mList = new ArrayList<ActivitiesInfo.ActivitiesBean>();
        mDate_location = new int[0];
        mDate_list = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Recomputes sections from the current mList; it needs a non-empty list because
     * getLocationDate reads element 0.
     */
    public void restore() {
        mDate_location = getLocationDate();
        mDate_list = getDate();
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.activities_listview_head, parent, false);
            holder.tv_week = (TextView) convertView.findViewById(R.id.listview_item_week);
            holder.tv_date = (TextView) convertView.findViewById(R.id.listview_item_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Header text comes from the item at position; the library calls this for the item that
        // starts each header group.
        ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(position);
        String timeInterval = activitiesBean.getTimeInterval();
        String date_result = ChangeToHour.changeTimeToDate(Long.valueOf(timeInterval) * 1000);
        String week_result = ChangeToHour.changeTimeToWeek(Long.valueOf(timeInterval) * 1000);

        holder.tv_week.setText(week_result);
        holder.tv_date.setText(date_result);

        return convertView;
    }

    @Override
    public String getHeaderId(int position) {
        // Items whose timestamps format to the same date string share one header, so this must
        // agree with the grouping in getLocationDate.
        return ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(position).getTimeInterval()) * 1000);
    }

    /**
     * Caches the weekday and date views of a recycled header, stored as the view tag.
     */
    class HeaderViewHolder {
        public TextView tv_week;
        public TextView tv_date;
    }

    /**
     * Caches the row's views so a recycled row skips repeated findViewById calls.
     */
    class ViewHolder {
        public TextView tv_speed;
        public TextView tv_distance;
        public TextView listview_item_distance_unit;
        public TextView tv_time;
        public RelativeLayout rl_item;
    }


}
