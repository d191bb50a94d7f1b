/*
 * Removes a finished download: it deletes the file at the descriptor's path, removes the download
 * from the manager's list, and redraws the adapter.
 */
package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.adapters.DownloadsListAdapter;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.services.Engine;
import com.obmerix.android.services.TransferDownload;

import java.io.File;

/**
 * Deletes the downloaded file and takes its download off the list.
 */
public class DeleteFileTransferMenuAction extends MenuActionBase {

    private final DownloadsListAdapter _adapter;
    private final TransferDownload _download;
    private final FileDescriptor _fd;

    public DeleteFileTransferMenuAction(Context context, DownloadsListAdapter adapter, TransferDownload download, FileDescriptor fd) {
        super(context, R.string.delete);
        _adapter = adapter;
        _download = download;
        _fd = fd;
    }

    @Override
    public void onClick() {
        // The file is deleted before the entry leaves the list. The result of delete is not
        // checked.
        new File(_fd.path).delete();
        Engine.INSTANCE.TRANSFER_MANAGER.getDownloads().remove(_download);
        // Redraws the downloads list so the removed entry disappears from the screen.
        _adapter.notifyDataSetChanged();
    }
}
