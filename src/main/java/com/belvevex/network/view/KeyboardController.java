/*
 * Drives a custom KeyboardView, dazooKeyboard, that types into one EditText at a time in place of
 * the system input method. The constructor and setEditText load the key layout and attach one
 * shared action listener, whose onKey edits the field's text at its selection start. Show and hide
 * act on keyboardContainer when one was given, otherwise on dazooKeyboard itself. Optional
 * listeners hear about delete on an empty field, typed keys and visibility changes.
 */
package com.belvevex.network.view;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.taotronics.router.R;

/***************************************************************************                           ***
 ***
 * <p>
 * Description : 自定义键盘
 ***
 ****************************************************************************
 */

public class KeyboardController {

    private OnDeleteKeyListener deleteListener;
    private OnVisibilityChangedListener visibilityListener;
    private OnKeyTextListener textListener;
    /**
     * Shared by every EditText this controller serves; only onKey does anything, and the other
     * callbacks are empty.
     */
    private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int i) {

        }

        @Override
        public void onRelease(int i) {

        }

        @Override
        public void onKey(int i, int[] ints) {
            Editable editable = editText.getText();
            // Edits happen at the selection start, so a selected range is not replaced; a key
            // typed with a selection goes in before it.
            int start = editText.getSelectionStart();
            switch (i) {
                case Keyboard.KEYCODE_DELETE:// delete button
                    // Delete removes the character before the cursor: in abcd with the cursor at 3
                    // it removes c. At position 0 nothing happens, and only an empty field
                    // triggers deleteListener.
                    if (editable != null && editable.length() > 0) {
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    } else {
                        if (deleteListener != null) {
                            deleteListener.onKeyCodeDelClickedListener();
                        }
                    }
                    break;
                // Done hides the same view showKeyboard reveals and notifies visibilityListener,
                // which hideKeyboard does not do.
                case Keyboard.KEYCODE_DONE: // close button
                    if (keyboardContainer != null) {
                        keyboardContainer.setVisibility(View.GONE);
                    } else {
                        dazooKeyboard.setVisibility(View.GONE);
                    }
                    if (visibilityListener != null) {
                        visibilityListener.OnVisibilityChanged();
                    }
                    break;
                default:  //other button
                    // The key code is cast to a char and inserted at the cursor. textListener
                    // hears it first, but only when the field already holds two or more
                    // characters, so typing into ab notifies while typing into a does not.
                    if (editable != null && editable.length() >= 2 && textListener != null) {
                        textListener.onKeyCodeDelClickedListener(Character.toString((char) i));
                    }
                    editable.insert(start, Character.toString((char) i)); //append text typed by user
                    break;
            }
        }

        @Override
        public void onText(CharSequence charSequence) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    };
    /**
     * Hides the keyboard under the same rules as hideKeyboard, packaged so it can be posted to a
     * Handler or View.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (keyboardContainer != null) {
                if (keyboardContainer.getVisibility() == View.VISIBLE) {
                    keyboardContainer.setVisibility(View.GONE);
                }
            } else if (dazooKeyboard != null) {
                if (dazooKeyboard.getVisibility() == View.VISIBLE) {
                    dazooKeyboard.setVisibility(View.GONE);
                }
            }
        }
    };
    private View keyboardContainer;
    private DazooKeyboard dazooKeyboard;
    private EditText editText;
    private Keyboard keyboardLayout;


    public KeyboardController(View keyboardContainer, DazooKeyboard dazooKeyboard, EditText editText) {
        this.keyboardContainer = keyboardContainer;
        this.dazooKeyboard = dazooKeyboard;
        this.editText = editText;
        keyboardLayout = new Keyboard(editText.getContext(), R.xml.customer_key_board);
        // TYPE_NULL stops the system input method from treating the field as text input, leaving
        // this keyboard as its input; key previews are also turned off.
        this.editText.setInputType(InputType.TYPE_NULL);
        this.dazooKeyboard.setOnKeyboardActionListener(keyboardActionListener);
        this.dazooKeyboard.setKeyboard(keyboardLayout);
        this.dazooKeyboard.setEnabled(true);
        this.dazooKeyboard.setPreviewEnabled(false);

    }

    /**
     * Retargets the shared keyboard to another field, reloads the key layout with that field's
     * context and shows the keyboard. Later keys go to the new field.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
        keyboardLayout = new Keyboard(editText.getContext(), R.xml.customer_key_board);
        this.editText.setCursorVisible(true);
        dazooKeyboard.setOnKeyboardActionListener(keyboardActionListener);
        dazooKeyboard.setKeyboard(keyboardLayout);
        dazooKeyboard.setEnabled(true);
        dazooKeyboard.setPreviewEnabled(false);
        showKeyboard();
    }

    /**
     * Receives the text of a typed key, subject to the length rule in onKey.
     */
    public static interface OnKeyTextListener {
        public void onKeyCodeDelClickedListener(String t);
    }

    public static interface OnDeleteKeyListener {
        public void onKeyCodeDelClickedListener();
    }

    public void setDeleteListener(OnDeleteKeyListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static interface OnVisibilityChangedListener {
        public void OnVisibilityChanged();
    }

    public void setVisibilityListener(OnVisibilityChangedListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public void setTextListener(OnKeyTextListener textListener) {
        this.textListener = textListener;
    }

    /**
     * Makes the target view visible if it is gone or invisible, then notifies visibilityListener
     * even when it was already visible. With neither view present it returns without notifying.
     */
    public void showKeyboard() {
        if (keyboardContainer != null) {
            int visibility = keyboardContainer.getVisibility();
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                keyboardContainer.setVisibility(View.VISIBLE);
            }
        } else if (dazooKeyboard != null) {
            int visibility = dazooKeyboard.getVisibility();
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                dazooKeyboard.setVisibility(View.VISIBLE);
            }
        } else {
            return;
        }
        if (visibilityListener != null) {
            visibilityListener.OnVisibilityChanged();
        }
    }

    /**
     * Only a view that is currently visible is changed to GONE, and no listener is notified.
     */
    public void hideKeyboard() {
        if (keyboardContainer != null) {
            if (keyboardContainer.getVisibility() == View.VISIBLE) {
                keyboardContainer.setVisibility(View.GONE);
            }
        } else if (dazooKeyboard != null) {
            if (dazooKeyboard.getVisibility() == View.VISIBLE) {
                dazooKeyboard.setVisibility(View.GONE);
            }
        }
    }

    public int getKeyboardVisibility() {
        if (keyboardContainer != null) {
            return keyboardContainer.getVisibility();
        } else if (dazooKeyboard != null) {
            return dazooKeyboard.getVisibility();
        } else {
            return View.GONE;
        }
    }
}
