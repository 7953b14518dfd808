/*
 * Unit tests for the readers under the catalog jobs: the streaming FastJson reader, Catalog.Lines,
 * which turns possibly gzipped bytes into text lines, the private Catalog.extinf parser reached by
 * reflection, and the fold and norm text keys. The walk helper shows the call pattern FastJson
 * needs: nextObject to reach each record, then nextKey against a key table until it returns -2,
 * calling value for a listed key or skip for any other key.
 */
package com.ralbezo.tv;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The parsing and text rules under the catalog jobs. */
public class RulesTest {
  private static List<String> walk(String json) throws Exception {
    FastJson r = new FastJson(new ByteArrayInputStream(json.getBytes(UTF_8)));
    byte[][] keys = FastJson.keys("id", "name");
    List<String> out = new ArrayList<>();
    while (r.nextObject()) {
      String[] v = new String[2];
      // A non-negative k is the index of a matched name in keys; any other negative value is an
      // unlisted key, whose value must be skipped before asking for the next key.
      for (int k; (k = r.nextKey(keys)) != -2; ) if (k >= 0) v[k] = r.value(); else r.skip();
      out.add(v[0] + ":" + v[1]);
    }
    return out;
  }

  @Test
  public void fastJsonWalksArrayElementsAndKeyedObjectValues() throws Exception {
    // The "]}" inside the skipped string must not end the nested value early, and the number 1 and
    // the string "2" both come back as plain text.
    assertEquals(List.of("1:A", "2:B"),
        walk(" [ {\"id\":1,\"x\":{\"a\":[1,\"]}\"]},\"name\":\"A\"} ,\n{\"name\":\"B\",\"id\":\"2\"}, 5, {\"id\":3}]"));
    // A top-level object's values are walked as the records; the array under "skip" yields none,
    // and the missing name prints as "11:null".
    assertEquals(List.of("10:X", "11:null"),
        walk("{\"10\":{\"id\":10,\"name\":\"X\"},\"skip\":[3],\"11\":{\"id\":11}}"));
    assertEquals(List.of(), walk("\"text\""));
  }

  @Test(timeout = 10000)
  public void fastJsonValuesDecodeEscapesLiteralsAndArrays() throws Exception {
    FastJson r = new FastJson(new ByteArrayInputStream(("[{\"s\":\"a\\\"b\\\\c\\/d\\n\\u00e9\\ud83d\\ude00ã\","
        + "\"t\":true,\"f\":false,\"n\":null,\"a\":[null,\"x\",\"y\"],\"num\":-1.5e3,\"o\":{\"k\":1},\"e\":\"\"}]").getBytes(UTF_8)));
    byte[][] keys = FastJson.keys("s", "t", "f", "n", "a", "num", "o", "e");
    assertTrue(r.nextObject());
    String[] v = new String[keys.length];
    // Every key here is listed, so k stays non-negative until -2 and no skip is needed.
    for (int k; (k = r.nextKey(keys)) != -2; ) v[k] = r.value();
    // true and false read as "1" and "0", null and an object as null, the array [null,"x","y"] as
    // "x", and a number as its source text.
    assertEquals(Arrays.asList("a\"b\\c/d\né\uD83D\uDE00ã", "1", "0", null, "x", "-1.5e3", null, ""), Arrays.asList(v));
    assertFalse(r.nextObject());
    // A download cut inside an array ends in an error, not an endless loop.
    FastJson cut = new FastJson(new ByteArrayInputStream("[{\"a\":[1,2".getBytes(UTF_8)));
    assertTrue(cut.nextObject());
    assertEquals(0, cut.nextKey(FastJson.keys("a")));
    // After "a" matches at index 0, reading its value hits the end of input inside the array and
    // must throw.
    assertThrows(IOException.class, cut::value);
  }

  @Test
  public void linesAreUtf8WhenValidElseLatin1AndMayBeGzipped() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write("#EXTM3U\r\nCafé\n".getBytes(UTF_8));
    b.write("Café\nlast".getBytes(ISO_8859_1));
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(b.toByteArray()); }
    // The same lines go in raw and gzipped, and Lines must tell the two apart itself.
    for (byte[] in : new byte[][] {b.toByteArray(), gz.toByteArray()}) {
      Catalog.Lines lines = new Catalog.Lines(new ByteArrayInputStream(in));
      List<String> got = new ArrayList<>();
      for (String l; (l = lines.next()) != null; ) got.add(l);
      // "\r\n" yields an empty line after the header; each line is decoded separately, so the
      // UTF-8 and Latin-1 "Café" read the same, and "last" comes back without a final newline.
      assertEquals(List.of("#EXTM3U", "", "Café", "Café", "last"), got);
    }
  }

  @Test
  public void extinfReadsKnownAttributesAndTheNameAfterTheComma() throws Exception {
    // extinf is private and static, hence the reflective call with a null receiver; it fills the
    // six meta slots and returns the channel name.
    Method extinf = Catalog.class.getDeclaredMethod("extinf", String.class, String[].class);
    extinf.setAccessible(true);
    String[] meta = new String[6];
    assertEquals("Canal, Um", extinf.invoke(null,
        "#EXTINF:-1 tvg-id=\"um.pt\" TVG-LOGO='http://x/l.png' x-tvg-name=\"no\" group-title=\"News, Sport\" tvg-rec=\"2\",Canal, Um", meta));
    // Attribute names match regardless of case and single quotes count as quotes, x-tvg-name fills
    // no slot, and the comma inside the quoted group-title does not start the name.
    assertEquals(Arrays.asList("um.pt", null, "http://x/l.png", "News, Sport", null, "2"), Arrays.asList(meta));
    // A line with no comma gives an empty name.
    assertEquals("", extinf.invoke(null, "#EXTINF:-1 group-title=\"x\"", meta));
  }

  @Test
  public void foldAndNormDropAccentsAndCase() {
    // Ł has no combining mark to strip, yet fold still maps it to l.
    assertEquals("acao cafe lodz", Catalog.fold("AÇÃO CAFÉ ŁÓDŹ"));
    // norm gives the same result for the decomposed form, with its separate combining marks.
    assertEquals("acao", Catalog.norm("Ac\u0327a\u0303o"));
  }
}
