/*
 * Fills a list with one row per DeviceEntity in the caller's list, showing a display name, a
 * device icon and the IP, and marking the row whose MAC equals the MAC given to the constructor.
 * getView inflates a row only when no recycled view is offered and stores its child views in a
 * DeviceViewHolder as the view tag, so reuse only rebinds values. The list is kept by reference,
 * so after the caller changes it, notifyDataSetChanged is needed before rows reflect the change.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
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

public class DeviceListAdapter2 extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DeviceEntity> devices;
    /**
     * MAC compared with each row's MAC to decide whether the marker image shows; when null, no row
     * is marked.
     */
    private String mac;

    public DeviceListAdapter2(Context context, List<DeviceEntity> deviceList, String mac) {
        inflater = LayoutInflater.from(context);
        this.devices = deviceList;
        this.mac = mac;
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
    public View getView(final int position, View convertview,
                        final ViewGroup parent) {

        DeviceViewHolder holder;

        // Inflation and view lookups happen only for a fresh row; a recycled row already carries
        // its holder in the tag, so the cast on the else branch relies on every row being created
        // here.
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.items_virtual_server,
                    parent, false);

            holder = new DeviceViewHolder();
            holder.iconView = convertview.findViewById(R.id.items_virtual_server_tag);
            holder.imageView = convertview.findViewById(R.id.items_virtual_server_img);
            holder.expandView = convertview
                    .findViewById(R.id.items_virtual_server_expandImg);
            holder.titleView = convertview
                    .findViewById(R.id.items_virtual_server_title);
            holder.ipView = convertview.findViewById(R.id.items_virtual_server_text);

            holder.firstDivider = convertview.findViewById(R.id.items_split1);// 第一行线条
            holder.secondDivider = convertview.findViewById(R.id.items_split2);
            holder.thirdDivider = convertview.findViewById(R.id.items_split3);

            convertview.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertview.getTag();
        }

        holder.titleView.setText(FormatUtils.getDeviceDisplayName(devices.get(position)));

        // An empty MAC or the all-zero MAC gets the generic hand icon; any other MAC gets an icon
        // chosen from MAC, system type and the decoded host name.
        if (TextUtils.isEmpty(devices.get(position).getMac()) || "00:00:00:00:00:00".equals(devices.get(position).getMac())) {
            holder.iconView.setBackgroundResource(R.drawable.ic_device_hand);
        } else {
            holder.iconView.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(devices.get(position).getMac(), devices.get(position).getSystemType(), FormatUtils.getDecodedHostName(devices.get(position))));
        }

        holder.ipView.setText(devices.get(position).getIp());
        // Rows are reused, so every visibility is set on each bind; the expand arrow of the shared
        // layout is always hidden in this list.
        holder.expandView.setVisibility(View.GONE);
        holder.imageView.setVisibility(mac != null && mac.equals(devices.get(position).getMac()) ? View.VISIBLE : View.GONE);
        // Divider rule: the top line shows only on row 0, the inner line on every row but the
        // last, the bottom line only on the last; with 3 rows, row 0 gets top and inner, row 1
        // inner, row 2 bottom, and a single row gets top and bottom.
        holder.firstDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);// 在第一行时，显示第一条线
        holder.secondDivider.setVisibility(position == devices.size() - 1 ? View.GONE : View.VISIBLE);// 不是在最后一行时，显示第二条线
        holder.thirdDivider.setVisibility(position == devices.size() - 1 ? View.VISIBLE : View.GONE);// 在最后一条时显示第三条线

        return convertview;
    }

    static class DeviceViewHolder {

        TextView titleView;
        View firstDivider; // 第一条横线
        View secondDivider; // 第二条横线
        View thirdDivider; // 第三条横线
        ImageView iconView;
        ImageView imageView;

        ImageView expandView;
        TextView ipView;
    }

}
