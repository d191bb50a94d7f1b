/*
 * Binds search results to list rows and turns row actions into downloads or context menus.
 * populateView fills each row from the result's first file descriptor, caching the formatted
 * title, size and source text on that descriptor and the file-type icon in an adapter-wide map.
 * The download button and the context menu each pick one source index at random for the tapped
 * result. When rows are checked, both offer a menu covering every checked result; otherwise the
 * button downloads at once and opens DownloadsActivity.
 */
package com.obmerix.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.activities.DownloadsActivity;
import com.obmerix.android.adapters.menu.CopyFileMenuAction;
import com.obmerix.android.adapters.menu.DownloadCheckedMenuAction;
import com.obmerix.android.adapters.menu.DownloadMenuAction;
import com.obmerix.android.adapters.menu.SendToChatMenuAction;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.SearchResult;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.MapFunction;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.util.algorithms.IntegerHashMap;
import com.obmerix.android.util.algorithms.IntegerMap;
import com.obmerix.android.views.AbstractListAdapter;
import com.obmerix.android.views.MenuAction;
import com.obmerix.android.views.MenuAdapter;
import com.obmerix.android.views.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends AbstractListAdapter<SearchResult> {

    private static final String TAG = "FW.SearchResultAdapter";

    /**
     * File-type icon per file type, so each type's drawable is loaded from resources once per
     * adapter and then shared by every row of that type.
     */
    private IntegerMap<Drawable> _cacheDrawable = new IntegerHashMap<Drawable>(6);

    private DownloadButtonClickListener _downloadButtonClickListener;

    public SearchResultAdapter(Context context, List<SearchResult> searchResults) {
        super(context, searchResults, R.layout.view_browse_peer_list_item);

        // One listener serves every row; it finds its result through the button's tag, set in
        // populateView.
        _downloadButtonClickListener = new DownloadButtonClickListener();
    }

    @Override
    protected void populateView(View view, SearchResult searchResult) {

        // Only the first descriptor is displayed, even when several sources offer the file.
        FileDescriptor fd = searchResult.fileDescriptors.get(0);

        Drawable drawable;

        if (_cacheDrawable.containsKey(fd.fileType)) {
            drawable = _cacheDrawable.get(fd.fileType);
        } else {
            drawable = getContext().getResources().getDrawable(UIUtils.getFileTypeIcon(fd.fileType));
            _cacheDrawable.put(fd.fileType, drawable);
            // Alpha is set only when the drawable is first loaded; later rows reuse the same
            // mutated instance.
            drawable.mutate().setAlpha(255);
        }

        ImageView fileTypeIcon = (ImageView) findView(view, R.id.browse_peer_filetype_icon);
        fileTypeIcon.setBackgroundDrawable(drawable);

        ImageButton lockImage = (ImageButton) findView(view, R.id.browse_lock_toggle);
        lockImage.setVisibility(View.GONE);

        TextView fileTitle = (TextView) findView(view, R.id.browse_peer_file_title);
        // Reset to black on every bind so the blue highlight below shows only when its own
        // condition holds.
        fileTitle.setTextColor(Color.BLACK);

        if (fd.uiTitle == null) {
            // For ringtones the artist is appended with its spaces stripped, e.g. title "Song"
            // and artist "The Band" give "Song (TheBand)".
            if (fd.fileType == GlobalVariables.FILE_TYPE_RINGTONES) {
                fd.uiTitle = fd.title + " (" + fd.artist.replaceAll(" ", "") + ")";
            } else {
                fd.uiTitle = fd.title;
            }
        }

        // The title, size and extra text are stored on the descriptor, so they are built once and
        // reused on later binds of the same descriptor.
        fileTitle.setText(fd.uiTitle);

        // The highlight applies only to single-source results that the transfer manager already
        // marks as downloaded.
        if (searchResult.sources.size() == 1 && Engine.INSTANCE.TRANSFER_MANAGER.isMarkedDownload(fd)) {
            fileTitle.setTextColor(0xFF2C7FB0);
        }

        TextView fileSize = (TextView) findView(view, R.id.browse_peer_file_size);
        if (fd.uiFileSize == null) {
            fd.uiFileSize = UIUtils.getBytesInHuman(fd.fileSize);
        }
        fileSize.setText(fd.uiFileSize);

        TextView fileSharedBy = (TextView) findView(view, R.id.browse_peer_extra_text);

        if (fd.uiExtra == null) {
            // For example 3 sources give R.string.from, then "3", then R.string.peers; exactly 1
            // uses the singular R.string.peer.
            if (searchResult.sources.size() == 1) {
                fd.uiExtra = getContext().getString(R.string.from) + " 1 " + getContext().getString(R.string.peer);
            } else {
                fd.uiExtra = getContext().getString(R.string.from) + " " + searchResult.sources.size() + " " + getContext().getString(R.string.peers);
            }
        }

        fileSharedBy.setText(fd.uiExtra);

        ImageButton ibBrowseDownload = (ImageButton) findView(view, R.id.browse_peer_download);
        // Lets the shared click listener recover which result this row shows.
        ibBrowseDownload.setTag(searchResult);
        ibBrowseDownload.setOnClickListener(_downloadButtonClickListener);
    }

    /**
     * Appends one descriptor and one matching peer at the same position in both lists, so the two
     * lists stay paired index by index. A single-source result always uses index 0; otherwise the
     * index comes from ByteUtils.randomInt and also indexes fileDescriptors.
     */
    private void addFileDescriptorAndPeer(SearchResult searchResult, List<Peer> peers, List<FileDescriptor> fileDescriptors) {
        int randomIndexPeer = 0;
        if (searchResult.sources.size() != 1) {
            randomIndexPeer = ByteUtils.randomInt(0, searchResult.sources.size());
        }
        FileDescriptor randomFd = searchResult.fileDescriptors.get(randomIndexPeer);
        PeerListItem pli = (PeerListItem) searchResult.sources.toArray()[randomIndexPeer];

        Peer randomPeer = new Peer(pli);

        peers.add(randomPeer);
        fileDescriptors.add(randomFd);
    }

    /**
     * Requests the download before switching to the downloads screen, so the new transfer is
     * already requested when that screen opens.
     */
    private void startDownload(Peer randomPeer, FileDescriptor randomFd) {
        Engine.INSTANCE.TRANSFER_MANAGER.requestDownload(randomPeer, randomFd);
        switchActivity(DownloadsActivity.class);
    }

    private final class DownloadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final SearchResult searchResult = (SearchResult) v.getTag();

            List<SearchResult> listChecked = new ArrayList<SearchResult>(getChecked());

            int randomIndexPeer = 0;

            // The same random index selects both the descriptor and the source, as in
            // addFileDescriptorAndPeer.
            if (searchResult.sources.size() != 1) {
                randomIndexPeer = ByteUtils.randomInt(0, searchResult.sources.size());
            }

            FileDescriptor randomFd = searchResult.fileDescriptors.get(randomIndexPeer);
            PeerListItem pli = (PeerListItem) searchResult.sources.toArray()[randomIndexPeer];

            final Peer randomPeer = new Peer(pli);
            // The tapped row's peer is pushed into the peer cache before either branch runs.
            Engine.INSTANCE.PEER_MANAGER.updatePeerCache(randomPeer, false, true);

            if (listChecked != null && listChecked.size() != 0) {

                final List<Peer> peers = new ArrayList<Peer>(listChecked.size());
                final List<FileDescriptor> fileDescriptors = new ArrayList<FileDescriptor>(listChecked.size());

                // Each checked result contributes one randomly chosen descriptor and peer pair to
                // the batch.
                ObmeRixUtils.map(listChecked, new MapFunction<SearchResult>() {
                    @Override
                    public void map(SearchResult item) {
                        addFileDescriptorAndPeer(item, peers, fileDescriptors);
                    }
                });

                List<MenuAction> menuList = new ArrayList<MenuAction>(2);
                // The menu offers the whole checked batch first, then only the tapped result with
                // its already chosen source.
                menuList.add(new DownloadCheckedMenuAction(getContext(), SearchResultAdapter.this, fileDescriptors, peers));
                menuList.add(new DownloadMenuAction(getContext(), SearchResultAdapter.this, randomFd, randomPeer));

                MenuAdapter adapter = new MenuAdapter(getContext(), "Wanna download?", menuList);
                MenuBuilder builder = new MenuBuilder(adapter);
                builder.show();


            } else {
                startDownload(randomPeer, randomFd);
                // Redraws the rows so that highlight state is recomputed on the next bind.
                notifyDataSetChanged();
            }
        }
    }



    @Override
    protected MenuAdapter getMenuAdapter(View view) {

        Context context = getContext();
        List<MenuAction> actions = new ArrayList<MenuAction>();

        SearchResult sr = (SearchResult) view.getTag();

        int randomIndexPeer = 0;

        if (sr.sources.size() != 1) {
            randomIndexPeer = ByteUtils.randomInt(0, sr.sources.size());
        }

        FileDescriptor randomFd = sr.fileDescriptors.get(randomIndexPeer);
        PeerListItem pli = (PeerListItem) sr.sources.toArray()[randomIndexPeer];
        Peer randomPeer = new Peer(pli);

        // Checked results change only the send-to-chat action; the copy action below always uses
        // the tapped row's random source.
        List<SearchResult> checkedList = new ArrayList<SearchResult>(getChecked());

        if (checkedList != null && checkedList.size() != 0) {

            List<FileDescriptor> fds = new ArrayList<FileDescriptor>(checkedList.size());
            List<Peer> peers = new ArrayList<Peer>(checkedList.size());

            // Unlike the download path, each checked result here contributes its first descriptor
            // and first source, not a random one.
            for (SearchResult s : checkedList) {
                fds.add(s.fileDescriptors.get(0));
                peers.add(new Peer((PeerListItem) s.sources.toArray()[0]));
            }

            actions.add(new SendToChatMenuAction(context, fds, peers));
        } else {
            List<FileDescriptor> fds = new ArrayList<FileDescriptor>(1);
            fds.add(randomFd);
            actions.add(new SendToChatMenuAction(context, fds, randomPeer));
        }

        actions.add(new CopyFileMenuAction(context, randomFd, randomPeer));

        // The menu is titled with the tapped result's first descriptor title, not its cached
        // display title.
        return new MenuAdapter(context, sr.fileDescriptors.get(0).title, actions);
    }
}
