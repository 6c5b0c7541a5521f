package com.google.uploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import com.google.uploader.FileList.FileInfo;

/**
 * Protocol is a class that holds the protocol to upload files to the video upload server.
 */
public class Protocol {

  /**
   * Holds the text from "Cookie:" onward of the login response's Set-Cookie header. It is written
   * verbatim as a request header line.
   */
  private String cookieLine;
  final private String path;
  final private String hostname;
  final private int port;
  final private boolean secure;
  private Connection connection;

  private final static String CRLF = "\r\n";

  private final static String DEFAULT_URI =
      "https://upload.video.google.com:443/uploader";
  private final static int DEFAULT_PORT = 443;

  private static final boolean DEBUG =
      Boolean.valueOf(System.getProperty("uploader.debug", "false"));

  /**
   * Debug mode implies verbose output.
   */
  private static final boolean VERBOSE =
      DEBUG || Boolean.valueOf(System.getProperty("uploader.verbose", "false"));

    /**
   * Construct a protocol object given a hostname.
   *
   * @param secure true if the connection should be secure.
   * @param hostname The hostname of the host to connect to.
   * @param port The port of the host to connect to (e.g., 80 for HTTP, 443 for HTTPS).
   * @param path The Web path to use in operation
   */
  public Protocol(boolean secure,
                  String hostname,
                  int port,
                  String path) throws IOException, LoginException {
    this.secure = secure;
    this.hostname = hostname;
    this.port = port;
    if (VERBOSE) {
      verbosePrintln("connecting to " + hostname + ", port " + port);
    }
    newConnection();
    this.path = path;
  }

  /**
   * Abort this upload.  Provided for the client program's UI.
   */
  public void abortUpload() {
    // Closing the connection makes the blocked send or read fail with an IOException, which
    // checkRetry turns into an OperationAbortedException carrying id 2. abortFile does the same
    // with id 1.
    setAbortRequest(2);
    connection.close();
  }

  /**
   * Skip this file.  Provided for the client program's UI.
   */
  public void abortFile() {
    setAbortRequest(1);
    connection.close();
  }

  /**
   * Create a new connection to server.
   */
  private void newConnection() throws IOException {
    // The old connection is closed before it is replaced, so its socket is released.
    if (connection != null) {
      connection.close();
    }
    connection = new Connection(secure, hostname, port);
  }

  /**
   * Close the upload session.
   */
  public void close() throws IOException {
    connection.close();
  }

  /**
   * Receives periodic progress callbacks while a file is uploaded.
   */
  public interface StatusUpdater {
    /**
     * bytesUploaded is the amount just sent, offset is the running total including it, and
     * fileLength is the file size.
     */
    void updateProgress(File currentFile, int bytesUploaded,
                        long offset, long fileLength);
  }

  private StatusUpdater statusUpdater;
  public void setStatusUpdater(StatusUpdater statusUpdater) {
    this.statusUpdater = statusUpdater;
  }

  /**
   * Check the status code of a response.
   *
   * @param responseHeaders An array of strings holding the response headers.
   */
  public static void verifyOk(String[] responseHeaders)
    throws BadResponseException {
    // No lines at all means the connection ended before a status line arrived.
    if (responseHeaders == null || responseHeaders.length == 0) {
      throw new BadResponseException("expected 200 OK; got EOF");
    }
    // Only the status line is checked, by suffix, so any HTTP version passes but any status other
    // than "200 OK" fails.
    if (responseHeaders[0] == null || !responseHeaders[0].endsWith("200 OK")) {
      throw new BadResponseException("expected 200 OK; got " + responseHeaders[0]);
    }
  }

  /**
   * Read a response body.  If there isn't one, just return null;
   */
  public byte[] getContent(String[] responseHeaders, Connection conn)
      throws IOException {
    int contentLength = findContentLengthHeaderValue(responseHeaders);
    // A missing Content-Length header and an explicit 0 both give null.
    if (contentLength == 0) {
      return null;
    }
    return readBody(conn, contentLength);
  }

  /**
   * Read a body of the given length in bounded chunks, so that memory grows
   * only with the bytes actually received.
   */
  private static byte[] readBody(Connection conn, int len) throws IOException {
    // A negative length is rejected before any allocation. A length of 0 returns an empty array.
    if (len < 0) {
      throw new IOException("invalid Content-Length: " + len);
    }
    // The buffer is capped at OUTPUT_SIZE, so a large declared length is not allocated up front.
    // For example, 100000 bytes are read as 32768, 32768, 32768 and 1696.
    byte[] chunk = new byte[Math.min(len, OUTPUT_SIZE)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      conn.readBytes(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Get the digest of the specified file.
   *
   * @param f the file to digest.
   */
  public static byte[] getDigest(File f) throws IOException {
    InputStream is = new FileInputStream(f);
    try {
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[16 * 1024];
        int n;
        // fillBuf returns -1 only at end of stream with nothing read, so an empty file yields the
        // digest of no input.
        while ((n = fillBuf(buf, is)) >= 0) {
          digest.update(buf, 0, n);
        }
      } catch (NoSuchAlgorithmException e) {
        // Every Java platform must provide MD5.
        throw new RuntimeException(  /* can't happen */  e);
      }
      return digest.digest();
    } finally {
      is.close();
    }
  }

  /**
   * Load some bytes from the input stream.
   */
  private static int fillBuf(byte[] buf, InputStream is) throws IOException {
    int required = buf.length;
    int want = required;
    int got = 0;
    int n;
    // Reads repeat until the buffer is full or the stream ends. A short final block is returned,
    // and the call after it returns -1.
    while ((n = is.read(buf, got, want - got)) >= 0) {
      got += n;
      if (got >= want) {
        break;
      }
    }
    if (got == 0 && n < 0) {
      return -1;
    }
    return got;
  }

  /**
   * Get the digest of the specified bytes, covering the whole array.
   *
   * @param b the bytes to digest.
   */
  public static byte[] getDigest(byte[] b) {
    return getDigest(b, 0, b.length);
  }

  /**
   * Get the digest of a subrange of the specified bytes.
   *
   * @param b is the byte array to digest.
   * @param offset is the offset in the byte array where the range starts.
   * @param len is the length of the range, to be digested.
   */
  public static byte[] getDigest(byte[] b, int offset, int len) {
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // Can't happen.
      throw new RuntimeException(e);
    }
    digest.update(b, offset, len);
    return digest.digest();
  }

  /**
   * Encode the digest for sending as an HTTP Header
   */
  public static byte[] encode64(byte[] b) {
    return encode64(b, 0, b.length);
  }

  private static final byte[] BASE64_ALPHABET =
  asBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
  /**
   * Running total for progress callbacks in uploadFile, reset for each file.
   */
  private long bytesSoFar;
  /**
   * 0 means no abort requested, 1 skip the file, 2 abort the upload. It is guarded by abortIdLock.
   */
  private int abortId;

  public static byte[] encode64(byte[] b, int offset, int len) {
    // Four output characters per three input bytes, rounded up: a 16-byte MD5 gives 24 characters.
    byte[] out = new byte[((len + 2) / 3) * 4];
    int oi = 0;
    int i = len;
    while (i > 0) {
      int c1 = b[offset++] & 0xff;
      int b24, b18, b12, b6, b0;
      b24 = c1 << 8;
      i--;
      // i counts the bytes left. A missing second or third byte leaves i at -1 or -2, and that
      // byte counts as zero in b24.
      if (--i >= 0) {
        int c2 = b[offset++] & 0xff;
        b24 += c2;
      }
      b24 <<= 8;
      if (--i >= 0) {
        int c3 = b[offset++] & 0xff;
        b24 += c3;
      }
      b18 = (b24 >> 18) & 0x3f;
      b12 = (b24 >> 12) & 0x3f;
      b6 = (b24 >> 6) & 0x3f;
      b0 = b24 & 0x3f;
      out[oi++] = BASE64_ALPHABET[b18];
      out[oi++] = BASE64_ALPHABET[b12];
      out[oi++] = BASE64_ALPHABET[b6];
      out[oi++] = BASE64_ALPHABET[b0];
    }
    // pad the last group for each byte that was missing
    while (i++ < 0) {
      out[--oi] = (byte) '=';
    }
    return out;
  }

  /**
   * Escape the given string so it can be sent as a URL parameter.
   */
  private static String esc(String s) {
    StringBuffer sb = new StringBuffer();
    int n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      // Characters above 0xFF are rejected with a RuntimeException, because the escape emits only
      // two hex digits.
      if ((c & 0xff) != c) {
        throw new RuntimeException("s.charAt(" + i + ")=" + (int) c);
      }
      if (c < 0x80 && Character.isLetterOrDigit(c)) {
        sb.append(c);
      } else {
        // Every other character becomes % plus two lowercase hex digits: space gives "%20", '@'
        // gives "%40" and 'é' gives "%e9".
        sb.append('%');
        sb.append("0123456789abcdef".charAt((c >> 4) & 0xf));
        sb.append("0123456789abcdef".charAt((c >> 0) & 0xf));
      }
    }
    return sb.toString();
  }

  /**
   * A class to represent the exception when login goes wrong.
   */
  public static class LoginException extends Exception {
    LoginException(String s) {
      super(s);
    }

    LoginException() {
      super();
    }
  }

  /**
   * Perform the login protocol
   */
  public void doLogin(String login, String password)
      throws IOException, LoginException {

    if (VERBOSE) {
      verbosePrintln("logging in as " + login);
    }

    sendLogin(login, password);
    String[] responseHeaders = getResponseHeaders(connection);
    try {
      verifyOk(responseHeaders);
    } catch (BadResponseException e) {
      if (VERBOSE) {
        verbosePrintln("could not send login request " + e);
        e.printStackTrace();
      }
      throw new LoginException(e.getMessage());
    }
    // The body must be consumed before the next request on this kept-alive connection, so that the
    // next read starts at a status line.
    getContent(responseHeaders, connection);

    // Stays null if the response has no Set-Cookie header.
    cookieLine = findCookieSpecifier(responseHeaders);
    if (VERBOSE) {
      verbosePrintln("cookieLine: " + (cookieLine == null ? "null" : "<redacted>"));
    }
  }

  /**
   * Construct a login string for sending to the server.
   *
   * @param login The user's username.
   * @param password The user's password.
   *
   * @return Return the string that should be in the body of the HTTP request.
   */
  public static String getLoginString(String login, String password) {
    return "login=" + esc(login) + "&password=" + esc(password);
  }

  /**
   * Actually send the login request.
   */
  public void sendLogin(String login, String password) throws IOException {
    try {
      String loginString = getLoginString(login, password);
      StringBuffer header = new StringBuffer();

      header.append("POST /uploader/login HTTP/1.1" + CRLF);
      header.append("Host: upload.video.google.com" + CRLF);
      header.append("Accept: text/*" + CRLF);
      header.append("Connection: keep-alive" + CRLF);
      // After esc the body is all ASCII, so its character count equals its byte count.
      header.append("Content-Length: " + loginString.length() + CRLF);
      header.append(CRLF);
      header.append(loginString);

      connection.send(header.toString());
    } catch (IOException e) {
      if (VERBOSE) {
        verbosePrintln("could not send login request " + e);
        e.printStackTrace();
      }
      throw e;
    }
  }

  private String getFilename(File f) {
    // "my clip.avi" is sent as "my_clip.avi".
    return f.getName().replace(' ', '_');
  }

  public String makeStatHeaders(File f) {
    String filename = getFilename(f);
    StringBuffer header = new StringBuffer();
    header.append("GET /uploader/stat HTTP/1.0" + CRLF);
    header.append("Host: upload.video.google.com" + CRLF);
    header.append("Accept: text/*" + CRLF);
    header.append("Content-Disposition: attachment; " + "filename=\"" + filename + "\"" + CRLF);
    header.append("Content-Type: application/octet-stream" + CRLF);
    header.append("X-GUploader-Client-Version: 1.0.7.j" + CRLF);
    header.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Win32)" + CRLF);
    header.append("Pragma: no-cache" + CRLF);
    header.append(cookieLine + CRLF);
    header.append("Cache-Control: max-age=259200" + CRLF);
    header.append("Connection: keep-alive" + CRLF);
    header.append(CRLF);
    return header.toString();
  }

  /**
   * Construct the HTTP headers for sending one segment of a file.
   *
   * @param f The file that's being uploaded
   * @param totalBytes the total length of the file
   * @param offset the offset into the file for the start of this segment
   * @param md5 the encoded MD5 of the whole file
   * @param segmentLength the length of this segment, measured in bytes
   */
  private String makeUploadHeaders(File f, long totalBytes,
      long offset, String md5, int segmentLength) {
    String filename = getFilename(f);
    StringBuffer header = new StringBuffer();

    header.append("POST /uploader/upload HTTP/1.1" + CRLF);
    header.append("Host: upload.video.google.com" + CRLF);
    header.append("Accept: text/*" + CRLF);
    header.append("Content-Type: application/octet-stream" + CRLF);
    header.append(
        "Content-Disposition: attachment; " + "filename=\"" + filename + "\"" + CRLF);

    // Both headers carry the digest of the whole file, not of this segment.
    header.append("Content-MD5: " + md5 + CRLF);
    header.append("X-GUploader-Complete-Content-MD5: " + md5 + CRLF);
    // The Content-Range end is inclusive: offset 1048576 with length 1048576 gives "bytes
    // 1048576-2097151/total". A zero-length upload would give -1, so it is clamped to "bytes
    // 0-0/0".
    long j = offset + segmentLength - 1;
    if (j < 0) {
      j = 0;
    }
    header.append("Content-Range: bytes " + offset + "-" + j + "/" + totalBytes + CRLF);
    header.append("Content-Length: " + segmentLength + CRLF);
    header.append(cookieLine + CRLF);
    header.append("Connection: keep-alive" + CRLF);
    header.append(CRLF);

    return header.toString();
  }

  /**
   * Upload one byte array.
   *
   * @param currentFile The file that's being uploaded
   * @param totalBytes the total length of the file
   * @param offset the offset into the file for the start of this chunk
   * @param md5 the encoded MD5 of the whole file
   * @param chunk the actual byte array to be uploaded
   * @param segmentLength the length of this segment, measured in bytes
   */
  private String[] sendUpload(File currentFile, long totalBytes,
      long offset, String md5, byte[] chunk, int segmentLength) throws IOException {
    int pos = 0;
    if (statusUpdater != null) {
      statusUpdater.updateProgress(currentFile, 0, offset + pos, totalBytes);
    }
    String headers = makeUploadHeaders(currentFile, totalBytes, offset, md5, segmentLength);
    // The cookie is masked before the headers are printed.
    System.err.print(cookieLine == null ? headers : headers.replace(cookieLine, "Cookie: <redacted>"));
    connection.send(headers);
    int len = segmentLength;
    // Progress steps are about 1% of the file, capped at 32768, at least 1024, and otherwise
    // rounded up to a multiple of 64. For example, 500000 bytes give 5000, rounded to 5056.
    long chunkLen = totalBytes / 100;
    if (chunkLen > OUTPUT_SIZE) {
      chunkLen = OUTPUT_SIZE;
    }
    if (chunkLen < 1024) {
      chunkLen = 1024;
    } else {
      chunkLen = (chunkLen + 63) / 64 * 64;
    }
    while (len > 0) {
      int n = Math.min(len, (int) chunkLen);
      connection.send(chunk, pos, n);
      pos += n;
      len -= n;
      if (statusUpdater != null) {
        statusUpdater.updateProgress(currentFile, n, offset + pos, totalBytes);
      }
    }
    String[] responseHeaders = getResponseHeaders(connection);
    getContent(responseHeaders, connection);
    return responseHeaders;
  }

  /**
   * Determine whether the server has this file completely stored.
   *
   * @return FileInfo.COMPLETE if the server reports the file complete with the same MD5,
   * PARTIAL if it's missing or only partially uploaded, MISMATCH if the server reports it
   * complete with a different MD5.
   */
  public int fileExistsOnServer(FileInfo f) throws IOException {
    String[] lines = getStatus(f);
    int i = indexOfLine(lines, "complete");
    if (i < 0) {
      return FileInfo.PARTIAL;
    }
    try {
      // The server's MD5 is expected three lines after "complete". If the body is shorter, the
      // index throws and the file counts as missing (1).
      String serverFileMd5 = lines[i + 3].trim();
      if (VERBOSE) {
        verbosePrintln("MD5 is " + serverFileMd5);
      }
      String clientFileMd5 = f.getFileMd5();
      if (clientFileMd5.equals(serverFileMd5)) {
        verbosePrintln("complete " + serverFileMd5 + " " + f.getFileMd5());
        return FileInfo.COMPLETE;
      } else {
        verbosePrintln("mismatch " + serverFileMd5 + " " + f.getFileMd5());
        return FileInfo.MISMATCH;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      return FileInfo.PARTIAL;
    }
  }

  /**
   * Send a file that's of zero bytes length.
   */
  public void sendZeroSizedUpload(FileInfo f)
      throws BadResponseException, IOException {
    File currentFile = f.getFile();
    String md5 = f.getFileMd5();
    String headers = makeUploadHeaders(currentFile, 0, 0, md5, 0);
    connection.send(headers);
    String[] responseHeaders = getResponse();
    verifyOk(responseHeaders);
  }

  /**
   * Get the status of which segments of this file are already known to the server.
   */
  private String[] getStatus(FileInfo f)
  throws IOException {
    String[] lines = getFileStatus(f);
    // An empty reply is treated as a dropped connection: one fresh connection and one more stat
    // request are tried, and the second result is returned as is.
    if (lines == null || lines.length == 0) {
      newConnection();
      lines = getFileStatus(f);
    }
    // getResponse has already closed a connection marked "Connection: Close", so a new one is
    // opened for the next request.
    if (indexOfLine(lines, "Connection: Close") >= 0) {
      newConnection();
    }
    return lines;
  }

  private static void printLines(String[] lines) {
    if (lines != null) {
      int n = lines.length;
      for (int i = 0; i < n; i++) {
        System.err.println(lines[i]);
      }
    } else {
      System.err.println("no lines");
    }
  }

  /**
   * Upload one file.
   *
   * @param f The file that's being uploaded
   */
  public void uploadFile(FileInfo f)
  throws IOException, BadResponseException, OperationAbortedException {
    f.computeMd5s();
    // What segments are already known to the server?
    String[] lines = getStatus(f);
    try {
      verifyOk(lines);
    } catch (BadResponseException e) {
      // carry on even if the status response isn't 200 OK
    }

    // First lines[i] is a message, then lines[i+1] holds a byte file offset.
    long partialOffset = 0;
    long completeLength = 0;
    int i;

    if ((i = indexOfLine(lines, "partial")) >= 0) {
      // The line after "partial" is the byte offset the server already holds.
      partialOffset = Long.parseLong(lines[i + 1]);
    }

    if ((i = indexOfLine(lines, "complete")) >= 0) {
      completeLength = Long.parseLong(lines[i + 1]);
    }

    if (partialOffset != 0) {
      if (f.getCurrentOffset() != partialOffset) {
        f.updateCurrentOffset(partialOffset);
      }
    }
    File currentFile = f.getFile();
    long segmentOffset = partialOffset > 0 ? partialOffset : 0;
    long totalBytes = f.getLength();
    String fileMd5 = f.getFileMd5();

    // Start over if the offset isn't on a segment boundary.
    if (((int) (segmentOffset / MEGABYTE)) * (long) MEGABYTE != segmentOffset) {
      segmentOffset = 0;
    }

    InputStream is = new BufferedInputStream(new FileInputStream(currentFile));
    try {
      bytesSoFar = 0;

      if (segmentOffset > 0) {
        // The local stream must be advanced to segmentOffset, so the bytes read next match the
        // Content-Range sent.
        skip(is, segmentOffset);
        if (statusUpdater != null) {
          bytesSoFar += segmentOffset;
          statusUpdater.updateProgress(
              currentFile, (int) segmentOffset, bytesSoFar, totalBytes);
        }
      }

      // The last segment is shorter. For example, 2500000 bytes are sent as 1048576, 1048576 and
      // 402848.
      while (segmentOffset < totalBytes) {
        long remainingSegmentLength = totalBytes - segmentOffset;

        int segLen =
        remainingSegmentLength < MEGABYTE ? (int) remainingSegmentLength : MEGABYTE;

        String[] responseHeaders =
          uploadFileSegment(
            currentFile, fileMd5, totalBytes,
            segmentOffset, is, segLen,
            new ProgressUpdater() {
              public void updateProgress(int bytesSent) {
                bytesSoFar += bytesSent;
                if (statusUpdater != null) {
                  statusUpdater.updateProgress(
                      currentFile, bytesSent, bytesSoFar, totalBytes);
                }
              }
            });
        verifyOk(responseHeaders);
        segmentOffset += MEGABYTE;
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      is.close();
    }
  }

  /**
   * Matches whole lines exactly and case-sensitively.
   */
  private static int indexOfLine(String[] lines, String s) {
    int n = lines.length;
    for (int i = 0; i < n; i++) {
      if (s.equals(lines[i])) {
        return i;
      }
    }
    return -1;
  }

  private String[] getFileStatus(FileInfo f)
  throws IOException, OperationAbortedException {
    String headers = makeStatHeaders(f.getFile());
    // A budget of 1 allows two sends in total: the first failure calls checkRetry with 1 and
    // retries, the second calls it with 0 and rethrows.
    int numRetries = 1;
    while (true) {
      try {
        connection.send(headers);
        return getResponse();
      } catch (IOException e) {
        checkRetry(e, numRetries--);
      }
    }
  }

  /**
   * Upload a segment of the file.
   *
   * @param currentFile File that's being uploaded
   * @param fileMd5 MD5 sum of entire file
   * @param totalBytes Length of entire file
   * @param segmentOffset Offset, in file, of this segment
   * @param is InputStream of the file, at the start of this segment; it must support mark
   * @param segmentLength Length of this section, in bytes.
   * @param progressUpdater Object to be notified as bytes are uploaded
   */
  private String[] uploadFileSegment(
    File currentFile, String fileMd5, long totalBytes, long segmentOffset,
    InputStream is, int segmentLength, ProgressUpdater progressUpdater)
    throws IOException, OperationAbortedException {
    String headers = makeUploadHeaders(currentFile, totalBytes, segmentOffset, fileMd5,
        segmentLength);
    int numRetries = 1;
    // A retry sends the segment again from its first byte.
    is.mark(segmentLength);
    while (true) {
      try {
        connection.send(headers);
        sendContent(is, segmentLength, progressUpdater);
        return getResponse();
      } catch (IOException e) {
        checkRetry(e, numRetries--);
        is.reset();
      }
    }
  }

  private void checkRetry(IOException e, int numRetries)
      throws IOException, OperationAbortedException {
    // The abort check comes first, so a connection closed by abortUpload or abortFile surfaces as
    // OperationAbortedException and is not retried.
    checkAbort(e);
    if (numRetries <= 0) {
      throw e;
    }
    boolean retry = false;
    // Only socket and TLS handshake failures are retried, each on a new connection. Any other
    // IOException, such as EOFException, is rethrown.
    if (e instanceof SocketException) {
      retry = true;
    } else if (e instanceof SSLHandshakeException) {
      retry = true;
    }
    if (!retry) {
      throw e;
    }
    newConnection();
  }

  /**
   * The id is 1 to skip the file and 2 to abort the upload. The exception is the IOException that
   * revealed the abort. Being unchecked, it passes through methods that declare only IOException.
   */
  public static class OperationAbortedException extends RuntimeException {
    private int id;
    private Exception exception;
    public OperationAbortedException(int id, Exception exception) {
      this.id = id;
      this.exception = exception;
    }
    public int getId() {
      return id;
    }
    public Exception getException() {
      return exception;
    }
  }

  private Object abortIdLock = new Object();
  private void setAbortRequest(int id) {
    synchronized (abortIdLock) {
      abortId = id;
    }
  }
  /**
   * Reading and clearing under the lock reports each abort request once.
   */
  private int getAbortRequest() {
    synchronized (abortIdLock) {
      int result = abortId;
      abortId = 0;
      return result;
    }
  }
  private void checkAbort(IOException e) throws OperationAbortedException {
    int id = getAbortRequest();
    if (id > 0) {
      throw new OperationAbortedException(id, e);
    }
  }

  private static final int OUTPUT_SIZE = 32 * 1024;

  /**
   * Send some data, upticking the progress counter as we go.
   */
  private void sendContent(byte[] buf, int pos, int remainingSegmentLength,
      ProgressUpdater progressUpdater) throws IOException {
    progressUpdater.updateProgress(0);
    while (remainingSegmentLength > 0) {
      int j = remainingSegmentLength < OUTPUT_SIZE ? remainingSegmentLength : OUTPUT_SIZE;
      connection.send(buf, pos, j);
      pos += j;
      remainingSegmentLength -= j;
      progressUpdater.updateProgress(j);
    }
  }

  /**
   * Shared by sendContent and skip, so one instance handles one transfer at a time.
   */
  private byte[] buf = new byte[OUTPUT_SIZE];
  private long numBytesSkipped;
  private int numBytesSent;

  /**
   * Send one segment of bytes, upticking the progress counter as we
   * go along.
   */
  private void sendContent(InputStream is, int remainingSegmentLength,
                           ProgressUpdater progressUpdater) throws IOException {
    // A callback with 0 marks the start of a segment before any bytes go out.
    progressUpdater.updateProgress(0);
    byte[] buf = this.buf;
    int nBufSize = buf.length;
    numBytesSent = 0;
    while (remainingSegmentLength > 0) {
      int j = remainingSegmentLength < nBufSize ? remainingSegmentLength : nBufSize;
      // Throws EOFException if the file is shorter than the segment length announced in the
      // headers.
      loadBytes(buf, 0, j, is);
      connection.send(buf, 0, j);
      remainingSegmentLength -= j;
      numBytesSent += j;
      progressUpdater.updateProgress(j);
    }
  }

  /**
   * Skip, on the caller's input stream.
   */
  private void skip(InputStream is, long howMuch) throws IOException {
    byte[] buf = this.buf;
    int nBufSize = buf.length;
    while (howMuch > 0) {
      int j = howMuch < nBufSize ? (int) howMuch : nBufSize;
      int n = loadBytes(buf, 0, j, is);
      howMuch -= n;
    }
  }

  private static final int MEGABYTE = 1024 * 1024;
  /**
   * Get the server's response to an HTTP request.
   */
  String[] getResponse() throws IOException {
    // send was successful, read the response
    String l;
    boolean sawClose = false;
    int len = 0;
    List a = new ArrayList();
    // Headers normally end at the first blank line. Once "Connection: Close" has been seen with no
    // Content-Length, blank lines are kept and reading goes on until readLine returns null.
    while ((l = connection.readLine()) != null
        && (l.length() != 0 || (sawClose && len == 0))) {
      if (VERBOSE) {
        verbosePrintln("Resp: " + l);
      }

      a.add(l);
      String contentLengthHeaderPrefix = "Content-Length:";
      if (l.startsWith(contentLengthHeaderPrefix)) {
        // The value starts one character after the colon, so exactly one space is expected:
        // "Content-Length: 42" gives 42.
        len = Integer.parseInt(l.substring(contentLengthHeaderPrefix.length() + 1));
      } else if (l.equals("Connection: Close")) {
        sawClose = true;
      }
    }
    if (len > 0) {
      byte[] buf = readBody(connection, len);
      // Body lines are appended after the header lines, so callers search one array for both
      // status words and headers.
      addLinesAsStrings(a, buf, 0, len);
    }
    if (sawClose) {
      // The server ends the connection after this response, so the next request needs
      // newConnection.
      connection.close();
    }
    return (String[]) a.toArray(new String[a.size()]);
  }

  /**
   * Construct an array of lines from an array of bytes.
   *
   * @param a is the list to add the strings to.
   * @param b is the array of bytes.
   * @param pos is the offset in the array where we should start converting to strings.
   * @param len is the length of bytes, in the array, to operate on.
   */
  private void addLinesAsStrings(List a, byte[] b, int pos, int len) {
    StringBuffer line = new StringBuffer();
    boolean pendingCr = false;
    // CR ends a line and an LF right after it is skipped. A lone LF also ends a line, so
    // "a\r\nb\nc" gives "a", "b", "c".
    for (--len; len >= 0; len--) {
      char c = (char) (b[pos++] & 0xff);
      if (c == '\r') {
        pendingCr = true;
        a.add(line.toString());
        line.setLength(0);
        continue;
      }
      if (c == '\n') {
        if (pendingCr) {
          pendingCr = false;
          continue;
        }
        a.add(line.toString());
        line.setLength(0);
        continue;
      }
      pendingCr = false;
      line.append(c);
    }
    // Trailing text without a line end is kept. An empty trailing line is not added.
    if (line.length() > 0) {
      a.add(line.toString());
    }
  }

  /**
   * Returns exactly howMuch or throws EOFException. It never returns a short count.
   */
  private int loadBytes(byte[] b, int i, int howMuch, InputStream is)
      throws IOException {
    int total = 0;
    while (howMuch > 0) {
      int n = is.read(b, i + total, howMuch);
      if (n < 0) {
        throw new EOFException();
      }
      howMuch -= n;
      total += n;
    }
    return total;
  }

    
  /**
   * Get HTTP response headers.
   *
   * @param conn is the Connection to read from.
   */
  public String[] getResponseHeaders(Connection conn)
    throws IOException {
    String l;
    List a = new ArrayList();
    // Stops at the blank line or end of stream and leaves any body unread. Set-Cookie values are
    // masked in the output.
    while ((l = conn.readLine()) != null && l.length() > 0) {
      a.add(l);
      if (VERBOSE) {
        System.out.println("Read: " + (l.startsWith("Set-Cookie:") ? "Set-Cookie: <redacted>" : l));
      }
    }
    return (String[]) a.toArray(new String[a.size()]);
  }

  /**
   * Find a header beginning with "name:".
   *
   * @param responseHeaders is the array of response headers
   *
   * @param name is the header name, including the colon, that must be the beginning
   * of the response header.
   *
   * @return the first header starting with name, or null if not found.
   */
  static String findHeaderStartingWith(String[] responseHeaders, String name) {
    for (String header : responseHeaders) {
      // The prefix match is case-sensitive.
      if (header.startsWith(name)) {
        return header;
      }
    }
    return null;
  }

  /**
   * Find and return the Cookie, if any, that comes from the login.
   */
  static String findCookieSpecifier(String[] responseHeaders) {
    String setCookieLine = findHeaderStartingWith(responseHeaders, "Set-Cookie:");
    if (setCookieLine == null) {
      return null;
    }
    // "Cookie:" is found inside "Set-Cookie:" itself, so "Set-Cookie: a=1; Path=/" becomes
    // "Cookie: a=1; Path=/". That text is then sent verbatim as a request header line.
    int i = setCookieLine.indexOf("Cookie:");
    return setCookieLine.substring(i);
  }

  static String findContentLengthHeader(String[] responseHeaders) {
    return findHeaderStartingWith(responseHeaders, "Content-Length:");
  }
  
  /**
   * Return the Content-Length value, or 0 if there is no such header.
   */
  static int findContentLengthHeaderValue(String[] responseHeaders) {
    String line = findContentLengthHeader(responseHeaders);
    if (line == null) {
      return 0;
    }
    int i = line.indexOf(':');
    // The value starts two characters after the colon, so "Content-Length: 42" gives 42. A
    // non-numeric value throws NumberFormatException.
    return Integer.parseInt(line.substring(i+2));
  }

  public static byte[] asBytes(String s) {
    byte[] b = new byte[s.length()];
    int n = s.length();
    for (int i = 0; i < n; i++) {
      // Keeps the low 8 bits of each character, so ASCII text maps to the same bytes.
      b[i] = (byte) s.charAt(i);
    }
    return b;
  }

  public static String asString(byte[] b) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      // Each byte becomes the character with the same value, from 0 to 255.
      s.append((char) (b[i] & 0xff));
    }
    return s.toString();
  }

  private void uploadFile(String filename)
  throws IOException, BadResponseException {
    uploadFile(new File(filename));
  }

  private void uploadFile(File f)
  throws IOException, BadResponseException {
    FileInfo src = new FileInfo(f);
    uploadFile(src);
  }

  private String[] newStrings(byte[] body) {
    // count the number of newlines
    int n = 0;
    if (body != null && body.length > 0) {
      for (byte b : body) {
        if (b == '\n') {
          n++;
        }
      }
      if (body[body.length - 1] != '\n') {
        n++;
      }
    }
    String[] answer = new String[n];
    if (body != null && body.length > 0) {
      int i = 0;
      int start = 0;
      for (int j = 0, st = body.length; j < st; j++) {
        if (body[j] == '\n') {
          answer[i++] = new String(body, start, j - start);
          start = j + 1;
        }
      }
      if (body[body.length - 1] != '\n') {
        answer[i++] = "";
      }
    }
    return answer;
  }

  public static void main(String[] args) {
    try {
      String urlString = null;
      String portString = null;
      int port = -1;
      String login = null;
      String password = null;
      int i = 0;
      try {
        try {
          // Options end at the first argument not starting with '-'. The rest are files. A missing
          // option value or an empty argument ends in the usage message.
          for (int n = args.length; i < n; ) {
            if (args[i].charAt(0) != '-') {
              break;
            }
            String opt = args[i++];
            if (opt.startsWith("-u")) {
              urlString = setOnceOnly(urlString, args[i++]);
            } else if (opt.startsWith("-po")) {
              portString = setOnceOnly(portString, args[i++]);
              port = Integer.parseInt(portString);
            } else if (opt.startsWith("-n") || opt.startsWith("-l")) {
              login = setOnceOnly(login, args[i++]);
            } else if (opt.startsWith("-p")) {
              password = setOnceOnly(password, args[i++]);
            } else {
              throw new IllegalArgumentException();
            }
          }
        } catch (IndexOutOfBoundsException e) {
          throw new IllegalArgumentException();
        } catch (NullPointerException e) {
          throw new IllegalArgumentException();
        }
        if (login == null || password == null) {
          throw new IllegalArgumentException();
        }
      } catch (IllegalArgumentException e) {
        System.err.println(
            "usage: java -jar juploader.jar" +
            " [ -url https://upload.video.google.com/uploader ]" +
            " [ -port 443 ] \\");
        System.err.println(
            "                               -name you@google.com -password yourpassword" +
            " file [ ... ]");
        System.exit(1);
      }
      if (urlString == null) {
        urlString = DEFAULT_URI;
      }
      URI uri = new URI(urlString);
      String hostname = uri.getHost();
      // An explicit -port wins, then the URL's port, then 443.
      if (portString == null) {
        port = uri.getPort();
        if (port < 0) {
          port = DEFAULT_PORT;
        }
      }
      // Only the exact scheme "https" selects a secure connection.
      boolean secure = "https".equals(uri.getScheme());
      Protocol sc = new Protocol(secure, hostname, port, uri.getPath());
      for (; i < args.length; i++) {
        // Login is repeated before every file.
        sc.doLogin(login, password);
        sc.uploadFile(new FileInfo(new File(args[i])));
      }
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Each option may be given once. A repeat leads to the usage message.
   */
  private static String setOnceOnly(String oldValue, String newValue) {
    if (oldValue != null) {
      throw new IllegalArgumentException();
    }
    return newValue;
  }

  /**
   * Notified as the bytes of a segment are sent.
   */
  public interface ProgressUpdater {
    /**
     * bytesSent is an increment, and 0 marks the start of a segment.
     */
    void updateProgress(int bytesSent);
  }

  /**
   * The server sent an unexpected response.
   */
  public static class BadResponseException extends Exception {
    BadResponseException(String s) {
      super(s);
    }

    BadResponseException() {
      super();
    }
  }

  public static void verbosePrint(String s) {
    System.out.print(s);
    System.out.flush();
  }

  public static void verbosePrint(char c) {
    System.out.print(c);
    System.out.flush();
  }

  public static void verbosePrintln(String s) {
    System.out.println(s);
    System.out.flush();
  }

}
