/*
 * Backs a list view of BLE devices. The scanner feeds addDevice, which skips any address already
 * listed and refreshes the view. getView shows the name, the address and a state marker, and the
 * marker is visible only on the row whose address equals currentDeviceAddress. setContext must be
 * called before the list is drawn, because getView inflates rows and reads strings through it.
 */
package com.elmetro.evercross.bluetoothcore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elmetro.evercross.R;

import java.util.ArrayList;
import java.util.List;

/** The bikes found by the scan; the row of currentDeviceAddress is marked connected. */
public class BleDevicesAdapter extends BaseAdapter {

    /**
     * Public and written by LFBluetootService when a GATT link comes up. Assigning it does not
     * notify the list, so the marker moves on the next redraw.
     */
    public String currentDeviceAddress;
    private Context context;
    private List<BluetoothDevice> devices = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    /** Adds a found device once, by address. */
    public void addDevice(BluetoothDevice device) {
        // A linear scan by address, so a device the scan reports many times still makes one row.
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        notifyDataSetChanged();
    }

    /** Drops every row but the given (connected) devices. */
    public void clearButDevices(List<BluetoothDevice> keep) {
        // The list is emptied and then refilled through addDevice, which also drops duplicates
        // within keep. With an empty keep, every row goes.
        devices.clear();
        for (BluetoothDevice device : keep) {
            addDevice(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public void removeDevice(int position) {
        devices.remove(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated against parent without attaching, so the ListView places the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.ble_devices_adapter, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.ble_device_name);
            holder.address = (TextView) convertView.findViewById(R.id.ble_device_address);
            holder.state = convertView.findViewById(R.id.ble_device_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        // A device that advertises no name shows the unknown-device string instead of empty text.
        holder.name.setText(name == null ? context.getString(R.string.ble_device_unknown) : name);
        holder.address.setText(device.getAddress());
        // Comparing against a null currentDeviceAddress is false, so no row is marked before the
        // first connection.
        holder.state.setVisibility(device.getAddress().equals(currentDeviceAddress) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView address;
        View state;
    }
}
