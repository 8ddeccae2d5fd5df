/*
 * Shows a full-screen, cancellable modem guide whose hint text opens HelpActivity and whose close
 * view dismisses it.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvevex.network.activity.drawer.HelpActivity;
import com.taotronics.router.R;

/**
 * Sets the content, then wires both click targets on the inflated views.
 */
public final class GuideModemDialog extends Dialog {public GuideModemDialog(final Context context) {
      super(context, R.style.DialogActivityTheme);
      this.setContentView(R.layout.dialog_guide_modem);
      final GuideModemDialog guideCheckStatusDialog = (GuideModemDialog)this;
      ((TextView)guideCheckStatusDialog.findViewById(R.id.dialog_guide_modem_modem_hint)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               // The help screen is started without extras, unlike GuideCloseModemDialog's call.
               Intent intent = new Intent(context, HelpActivity.class);
               context.startActivity(intent);
            }
         });
      guideCheckStatusDialog.findViewById(R.id.dialog_guide_modem_close).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               GuideModemDialog.this.dismiss();
            }
         });
      this.setCancelable(true);
      this.setCanceledOnTouchOutside(true);
      Window window = this.getWindow();
      if (window != null) {
         WindowManager.LayoutParams wl;
         wl = window.getAttributes();
         // -1 is MATCH_PARENT, so the window fills the screen in both directions.
         wl.width = -1;
         wl.height = -1;
         window.setAttributes(wl);
      }
   }
}
