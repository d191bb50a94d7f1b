/*
 * Binds each TransferDownload to a row with title, size, type icon, source peer, status label,
 * speed, progress bar and one action button, with the numeric transferStatus choosing which of
 * these show and what they say. The same button asks to cancel, opens the file or clears the
 * transfer depending on that status; its handler reads the transfer from the tag set while
 * binding. The long-press menu picks copy, browse, open, delete and cancel entries from whether
 * the transfer is finished, its status and whether the local file still exists.
 */
package com.obmerix.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.adapters.menu.BrowsePeerMenuAction;
import com.obmerix.android.adapters.menu.CancelMenuAction;
import com.obmerix.android.adapters.menu.CopyFileMenuAction;
import com.obmerix.android.adapters.menu.DeleteFileTransferMenuAction;
import com.obmerix.android.adapters.menu.OpenMenuAction;
import com.obmerix.android.services.TransferDownload;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.AbstractListAdapter;
import com.obmerix.android.views.MenuAction;
import com.obmerix.android.views.MenuAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsListAdapter extends AbstractListAdapter<TransferDownload> {
    /**
     * One listener serves every row's button.
     */
    private final CancelOpenButtonClickListener _cancelOpenButtonClickListener;

    public DownloadsListAdapter(Context context, List<TransferDownload> list) {
        super(context, list, R.layout.view_download_list_item);
        _cancelOpenButtonClickListener = new CancelOpenButtonClickListener();
    }

    @Override
    protected void populateView(View v, TransferDownload data) {
        ImageView icon = (ImageView) findView(v, R.id.transfer_icon);
        TextView title = (TextView) findView(v, R.id.transfer_file_title);
        TextView status = (TextView) findView(v, R.id.transfer_status);
        TextView speed = (TextView) findView(v, R.id.transfer_speed);
        ProgressBar progressBar = (ProgressBar) findView(v, R.id.transfer_progress_bar);
        TextView fromPeer = (TextView) findView(v, R.id.transfer_from_peer_nickname);
        // E.g. a peer "alice" with 12 shared files shows "alice - Sharing 12 files".
        fromPeer.setText(data.peer.getNickname() + " - Sharing " + data.peer.getNumSharedFiles() + " files");
        fromPeer.setTextColor(0xFF2C7FB0);

        title.setText(data.remoteFileDescriptor.title);

        TextView size = (TextView) findView(v, R.id.transfer_file_size);

        // Human-readable size is cached on the remote descriptor and computed only on first bind.
        if (data.remoteFileDescriptor.uiFileSize == null) {
            data.remoteFileDescriptor.uiFileSize = UIUtils.getBytesInHuman(data.remoteFileDescriptor.fileSize);
        }

        size.setText(data.remoteFileDescriptor.uiFileSize);

        icon.setBackgroundResource(UIUtils.getFileTypeIcon(data.remoteFileDescriptor.fileType));

        // The bar's maximum and its progress share one scale: bytes, or KB for a file past the int
        // range.
        int unit = data.remoteFileDescriptor.fileSize > Integer.MAX_VALUE ? 1024 : 1;
        // Example: a 3,000,000,000-byte file exceeds Integer.MAX_VALUE, so unit is 1024 and the
        // max becomes 2,929,687; a 500 MB file keeps unit 1 and raw bytes. Every progress value
        // below divides by the same unit so the bar fills proportionally.
        progressBar.setMax((int) (data.remoteFileDescriptor.fileSize / unit));
        // Hidden only for status 0 here; the branches for 7 and 6 hide it again later.
        progressBar.setVisibility(data.transferStatus == 0 ? View.GONE : View.VISIBLE);

        ImageButton cancelOpenButton = (ImageButton) findView(v, R.id.button_open_cancel);

        // Statuses 0 and 1 show a stop button, 2 hides the button, 3 shows play with a full bar,
        // and 4, 5 and 7 show delete.
        if(data.transferStatus == 0){
            status.setText("Waiting...");
            speed.setText("");
            cancelOpenButton.setImageResource(R.drawable.stop_large);
            cancelOpenButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        } else if (data.transferStatus == 2) {
            status.setText("Checking");
            speed.setText("");
            cancelOpenButton.setVisibility(View.GONE);
        } else if(data.transferStatus == 3){
            cancelOpenButton.setImageResource(R.drawable.play);
            cancelOpenButton.setVisibility(View.VISIBLE);
            // Full size over the same unit equals the max, so a finished row shows a full bar.
            progressBar.setProgress((int) (data.remoteFileDescriptor.fileSize / unit));
            status.setText("Finished");
            speed.setText("");
            speed.setVisibility(View.GONE);
        } else if(data.transferStatus == 1){
            speed.setVisibility(View.VISIBLE);
            status.setText("Downloading");
            cancelOpenButton.setImageResource(R.drawable.stop_large);
            cancelOpenButton.setVisibility(View.VISIBLE);
            // Bytes written so far, scaled by the unit chosen above.
            progressBar.setProgress((int) (data.totalBytesWritten / unit));
            speed.setText(UIUtils.getBytesInHuman(data.averageSpeed) + "/s");
        } else if (data.transferStatus == 5 ||
                   data.transferStatus == 4 ||
                   data.transferStatus == 7) {
            cancelOpenButton.setImageResource(R.drawable.delete);
            cancelOpenButton.setVisibility(View.VISIBLE);
            progressBar.setProgress((int) (data.totalBytesWritten / unit));
            speed.setText("");
            speed.setVisibility(View.GONE);
            if (data.transferStatus == 5) {
                status.setText("Out of sources");
            } else if (data.transferStatus == 4) {
                status.setText("Timed out");
            } else if (data.transferStatus == 7) {
                status.setText("Failed");
                speed.setVisibility(View.GONE);
                cancelOpenButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }

        // Status 6 matches none of the branches above, so it is handled on its own: button and bar
        // hidden, label Canceled.
        if (data.transferStatus == 6) {
            cancelOpenButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            status.setText("Canceled");
            speed.setText("");
        }

        // The tag gives the shared listener this row's transfer.
        cancelOpenButton.setTag(data);
        cancelOpenButton.setOnClickListener(_cancelOpenButtonClickListener);

        // A zero or negative average speed blanks the speed text whichever branch ran above,
        // Downloading included.
        if (data.averageSpeed <= 0) {
            speed.setText("");
        }
    }

    /**
     * setCancelable(false) keeps the dialog from being dismissed without a choice; Yes dismisses
     * it and cancels the transfer, No only closes it.
     */
    private void areYouSureYouWantToCancel(final TransferDownload data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want to cancel this download?")
               .setCancelable(false)
               .setPositiveButton("Yes",
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                data.cancel();
                           }
                       })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected MenuAdapter getMenuAdapter(View v) {

        // The row's tag holds its transfer. Copy requires a finished transfer whose metaFrost has
        // a local descriptor, passed with CoreUtils.getMe() as owner.
        TransferDownload fileTransfer = (TransferDownload) v.getTag();
        Context context = getContext();

        List<MenuAction> items = new ArrayList<MenuAction>();

        if (fileTransfer.isFinished() && fileTransfer.metaFrost.fileDescriptor != null) {
            items.add(new CopyFileMenuAction(context, fileTransfer.metaFrost.fileDescriptor, CoreUtils.getMe()));
        }

        // Browsing the source peer is offered for every transfer.
        items.add(new BrowsePeerMenuAction(context, fileTransfer.peer));

        if (fileTransfer.isFinished()) {

            // Open uses the local file's absolute path with the remote descriptor's title and MIME
            // type.
            items.add(new OpenMenuAction(
                    context,
                    fileTransfer.remoteFileDescriptor.title,
                    fileTransfer.localFile.getAbsolutePath(),
                    fileTransfer.remoteFileDescriptor.mime));

            // Delete is offered only while the local descriptor's path still exists on disk.
            if (fileTransfer.metaFrost.fileDescriptor != null &&
                fileTransfer.metaFrost.fileDescriptor.path != null &&
                new File(fileTransfer.metaFrost.fileDescriptor.path).exists()) {

                items.add(new DeleteFileTransferMenuAction(context, this, fileTransfer, fileTransfer.metaFrost.fileDescriptor));
            }

        } else {
            // Unfinished transfers get a cancel entry only in statuses 0, 1 and 2.
            if (fileTransfer.transferStatus == 0 ||
                fileTransfer.transferStatus == 1 ||
                fileTransfer.transferStatus == 2) {
                items.add(new CancelMenuAction(context, fileTransfer));
            }
        }

        return new MenuAdapter(context, fileTransfer.remoteFileDescriptor.title, items);
    }

    private final class CancelOpenButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TransferDownload data = (TransferDownload)v.getTag();

            // Statuses 0 and 1 ask for confirmation before cancelling; otherwise a finished
            // transfer with a local file and descriptor opens; statuses 4, 5 and 7 are cancelled
            // at once with no prompt.
            if (data.transferStatus == 1 ||
                    data.transferStatus == 0) {
                // get confirmation
                areYouSureYouWantToCancel(data);
            } else if (data.isFinished() && data.localFile != null && data.remoteFileDescriptor != null) {
                ObmeRixUtils.openFile(data.localFile.getAbsolutePath(), data.remoteFileDescriptor.mime);
            } else if (data.transferStatus == 5 ||
                       data.transferStatus == 4 ||
                       data.transferStatus == 7) {
                data.cancel();
            }
        }
    }
}
