/*
 * Backs a ListView of ParentDetailEntity rows whose type code selects what one shared row layout
 * shows: 0, 3 and 6 are section titles, 1 is a selected device, 2, 5 and 8 are add rows, 4 is a
 * schedule and 7 is a URL group. The list changes through addEntity, setEntity, removeEntity,
 * setDeviceEntities and setCustomContent. Those that add or replace rows re-sort by the entity's
 * natural order, and all of them refresh the view. getDeviceNames and getMacList read the list
 * back as arrays, and getTimesJson and getUrlGroupJson read it as JSON. Row taps go to
 * OnItemClickListener and action-icon taps to OnItemActionListener.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.ParentDetailEntity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is a custom ListView Adapter
 */
public class ParentDetailAdapter extends BaseAdapter{

    /**
     * all the ListView datas
     */
    private List<ParentDetailEntity> entities;
    /**
     * activity context
     */
    private Context context;
    /**
     * layout inflater
     */
    private LayoutInflater inflater;
    /**
     * section header height
     */
    private int titleHeight;
    /**
     * item height
     */
    private int itemHeight;
    /**
     * item click listener
     */
    private OnItemClickListener itemClickListener;
    /**
     * item func click listener
     */
    private OnItemActionListener funcClickListener;

    /**
     * Keeps the caller's list by reference until setDeviceEntities swaps in a new list. Both
     * heights are converted once here and applied per row in getView.
     */
    public ParentDetailAdapter(Context context, List<ParentDetailEntity> entities) {
        this.inflater = LayoutInflater.from(context);
        this.entities = entities;
        titleHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_68);
        itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_151);
        this.context = context;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is re-sorted.
        return position;
    }

    /**
     * Views are looked up once, when a row is first inflated, and kept in the tag so recycled rows
     * skip findViewById. A recycled row may have shown another type, so each branch below sets the
     * visibility of all five sub-layouts.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_parent_manage_detail, parent, false);
            holder = new DetailViewHolder();
            holder.title = convertView.findViewById(R.id.items_parent_manage_detail_title);
            holder.deviceLayout = convertView.findViewById(R.id.items_parent_manage_detail_deviceLy);
            holder.deviceImage = convertView.findViewById(R.id.items_parent_manage_detail_deviceImg);
            holder.deviceText = convertView.findViewById(R.id.items_parent_manage_detail_deviceTv);
            holder.deviceFuncIcon = convertView.findViewById(R.id.items_parent_manage_detail_deviceFunc);
            holder.funcLayout = convertView.findViewById(R.id.items_parent_manage_detail_funcLy);
            holder.funcAddIcon = convertView.findViewById(R.id.items_parent_manage_detail_funcAdd);
            holder.funcText = convertView.findViewById(R.id.items_parent_manage_detail_func);
            holder.timeLayout = convertView.findViewById(R.id.items_parent_manage_detail_Ly);
            holder.timeDesc = convertView.findViewById(R.id.items_parent_manage_detail_text);
            holder.timeWeekDays = convertView.findViewById(R.id.items_parent_manage_detail_text1);
            holder.timeRange = convertView.findViewById(R.id.items_parent_manage_detail_text2);
            holder.timeAddIcon = convertView.findViewById(R.id.items_parent_manage_detail_add);
            holder.urlLayout = convertView.findViewById(R.id.items_parent_manage_detail1_Ly);
            holder.urlDesc = convertView.findViewById(R.id.items_parent_manage_detail1_text);
            holder.urlText = convertView.findViewById(R.id.items_parent_manage_detail1_text1);
            holder.urlAddIcon = convertView.findViewById(R.id.items_parent_manage_detail1_add);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        int type = entities.get(position).getType();
        /* set height by ViewType */
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
        // The three title types get titleHeight and every other type gets itemHeight. Any type
        // outside 0 to 8 still gets itemHeight but matches no branch below, so it keeps the
        // recycled row's content.
        if (type == 0 || type == 3 || type == 6) {
            lp.height = titleHeight;
        } else {
            lp.height = itemHeight;
        }
        convertView.setLayoutParams(lp);
        if (type == 0 || type == 3 || type == 6) {
            /* section header title */
            holder.title.setVisibility(View.VISIBLE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.funcLayout.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
            holder.urlLayout.setVisibility(View.GONE);
            holder.title.setText(entities.get(position).getContent());
        } else if (type == 1) {
            /* Selected Device List */
            holder.title.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.VISIBLE);
            holder.funcLayout.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
            holder.urlLayout.setVisibility(View.GONE);
            // A device's system type is carried as the first element of its times array, which is
            // where setDeviceEntities stores it. When times is null, -1 is passed instead, and
            // desc fills the third argument.
            if (entities.get(position).getTimes() != null) {
                holder.deviceImage.setBackgroundResource(
                        DeviceIconHelper.getInstance().getDeviceIcon(entities.get(position).getMac(),
                                entities.get(position).getTimes()[0], entities.get(position).getDesc()));
            } else {
                holder.deviceImage.setBackgroundResource(
                        DeviceIconHelper.getInstance().getDeviceIcon(entities.get(position).getMac(),
                                -1, entities.get(position).getDesc()));
            }
            holder.deviceText.setText(entities.get(position).getContent());
            // The action listener is re-attached on every bind and is given the entity found at
            // the bind-time position when the icon is clicked.
            holder.deviceFuncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != funcClickListener) {
                        funcClickListener.onFuncClick(entities.get(position));
                    }
                }
            });
        } else if (type == 2 || type == 5 || type == 8) {
            /* "add" function items, greyed out once the limit is reached */
            holder.title.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.funcLayout.setVisibility(View.VISIBLE);
            holder.timeLayout.setVisibility(View.GONE);
            holder.urlLayout.setVisibility(View.GONE);
            holder.funcText.setText(entities.get(position).getContent());
            // Each add row is checked against the count of the rows it adds. Type 2 compares type
            // 1 devices with 200, type 5 compares type 4 schedules with 4, and type 8 compares
            // type 7 URL groups with 16. At or above the limit, the icon becomes ic_add_un and the
            // text takes the other colour. For example, with 4 schedules countType(4) returns 4,
            // and 4 >= 4 switches the schedule add row. Only the appearance changes here; the row
            // click listener set below still fires.
            int deviceMax = 200;
            int scheduleMax = 4;
            int urlMac = 16;
            int defaultIcon = R.drawable.add_bg;
            if (type == 2) {
                holder.funcAddIcon.setBackgroundResource(
                        countType(1) >= deviceMax ?
                                R.drawable.ic_add_un : defaultIcon);
                holder.funcText.setTextColor(Color.parseColor(
                        countType(1) >= deviceMax ? "#B2B2B2" : "#EB6100"));
            } else if (type == 5) {
                holder.funcAddIcon.setBackgroundResource(
                        countType(4) >= scheduleMax ?
                                R.drawable.ic_add_un : defaultIcon);
                holder.funcText.setTextColor(Color.parseColor(
                        countType(4) >= scheduleMax ? "#B2B2B2" : "#EB6100"));
            } else if (type == 8) {
                holder.funcAddIcon.setBackgroundResource(
                        countType(7) >= urlMac ?
                                R.drawable.ic_add_un : defaultIcon);
                holder.funcText.setTextColor(Color.parseColor(
                        countType(7) >= urlMac ? "#B2B2B2" : "#EB6100"));
            }
        } else if (type == 4 || type == 7) {
            /* Selected Schedule List  And Selected URL Group List*/
            holder.title.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.funcLayout.setVisibility(View.GONE);
            // Schedule rows show desc, the week days derived from times, and the time range parsed
            // from content, which is expected as "H:M-H:M".
            if (type == 4) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.urlLayout.setVisibility(View.GONE);
                holder.timeDesc.setText(entities.get(position).getDesc());
                holder.timeWeekDays.setText(weekDaysText(entities.get(position).getTimes()));
                holder.timeRange.setText(formatTimeRange(entities.get(position).getContent()));
                holder.timeAddIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != funcClickListener) {
                            funcClickListener.onFuncClick(entities.get(position));
                        }
                    }
                });
            } else {
                holder.timeLayout.setVisibility(View.GONE);
                holder.urlLayout.setVisibility(View.VISIBLE);
                holder.urlDesc.setText(entities.get(position).getDesc());
                // URL group rows show their addresses joined with commas by joinUrls.
                holder.urlText.setText(joinUrls(entities.get(position).getUrls()));
                holder.urlAddIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != funcClickListener) {
                            funcClickListener.onFuncClick(entities.get(position));
                        }
                    }
                });
            }

        }

        // Every row type, titles and add rows included, reports taps with its bind-time position
        // and the entity at that index when clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(position, entities.get(position));
                }
            }
        });
        return convertView;
    }

    /**
     * format schedule time range
     *
     * @param time schedule time: e.g. 2:00-4:00
     * @return formatted time range, or an empty string if the input is invalid
     */
    private String formatTimeRange(String time) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        // The string must be exactly two hour:minute pairs of one or two digits joined by "-", so
        // anything else, including spaces, returns "" instead of throwing. After a match, each
        // split has two parts and parseInt cannot fail. For example, "2:00-14:30" becomes
        // formatTime(2, 0) + "-" + formatTime(14, 30), an am start and a pm end. Hour and minute
        // ranges are not checked here.
        Pattern timePattern = Pattern.compile("^[0-9]{1,2}:[0-9]{1,2}-[0-9]{1,2}:[0-9]{1,2}$");
        if (!timePattern.matcher(time).matches()) {
            return "";
        }
        String[] s1 = time.split("-");
        String[] s2 = s1[0].split(":");
        String[] s3 = s1[1].split(":");
        int startHour = Integer.parseInt(s2[0]);
        int startMin = Integer.parseInt(s2[1]);
        int endHour = Integer.parseInt(s3[0]);
        int endMin = Integer.parseInt(s3[1]);
        return formatTime(startHour, startMin) + "-" + formatTime(endHour, endMin);
    }

    /**
     * format time
     *
     * @param hour hour
     * @param min min
     * @return formatted time
     */
    private String formatTime(int hour, int min) {
        // Turns a 24-hour hour into a 12-hour one with a suffix, passing the hour through
        // padTwoDigits and the minute through padTwoDigitsAlt. The cases map as follows: 0 becomes
        // 12 am, 1 to 11 stay am, 12 stays 12 pm, 13 to 23 drop 12 and are pm (14 gives 2 pm), 24
        // becomes 24 / 2 = 12 am, and above 24 the hour drops 24 and is am (25 gives 1 am).
        String time;
        if (hour >= 12) {
            if (hour == 12) {
                time = FormatUtils.padTwoDigits(hour) + ":" + FormatUtils.padTwoDigitsAlt(min) + "pm";
            } else if (hour >= 24) {
                if (hour == 24) {
                    time = FormatUtils.padTwoDigits(hour / 2) + ":" + FormatUtils.padTwoDigitsAlt(min) + "am";
                } else {
                    time = FormatUtils.padTwoDigits(hour - 24) + ":" + FormatUtils.padTwoDigitsAlt(min) + "am";
                }
            } else {
                time = FormatUtils.padTwoDigits(hour - 12) + ":" + FormatUtils.padTwoDigitsAlt(min) + "pm";

            }
        } else {
            if (hour == 0) {
                time = FormatUtils.padTwoDigits(12) + ":" + FormatUtils.padTwoDigitsAlt(min) + "am";
            } else {
                time = FormatUtils.padTwoDigits(hour) + ":" + FormatUtils.padTwoDigitsAlt(min) + "am";
            }
        }
        return time;
    }

    /**
     * get week days text
     *
     * @param weekDays week days
     * @return week days
     */
    private String weekDaysText(int[] weekDays) {
        // Null weekdays give an empty string.
        if (weekDays == null) {
            return "";
        }
        // The values are turned into strings so that the checks below can use List.contains with
        // string literals.
        List<String> days = new ArrayList<>();
        for (int weekDay : weekDays) {
            days.add(weekDay + "");
        }

        // Exactly seven entries count as every day whatever their values, and so does any single
        // -1 entry.
        if (days.size() == 7) {
            return context.getResources().getString(R.string.every_day);
        } else {
            StringBuilder daysBuilder = new StringBuilder();
            if (days.contains("-1")) {
                return context.getResources().getString(R.string.every_day);
            } else {
                // Otherwise the names appear in a fixed order, 1 through 6 and then 0, whatever
                // the input order, each followed by a comma. Values other than -1 to 6 are
                // ignored. For example, {0, 3} gives the three1 string and then the seven1 string,
                // and an empty array gives "".
                if (days.contains("1")) {
                    daysBuilder.append(context.getResources().getString(R.string.one1)).append(",");
                }
                if (days.contains("2")) {
                    daysBuilder.append(context.getResources().getString(R.string.two1)).append(",");
                }
                if (days.contains("3")) {
                    daysBuilder.append(context.getResources().getString(R.string.three1)).append(",");
                }
                if (days.contains("4")) {
                    daysBuilder.append(context.getResources().getString(R.string.four1)).append(",");
                }
                if (days.contains("5")) {
                    daysBuilder.append(context.getResources().getString(R.string.five1)).append(",");
                }
                if (days.contains("6")) {
                    daysBuilder.append(context.getResources().getString(R.string.six1)).append(",");
                }
                if (days.contains("0")) {
                    daysBuilder.append(context.getResources().getString(R.string.seven1)).append(",");
                }
            }
            // Drops the trailing comma left by the last appended day.
            if (daysBuilder.length() > 0) {
                daysBuilder.delete(daysBuilder.length() - 1, daysBuilder.length());
            }
            return daysBuilder.toString();
        }
    }

    /**
     * join web addresses
     *
     * @param urls web addresses
     * @return joined string
     */
    private String joinUrls(String[] urls) {
        // Null gives "". Otherwise entries are joined with commas, a null entry appears as the
        // text "null" through StringBuilder.append, and an empty array gives "".
        if (urls == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String url : urls) {
            builder.append(url).append(",");
        }
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder.toString();
    }

    /**
     * add an entity to ListView
     *
     * @param entity adapter entity
     */
    public void addEntity(ParentDetailEntity entity) {
        // Sorting after the append places the new entity by ParentDetailEntity's compareTo, so it
        // does not necessarily end up last.
        entities.add(entity);
        Collections.sort(entities);
        notifyDataSetChanged();
    }

    /**
     * set an entity in ListView
     *
     * @param entity adapter entity
     * @param index the item index
     */
    public void setEntity(ParentDetailEntity entity, int index) {
        // index is a position before sorting, and after the sort the entity may sit elsewhere. An
        // index outside the list throws before anything changes.
        entities.set(index, entity);
        Collections.sort(entities);
        notifyDataSetChanged();
    }

    /**
     * remove an entity in ListView
     *
     * @param entity adapter entity
     */
    public void removeEntity(ParentDetailEntity entity) {
        // Removal matches by equals and leaves the remaining order intact, so no re-sort is
        // needed. An entity that is not present leaves the list unchanged, but the view still
        // refreshes.
        entities.remove(entity);
        notifyDataSetChanged();
    }

    /**
     * count the type entity
     *
     * @param type type
     * @return type count
     */
    public int countType(int type) {
        // Linear scan over the whole list; getView calls it each time an add row is bound.
        int count = 0;
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * replace the selected devices
     *
     * @param deviceNames device names
     * @param macs device mac addresses
     * @param systemTypes device system types
     */
    public void setDeviceEntities(String[] deviceNames, String[] macs,
                                  int[] systemTypes) {
        // Null macs leaves the list untouched and skips the refresh.
        if (macs == null) {
            return;
        }
        List<ParentDetailEntity> tempEntities = new ArrayList<>();
        // Every non-device row is kept, then the device rows are rebuilt from the parallel arrays.
        // Each row takes its name only if deviceNames has an entry at that index, its MAC, and its
        // system type wrapped as a one-element times array that getView reads back. systemTypes
        // must be non-null and at least as long as macs, or the loop throws.
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() != 1) {
                tempEntities.add(entities.get(i));
            }
        }
        for (int i = 0; i < macs.length; i++) {
            ParentDetailEntity deviceEntity = new ParentDetailEntity();
            deviceEntity.setType(1);
            if (deviceNames != null && deviceNames.length > i) {
                deviceEntity.setContent(deviceNames[i]);
            }
            deviceEntity.setMac(macs[i]);
            deviceEntity.setTimes(new int[]{systemTypes[i]});
            tempEntities.add(deviceEntity);
        }
        // The adapter now holds a new list, so the list passed to the constructor no longer tracks
        // later changes.
        entities = tempEntities;
        Collections.sort(entities);
        notifyDataSetChanged();
    }

    /**
     * get selected device names
     *
     * @return device name array
     */
    public String[] getDeviceNames() {
        // Names come in the list's sorted order and align index by index with getMacList. A device
        // row built without a name contributes null.
        List<String> deviceNames = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() == 1) {
                deviceNames.add(entities.get(i).getContent());
            }
        }
        return deviceNames.toArray(new String[deviceNames.size()]);
    }

    /**
     * get device mac addresses
     *
     * @return mac addresses array
     */
    public String[] getMacList() {
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() == 1) {
                macs.add(entities.get(i).getMac());
            }
        }
        return macs.toArray(new String[macs.size()]);
    }

    /**
     * get time JSONArray
     *
     * @return time JSONArray
     */
    public JSONArray getTimesJson() {
        // Each type 4 row becomes an object with "WeekDays", "Desc" and "Time". WeekDays is left
        // out when times is null, and a null desc or content drops its key, because org.json put
        // removes a key given null. With no schedules the result is an empty array; null is
        // returned only when a JSONException is raised.
        try {
            JSONArray times = new JSONArray();
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getType() == 4) {
                    JSONObject timeObj = new JSONObject();
                    if (entities.get(i).getTimes() != null) {
                        JSONArray weekDays = new JSONArray();
                        for (int j = 0; j < entities.get(i).getTimes().length; j++) {
                            weekDays.put(entities.get(i).getTimes()[j]);
                        }
                        timeObj.put("WeekDays", weekDays);
                    }
                    timeObj.put("Desc", entities.get(i).getDesc());
                    timeObj.put("Time", entities.get(i).getContent());
                    times.put(timeObj);
                }
            }
            return times;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get URL group JSONArray
     *
     * @return URL group JSONArray
     */
    public JSONArray getUrlGroupJson() {
        // Each type 7 row becomes an object with a "UrlGroup" array and "Desc". The same rules for
        // null fields, empty input and JSONException apply as in getTimesJson.
        try {
            JSONArray urlGroup = new JSONArray();
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getType() == 7) {
                    JSONObject urlGroupObj = new JSONObject();
                    if (entities.get(i).getUrls() != null) {
                        JSONArray urls = new JSONArray();
                        for (int j = 0; j < entities.get(i).getUrls().length; j++) {
                            urls.put(entities.get(i).getUrls()[j]);
                        }
                        urlGroupObj.put("UrlGroup", urls);
                    }
                    urlGroupObj.put("Desc", entities.get(i).getDesc());
                    urlGroup.put(urlGroupObj);
                }
            }
            return urlGroup;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCustomContent(String customContent) {
        // Only the first type 6 title row is updated, and the view refreshes even if no such row
        // exists.
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() == 6) {
                entities.get(i).setContent(customContent);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * One listener is kept; a later call replaces it and null stops row-tap reports.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Same single-listener replacement rule for action-icon taps.
     */
    public void setOnFuncClickListener(OnItemActionListener listener) {
        funcClickListener = listener;
    }

    /**
     * view holder
     */
    static class DetailViewHolder {
        /**
         * section title
         */
        TextView title;
        /**
         * device item layout
         */
        View deviceLayout;
        /**
         * device image
         */
        ImageView deviceImage;
        /**
         * device name
         */
        TextView deviceText;
        /**
         * device action icon
         */
        ImageView deviceFuncIcon;
        /**
         * function
         */
        View funcLayout;
        /**
         * function add icon
         */
        ImageView funcAddIcon;
        /**
         * function name
         */
        TextView funcText;
        /**
         * time item layout
         */
        View timeLayout;
        /**
         * schedule description
         */
        TextView timeDesc;
        /**
         * schedule week days
         */
        TextView timeWeekDays;
        /**
         * schedule time range
         */
        TextView timeRange;
        /**
         * schedule action icon
         */
        ImageView timeAddIcon;
        /**
         * url group item layout
         */
        View urlLayout;
        /**
         * url group description
         */
        TextView urlDesc;
        /**
         * url group urls
         */
        TextView urlText;
        /**
         * url group action icon
         */
        ImageView urlAddIcon;
    }

    /**
     * item click listener
     */
    public interface OnItemClickListener {
        /**
         * click event
         *
         * @param position list item index
         * @param entity item data
         */
        void onItemClick(int position, ParentDetailEntity entity);
    }

    /**
     * item action click listener
     */
    public interface OnItemActionListener {
        /**
         * click event
         *
         * @param entity item data
         */
        void onFuncClick(ParentDetailEntity entity);
    }
}
