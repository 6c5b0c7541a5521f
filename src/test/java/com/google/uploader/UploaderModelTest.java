/*
 * End-to-end tests of the uploader window. Each test opens a new UploaderView pointed at the
 * server that StandIn starts and reaches its private model, buttons and labels through reflection.
 * It drives them on the event thread, polling with await for the effects. Preferences are cleared
 * before each test, so options and a file under way carry over only within a test, where reopening
 * the window plays a new run. A table listener logs each row's name and status on every change, so
 * tests can check which statuses a file passed through. Dialogs are found among the open windows
 * and answered by setting their JOptionPane's value.
 */
package com.google.uploader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.uploader.FileList.FileInfo;

import static com.google.uploader.StandIn.EMAIL;
import static com.google.uploader.StandIn.MEGABYTE;
import static com.google.uploader.StandIn.PASSWORD;
import static com.google.uploader.StandIn.await;
import static com.google.uploader.StandIn.same;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The window's jobs, run through the model that UploaderView creates, against the stand-in.
 */
public class UploaderModelTest {
  private static StandIn server;
  /**
   * Replaced by each open call; fileList is the model's table model, cast to FileList.
   */
  private UploaderView view;
  private UploaderModel model;
  private FileList fileList;
  /** Every status each file has shown, in order. */
  private final List<String> statuses = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    server = new StandIn();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void forgetSettings() throws Exception {
    // Removes every key in the package node that UserState uses, so login, options and any file
    // under way left by an earlier test are gone.
    Preferences.userNodeForPackage(UserState.class).clear();
  }

  /** Opens the window, as a new run would, talking to the server at url. */
  private void open(String url) throws Exception {
    // Set before the view is built; this property is the only way url reaches it here.
    System.setProperty("uploader.URI", url);
    view = onEdt(() -> {
      UploaderView v = new UploaderView();
      // The panel goes into a frame that is never shown, giving it a window parent without opening
      // anything on screen.
      new JFrame().getContentPane().add(v.getTopPanel());
      return v;
    });
    // The model is the one UploaderView made for itself, read from its private field.
    model = field(view, "uploaderModel");
    fileList = (FileList) model.getTableModel();
    statuses.clear();
    onEdt(() -> {
      fileList.addTableModelListener(e -> {
        // Every change logs all rows, not just the changed one, so the same status can appear many
        // times; statusesOf picks one file's entries.
        for (int row = 0; row < fileList.getRowCount(); row++) {
          statuses.add(fileList.getValueAt(row, 0) + ": " + fileList.getValueAt(row, 1));
        }
      });
      return null;
    });
  }

  private void add(File... files) throws Exception {
    onEdt(() -> {
      for (File f : files) {
        model.addFile(f);
      }
      return null;
    });
  }

  private void login() throws Exception {
    onEdt(() -> {
      model.initiateLogin(EMAIL, PASSWORD, false);
      return null;
    });
    // The model is ready only when it is logged in and the list holds an eligible file, so a file
    // must be added before this is called.
    await("login", () -> onEdt(() -> model.uploadReady()));
  }

  /** Ticks the rights box, presses Upload now and waits until the upload ends. */
  private void uploadNow() throws Exception {
    startUpload();
    await("the upload's end", () -> onEdt(() -> !(Boolean) field(view, "uploading")));
  }

  private void startUpload() throws Exception {
    onEdt(() -> {
      ((AbstractButton) field(view, "gotRightsCheckBox")).setSelected(true);
      AbstractButton upload = field(view, "uploadButton");
      // Fails the test if Upload is still disabled once the rights box is ticked.
      assertTrue(upload.isEnabled());
      upload.doClick();
      return null;
    });
  }

  private FileInfo info(File f) throws Exception {
    // Returns null once the file is no longer in the list.
    return onEdt(() -> fileList.find(f));
  }

  private String status(File f) throws Exception {
    // Column 1 of the file's row is its status text.
    return onEdt(() -> (String) info(f).getValueAt(1));
  }

  private List<String> statusesOf(File f) {
    List<String> of = new ArrayList<>();
    for (String s : statuses) {
      // Matching the name plus ": " keeps one name that is a prefix of another apart; the status
      // starts after those two extra characters.
      if (s.startsWith(f.getName() + ": ")) {
        of.add(s.substring(f.getName().length() + 2));
      }
    }
    return of;
  }

  @Test
  public void loginShowsTheFailureThenLogsIn() throws Exception {
    open(server.url());
    add(server.file("login.avi", 10));
    onEdt(() -> {
      model.initiateLogin(EMAIL, "wrong", false);
      return null;
    });
    // The failure opens a message dialog; answer waits for it, presses OK and returns its text.
    assertEquals("Cannot log in as " + EMAIL, answer(JOptionPane.OK_OPTION));
    await("not logged in", () -> text("nwLabel").equals("Not logged in"));
    assertFalse(onEdt(() -> model.uploadReady()));
    login();
    assertEquals("Logged in as " + EMAIL, text("nwLabel"));
  }

  @Test
  public void uploadShowsProgressAndTheServerHoldsTheFiles() throws Exception {
    open(server.url());
    File a = server.file("a.avi", 3 * MEGABYTE + 7);
    File b = server.file("b.mov", 2000);
    final List<Integer> bar = new ArrayList<>();
    final List<String> labels = new ArrayList<>();
    onEdt(() -> {
      JProgressBar progressBar = field(view, "progressBar");
      // Logs each value the bar shows, to prove a value strictly between 0 and 100 appeared.
      progressBar.addChangeListener(e -> bar.add(progressBar.getValue()));
      for (String name : new String[] { "swLabel", "seLabel" }) {
        JLabel label = field(view, name);
        label.addPropertyChangeListener("text", e -> labels.add(label.getText()));
      }
      return null;
    });
    add(a, b);
    login();
    uploadNow();

    List<String> seen = statusesOf(a);
    assertTrue(seen.toString(), seen.contains("Preparing file for upload..."));
    assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("Uploading: \\d+% done")));
    assertEquals("Uploaded", status(a));
    assertEquals("Uploaded", status(b));
    assertTrue(same(a, server.held("a.avi")));
    assertTrue(same(b, server.held("b.mov")));
    assertTrue(bar.toString(), bar.stream().anyMatch(p -> p > 0 && p < 100));
    assertTrue(labels.toString(), labels.stream().anyMatch(s -> s.endsWith(" bytes per second")));
    // The label must have shown the text the view gives for one second left.
    assertTrue(labels.toString(), labels.contains(UploaderView.getAboutTimeLeft(1)));
  }

  @Test
  public void heldFileIsNotSentAgainAndChangedOneDiffersUntilOverwriteIsOn() throws Exception {
    File same = server.file("same.avi", 4000);
    File changed = server.file("changed.avi", 5000);
    // Fills the account's folder on the server before the run, with one exact copy and one
    // differing copy.
    server.held("same.avi").getParentFile().mkdirs();
    Files.copy(same.toPath(), server.held("same.avi").toPath());
    Files.write(server.held("changed.avi").toPath(), "older version".getBytes());
    open(server.url());
    add(same, changed);
    login();
    uploadNow();
    assertEquals("Uploaded", status(same));
    // An identical held file reaches Uploaded without ever showing Uploading, so none of its bytes
    // are sent.
    assertFalse(statusesOf(same).toString(), statusesOf(same).stream().anyMatch(s -> s.startsWith("Uploading")));
    assertEquals("Version on server differs", status(changed));
    assertFalse(same(changed, server.held("changed.avi")));

    // Options...: tick both boxes and OK.
    SwingUtilities.invokeLater(() -> ((AbstractButton) field(view, "optionsButton")).doClick());
    OptionsView options = (OptionsView) showing(OptionsView.class);
    onEdt(() -> {
      ((AbstractButton) field(options, "overwriteOnServerCheckBox")).setSelected(true);
      ((AbstractButton) field(options, "removeFromTableCheckBox")).setSelected(true);
      ((AbstractButton) field(options, "buttonOK")).doClick();
      return null;
    });
    assertTrue(UserState.getIt().isOverwriteOnServer());
    add(changed);
    uploadNow();
    assertTrue(same(changed, server.held("changed.avi")));
    // With remove-from-list ticked, a completed file leaves the list, so info returns null.
    assertNull("removed from the list once uploaded", info(changed));
  }

  @Test
  public void cancelLeavesTheFilePartialAndTheNextRunResumesIt() throws Exception {
    // The slow proxy gives the test time to act while the 8 MB file is still going up.
    open(server.slowUrl());
    File f = server.file("cancel.avi", 8 * MEGABYTE);
    add(f);
    login();
    startUpload();
    await("a segment held", () -> info(f).getCurrentOffset() > MEGABYTE);
    onEdt(() -> {
      model.cancelUpload();
      return null;
    });
    await("the upload's end", () -> onEdt(() -> !(Boolean) field(view, "uploading")));
    assertTrue(status(f), status(f).matches("Partially uploaded: \\d+% done"));
    // What was on its way when the upload was cancelled has arrived.
    await("the cancelled connection's end", () -> server.pumping.get() == 0);
    long held = server.held("cancel.avi.part").length();
    assertTrue(held >= MEGABYTE);
    // A cancelled file stays recorded in the preferences as the upload under way, since only a
    // status other than partial clears it.
    assertEquals(f.getPath(), new File(UserState.getIt().getPathname()).getPath());

    // Reopening with the same preferences plays a new run, and the list shows the file again as
    // partial.
    open(server.url());
    assertTrue(status(f), status(f).matches("Partially uploaded: \\d+% done"));
    final List<Long> offsets = new ArrayList<>();
    onEdt(() -> {
      fileList.addTableModelListener(e -> offsets.add(fileList.find(f).getCurrentOffset()));
      return null;
    });
    login();
    uploadNow();
    assertEquals("Uploaded", status(f));
    assertTrue(same(f, server.held("cancel.avi")));
    // No offset below the bytes already held, so the upload resumed rather than starting from
    // zero.
    assertTrue(offsets.toString(), offsets.stream().allMatch(o -> o >= held));
    // A complete upload clears the record of the file under way.
    assertNull(UserState.getIt().getPathname());

    // An empty file left under way by an earlier run.
    File empty = server.file("empty.avi", 0);
    UserState.getIt().setUpload(empty.getPath(), 0, empty.lastModified(), "", 0);
    open(server.url());
    // With a length of 0, the restored row still shows 0% done.
    assertEquals("Partially uploaded: 0% done", status(empty));
  }

  @Test
  public void fileThatFailsPartWayIsLeftPartial() throws Exception {
    open(server.slowUrl());
    File f = server.file("shrinks.avi", 8 * MEGABYTE);
    add(f);
    login();
    startUpload();
    await("a segment held", () -> info(f).getCurrentOffset() > MEGABYTE);
    Files.write(f.toPath(), new byte[0]); // the file is cut short under the upload
    await("the upload's end", () -> onEdt(() -> !(Boolean) field(view, "uploading")));
    // What was sent before the failure stays counted, so the status is partial.
    assertTrue(status(f), status(f).matches("Partially uploaded: \\d+% done"));

    // A server that lets the login in, then refuses it when the upload begins.
    final ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      // The first connection, the login, gets 200 OK, and every later one gets 403 Forbidden.
      for (String status = "200 OK"; ; status = "403 Forbidden") {
        try (Socket s = refusing.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
          int length = 0;
          for (String h; !(h = in.readLine()).isEmpty(); ) {
            if (h.toLowerCase().startsWith("content-length:")) {
              // 15 is the length of "content-length:", so the rest of the line is the number.
              length = Integer.parseInt(h.substring(15).trim());
            }
          }
          // Skips the body, so the whole request is read before the answer goes out.
          in.skip(length);
          s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
        } catch (IOException e) {
          // Closing refusing at the end makes accept throw, which ends this thread.
          return;
        }
      }
    }).start();
    // Clears the preferences again, so the partial shrinks.avi is not restored into the new
    // window.
    forgetSettings();
    open("http://localhost:" + refusing.getLocalPort() + "/uploader");
    File refused = server.file("refused.avi", 10);
    add(refused);
    login();
    startUpload();
    // A 403 when the upload begins is shown as the same login failure.
    assertEquals("Cannot log in as " + EMAIL, answer(JOptionPane.OK_OPTION));
    await("the upload's end", () -> onEdt(() -> !(Boolean) field(view, "uploading")));
    assertEquals("Partially uploaded: 0% done", status(refused));
    refusing.close();
  }

  @Test
  public void removingTheFileUnderWayStopsItAndTheRestGoOn() throws Exception {
    open(server.slowUrl());
    File big = server.file("removed.avi", 8 * MEGABYTE);
    File next = server.file("next.avi", 3000);
    add(big, next);
    login();
    startUpload();
    await("the upload under way", () -> info(big).getCurrentOffset() > 0);
    // Queued, because removing the file under way opens a confirm dialog that this thread must
    // answer.
    SwingUtilities.invokeLater(() -> {
      JTable table = field(view, "fileTable");
      // Row 0 is big, the first file added.
      table.setRowSelectionInterval(0, 0);
      ((AbstractButton) field(view, "removeButton")).doClick();
    });
    assertEquals("Terminate file upload in progress?", answer(JOptionPane.YES_OPTION));
    await("the upload's end", () -> onEdt(() -> !(Boolean) field(view, "uploading")));
    assertNull(info(big));
    assertEquals("Uploaded", status(next));
    assertTrue(same(next, server.held("next.avi")));
    // No finished copy of the removed file is on the server.
    assertFalse(server.held("removed.avi").exists());
  }

  @Test
  public void clearAllEmptiesTheList() throws Exception {
    open(server.url());
    add(server.file("one.avi", 10), server.file("two.avi", 20));
    onEdt(() -> {
      ((AbstractButton) field(view, "clearAllButton")).doClick();
      return null;
    });
    assertEquals(0, (int) onEdt(() -> fileList.getRowCount()));
  }

  /**
   * Runs c on the event thread and waits for its result; on that thread it calls c directly,
   * because invokeAndWait throws there. An exception from c is caught inside the Runnable and
   * rethrown to the caller. The list carries the result, so a null result is still returned.
   */
  static <T> T onEdt(Callable<T> c) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      return c.call();
    }
    final List<T> result = new ArrayList<>();
    final Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.add(c.call());
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    return result.get(0);
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private String text(String label) throws Exception {
    return onEdt(() -> ((JLabel) field(view, label)).getText());
  }

  /** Waits for a showing window of the given class. */
  static Window showing(Class<?> type) throws Exception {
    // Keeps the last matching window the scan finds.
    final Window[] found = new Window[1];
    await(type.getSimpleName(), () -> onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && type.isInstance(w)) {
          found[0] = w;
        }
      }
      return found[0] != null;
    }));
    return found[0];
  }

  /** Answers the showing message or confirm dialog with value; returns its message. */
  static String answer(int value) throws Exception {
    // Takes any showing JDialog and the first JOptionPane inside it.
    JOptionPane pane = (JOptionPane) find(showing(javax.swing.JDialog.class), JOptionPane.class);
    return onEdt(() -> {
      // Setting the value acts like pressing that button: the dialog closes and its show call
      // returns this value.
      pane.setValue(value);
      return (String) pane.getMessage();
    });
  }

  /**
   * Searches nested containers depth-first and returns the first component of the given type, or
   * null if there is none.
   */
  private static Component find(Container c, Class<?> type) {
    for (Component child : c.getComponents()) {
      Component found = type.isInstance(child) ? child
          : child instanceof Container ? find((Container) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
