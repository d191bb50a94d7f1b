/*
 * Binds upload transfers to list rows: file-type icon, title, progress bar and speed text. Rows
 * whose upload has no file descriptor are left unchanged.
 */
package com.obmerix.android.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.services.TransferUpload;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.AbstractListAdapter;

import java.util.List;

public class UploadsListAdapter extends AbstractListAdapter<TransferUpload> {

    public UploadsListAdapter(Context context, List<TransferUpload> list) {
        super(context, list, R.layout.view_upload_list_item);
    }

    @Override
    protected void populateView(View v, TransferUpload up) {
        if (up.fileDescriptor != null) {
            ImageView imageFileType = (ImageView) findView(v, R.id.view_upload_list_item_icon);
            TextView textFileTitle = (TextView) findView(v, R.id.view_upload_list_item_file_title);
            TextView textSpeed = (TextView) findView(v, R.id.view_upload_list_item_speed);
            ProgressBar progressBar = (ProgressBar) findView(v, R.id.view_upload_list_item_progress_bar);

            textFileTitle.setText(up.fileDescriptor.title);
            imageFileType.setBackgroundResource(UIUtils.getFileTypeIcon(up.fileDescriptor.fileType));
            // Progress max and current value share one scale: bytes, or KB for a file past the int
            // range.
            int unit = up.fileDescriptor.fileSize > Integer.MAX_VALUE ? 1024 : 1;
            progressBar.setMax((int) (up.fileDescriptor.fileSize / unit));

            // Status 0 shows an empty bar; status 1 shows bytes sent and speed; any other status
            // leaves progress as it was.
            if (up.status == 0) {
                textSpeed.setText("");
                progressBar.setProgress(0);
            } else if (up.status == 1) {
                textSpeed.setVisibility(View.VISIBLE);
                progressBar.setProgress((int) (up.totalSent / unit));
                textSpeed.setText(UIUtils.getBytesInHuman(up.averageSpeed) + "/s");
            }

            // A zero or negative average speed clears the text even for status 1, which overrides
            // the speed just written.
            if (up.averageSpeed <= 0) {
                textSpeed.setText("");
            }
        }
    }
}
