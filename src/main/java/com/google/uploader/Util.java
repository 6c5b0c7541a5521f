/*
 * Static helpers for byte-level text handling. asBytes and asString map one char to one byte, and
 * the Base64 alphabet is built with asBytes when the class loads. esc percent-escapes text, and
 * fillBuf reads a stream until a buffer is full.
 */
package com.google.uploader;

import java.io.IOException;
import java.io.InputStream;

public class Util {

  /**
   * Keeps only the low 8 bits of each char, so chars above 0xFF lose their high bits.
   */
  public static byte[] asBytes(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0, len = s.length(); i < len; i++) {
      b[i] = (byte) s.charAt(i);
    }
    return b;
  }

  public static String asString(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (byte x : b) {
      // Masking with 0xFF turns negative bytes back into 0 to 255, so this undoes asBytes for
      // chars up to 0xFF.
      sb.append((char) (x & 0xFF));
    }
    return sb.toString();
  }

  private static final byte [] BASE64_ALPHABET =
    asBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

  public static byte[] encode64(byte[] src) {return encode64(src, 0, src.length);}

  // Base64-encodes slen bytes of src starting at sidx, padding with '='.
  public static byte[] encode64(byte[] src, int sidx, int slen) {
    // Rounds up to whole groups of four: 5 input bytes give 8 output chars.
    int dlen = ((slen+2)/3)*4;
    byte[] dst = new byte[dlen];
    int didx = 0;
    while (slen > 0) {
      --slen;

      int info;
      info = 0xFF & (int) src[sidx++]; info <<= 8;
      // A missing byte stays zero, and slen drops one below zero for each byte missing from the
      // last group.
      if (--slen >= 0) info |= 0xFF & (int) src[sidx++]; info <<= 8;
      if (--slen >= 0) info |= 0xFF & (int) src[sidx++];

      dst[didx++] = BASE64_ALPHABET[(info >> 18) & 0x3F];
      dst[didx++] = BASE64_ALPHABET[(info >> 12) & 0x3F];
      dst[didx++] = BASE64_ALPHABET[(info >>  6) & 0x3F];
      dst[didx++] = BASE64_ALPHABET[(info >>  0) & 0x3F];
    }
    // With 1 leftover byte slen ends at -2, so the last two chars become '='; with 2 leftover
    // bytes it ends at -1, giving one '='.
    while (slen++ < 0) {
      dst[--didx] = (byte)'=';
    }
    return dst;
  }

  // Percent-encodes every character that is not an ASCII letter or digit.
  public static String esc(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0, len = s.length(); i < len; i++) {
      char c = s.charAt(i);
      // Rejects chars above 0xFF; only ASCII letters and digits pass unescaped: 'é' gives "%e9".
      if ((0xFF & c) != c)
        throw new RuntimeException("s.charAt(" + i + ")=" + (int) c);
      if (c < 0x80 && Character.isLetterOrDigit(c)) {
        sb.append(c);
      } else {
        sb.append('%');
        sb.append("0123456789abcdef".charAt((c >> 4) & 0xF));
        sb.append("0123456789abcdef".charAt((c >> 0) & 0xF));
      }
    }
    return sb.toString();
  }

  /**
   * Returns the count of bytes read, which is below len only at end of stream, or -1 if the stream
   * ended before any byte.
   */
  public static int fillBuf(byte [] b, int len, InputStream in) throws IOException {
    int offset = 0;
    int count = 0;
    while ((count = in.read(b, offset, len - offset)) >= 0 && (offset += count) < len)
      ;/* empty */
    return ((offset == 0) && (count < 0)) ? -1 : offset;
  }
}
