/*
 * Cancels a download, but only after the user confirms in a yes/no dialog.
 */
package com.obmerix.android.adapters.menu;

import android.content.Context;
import android.content.DialogInterface;

import com.obmerix.android.R;
import com.obmerix.android.services.TransferDownload;
import com.obmerix.android.util.UIUtils;

/**
 * Cancels the download once the user confirms.
 */
public class CancelMenuAction extends MenuActionBase {

    private final TransferDownload _download;

    public CancelMenuAction(Context context, TransferDownload download) {
        super(context, R.string.cancel);
        _download = download;
    }

    @Override
    public void onClick() {
        // Only the dialog's confirming button is given a listener, so nothing is cancelled until
        // the user confirms.
        UIUtils.showYesNoDialog(getContext(), R.string.cancel_download_message, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _download.cancel();
            }
        });
    }
}
