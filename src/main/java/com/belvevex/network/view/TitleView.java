/*
 * Inflates a title-bar layout into this RelativeLayout and passes taps on its back control and its
 * save text to listeners that the owning screen registers. The constructor looks up the title,
 * save and split-line views once and keeps them in fields, and the setters then change their text,
 * visibility or enabled state. A listener may be set or replaced at any time, because each click
 * handler reads the field when the tap happens. A tap with no listener set does nothing.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 标题栏：返回键、标题、右侧保存按钮和底部分割线
 */
public class TitleView extends RelativeLayout {

    private TextView titleText;
    private TextView saveText;
    private View splitLine;
    private LeftClickListener leftClickListener;
    private OnSaveClickListener saveClickListener;

    public TitleView(Context context) {
        // Delegates with null attributes, so that inflation and view lookup happen only in the
        // two-argument constructor.
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot set to true, the layout's views become children of this view, so the
        // findViewById calls that follow find them.
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        titleText = findViewById(R.id.view_title_title);
        saveText = findViewById(R.id.view_title_save);
        splitLine = findViewById(R.id.view_title_split);
        // The back control is not kept in a field; only its click is wired here.
        findViewById(R.id.view_title_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onLeftClicked();
                }
            }
        });
        // A disabled save text gets no click, so the listener only hears enabled taps.
        saveText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveClickListener != null) {
                    saveClickListener.onSaveClicked();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setSaveText(String text) {
        saveText.setText(text);
    }

    public String getSaveText() {
        // TextView.getText never returns null, so a save text that was never set comes back as an
        // empty string.
        return saveText.getText().toString();
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE, and
     * passes it straight to the save text.
     */
    public void setSaveVisible(int visibility) {
        saveText.setVisibility(visibility);
    }

    public void setSaveEnable(boolean enable) {
        saveText.setEnabled(enable);
    }

    public void setSplitLineVisible(int visibility) {
        splitLine.setVisibility(visibility);
    }

    public void setLeftClickedListener(LeftClickListener listener) {
        leftClickListener = listener;
    }

    /**
     * Sets the listener for taps on the save text. A later call replaces the earlier listener, and
     * null stops the calls.
     */
    public void setOnTextClickedListener(OnSaveClickListener listener) {
        saveClickListener = listener;
    }

    /**
     * 返回键点击
     */
    public interface LeftClickListener {
        void onLeftClicked();
    }

    /**
     * 保存按钮点击
     */
    public interface OnSaveClickListener {
        void onSaveClicked();
    }
}
