/*
 * Lets the user enter or edit one short text value (a new list name, a note, a device note or a
 * group name) in a screen whose layout and save behaviour depend on the integer "index" extra it
 * was started with. initViews reads that mode once into the index field, then shows either the
 * single name field or the note block and sets titles and prefilled text. It also watches the
 * visible field so Save is enabled only for 1 to 32 characters. On Save, modes 0 and 7 forward the
 * typed name to ParentManageSelectDeviceActivity and stay open until a TextHolder event closes
 * them. The other modes hand the text back to the caller as a RESULT_OK result and finish.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.event.TextHolder;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParentManageCreateActivity extends BaseActivity {

    /**
     * Heading above the name field; modes 0 and 7 fill it and every other mode blanks it.
     */
    TextView nameTitle;

    EditText nameEdit;

    /**
     * Container for noteTag and noteEdit; its visibility is always set opposite to nameEdit's, so
     * only one input shows per mode.
     */
    View noteLayout;

    /**
     * Label inside the note block; only modes 6 and 8 replace its text.
     */
    TextView noteTag;

    EditText noteEdit;

    /**
     * Screen mode read from the launching intent; both the setup branches and the Save and event
     * handlers switch on it, so it must be set before any click or event arrives.
     */
    private int index;

    @Override
    protected int getLayoutId() {
        // Every mode shares this one layout and differs only in which views are shown and what
        // they say.
        return R.layout.activity_parent_manage_create_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews() {
        // titleView is not declared here, so it is a field from a superclass; it is assigned here
        // before any mode branch uses it.
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Save is made visible for every mode, including modes with no branch below; for those,
        // pressing it does nothing.
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Modes 0 and 7 use nameEdit and start the next screen, mode 5 returns nameEdit's
                // text, and modes 3, 4, 6 and 8 return noteEdit's text.
                if (index == 0) {
                    Intent intent = new Intent(ParentManageCreateActivity.this, ParentManageSelectDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    // The next screen gets its own mode as a string, so mode 0 here becomes "0"
                    // there while mode 7 becomes "3".
                    bundle.putString("index", "0");
                    bundle.putString("nickname", nameEdit.getText().toString());
                    intent.putExtras(bundle);
                    // This activity is not finished here; it stays on the back stack until the
                    // Event handler closes it.
                    startActivity(intent);
                } else if (index == 3) {
                    Intent intent = new Intent();
                    // The typed text comes back under the key "index", the same key used for the
                    // mode on the way in, so callers must read it as a string result.
                    intent.putExtra("index", noteEdit.getText().toString());
                    ParentManageCreateActivity.this.setResult(RESULT_OK, intent);
                    ParentManageCreateActivity.this.finish();
                } else if (index == 4) {
                    Intent intent = new Intent();
                    intent.putExtra("index", noteEdit.getText().toString());
                    ParentManageCreateActivity.this.setResult(RESULT_OK, intent);
                    ParentManageCreateActivity.this.finish();
                } else if (index == 5) {
                    Intent intent = new Intent();
                    // Mode 5 is the only returning mode whose input is nameEdit rather than
                    // noteEdit.
                    intent.putExtra("index", nameEdit.getText().toString());
                    ParentManageCreateActivity.this.setResult(RESULT_OK, intent);
                    ParentManageCreateActivity.this.finish();
                } else if (index == 6) {
                    Intent intent = new Intent();
                    intent.putExtra("index", noteEdit.getText().toString());
                    ParentManageCreateActivity.this.setResult(RESULT_OK, intent);
                    ParentManageCreateActivity.this.finish();
                } else if (index == 7) {
                    Intent intent = new Intent(ParentManageCreateActivity.this, ParentManageSelectDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("index", "3");
                    bundle.putString("nickname", nameEdit.getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (index == 8) {
                    Intent intent = new Intent();
                    intent.putExtra("index", noteEdit.getText().toString());
                    ParentManageCreateActivity.this.setResult(RESULT_OK, intent);
                    ParentManageCreateActivity.this.finish();
                }
            }
        });

        nameTitle = (TextView) findViewById(R.id.activity_parent_manage_create_nameTitle);
        nameEdit = (EditText) findViewById(R.id.activity_parent_manage_create_name_ev);
        noteLayout = findViewById(R.id.activity_parent_manage_create_name_noteLy);
        noteTag = (TextView) findViewById(R.id.activity_parent_manage_create_name_noteTag);
        noteEdit = (EditText) findViewById(R.id.activity_parent_manage_create_name_note);

        // A missing extra defaults to 0, so a plain launch becomes the create-list flow.
        index = getIntent().getIntExtra("index", 0);

        if (index == 0) {
            titleView.setTitle(getResources().getString(R.string.create_list1));
            titleView.setSaveText(getResources().getString(R.string.next));
            nameTitle.setText(getResources().getString(R.string.create_list));

            nameEdit.setVisibility(View.VISIBLE);
            noteLayout.setVisibility(View.GONE);

            // RxTextView emits the current text once on subscribe and then on each change, so the
            // enable check runs for every edit of this field.
            RxTextView.textChanges(nameEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    // Save is enabled only for 1 to 32 characters; for example, an empty field or
                    // a 33-character name disables it, while a 32-character one enables it.
                    boolean enable = !(TextUtils.isEmpty(charSequence) || nameEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            // Runs after the subscribe's first emission, so Save starts disabled even if the field
            // already holds text, and turns on only after the next edit.
            titleView.setSaveEnable(false);
        } else if (index == 3) {
            titleView.setSaveText(getResources().getString(R.string.save));
            nameTitle.setText("");

            nameEdit.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);

            String tag = getIntent().getStringExtra("tag");
            String nickname = getIntent().getStringExtra("nickname");
            // Mode 3 takes its title from the "nickname" extra and leaves noteTag at its layout
            // text.
            titleView.setTitle(nickname);

            // A null or empty tag leaves the field blank rather than filling it with nothing.
            if (!TextUtils.isEmpty(tag)) {
                noteEdit.setText(tag);
            }

            RxTextView.textChanges(noteEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || noteEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            // As in mode 0, this overrides the evaluation of the prefilled tag, so an unchanged
            // tag cannot be saved until it is edited.
            titleView.setSaveEnable(false);
        } else if (index == 4) {
            titleView.setTitle(getResources().getString(R.string.device_note));
            titleView.setSaveText(getResources().getString(R.string.save));
            nameTitle.setText("");

            nameEdit.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);

            String tag = getIntent().getStringExtra("tag");
            if (!TextUtils.isEmpty(tag)) {
                noteEdit.setText(tag);
                // The device-note title set above is replaced by the existing tag when one is
                // given.
                titleView.setTitle(tag);
            }

            RxTextView.textChanges(noteEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || noteEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            titleView.setSaveEnable(false);
        } else if (index == 5) {
            titleView.setTitle(getResources().getString(R.string.note));
            titleView.setSaveText(getResources().getString(R.string.save));
            nameTitle.setText("");

            nameEdit.setVisibility(View.VISIBLE);
            // Mode 5 reuses the name field for a note, so it swaps in a note hint and blanks the
            // heading.
            nameEdit.setHint(getResources().getString(R.string.v_e_parent_note));
            noteLayout.setVisibility(View.GONE);

            String tag = getIntent().getStringExtra("tag");
            if (!TextUtils.isEmpty(tag)) {
                nameEdit.setText(tag);
            }

            RxTextView.textChanges(nameEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || nameEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            titleView.setSaveEnable(false);
        } else if (index == 6) {
            titleView.setSaveText(getResources().getString(R.string.save));
            nameTitle.setText("");

            nameEdit.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            // Modes 6 and 8 relabel the note block for a group name; their title is set only when
            // a tag is passed in.
            noteTag.setText(getResources().getString(R.string.act_parent_manage_detail_group_name));

            String tag = getIntent().getStringExtra("tag");
            if (!TextUtils.isEmpty(tag)) {
                noteEdit.setText(tag);
                titleView.setTitle(tag);
            }

            RxTextView.textChanges(noteEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || noteEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            titleView.setSaveEnable(false);
        } else if (index == 7) {
            // Mode 7 sets up exactly like mode 0 and differs only in the mode string it passes on
            // at Save.
            titleView.setTitle(getResources().getString(R.string.create_list1));
            titleView.setSaveText(getResources().getString(R.string.next));
            nameTitle.setText(getResources().getString(R.string.create_list));

            nameEdit.setVisibility(View.VISIBLE);
            noteLayout.setVisibility(View.GONE);

            RxTextView.textChanges(nameEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || nameEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            titleView.setSaveEnable(false);
        } else if (index == 8) {
            titleView.setSaveText(getResources().getString(R.string.save));
            nameTitle.setText("");

            nameEdit.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            noteTag.setText(getResources().getString(R.string.act_parent_manage_detail_group_name));

            String tag = getIntent().getStringExtra("tag");
            if (!TextUtils.isEmpty(tag)) {
                noteEdit.setText(tag);
                titleView.setTitle(tag);
            }

            RxTextView.textChanges(noteEdit).subscribe(new Consumer() {
                @Override
                public void accept(Object charSequence) {
                    updateSaveEnable((CharSequence) charSequence);
                }

                public void updateSaveEnable(CharSequence charSequence) {
                    boolean enable = !(TextUtils.isEmpty(charSequence) || noteEdit.getText().toString().length() > 32);
                    titleView.setSaveEnable(enable);
                }
            }).isDisposed();
            titleView.setSaveEnable(false);
        }
    }

    /**
     * Delivered on the main thread so finish() runs on the UI thread, and only when a TextHolder
     * event actually reaches this object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TextHolder object) {
        // Only the forwarding modes 0 and 7 close on this event, which ends the create flow once
        // the next screen is done; the other modes ignore it.
        if (index == 0 || index == 7) {
            finish();
        }
    }
}
