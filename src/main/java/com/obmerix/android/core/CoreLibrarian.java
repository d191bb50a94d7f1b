package com.obmerix.android.core;

import android.webkit.MimeTypeMap;

import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.MetaFrost;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The files of the shared folder (setting obmerix.prefs.core.sharedFolder, read on first use) and
 * of the save folder (obmerix.prefs.core.saveFolder: finished downloads are served too) by file
 * type (GlobalVariables.FILE_TYPE_*, by extension; any other file is a document), ordered by
 * title. Each is a FileDescriptor (title = file name, artist from an ID3v1 tag or "") whose id
 * stays with its path while the program runs. The folders are scanned again when asked (rescan)
 * or when a file in them, its path or a folder setting changed.
 * Members: getNumSharedFiles(), getNumFiles(fileType), getFiles(fileType, offset, pageSize),
 * search(query), getFileDescriptor / getFilePath(fileType, fileId), getFileDescriptor(file),
 * getCachedMetaFrost(fileType, fileId), saveMetaFrost(metaFrost), rescan().
 */
public class CoreLibrarian {

    private static final String TAG = "FW.CoreLibrarian";

    /**
     * The extensions of each file type, in the order of the type constants.
     */
    private static final String[] EXTENSIONS = { " mp3 m4a aac ogg oga flac wav wma opus ", " jpg jpeg png gif bmp webp ",
            " mp4 m4v 3gp 3g2 avi mkv webm mov wmv mpg mpeg ", "", " mid midi amr awb imy rtttl rtx ota xmf mxmf ", " apk " };

    private final List<List<FileDescriptor>> _files = new ArrayList<List<FileDescriptor>>();
    private final Map<Integer, FileDescriptor> _byId = new HashMap<Integer, FileDescriptor>();
    private final Map<String, Integer> _ids = new HashMap<String, Integer>();
    private final Map<String, MetaFrost> _metaFrosts = new HashMap<String, MetaFrost>();
    private int _nextId;
    private Long _signature;

    public synchronized int getNumSharedFiles() {
        update();
        return _byId.size();
    }

    public synchronized int getNumFiles(byte fileType) {
        update();
        return _files.get(fileType).size();
    }

    /**
     * The page of the files of a type from offset on, at most pageSize of them; empty past the end.
     */
    public synchronized List<FileDescriptor> getFiles(byte fileType, int offset, int pageSize) {
        update();
        List<FileDescriptor> files = _files.get(fileType);
        int from = Math.min(Math.max(offset, 0), files.size());
        return new ArrayList<FileDescriptor>(files.subList(from, from + Math.min(files.size() - from, Math.max(pageSize, 0))));
    }

    /**
     * The files whose title holds every word of the query, in any case.
     */
    public synchronized List<FileDescriptor> search(String query) {
        update();
        List<FileDescriptor> result = new ArrayList<FileDescriptor>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words[0].length() == 0) {
            return result;
        }
        for (List<FileDescriptor> files : _files) {
            for (FileDescriptor fd : files) {
                String title = fd.title.toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= title.contains(word);
                }
                if (all) {
                    result.add(fd);
                }
            }
        }
        return result;
    }

    public synchronized FileDescriptor getFileDescriptor(byte fileType, int fileId) {
        update();
        FileDescriptor fd = _byId.get(fileId);
        return fd != null && fd.fileType == fileType ? fd : null;
    }

    /**
     * The descriptor of a file of the shared or save folder, or null.
     */
    public synchronized FileDescriptor getFileDescriptor(File file) {
        update();
        Integer id = _ids.get(file.getPath());
        return id == null ? null : _byId.get(id);
    }

    public String getFilePath(byte fileType, int fileId) {
        FileDescriptor fd = getFileDescriptor(fileType, fileId);
        return fd == null ? null : fd.path;
    }

    /**
     * The MetaFrost saved for the file, while the file has not changed since.
     */
    public synchronized MetaFrost getCachedMetaFrost(byte fileType, int fileId) {
        FileDescriptor fd = getFileDescriptor(fileType, fileId);
        return fd == null ? null : _metaFrosts.get(stamp(fd));
    }

    public synchronized void saveMetaFrost(MetaFrost metaFrost) {
        _metaFrosts.put(stamp(metaFrost.fileDescriptor), metaFrost);
    }

    public synchronized void rescan() {
        _signature = null;
        update();
    }

    private static String stamp(FileDescriptor fd) {
        File file = new File(fd.path);
        return fd.path + ":" + file.length() + ":" + file.lastModified();
    }

    /**
     * Lists the shared and save folders (a file in both once) and builds the descriptors again if
     * a file, its size or its time changed.
     */
    private void update() {
        Set<File> found = new LinkedHashSet<File>();
        String folder = Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.core.sharedFolder");
        String saveFolder = Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.core.saveFolder");
        list(new File(folder), found);
        list(new File(saveFolder), found);
        long signature = folder.hashCode() * 31L + saveFolder.hashCode();
        for (File f : found) {
            signature = ((signature * 31 + f.getPath().hashCode()) * 31 + f.length()) * 31 + f.lastModified();
        }
        if (_signature != null && _signature == signature) {
            return;
        }
        _signature = signature;
        List<File> sorted = new ArrayList<File>(found);
        Collections.sort(sorted, new Comparator<File>() {
            public int compare(File a, File b) {
                int c = a.getName().compareToIgnoreCase(b.getName());
                return c != 0 ? c : a.getPath().compareTo(b.getPath());
            }
        });
        _files.clear();
        _byId.clear();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            _files.add(new ArrayList<FileDescriptor>());
        }
        String keyPrefix = ByteUtils.byteArrayToSafeString(GlobalVariables.UUID);
        for (File f : sorted) {
            FileDescriptor fd = new FileDescriptor();
            String name = f.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            fd.fileType = GlobalVariables.FILE_TYPE_DOCUMENTS;
            for (byte type = 0; type < EXTENSIONS.length; type++) {
                if (EXTENSIONS[type].contains(" " + extension + " ")) {
                    fd.fileType = type;
                }
            }
            Integer id = _ids.get(f.getPath());
            if (id == null) {
                id = _nextId++;
                _ids.put(f.getPath(), id);
            }
            fd.id = id;
            fd.title = name;
            fd.fileSize = f.length();
            fd.path = f.getAbsolutePath();
            fd.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            fd.key = keyPrefix + ":" + fd.fileType + ":" + id;
            if (fd.fileType == GlobalVariables.FILE_TYPE_AUDIO || fd.fileType == GlobalVariables.FILE_TYPE_RINGTONES) {
                fd.artist = artist(f);
            }
            _files.get(fd.fileType).add(fd);
            _byId.put(id, fd);
        }
        Log.v(TAG, "Shared folder " + folder + " and save folder " + saveFolder + " have " + _byId.size() + " files");
    }

    private static void list(File folder, Set<File> found) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    list(f, found);
                } else if (f.isFile() && !f.getName().startsWith(".")) {
                    found.add(f);
                }
            }
        }
    }

    /**
     * The artist of an ID3v1 tag (the last 128 bytes, from "TAG"), or "".
     */
    private static String artist(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[128];
            if (raf.length() >= 128) {
                raf.seek(raf.length() - 128);
                raf.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    return new String(tag, 33, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read the tag of " + file + ": " + e.getMessage());
        }
        return "";
    }
}
