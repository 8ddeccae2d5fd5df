/*
 * Shows the modem hint pages as an expandable list. Each ModemHintEntity is one group with its
 * title as the header, plus one child that shows its content, an optional picture and an optional
 * learn-more button. Child rows keep their three views in a DetailHolder, so recycled rows are
 * refilled rather than looked up again. Learn-more taps go to the listener set through
 * setLearnMoreListener, with no position attached.
 */
package com.belvevex.network.adapter.modemhint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.dialog.ModemHintEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * @Description : 关闭modem提示页：每页标题是一组，唯一的子项是内容、图片和"了解更多"按钮
 */
public class ModemHintAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<ModemHintEntity> hints;
    /**
     * Null until setLearnMoreListener is called; while it is null, learn-more taps do nothing.
     */
    private LearnMoreListener learnMoreListener;

    public ModemHintAdapter(Context context, List<ModemHintEntity> hints) {
        this.inflater = LayoutInflater.from(context);
        this.hints = hints;
    }

    public void setLearnMoreListener(LearnMoreListener listener) {
        learnMoreListener = listener;
    }

    @Override
    public int getGroupCount() {
        return hints.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return hints.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The only child is the group's own entity, so getChild matches getGroup.
        return hints.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the child position, always 0 here; group ids are the group position.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_modem_hint, parent, false);
            title = (TextView) convertView.findViewById(R.id.items_modem_hint_title);
            convertView.setTag(title);
        } else {
            title = (TextView) convertView.getTag();
        }
        title.setText(hints.get(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DetailHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_modem_hint_detail, parent, false);
            holder = new DetailHolder();
            holder.content = (TextView) convertView.findViewById(R.id.items_modem_hint_detail_content);
            holder.picture = (ImageView) convertView.findViewById(R.id.items_modem_hint_detail_img);
            holder.learnMore = (TextView) convertView.findViewById(R.id.items_modem_hint_detail_more);
            convertView.setTag(holder);
        } else {
            holder = (DetailHolder) convertView.getTag();
        }
        ModemHintEntity hint = hints.get(groupPosition);
        holder.content.setText(hint.getContent());
        // A page without a picture (0) hides the image.
        if (hint.getPicture() != 0) {
            holder.picture.setImageResource(hint.getPicture());
            holder.picture.setVisibility(View.VISIBLE);
        } else {
            // Hiding in this branch also matters for recycled rows, where an earlier hint may have
            // left a picture shown.
            holder.picture.setVisibility(View.GONE);
        }
        // Set both ways on every bind for the same reason: a recycled row could still carry the
        // previous hint's visibility.
        holder.learnMore.setVisibility(hint.isShowBtn() ? View.VISIBLE : View.GONE);
        // The callback does not say which hint was tapped, so the button on every page triggers
        // the same action.
        holder.learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (learnMoreListener != null) {
                    learnMoreListener.onLearnMore();
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child row itself reports no clicks; the learn-more button still handles taps through
        // its own listener.
        return false;
    }

    public interface LearnMoreListener {
        void onLearnMore();
    }

    static class DetailHolder {
        TextView content;
        ImageView picture;
        TextView learnMore;
    }
}
