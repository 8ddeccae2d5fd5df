/*
 * Lists the accounts the current mesh is shared with, lets the user add one by phone number or
 * email with an alias, and lets the user remove one after confirming. Creation builds the views,
 * wires the validation that enables the add button, and requests the share list through ApiClient.
 * Each server reply comes back as an ApiEvent on the main thread, and its type selects the
 * list-load, add or removal branch. phoneMode is read from FormatUtils and refreshed on a Holder
 * event; it decides whether the target field takes a phone number or an email. The position field
 * carries a pending removal's index from the confirm dialog to its reply.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.ShareListAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.ShareEntity;
import com.belvevex.network.event.Holder;
import com.belvevex.network.util.ClickUtils;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class AccessShareActivity extends BaseActivity {

    TextView wayText;
    EditText targetInput;
    EditText aliasInput;
    ListView shareListView;
    View submitLayout;
    ImageView submitIcon;

    List<ShareEntity> shareEntities = new ArrayList<>();
    ShareListAdapter shareAdapter;
    /**
     * Index of the entry whose removal was confirmed. It is set in the dialog callback and read by
     * the type 14 reply, because that reply carries no index. It is -1 before any removal.
     */
    private int position = -1;
    /**
     * True when the target is a phone number and false for an email; read by updateHint and by the
     * validation on every text change.
     */
    private boolean phoneMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneMode = FormatUtils.isFeatureDisabledAf(this);

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.fra_app_share));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = findViewById(R.id.loading);

        wayText = findViewById(R.id.activity_access_share_wayTv);
        wayText.setText(MeshApplication.currentSsidText);

        targetInput = findViewById(R.id.activity_access_share_ev);
        // Must run after targetInput is found, since it sets that field's hint and input filters.
        updateHint();

        aliasInput = findViewById(R.id.activity_access_share_alias);
        shareListView = findViewById(R.id.activity_access_share_list);
        shareAdapter = new ShareListAdapter(this, shareEntities);
        shareAdapter.setOnItemRemoveListener(new ShareListAdapter.OnItemDeleteListener() {
            @Override
            public void onItemRemove(int position) {
                confirmDelete(position);
            }
        });
        shareListView.setAdapter(shareAdapter);

        submitIcon = findViewById(R.id.activity_access_share_img);
        submitLayout = findViewById(R.id.activity_access_share_Ly);
        // Stays disabled until the validation below first emits true.
        submitLayout.setEnabled(false);
        ClickUtils.throttleClick(submitLayout, new Runnable() {
            @Override
            public void run() {
                submitShare();
            }
        });

        // The row showing the current SSID opens AccessTransActivity.
        findViewById(R.id.activity_access_share_wayLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccessShareActivity.this, AccessTransActivity.class);
                startActivity(intent);
            }
        });

        // combineLatest waits for both fields, and textChanges emits each field's current text on
        // subscription. So the add button gets its state right away and again after every edit.
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(targetInput),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(aliasInput),
                new BiFunction<CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence observer, CharSequence target) {
                        // The arguments are ignored and the fields are read directly. Both fields
                        // must be non-empty, and the target must pass isPhoneNumber or isEmail,
                        // depending on phoneMode at the moment of the edit.
                        if (TextUtils.isEmpty(targetInput.getText()) || TextUtils.isEmpty(aliasInput.getText())) {
                            return false;
                        } else {
                            return phoneMode ? NetValidator.isPhoneNumber(targetInput.getText().toString())
                                : NetValidator.isEmail(targetInput.getText().toString());
                        }
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object enable) {
                        // The combiner's Boolean arrives as Object and is cast back. True sets the
                        // add_bg background and enables the row; false shows ic_add_un and
                        // disables it.
                        submitIcon.setBackgroundResource((boolean) enable ? R.drawable.add_bg : R.drawable.ic_add_un);
                        submitLayout.setEnabled((boolean) enable);
                    }
                })
        .isDisposed();

        // Called directly so that the share list is requested once the screen is built.
        onLoadingFinished();
    }

    /**
     * Hint text and FormatUtils input filters both follow phoneMode, so they are refreshed
     * together.
     */
    private void updateHint() {
        if (phoneMode) {
            targetInput.setHint(getResources().getString(R.string.fra_app_share_hint_share_phone));
        } else {
            targetInput.setHint(getResources().getString(R.string.v_e_email));
        }
        FormatUtils.applyInputFilters(phoneMode, targetInput, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_access_share;
    }

    /**
     * Shows the loading view and requests the share list for the current mesh; the type 15 reply
     * hides the view and fills the list.
     */
    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        ApiClient.getInstance().getShareList(MeshApplication.getCurrentMeshId());
    }

    /**
     * Sends the target and alias with the flag true; the type 13 branch dismisses the loading and
     * adds the row.
     */
    private void submitShare() {
        showLoading();
        ApiClient.getInstance().shareOrRemoveUser(targetInput.getText().toString(), MeshApplication.getCurrentMeshId(), true, aliasInput.getText().toString());
    }

    /**
     * The title names the user id at the given index, and nothing is sent until the dialog is
     * confirmed.
     */
    private void confirmDelete(final int position) {
        OperateDialog operateDialog = new OperateDialog(this);
        operateDialog.setTitle(String.format(getResources().getString(R.string.fra_app_share_delete), shareEntities.get(position).getUserId()));
        operateDialog.setEnsureText(getResources().getString(R.string.ensure));
        operateDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean confirm) {
                if (confirm) {
                    showLoading();
                    // Kept in the field because the reply event only says whether the removal
                    // worked.
                    AccessShareActivity.this.position = position;
                    String userId = shareEntities.get(AccessShareActivity.this.position).getUserId();
                    // The false flag with an empty alias asks to remove that user id from the
                    // current mesh; the type 14 branch then drops the row.
                    ApiClient.getInstance().shareOrRemoveUser(userId, MeshApplication.getCurrentMeshId(), false, "");
                }
            }
        });
        operateDialog.show();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Type 13 answers an add. On 200 the row is built from the input fields as they are now,
        // not from the reply, and the alias is set only when non-empty. Both fields are then
        // cleared, which also makes the validation disable the add button again.
        if (event.type == 13) {
            dismissLoading();
            if (event.status == 200) {
                ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                ShareEntity shareEntity = new ShareEntity();
                shareEntity.setUserId(targetInput.getText().toString());
                if (!TextUtils.isEmpty(aliasInput.getText())) {
                    shareEntity.setAlias(aliasInput.getText().toString());
                }
                shareAdapter.addItem(shareEntity);
                targetInput.setText("");
                aliasInput.setText("");
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        } else if (event.type == 14) {
            dismissLoading();
            if (event.status == 200) {
                shareAdapter.removeItem(position);
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        } else if (event.type == 15) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    JSONArray array = new JSONArray(event.message);
                    for (int i = 0; i < array.length(); i++) {
                        ShareEntity shareEntity = jsonParser.fromJson(array.optString(i), ShareEntity.class);
                        shareEntities.add(shareEntity);
                    }
                    shareAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        }
    }

    /**
     * Re-reads phoneMode and refreshes the hint and filters; the add button follows the new mode
     * only after the next edit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Holder holder) {
        phoneMode = FormatUtils.isFeatureDisabledAf(this);
        updateHint();
    }
}
