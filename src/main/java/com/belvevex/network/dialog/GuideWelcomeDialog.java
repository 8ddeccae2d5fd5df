/*
 * Shows a full-screen, cancellable welcome guide; tapping its root layout dismisses it, while its
 * hint text opens HelpActivity.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevex.network.activity.drawer.HelpActivity;
import com.taotronics.router.R;

public final class GuideWelcomeDialog extends Dialog {public GuideWelcomeDialog(final Context context) {
      super(context, R.style.DialogActivityTheme);
      this.setContentView(R.layout.dialog_guide_welcome);
      final GuideWelcomeDialog guideWelcomeDialog = (GuideWelcomeDialog)this;
      ((RelativeLayout)guideWelcomeDialog.findViewById(R.id.dialog_guide_welcome_ly)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
               GuideWelcomeDialog.this.dismiss();
            }
         });
      ((TextView)guideWelcomeDialog.findViewById(R.id.dialog_guide_welcome_modem_hint)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               // Starts HelpActivity with no extras.
               Intent intent = new Intent(context, HelpActivity.class);
               context.startActivity(intent);
            }
         });
      this.setCancelable(true);
      this.setCanceledOnTouchOutside(true);
      Window window = this.getWindow();
      if (window != null) {
         WindowManager.LayoutParams wl;
         wl = window.getAttributes();
         // Both -1 values are MATCH_PARENT, so the window covers the whole screen.
         wl.width = -1;
         wl.height = -1;
         window.setAttributes(wl);
      }
   }
}
