package com.google.uploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

/**
 * The tests' side of the stand-in upload server: runs stubs/UploadServer.java as a child process
 * and makes the files that go up.
 */
class StandIn {
  static final String EMAIL = "bob@example.com";
  static final String PASSWORD = "secret";
  static final int MEGABYTE = 1024 * 1024;

  final File dir;
  final Process process;
  final int port;
  /** The directions of proxied connections that are still open. */
  final AtomicInteger pumping = new AtomicInteger();

  StandIn(String... javaOptions) throws IOException {
    dir = Files.createTempDirectory("uploader").toFile();
    List<String> command = new ArrayList<>(Arrays.asList(java()));
    command.addAll(Arrays.asList(javaOptions));
    command.addAll(Arrays.asList("stubs/UploadServer.java", "0", new File(dir, "server").getPath(),
        EMAIL + ":" + PASSWORD));
    process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    port = Integer.parseInt(
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
  }

  static String java() {
    return System.getProperty("java.home") + "/bin/java";
  }

  String url() {
    return "http://localhost:" + port + "/uploader";
  }

  void stop() {
    process.destroy();
  }

  /** Where the server keeps a file of the test account. */
  File held(String name) {
    return new File(dir, "server/" + EMAIL + "/" + name);
  }

  File file(String name, int length) throws IOException {
    byte[] bytes = new byte[length];
    new Random(length).nextBytes(bytes);
    File f = new File(dir, name);
    Files.write(f.toPath(), bytes);
    return f;
  }

  static boolean same(File a, File b) throws IOException {
    return b.exists() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
  }

  static void await(String what, Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(10)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
    }
  }

  /**
   * A loopback port that passes connections on to the server, the uploaded bytes at about
   * 8 MB a second, so that a test can act while a file is going up.
   */
  String slowUrl() throws IOException {
    final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket client = listener.accept();
        Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
        pump(client, server, true);
        pump(server, client, false);
      }
    });
    return "http://localhost:" + listener.getLocalPort() + "/uploader";
  }

  /**
   * Passes what from sends on to to, until from ends; what to can no longer take is dropped, so
   * that a connection counts as ended only once the server has ended its side, its last request
   * answered.
   */
  private void pump(final Socket from, final Socket to, final boolean slow) {
    pumping.incrementAndGet();
    daemon(() -> {
      try {
        InputStream in = from.getInputStream();
        OutputStream out = to.getOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
          try {
            out.write(buf, 0, n);
          } catch (IOException gone) {
            // the client went away
          }
          if (slow) {
            Thread.sleep(1);
          }
        }
      } finally {
        try {
          to.shutdownOutput();
        } catch (IOException closed) {
          // already closed
        }
        from.close();
        pumping.decrementAndGet();
      }
      return null;
    });
  }

  private static void daemon(final Callable<Object> body) {
    Thread t = new Thread(() -> {
      try {
        body.call();
      } catch (Exception e) {
        // a connection ended
      }
    });
    t.setDaemon(true);
    t.start();
  }
}
