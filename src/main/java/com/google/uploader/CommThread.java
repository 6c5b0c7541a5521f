/*
 * Runs login and upload on background threads for the Swing view and model, and moves every view
 * call and most model calls back onto the event dispatch thread. setLogin stores the credentials
 * and starts a login thread. initiateUpload starts a thread that builds a Protocol from the
 * configured URI, then takes files from the model one at a time, logs in, may check the server
 * copy, and uploads. The credentials and the active Protocol are shared between threads under this
 * object's lock, which lets the GUI abort a running upload. Both kinds of run end by reporting
 * their outcome through uploadComplete.
 */
package com.google.uploader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.swing.SwingUtilities;

/**
 * The uploader work happens here. Running in a separate thread allows
 * us to wait for other things to happen without stopping the GUI.
 */
public class CommThread
{
    /**
     * Asked for the next file and told each file's result, always from Runnables run on the event
     * dispatch thread, apart from setLoggedIn in doLogin.
     */
    private final UploaderView.Model uploaderModel;
    private final UploaderView uploaderView;

    /**
     * Used unless the uploader.URI system property overrides it through uriString; its explicit
     * port 443 is what the runs store in port.
     */
    private static final String DEFAULT_URI =
	"https://upload.video.google.com:443/uploader";

    private static final int DEFAULT_PORT = 443;
    
    /**
     * Parsed again by each login and upload run, so a malformed value only shows up then, as a
     * printed stack trace.
     */
    private String uriString = System.getProperty("uploader.URI", DEFAULT_URI);
    /**
     * Overwritten from the URI at the start of each run; URI.getPort gives -1 when the URI names
     * no port.
     */
    private int port;
    /**
     * Credentials guarded by this object's monitor: setLogin writes both together and each worker
     * copies both inside a synchronized block, so a run never pairs one login's name with
     * another's password.
     */
    private String name;
    private String password;
    /**
     * The Protocol of the running upload, or null when none runs; the abort methods reach it from
     * other threads through the synchronized accessors.
     */
    private Protocol currentProtocol;
    /**
     * Hand-off slot filled on the event dispatch thread by getNextUploadFileInfo and read by the
     * worker once invokeAndWait returns.
     */
    private FileList.FileInfo nextFileInfo;

    public CommThread(UploaderView view,
		      UploaderView.Model model)
    {
	this.uploaderView = view;
	this.uploaderModel = model;
    }

    synchronized public void setCurrentProtocol(Protocol proto)
    {
	this.currentProtocol = proto;
    }

    synchronized public Protocol getCurrentProtocol()
    {
	return this.currentProtocol;
    }

    /**
     * Does nothing during a login or between uploads, since only doUpload publishes its Protocol
     * here.
     */
    public void abortUpload()
    {
	Protocol proto = getCurrentProtocol();
	if (proto != null)
	    {
		proto.abortUpload();
	    }
    }

    public void abortFile()
    {
	Protocol proto = getCurrentProtocol();
	if (proto != null)
	    {
		proto.abortFile();
	    }
    }

    /**
     * Holds the lock only while storing; the login itself runs on a new thread, which copies the
     * credentials under the same lock.
     */
    synchronized public void setLogin(String name, String password)
    {
	this.name = name;
	this.password = password;
	initiateLogin();
    }

    /**
     * Runs the login on a new thread.
     */
    public void initiateLogin()
    {
	new Thread(new Runnable() {
		public void run()
		{
		    doLogin();
		}
	    }).start();
    }

    /**
     * Runs the upload on a new thread.
     */
    public void initiateUpload()
    {
	new Thread(new Runnable() {
		public void run()
		{
		    doUpload();
		}
	    }).start();
    }

    /**
     * Opens a Protocol, logs in once and closes it; it never publishes the Protocol, so the abort
     * methods cannot interrupt it. Whatever happens, the finally block records loggedIn in the
     * model and passes it to uploadComplete on the event dispatch thread.
     */
    private void doLogin()
    {
	String name;
	String password;
	boolean loggedIn = false;
	Protocol proto = null;
	
	synchronized (this)
	    {
		name = this.name;
		password = this.password;
	    }
	
	try
	    {
		try
		    {
			// With the default URI this gives HTTPS, port 443 and path /uploader.
			URI uri = new URI(uriString);
			String address = uri.getHost();
			this.port = uri.getPort();

			boolean isHTTPS =
			    "https".equals(uri.getScheme());
			
			displayLoginStatus("Logging in to " + address +
			     " as " + name + "...");

			proto = new Protocol(isHTTPS,
					     address,
					     this.port,
					     uri.getPath());

			proto.doLogin(name, password);
			loggedIn = true;
		    }
		catch (URISyntaxException e)
		    {
			e.printStackTrace();
		    }
		catch (UnknownHostException e)
		    {
			String message = "Cannot connect to " +
			    e.getLocalizedMessage();
			
			displayLoginStatus(message);
			displayError(message);
		    }
		catch (Protocol.LoginException e)
		    {
			String message = "Cannot log in as " + name;
			displayLoginStatus(message);
			displayError(message);
		    }
		catch (Exception e)
		    {
			// Other failures are only printed; loggedIn stays false, so the finally block still
			// reports failure.
			e.printStackTrace();
		    }
	    }
	finally
	    {
		// Catches Throwable so that a failure while reporting is printed instead of ending the
		// worker thread with an uncaught error.
		try
		    {
			if (proto != null)
			    {
				try
				    {
					proto.close();
				    }
				catch (IOException e)
				    {
				    }
			    }

			displayLoginStatus(loggedIn ?
				"Logged in as " + name :  
				"Not logged in");
			
			uploaderModel.setLoggedIn(loggedIn);
			final boolean outcome = loggedIn;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
				    uploaderView.uploadComplete(outcome);
				}
			    });
		    }
		catch (Throwable t)
		    {
			t.printStackTrace();
		    }
	    }
    }

    /**
     * Calls the view directly when already on the event dispatch thread, since invokeAndWait
     * throws when called from that thread; otherwise the worker waits until the view has shown the
     * text.
     */
    private void displayLoginStatus(final String s)
    {
	if (SwingUtilities.isEventDispatchThread())
	    {
		uploaderView.displayLoginStatus(s);
	    }
	else
	    {
		try
		    {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
				    uploaderView.displayLoginStatus(s);
				}
			    });
		    }
		catch (InterruptedException e)
		    {
			e.printStackTrace();
		    }
		catch (InvocationTargetException e)
		    {
			e.printStackTrace();
		    }
	    }
    }

    /**
     * Same dispatch pattern as displayLoginStatus, for the upload status line.
     */
    private void displayUploadStatus(final String s)
    {
	if (SwingUtilities.isEventDispatchThread())
	    {
		uploaderView.displayUploadStatus(s);
	    }
	else
	    {
		try
		    {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
				    uploaderView.displayUploadStatus(s);
				}
			    });
		    }
		catch (InterruptedException e)
		    {
			e.printStackTrace();
		    }
		catch (InvocationTargetException e)
		    {
			e.printStackTrace();
		    }
	    }
    }

    /**
     * Same dispatch pattern as displayLoginStatus, for error messages.
     */
    private void displayError(final String s)
    {
	if (SwingUtilities.isEventDispatchThread())
	    {
		uploaderView.displayError(s);
	    }
	else
	    {
		try
		    {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
				    uploaderView.displayError(s);
				}
			    });
		    }
		catch (InterruptedException e)
		    {
			e.printStackTrace();
		    }
		catch (InvocationTargetException e)
		    {
			e.printStackTrace();
		    }
	    }
    }

    /**
     * Uses one Protocol for all queued files and logs in again before each one. The loop ends when
     * the model has no next file, or at the first caught exception, which drops the rest of the
     * queue; the file in flight is then marked PARTIAL.
     */
    private void doUpload()
    {
	// Each caught failure but a bad URI, which is only printed, clears this.
	boolean success = true;
	File uploadingFile = null;
	String name;
	String password;
	Protocol proto = null;

	synchronized (this)
	    {
		name = this.name;
		password = this.password;
	    }
	
	try
	    {
		try
		    {
			URI uri = new URI(uriString);
			String address = uri.getHost();
			this.port = uri.getPort();

			boolean isHTTPS =
			    "https".equals(uri.getScheme());

			proto = new Protocol(isHTTPS,
					     address,
					     this.port,
					     uri.getPath());

			// Published before any network traffic so that abortUpload and abortFile can reach
			// this Protocol from the GUI thread.
			setCurrentProtocol(proto);

			proto.setStatusUpdater(
				new Protocol.StatusUpdater()
				{
				    public void updateProgress(
							       final File file,
							       final int bytesThisTime,
							       final long bytesSoFar,
							       final long totalBytes)
				    {
					// invokeLater rather than invokeAndWait, so progress reports do not stall the
					// transfer; the final flag becomes true once bytesSoFar equals totalBytes, for
					// example at 1000 of 1000.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
						    uploaderModel.
							updateUploadStatus(
									   file,
									   bytesThisTime,
									   bytesSoFar,
									   totalBytes,
									   bytesSoFar == totalBytes);
						}
					    });
				    }
				});

			FileList.FileInfo fileInfo;
			// Each fetch blocks on the event dispatch thread, so the model picks the next file
			// only after the previous fileDone has been applied.
			while ((fileInfo = getNextUploadFileInfo()) != null)
			    {
				uploadingFile = fileInfo.getFile();

				// Repeats the login before every file on the same Protocol.
				proto.doLogin(name, password);
				
				// COMPLETE sends a zero-sized upload and counts the file as done, MISMATCH reports
				// the file as differing, and any other result uploads it in full.
				if (!uploaderModel.canOverwriteOnServer())
				    {
					int result = proto.fileExistsOnServer(fileInfo);
					if (result == FileList.FileInfo.COMPLETE)
					    {
						proto.sendZeroSizedUpload(fileInfo);
						displayUploadStatus("Done uploading " +
								    uploadingFile.getName());
						fileDone(uploadingFile, FileList.FileInfo.COMPLETE, false);
						displayUploadStatus(" ");
						continue;
					    }
					if (result == FileList.FileInfo.MISMATCH)
					    {
						displayUploadStatus("File exists but differs" +
								    uploadingFile.getName());
						fileDone(uploadingFile, FileList.FileInfo.MISMATCH, false);
						displayUploadStatus(" ");
						continue;
					    }
				    }

				displayUploadStatus("Uploading " + uploadingFile.getName() + "...");

				proto.uploadFile(fileInfo);
				
				displayUploadStatus("Done uploading " + uploadingFile.getName());
				fileDone(uploadingFile, FileList.FileInfo.COMPLETE, false);
				// Cleared so that a failure after this point does not mark a finished file as
				// partial.
				uploadingFile = null;
				displayUploadStatus(" ");
			    }
		    }
		catch (URISyntaxException e)
		    {
			e.printStackTrace();
		    }
		catch (UnknownHostException e)
		    {
			String message = "Cannot connect to " +
			    e.getLocalizedMessage();
			
			displayError(message);
			success = false;
			if (uploadingFile != null)
			    fileDone(uploadingFile, FileList.FileInfo.PARTIAL, false);
		    }
		catch (Protocol.LoginException e)
		    {
			String message = "Cannot log in as " + name;
			
			displayError(message);
			success = false;
			if (uploadingFile != null)
			    fileDone(uploadingFile, FileList.FileInfo.PARTIAL, false);
		    }
		catch (Protocol.BadResponseException e)
		    {
			String message = "Bad response from server: " +
			    e.getMessage();
			
			displayError(message);
			success = false;
			if (uploadingFile != null)
			    fileDone(uploadingFile, FileList.FileInfo.PARTIAL, false);
		    }
		catch (Protocol.OperationAbortedException e)
		    {
			// An abort with no file in flight, such as one before the first file starts, only
			// clears success.
			if (uploadingFile != null)
			    {
				displayUploadStatus("Terminated upload of " + uploadingFile.getName());
				fileDone(uploadingFile,
					 FileList.FileInfo.PARTIAL,
					 false);
				displayUploadStatus(" ");
			    }
			success = false;
		    }
		catch (Exception e)
		    {
			success = false;
			e.printStackTrace();
			// A file that failed part way stays partial, so a later run resumes it.
			if (uploadingFile != null)
			    fileDone(uploadingFile, FileList.FileInfo.PARTIAL, false);
		    }
	    }
	finally
	    {
		try
		    {
			// Unpublished before closing, so an abort call that arrives late finds no Protocol and
			// does nothing.
			setCurrentProtocol(null);
			if (proto != null)
			    {
				try
				    {
					proto.close();
				    }
				catch (IOException e)
				    {
				    }
			    }

			final boolean outcome = success;
			// Reports true only when no counted failure occurred, so an empty queue also reports
			// true.
			SwingUtilities.invokeAndWait(
				new Runnable() {
					public void run() {
					    uploaderView.uploadComplete(outcome);
					}
				    });
		    }
		catch (Throwable t)
		    {
			t.printStackTrace();
		    }
	    }
    }

    /**
     * Runs the model query on the event dispatch thread and returns null when the queue is empty.
     * If the wait is interrupted or the query throws, it prints the error and throws
     * RuntimeException, which doUpload's catch-all turns into a failed run.
     */
    private FileList.FileInfo getNextUploadFileInfo()
    {
	try {
	    SwingUtilities.invokeAndWait(new Runnable() {
		    public void run() {
			nextFileInfo =
			    uploaderModel.getNextFileInfo();
		    }
		});
	    return nextFileInfo;
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
	     e.printStackTrace();
	}
	throw new RuntimeException();
    }

    /**
     * Records a file's status through the model on the event dispatch thread and waits until it is
     * applied; if the wait is interrupted or the model throws, it prints the error and throws
     * RuntimeException.
     */
    private void fileDone(final File file, final int status, final boolean redoOnFailure)
    {
	try {
	    SwingUtilities.invokeAndWait(new Runnable() {
		    public void run()
		    {
			uploaderModel.fileUploadDone(file, status, redoOnFailure);
		    }
		});
	    return;
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	}
	throw new RuntimeException();
    }

    public boolean existsOnServer(FileList.FileInfo fileInfo)
    {
	return false;
    }
}
