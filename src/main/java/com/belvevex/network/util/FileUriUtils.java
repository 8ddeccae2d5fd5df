package com.belvevex.network.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriUtils {

    public static Uri getFileUri(Activity activity, File file) {
        Uri photoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        } else {
            photoUri = Uri.fromFile(file);
        }
        return photoUri;
    }

}
