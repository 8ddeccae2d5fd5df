/*
 * Shows a cancellable, full-width, centred guide that explains how to turn off a modem, as an
 * expandable list of hint sections under a fixed header. The constructor inflates the layout,
 * wires the close button, adds the header and then fills the list through loadModemHints, which
 * builds the entries, hands them to ModemHintAdapter and links the adapter's learn-more callback
 * to openHelp. Expanding any group triggers collapseOtherGroups, so at most one section stays open
 * at a time.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.belvevex.network.activity.drawer.HelpActivity;
import com.belvevex.network.adapter.modemhint.ModemHintAdapter;
import com.belvevex.network.entity.dialog.ModemHintEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 关闭modem提示
 */
public class GuideCloseModemDialog extends Dialog {

    /**
     * Holds the header view and the hint groups; it is read again by collapseOtherGroups after
     * each expand.
     */
    private ExpandableListView listView;
    /**
     * Kept for resource lookups and for starting the help screen from openHelp.
     */
    private Context context;

    public GuideCloseModemDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        this.context = context;
        setContentView(R.layout.dialog_guide_close_modem_hint);
        findViewById(R.id.dialog_guide_close_modem_hint_close).setOnClickListener(v -> onCloseClicked(v));

        listView = findViewById(R.id.dialog_guide_close_modem_hint_expand);
        // The header is added before loadModemHints sets the adapter, so it appears above the
        // first group.
        listView.addHeaderView(LayoutInflater.from(context).inflate(R.layout.dialog_guide_close_modem_hint_header, null));
        loadModemHints();

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.gravity = Gravity.CENTER;
            window.setAttributes(wl);
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Builds four entries in display order; the third has no picture.
     */
    private void loadModemHints() {
        List<ModemHintEntity> list = new ArrayList<>();
        ModemHintEntity entity2 = new ModemHintEntity();
        entity2.setTitle(context.getResources().getString(R.string.dialog_modem_hint_pager2_title));
        entity2.setContent(context.getResources().getString(R.string.dialog_modem_hint_pager2_content));
        entity2.setPicture(R.drawable.ic_modem_hint_pager2);
        list.add(entity2);

        ModemHintEntity entity3 = new ModemHintEntity();
        entity3.setTitle(context.getResources().getString(R.string.dialog_modem_hint_pager3_title));
        entity3.setContent(context.getResources().getString(R.string.dialog_modem_hint_pager3_content));
        entity3.setPicture(R.drawable.ic_modem_hint_pager3);
        list.add(entity3);

        ModemHintEntity entity4 = new ModemHintEntity();
        entity4.setTitle(context.getResources().getString(R.string.dialog_modem_hint_pager4_title));
        entity4.setContent(context.getResources().getString(R.string.dialog_modem_hint_pager4_content));
        // The third entry's button shows only when FormatUtils.isJaOrDe returns false.
        entity4.setShowBtn(!FormatUtils.isJaOrDe());
        list.add(entity4);

        ModemHintEntity entity5 = new ModemHintEntity();
        entity5.setTitle(context.getResources().getString(R.string.dialog_modem_hint_pager5_title));
        entity5.setContent(context.getResources().getString(R.string.dialog_modem_hint_pager5_content));
        entity5.setPicture(R.drawable.ic_modem_hint_pager5);
        list.add(entity5);

        ModemHintAdapter adapter = new ModemHintAdapter(context, list);
        adapter.setLearnMoreListener(() -> openHelp());
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(groupPosition -> {
            collapseOtherGroups(groupPosition);
        });
    }

    private void openHelp() {
        Intent intent = new Intent(context, HelpActivity.class);
        // Unlike the other guide dialogs, HelpActivity is opened with the boolean extra "index"
        // set to true.
        intent.putExtra("index", true);
        context.startActivity(intent);
    }

    private void collapseOtherGroups(int groupPosition) {
        // The bound is the flattened row count, which includes the header and any visible child
        // rows, so it always reaches every group index.
        int count = listView.getCount();
        for (int index = 0; index < count; index++) {
            if (index != groupPosition) {
                listView.collapseGroup(index);
            }
        }
    }
}
