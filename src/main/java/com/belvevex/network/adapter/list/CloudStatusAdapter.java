/*
 * Binds CloudStatusEntity items to ListView rows of two kinds in one layout. Type 1 rows are short
 * title rows with an uninstall control; every other type is a taller disk row with a name and
 * available/total sizes. Row heights, the info format string and the inflater are read once in the
 * constructor and reused on every bind. Uninstall taps are passed by position to an optional
 * StatusActionListener set through setListener, and nothing is called while none is set.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.CloudStatusEntity;
import com.taotronics.router.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class CloudStatusAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CloudStatusEntity> statuses;
    /**
     * Pixel heights for title and disk rows. They are applied on every bind because a recycled row
     * may switch between the two kinds.
     */
    private int titleHeight;
    private int diskHeight;
    /**
     * Format string that takes two strings: the formatted available size and then the total size.
     */
    private String diskInfoFormat;

    /**
     * May be null; the click handler checks it before calling.
     */
    private StatusActionListener listener;

    public void setListener(StatusActionListener listener) {
        this.listener = listener;
    }

    public CloudStatusAdapter(Context context, List<CloudStatusEntity> statuses) {
        inflater = LayoutInflater.from(context);
        this.statuses = statuses;

        titleHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_80);
        diskHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150);
        diskInfoFormat = context.getResources().getString(R.string.disk_info);
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return statuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CloudStatusHolder holder;

        if (convertView == null) {
            holder = new CloudStatusHolder();
            convertView = inflater.inflate(R.layout.items_cloud_status, parent, false);

            holder.titleLayout = convertView.findViewById(R.id.items_cloud_status_titleLy);
            holder.titleText = convertView.findViewById(R.id.items_cloud_status_titleTv);
            holder.uninstallView = convertView.findViewById(R.id.items_cloud_status_titleUninstall);
            holder.diskLayout = convertView.findViewById(R.id.items_cloud_status_diskLy);
            holder.diskText = convertView.findViewById(R.id.items_cloud_status_text);
            holder.infoText = convertView.findViewById(R.id.items_cloud_status_info);
            holder.divider1 = convertView.findViewById(R.id.items_split1);
            holder.divider2 = convertView.findViewById(R.id.items_split2);
            holder.divider3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (CloudStatusHolder) convertView.getTag();
        }

        // Rows are inflated against the list parent, so their params are AbsListView.LayoutParams.
        // The height is changed in place on that same object.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();

        // Both branches set the height and the visibility of both layouts, so a recycled row of
        // the other kind is fully redrawn.
        if (statuses.get(position).getType() == 1) {
            params.height = titleHeight;
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.diskLayout.setVisibility(View.GONE);

            holder.titleText.setText(statuses.get(position).getBrand());
            // A new listener is set on every bind so it captures this row's current position, not
            // the position the recycled view was first built for.
            holder.uninstallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onUninstall(position);
                    }
                }
            });
        } else {
            params.height = diskHeight;
            holder.titleLayout.setVisibility(View.GONE);
            holder.diskLayout.setVisibility(View.VISIBLE);


            holder.diskText.setText(statuses.get(position).getBrand());
            // Available and total sizes are formatted separately; for example, 512 and 2048 become
            // "512.0KB" and "2.0MB" inside the disk_info string.
            String info = String.format(diskInfoFormat, formatSize(statuses.get(position).getAvailable()), formatSize(statuses.get(position).getTotal()));
            holder.infoText.setText(info);
        }

        // All three dividers stay hidden on every row, whatever its position.
        holder.divider1.setVisibility(View.GONE);
        holder.divider2.setVisibility(View.GONE);
        holder.divider3.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Treats size as kilobytes and picks the unit by dividing by 1024 per step: below 1024 stays
     * KB, below 1024² becomes MB, below 1024³ becomes GB, and anything larger becomes TB. For
     * example, 1536 gives "1.5MB" and 3000000 gives "2.9GB". The output always has one decimal,
     * and the separator is forced to '.' so it is the same in every locale.
     */
    private String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#0.0");
        DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);

        if (size < 1024) {
            return format.format((double) size * 1 * 1) + "KB";
        } else if (size < 1024 * 1024) {
            return format.format((double) size * 1 / 1024 * 1) + "MB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format((double) size * 1 / 1024 / 1024 * 1) + "GB";
        } else {
            return format.format((double) size * 1 / 1024 / 1024 / 1024 * 1) + "TB";
        }
    }

    /**
     * Views cached per row; title and disk fields are both filled whatever kind the row first had.
     */
    static class CloudStatusHolder {
        View titleLayout;
        TextView titleText;
        TextView uninstallView;

        View diskLayout;
        TextView diskText;
        TextView infoText;

        View divider1;
        View divider2;
        View divider3;
    }

    /**
     * Callback for a title row's uninstall control; the argument is that title row's adapter
     * position.
     */
    public interface StatusActionListener {
        void onUninstall(int position);
    }
}
