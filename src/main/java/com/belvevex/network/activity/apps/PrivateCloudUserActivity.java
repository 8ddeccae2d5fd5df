/*
 * Collects a user name and password for a private cloud user, either a new user or one prefilled
 * for editing, and returns it to the calling screen as a result. The save button is enabled only
 * while both fields are non-empty. On save, a name already in the caller's list of existing users
 * shows a notice instead of submitting; otherwise startSubmitWait runs the base class submit flow.
 * When onSubmitSuccess gets the saveUser tag, it builds a CloudUserEntity from the fields, returns
 * it under the tag extra with RESULT_OK and closes the screen.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.CloudUserEntity;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;

/**
 * 磁盘外部用户
 */
@SuppressWarnings("all")
public class PrivateCloudUserActivity extends BaseActivity {

    /**
     * Names the caller passed under the index extra; when it is null, no duplicate check is made.
     */
    private ArrayList<String> existingUsers;

    EditText userEdit;

    LastInputEditText passEdit;

    private View passIcon;

    private View passIconAlt;

    TextView titleText;

    /**
     * Tracks the password visibility toggle; each tap flips it and swaps which of the two icons is
     * shown.
     */
    private boolean passVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        existingUsers = getIntent().getStringArrayListExtra("index");
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_cloud_user;
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag3_s4));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // The check is an exact, case-sensitive List.contains match on the typed name.
                if (existingUsers != null && existingUsers.contains(userEdit.getText().toString())) {
                    showUserExistsDialog();
                    return;
                }
                startSubmitWait("saveUser");
            }
        });

        titleText = findViewById(R.id.activity_cloud_user_title);

        userEdit = findViewById(R.id.activity_cloud_user_userEv);
        passEdit = findViewById(R.id.activity_cloud_user_passEv);
        passIcon = findViewById(R.id.activity_cloud_user_passImg);
        passIconAlt = findViewById(R.id.activity_cloud_user_passImg1);

        findViewById(R.id.activity_cloud_user_passImgLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passVisible = !passVisible;
                passIcon.setVisibility(passVisible ? View.GONE : View.VISIBLE);
                passIconAlt.setVisibility(passVisible ? View.VISIBLE : View.GONE);
                passEdit.setDazooEllipsize(passVisible);
                passIcon.requestFocus();
            }
        });

        CloudUserEntity entity = (CloudUserEntity) getIntent().getSerializableExtra("tag");
        // An entity under the tag extra means editing, so the title changes and both fields are
        // prefilled.
        if (entity != null) {
            titleText.setText(getResources().getString(R.string.update_user));
            userEdit.setText(entity.getName());
            passEdit.setText(entity.getPasswd());
        }

        // The button starts disabled. combineLatest first emits once both text streams have
        // emitted, and RxTextView emits the current text on subscribe, so the state is corrected
        // at once; e.g. it is enabled straight away when editing a prefilled user.
        titleView.setSaveEnable(false);
        // save is enabled only while both user name and password are filled in
        Observable.combineLatest(RxTextView.textChanges(userEdit), RxTextView.textChanges(passEdit), new BiFunction() {
            @Override
            public Object apply(Object charSequence, Object charSequence2) {
                // The function reads the fields directly rather than the emitted values; if either
                // field is empty it returns false.
                if (TextUtils.isEmpty(userEdit.getText())) {
                    return false;
                }
                if (TextUtils.isEmpty(passEdit.getText())) {
                    return false;
                }
                return true;
            }
        }).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                titleView.setSaveEnable((Boolean) o);
            }
        }).isDisposed();
    }

    private void showUserExistsDialog() {
        OperateDialog dialog = new OperateDialog(this);
        dialog.setTitle(getResources().getString(R.string.dialog_user_info));
        dialog.setEnsureVisibility(View.GONE);
        dialog.setCancelText(getResources().getString(R.string.ensure));
        dialog.show();
    }

    @Override
    protected void onSubmitSuccess(String tag) {
        super.onSubmitSuccess(tag);
        // Other submit tags get only the base class handling.
        if ("saveUser".equals(tag)) {
            CloudUserEntity cloudUserEntity = new CloudUserEntity();
            cloudUserEntity.setName(userEdit.getText().toString());
            cloudUserEntity.setPasswd(passEdit.getText().toString());
            Intent intent = new Intent();
            // The caller reads the new or edited user from the tag extra; this screen checks the
            // password only for being non-empty.
            intent.putExtra("tag", cloudUserEntity);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
