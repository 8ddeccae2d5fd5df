/*
 * Shows one row per node with a name and a switch, and reports switch changes to an optional
 * listener set through setMeshListener. The switch is bound as checked when the entry's
 * meshDisable is 0. The row position is stored in the switch tag and compared inside the change
 * callback, so a listener left over from a row's earlier binding ignores changes made while
 * rebinding it.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.entity.app.LabMeshEntity;
import com.belvevex.network.view.IOSSwitchButton;
import com.taotronics.router.R;

import java.util.List;

/**
 * MESH关闭列表适配器
 *
 */
public class LabMeshAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LabMeshEntity> meshes;
    /**
     * Optional; when null, switch changes are simply not reported.
     */
    private OnMeshItemChangeListener meshListener;

    public LabMeshAdapter(Context context, List<LabMeshEntity> meshEntities) {
        inflater = LayoutInflater.from(context);
        meshes = meshEntities;
    }

    @Override
    public int getCount() {
        return meshes.size();
    }

    @Override
    public Object getItem(int position) {
        return meshes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_lab_si_mesh, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.items_lab_si_mesh_tv);
            holder.meshSwitch = (IOSSwitchButton) convertView.findViewById(R.id.items_lab_si_mesh_switch);

            holder.splitView1 = convertView.findViewById(R.id.items_split1);
            holder.splitView2 = convertView.findViewById(R.id.items_split2);
            holder.splitView3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (TextUtils.isEmpty(meshes.get(position).getNickName())) {
            holder.nameView.setText(meshes.get(position).getNodeSn());
        } else {
            holder.nameView.setText(meshes.get(position).getNickName());
        }

        // The tag must be set before setChecked. setChecked fires the listener still attached from
        // the previous binding, which compares the new tag with its own captured position and
        // stays silent. For example, a row reused from position 2 for position 7 fires the
        // position-2 listener, whose check 7 == 2 fails.
        holder.meshSwitch.setTag(position);

        holder.meshSwitch.setChecked(meshes.get(position).getMeshDisable() == 0);
        // Replaced on every bind, so each switch holds one listener for its current position. It
        // reports only when a listener has been set.
        holder.meshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((int) holder.meshSwitch.getTag() == position) {
                    if (meshListener != null) {
                        meshListener.onMeshSwitched(position, isChecked);
                    }
                }
            }
        });

        // The first row shows splitView1, the last row shows splitView3, and splitView2 separates
        // every row except the last.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == meshes.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == meshes.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * isChecked is the switch's new checked value; checked corresponds to a bound meshDisable of
     * 0.
     */
    public interface OnMeshItemChangeListener {
        /**
         * mesh开关状态变化
         *
         * @param position 索引
         * @param state    开关状态
         */
        void onMeshSwitched(int position, boolean state);
    }

    /**
     * May be called before or after the list is shown, because each callback reads the field when
     * it fires.
     */
    public void setMeshListener(OnMeshItemChangeListener listener) {
        this.meshListener = listener;
    }

    static class ViewHolder {
        TextView nameView;
        IOSSwitchButton meshSwitch;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
