/*
 * Shows one image whose Uri is the launching Intent's data, loaded with Glide and center-cropped;
 * tapping the image or the title bar's left button closes the screen.
 */
package com.belvevex.network.activity.drawer;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class ImageActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        // titleView is a BaseActivity field and is assigned here because this screen has no
        // separate initViews step.
        titleView = findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // 获取传递过来的图片链接地址
        Uri uri = getIntent().getData();
        ImageView img = findViewById(R.id.activity_img_img);

        // centerCrop fills the ImageView and crops the overflow instead of letterboxing the image.
        Glide.with(this).load(uri).centerCrop().into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_img;
    }
}
