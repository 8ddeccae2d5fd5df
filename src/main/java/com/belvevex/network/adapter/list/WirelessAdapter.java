/*
 * Shows wireless networks in a RecyclerView, listing only entries whose create flag is 1 while the
 * backing list keeps all of them. Each visible position is mapped to an index in the full list by
 * toRealIndex, which both binding and getWirelessEntity use. getItemCount and getVisibleCount
 * count the same entries, so the row count and the last-row dividers agree. The mode index passed
 * at construction picks how a row is labelled. All display strings are read from resources once,
 * in the constructor.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevex.network.entity.app.WirelessEntity;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

public class WirelessAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<WirelessEntity> wirelessList;
    //0: show ssid
    //1: show status
    private int index;
    private Context context;
    /**
     * Resource strings cached so that binding a row does no resource lookups.
     */
    private String encryptTextNone, encryptTextTwo, encryptTextThree, enabledText, disabledText, unconfiguredText, configuredText;

    public WirelessAdapter(Context context, List<WirelessEntity> wirelessList, int index) {
        this.context = context;
        this.index = index;
        inflater = LayoutInflater.from(context);
        this.wirelessList = wirelessList;
        encryptTextNone = context.getResources().getString(R.string.fra_app_wireless_choose0);
        encryptTextTwo = context.getResources().getString(R.string.fra_app_wireless_choose2);
        encryptTextThree = context.getResources().getString(R.string.fra_app_wireless_choose3);
        enabledText = context.getResources().getString(R.string.qi_yong);
        disabledText = context.getResources().getString(R.string.fra_app_wireless_split_disable);
        unconfiguredText = context.getResources().getString(R.string.act_node_wireless_status1);
        configuredText = context.getResources().getString(R.string.act_node_wireless_status2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Inflates the same layout for every viewType, so the first-row type from getItemViewType does
     * not change the row's views.
     */
    public WirelessHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.items_wireless, parent, false);
        WirelessHolder holder = new WirelessHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((WirelessHolder) holder, position);
    }

    public void bindHolder(WirelessHolder holder, int position) {
        // The position is translated first, because entries whose create flag is not 1 sit between
        // the visible ones in wirelessList.
        int realPosition = toRealIndex(position);
        WirelessEntity bean = wirelessList.get(realPosition);
        // This local index is the encryption code and hides the mode field, which is read below as
        // this.index. Only codes 0, 2 and 3 set text.
        int index = bean.getEncrypt();
        if (index == 0) {
            holder.encryptText.setText(encryptTextNone);
        } else if (index == 2) {
            holder.encryptText.setText(encryptTextTwo);
        } else if (index == 3) {
            holder.encryptText.setText(encryptTextThree);
        }
        if (this.index == 0) {
            holder.nameText.setText(bean.getSsid());
            holder.vlanText.setVisibility(View.GONE);
            // The text is set only when VLAN is enabled (1) and an id is present (not -1); for
            // example, id 10 gives "VLAN:10". In this mode the view itself stays hidden.
            if (bean.getVlanEnable() == 1 && bean.getVlanid() != -1) {
                holder.vlanText.setText("VLAN:" + bean.getVlanid());
            } else {
                holder.vlanText.setText("");
            }
        } else if (this.index == 1) {
            // A confStatus of 0 reads as configured and any other value as unconfigured; for
            // example, SSID Home with 0 shows "Home(" plus the configured text plus ")".
            if (bean.getConfStatus() == 0) {
                holder.nameText.setText(bean.getSsid() + "(" + configuredText + ")");
            } else {
                holder.nameText.setText(bean.getSsid() + "(" + unconfiguredText + ")");
            }
            // A disable value of 0 means enabled; any other value shows the disabled text.
            if (bean.getDisable() == 0) {
                holder.vlanText.setText(enabledText);
            } else {
                holder.vlanText.setText(disabledText);
            }
        }
        // Only the first row shows the top divider, all rows but the last show the middle one, and
        // only the last shows the bottom one. With a single visible row, split1 and split3 show
        // and split2 is hidden.
        holder.split1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.split2.setVisibility(position == getVisibleCount() - 1 ? View.GONE : View.VISIBLE);
        holder.split3.setVisibility(position == getVisibleCount() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 for the first row, 1 for the rows after it: the list screen's swipe menu creator is given
     * this type and gives a delete menu only to rows after the first.
     */
    @Override
    public int getItemViewType(int position) {
        return position > 0 ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Counts entries whose create flag is 1, rescanning the whole list on every call.
        for (int i = 0; i < wirelessList.size(); i++) {
            if (wirelessList.get(i).getCreate() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the full list, counting entries whose create flag is 1, and returns the full-list
     * index of the entry whose count equals visiblePosition. For example, flags [1,0,1] with
     * position 1 reach count 1 at i=2 and return 2. Past the visible entries, it returns the
     * visible count minus one; with none visible, it returns -1.
     */
    public int toRealIndex(int visiblePosition) {
        int max = wirelessList.size();
        int lastIndex = -1;
        for (int i = 0; i < max; i++) {
            if (wirelessList.get(i).getCreate() == 1) {
                ++lastIndex;
                if (lastIndex == visiblePosition) {
                    return i;
                }
            }
        }
        return lastIndex;
    }

    private int getVisibleCount() {
        int count = 0;
        for (int i = 0; i < wirelessList.size(); i++) {
            if (wirelessList.get(i).getCreate() == 1) {
                count++;
            }
        }
        return count;
    }

    public WirelessEntity getWirelessEntity(int position) {
        return wirelessList.get(toRealIndex(position));
    }

    /**
     * Gathers the SSIDs of the visible entries in list order, then appends each guest SSID only if
     * it is neither null nor empty.
     */
    public ArrayList<String> collectSsids(String guest2g, String guest5g) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < wirelessList.size(); i++) {
            if (wirelessList.get(i).getCreate() == 1) {
                list.add(wirelessList.get(i).getSsid());
            }
        }
        if (!TextUtils.isEmpty(guest2g)) {
            list.add(guest2g);
        }
        if (!TextUtils.isEmpty(guest5g)) {
            list.add(guest5g);
        }
        return list;
    }

    static class WirelessHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView encryptText;
        TextView vlanText;
        View split1;
        View split2;
        View split3;

        WirelessHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.items_wireless_name);
            encryptText = view.findViewById(R.id.items_wireless_encode);
            vlanText = view.findViewById(R.id.items_wireless_vlan);
            split1 = view.findViewById(R.id.items_split1);
            split2 = view.findViewById(R.id.items_split2);
            split3 = view.findViewById(R.id.items_split3);
        }
    }
}
