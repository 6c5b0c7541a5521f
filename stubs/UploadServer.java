/*
 * Stand-in for the video upload server that Protocol talks to (the host in its DEFAULT_URI),
 * which can't be had here. It serves login, stat and upload as Protocol speaks them, for tests
 * and tries on this machine. Run it with Java's single-file launch, with no build:
 *
 *   java stubs/UploadServer.java PORT DIR EMAIL:PASSWORD...
 *
 * It listens on the loopback (port 0 takes a free port) and prints that port first. Started with
 * -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... it speaks HTTPS instead.
 * Files are kept per account under DIR/<email>/: a whole file under its name, and the bytes of
 * an upload that is not whole yet under <name>.part.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class UploadServer {

  private final File dir;
  private final Map<String, String> passwords = new HashMap<>();
  /** Session id to email. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  UploadServer(File dir) {
    this.dir = dir;
  }

  public static void main(String[] args) throws Exception {
    UploadServer server = new UploadServer(new File(args[1]));
    for (int i = 2; i < args.length; i++) {
      int colon = args[i].indexOf(':');
      server.passwords.put(args[i].substring(0, colon), args[i].substring(colon + 1));
    }
    ServerSocketFactory factory = System.getProperty("javax.net.ssl.keyStore") == null
        ? ServerSocketFactory.getDefault() : SSLServerSocketFactory.getDefault();
    ServerSocket listener = factory.createServerSocket(
        Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println(listener.getLocalPort());
    System.out.flush();
    while (true) {
      Socket socket = listener.accept();
      new Thread(() -> server.serve(socket)).start();
    }
  }

  /** Answers the requests of one kept-alive connection until the client ends it. */
  void serve(Socket socket) {
    try (Socket s = socket) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      String requestLine;
      while ((requestLine = readLine(in)) != null) {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
          // A line that is no header, such as the "null" Protocol writes without a cookie, is
          // passed over.
          int colon = line.indexOf(':');
          if (colon > 0) {
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
          }
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
          return; // the connection ended inside the body: nothing of it is kept
        }
        String[] reply = handle(requestLine.split(" "), headers, body);
        String text = "HTTP/1.1 " + reply[0] + "\r\n" + reply[1]
            + "Content-Length: " + reply[2].length() + "\r\n\r\n" + reply[2];
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
    } catch (IOException e) {
      // The client went away.
    }
  }

  /** Returns the status, the extra header lines and the body of the reply. */
  String[] handle(String[] request, Map<String, String> headers, byte[] body) throws IOException {
    String path = request.length > 1 ? request[1] : "";
    if (path.equals("/uploader/login")) {
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
      }
      String email = form.get("login");
      if (email == null || !passwords.containsKey(email) || !passwords.get(email).equals(form.get("password"))) {
        return new String[] {"403 Forbidden", "", "login failed\n"};
      }
      byte[] id = new byte[16];
      random.nextBytes(id);
      String sid = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
      sessions.put(sid, email);
      return new String[] {"200 OK", "Set-Cookie: SID=" + sid + "; Path=/\r\n", "ok\n"};
    }
    boolean stat = path.equals("/uploader/stat");
    if (!stat && !path.equals("/uploader/upload")) {
      return new String[] {"404 Not Found", "", "no such page\n"};
    }
    String email = sessions.get(cookie(headers.getOrDefault("cookie", "")));
    if (email == null) {
      return new String[] {"403 Forbidden", "", "not logged in\n"};
    }
    String disposition = headers.getOrDefault("content-disposition", "");
    int at = disposition.indexOf("filename=\"");
    if (at < 0) {
      return new String[] {"400 Bad Request", "", "no filename\n"};
    }
    String name = disposition.substring(at + 10, disposition.indexOf('"', at + 10));
    File account = new File(dir, email);
    account.mkdirs();
    File whole = new File(account, name);
    File part = new File(account, name + ".part");
    synchronized (this) {
      return stat ? stat(whole, part, name) : upload(whole, part, headers, body);
    }
  }

  private static String[] stat(File whole, File part, String name) throws IOException {
    if (part.exists()) {
      return new String[] {"200 OK", "", "partial\n" + part.length() + "\n"};
    }
    if (whole.exists()) {
      return new String[] {"200 OK", "",
          "complete\n" + whole.length() + "\n" + name + "\n" + md5(whole) + "\n"};
    }
    return new String[] {"200 OK", "", "none\n"};
  }

  private static String[] upload(File whole, File part, Map<String, String> headers, byte[] body)
      throws IOException {
    // Content-Range: bytes A-B/TOTAL
    String range = headers.getOrDefault("content-range", "");
    int dash = range.indexOf('-');
    int slash = range.indexOf('/');
    if (!range.startsWith("bytes ") || dash < 0 || slash < 0) {
      return new String[] {"400 Bad Request", "", "no range\n"};
    }
    long start = Long.parseLong(range.substring(6, dash));
    long total = Long.parseLong(range.substring(slash + 1));
    if (total == 0 && whole.exists()) {
      return new String[] {"200 OK", "", "ok\n"}; // the file is whole here already
    }
    long held = part.exists() ? part.length() : 0;
    if (start > held) {
      return new String[] {"400 Bad Request", "", "range starts after the bytes held\n"};
    }
    try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
      raf.setLength(start);
      raf.seek(start);
      raf.write(body);
    }
    if (start + body.length < total) {
      return new String[] {"200 OK", "", "ok\n"};
    }
    if (!md5(part).equals(headers.get("content-md5"))) {
      part.delete();
      return new String[] {"400 Bad Request", "", "MD5 mismatch\n"};
    }
    Files.move(part.toPath(), whole.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return new String[] {"200 OK", "", "ok\n"};
  }

  /** The SID value of a Cookie header such as "SID=abc; Path=/". */
  private static String cookie(String header) {
    for (String item : header.split(";")) {
      item = item.trim();
      if (item.startsWith("SID=")) {
        return item.substring(4);
      }
    }
    return "";
  }

  private static String md5(File f) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      return Base64.getEncoder().encodeToString(digest.digest(Files.readAllBytes(f.toPath())));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /** A line of Latin-1 characters without its CR LF, or null at the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      line.write(c);
    }
    if (c < 0 && line.size() == 0) {
      return null;
    }
    String s = line.toString("ISO-8859-1");
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }
}
