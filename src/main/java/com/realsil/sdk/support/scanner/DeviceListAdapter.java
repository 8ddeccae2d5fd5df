/*
 * Backs a RecyclerView list of Bluetooth scan results split into two sections, each led by a title
 * row. Results whose connectable flag is set go into bondedDevices, and the rest go into
 * availableDevices. setDevices replaces both lists and addOrUpdateDevice merges one result at a
 * time; getItemCount, getItemViewType and getItem then map a flat adapter position onto title rows
 * and list entries. The bonded section and its title appear only when bondedDevices is non-empty,
 * while the available title is always present. Tapping a device row passes that row's ScanResult2
 * to the listener given to the constructor.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.support.SupportResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * {@link RecyclerView.Adapter} for scanned devices
 */
public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the ScanResult2 bound to a tapped device row; the row's click handler calls it only
     * when the listener is non-null.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(ScanResult2 device);
    }

    private final LayoutInflater mLayoutInflater;

    /**
     * 用于展示本地已保存的设备信息
     */
    private List<ScanResult2> bondedDevices = new ArrayList<>();

    /**
     * 用于展示扫描到的设备信息
     */
    private List<ScanResult2> availableDevices = new ArrayList<>();
    private Context mContext;
    /**
     * May be null, in which case taps on device rows are dropped.
     */
    private OnDeviceClickListener clickListener;

    /**
     * The ordinal of each constant is used as the RecyclerView view type, so getItemViewType and
     * onCreateViewHolder must both compare against the same ordinals.
     */
    public enum ItemType {
        /**
         * 分类的标题
         */
        ITEM_TYPE_CATEGORY,
        /**
         * 设备
         */
        ITEM_TYPE_DEVICE,
        /**
         * 空的类型
         */
        ITEM_TYPE_EMPTY,
    }

    /**
     * The context is kept to resolve the section title strings in getItem, and it also builds the
     * inflater used for every row layout.
     */
    public DeviceListAdapter(Context context, OnDeviceClickListener listener) {
        mContext = context;
        clickListener = listener;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Inflates the layout that matches the view type number produced by getItemViewType; a number
     * that matches no ItemType ordinal yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ItemType.ITEM_TYPE_CATEGORY.ordinal()) {
            return new CategoryViewHolder(mLayoutInflater.inflate(SupportResources.Layout.rtksdk_scanner_category, parent,
                    false));
        } else if (viewType == ItemType.ITEM_TYPE_DEVICE.ordinal()) {
            return new DeviceViewHolder(mLayoutInflater.inflate(SupportResources.Layout.rtksdk_scanner_device, parent,
                    false));
        } else if (viewType == ItemType.ITEM_TYPE_EMPTY.ordinal()) {
            return new EmptyViewHolder(mLayoutInflater.inflate(SupportResources.Layout.rtksdk_scanner_empty, parent,
                    false));
        }
        return null;
    }

    /**
     * Category rows show the String that getItem returns for the position, device rows show the
     * ScanResult2 at that position, and empty rows need no data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == ItemType.ITEM_TYPE_CATEGORY.ordinal()) {
            if (position == 0) {
                ((CategoryViewHolder) holder).titleView.setText((String) getItem(position));
            } else {
                ((CategoryViewHolder) holder).titleView.setText((String) getItem(position));
            }
        } else if (holder.getItemViewType() == ItemType.ITEM_TYPE_DEVICE.ordinal()) {
            DeviceViewHolder deviceVH = (DeviceViewHolder) holder;
            ScanResult2 item = (ScanResult2) getItem(position);
            BluetoothDevice device = item.device;
            // Stored on the holder so the click handler reports whichever result the row was bound
            // to last, even after the view is reused for another position.
            deviceVH.device = item;
            String name = device.getName();
            // TextUtils.isEmpty covers both a null name and an empty one, so either case falls
            // back to the unknown-device string.
            if (!TextUtils.isEmpty(name)) {
                deviceVH.nameView.setText(name);
            } else {
                deviceVH.nameView.setText(SupportResources.StringRes.unknown_device);
            }

            deviceVH.addressView.setText(device.getAddress());

            // Rows for connectable results never show a signal icon, whatever their RSSI.
            if (item.connectable) {
                deviceVH.rssiView.setVisibility(View.INVISIBLE);
            } else {
                /**
                 * RSSI=-1000时，表示无法得到其RSSI值
                 */
                if (item.rssi != -1000) {
                    /**
                     * rssi + 127 over a span of 147, scaled to a level of 0~100
                     */
                    int level = (int) (100 * ((float) item.rssi + 127) / 147);
                    // For rssi -60: -60 + 127 = 67, and 100 * 67 / 147 = 45.58, which truncates to
                    // level 45; rssi -127 gives 0 and rssi 20 gives 100.
                    deviceVH.rssiView.setImageLevel(level);
                    deviceVH.rssiView.setVisibility(View.VISIBLE);
                } else {
                    deviceVH.rssiView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (holder.getItemViewType() == ItemType.ITEM_TYPE_EMPTY.ordinal()) {
            //ignore
        }
    }

    /**
     * Counts one title row per shown section plus its entries. With no bonded entries and 3
     * available ones the count is 4; with 2 bonded and 3 available it is (2 + 1) + (3 + 1) = 7.
     */
    @Override
    public int getItemCount() {
        /**
         * 因为设备分成两类，所以加上两个标题
         */
        int itemCount1 = 1;
        int itemCount2 = 2;

        if (bondedDevices != null) {//标题也需要占用一个
            itemCount1 = bondedDevices.size() + 1;
        }

        if (availableDevices != null) {//标题也需要占用一个
            itemCount2 = availableDevices.size() + 1;
        }

        // An itemCount1 of 1 means there are no bonded entries, so the bonded title is left out
        // entirely.
        if (itemCount1 == 1) {
            return itemCount2;
        } else {
            return itemCount1 + itemCount2;
        }
    }

    /**
     * Position 0 is always a title: the bonded title when there are bonded entries, otherwise the
     * available title. When bonded entries exist, the second title sits right after them at
     * bonded.size() + 1, e.g. position 3 for 2 bonded entries.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ItemType.ITEM_TYPE_CATEGORY.ordinal();
        }

        if (!bondedDevices.isEmpty()) {
            if (position == bondedDevices.size() + 1) {
                return ItemType.ITEM_TYPE_CATEGORY.ordinal();
            }
        }

        // This test runs after the title checks, so a position already matched as a title stays a
        // title.
        if ((position == getItemCount() - 1) && availableDevices.isEmpty()) {
            return ItemType.ITEM_TYPE_EMPTY.ordinal();
        }

        return ItemType.ITEM_TYPE_DEVICE.ordinal();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Holds one device row; the device field is rewritten on every bind, while the click listener
     * is attached only once, when the holder is built.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView typeView;
        private TextView addressView;
        private ImageView rssiView;

        private ScanResult2 device;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(SupportResources.Id.textview_name);
            typeView = itemView.findViewById(SupportResources.Id.textview_type);
            rssiView = itemView.findViewById(SupportResources.Id.rssi);
            addressView = itemView.findViewById(SupportResources.Id.textview_address);

            // The type label is hidden on every device row.
            typeView.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that has never been bound has a null device, so taps on it are
                    // ignored.
                    if (device != null && clickListener != null) {
                        clickListener.onDeviceClick(device);
                    }
                }
            });
        }
    }

    /**
     * Holder for a section title row; its text is set in onBindViewHolder from getItem.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(SupportResources.Id.tv_title);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns either the section title String or the ScanResult2 for a position, using the same
     * layout as getItemCount and getItemViewType; callers cast the result according to the view
     * type.
     */
    public Object getItem(int position) {
        if (bondedDevices.isEmpty()) {
            if (position == 0) {
                return mContext.getString(SupportResources.StringRes.rtksdk_scanner_subtitle_available_devices);
            } else {
                // Subtracts one to skip the title at position 0.
                return availableDevices.get(position - 1);
            }
        } else {
            // pos2 is the position of the available title. With 2 bonded entries pos2 is 3, so
            // positions 1 and 2 map to bonded indexes 0 and 1, and position 4 maps to available
            // index 4 - 3 - 1 = 0.
            int pos2 = 1 + bondedDevices.size();
            if (position == 0) {
                return mContext.getString(SupportResources.StringRes.rtksdk_scanner_subtitle_bonded_devices);
            } else if (position < pos2) {
                return bondedDevices.get(position - 1);
            } else if (position == pos2) {
                return mContext.getString(SupportResources.StringRes.rtksdk_scanner_subtitle_available_devices);
            } else {
                return availableDevices.get(position - pos2 - 1);
            }
        }
    }

    /**
     * Replaces both lists from the given results, sorting each one by its connectable flag and
     * skipping any result already present by ScanResult2 equality. A null list just empties the
     * adapter. A single notifyDataSetChanged covers the whole rebuild.
     */
    public void setDevices(List<ScanResult2> devices) {
        // clear also creates either list if it is null, so the add calls below always have a list
        // to write to.
        clear();
        if (devices != null) {
            for (ScanResult2 scanResult : devices) {
                if (scanResult.connectable) {
                    if (!bondedDevices.contains(scanResult)) {
                        bondedDevices.add(scanResult);
                    }
                } else {
                    if (!availableDevices.contains(scanResult)) {
                        availableDevices.add(scanResult);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Merges one scan result into the list chosen by its connectable flag, and ignores a null
     * result. A result not yet present by ScanResult2 equality is appended and triggers a full
     * refresh. A result already present is updated in place without any notification, so its new
     * values appear when its row is next bound.
     */
    public void addOrUpdateDevice(ScanResult2 result) {
        if (result == null) {
            return;
        }
        if (result.connectable) {
            if (bondedDevices == null) {
                bondedDevices = new ArrayList<>();
            }
            if (!bondedDevices.contains(result)) {
                bondedDevices.add(result);
                notifyDataSetChanged();
            } else {
                // indexOf uses the same equality as contains, so it finds the entry matched above
                // and the index is non-negative here.
                int index = bondedDevices.indexOf(result);
                if (index >= 0) {
                    ScanResult2 device = bondedDevices.get(index);
                    // Objects.equals exists from API 19; ObjectsCompat gives the same
                    // null-tolerant comparison on older releases, so both branches behave alike.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!Objects.equals(device.name, result.name)
                                || !Objects.equals(device.scanRecord, result.scanRecord)) {//设备名称或广播数据内容不同的时候，需要更新数据
                            device.name = result.name;
                            // RSSI and the BluetoothDevice are copied only when the name or the
                            // scan record changed; a result that differs only in RSSI leaves the
                            // stored entry as it was.
                            device.rssi = result.rssi;
                            device.device = result.device;
                            device.scanRecord = result.scanRecord;
                        }
                    } else {
                        if (!ObjectsCompat.equals(device.name, result.name)
                                || !ObjectsCompat.equals(device.scanRecord, result.scanRecord)) {
                            device.name = result.name;
                            device.rssi = result.rssi;
                            device.device = result.device;
                            device.scanRecord = result.scanRecord;
                        }
                    }
                }
            }
        } else {
            // Applies the same merge as the bonded branch, this time to non-connectable results.
            if (availableDevices == null) {
                availableDevices = new ArrayList<>();
            }
            if (!availableDevices.contains(result)) {
                availableDevices.add(result);
                notifyDataSetChanged();
            } else {
                int index = availableDevices.indexOf(result);
                if (index >= 0) {
                    ScanResult2 device = availableDevices.get(index);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!Objects.equals(device.name, result.name)
                                || !Objects.equals(device.scanRecord, result.scanRecord)) {//设备名称或广播数据内容不同的时候，需要更新数据
                            device.name = result.name;
                            device.rssi = result.rssi;
                            device.device = result.device;
                            device.scanRecord = result.scanRecord;
                        }
                    } else {
                        if (!ObjectsCompat.equals(device.name, result.name)
                                || !ObjectsCompat.equals(device.scanRecord, result.scanRecord)) {
                            device.name = result.name;
                            device.rssi = result.rssi;
                            device.device = result.device;
                            device.scanRecord = result.scanRecord;
                        }
                    }
                }

            }
        }
    }

    /**
     * Empties both lists and creates a list for either field that is null, so later size and
     * isEmpty calls need no null checks. It does not notify the RecyclerView.
     */
    public void clear() {
        if (bondedDevices != null) {
            bondedDevices.clear();
        } else {
            bondedDevices = new ArrayList<>();
        }

        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }
    }
}
