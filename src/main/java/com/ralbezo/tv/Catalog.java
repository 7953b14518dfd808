package com.ralbezo.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogo dos provedores indexado em SQLite, um ficheiro por aba por servidor.
 */
class Catalog {

    static final String[] SECTIONS = {"live", "vod", "series"};

    // Marcas combinantes (acentos) que sobram depois do NFD.
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    // Ano de 4 digitos (19xx/20xx) que nao faz parte de um numero maior.
    private static final Pattern YEAR = Pattern.compile("(?:^|[^0-9])(19[0-9]{2}|20[0-9]{2})(?:[^0-9]|$)");
    // "S02E05" ou "S02 E05".
    private static final Pattern SXE = Pattern.compile("S\\d{1,2}\\s*E\\d{1,3}", Pattern.CASE_INSENSITIVE);
    // Titulo da serie, temporada e episodio.
    private static final Pattern EPISODE = Pattern.compile("^(.*?)[\\s._-]*S(\\d{1,2})[\\s._-]*E(\\d{1,3})", Pattern.CASE_INSENSITIVE);
    // Extensoes de ficheiro de video: entradas destas vao para os filmes.
    private static final Pattern VIDEO_FILE = Pattern.compile("\\.(mp4|mkv|avi|mov|m4v|wmv|webm|mpg|mpeg)(\\?|$)", Pattern.CASE_INSENSITIVE);
    private static final String[] ATTRS = {"tvg-id", "tvg-name", "tvg-logo", "group-title", "catchup-days", "tvg-rec"};

    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Map<String, SQLiteDatabase> open = new HashMap<>();
    private final Set<String> building = Collections.synchronizedSet(new HashSet<>());
    private final Context ctx;
    private final Js js;

    Catalog(Context ctx, Js js) {
        this.ctx = ctx;
        this.js = js;
        pool.submit(() -> deleteTree(new File(ctx.getFilesDir(), "catalog"))); // remove o diretorio "catalog" em segundo plano
    }

    private File file(String pl, String sec) {
        String safe = pl.replaceAll("[^A-Za-z0-9_-]", "_");
        return new File(new File(ctx.getFilesDir(), "catalog2"), sec + "_" + safe + ".db");
    }

    private static void deleteTree(File d) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        d.delete();
    }

    String load(JSONObject o) throws JSONException {
        String pl = o.getString("pl");
        if (o.has("url")) return loadM3u(pl, o.getString("url"), o.optBoolean("force"), o.optLong("maxAge", 86400000));
        String base = o.getString("server").replaceAll("/+$", "") + "/player_api.php"
                + "?username=" + enc(o.getString("user")) + "&password=" + enc(o.getString("pass"));
        boolean force = o.optBoolean("force");
        long maxAge = o.optLong("maxAge", 86400000);
        Runnable live = null;
        List<Runnable> rest = new ArrayList<>();
        for (String sec : SECTIONS) {
            boolean stale = !file(pl, sec).exists()
                    || force || System.currentTimeMillis() - file(pl, sec).lastModified() > maxAge;
            String key = pl + "/" + sec;
            // so uma construcao por aba de cada vez
            if (stale && building.add(key)) {
                Runnable r = () -> build(pl, sec, base, key);
                if ("live".equals(sec)) live = r; else rest.add(r);
            }
        }
        // O live corre primeiro; as restantes abas so sao submetidas depois dele.
        if (live != null) {
            Runnable first = live;
            pool.submit(() -> { first.run(); for (Runnable r : rest) pool.submit(r); });
        } else {
            for (Runnable r : rest) pool.submit(r);
        }
        return info(pl);
    }

    synchronized String info(String pl) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < SECTIONS.length; i++) {
            String sec = SECTIONS[i];
            File f = file(pl, sec);
            long n = -1;
            if (f.exists()) {
                SQLiteDatabase db = db(pl, sec);
                if (db != null) {
                    n = longQuery(db, "SELECT v FROM meta WHERE k='n'", null);
                }
            }
            if (i > 0) s.append(',');
            s.append('"').append(sec).append("\":{\"n\":")
                    .append(n < 0 ? "null" : String.valueOf(n))
                    .append(",\"at\":").append(f.exists() ? f.lastModified() : 0)
                    .append(",\"busy\":").append(building.contains(pl + "/" + sec))
                    .append('}');
        }
        return s.append('}').toString();
    }

    /**
     * Descarrega categorias e itens de uma aba para uma base temporaria, troca
     * o ficheiro no fim e avisa o JS.
     */
    private void build(String pl, String sec, String base, String key) {
        // o live com prioridade normal, as outras abas em segundo plano
        android.os.Process.setThreadPriority("live".equals(sec) ? android.os.Process.THREAD_PRIORITY_DEFAULT
                : android.os.Process.THREAD_PRIORITY_BACKGROUND);
        long t0 = SystemClock.elapsedRealtime();
        File tmp = tmpFile(pl, sec);
        SQLiteDatabase db = null;
        try {
            db = tmpDb(tmp);
            long[] phases = new long[4]; // wait (ms) / insert / fold / body (ns)
            readCats(db, base + "&action=get_" + sec + "_categories");
            String action = "get_" + ("live".equals(sec) ? "live_streams" : "vod".equals(sec) ? "vod_streams" : "series");
            int n = readItems(db, sec, base + "&action=" + action, phases);
            long t1 = SystemClock.elapsedRealtime(); // download + parse acabados
            finish(pl, sec, db, tmp, n);
            db = null; // ja fechado
            long dt = SystemClock.elapsedRealtime() - t0;
            long wait = phases[0], insNs = phases[1], foldNs = phases[2], bodyNs = phases[3];
            String timing = "{\"total\":" + dt + ",\"wait\":" + wait + ",\"insert\":" + insNs / 1000000
                    + ",\"fold\":" + foldNs / 1000000 + ",\"index\":" + (SystemClock.elapsedRealtime() - t1)
                    + ",\"body\":" + bodyNs / 1000000 + "}";
            Log.i("Catalog", sec + " " + n + " rows " + timing);
            ready(pl, sec, n, dt, timing);
        } catch (Exception e) {
            failed(pl, sec, e);
        } finally {
            discard(db, tmp); // apaga a base temporaria se ainda existir
            building.remove(key);
        }
    }

    private void ready(String pl, String sec, int n, long ms, String timing) {
        js.emit("catalog", "{\"type\":\"section\",\"pl\":" + JSONObject.quote(pl)
                + ",\"sec\":\"" + sec + "\",\"state\":\"ready\",\"n\":" + n
                + ",\"ms\":" + ms + ",\"timing\":" + timing + "}");
    }

    private void failed(String pl, String sec, Exception e) {
        js.emit("catalog", "{\"type\":\"section\",\"pl\":" + JSONObject.quote(pl)
                + ",\"sec\":\"" + sec + "\",\"state\":\"error\",\"msg\":"
                + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
    }

    private File tmpFile(String pl, String sec) {
        File f = file(pl, sec);
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        SQLiteDatabase.deleteDatabase(tmp);
        return tmp;
    }

    private static SQLiteDatabase tmpDb(File tmp) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(tmp.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // base temporaria: sem journal nem sync
        db.rawQuery("PRAGMA journal_mode=OFF", null).close();
        db.execSQL("PRAGMA synchronous=OFF");
        db.execSQL("CREATE TABLE cats(id TEXT PRIMARY KEY, name TEXT, ord INTEGER, n INTEGER DEFAULT 0)");
        db.rawQuery("PRAGMA locking_mode=EXCLUSIVE", null).close();
        db.execSQL("PRAGMA temp_store=MEMORY");
        db.execSQL("PRAGMA cache_size=-8000");  // ~8 mb
        db.execSQL("CREATE TABLE items(ord INTEGER PRIMARY KEY, xid INTEGER, name TEXT, nname TEXT, icon TEXT, cat TEXT, ext TEXT"
                + ", rating REAL, added INTEGER, num INTEGER, epg TEXT, archive INTEGER, year INTEGER, url TEXT)");
        db.execSQL("CREATE TABLE eps(sid INTEGER, season INTEGER, ep INTEGER, title TEXT, url TEXT, icon TEXT)");
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)");
        db.beginTransaction();
        return db;
    }

    private void finish(String pl, String sec, SQLiteDatabase db, File tmp, int n) throws IOException {
        File f = file(pl, sec);
        // Indices so depois dos inserts.
        db.execSQL("CREATE INDEX i_xid ON items(xid)");
        db.execSQL("CREATE INDEX i_cat ON items(cat, ord)");
        db.execSQL("UPDATE cats SET n=(SELECT COUNT(*) FROM items WHERE items.cat=cats.id)");
        if (!"live".equals(sec)) db.execSQL("CREATE INDEX i_added ON items(added DESC, ord)");
        if ("series".equals(sec)) db.execSQL("CREATE INDEX i_eps ON eps(sid, season, ep)");
        db.execSQL("INSERT INTO meta(k,v) VALUES('n',?)", new Object[]{n});
        db.setTransactionSuccessful();
        db.endTransaction();

        // Para o live guarda-se tambem a lista completa em JSON.
        File jf = new File(f.getPath() + ".json"), jtmp = new File(f.getPath() + ".json.tmp");
        if ("live".equals(sec)) try (FileOutputStream out = new FileOutputStream(jtmp)) {
            out.write(rows(db, LIVE_SQL, new ArrayList<>()).getBytes(StandardCharsets.UTF_8));
        }

        // Troca de ficheiros sob o mesmo lock que db() e query().
        db.close();
        synchronized (this) {
            SQLiteDatabase old = open.remove(f.getPath());
            if (old != null) old.close();
            SQLiteDatabase.deleteDatabase(f);
            if (!tmp.renameTo(f)) throw new IOException("rename failed");
            jf.delete();
            if ("live".equals(sec) && !jtmp.renameTo(jf)) throw new IOException("rename failed");
        }
    }

    private static void discard(SQLiteDatabase db, File tmp) {
        if (db != null) try {
            if (db.inTransaction()) db.endTransaction();
            db.close();
        } catch (Exception e) {}
        SQLiteDatabase.deleteDatabase(tmp);
    }

    /** Uma playlist m3u alimenta as tres abas de uma vez. */
    private String loadM3u(String pl, String url, boolean force, long maxAge) {
        File f = file(pl, "live");
        if ((!f.exists() || force || System.currentTimeMillis() - f.lastModified() > maxAge)
                && building.add(pl + "/live")) {
            building.add(pl + "/vod");
            building.add(pl + "/series");
            pool.submit(() -> buildM3u(pl, url));
        }
        return info(pl);
    }

    private void buildM3u(String pl, String url) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        long t0 = SystemClock.elapsedRealtime();
        File[] files = new File[SECTIONS.length];
        SQLiteDatabase[] dbs = new SQLiteDatabase[SECTIONS.length];
        try {
            for (int i = 0; i < SECTIONS.length; i++) {
                files[i] = tmpFile(pl, SECTIONS[i]);
                dbs[i] = tmpDb(files[i]);
            }
            Sink live = new Sink(dbs[0], "l"), vod = new Sink(dbs[1], "m"), ser = new Sink(dbs[2], "s");
            Batch eps = new Batch(dbs[2], "INSERT INTO eps(sid,season,ep,title,url,icon)", 6);
            Map<String, int[]> seriesByKey = new HashMap<>(); // chave -> {xid da serie, contagem}

            String[] meta = new String[ATTRS.length];
            Net.Conn conn = Net.openCounted(url);
            HttpUrl http = conn.url(); // base para caminhos relativos
            int last = -1;
            boolean header = false;
            try {
            Lines lines = new Lines(conn.getInputStream());
            String extinf = null;
            String line, userAgent, referer, group;
            int items = 0;
            userAgent = referer = group = null;
            while ((line = lines.next()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                if (line.charAt(0) == '\uFEFF') { // BOM
                    line = line.substring(1).trim();
                    if (line.isEmpty()) continue;
                }
                if (line.charAt(0) == '#') {
                    if (line.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                        extinf = line;
                        header = true;
                    }
                    else if (line.regionMatches(true, 0, "#EXTM3U", 0, 7)) header = true;
                    else if (line.regionMatches(true, 0, "#EXTGRP:", 0, 8))
                        group = line.substring(8).trim();
                    else if (line.regionMatches(true, 0, "#EXTVLCOPT:http-user-agent=", 0, 27))
                        userAgent = line.substring(27).trim();
                    else if (line.regionMatches(true, 0, "#EXTVLCOPT:http-referrer=", 0, 25))
                        referer = line.substring(25).trim();
                    else if (line.regionMatches(true, 0, "#EXTVLCOPT:http-referer=", 0, 24))
                        referer = line.substring(24).trim();
                    continue;
                }
                if (line.indexOf("://") < 0) {
                    // caminho relativo: resolve contra o URL da playlist
                    HttpUrl r = extinf != null && line.indexOf(' ') < 0 ? http.resolve(line) : null;
                    if (r == null) continue;
                    line = r.toString();
                }
                // cabecalhos HTTP vao no proprio URL, depois de '|'
                if ((userAgent != null || referer != null) && line.indexOf('|') < 0) {
                    line += "|" + (userAgent != null ? "User-Agent=" + enc(userAgent) : "")
                            + (userAgent != null && referer != null ? "&" : "")
                            + (referer != null ? "Referer=" + enc(referer) : "");
                }
                items++;
                // progresso a cada mil entradas, ate 90%
                if (items % 1000 == 0 && conn.size > 0) {
                    int p = (int) Math.min(90, conn.received * 90 / conn.size);
                    if (p != last) { progress(pl, p); last = p; }
                }
                String ref = line.indexOf('|') < 0 ? line : line.substring(0, line.indexOf('|'));
                String name = extinf == null ? "" : extinf(extinf, meta);
                if (extinf == null) Arrays.fill(meta, null);
                if (name.isEmpty()) name = meta[1] != null && !meta[1].isEmpty() ? meta[1] : fileName(ref);
                if (name.isEmpty()) name = ref;
                String tvgId = empty(meta[0]), tvgLogo = empty(meta[2]);
                String grp = meta[3] != null && !meta[3].isEmpty() ? meta[3]
                        : group != null && !group.isEmpty() ? group : "Geral";

                boolean serie = hasPart(ref, "/series/") || SXE.matcher(name).find();
                if (serie) {
                    String c = ser.cat(grp);
                    Matcher ep = EPISODE.matcher(name);
                    boolean numbered = ep.find();
                    String seriesName = numbered ? ep.group(1).trim() : name;
                    if (seriesName.isEmpty()) seriesName = name;
                    String key = c + '\u0001' + seriesName;
                    int[] a = seriesByKey.get(key);
                    if (a == null) {
                        a = new int[]{ser.n + 1, 0};
                        seriesByKey.put(key, a);
                        ser.add(new Object[]{(long) a[0], (long) ser.n, seriesName, fold(seriesName), tvgLogo, c, null, 0d, 0L, (long) a[0], null, 0L, yearOf(null, seriesName), null});
                    }
                    long season = 1, num;
                    if (numbered) {
                        season = toLong(ep.group(2), 1);
                        num = toLong(ep.group(3), 1);
                    } else {
                        num = ++a[1]; // lista plana: ordem da propria lista
                    }
                    eps.add(new Object[]{(long) a[0], season, num, name, line, tvgLogo});
                } else if (hasPart(ref, "/movie/") || VIDEO_FILE.matcher(ref).find()) {
                    long id = vod.n + 1;
                    vod.add(new Object[]{id, (long) vod.n, name, fold(name), tvgLogo, vod.cat(grp), extOf(ref), 0d, 0L, id, null, 0L, yearOf(null, name), line});
                } else {
                    long id = live.n + 1;
                    long archive = Math.max(toLong(meta[4], 0), toLong(meta[5], 0)); // catchup-days / tvg-rec
                    live.add(new Object[]{id, (long) live.n, name, fold(name), tvgLogo, live.cat(grp), null, 0d, 0L, id, tvgId, archive, 0L, line});
                }
                // os atributos de uma entrada nao passam para a seguinte
                extinf = null;
                header = true;
                userAgent = referer = group = null;
            }
            } finally {
                conn.disconnect();
            }
            if (!header) throw new IOException("not-m3u");
            if (live.n + vod.n + ser.n == 0) throw new IOException("empty");
            live.flush(); vod.flush(); ser.flush(); eps.flush();
            long tRead = SystemClock.elapsedRealtime();

            // leitura vai ate 90%, cada base mais 3% no finish
            Sink[] all = {live, vod, ser};
            for (int i = 0; i < SECTIONS.length; i++) {
                if (conn.size > 0) progress(pl, 91 + i * 3);
                finish(pl, SECTIONS[i], dbs[i], files[i], all[i].n);
                dbs[i] = null; // ja fechado
            }
            if (conn.size > 0) progress(pl, 100);

            long dt = SystemClock.elapsedRealtime() - t0;
            long computeMs = (live.ns + vod.ns + ser.ns + eps.ns) / 1000000;
            long idxMs = SystemClock.elapsedRealtime() - tRead;
            long readMs = tRead - t0;
            Log.i("Catalog", "m3u " + live.n + " channels, " + vod.n + " movies, "
                    + ser.n + " series, " + eps.n + " episodes in " + dt + " ms "
                    + "(reading " + readMs + ", of it inserting " + computeMs + ", indexes " + idxMs + ")");
            for (int i = 0; i < SECTIONS.length; i++) {
                ready(pl, SECTIONS[i], all[i].n, dt, "{\"total\":" + dt + "}");
            }
        } catch (Exception e) {
            // a falha vale para as tres abas
            for (String sec : SECTIONS) failed(pl, sec, e);
        } finally {
            for (int i = 0; i < SECTIONS.length; i++) {
                if (files[i] != null) discard(dbs[i], files[i]);
                building.remove(pl + "/" + SECTIONS[i]);
            }
        }
    }

    private void progress(String pl, int p) {
        js.emit("catalog", "{\"type\":\"progress\",\"pl\":" + JSONObject.quote(pl) + ",\"pct\":" + p + "}");
    }

    /** Preenche os atributos conhecidos de uma linha #EXTINF e devolve o nome (texto depois da virgula). */
    private static String extinf(String line, String[] out) {
        Arrays.fill(out, null);
        for (int i = 7, n = line.length(); i < n; ) {
            char c = line.charAt(i);
            if (c == ',') return line.substring(i + 1).trim();
            if (c == '=' && i + 1 < n && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\'')) {
                int s = i;
                while (s > 0 && line.charAt(s - 1) != ' ' && line.charAt(s - 1) != '\t' && line.charAt(s - 1) != ':') s--;
                char q = line.charAt(i + 1);
                int e = line.indexOf(q, i + 2);
                if (e < 0) e = n;
                for (int k = 0; k < ATTRS.length; k++) {
                    if (ATTRS[k].length() == i - s && line.regionMatches(true, s, ATTRS[k], 0, i - s)) {
                        out[k] = line.substring(i + 2, e);
                        break;
                    }
                }
                i = e + 1;
            } else i++;
        }
        return "";
    }

    /** contains sem distinguir maiusculas de minusculas. */
    private static boolean hasPart(String ref, String part) {
        int n = ref.length() - part.length();
        for (int i = 0; i <= n; i++)
            if (ref.regionMatches(true, i, part, 0, part.length())) return true;
        return false;
    }

    private static String fileName(String ref) {
        int q = ref.indexOf('?');
        if (q >= 0) ref = ref.substring(0, q);
        return ref.substring(ref.lastIndexOf('/') + 1);
    }

    private static String extOf(String ref) {
        String f = fileName(ref);
        int dot = f.lastIndexOf('.');
        return dot > 0 && dot < f.length() - 1 ? f.substring(dot + 1) : null;
    }

    /** Batch de itens que tambem regista as categorias da playlist. */
    private static final class Sink extends Batch {
        final Map<String, String> cats = new HashMap<>();
        final String prefix;
        final SQLiteStatement insCat;

        Sink(SQLiteDatabase db, String prefix) {
            super(db, "INSERT INTO items(xid,ord,name,nname,icon,cat,ext,rating,added,num,epg,archive,year,url)", 14);
            this.prefix = prefix;
            insCat = db.compileStatement("INSERT INTO cats(id,name,ord) VALUES(?,?,?)");
        }

        String cat(String name) {
            String id = cats.get(name);
            if (id == null) {
                id = prefix + cats.size();
                cats.put(name, id);
                insCat.bindString(1, id);
                insCat.bindString(2, name);
                insCat.bindLong(3, cats.size() - 1);
                insCat.executeInsert();
            }
            return id;
        }
    }

    /**
     * Le a m3u linha a linha, com ou sem gzip; cada linha e UTF-8 se for
     * valida, senao ISO-8859-1.
     */
    static final class Lines {
        private final InputStream in;
        private final byte[] buf = new byte[65536];
        private int pos, end;
        private byte[] line = new byte[1024];

        Lines(InputStream raw) throws IOException {
            BufferedInputStream src = new BufferedInputStream(raw, 65536);
            src.mark(2);
            int magic = src.read();
            int method = src.read();
            src.reset();
            in = magic == 0x1f && method == 0x8b ? new GZIPInputStream(src, 65536) : src;
        }

        String next() throws IOException {
            int len = 0;
            boolean multi = false;
            for (;;) {
                if (pos == end) {
                    end = in.read(buf, 0, buf.length);
                    pos = 0;
                    if (end <= 0) {
                        end = 0;
                        return len > 0 ? text(len, multi) : null;
                    }
                }
                byte c = buf[pos++];
                if (c == '\n' || c == '\r') return text(len, multi);
                if (len == line.length) line = Arrays.copyOf(line, len * 2);
                line[len++] = c;
                if (c < 0) multi = true;
            }
        }

        private final CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);

        private String text(int len, boolean multi) {
            if (!multi) return new String(line, 0, len, StandardCharsets.ISO_8859_1);
            try {
                return utf8.decode(ByteBuffer.wrap(line, 0, len)).toString();
            } catch (CharacterCodingException e) {
                // nao e UTF-8 valido
                return new String(line, 0, len, StandardCharsets.ISO_8859_1);
            }
        }
    }

    private static class Batch {
        static final int BATCH = 50;
        final int cols;
        final SQLiteStatement many, one;
        final Object[][] rows = new Object[BATCH][];
        int in;
        int n; // total accepted, across flushes
        long ns;

        Batch(SQLiteDatabase db, String head, int cols) {
            this.cols = cols;
            many = db.compileStatement(sql(head, cols, BATCH));
            one = db.compileStatement(sql(head, cols, 1));
        }

        private static String sql(String head, int cols, int rows) {
            StringBuilder s = new StringBuilder(head).append(" VALUES");
            for (int i = 0; i < rows; i++)
                s.append(i > 0 ? ",(" : "(").append("?,".repeat(cols - 1)).append("?)");
            return s.toString();
        }

        /** O objeto e guardado — o chamador tem que entregar um array por vez. */
        void add(Object[] row) {
            rows[in++] = row;
            n++;
            if (in == BATCH) {
                long t = System.nanoTime();
                for (int i = 0; i < BATCH; i++) bindRow(many, i * cols, rows[i]);
                many.executeInsert();
                ns += System.nanoTime() - t;
                in = 0;
            }
        }

        void flush() {
            for (int i = 0; i < in; i++) {
                bindRow(one, 0, rows[i]);
                one.executeInsert();
            }
            in = 0;
        }
    }

    private void readCats(SQLiteDatabase db, String url) throws IOException {
        Net.Conn conn = Net.open(url);
        try (InputStream in = conn.getInputStream()) {
            FastJson r = new FastJson(in);
            int ord = 0;
            SQLiteStatement st = db.compileStatement("INSERT OR IGNORE INTO cats(id,name,ord) VALUES(?,?,?)");
            while (r.nextObject()) {
                String id = null, name = null;
                int k;
                while ((k = r.nextKey(CAT_KEYS)) != -2) if (k == 0) id = r.value(); else if (k == 1) name = r.value(); else r.skip();
                if (id == null) continue;
                st.bindString(1, "c" + id); // prefixo "c", como no cat dos itens
                st.bindString(2, name == null ? id : name);
                st.bindLong(3, ord++);
                st.executeInsert();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static final String VOD_COLS = "xid,name,icon,cat,ext,rating,year,added,url";
    private static final String LIVE_SQL = "SELECT xid,num,name,cat,icon,epg,archive,url FROM items ORDER BY ord";

    private static String insertSql(int rows) {
        StringBuilder s = new StringBuilder("INSERT INTO items(xid,ord,name,nname,icon,cat,ext,rating,added,num,epg,archive,year,url) VALUES");
        for (int i = 0; i < rows; i++) s.append(i > 0 ? "," : "").append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return s.toString();
    }

    private static final byte[][] CAT_KEYS = FastJson.keys("category_id", "category_name");
    private static final byte[][] ITEM_KEYS = FastJson.keys(
            "stream_id", "series_id", "name", "stream_icon", "cover", "category_id",
            "category_ids", "container_extension", "rating", "added", "last_modified",
            "num", "epg_channel_id", "tv_archive", "tv_archive_duration",
            "year", "releaseDate", "release_date");

    private int readItems(SQLiteDatabase db, String sec, String url, long[] phases) throws IOException {
        boolean live = "live".equals(sec), series = "series".equals(sec);
        long t0 = SystemClock.elapsedRealtime();
        Net.Conn conn = Net.open(url);
        phases[0] = SystemClock.elapsedRealtime() - t0; // tempo ate abrir a ligacao
        SQLiteStatement st = db.compileStatement(insertSql(Batch.BATCH));
        SQLiteStatement one = db.compileStatement(insertSql(1)); // restos do fim
        String[] k = new String[ITEM_KEYS.length];
        Object[][] batch = new Object[Batch.BATCH][];
        int in = 0, ord = 0;
        FastJson r;
        try (InputStream raw = conn.getInputStream()) {
            r = new FastJson(raw);
            while (r.nextObject()) {
                Arrays.fill(k, null);
                int key;
                while ((key = r.nextKey(ITEM_KEYS)) != -2)
                    if (key >= 0) k[key] = r.value(); else r.skip();
                String sid = k[0] != null ? k[0] : k[1];
                long xid = toLong(sid, -1);
                if (xid < 0 || k[2] == null) continue;
                String icon = k[3] != null ? k[3] : k[4];
                String catId = k[5] != null ? k[5] : k[6];
                String added = k[9] != null ? k[9] : k[10];
                long t = System.nanoTime();
                String name = fold(k[2]);
                phases[2] += System.nanoTime() - t;
                long year = toLong(k[15], 0);
                if (year == 0 && !live)
                    year = yearOf(series ? (k[16] != null ? k[16] : k[17]) : null, k[2]);
                Object[] row = new Object[14];
                row[0] = xid;
                row[1] = (long) ord++;
                row[2] = k[2];
                row[3] = name;
                row[4] = empty(icon);
                row[5] = catId == null ? null : "c" + catId;
                row[6] = empty(k[7]);
                row[7] = toDouble(k[8]);
                row[8] = toLong(added, 0);
                row[9] = toLong(k[11], ord);
                row[10] = empty(k[12]);
                row[11] = live && "1".equals(k[13]) ? Math.max(1, toLong(k[14], 1)) : 0L;
                row[12] = year;
                row[13] = null;
                batch[in++] = row;
                if (in == Batch.BATCH) {
                    t = System.nanoTime();
                    for (int i = 0; i < Batch.BATCH; i++) bindRow(st, i * 14, batch[i]);
                    st.executeInsert();
                    phases[1] += System.nanoTime() - t;
                    in = 0;
                }
            }
        } finally {
            conn.disconnect();
        }
        phases[3] = r.readNs;
        for (int i = 0; i < in; i++) {
            bindRow(one, 0, batch[i]);
            one.executeInsert();
        }
        return ord;
    }

    private SQLiteDatabase db(String pl, String sec) {
        File f = file(pl, sec);
        String key = f.getPath();
        SQLiteDatabase db = open.get(key);
        if (db != null && db.isOpen()) return db;
        if (!f.exists()) return null;
        db = SQLiteDatabase.openDatabase(key, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        open.put(key, db);
        return db;
    }

    synchronized String query(JSONObject o) throws JSONException {
        String op = o.getString("op");
        String pl = o.getString("pl");
        if ("info".equals(op)) return info(pl);
        SQLiteDatabase db = db(pl, o.optString("sec", "live"));
        if (db == null) return "null";

        // categorias escondidas: os valores entram em args so nas ops que usam o filtro
        List<String> args = new ArrayList<>();
        switch (op) {
            case "live": {
                File f = new File(file(pl, "live").getPath() + ".json");
                if (f.exists()) {
                    try {
                        return readFile(f);
                    } catch (IOException e) {
                        // cai para a base abaixo
                    }
                }
                return rows(db, LIVE_SQL, args);
            }

            case "cats":
                return rows(db, "SELECT id,name,n FROM cats ORDER BY ord", args);

            case "count":
                args.add(0, o.getString("cat"));
                return String.valueOf(longQuery(db, "SELECT COUNT(*) FROM items WHERE cat=?" + xidNotIn(o.optJSONArray("ex")), args.toArray(new String[0])));

            case "pos": {
                // Posicao do item na ordenacao pedida; ord desempata.
                args.add(0, o.getString("cat"));
                String anchor = " FROM items WHERE xid=" + o.getLong("xid") + ")";
                String sort = o.optString("sort", "");
                String ltAnchor = "ord<(SELECT ord" + anchor;
                if ("az".equals(sort)) ltAnchor = "(nname<(SELECT nname" + anchor + " OR (nname=(SELECT nname"
                                + anchor + " AND " + ltAnchor + "))";
                else if ("new".equals(sort)) ltAnchor = "(added>(SELECT added" + anchor + " OR (added=(SELECT added"
                                + anchor + " AND " + ltAnchor + "))";
                return String.valueOf(longQuery(db, "SELECT COUNT(*) FROM items WHERE cat=? AND " + ltAnchor
                                + xidNotIn(o.optJSONArray("ex")), args.toArray(new String[0])));
            }

            case "page":
                args.add(0, o.getString("cat"));
                String sort = o.optString("sort", "");
                String order = "az".equals(sort) ? "nname, ord" : "new".equals(sort) ? "added DESC, ord" : "ord";
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE cat=?" + xidNotIn(o.optJSONArray("ex")) + " ORDER BY " + order + " LIMIT "
                                + o.getInt("lim") + " OFFSET " + o.getInt("off"), args);

            case "top":
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE 1" + notIn("cat", o.optJSONArray("hide"), args) + " ORDER BY rating DESC, ord LIMIT "
                                + o.getInt("lim"), args);

            case "same":
                args.add(0, o.getString("cat"));
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE cat=? AND xid<>" + o.getLong("xid")
                                + " ORDER BY rating DESC, ord LIMIT " + o.getInt("lim"), args);

            case "latest":
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE 1" + notIn("cat", o.optJSONArray("hide"), args) + " ORDER BY added DESC, ord LIMIT "
                                + o.getInt("lim"), args);

            case "search":
                args.add(0, like(o.getString("q")));
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE nname LIKE ? ESCAPE '\\'" + notIn("cat", o.optJSONArray("hide"), args)
                                + " ORDER BY ord LIMIT " + o.getInt("lim"), args);

            // contagem limitada a "lim" (1000 por omissao)
            case "searchCount":
                args.add(0, like(o.getString("q")));
                return String.valueOf(longQuery(db, "SELECT COUNT(*) FROM (SELECT 1"
                                + " FROM items WHERE nname LIKE ? ESCAPE '\\'" + notIn("cat", o.optJSONArray("hide"), args) + " LIMIT "
                                + o.optInt("lim", 1000) + ")", args.toArray(new String[0])));

            case "ids":
                return rows(db, "SELECT " + VOD_COLS + " FROM items WHERE 1" + xidIn(o.getJSONArray("ids")), args);

            case "eps":
                return rows(db, "SELECT season,ep,title,url,icon FROM eps WHERE sid=" + o.getLong("xid")
                                + " ORDER BY season,ep", args);
            default:
                return "null";
        }
    }

    /**
     * Resultado direto como JSON (array de arrays), sem JSONObject por celula.
     */
    private static String rows(SQLiteDatabase db, String sql, List<String> args) {
        try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
            int cols = c.getColumnCount();
            StringBuilder s = new StringBuilder(Math.max(64, c.getCount() * 96));
            s.append('[');
            boolean first = true;
            while (c.moveToNext()) {
                if (!first) s.append(',');
                first = false;
                s.append('[');
                for (int i = 0; i < cols; i++) {
                    if (i > 0) s.append(',');
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: s.append("null"); break;
                        case Cursor.FIELD_TYPE_INTEGER: s.append(c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: {
                            // NaN e Infinity nao sao JSON valido
                            double d = c.getDouble(i);
                            s.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(d));
                            break;
                        }
                        default: quote(s, c.getString(i));
                    }
                }
                s.append(']');
            }
            return s.append(']').toString();
        }
    }

    private static void quote(StringBuilder s, String v) {
        s.append('"');
        for (int i = 0, n = v.length(); i < n; i++) {
            char c = v.charAt(i);
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) { // controlo e separadores de linha como \\uXXXX
                String hex = Integer.toHexString(c);
                s.append("\\u").append("0000", hex.length(), 4).append(hex);
            } else {
                s.append(c);
            }
        }
        s.append('"');
    }

    /** Query de 1 inteiro; -1 se vazia, nula ou com erro. */
    private static long longQuery(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String notIn(String col, JSONArray hide, List<String> args) throws JSONException {
        if (hide == null || hide.length() == 0) return "";
        StringBuilder s = new StringBuilder(" AND (" + col + " IS NULL OR " + col + " NOT IN (");
        for (int i = 0; i < hide.length(); i++) {
            s.append(i > 0 ? ",?" : "?");
            args.add(hide.getString(i));
        }
        return s.append("))").toString();
    }

    private static String xidList(JSONArray ids) throws JSONException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            if (i > 0) s.append(',');
            s.append(ids.getLong(i)); // numero, sem aspas
        }
        return s.toString();
    }

    /** Lista vazia nao devolve nada. */
    private static String xidIn(JSONArray ids) throws JSONException {
        if (ids == null || ids.length() == 0) return " AND 0";
        return " AND xid IN (" + xidList(ids) + ")";
    }

    private static String xidNotIn(JSONArray ids) throws JSONException {
        if (ids == null || ids.length() == 0) return "";
        return " AND xid NOT IN (" + xidList(ids) + ")";
    }

    private static String like(String q) {
        return "%" + fold(norm(q.trim())).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    synchronized void close() {
        for (SQLiteDatabase db : open.values()) db.close();
        open.clear();
        pool.shutdownNow();
    }

    private static String readFile(File f) throws IOException {
        byte[] b = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int o = 0, n;
            while (o < b.length && (n = in.read(b, o, b.length - o)) > 0) o += n;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** "" e null contam ambos como ausente. */
    private static String empty(String v) {
        return v == null || v.isEmpty() ? null : v;
    }

    /** Liga uma linha inteira a partir do parametro at + 1. */
    private static void bindRow(SQLiteStatement st, int at, Object[] row) {
        for (int i = 0; i < row.length; i++) {
            Object v = row[i];
            int col = at + i + 1;
            if (v == null) st.bindNull(col);
            else if (v instanceof Long) st.bindLong(col, (Long) v);
            else if (v instanceof Double) st.bindDouble(col, (Double) v);
            else st.bindString(col, (String) v);
        }
    }

    private static void bind(SQLiteStatement st, int col, String v) {
        if (v == null || v.isEmpty()) st.bindNull(col); else st.bindString(col, v);
    }

    private static long toLong(String v, long dflt) {
        if (v == null) return dflt;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim()); // aceita tambem numeros decimais
            } catch (NumberFormatException e2) {
                return dflt;
            }
        }
    }

    private static double toDouble(String v) {
        if (v == null) return 0;
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ano da data de lancamento, ou o primeiro ano que apareca no nome. */
    private static long yearOf(String released, String name) {
        if (released != null && released.length() >= 4) {
            long y = toLong(released.substring(0, 4), 0);
            if (y > 1900) return y;
        }
        Matcher m = YEAR.matcher(name);
        return m.find() ? toLong(m.group(1), 0) : 0;
    }

    /** Sem acentos e em minusculas. */
    static String norm(String v) {
        return MARKS.matcher(Normalizer.normalize(v, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
    }

    // Tabela de minusculas sem acento para os caracteres abaixo de U+0300.
    private static final String FOLD_FROM = "àáâãäåāăąçćčďèéêëēĕėęěìíîïĩīĭįıñńňòóôõöøōŏőùúûüũūŭůűųýÿžźżšśşţťğł";
    private static final String FOLD_TO   = "aaaaaaaaacccdeeeeeeeeeiiiiiiiiinnnooooooooouuuuuuuuuuyyzzzsssttgl";
    private static final char[] FOLD = new char[768];
    static {
        for (int i = 0; i < FOLD.length; i++) FOLD[i] = Character.toLowerCase((char) i);
        for (int i = 0; i < FOLD_FROM.length(); i++) {
            char c = FOLD_FROM.charAt(i), b = FOLD_TO.charAt(i);
            FOLD[c] = b;
            FOLD[Character.toUpperCase(c)] = b;
        }
    }

    /** Minusculas sem acentos, caractere a caractere (mesmo comprimento). */
    static String fold(String s) {
        int n = s.length();
        char[] r = new char[n];
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            r[i] = c < 0x300 ? FOLD[c] : Character.toLowerCase(c);
        }
        return new String(r);
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }
}
