/*
 * Binds a flat list of device entities to rows of the device child-row layout, showing the name,
 * icon, a "new" badge, connection kind and time, and up/down traffic. getView draws each row and
 * reuses a view holder cached on recycled rows. The constructor keeps the list it is given by
 * reference. Live per-device rates can be supplied later through setRateEntities, which redraws
 * the list. Until then, or when a device has no rate entry, a row shows the device's own byte
 * counts. getMacsInRange lets a caller collect the MACs of a span of rows by position.
 */
package com.belvevex.network.adapter.device;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.util.List;

import org.json.JSONArray;

public class DeviceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DeviceEntity> devices;
    /**
     * Optional live-rate entries, matched to devices by MAC in getRates; null until
     * setRateEntities is called.
     */
    private List<DeviceEntity> rateEntities;
    private Context context;

    public DeviceAdapter(Context context, List<DeviceEntity> devices) {
        inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.context = context;
    }


    /**
     * Collects the MACs at positions start through end inclusive, in list order, and stops once
     * past end. For example, start 2 and end 4 on a list of 10 gives the MACs at indexes 2, 3 and
     * 4. A start greater than end, or a start beyond the list, gives an empty array.
     */
    public JSONArray getMacsInRange(int start, int end) {
        JSONArray macs = new JSONArray();
        for (int i = 0; i < devices.size(); i++) {
            if (i >= start && i <= end) {
                macs.put(devices.get(i).getMac());
            }
            if (i > end) {
                break;
            }
        }
        return macs;
    }


    /**
     * Passing a new list, or null to drop live rates, redraws every row so the new figures appear
     * at once.
     */
    public void setRateEntities(List<DeviceEntity> rateEntities) {
        this.rateEntities = rateEntities;
        notifyDataSetChanged();
    }


    /**
     * An empty MAC, no rate list or no matching entry all yield null, so the row falls back to the
     * device's own byte counts. The first entry with an equal MAC wins.
     */
    private long[] getRates(String mac) {
        if (TextUtils.isEmpty(mac) || rateEntities == null) {
            return null;
        }
        for (int i = 0; i < rateEntities.size(); i++) {
            String entityMac = rateEntities.get(i).getMac();
            if (mac.equals(entityMac)) {
                return new long[]{rateEntities.get(i).getUpRate(), rateEntities.get(i).getDownRate()};
            }
        }
        return null;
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
        // The id is the position itself, so it identifies a device only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceChildViewHolder viewHolder;
        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_device_child, parent, false);
            viewHolder = new DeviceChildViewHolder();
            viewHolder.deviceLayout = convertView.findViewById(R.id.items_device_deviceLy);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.items_device_deviceBg);
            viewHolder.newBadge = (ImageView) convertView.findViewById(R.id.items_device_newImg);
            viewHolder.statusLayout = convertView.findViewById(R.id.items_device_statusLy);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.items_device_title);
            viewHolder.inWayView = (TextView) convertView.findViewById(R.id.items_device_inWay);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.items_device_time);
            viewHolder.flowLayout = convertView.findViewById(R.id.items_device_flowLy);
            viewHolder.upView = (TextView) convertView.findViewById(R.id.items_device_upTv);
            viewHolder.downView = (TextView) convertView.findViewById(R.id.items_device_downTv);
            viewHolder.deleteView = (TextView) convertView.findViewById(R.id.delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeviceChildViewHolder) convertView.getTag();
        }

        DeviceEntity entity = devices.get(position);

        // An online status of 1 gives a white row; any other value gives the light grey
        // background.
        viewHolder.deviceLayout.setBackgroundColor(entity.getAliveOnline() == 1 ? Color.WHITE : Color.parseColor("#F5F6F8"));
        viewHolder.titleView.setText(FormatUtils.getDeviceDisplayName(entity));
        viewHolder.iconView.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(entity.getMac(), entity.getSystemType(), FormatUtils.getDecodedHostName(entity)));

        // Group types 1 and 2 never show the new badge; other devices show it when
        // FormatUtils.isWithinThreeDays accepts their creation time.
        if (entity.getGroupType() == 1 || entity.getGroupType() == 2) {
            viewHolder.newBadge.setVisibility(View.GONE);
        } else {
            viewHolder.newBadge.setVisibility(FormatUtils.isWithinThreeDays(entity.getCreateTime()) ? View.VISIBLE : View.GONE);
        }

        // Both areas are always shown in this list, whereas the expandable adapter hides them for
        // group type 1 rows of the same layout.
        viewHolder.statusLayout.setVisibility(View.VISIBLE);
        viewHolder.flowLayout.setVisibility(View.VISIBLE);

        // Offline devices show the offline label with their update time; online ones show the
        // connection kind with their connect time.
        if (entity.getAliveOnline() == 0) {
            viewHolder.inWayView.setText(context.getResources().getString(R.string.offline));
            viewHolder.timeView.setText(FormatUtils.formatTimestampAlt(entity.getUpdateTime(), false));
        } else {

            // Client type 0 maps to link_in3, types 1, 3 and 5 to link_in1, and types 2 and 4 to
            // link_in2. Any other value sets no text, so the view keeps what it showed before.
            if (entity.getClientType() == 0) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in3));

            } else if (entity.getClientType() == 1) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
            } else if (entity.getClientType() == 2) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in2));
            } else if (entity.getClientType() == 3) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
            } else if (entity.getClientType() == 4) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in2));
            } else if (entity.getClientType() == 5) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
            }

            viewHolder.timeView.setText(FormatUtils.formatTimestamp(entity.getConnTime(), false));
        }
        // A rate entry for this MAC replaces the byte counts: index 0 is the up rate and index 1
        // the down rate, both passed through formatSpeedWithUnit.
        long[] rates = getRates(entity.getMac());
        if (rates == null) {
            viewHolder.upView.setText(FormatUtils.formatSpeedWithUnit(entity.getUpBytes()));
            viewHolder.downView.setText(FormatUtils.formatSpeedWithUnit(entity.getDownBytes()));
        } else {
            viewHolder.upView.setText(FormatUtils.formatSpeedWithUnit(rates[0]));
            viewHolder.downView.setText(FormatUtils.formatSpeedWithUnit(rates[1]));
        }

        return convertView;
    }

    /**
     * Row views kept in the row's tag, so findViewById runs once per inflated row.
     */
    static class DeviceChildViewHolder {
        View deviceLayout;
        ImageView iconView;
        ImageView newBadge;
        TextView titleView;
        TextView inWayView;
        TextView timeView;
        TextView upView;
        TextView downView;
        View statusLayout;
        View flowLayout;
        TextView deleteView;

    }

}
