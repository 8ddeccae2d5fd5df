/*
 * Binds a RecyclerView of VirtualServerEntitiy rules, each mapping an external port range to an
 * internal one on a device; every row shows the device's icon, a name and a port description.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, which inflate
 * items_virtual_server into a VirtualServerViewHolder and fill it. The Context is kept for the
 * string resources used to format ports, and the server list is held by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.VirtualServerEntitiy;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.util.List;

/**
 * 虚拟服务列表适配器
 */

public class VirtualServerAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<VirtualServerEntitiy> servers;
    private Context context;

    public VirtualServerAdapter(Context context, List<VirtualServerEntitiy> deviceList) {
        inflater = LayoutInflater.from(context);
        this.servers = deviceList;
        this.context = context;
    }

    public VirtualServerViewHolder createHolder(
            ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.items_virtual_server, viewGroup, false);

        return new VirtualServerViewHolder(view);
    }

    public void bindHolder(VirtualServerViewHolder virtualServerViewHolder,
                           final int position) {

        // An empty or all-zero MAC gets the generic hand icon; otherwise the icon is looked up
        // from MAC, system type and the raw host name.
        if (TextUtils.isEmpty(servers.get(position).getDeviceMacaddr()) || "00:00:00:00:00:00".equals(servers.get(position).getDeviceMacaddr())) {
            virtualServerViewHolder.tagView.setBackgroundResource(R.drawable.ic_device_hand);
        } else {
            virtualServerViewHolder.tagView.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(servers.get(position).getDeviceMacaddr(), servers.get(position).getDeviceSystemType(), servers.get(position).getDeviceHostName()));
        }

        // The name falls back from nick name to host name to MAC, skipping each one that is null
        // or empty.
        if (!TextUtils.isEmpty(servers.get(position).getDeviceNickName())) {
            virtualServerViewHolder.titleView.setText(servers.get(position).getDeviceNickName());
        } else if (!TextUtils.isEmpty(servers.get(position).getDeviceHostName())) {
            virtualServerViewHolder.titleView.setText(servers.get(position).getDeviceHostName());
        } else {
            virtualServerViewHolder.titleView.setText(servers.get(position).getDeviceMacaddr());
        }

        // If either the external or the internal range spans more than one port, the four-argument
        // outer_port format receives both starts and ends; external 8000-8010 and internal 80-90
        // give the arguments 8000, 8010, 80, 90.
        if ((servers.get(position).getExternalEndPort() != servers.get(position).getExternalStartPort()) || (servers.get(position).getInternalEndPort() != servers.get(position).getInternalStartPort())) {
            String text = String.format(context.getResources().getString(com.taotronics.router.R.string.outer_port), servers.get(position).getExternalStartPort(), servers.get(position).getExternalEndPort(), servers.get(position).getInternalStartPort(), servers.get(position).getInternalEndPort());
            virtualServerViewHolder.textView.setText(text);
        } else {
            // This branch runs only when both ranges are single ports, so the ends equal the
            // starts; external 8080 and internal 80 fill the two-argument inner_port format with
            // 8080 and 80.
            String text = String.format(context.getResources().getString(com.taotronics.router.R.string.inner_port), servers.get(position).getExternalEndPort(), servers.get(position).getInternalEndPort());
            virtualServerViewHolder.textView.setText(text);
        }

        // Divider rule: top line on row 0, inner line on all rows but the last, bottom line only
        // on the last row.
        virtualServerViewHolder.firstDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);// 在第一行时，显示第一条线
        virtualServerViewHolder.secondDivider.setVisibility(position == servers.size() - 1 ? View.GONE : View.VISIBLE);// 不是在最后一行时，显示第二条线
        virtualServerViewHolder.thirdDivider.setVisibility(position == servers.size() - 1 ? View.VISIBLE : View.GONE);// 在最后一条时显示第三条线
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VirtualServerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class VirtualServerViewHolder extends RecyclerView.ViewHolder {

        ImageView tagView;
        TextView titleView;
        TextView textView;

        View firstDivider; // 第一条横线
        View secondDivider; // 第二条横线
        View thirdDivider; // 第三条横线

        VirtualServerViewHolder(View view) {
            super(view);

            tagView = view.findViewById(R.id.items_virtual_server_tag);
            textView = view.findViewById(R.id.items_virtual_server_text);
            titleView = view.findViewById(R.id.items_virtual_server_title);

            firstDivider = view.findViewById(R.id.items_split1);
            secondDivider = view.findViewById(R.id.items_split2);
            thirdDivider = view.findViewById(R.id.items_split3);
        }
    }
}
