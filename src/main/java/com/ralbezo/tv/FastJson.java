package com.ralbezo.tv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Minimal streaming byte scanner for catalog JSON: walks the objects of a
// top-level array or the object values of a top-level object and reads scalar
// values without building a tree.
final class FastJson {
  private final InputStream in;
  /**
   * Unread input is buf[pos..len); a refill overwrites the whole buffer, so positions are never
   * kept across fill().
   */
  private final byte[] buf = new byte[64 * 1024];
  private int len, pos;
  private boolean started, keyed;
  private byte[] strBuf = new byte[1024];
  long readNs;

  FastJson(InputStream in) { this.in = in; }

  private boolean fill() throws IOException {
    long t = System.nanoTime();
    // readNs adds up only the time spent blocked in the stream read. A read of zero or fewer bytes
    // is treated as end of input.
    len = in.read(buf, 0, buf.length); readNs += System.nanoTime() - t; pos = 0;
    if (len <= 0) { len = 0; return false; }
    return true;
  }
  private int read() throws IOException {
    if (pos == len && !fill()) return -1;
    return buf[pos++] & 0xff;
  }
  private int peekNonSpace() throws IOException {
    for (;;) {
      if (pos == len && !fill()) return -1;
      int c = buf[pos] & 0xff;
      if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return c;
      pos++;
    }
  }

  // Enter the next object: an element of a top-level array, or an object
  // value of a top-level object (other values are skipped). Returns false at
  // the end of the list.
  boolean nextObject() throws IOException {
    int c = peekNonSpace();
    if (!started) {
      started = true;
      // The first call fixes the mode: '{' walks keyed object values, '[' walks array elements,
      // and anything else yields no objects.
      if (c != '[' && c != '{') return false;
      keyed = c == '{';
      pos++;
      c = peekNonSpace();
    }
    while (keyed) {
      // A comma left over from the previous entry is consumed here, because nextKey() stops at the
      // closing '}' of the object it leaves.
      if (c == ',') { pos++; c = peekNonSpace(); }
      if (c != '"') return false;
      pos++;
      readRaw();
      // A missing colon is tolerated.
      if (peekNonSpace() == ':') pos++;
      // Values under a key that are not objects are skipped, and the loop moves on to the next
      // key.
      if (peekNonSpace() == '{') { pos++; return true; }
      skip();
      c = peekNonSpace();
    }
    // Array mode: ']' or any non-object element ends the walk.
    if (c == ',') { pos++; c = peekNonSpace(); }
    if (c == '{') { pos++; return true; }
    return false;
  }

  // Key inside the current object. Returns index into keys[], -1 unknown, -2 end.
  int nextKey(byte[][] keys) throws IOException {
    int c = peekNonSpace();
    if (c == ',') { pos++; c = peekNonSpace(); }
    if (c == '}') { pos++; return -2; }
    if (c != '"') throw new IOException("bad json at key");
    pos++;
    int n = readRaw();
    if (peekNonSpace() == ':') pos++;
    for (int i = 0; i < keys.length; i++) {
      byte[] k = keys[i];
      // Byte-exact match against decoded key bytes. With duplicate entries in keys[], the first
      // index wins.
      if (k.length != n) continue;
      boolean eq = true;
      for (int j = 0; j < n; j++) if (k[j] != strBuf[j]) { eq = false; break; }
      if (eq) return i;
    }
    return -1;
  }

  // JSON string; decoded UTF-8 bytes land in strBuf, length returned.
  private int readRaw() throws IOException {
    int n = 0;
    for (;;) {
      int c = read();
      if (c < 0) throw new IOException("eof in string");
      if (c == '"') return n;
      if (c == '\\') {
        switch (c = read()) {
          case 'n': c = '\n'; break;
          case 't': c = '\t'; break;
          case 'r': c = '\r'; break;
          case 'b': c = 0x08; break;
          case 'f': c = 0x0c; break;
          case 'u': {
            int cp = 0;
            for (int i = 0; i < 4; i++) cp = (cp << 4) | Character.digit(read(), 16);
            if (cp >= 0xD800 && cp <= 0xDBFF && read() == '\\' && read() == 'u') {
              int lo = 0;
              for (int i = 0; i < 4; i++) lo = (lo << 4) | Character.digit(read(), 16);
              cp = 0x10000 + (cp - 0xD800 << 10) + (lo - 0xDC00);
            }
            n = putUtf8(n, cp);
            continue;
          }
          default: break; // \" \\ \/ pass the char
        }
      }
      // Unescaped bytes are copied as-is, so multi-byte UTF-8 from the input stays intact.
      if (n == strBuf.length) grow();
      strBuf[n++] = (byte) c;
    }
  }

  private int putUtf8(int n, int cp) {
    while (n + 4 >= strBuf.length) grow();
    if (cp < 0x80) strBuf[n++] = (byte) cp;
    else if (cp < 0x800) { strBuf[n++] = (byte) (0xC0 | (cp >> 6)); strBuf[n++] = (byte) (0x80 | (cp & 0x3F)); }
    else if (cp < 0x10000) {
      strBuf[n++] = (byte) (0xE0 | (cp >> 12));
      strBuf[n++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
      strBuf[n++] = (byte) (0x80 | (cp & 0x3F));
    } else {
      strBuf[n++] = (byte) (0xF0 | (cp >> 18));
      strBuf[n++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
      strBuf[n++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
      strBuf[n++] = (byte) (0x80 | (cp & 0x3F));
    }
    return n;
  }
  private void grow() { byte[] b = new byte[strBuf.length * 2]; System.arraycopy(strBuf, 0, b, 0, strBuf.length); strBuf = b; }

  // Scalar value at pos as a String (number verbatim; true/false -> "1"/"0";
  // string decoded; object -> null; array -> first element).
  String value() throws IOException {
    int c = peekNonSpace();
    if (c == '"') { pos++; int n = readRaw(); return n == 0 ? "" : new String(strBuf, 0, n, StandardCharsets.UTF_8); }
    // Elements are read recursively and all of them are consumed; input that ends inside the array
    // is an error. The result is the first non-null element, or null for an empty array.
    if (c == '[') { pos++; String first = null; for (;;) { c = peekNonSpace(); if (c == ']') { pos++; return first; } if (c < 0) throw new IOException("eof in array"); if (c == ',') { pos++; continue; } String v = value(); if (first == null) first = v; } }
    if (c == '{') { skip(); return null; }
    // A bare token runs up to a delimiter or whitespace. The delimiter itself is left unread.
    int n = 0;
    while (pos != len || fill()) {
      int ch = buf[pos] & 0xff;
      if (ch == ',' || ch == '}' || ch == ']' || ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') break;
      if (n == strBuf.length) grow();
      strBuf[n++] = (byte) ch; pos++;
    }
    // Literals are recognised by length and first letter only.
    if (n == 4 && strBuf[0] == 'n') return null; // null
    if (n == 4 && strBuf[0] == 't') return "1";  // true
    if (n == 5 && strBuf[0] == 'f') return "0";  // false
    // ISO-8859-1 maps each byte to one char, which is enough for ASCII number text.
    return new String(strBuf, 0, n, StandardCharsets.ISO_8859_1);
  }

  // Skip the value at pos.
  void skip() throws IOException {
    int c = peekNonSpace();
    if (c == '"') { pos++; skipString(); return; }
    if (c == '{' || c == '[') {
      pos++;
      int depth = 1;
      // Any bracket kind counts toward depth. Strings are skipped whole so brackets inside them
      // don't count. At end of input the method returns quietly.
      while (depth > 0) {
        int ch = read();
        if (ch < 0) return;
        if (ch == '"') skipString();
        else if (ch == '{' || ch == '[') depth++;
        else if (ch == '}' || ch == ']') depth--;
      }
      return;
    }
    for (;;) {
      if (pos == len && !fill()) return;
      int ch = buf[pos] & 0xff;
      if (ch == ',' || ch == '}' || ch == ']') return;
      pos++;
    }
  }
  private void skipString() throws IOException {
    for (;;) {
      int ch = read();
      if (ch < 0 || ch == '"') return;
      // Consumes the escaped byte so that \" does not end the string.
      if (ch == '\\') read();
    }
  }

  static byte[][] keys(String... ks) { byte[][] r = new byte[ks.length][]; for (int i = 0; i < ks.length; i++) r[i] = ks[i].getBytes(StandardCharsets.US_ASCII); return r; }
}
