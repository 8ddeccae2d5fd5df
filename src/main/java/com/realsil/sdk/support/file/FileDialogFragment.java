/*
 * Shows a dialog listing the regular files of one directory and hands the tapped file to the
 * hosting activity. onCreate reads the directory and an optional extension filter from the
 * arguments. onCreateDialog builds the list and its FileListAdapter, then calls reload, which
 * clears the adapter, fills it from the directory and notifies it once. A tap cancels the dialog
 * before FileSelectListener.onFileSelected runs, and that callback fires only when the host
 * activity implements the interface.
 */
package com.realsil.sdk.support.file;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.SupportResources;

import java.io.File;

public class FileDialogFragment extends DialogFragment {
    private com.realsil.sdk.support.file.FileListAdapter fileAdapter;
    /**
     * Set only in onAttach when the host implements FileSelectListener; while it is null, a chosen
     * file is not reported anywhere.
     */
    private FileSelectListener listener;
    private String fileDir;
    private String fileExtension;

    private Handler handler = new Handler();

    public interface FileSelectListener {
        void onFileSelected(File file);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the hosting activity receives the choice
        if (context instanceof FileSelectListener) listener = (FileSelectListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments both fields stay null, and a null or empty extension turns filtering
        // off in reload.
        if (args != null) {
            fileDir = args.getString("fileDir");
            fileExtension = args.getString("fileExtension");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(SupportResources.StringRes.rtksdk_title_select_file);

        View dialogView = LayoutInflater.from(getActivity()).inflate(SupportResources.Layout.rtksdk_fragment_select_file, null);

        ListView mListView = dialogView.findViewById(android.R.id.list);
        mListView.setEmptyView(dialogView.findViewById(android.R.id.empty));

        fileAdapter = new FileListAdapter(getActivity());
        mListView.setAdapter(fileAdapter);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final File file = fileAdapter.getFile(position);
                if (file == null) return;

                dialog.cancel();

                if (listener != null) listener.onFileSelected(file);
            }
        });

        // Must come after fileAdapter is assigned above, since reload clears and fills it.
        reload();

        return dialog;
    }

    private void reload() {
        fileAdapter.clear();

        final File file = FileUtils.getFile(fileDir);
        final String dirString = file.getPath();
        // File.listFiles returns null when the path is not a readable directory; that case and an
        // empty directory both leave the adapter empty after the clear.
        File[] files = file.listFiles();

        if (files == null || files.length == 0) {
            Logger.w("no file in the dir: " + dirString);
            return;
        }

        String ext;
        for (File tmpFile : files) {
            if (tmpFile.isFile()) {
                if (!TextUtils.isEmpty(fileExtension)) {
                    ext = FileUtils.getExtension(tmpFile);
                    // Case is ignored: a filter of "bin" and a file reported as "BIN" both become
                    // "BIN" and match. A file whose extension comes back null is kept rather than
                    // skipped.
                    if (ext != null && !fileExtension.toUpperCase().equals(ext.toUpperCase())) {
                        continue;
                    }
                }
                fileAdapter.addFile(tmpFile);
            }
        }
        fileAdapter.notifyDataSetChanged();
    }
}
