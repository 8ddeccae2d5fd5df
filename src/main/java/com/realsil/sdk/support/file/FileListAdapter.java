/*
 * Backs a ListView with an ArrayList of File objects and shows each file's name and size in a
 * recycled row. Callers clear, add and then call notifyDataSetChanged themselves, since addFile
 * and clear do not notify.
 */
package com.realsil.sdk.support.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.realsil.sdk.support.SupportResources;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<File> files;

    public FileListAdapter(Context context) {
        mContext = context;
        files = new ArrayList<>();
    }

    public void addFile(File file) {
        // contains uses File.equals, which compares pathnames, so adding the same path twice
        // yields one row; each check scans the whole list.
        if (!files.contains(file)) {
            files.add(file);
        }
    }

    public File getFile(int position) {
        // Positions outside 0 to size-1 throw IndexOutOfBoundsException from ArrayList.get.
        return files.get(position);
    }

    public void clear() {
        files.clear();
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the two findViewById
        // lookups run only when a row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(mContext, SupportResources.Layout.rtksdk_file_item, null);
            holder = new ViewHolder();
            holder.fileNameView = (TextView) convertView.findViewById(SupportResources.Id.file_name);
            holder.fileSizeView = (TextView) convertView.findViewById(SupportResources.Id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        File file = files.get(position);
        if (file != null) {
            holder.fileNameView.setText(file.getName());
            // Size is the raw byte count from File.length; for example, a 1024-byte file shows
            // "1024".
            holder.fileSizeView.setText(String.valueOf(file.length()));
        } else {
            holder.fileNameView.setText("NA");
            holder.fileSizeView.setText("NA");
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView fileNameView;
        TextView fileSizeView;
    }
}
