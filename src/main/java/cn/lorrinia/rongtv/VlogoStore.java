/*
 * Serves channel logo images from local storage for URLs of the form .../vlogos/<digits>.<ext>,
 * preferring files downloaded into the app's files directory over the bundled assets. Both sources
 * are scanned once, lazily, into id-to-filename maps. open() reads those maps, and download() adds
 * to the cache map as new files arrive. A background sync, rate-limited by dates kept in shared
 * preferences, fetches a manifest of id/hash pairs, downloads only the ids whose hash differs from
 * the stored _hashes.json record, and then saves the updated record. Every I/O failure is
 * swallowed and becomes null or false.
 */
package cn.lorrinia.rongtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道台标本地服务（离线优先的引擎内缓存）。
 *
 * - 内置 assets/vlogos/<id>.<ext> 作为基线 —— 新装/离线立即可见。
 * - 服务器每日增量同步到 filesDir/vlogos（仅下载 hash 变更的），覆盖/补充基线。
 * - 拦截引擎对 .../vlogos/<id>.<ext> 的加载，本地命中时直接返回本地字节。
 */
final class VlogoStore {
    private static final String DIR_ASSETS = "vlogos";
    private static final String DIR_CACHE = "vlogos";
    private static final String FILE_HASHES = "_hashes.json";
    /** 台标服务器，可经系统属性 rongtv.vlogo.host 改指。 */
    private static final String LOGO_HOST = "https://logos.example";
    private static final String LOGO_BASE = "/vlogos/";
    private static final String MANIFEST_URL = "/api/srcurls/logos/manifest";

    /**
     * Minimum wait between sync attempts made on the same day: 6 hours, which is 21,600,000 ms.
     */
    private static final long RETRY_GAP_MS = 6L * 60 * 60 * 1000;

    /**
     * Process-wide store created by get(). It holds only the application context, so it can live
     * as long as the process.
     */
    private static VlogoStore instance;

    private final Context ctx;
    private final File cacheDir;
    /* id(int) -> 文件名，id 天然去重（同 id 仅 1 个） */
    private final Map<Integer, String> assetIdx = new ConcurrentHashMap<>();
    /**
     * Ids of files in cacheDir. ensureIndexed fills it, download updates it, and open checks it
     * before assetIdx.
     */
    private final Map<Integer, String> cacheIdx = new ConcurrentHashMap<>();
    /**
     * Set at the start of ensureIndexed, so each directory scan runs at most once per process.
     * After that, the maps change only through download.
     */
    private volatile boolean indexed = false;
    /**
     * Stops syncAsync from starting a second worker while one is running. runSync clears it in its
     * finally block.
     */
    private volatile boolean syncing = false;

    private VlogoStore(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.cacheDir = new File(this.ctx.getFilesDir(), DIR_CACHE);
    }

    static synchronized VlogoStore get(Context ctx) {
        if (instance == null) instance = new VlogoStore(ctx);
        return instance;
    }

    /** 本地命中返回响应；未命中返回 null。 */
    WebResourceResponse open(String url) {
        // idOf returns -1 for any URL that is not a logo URL, so those requests come back as null
        // without touching the index.
        int id = idOf(url);
        if (id <= 0) return null;
        try {
            ensureIndexed();
            /* 缓存优先（增量更新的新台标） */
            String cn = cacheIdx.get(id);
            File cf = cn == null ? null : new File(cacheDir, cn);
            // A cached file that is missing or empty falls through to the bundled asset for the
            // same id, rather than serving zero bytes.
            if (cf != null && cf.isFile() && cf.length() > 0) {
                return resp(mimeOf(cn), new FileInputStream(cf));
            }
            String an = assetIdx.get(id);
            if (an == null) return null;
            return resp(mimeOf(an), ctx.getAssets().open(DIR_ASSETS + "/" + an));
        } catch (Throwable t) {
            return null;
        }
    }

    /* ---------- 内部 ---------- */

    private static WebResourceResponse resp(String mime, InputStream in) {
        // The stream becomes the response body. The charset is left null because the bodies are
        // image bytes.
        WebResourceResponse r = new WebResourceResponse(mime, null, in);
        try {
            Map<String, String> h = new HashMap<>();
            // Clients may cache for one day (86400 s), and the wildcard origin lets pages on any
            // origin read the image.
            h.put("Cache-Control", "public, max-age=86400");
            h.put("Access-Control-Allow-Origin", "*");
            r.setResponseHeaders(h);
            r.setStatusCodeAndReasonPhrase(200, "OK");
        } catch (Throwable ignore) {
        }
        // If a header setter throws, the response is still returned with its body attached.
        return r;
    }

    /** 仅提取 vlogos/<digits>.<ext> 中的 id */
    private static int idOf(String url) {
        if (url == null) return -1;
        int k = url.indexOf("/vlogos/");
        if (k < 0) return -1;
        // Skips the 8 characters of "/vlogos/". For example, ".../vlogos/123.png?v=2" puts p at
        // '1' and end at '?'. The dot follows "123", so the id is 123 and the extension is "png".
        int p = k + 8;
        int end = url.length();
        int q = url.indexOf('?', p);
        if (q >= 0) end = q;
        int hAt = url.indexOf('#', p);
        if (hAt >= 0 && hAt < end) end = hAt;
        // Only the first dot after p counts. "12.a.png" therefore yields the extension "a.png",
        // which isExt rejects.
        int dot = url.indexOf('.', p);
        if (dot <= p || dot >= end) return -1;
        int id = 0;
        for (int i = p; i < dot; i++) {
            char c = url.charAt(i);
            if (c < '0' || c > '9') return -1;
            id = id * 10 + (c - '0');
            // Capping the id at seven digits keeps the accumulator far from int overflow.
            // "12345678.png" returns -1.
            if (id > 9999999) return -1;
        }
        String ext = url.substring(dot + 1, end).toLowerCase(Locale.ROOT);
        if (!isExt(ext)) return -1;
        return id;
    }

    private static boolean isExt(String e) {
        return "png".equals(e) || "jpg".equals(e) || "jpeg".equals(e) || "webp".equals(e) || "gif".equals(e)
                || "svg".equals(e) || "ico".equals(e) || "bmp".equals(e);
    }

    private static String mimeOf(String name) {
        String l = name.toLowerCase(Locale.ROOT);
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".webp")) return "image/webp";
        if (l.endsWith(".gif")) return "image/gif";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".ico")) return "image/x-icon";
        if (l.endsWith(".bmp")) return "image/bmp";
        // Fallback for a name with an extension not listed above.
        return "image/*";
    }

    /* ---------- 索引 ---------- */

    private synchronized void ensureIndexed() {
        if (indexed) return;
        // The flag is set before scanning, so a scan that fails is never retried. In that case
        // cacheIdx fills only as downloads complete.
        indexed = true;
        try {
            String[] list = ctx.getAssets().list(DIR_ASSETS);
            if (list != null) for (String s : list) putTo(assetIdx, s);
        } catch (Throwable ignore) {
        }
        try {
            // Creates the cache directory here so that later downloads and writeHashes find it in
            // place.
            if (!cacheDir.isDirectory()) cacheDir.mkdirs();
            File[] fs = cacheDir.listFiles();
            if (fs != null) for (File f : fs) {
                if (f.isFile()) putTo(cacheIdx, f.getName());
            }
        } catch (Throwable ignore) {
        }
    }

    private static void putTo(Map<Integer, String> m, String name) {
        if (name == null) return;
        // The name is split at its first dot. "42.png" is indexed under 42, while "_hashes.json"
        // (extension "json") and "42.png.tmp" (extension "png.tmp") are skipped, so bookkeeping
        // files and partial downloads never enter the index.
        int dot = name.indexOf('.');
        if (dot <= 0) return;
        String idStr = name.substring(0, dot);
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!isExt(ext)) return;
        int id;
        try {
            id = Integer.parseInt(idStr);
        } catch (Throwable t) {
            return;
        }
        // Zero and negative ids are dropped, which matches idOf, since idOf never yields them.
        if (id <= 0) return;
        m.put(id, name);
    }

    /* ---------- 每日增量同步（hash 对比，仅拉变更） ---------- */

    void syncAsync() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("rongtv", Context.MODE_PRIVATE);
            String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
            // Does nothing if a sync has already succeeded today.
            if (today.equals(sp.getString("vlogoSyncDay", ""))) return;
            long last = sp.getLong("vlogoSyncAt", 0);
            // After an attempt earlier today, the next one waits RETRY_GAP_MS. An attempt at 09:00
            // blocks further attempts until 15:00, but an attempt recorded yesterday does not
            // block anything today.
            if (last > 0 && System.currentTimeMillis() - last < RETRY_GAP_MS
                    && today.equals(sp.getString("vlogoSyncTryDay", ""))) return;
            if (syncing) return;
            syncing = true;
            new Thread(this::runSync, "vlogo-sync").start();
        } catch (Throwable ignore) {
        }
    }

    private void runSync() {
        // ok stays false if syncOnce throws.
        boolean ok = false;
        try {
            ok = syncOnce();
        } catch (Throwable ignore) {
        } finally {
            // Cleared before the preferences are written, so a later syncAsync can still start
            // even if the write fails.
            syncing = false;
            try {
                SharedPreferences sp = ctx.getSharedPreferences("rongtv", Context.MODE_PRIVATE);
                String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
                // Every attempt records its time and day. Only a successful attempt records
                // vlogoSyncDay, which blocks further syncs for the rest of that day.
                SharedPreferences.Editor e = sp.edit().putLong("vlogoSyncAt", System.currentTimeMillis())
                        .putString("vlogoSyncTryDay", today);
                if (ok) e.putString("vlogoSyncDay", today);
                e.apply();
            } catch (Throwable ignore) {
            }
        }
    }

    /** 拉 manifest，对比 hash，仅下载变更/新增。 */
    private boolean syncOnce() {
        // Builds both indexes before any download starts adding entries to cacheIdx.
        ensureIndexed();
        // The manifest is capped at 512 KiB. httpGet returns null for a larger body, so the sync
        // reports failure.
        String body = httpGet(logoHost() + MANIFEST_URL, 512 * 1024);
        if (body == null) return false;
        JSONObject j;
        try {
            j = new JSONObject(body);
        } catch (Throwable t) {
            return false;
        }
        if (!j.optBoolean("ok", false)) return false;
        JSONArray items = j.optJSONArray("items");
        if (items == null) return false;
        // oldH maps an id, as a string, to the hash of the file last downloaded for it. If it
        // holds {"7":"a1"}, an item with id 7 and h "a1" is skipped, while h "b2" triggers a
        // download. A failed download leaves the old hash in place, so that id is tried again on
        // the next sync.
        JSONObject oldH = readHashes();
        int changed = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            int id = it.optInt("id", 0);
            String h = it.optString("h", "").trim();
            if (id <= 0 || h.isEmpty()) continue;
            if (h.equals(oldH.optString(String.valueOf(id), ""))) continue;
            if (download(id)) {
                changed++;
                try {
                    oldH.put(String.valueOf(id), h);
                } catch (Throwable ignore) {
                }
            }
        }
        // The record is rewritten even when no entry changed.
        writeHashes(oldH);
        /* 无变更也视为同步成功 */
        return changed >= 0;
    }

    private JSONObject readHashes() {
        try {
            File f = new File(cacheDir, FILE_HASHES);
            if (!f.isFile() || f.length() <= 0) return new JSONObject();
            // The file is read into a buffer of its own length, looping because read may return
            // fewer bytes than asked. A missing, unreadable or malformed file gives an empty
            // object, and then every manifest entry counts as changed.
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            try {
                while (off < b.length) {
                    int n = in.read(b, off, b.length - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(b, "UTF-8"));
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    private void writeHashes(JSONObject o) {
        try {
            if (!cacheDir.isDirectory()) cacheDir.mkdirs();
            // The new content is fully written to a temporary file before the old record is
            // touched, so a failed write leaves the previous record in place.
            File tmp = new File(cacheDir, FILE_HASHES + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(o.toString().getBytes("UTF-8"));
                out.flush();
            } finally {
                out.close();
            }
            File real = new File(cacheDir, FILE_HASHES);
            if (real.exists()) real.delete();
            tmp.renameTo(real);
        } catch (Throwable ignore) {
        }
    }

    private boolean download(int id) {
        HttpURLConnection c = null;
        File tmp = null;
        FileOutputStream out = null;
        try {
            if (!cacheDir.isDirectory()) cacheDir.mkdirs();
            // Always requests <id>.png. The extension of the saved file comes from the response
            // Content-Type instead.
            URL url = new URL(logoHost() + LOGO_BASE + id + ".png");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", ua());
            if (c.getResponseCode() != 200) return false;
            String ext = extOf(c.getContentType() == null ? "" : c.getContentType());
            InputStream in = c.getInputStream();
            // The temporary name ends in ".tmp", so both putTo and the cleanup loop below ignore
            // it.
            tmp = new File(cacheDir, id + "." + ext + ".tmp");
            out = new FileOutputStream(tmp);
            long total = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // The loop stops after the chunk that crosses 1,048,576 bytes; such a file is
                // incomplete and is dropped below.
                if (total > 1048576L) break; /* 超过 1MB 即停止读取 */
            }
            out.flush();
            out.close();
            out = null;
            in.close();
            // An empty or oversized body is not saved and counts as a failed download.
            if (total <= 0 || total > 1048576L) {
                tmp.delete();
                return false;
            }
            File finalF = new File(cacheDir, id + "." + ext);
            /* 删同一 id 的旧扩展 */
            File[] fs = cacheDir.listFiles();
            if (fs != null) for (File f : fs) {
                String nm = f.getName();
                // The prefix includes the dot, so for id 12 this removes "12.jpg" but not
                // "123.png". That keeps one file per id when the served format changes.
                if (nm.startsWith(id + ".") && !nm.equals(finalF.getName()) && !nm.endsWith(".tmp")) f.delete();
            }
            if (finalF.exists()) finalF.delete();
            // If the rename fails, false is returned, so syncOnce does not record the new hash.
            if (!tmp.renameTo(finalF)) {
                tmp.delete();
                return false;
            }
            // Uses the same monitor as ensureIndexed, so this update cannot interleave with the
            // initial scan.
            synchronized (this) {
                cacheIdx.put(id, finalF.getName());
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable ignore) {
            }
            if (c != null) c.disconnect();
            try {
                // After a successful rename the temporary file no longer exists. After any earlier
                // exit, the partial file is removed here.
                if (tmp != null && tmp.exists()) tmp.delete();
            } catch (Throwable ignore) {
            }
        }
    }

    private static String logoHost() {
        return System.getProperty("rongtv.vlogo.host", LOGO_HOST);
    }

    private static String extOf(String ct) {
        String t = ct.toLowerCase(Locale.ROOT);
        if (t.contains("image/jpeg") || t.contains("image/jpg")) return "jpg";
        if (t.contains("image/webp")) return "webp";
        if (t.contains("image/gif")) return "gif";
        if (t.contains("image/svg")) return "svg";
        // A missing or unrecognised content type defaults to png, which matches the name that was
        // requested.
        return "png";
    }

    private String ua() {
        String v = "1.14.70";
        try {
            // The installed package's versionName replaces the literal. The literal is used if the
            // lookup throws.
            v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable ignore) {
        }
        return "RongTVApp/" + v;
    }

    private static String httpGet(String urlStr, int maxBytes) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "RongTVApp/1.14.70");
            // Asks intermediate caches for a fresh copy of the manifest.
            c.setRequestProperty("Cache-Control", "no-store");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            int total = 0;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                total += n;
                // Reading stops as soon as the running total passes maxBytes, and the partial body
                // is discarded.
                if (total > maxBytes) {
                    /* 超出上限视为失败 */
                    in.close();
                    return null;
                }
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
