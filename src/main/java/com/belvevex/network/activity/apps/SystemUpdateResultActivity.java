/*
 * Shows the outcome of an update as a full-screen, title-less dialog-style page that closes when
 * its root layout is tapped. The integer "index" extra picks what is shown. Codes 0 and 1 show the
 * error image, the failure title and a download- or install-failure line. Code 2 shows the result
 * title with success and failure counts from the "tag" and "hour" extras. Any other value leaves
 * the layout as it is.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotronics.router.R;

public class SystemUpdateResultActivity extends AppCompatActivity {

    private ImageView imageView;
    private TextView titleView,successView, failView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //去除状态栏
        setContentView(R.layout.dialog_update_result);

        // A tap anywhere on the root layout closes the page.
        findViewById(R.id.dialog_update_result_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageView = (ImageView) findViewById(R.id.dialog_update_result_img);
        titleView = (TextView) findViewById(R.id.dialog_update_result_title);
        successView = (TextView) findViewById(R.id.dialog_update_result_success);
        failView = (TextView) findViewById(R.id.dialog_update_result_fail);

        int result = getIntent().getIntExtra("index", -1);

        if (result == 0) {
            imageView.setBackgroundResource(R.drawable.error);
            titleView.setText(getResources().getString(R.string.dialog_update_up_fail));
            successView.setText(getResources().getString(R.string.dialog_update_download_fail1));
            failView.setText("");
        }else if (result == 1) {
            imageView.setBackgroundResource(R.drawable.error);
            titleView.setText(getResources().getString(R.string.dialog_update_up_fail));
            successView.setText(getResources().getString(R.string.dialog_update_up_fail1));
            failView.setText("");
        }  else if(result == 2){
            titleView.setText(getResources().getString(R.string.dialog_update_result_title));
            // For example, "tag" 3 with "hour" 1 formats both count lines and shows the failure
            // line. With "hour" 0 the failure line is formatted but hidden.
            int success = getIntent().getIntExtra("tag", 0);
            int fail = getIntent().getIntExtra("hour", 0);
            String text = String.format(getResources().getString(R.string.dialog_update_result_success), success);
            successView.setText(text);
            if (fail > 0) {
                failView.setVisibility(View.VISIBLE);
            } else {
                failView.setVisibility(View.GONE);
            }
            text = String.format(getResources().getString(R.string.dialog_update_result_fail), fail);
            failView.setText(text);
        }
    }
}
