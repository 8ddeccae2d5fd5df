/*
 * Edits a note and a comma-separated list of URLs and returns them to the caller. A combineLatest
 * over both EditTexts updates a remaining-characters counter and turns the save button on or off
 * on each edit. Saving puts the note and the lowercased URL text into the result Intent. Existing
 * values from a passed ParentDetailEntity are loaded after the watcher is subscribed, and the
 * button is then forced off.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.ParentDetailEntity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

/**
 * 自定义网址管理类
 */
public class ParentManageUrlActivity extends BaseActivity {

    private TextView countText;
    private EditText noteEdit;
    private EditText urlEdit;
    private TextView saveButton;

    /**
     * The entry passed under "index". When it is null, the fields start empty.
     */
    private ParentDetailEntity parentDetail;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parent_manage_url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        parentDetail = (ParentDetailEntity) intent.getSerializableExtra("index");

        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        countText = findViewById(R.id.activity_parent_manage_url_number);
        noteEdit = findViewById(R.id.activity_parent_manage_url_noteEv);
        urlEdit = findViewById(R.id.activity_parent_manage_url_urlEv);
        saveButton = findViewById(R.id.activity_parent_manage_url_save);

        titleView = findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setTitle(getResources().getString(R.string.add_net_font_title));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("index", noteEdit.getText().toString());
                // The URL text is lowercased before it is returned, and the note is returned as
                // typed.
                intent.putExtra("tag", urlEdit.getText().toString().toLowerCase());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Both streams emit their current text on subscribe, so the counter and the button state
        // are set straight away and again after every edit in either field.
        Observable.combineLatest(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(noteEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(urlEdit),
                new io.reactivex.functions.BiFunction<CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence charSequence, CharSequence charSequence2) {

                        if (TextUtils.isEmpty(urlEdit.getText())) {
                            countText.setText("500/500");
                        } else {
                            // Remaining count is 500 minus the URL length, so 120 characters show
                            // "380/500". Nothing here stops the value from going below zero.
                            int len = 500 - urlEdit.getText().length();
                            countText.setText(len + "/500");
                        }

                        // Both the note and the URL text must be non-empty before saving is
                        // allowed.
                        if (TextUtils.isEmpty(noteEdit.getText())
                                || TextUtils.isEmpty(urlEdit.getText())) {
                            return false;
                        }

                        String text = urlEdit.getText().toString();
                        // Comma-separated entries are limited to 32, so 33 entries disable saving.
                        // String.split drops trailing empty pieces, so "a,b," counts as 2 entries.
                        // Text without a comma always passes.
                        if (text.contains(",")) {
                            String[] urls = text.split(",");
                            if (urls.length > 32) {
                                return false;
                            }
                        }
                        return true;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Besides the enabled flag, text colour and background are switched so the
                        // button looks active or inactive.
                        Boolean saveEnabled = (Boolean) o;
                        if (saveEnabled) {
                            saveButton.setEnabled(true);
                            saveButton.setTextColor(Color.WHITE);
                            ParentManageUrlActivity.this.saveButton.setBackground(ContextCompat.getDrawable(ParentManageUrlActivity.this, R.drawable.shape_wireless_save));
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setTextColor(Color.parseColor("#B2B2B2"));
                            ParentManageUrlActivity.this.saveButton.setBackground(ContextCompat.getDrawable(ParentManageUrlActivity.this, R.drawable.shape_send_disable));
                        }
                    }
                }).isDisposed();

        if (parentDetail != null) {
            noteEdit.setText(parentDetail.getDesc());

            // Joins the stored URLs with commas and no trailing comma, so ["a.com","b.com"]
            // becomes "a.com,b.com". setText here fires the watcher and updates the counter.
            String[] modes = parentDetail.getUrls();
            if (modes != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < modes.length; i++) {
                    sb.append(modes[i]);
                    if (i < modes.length - 1) {
                        sb.append(",");
                    }
                }
                String text = sb.toString();
                urlEdit.setText(text);
            }
        }

        // Runs after the prefill has fired the watcher, so the button starts disabled even when
        // the loaded values are valid. It is re-enabled only after the next edit.
        saveButton.setEnabled(false);
        saveButton.setTextColor(Color.parseColor("#B2B2B2"));
        ParentManageUrlActivity.this.saveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_send_disable));
    }
}
