/*
 * JUnit tests for Protocol, run against the upload server that StandIn starts once for the class
 * and stops after it. Some run Protocol.main in a child JVM and check its exit code, its output
 * and the files the server then holds. Others drive a Protocol object directly to check login
 * escaping, the existence check, the resending of a cut-off segment and resuming from the server's
 * offset. Two tests bring their own listener: a second StandIn that serves HTTPS, and a socket
 * that answers once and closes.
 */
package com.google.uploader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.uploader.FileList.FileInfo;
import com.google.uploader.Protocol.OperationAbortedException;

import static com.google.uploader.StandIn.EMAIL;
import static com.google.uploader.StandIn.MEGABYTE;
import static com.google.uploader.StandIn.PASSWORD;
import static com.google.uploader.StandIn.await;
import static com.google.uploader.StandIn.same;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProtocolTest {
  /**
   * Shared by all tests in the class; each test uploads under its own file names, so the copies
   * the server holds do not clash.
   */
  private static StandIn server;
  /**
   * Combined stdout and stderr of the last main run, decoded as Latin-1; used as the failure
   * message and searched for exception names.
   */
  private String output;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new StandIn();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** Runs Protocol.main in a child JVM, as `java -jar juploader.jar` does; returns its exit code. */
  private int main(List<String> javaOptions, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(StandIn.java()));
    command.addAll(javaOptions);
    command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
        "com.google.uploader.Protocol"));
    command.addAll(Arrays.asList(args));
    // The child's output goes to a log file in the server's temporary directory; each run
    // overwrites it.
    File log = new File(server.dir, "main.log");
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    // waitFor blocks until the child exits, so the log is complete when it is read.
    int exit = p.waitFor();
    output = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
    return exit;
  }

  @Test
  public void mainUploadsEachFileAndExitsOneOnBadLoginOrUsage() throws Exception {
    // The length is not a whole number of megabytes, so the last part of the upload is shorter
    // than the others.
    File big = server.file("big.avi", 2 * MEGABYTE + 12345);
    File small = server.file("small clip.mov", 1000);
    List<String> none = new ArrayList<>();
    assertEquals(output, 0, main(none, "-url", server.url(), "-name", EMAIL, "-password", PASSWORD,
        big.getPath(), small.getPath()));
    assertTrue(same(big, server.held("big.avi")));
    // The space in the local name is held on the server as an underscore.
    assertTrue(same(small, server.held("small_clip.mov")));

    // A wrong password must end main with exit code 1 and print the LoginException.
    assertEquals(1, main(none, "-url", server.url(), "-name", EMAIL, "-password", "wrong",
        big.getPath()));
    assertTrue(output, output.contains("LoginException"));
    // Without -password, main prints its usage line and exits with 1.
    assertEquals(1, main(none, "-url", server.url(), "-name", EMAIL, big.getPath()));
    assertTrue(output, output.startsWith("usage: java -jar juploader.jar"));
  }

  @Test
  public void loginStringEscapesAllButAsciiLettersAndDigits() {
    // Each char other than an ASCII letter or digit becomes % plus two lowercase hex digits of its
    // value: @ is 40, the dot is 2e and U+00E9 is e9.
    assertEquals("login=ann%40example%2ecom&password=pass%e9",
        Protocol.getLoginString("ann@example.com", "pass\u00e9"));
    // A space becomes %20 in the same way, while Z and 9 pass through unchanged.
    assertEquals("caf%e9%20Z9", Util.esc("caf\u00e9 Z9"));
  }

  @Test
  public void mainUploadsOverHttpsToTheNamedHostOnly() throws Exception {
    File keyStore = new File(server.dir, "localhost.p12");
    File trustStore = new File(server.dir, "trust.p12");
    char[] secret = "changeit".toCharArray();
    // keytool is taken from the same bin directory as java by replacing the last path part; the
    // certificate's only alternative name is the DNS name localhost.
    assertEquals(0, new ProcessBuilder(StandIn.java().replaceAll("java$", "keytool"), "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(keyStore), secret);
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // load(null, null) makes an empty store; it then holds only this one certificate, so the child
    // trusts this server and no other.
    trust.load(null, null);
    trust.setCertificateEntry("localhost", keys.getCertificate("localhost"));
    trust.store(new FileOutputStream(trustStore), secret);
    // The second server gets the key store through system properties, which is how it serves HTTPS
    // here.
    StandIn https = new StandIn("-Djavax.net.ssl.keyStore=" + keyStore,
        "-Djavax.net.ssl.keyStorePassword=changeit");
    try {
      List<String> trusting = Arrays.asList("-Djavax.net.ssl.trustStore=" + trustStore,
          "-Djavax.net.ssl.trustStorePassword=changeit");
      File f = https.file("secure.avi", 5000);
      String url = "https://localhost:" + https.port + "/uploader";
      assertEquals(output, 0, main(trusting, "-url", url, "-name", EMAIL, "-password", PASSWORD,
          f.getPath()));
      assertTrue(same(f, https.held("secure.avi")));
      // The certificate names localhost, not the address.
      assertEquals(1, main(trusting, "-url", url.replace("localhost", "127.0.0.1"), "-name", EMAIL,
          "-password", PASSWORD, f.getPath()));
      // A host that does not match the certificate's name must fail the TLS handshake, with exit
      // code 1.
      assertTrue(output, output.contains("SSLHandshakeException"));
    } finally {
      https.stop();
    }
  }

  @Test
  public void fileExistsOnServerTellsWholeChangedAndMissing() throws Exception {
    Protocol protocol = new Protocol(false, "localhost", server.port, "/uploader");
    protocol.doLogin(EMAIL, PASSWORD);
    File f = server.file("exists.avi", 5000);
    protocol.uploadFile(new FileInfo(f));
    // The expected codes are 0 when the server holds the same bytes, 2 once the local file has
    // changed, and 1 for a name the server lacks.
    assertEquals(0, protocol.fileExistsOnServer(new FileInfo(f)));
    // Seven new bytes change both the length and the MD5, so the held copy no longer matches.
    Files.write(f.toPath(), "changed".getBytes());
    assertEquals(2, protocol.fileExistsOnServer(new FileInfo(f)));
    assertEquals(1, protocol.fileExistsOnServer(new FileInfo(server.file("missing.avi", 10))));

    // The same answer from a server that ends the connection after it.
    final ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // The answer for the seven-byte file: the word complete, the length 7, the name and the MD5
    // that FileInfo computes, each on its own line.
    final String body = "complete\n7\nexists.avi\n" + new FileInfo(f).getFileMd5() + "\n";
    new Thread(() -> {
      try (Socket s = closing.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // Reads header lines up to the blank one that ends them; no request body is read.
        while (!in.readLine().isEmpty()) {
          // the request's headers
        }
        // An exact Content-Length with Connection: Close; try-with-resources then closes the
        // socket, so the client must take its whole answer before the connection ends.
        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nConnection: Close\r\nContent-Length: "
            + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
      } catch (IOException e) {
        // the client sees it
      }
    }).start();
    Protocol closed = new Protocol(false, "localhost", closing.getLocalPort(), "/uploader");
    // Expects the same 0 as the shared server gives, showing that the closed connection is not
    // taken as a failure.
    assertEquals(0, closed.fileExistsOnServer(new FileInfo(f)));
    closed.close();
    closing.close();
  }

  @Test
  public void segmentCutOffIsSentAgainFromItsStartAndAFileCutShortFails() throws Exception {
    final Protocol protocol = new Protocol(false, "localhost", server.port, "/uploader");
    protocol.doLogin(EMAIL, PASSWORD);
    // A queue of one-shot actions: each status report at offset MEGABYTE / 2 takes and runs the
    // first one, while any remain.
    final List<Callable<?>> atHalfMegabyte = new ArrayList<>();
    protocol.setStatusUpdater((file, bytesUploaded, offset, fileLength) -> {
      if (offset == MEGABYTE / 2 && !atHalfMegabyte.isEmpty()) {
        try {
          atHalfMegabyte.remove(0).call();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    File f = server.file("retried.avi", 2 * MEGABYTE + 100);
    atHalfMegabyte.add(() -> {
      protocol.close(); // the connection drops
      return null;
    });
    // The dropped connection must be made again and the cut-off part resent from its start,
    // leaving the held copy equal byte for byte.
    protocol.uploadFile(new FileInfo(f));
    assertTrue(same(f, server.held("retried.avi")));

    File g = server.file("shrinks.avi", 2 * MEGABYTE);
    // Emptying the file halfway makes reading reach its end before the length recorded when the
    // upload began.
    atHalfMegabyte.add(() -> Files.write(g.toPath(), new byte[0]));
    try {
      protocol.uploadFile(new FileInfo(g));
      fail("a file cut short shown as uploaded");
    } catch (EOFException e) {
      // its end came early
    }
  }

  @Test
  public void abortedFileResumesFromTheServersOffset() throws Exception {
    final Protocol protocol = new Protocol(false, "localhost", server.port, "/uploader");
    protocol.doLogin(EMAIL, PASSWORD);
    File f = server.file("resume.avi", 3 * MEGABYTE + 100);
    final List<long[]> reports = new ArrayList<>();
    // A one-element array, so the lambda can clear it and the abort happens only once.
    final boolean[] abort = { true };
    protocol.setStatusUpdater((file, bytesUploaded, offset, fileLength) -> {
      reports.add(new long[] { bytesUploaded, offset });
      // At exactly one megabyte, the file is aborted from inside the status callback.
      if (abort[0] && offset == MEGABYTE) {
        abort[0] = false;
        protocol.abortFile();
      }
    });
    try {
      protocol.uploadFile(new FileInfo(f));
      fail("not aborted");
    } catch (OperationAbortedException e) {
      assertEquals(1, e.getId());
    }
    final File part = server.held("resume.avi.part");
    // The server may still be writing after the client returns, so the test polls until the
    // partial copy is one megabyte long.
    await("the first segment held", () -> part.length() == MEGABYTE);
    assertFalse(server.held("resume.avi").exists());

    reports.clear();
    protocol.uploadFile(new FileInfo(f));
    // The first report of the second try carries the offset the server already held, one megabyte,
    // so it is left out of the byte sum below.
    assertEquals(MEGABYTE, reports.get(0)[1]);
    long sent = 0;
    for (long[] report : reports.subList(1, reports.size())) {
      sent += report[0];
    }
    // Only the rest is sent: 3 MB + 100 - 1 MB = 2 MB + 100, which is 2097252 bytes.
    assertEquals(f.length() - MEGABYTE, sent);
    assertTrue(same(f, server.held("resume.avi")));
  }
}
