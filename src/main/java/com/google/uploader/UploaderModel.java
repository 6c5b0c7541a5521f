package com.google.uploader;

import java.io.File;

import javax.swing.table.TableModel;

/**
 * UploaderModel is what stands behind the Uploader window: the list of files (the table's
 * model and the upload queue), the thread that talks to the server, and the user's state.
 */
public class UploaderModel implements UploaderView.Model {

    private final UploaderView uploaderView;
    private final UserState userState;
    private final FileList fileList = new FileList();
    private final CommThread commThread;

    private volatile boolean loggedIn;
    private boolean restart;
    private FileList.FileInfo nextFileInfo;

    /**
     * For the speed shown: when the upload began, and the bytes sent since then.
     */
    private long uploadStartTime;
    private long bytesSent;
    private File lastFile;

    public UploaderModel(UploaderView view, UserState userState) {
	this.uploaderView = view;
	this.userState = userState;
	this.commThread = new CommThread(view, this);
    }

    public TableModel getTableModel() {
	return fileList;
    }

    public boolean uploadReady() {
	return loggedIn && fileList.hasEligible();
    }

    public void setLoggedIn(boolean onOff) {
	loggedIn = onOff;
    }

    public void setOptions(String destination, boolean removeFromTable, boolean overwrite) {
	userState.setOptions(destination, removeFromTable, overwrite);
    }

    public boolean canOverwriteOnServer() {
	return userState.isOverwriteOnServer();
    }

    public void initiateLogin(String name, String password, boolean rememberLogin) {
	userState.setLogin(name, password, rememberLogin);
	commThread.setLogin(name, password);
    }

    public void initiateUpload() {
	uploadStartTime = System.currentTimeMillis();
	bytesSent = 0;
	lastFile = null;
	commThread.initiateUpload();
    }

    public void cancelUpload() {
	commThread.abortUpload();
    }

    /**
     * Stops the upload of this file; the next restarting call goes on with the other files.
     */
    public void cancelFile(FileList.FileInfo info) {
	restart = true;
	commThread.abortFile();
    }

    public boolean restarting() {
	if (!restart)
	    return false;
	restart = false;
	commThread.initiateUpload();
	return true;
    }

    public void addFile(File file) {
	fileList.add(file);
    }

    public void addFile(File file, long length, long date, String md5, long offset) {
	fileList.add(file, length, date, md5, offset);
    }

    public FileList.FileInfo getNextFileInfo() {
	nextFileInfo = fileList.getNextEligible();
	return nextFileInfo;
    }

    public File getNextFile() {
	return nextFileInfo == null ? null : nextFileInfo.getFile();
    }

    /**
     * status is FileInfo.COMPLETE, PARTIAL or MISMATCH.
     */
    public void fileUploadDone(File file, int status, boolean redoOnFailure) {
	FileList.FileInfo info = fileList.find(file);
	if (info == null)
	    return;
	if (status != FileList.FileInfo.PARTIAL && info.getPathname().equals(userState.getPathname()))
	    userState.clearUpload();
	info.finished(status, status == FileList.FileInfo.COMPLETE && userState.isRemoveFromTable());
    }

    public void removeFile(int rowIndex) {
	fileList.removeRow(rowIndex);
    }

    public void removeFiles(int[] rows) {
	FileList.FileInfo[] infos = new FileList.FileInfo[rows.length];
	for (int i = 0; i < rows.length; i++)
	    infos[i] = fileList.get(rows[i]);
	FileList.FileInfo active = fileList.removeRows(infos, uploaderView);
	if (active != null)
	    cancelFile(active);
    }

    public void removeAllFiles() {
	int[] rows = new int[fileList.getRowCount()];
	for (int i = 0; i < rows.length; i++)
	    rows[i] = i;
	removeFiles(rows);
    }

    /**
     * Called on the event thread with what CommThread's status updater passes: the bytes sent
     * just now, the file's running total and its length.
     */
    public void updateUploadStatus(File file, int bytesThisTime, long bytesSoFar,
				   long totalBytes, boolean done) {
	FileList.FileInfo info = fileList.find(file);
	if (info == null)
	    return;
	info.updateCurrentOffset(bytesSoFar);
	userState.setUpload(info.getPathname(), info.getLength(), info.getDate(),
			    info.getFileMd5(), bytesSoFar);
	// A file's first report carries the bytes that the server already held, not bytes sent.
	if (file.equals(lastFile))
	    bytesSent += bytesThisTime;
	lastFile = file;
	long millis = Math.max(1, System.currentTimeMillis() - uploadStartTime);
	long bytesPerSec = bytesSent * 1000 / millis;
	long remaining = fileList.getRemainingByteCount();
	long secondsLeft = bytesPerSec > 0 ? (remaining + bytesPerSec - 1) / bytesPerSec : 0;
	uploaderView.updateUploadStatus(file, (int) bytesPerSec, (int) bytesSoFar,
					(int) totalBytes, info.percentDone(), (int) secondsLeft);
    }
}
