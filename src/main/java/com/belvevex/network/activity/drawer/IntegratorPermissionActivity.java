/*
 * Manages the list of accounts given permission: a list whose header holds a phone-or-email input
 * and a note input, with add and remove actions. onLoadingFinished asks for the list, and the
 * replies arrive as ApiEvents on the main thread, dispatched by type. Type 25 fills the list from
 * a JSON array, type 17 confirms an add and puts the typed entry first, and type 18 confirms a
 * removal at the saved position. The integrators list is handed to IntegratorAdapter. Each handler
 * changes it and then updates the count title and the empty view. phoneMode decides whether the
 * input is checked as a phone number or an email, and a Holder event re-reads it.
 */
package com.belvevex.network.activity.drawer;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.drawer.IntegratorAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.ShareEntity;
import com.belvevex.network.event.Empty;
import com.belvevex.network.event.Holder;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class IntegratorPermissionActivity extends BaseActivity {

    /**
     * Handed to the adapter when it is built. The type 25 handler adds to it directly and then
     * notifies the adapter, while add and remove go through adapter methods.
     */
    private List<ShareEntity> integrators = new ArrayList<>();
    private EditText phoneInput;
    private EditText noteInput;
    private View addButton;
    private ImageView addIcon;
    private IntegratorAdapter integratorAdapter;
    /**
     * Index of the row picked for removal. It is set when the user confirms and read twice: when
     * the removal is sent and when the type 18 success removes the row.
     */
    private int position;
    private TextView listTitle;
    private View emptyView;
    /**
     * True means the input is hinted and checked as a phone number, false as an email. It is set
     * in onCreate and again on each Holder event.
     */
    private boolean phoneMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneMode = FormatUtils.isFeatureDisabledAf(IntegratorPermissionActivity.this);

        connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.nav_add_permission));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        ListView list = (ListView) findViewById(R.id.activity_permission_list);
        // The inputs, the list title and the empty view live in a header inflated into the list,
        // so they scroll with the rows and are looked up through listHeader. The add button and
        // its icon are looked up on the activity instead.
        View listHeader = LayoutInflater.from(IntegratorPermissionActivity.this).inflate(R.layout.activity_integrator_permission_header, null);
        list.addHeaderView(listHeader);
        noteInput = (EditText) listHeader.findViewById(R.id.activity_permission_note);
        phoneInput = (EditText) listHeader.findViewById(R.id.activity_permission_phone);

        // Must run after phoneInput is assigned, because it sets the hint and the input filters on
        // that field.
        updateInputHints();

        listTitle = (TextView) listHeader.findViewById(R.id.activity_permission_listTv);
        emptyView = (View) listHeader.findViewById(R.id.activity_permission_empty);
        integratorAdapter = new IntegratorAdapter(IntegratorPermissionActivity.this, integrators);
        integratorAdapter.setRemoveListener(new IntegratorAdapter.RemoveListener() {     //移出权限
            @Override
            public void onRemove(final int index) {
                // A new confirmation dialog is built on every remove tap. Its text is formatted
                // with the alias and user id of the row at index.
                OperateTitleDialog tipDialog = new OperateTitleDialog(IntegratorPermissionActivity.this);      //删除提示
                tipDialog.setTitle(getResources().getString(R.string.act_integtatoe_delete_title));
                String content = String.format(getResources().getString(R.string.act_integtatoe_delete_content),
                        integrators.get(index).getAlias(), integrators.get(index).getUserId());
                tipDialog.setContent(content);
                tipDialog.setEnsureText(getResources().getString(R.string.ensure));
                tipDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                    @Override
                    public void onOperate(boolean isEnsure) {
                        if (isEnsure) {
                            // The position is stored only when the user confirms, so cancelling
                            // leaves the earlier value as it was.
                            IntegratorPermissionActivity.this.position = index;
                            submitDeletePermission();
                        }
                    }
                });
                tipDialog.show();
            }
        });

        list.setAdapter(integratorAdapter);

        addButton = (View) findViewById(R.id.activity_permission_add);
        addButton.setOnClickListener(new View.OnClickListener() {    //添加管理权限
            @Override
            public void onClick(View v) {
                submitAddPermission();
            }
        });
        // Starts disabled, and the combined input check below switches it on.
        addButton.setEnabled(false);
        addIcon = (ImageView) findViewById(R.id.activity_permission_addImg);

        // RxTextView.textChanges emits the current text on subscribe, so combineLatest runs the
        // check once right away and again on every edit to either field. The function reads both
        // EditTexts directly rather than the emitted values.
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(phoneInput), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(noteInput),
                new BiFunction<CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence mobile, CharSequence pwd) throws Exception {
                        // An empty note or an empty phone/email field always disables adding,
                        // whatever the mode.
                        if (TextUtils.isEmpty(noteInput.getText()) || TextUtils.isEmpty(phoneInput.getText())) {
                            return false;
                        } else {
                            // For example, with phoneMode true, a note of "Office" and a typed
                            // number enable adding only if NetValidator.isPhoneNumber accepts the
                            // number.
                            if (phoneMode) {
                                return NetValidator.isPhoneNumber(phoneInput.getText().toString());
                            } else {
                                return NetValidator.isEmail(phoneInput.getText().toString());
                            }
                        }
                    }
                }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object enable) throws Exception {
                // The icon background and the button's enabled state always change together.
                addIcon.setBackgroundResource((Boolean) enable ? R.drawable.add_bg : R.drawable.ic_add_un);
                addButton.setEnabled((Boolean) enable);
            }
        }).isDisposed();

        // onLoadingFinished is overridden below to show the loader and request the list, so this
        // call does the first load.
        onLoadingFinished();

        EventBus.getDefault().post(new Empty());
    }

    private void updateInputHints() {
        if (phoneMode) {
            phoneInput.setHint(getResources().getString(R.string.act_integratoe_hint_phone));
        } else {
            phoneInput.setHint(getResources().getString(R.string.v_e_email));
        }
        FormatUtils.applyInputFilters(phoneMode, phoneInput, IntegratorPermissionActivity.this);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        ApiClient.getInstance().getSubSIList();
    }

    private void submitAddPermission() {  //添加管理权限
        showLoading();
        // Sends the typed phone or email and the note. The type 17 success handler reads the
        // fields again to build the new row.
        ApiClient.getInstance().addOrRemoveSubSI(true, phoneInput.getText().toString(), noteInput.getText().toString());
    }

    private void submitDeletePermission() { //移出管理权限
        showLoading();
        String id = integrators.get(position).getUserId();
        // Removal sends only the stored user id, with a null note.
        ApiClient.getInstance().addOrRemoveSubSI(false, id, null);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // On success, the entry is built from the current input text and inserted at index 0, the
        // title and empty view are refreshed, and both inputs are cleared. Clearing them disables
        // the add button again through the text stream.
        if (event.type == 17) {
            dismissLoading();
            if (event.status == 200) {
                ToastUtils.showToast(IntegratorPermissionActivity.this, getResources().getString(R.string.tip_si_add));
                ShareEntity integratorEntity = new ShareEntity();
                integratorEntity.setAlias(noteInput.getText().toString());
                integratorEntity.setUserId(phoneInput.getText().toString());
                integratorAdapter.addItem(integratorEntity, 0);
                // The title format gets the list size: for example, three entries format the title
                // with 3.
                String title = String.format(getResources().getString(R.string.act_integtatoe_list_title), integrators.size());
                listTitle.setText(title);
                emptyView.setVisibility(integrators.size() == 0 ? View.VISIBLE : View.GONE);
                noteInput.setText("");
                phoneInput.setText("");
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(IntegratorPermissionActivity.this, ErrorCodes.getErrorMessage(IntegratorPermissionActivity.this, event.status));
            }
        } else if (event.type == 18) {
            dismissLoading();
            if (event.status == 200) {
                ToastUtils.showToast(IntegratorPermissionActivity.this, getResources().getString(R.string.tip_si_remove));
                // Removes the row at the position saved when removal was confirmed.
                integratorAdapter.removeItem(position);
                String title = String.format(getResources().getString(R.string.act_integtatoe_list_title), integrators.size());
                listTitle.setText(title);
                emptyView.setVisibility(integrators.size() == 0 ? View.VISIBLE : View.GONE);
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(IntegratorPermissionActivity.this, ErrorCodes.getErrorMessage(IntegratorPermissionActivity.this, event.status));
            }
        } else if (event.type == 25) {
            loadingView.hide();
            // A 200 reply with an empty body is not parsed and goes on to the status checks below.
            if (event.status == 200 && !TextUtils.isEmpty(event.message)) {

                try {
                    JSONArray jsonArray = new JSONArray(event.message);
                    com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    // Each array element is read as a string and parsed by Gson into a
                    // ShareEntity. The entries are added after any already in the list rather than
                    // replacing them.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ShareEntity entity = jsonParser.fromJson(jsonArray.optString(i), ShareEntity.class);
                        integrators.add(entity);
                    }
                    String title = String.format(getResources().getString(R.string.act_integtatoe_list_title), integrators.size());
                    listTitle.setText(title);
                    emptyView.setVisibility(integrators.size() == 0 ? View.VISIBLE : View.GONE);
                    integratorAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // If the body is not a JSON array, nothing is added and the title and empty
                    // view stay as they were.
                    e.printStackTrace();
                }

            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(IntegratorPermissionActivity.this, ErrorCodes.getErrorMessage(IntegratorPermissionActivity.this, event.status));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Holder holder) {
        phoneMode = FormatUtils.isFeatureDisabledAf(IntegratorPermissionActivity.this);
        updateInputHints();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_integrator_permission;
    }


}
