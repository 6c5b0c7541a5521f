package com.google.uploader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Model representing a list of local files (and associated state) available for upload.
 */
public class FileList extends AbstractTableModel {

  /**
   * File states.
   */
  public static final int READY = 0;
  /**
   * The state values double as indexes into stateStrings, so they must stay 0 through 4 in the
   * same order as its entries.
   */
  public static final int ACTIVE = 1;
  public static final int INTERRUPTED = 2;
  public static final int FINISHED = 3;
  public static final int MISMATCH = 4;

  /**
   * Display strings for the file states, indexed by state.
   */
  public static final String[] stateStrings = {
    "Ready", "Uploading", "Partially uploaded", "Uploaded", "Version on server differs",
  };

  /**
   * Upload information for a single local file.
   */
  public static class FileInfo {
    /**
     * Completion statuses passed to finished.
     */
    public static final int COMPLETE = 0;
    public static final int PARTIAL = 1;
    public static final int MISMATCH = 2;

    final FileList fileList;
    final File file;
    long modTime;
    long length;
    private String fileMd5; // of first length bytes of file
    int state;

    /**
     * The byte offset of the first byte in the file that has not been uploaded to the server 
     * over all attempts, or 0 meaning the first byte in the file (i.e. nothing uploaded yet).
     */
    long currentOffset;
    String pathname; // absolute pathname, computed on first use

    /**
     * Size of the buffer used when reading the file to compute its hash.
     */
    private static final int FILE_READ_LENGTH = 32768;

    public FileInfo(File file) {
      this(null, file);
    }

    public FileInfo(FileList fileList, File file) {
      this.fileList = fileList;
      this.file = file;
      modTime = file.lastModified();
      length = file.length();
      state = READY;
    }

    /**
     * Constructor that takes in both local file and server values. If the server's length
     * and modTime match the local values, the server's md5 and offset are adopted and the
     * file is treated as partially uploaded; otherwise it starts out ready.
     */
    public FileInfo(FileList fileList, File file, long serverLength, long serverModTime,
                    String serverMd5, long serverNewfileOffset) {
      this.fileList = fileList;
      this.file = file;
      modTime = file.lastModified();
      length = file.length();
      state = READY;
      if ((serverLength == length) && (serverModTime == modTime)) {
        fileMd5 = serverMd5;
        currentOffset = serverNewfileOffset;
        state = INTERRUPTED;
      }
    }

    /**
     * Compute local file's md5 hash (and file string).
     */
    public void computeMd5s() throws IOException {
      MessageDigest messageDigest;
      try {
        messageDigest = MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
      // Only the length recorded at construction is hashed, counted down per read. If the stream
      // ends first, EOFException is thrown rather than returning a hash of fewer bytes.
      long remaining = length;
      byte[] buf = new byte[FILE_READ_LENGTH];
      // The stream is closed in the finally block even when a read fails or EOFException is
      // thrown.
      InputStream in = new FileInputStream(file);
      try {
        while (remaining > 0) {
          int readLength = in.read(buf, 0, (int) Math.min(FILE_READ_LENGTH, remaining));
          if (readLength < 0) {
            throw new EOFException("End of file reached: " + remaining + " bytes missing out of "
                                   + length + " total");
          }
          messageDigest.update(buf, 0, readLength);
          remaining -= readLength;
        }
      }
      finally {
        in.close();
      }
      String localMd5 = getMd5String(messageDigest.digest());

      // Called directly, the file read above runs without this object's lock; only the comparison
      // and the update are locked.
      synchronized(this) {
        // A changed hash means the previously uploaded bytes no longer apply.
        if ((fileMd5 != null) && !fileMd5.equals(localMd5)) {
          currentOffset = 0;
        }
        fileMd5 = localMd5;
      }
    }

    private String getMd5String(byte[] md5Encoded) {
      return Util.asString(Util.encode64(md5Encoded));
    }

    /**
     * Returns the file's md5 hash, computing it first if needed.
     */
    public synchronized String getFileMd5() {
      // A failure is not cached: the placeholder string is returned and fileMd5 stays null, so the
      // next call tries to compute the hash again.
      if (fileMd5 == null) {
        try {
          computeMd5s();
        }
        catch (IOException e) {
          return "unavailable";
        }
      }
      return fileMd5;
    }

    private static final String[] headers = { "Filename", "Status" };
    
    public static String getColumnName( int column ) {
      return FileInfo.headers[ column ];
    }

    public static int getColumnCount() {
      return FileInfo.headers.length;
    }
    
    public Object getValueAt(int columnX) {
      Protocol.verbosePrintln("GetValueAt " + columnX);
      Protocol.verbosePrintln("state " + state);
      switch (columnX) {
      case 0:
        return file.getName();
      case 1:
        switch (state) {
        case READY:
        case FINISHED:
        case FileList.MISMATCH:
          return stateStrings[state];
        case ACTIVE:
          // An active file with nothing uploaded yet shows a preparing message rather than 0%
          // done.
          if (currentOffset == 0) {
            return "Preparing file for upload..." ;
          }
          else {
            return stateStrings[state] + ": " + percentDone() + "% done";
          }
        case INTERRUPTED:
          return stateStrings[state] + ": " + percentDone() + "% done";
        default:
          throw new RuntimeException("bad state: " + state);
        }
      default:
        throw new RuntimeException("bad columnX: " + columnX);
      }
    }

    /**
     * Retrieves the encapsulated file handle.
     */
    public File getFile() {
      return file;
    }

    public boolean isEligible() {
      // Only ready and interrupted files are picked up by getNextEligible; active, finished and
      // mismatched ones are skipped.
      return state == READY || state == INTERRUPTED;
    }

    public void resetEligible() {
      // A file with some bytes already uploaded becomes interrupted, so it keeps showing its
      // percentage. Both results are eligible again.
      setState(currentOffset > 0 ? INTERRUPTED : READY);
    }
    
    public void setState(int state) {
      // Listeners are notified only on an actual change, and never when the entry has no owning
      // list.
      if (state != this.state) {
        this.state = state;
        if (fileList != null) {
          fileList.fireFileInfoUpdated(this);
        }
      }
    }

    public void updateCurrentOffset(long offset) {
      // Unlike setState, this fires an update even when the offset is unchanged.
      currentOffset = offset;
      if (fileList != null) {
        fileList.fireFileInfoUpdated(this);
      }
    }

    public long getCurrentOffset() {
      return currentOffset;
    }

    public int percentDone() {
      // Multiplying before dividing keeps integer precision: 1500 of 6000 bytes gives 150000 /
      // 6000 = 25. An empty file gives 0.
      return length == 0 ? 0 : (int) (currentOffset * 100 / length);
    }

    public int getState() {
      return state;
    }
    public long getLength() {
      return length;
    }
    public long getDate() {
      return modTime;
    }
    public String getPathname() {
      if (pathname == null) {
        pathname = file.getAbsolutePath();
      }
      return pathname;
    }

    /**
     * @return the number of bytes that still need to be uploaded to server
     */
    public long getRemainingByteCount() {
      return length - currentOffset;
    }

    public void finished(int completionStatus, boolean removeImmediately) {
      Protocol.verbosePrintln("finished:" + completionStatus + ":" + removeImmediately);
        // Immediate removal takes precedence and the completion status is then ignored; without an
        // owning list nothing changes at all. PARTIAL and any unrecognised status end as
        // INTERRUPTED.
        if (removeImmediately) {
          if (fileList != null) {
            fileList.remove(this);
          }
        }
        else if (completionStatus == COMPLETE) {
          setState(FINISHED);
        }
        else if (completionStatus == MISMATCH) {
          setState(FileList.MISMATCH);
        }
        else { 
          setState(INTERRUPTED);
        }
    }
  }

  private List fileInfos = new ArrayList();

  public String getColumnName(int columnX) {
    return FileInfo.getColumnName(columnX);
  }

  public int getRowCount() {
    return fileInfos.size();
  }

  public int getColumnCount() {
    return FileInfo.getColumnCount();
  }

  public Object getValueAt(int rowX, int columnX) {
    return ((FileInfo)fileInfos.get(rowX)).getValueAt(columnX);
  }

  /**
   * Directories are ignored. An entry for the same file is replaced by a fresh one appended at the
   * end, unless it is uploading, in which case the call does nothing.
   */
  public void add(File file) {
    if (file.isDirectory()) {
      return;
    }
    FileInfo fileInfo = find(file);
    if (fileInfo != null) {
      if (fileInfo.getState() == ACTIVE) {
        return;
      }
      remove(fileInfo);
    }
    fileInfo = new FileInfo(this, file);
    int size = fileInfos.size();
    fileInfos.add(fileInfo);
    fireTableRowsInserted(size, size);
  }

  /**
   * Adds a file together with the server's values for it.
   */
  public void add(File file, long length, long modTime, String md5, long newfileOffset) {
    if (file.isDirectory()) {
      return;
    }
    FileInfo fileInfo = find(file);
    if (fileInfo != null) {
      if (fileInfo.getState() == ACTIVE) {
        return;
      }
      remove(fileInfo);
    }
    // Same replacement rules as add(File); the server values are adopted only when length and
    // modification time match the local file.
    fileInfo = new FileInfo(this, file, length, modTime, md5, newfileOffset);
    int size = fileInfos.size();
    fileInfos.add(fileInfo);
    fireTableRowsInserted(size, size);
  }

  public void remove(FileInfo fileInfo) {
    fileInfos.remove(fileInfo);
    fireTableDataChanged();
  }
  
  public void removeRow(int rowX) {
    FileInfo fileInfo = (FileInfo)fileInfos.get(rowX);
    if (fileInfo.getState() == ACTIVE) {
      throw new IllegalStateException("Cannot remove active file");
    }
    fileInfos.remove(fileInfo);
    fireTableDataChanged();
  }
  
  public void removeRows(int[] sortedRowsX) {
    // Sorting a copy leaves the caller's array untouched.
    int[] clone = new int[sortedRowsX.length];
    System.arraycopy(sortedRowsX, 0, clone, 0, sortedRowsX.length);
    Arrays.sort(clone);
    // All rows are checked before any is removed, so one active row aborts the whole call with
    // nothing removed.
    for (int i = clone.length - 1; i >= 0; --i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(clone[i]);
      if (fileInfo.getState() == ACTIVE) {
        throw new IllegalStateException("Cannot remove active file");
      }
    }
    // Removing from the highest index down keeps the lower indexes still to be visited pointing at
    // the same rows.
    for (int i = clone.length - 1; i >= 0; --i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(clone[i]);
      fileInfos.remove(fileInfo);
      
    }
    fireTableDataChanged();
  }

  /**
   * Removes the given files, asking for confirmation before removing one being uploaded.
   * @return the removed active file, or null if none was removed
   */
  public FileInfo removeRows(FileInfo[] selectedFiles, UploaderView uploaderView) {
    FileInfo removedActive = null;
    boolean cutActiveConfirmed = false;
    // The user is asked once per active file and the last answer applies to all of them. Cancel
    // returns before anything is removed.
    for (int i = 0; i < selectedFiles.length; ++i) {
      FileInfo fileInfo = selectedFiles[i];
      if (fileInfo.getState() == ACTIVE) {
        switch (uploaderView.displayConfirmYesNo("Terminate file upload in progress?")) {
        case JOptionPane.YES_OPTION:
          cutActiveConfirmed = true;
          break;
        case JOptionPane.NO_OPTION:
          cutActiveConfirmed = false;
          break;
        case JOptionPane.CANCEL_OPTION:
          return null;
        }
      }
    }
    for (int i = 0; i < selectedFiles.length; ++i) {
      FileInfo fileInfo = selectedFiles[i];
      if (fileInfo.getState() == ACTIVE) {
        if (!cutActiveConfirmed) {
          continue;
        }
        // If more than one active file is removed, only the last one is returned.
        removedActive = fileInfo;
      }
      fileInfos.remove(fileInfo);
    }
    fireTableDataChanged();
    return removedActive;
  }

  public void removeFinished( ) {
    // Iterating backwards keeps a removal from shifting entries not yet visited.
    for (int i = fileInfos.size() - 1; i >= 0; --i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(i);
      if (fileInfo.getState() == FINISHED ) {
        fileInfos.remove(fileInfo);
      }
    }
    fireTableDataChanged();
  }
  
  public FileInfo get(int rowX) {
    return (FileInfo)fileInfos.get(rowX);
  }

  public FileInfo find(File file) {
    int size = fileInfos.size();
    for (int i = 0; i < size; ++i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(i);
      File atFile = fileInfo.getFile();
      // File.equals compares abstract pathnames, so a relative and an absolute path to the same
      // file do not match.
      if (atFile == file) { // first compare references ...
        return fileInfo;
      }
      if (atFile.equals(file)) { // ... then compare values
        return fileInfo;
      }
    }
    return null;
  }

  public boolean hasEligible() {
    int size = fileInfos.size();
    for (int i = 0; i < size; ++i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(i);
      if (fileInfo.isEligible()) {
        return true;
      }
    }
    return false;
  }

  public FileInfo getNextEligible() {
    int size = fileInfos.size();
    for (int i = 0; i < size; ++i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(i);
      if (fileInfo.isEligible()) {
        // Immediately change the state so that the next call will get another eligible file
        fileInfo.setState(ACTIVE);
        return fileInfo;
      }
    }
    return null;
  }

  /**
   * @return the number of bytes that still need to be uploaded to server
   */
  public long getRemainingByteCount() {
    long remainingByteCount = 0;
    int size = fileInfos.size();
    for (int i = 0; i < size; ++i) {
      FileInfo fileInfo = (FileInfo)fileInfos.get(i);
      // Every entry counts, whatever its state.
      remainingByteCount += fileInfo.getRemainingByteCount();
    }
    return remainingByteCount;
  }

  /**
   * Matched by identity; an entry no longer in the list produces no event.
   */
  private void fireFileInfoUpdated(FileInfo fileInfo) {
    int size = fileInfos.size();
    for (int i = 0; i < size; ++i) {
      FileInfo that = (FileInfo)fileInfos.get(i);
      if (fileInfo == that) {
        fireTableRowsUpdated(i,i);
        return;
      }
    }
  }
}
