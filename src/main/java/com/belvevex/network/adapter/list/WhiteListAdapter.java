/*
 * Backs a RecyclerView of WhiteEntity rows showing device icon, name and MAC, with an edit mode in
 * which tapping a row toggles its selection. The constructor copies the given entries into the
 * adapter's own ArrayList, so adds, removals and sorting here leave the caller's list alone while
 * the entity objects stay shared. setEditMode clears all selections; removeSelected drops the
 * selected rows and returns their MACs as JSON; addMac and addEntities insert entries and re-sort.
 * Each of these changes ends with notifyDataSetChanged, so all visible rows rebind.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.WhiteEntity;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长控制--白名单适配器
 */

public class WhiteListAdapter extends RecyclerView.Adapter {

    private List<WhiteEntity> whiteList;
    private LayoutInflater inflater;
    /**
     * While false, taps do nothing, every background is white and the selection icon is hidden.
     */
    private boolean editMode;

    public WhiteListAdapter(Context context, List<WhiteEntity> list) {
        whiteList = new ArrayList<>();

        editMode = false;

        inflater = LayoutInflater.from(context);
        whiteList.addAll(list);
    }

    public WhiteListViewHolder createHolder(
            ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.items_white_list, viewGroup, false);

        return new WhiteListViewHolder(view);
    }

    public void bindHolder(WhiteListViewHolder whiteListViewHolder,
                           final int position) {

        final WhiteEntity whiteEntity = whiteList.get(position);

        if (editMode) {
            // Only in edit mode does a selected row get the tinted background; the else branch
            // resets recycled rows that an earlier binding may have tinted.
            whiteListViewHolder.rowLayout.setBackgroundColor(whiteEntity.isSelected() ? Color.parseColor("#e9f0fa") : Color.parseColor("#FFFFFF"));// 显示选中状态的背景颜色
        } else {
            whiteListViewHolder.rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));// 还原背景颜色为白色
        }

        // The click reads whiteList at the bound position each time instead of the captured
        // entity; the full notifyDataSetChanged afterwards rebinds every row, so listeners pick up
        // fresh positions after removals.
        whiteListViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editMode) {
                    boolean select = whiteList.get(position).isSelected();

                    whiteList.get(position).setSelected(!select);
                    notifyDataSetChanged();
                }
            }
        });

        // The selection icon's drawable is updated only while it is visible; outside edit mode it
        // is hidden, so its drawable does not matter.
        whiteListViewHolder.editView.setVisibility(editMode ? View.VISIBLE : View.GONE); // 显示选中图标
        if (editMode) {
            whiteListViewHolder.editView.setBackgroundResource(whiteEntity.isSelected() ? R.drawable.act_login_en : R.drawable.act_login_un);
        }
        // Name and icon both handle host names that may be URL-encoded, through resolveName and
        // decodeHostName.
        whiteListViewHolder.nameView.setText(resolveName(whiteEntity.getEncodeHostName(), whiteEntity.getHostName(), whiteEntity.getNickName(), whiteEntity.getMac()));
        whiteListViewHolder.iconView.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(whiteEntity.getMac(), whiteEntity.getSystemType(), decodeHostName(whiteEntity.getEncodeHostName(), whiteEntity.getHostName())));
        whiteListViewHolder.macView.setText(whiteEntity.getMac());

        whiteListViewHolder.firstDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);// 在第一行时，显示第一条线
        whiteListViewHolder.secondDivider.setVisibility(position == whiteList.size() - 1 ? View.GONE : View.VISIBLE);// 不是在最后一行时，显示第二条线
        whiteListViewHolder.thirdDivider.setVisibility(position == whiteList.size() - 1 ? View.VISIBLE : View.GONE);// 在最后一条时显示第三条线
    }

    @Override
    public int getItemCount() {
        return whiteList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((WhiteListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class WhiteListViewHolder extends RecyclerView.ViewHolder {

        View rowLayout;
        View editView;
        ImageView iconView;
        TextView macView;
        TextView nameView;

        View firstDivider; // 第一条横线
        View secondDivider; // 第二条横线
        View thirdDivider; // 第三条横线

        WhiteListViewHolder(View view) {
            super(view);

            rowLayout = view.findViewById(R.id.items_white_list_ly);
            editView = view.findViewById(R.id.items_white_list_edit);
            iconView = view.findViewById(R.id.items_white_list_icon);
            macView = view.findViewById(R.id.items_white_list_mac);
            nameView = view.findViewById(R.id.items_white_list_name);

            firstDivider = view.findViewById(R.id.items_split1);
            secondDivider = view.findViewById(R.id.items_split2);
            thirdDivider = view.findViewById(R.id.items_split3);
        }
    }

    /**
     * Returns the first non-empty of nick name, URL-decoded encoded host name, plain host name,
     * then MAC; e.g. an empty nick name and the encoded name my%20pc give my pc. If decoding
     * throws, the method ends with an empty string instead of trying hostName.
     */
    private String resolveName(String encodeHostName, String hostName, String name, String mac) {
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(encodeHostName)) {
                if (TextUtils.isEmpty(hostName)) {
                    return mac;
                } else {
                    return hostName;
                }
            } else {
                try {
                    return URLDecoder.decode(encodeHostName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return name;
        }
        return "";
    }

    /**
     * Host name handed to the icon lookup: the decoded encoded name when present, otherwise the
     * plain host name, which may be null; a decoding failure yields an empty string.
     */
    private static String decodeHostName(String encodeHostName, String hostName) {
        if (TextUtils.isEmpty(encodeHostName)) {
            return hostName;
        } else {
            try {
                return URLDecoder.decode(encodeHostName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * 获取白名单列表中设备的mac地址
     *
     * @return 返回mac地址
     */
    public ArrayList<String> getMacList() {
        // MACs come out in the current list order, which after addMac or addEntities is the order
        // defined by WhiteEntity's compareTo.
        ArrayList<String> macList = new ArrayList<>();
        for (int i = 0; i < whiteList.size(); i++) {
            macList.add(whiteList.get(i).getMac());
        }
        return macList;
    }

    /**
     * 设置是否为编辑状态
     *
     * @param isEdit true：编辑状态, false：非编辑状态
     */
    public void setEditMode(boolean isEdit) {
        // Selections are cleared both when entering and when leaving edit mode, so removeSelected
        // only sees rows picked since the last switch.
        this.editMode = isEdit;
        for (int i = 0; i < whiteList.size(); i++) {
            whiteList.get(i).setSelected(false);
        }

        notifyDataSetChanged();
    }

    /**
     * 从白名单列表中删除被选中的条目
     *
     * @return 返回要删除的mac地址
     * @throws JSONException 异常
     */
    public JSONArray removeSelected() throws JSONException {
        // The first pass collects the selected MACs as objects under the key Mac, and the second
        // keeps the unselected entries; rows A selected, B, C selected give [{Mac:A},{Mac:C}] and
        // leave the list as [B]. With nothing selected, the array is empty and the list is
        // unchanged.
        JSONArray array = new JSONArray();
        for (int i = 0; i < whiteList.size(); i++) {
            if (whiteList.get(i).isSelected()) {
                JSONObject object = new JSONObject();
                object.put("Mac", whiteList.get(i).getMac());
                array.put(object);
            }
        }

        List<WhiteEntity> tempList = new ArrayList<>();
        for (int i = 0; i < whiteList.size(); i++) {
            if (!whiteList.get(i).isSelected()) {
                tempList.add(whiteList.get(i));
            }
        }

        whiteList.clear();
        whiteList.addAll(tempList);
        notifyDataSetChanged();

        return array;
    }

    public void addMac(String mac) {
        // Empty or already present MACs are ignored, so repeated adds keep one row per MAC.
        if (TextUtils.isEmpty(mac)) return;
        if (containsMac(mac)) return;

        WhiteEntity entity = new WhiteEntity();
        entity.setMac(mac);
        entity.setSelected(false);
        // Only the MAC, the unselected state and system type 1 are set here; no name fields are
        // filled in, so resolveName shows the MAC for this row.
        entity.setSystemType(1);
        whiteList.add(entity);
        // Sorting after each insert keeps the order the same as for entries added through
        // addEntities.
        Collections.sort(whiteList);

        notifyDataSetChanged();
    }

    /**
     * 添加新的条目
     *
     * @param entities 新添加的内容
     */
    public void addEntities(ArrayList<WhiteEntity> entities) {

        // Entries are appended as given, without the containsMac check that addMac uses, and then
        // sorted.
        whiteList.addAll(entities);
        Collections.sort(whiteList);
        LogUtils.error("" + whiteList.size());
        notifyDataSetChanged();
    }

    /**
     * 是否包含该mac地址
     *
     * @param mac 添加的mac地址
     * @return true：包含， false：不包含
     */
    public boolean containsMac(String mac) {
        boolean isContain = false;
        for (int i = 0; i < whiteList.size(); i++) {
            // Exact, case-sensitive string match of each row's MAC against the argument.
            if (whiteList.get(i).getMac().equals(mac)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * 白名单列表中是否有条目是被选中的状态
     *
     * @return true：有， false：无
     */
    public boolean hasSelection() {
        // Stops at the first selected row; an empty list gives false.
        for (int i = 0; i < whiteList.size(); i++) {
            if (whiteList.get(i).isSelected()) {
                return true;
            }
        }
        return false;
    }
}
