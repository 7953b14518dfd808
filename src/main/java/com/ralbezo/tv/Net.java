package com.ralbezo.tv;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Shared OkHttp client for native network calls; DNS goes through AntiBlock.
final class Net {
  static final OkHttpClient CLIENT = new OkHttpClient.Builder()
    .dns(AntiBlock.INSTANCE)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build();

  private Net() {}

  /** Streaming GET that counts received bytes for progress. gzip is requested
   *  explicitly and therefore decoded here. The caller MUST disconnect() the
   *  connection. */
  static Conn openCounted(String url) throws IOException {
    Request req = new Request.Builder()
      .url(url)
      .header("User-Agent", VideoPlayer.UA)
      .header("Accept", "*/*")
      .header("Accept-Encoding", "gzip")
      .build();
    Response res = CLIENT.newCall(req).execute();
    // 3xx responses are followed by the client, so only 4xx/5xx or a missing body fail. Closing
    // first releases the connection.
    if (res.code() >= 400 || res.body() == null) {
      int code = res.code();
      res.close();
      throw new IOException("HTTP " + code);
    }
    final Conn conn = new Conn(res);
    // Length as reported by the server; for gzip it is the compressed size,
    // the same bytes counted in received.
    conn.size = res.body().contentLength();
    InputStream in = new FilterInputStream(res.body().byteStream()) {
      @Override public int read() throws IOException {
        int b = super.read(); if (b >= 0) conn.received++; return b; }
      @Override public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len); if (n > 0) conn.received += n; return n; }
    };
    // Counting happens on the raw (possibly compressed) bytes, decoding after.
    conn.in = "gzip".equalsIgnoreCase(res.header("Content-Encoding"))
      ? new GZIPInputStream(in, 65536) : in;
    return conn;
  }

  /** Plain GET; redirects and transparent gzip are handled by OkHttp.
   *  Throws on HTTP >= 400. */
  static Conn open(String url) throws IOException {
    Request req = new Request.Builder()
      .url(url)
      .header("User-Agent", VideoPlayer.UA)
      .header("Accept", "application/json, */*")
      .build();
    Response res = CLIENT.newCall(req).execute();
    if (res.code() >= 400 || res.body() == null) {
      int code = res.code();
      res.close();
      throw new IOException("HTTP " + code);
    }
    return new Conn(res);
  }

  /** Whole-response GET as UTF-8 text. */
  static String get(String url) throws IOException {
    Conn conn = open(url);
    try (InputStream in = conn.getInputStream()) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream(64 * 1024);
      byte[] tmp = new byte[32 * 1024];
      for (int n; (n = in.read(tmp)) > 0; ) buf.write(tmp, 0, n);
      // The whole body is held in memory and always decoded as UTF-8, whatever charset the
      // response declares.
      return buf.toString(StandardCharsets.UTF_8.name());
    } finally {
      conn.disconnect();
    }
  }

  /** Response handle: body stream, final (post-redirect) URL, and progress
      accounting. */
  static final class Conn {
    private final Response res;
    private InputStream in;
    /**
     * volatile so that a thread other than the reader sees progress.
     */
    volatile long received;
    long size = -1;

    Conn(Response res) { this.res = res; }

    HttpUrl url() { return res.request().url(); }
    /**
     * After open(), in is null, so the body stream is returned as OkHttp delivers it, already
     * decompressed.
     */
    InputStream getInputStream() { return in != null ? in : res.body().byteStream(); }
    void disconnect() { res.close(); }
  }
}
