/*
 * Produces, for Netty's chunked writer, the message sequence for sending one file: a type-11
 * message, then for each segment a 37-byte header, that segment's bytes in pieces of at most 32KB,
 * and the segment's MD5. nextChunk dispatches on _nextChunkType, and each handler returns one
 * object and sets the next state and the end flags. Without a cached metafrost, the bytes are read
 * and hashed as they are sent, and the metafrost is saved after the last segment; with one, its
 * stored segment list drives the offsets. The inner listener counts the bytes actually
 * transferred, reports progress and, at the full file size, closes the stream and finishes the
 * upload.
 */
package com.obmerix.android.services.nio;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FileSegmentHash;
import com.obmerix.android.models.FileTransferHeader;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.MetaFrost;
import com.obmerix.android.services.Engine;
import com.obmerix.android.services.TransferUpload;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.stream.ChunkedInput;

/**
 * This is where we build and send the signature and contents of files.
 */

public class ChunkedTransferSender implements ChunkedInput {

    private final static String TAG = "FW.TransferSender";
    
    private final long _fileSize;
    private final File _file;
    private final TransferUpload _upload;
    private final FileInputStream _fileInputStream;
    
    private final OnTransferListener _onTransferListener;
    
    private final FileTransferHeader _fileTransferHeader;
    
    private static final int NEXT_CHUNK_FILE_METADATA_RESPONSE = 0;
    private static final int NEXT_CHUNK_FILE_TRANSFER_HEADER   = 1;    
    private static final int NEXT_CHUNK_FILE_SEGMENT_CHUNK     = 2;
    private static final int NEXT_CHUNK_FILE_SEGMENT_HASH      = 3;
    
    private static final int NEXT_CHUNK_NONE  = 4;
    
    /**
     * Holds one of the NEXT_CHUNK_ constants. Each handler advances it, and NEXT_CHUNK_NONE is
     * reached only after the last segment hash.
     */
    private int _nextChunkType;
    
    private long _fileOffset;
    private FileSegmentHash _segmentHash;
    private int _segmentIndex;
    private long _segmentOffset;
    
    private boolean _isEndOfInput;
    private boolean _hasNextChunk;
    
    private boolean _buildingMetaFrost;
    private MetaFrost _metaFrost;
    private FileDescriptor _remoteFileDescriptor;
    
    private MD5 _segmentMD5;
    private MD5 _fileMD5;
    private long _segmentSize;
    private byte[] _segmentBuffer;
    
    /**
     * The stream is closed before the IOException is thrown when the librarian has no descriptor,
     * so a failed construction leaves no open file.
     */
    public ChunkedTransferSender(TransferUpload upload, int downloadId, byte fileType, int fileIndex) throws IOException {
        _upload = upload;
        
        _file = new File(Engine.INSTANCE.LIBRARIAN.getFilePath(fileType, fileIndex));
        _fileSize = _file.length();
        _fileInputStream = new FileInputStream(_file);
        
        _onTransferListener = new OnTransferListener();
        
        _fileTransferHeader = new FileTransferHeader();
        _fileTransferHeader.downloadId = downloadId;
        _fileTransferHeader.UUID = GlobalVariables.UUID;
        _fileTransferHeader.fileId = fileIndex;
        _fileTransferHeader.fileType = fileType;

        _hasNextChunk = true;
        _isEndOfInput = false;
        
        _nextChunkType = NEXT_CHUNK_FILE_METADATA_RESPONSE;
        
        // if there is no cached metafrost, it is built while the file is sent
        _metaFrost = Engine.INSTANCE.LIBRARIAN.getCachedMetaFrost(fileType, fileIndex);
        _buildingMetaFrost = (_metaFrost == null);
        _remoteFileDescriptor = Engine.INSTANCE.LIBRARIAN.getFileDescriptor(fileType, fileIndex);
        
        if (_remoteFileDescriptor == null) {
            
            CoreUtils.close(_fileInputStream);
            throw new IOException("File descriptor not found");
        }
        
        if (_buildingMetaFrost) {
            
            _segmentMD5 = new MD5();
            _fileMD5 = new MD5();
            
            // The segment size comes from the descriptor's fileSize, while _fileSize comes from
            // the file on disk.
            _segmentSize = getHashSegmentSize(_remoteFileDescriptor);
            
            // at most 32KB are read at a time
            _segmentBuffer = new byte[(int) Math.min(32 * 1024, _segmentSize)];
            
            _metaFrost = new MetaFrost();
            _metaFrost.fileDescriptor = _remoteFileDescriptor;
            _metaFrost.hashedSegments = new ArrayList<FileSegmentHash>();

        } else {
            
            _metaFrost.fileDescriptor = _remoteFileDescriptor;
        }
                
        _upload.fileDescriptor = _remoteFileDescriptor;
    }
    
    @Override
    public boolean hasNextChunk() throws Exception {
        
        return _hasNextChunk;
    }

    @Override
    public Object nextChunk() throws Exception {
        
        Object object = null;
        
        // An unknown state only logs a warning, and nextChunk then returns null.
        switch (_nextChunkType) {
        
            case NEXT_CHUNK_FILE_METADATA_RESPONSE:
                object = handleFileMetadataResponse();
                break;
            
            case NEXT_CHUNK_FILE_TRANSFER_HEADER:
                object = handleFileTransferHeader();
                break;
                
            case NEXT_CHUNK_FILE_SEGMENT_CHUNK:
                object = handleFileSegmentChunk();
                break;
                
            case NEXT_CHUNK_FILE_SEGMENT_HASH:
                object = handleFileSegmentHash();
                break;
                
            default:
                Log.w(TAG, "Something wrong in the TransferSender logic, review it");
                break;
        }
        
        return object;
    }

    @Override
    public boolean isEndOfInput() throws Exception {
        
        return _isEndOfInput;
    }

    /**
     * Netty calls this when the input ends or the channel closes before it does.
     */
    @Override
    public void close() throws Exception {
        CoreUtils.close(_fileInputStream);
    }
    
    private ChannelBuffer handleFileMetadataResponse() {
    
        FileTransferMessage ftm = new FileTransferMessage((byte) 11);
    
        // These resets make the first header start at offset zero with segment index zero.
        _fileOffset = 0L;
        _segmentOffset = 0L;
        _segmentIndex = 0;
        _segmentHash = null;
        
        _hasNextChunk = true;
        _isEndOfInput = false;
        _nextChunkType = NEXT_CHUNK_FILE_TRANSFER_HEADER;
        
        return ChannelBuffers.wrappedBuffer(ftm.toBytes());
    }
    
    private ChannelBuffer handleFileTransferHeader() {
        
        // The 37 bytes are what writeBytes fills for the header.
        final ChannelBuffer buffer = ChannelBuffers.buffer(37);
        
        if (_buildingMetaFrost) {
            
            _segmentHash = new FileSegmentHash();
            _segmentHash.offset = _fileOffset;
            // The last segment is clipped to the bytes left. With a 600KB file and 256KB segments,
            // the sizes are 256KB, 256KB and 88KB.
            _segmentHash.size = Math.min(_segmentSize, _fileSize - _fileOffset);
            
        } else {
            // The cached list is walked by _segmentIndex, which is incremented below after each
            // header.
            _segmentHash = _metaFrost.hashedSegments.get(_segmentIndex);
        }

        _fileTransferHeader.offset      = _segmentHash.offset;
        _fileTransferHeader.segmentSize = (int) _segmentHash.size;
        
        _fileTransferHeader.writeBytes(buffer);

        _segmentOffset = 0L;
        _segmentIndex++;
        
        _hasNextChunk  = true;
        _isEndOfInput  = false;
        _nextChunkType = NEXT_CHUNK_FILE_SEGMENT_CHUNK;
        
        return ChannelBuffers.wrappedBuffer(buffer);
    }
    
    private TransferFileChunk handleFileSegmentChunk() throws IOException {
        
        // chunks are at most 32KB
        int read = (int) Math.min(0x8000L, _segmentHash.size - _segmentOffset); 
                
        if (_buildingMetaFrost) {
            
            int n;
            
            // read may return fewer bytes than asked for, so it is repeated until the piece is
            // full or the stream reports end with -1.
            for (int m = 0; m < read; m += n) {
                n = _fileInputStream.read(_segmentBuffer, m, read - m);
                if (n == -1) {
                    break;
                }
            }
            
            // The same bytes feed both the per-segment hash and the whole-file hash.
            _segmentMD5.update(_segmentBuffer, 0, read); // 0-based
            _fileMD5.update(_segmentBuffer, 0, read); // 0-based
            
        }
        
        // The chunk reads from the file channel at an absolute position, the segment start plus
        // the progress within it. The cached path therefore needs no stream reads.
        TransferFileChunk transferFileChunk = new TransferFileChunk(
                _fileInputStream.getChannel(), 
                _segmentHash.offset + _segmentOffset, 
                read, 
                _onTransferListener
        );
        
        _fileOffset    += read;
        _segmentOffset += read;
        
        // The segment is complete only when its offset reaches its size exactly. Only then is its
        // hash recorded and the hash chunk scheduled.
        if (_segmentOffset == _segmentHash.size) {
            
            if (_buildingMetaFrost) {
                _segmentHash.hash = _segmentMD5.digest();
                _metaFrost.hashedSegments.add(_segmentHash);
            }
            
            _hasNextChunk  = true;
            _isEndOfInput  = false;
            _nextChunkType = NEXT_CHUNK_FILE_SEGMENT_HASH;
            
        } else {
        
            _hasNextChunk  = true;
            _isEndOfInput  = false;
            _nextChunkType = NEXT_CHUNK_FILE_SEGMENT_CHUNK;
        }
        
        return transferFileChunk;
    }
    
    private Object handleFileSegmentHash() {
        
        // The end of the input is the end of this segment reaching the file size. Otherwise
        // another header follows for the next segment.
        if (_segmentHash.offset + _segmentOffset == _fileSize) {
            
            if (_buildingMetaFrost) {
                _metaFrost.entireFileHash = _fileMD5.digest();
                Engine.INSTANCE.LIBRARIAN.saveMetaFrost(_metaFrost);
            }
            
            _hasNextChunk  = false;
            _isEndOfInput  = true;
            _nextChunkType = NEXT_CHUNK_NONE;
            
        } else {
            
            _hasNextChunk  = true;
            _isEndOfInput  = false;
            _nextChunkType = NEXT_CHUNK_FILE_TRANSFER_HEADER;
        }
        
        // In the cached path this hash comes from the stored metafrost. In the building path it
        // was computed when the segment completed.
        return ChannelBuffers.copiedBuffer(_segmentHash.hash);
    }
    
    private long getHashSegmentSize(final FileDescriptor rfd) {
        
        // If the file is large enough the segment size grows with the file size,
        // otherwise the entire file is a single segment.
        
        long segmentSize = rfd.fileSize;
        
        // The metafrost must fit in 32KB, so (32768 - 13) / 32 = 1023 segments at most. A 1GB file
        // gives 1073741824 / 1023, about 1MB per segment. Any file up to about 1023 × 256KB keeps
        // the 256KB floor.
        if (rfd.fileSize >= (256 * 0x400)) { // 256KB
            
            // 13 mandatory bytes to talk with the recepient about the hash
            long bytesMetaFrostHeader = 13L;
            long bytesPerSegment = 32L;
                
            int segmentsInMetaFrost = (int) ((0x8000 - bytesMetaFrostHeader) / bytesPerSegment);
            
            int estimatedSegmentSize = (int) (rfd.fileSize / segmentsInMetaFrost);
            
            segmentSize = Math.max(estimatedSegmentSize, 256 * 0x400);
        }
                
        return segmentSize;
    }
    
    /**
     * Progress comes from bytes the channel really wrote, not from chunks handed out, so
     * completion is signalled only after the last byte is transferred.
     */
    private final class OnTransferListener implements TransferFileChunk.OnTransferListener {
        
        private long _totalSent;
        
        public OnTransferListener() {
            _totalSent = 0L;
        }
        
        @Override
        public void onTransfer(long amount) {
            
            _totalSent += amount;
            
            _upload.onUploading(_totalSent);
            
            // An exact match with _fileSize is required, so onFinish runs once, when the running
            // total lands on the file length.
            if (_totalSent == _fileSize) {
                
                Log.d(TAG, "File stream for transfer " + _file.getName() + " closed");
                
                CoreUtils.close(_fileInputStream);
                _upload.onFinish();
            }
        }
    }
}
