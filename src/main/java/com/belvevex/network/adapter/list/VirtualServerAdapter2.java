/*
 * Shows devices as rows with an icon, a display name and a MAC, and lets the user pick devices by
 * MAC. A caller flips a row with toggleSelection, which adds or removes that device's MAC in the
 * selection and redraws. getView then shows the check image only on rows whose MAC is selected.
 * The picks are read back in the order they were made, either as a JSON array of {"Mac": ...}
 * objects or as WhiteEntity objects filled from the matching device.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.WhiteEntity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualServerAdapter2 extends BaseAdapter {
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes show after the next
     * redraw.
     */
    private List<DeviceEntity> list;
    private LayoutInflater inflater;
    /**
     * Holds the picked MACs in pick order, with no duplicates, since toggleSelection removes a MAC
     * that is already present instead of adding it again.
     */
    private List<String> selectList;

    public VirtualServerAdapter2(Context context, List<DeviceEntity> groups) {
        inflater = LayoutInflater.from(context);
        list = groups;
        selectList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VirtualServerHolder holder;
        // Views are looked up and cached in a holder only for a new row; a recycled row gets its
        // holder back from the tag, so every visibility below is set on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_virtual_server, parent, false);
            holder = new VirtualServerHolder();
            holder.tagImg = convertView.findViewById(R.id.items_virtual_server_tag);
            holder.checkImg = convertView.findViewById(R.id.items_virtual_server_img);
            holder.expandImg = convertView.findViewById(R.id.items_virtual_server_expandImg);
            holder.titleText = convertView.findViewById(R.id.items_virtual_server_title);
            holder.macText = convertView.findViewById(R.id.items_virtual_server_text);
            holder.split1 = convertView.findViewById(R.id.items_split1);
            holder.split2 = convertView.findViewById(R.id.items_split2);
            holder.split3 = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else {
            holder = (VirtualServerHolder) convertView.getTag();
        }
        holder.titleText.setText(FormatUtils.getDeviceDisplayName(list.get(position)));
        holder.tagImg.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(list.get(position).getMac(), list.get(position).getSystemType(),
                FormatUtils.getDecodedHostName(list.get(position))));
        holder.macText.setText(list.get(position).getMac());
        holder.expandImg.setVisibility(View.GONE);
        // The check comes from the selection, not from the row's position, so it stays correct
        // when rows are recycled or reordered.
        holder.checkImg.setVisibility(selectList.contains(list.get(position).getMac()) ? View.VISIBLE : View.GONE);
        holder.split1.setVisibility(View.GONE);
        // Only the last row hides this divider: with 3 devices, positions 0 and 1 show it and
        // position 2 does not.
        holder.split2.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        holder.split3.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Two devices that share a MAC are toggled together, because the selection holds MACs rather
     * than positions.
     */
    public void toggleSelection(int pos) {
        String mac = list.get(pos).getMac();
        if (selectList.contains(mac)) {
            selectList.remove(mac);
        } else {
            selectList.add(mac);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectList.size();
    }

    /**
     * Gives one object per picked MAC, in pick order; an empty selection gives an empty array.
     */
    public JSONArray getSelectedJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < selectList.size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("Mac", selectList.get(i));
            array.put(obj);
        }
        return array;
    }

    public ArrayList<WhiteEntity> getSelectedWhiteEntities() {
        // This local list hides the field only inside this method; buildWhiteEntity still searches
        // the device list.
        ArrayList<WhiteEntity> list = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            list.add(buildWhiteEntity(selectList.get(i)));
        }
        return list;
    }

    /**
     * Sets the MAC and selected false, then copies the name and type fields from each device with
     * that MAC. If several match, the last one wins; if none matches, only the MAC and the flag
     * are set.
     */
    private WhiteEntity buildWhiteEntity(String mac) {
        WhiteEntity hostEntity = new WhiteEntity();
        hostEntity.setSelected(false);
        hostEntity.setMac(mac);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMac().equals(mac)) {
                hostEntity.setNickName(list.get(i).getNickName());
                hostEntity.setHostName(list.get(i).getHostName());
                hostEntity.setEncodeHostName(list.get(i).getEncodeHostName());
                hostEntity.setSystemType(list.get(i).getSystemType());
            }
        }
        return hostEntity;
    }

    static class VirtualServerHolder {
        ImageView tagImg;
        ImageView checkImg;
        ImageView expandImg;
        TextView titleText;
        TextView macText;
        View split1;
        View split2;
        View split3;
    }
}
