/*
 * Drives a picker list of FileEntity rows, where each entry's type field is its view type: 0 is a
 * header, while 1 and 2 are selectable rows that share one layout but show different icons.
 * Tapping a selectable row stores its adapter position in selectedPosition and fires the optional
 * FileSelectListener. getSelectedFile then builds a new FileEntity from the chosen row. The
 * selection lives only in this adapter, so callers read it back through getSelectedFile after
 * onSelect.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.FileEntity;
import com.taotronics.router.R;

import java.util.List;

@Deprecated
public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int selectedPosition;
    private List<FileEntity> files;
    private LayoutInflater inflater;
    private FileSelectListener listener;

    /**
     * View-type codes compared against FileEntity.type; they must match the values used in the
     * entity list.
     */
    private int TYPE_HEADER = 0;
    private int TYPE_FIRST = 1;
    private int TYPE_SECOND = 2;
    private int height;

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    public FileAdapter(Context context, List<FileEntity> files, int selectedPosition) {
        inflater = LayoutInflater.from(context);
        this.files = files;

        height = context.getResources().getDimensionPixelSize(R.dimen.layout_dimen_150);

        // Passing -1 leaves selectedPosition at its default of 0. Any other value is stored as
        // given, even if it is out of range.
        if (selectedPosition != -1) {
            this.selectedPosition = selectedPosition;
        }
    }

    public FileEntity getSelectedFile() {
        // A negative or past-the-end selection returns null. For a type 1 row the directory is
        // empty; otherwise the row's text is used. The uuid and id are copied from the selected
        // row into the new FileEntity.
        if (selectedPosition >= 0 && selectedPosition < files.size()) {
            String dir = files.get(selectedPosition).type == 1 ? "" : files.get(selectedPosition).text;
            return new FileEntity(0, false, 1, false, dir, files.get(selectedPosition).uuid, files.get(selectedPosition).id);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only type 0 gets the header layout; every other type gets the item layout.
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.items_file_header, parent, false);
            return new FileHeaderHolder(view);
        } else {
            View view = inflater.inflate(R.layout.items_file_first, parent, false);
            return new FileItemHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the entity's raw type makes that field the view type.
        return files.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Binding reads the row through getAdapterPosition instead of the position argument, and
        // the click handlers capture that value.
        final int adapterPosition = holder.getAdapterPosition();

        if (files.get(adapterPosition).type == TYPE_HEADER) {
            ((FileHeaderHolder) holder).headerText.setText(files.get(adapterPosition).text);
        } else if (files.get(adapterPosition).type == TYPE_FIRST) {
            // Type 1 rows show the leading icon and hide the select icon, and type 2 rows do the
            // reverse. Each branch sets both icons because a holder may be recycled between the
            // two kinds.
            FileItemHolder itemHolder = (FileItemHolder) holder;
            itemHolder.icon.setVisibility(View.VISIBLE);
            itemHolder.selectIcon.setVisibility(View.GONE);
            itemHolder.text.setText(files.get(adapterPosition).text);

            final int currentSelection = selectedPosition;
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the tapped row before notifying. onSelect takes no arguments, so the
                    // listener reads the choice through getSelectedFile.
                    selectedPosition = adapterPosition;
                    if (listener != null) {
                        listener.onSelect();
                    }
                }
            });
        } else if (files.get(adapterPosition).type == TYPE_SECOND) {
            FileItemHolder itemHolder = (FileItemHolder) holder;
            itemHolder.icon.setVisibility(View.GONE);
            itemHolder.selectIcon.setVisibility(View.VISIBLE);

            final int currentSelection = selectedPosition;
            itemHolder.text.setText(files.get(adapterPosition).text);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = adapterPosition;
                    if (listener != null) {
                        listener.onSelect();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class FileItemHolder extends RecyclerView.ViewHolder {

        ImageView icon, selectIcon, extraIcon;
        TextView text;

        FileItemHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.items_first_img);
            text = itemView.findViewById(R.id.items_first_text);
            selectIcon = itemView.findViewById(R.id.items_first_img1);
            extraIcon = itemView.findViewById(R.id.items_first_img2);
        }
    }

    class FileHeaderHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        FileHeaderHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.items_header_text);
        }
    }

    /**
     * Signals that a selectable row was tapped.
     */
    public interface FileSelectListener {
        void onSelect();
    }
}
