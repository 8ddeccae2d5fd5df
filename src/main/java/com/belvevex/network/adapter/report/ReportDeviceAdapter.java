/*
 * Shows report device rows in two forms chosen by each entity's type. Type 0 shows one model line
 * as the model name followed by the count in parentheses. Any other type shows the serial number
 * and a name shortened for display. The visibility of the model, sn and name views is set in both
 * branches, so a recycled row never keeps views from its previous form. The closing split is shown
 * only under the last row.
 */
package com.belvevex.network.adapter.report;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.report.ReportDeviceEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * devices
 */

public class ReportDeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * The caller's list is stored uncopied and read on every count and bind.
     */
    private List<ReportDeviceEntity> devices = null;

    /**
     * 构造器
     *
     * @param context context
     * @param devices devices
     */
    public ReportDeviceAdapter(Context context, List<ReportDeviceEntity> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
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
        ReportDeviceHolder holder = null;
        //缓存机制
        if (convertView == null) {
            // Views are looked up only when a new row is inflated; recycled rows get their holder
            // back from the tag.
            convertView = inflater.inflate(R.layout.items_report_device, parent, false);
            holder = new ReportDeviceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.items_report_device_name);
            holder.model = (TextView) convertView.findViewById(R.id.items_report_device_model);
            holder.sn = (TextView) convertView.findViewById(R.id.items_report_device_sn);
            holder.thirdSplit = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (ReportDeviceHolder) convertView.getTag();
        }

        //更新数据
        ReportDeviceEntity entity = devices.get(position);
        if ((entity.getType()) == 0) {
            //型号及数量
            holder.model.setVisibility(View.VISIBLE);
            holder.sn.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
            // For example, a model "M1" with count 3 shows as "M1(3)".
            holder.model.setText(entity.getModel() + "(" + entity.getCount() + ")");
        } else {
            //sn及名称
            holder.model.setVisibility(View.GONE);
            holder.sn.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            holder.sn.setText(entity.getSn());
            // A null or empty name shows an empty string, so the recycled view drops any earlier
            // text.
            if (!TextUtils.isEmpty(entity.getName())) {
                String name = entity.getName();
                // Names of more than five characters keep the first two and last two around "...".
                // For example, "Bedroom" (7 chars) becomes "Be...om", while "Hall" or a
                // 5-character name is shown whole.
                if (name.length() > 5) {
                    holder.name.setText(name.substring(0, 2) + "..." + name.substring(name.length() - 2));
                } else {
                    holder.name.setText(name);
                }
            } else {
                holder.name.setText("");
            }
        }

        // getCount() equals the list size here, so only the final device row shows this split.
        holder.thirdSplit.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * ReportDeviceHolder
     */
    static class ReportDeviceHolder {
        TextView model;
        TextView sn;
        TextView name;
        View thirdSplit;
    }
}
