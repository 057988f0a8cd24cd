// Stand-in for the app's recognition server (the real one can't be had): a plain JDK-only HTTP
// server that stores jobs under a folder and "recognises" a map by cell colours. Used by the tests
// (in-process through start/port/stop) and by the README's start command:
//   java stubs/server/StubServer.java --port N [--dir FOLDER] [--key K] [--apk FILE --app-version N]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StubServer {
    private static final Set<String> FILES = Set.of("base.jpg", "codes.png", "result.json", "relief.png");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File dir;
    private final String key;
    private final File apk;
    private final int appVersion;
    /** Job id -> {status, stage, error}; kept in memory only. */
    private final Map<String, String[]> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private StubServer(int port, File dir, String key, File apk, int appVersion) throws IOException {
        this.dir = dir;
        this.key = key == null || key.isEmpty() ? null : key;
        this.apk = apk;
        this.appVersion = appVersion;
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. key, apk may be null. */
    public static StubServer start(int port, File dir, String key, File apk, int appVersion) throws IOException {
        return new StubServer(port, dir, key, apk, appVersion);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        worker.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080, version = 0;
        File dir = null, apk = null;
        String key = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = new File(args[i + 1]);
                case "--key" -> key = args[i + 1];
                case "--apk" -> apk = new File(args[i + 1]);
                case "--app-version" -> version = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (dir == null) dir = Files.createTempDirectory("stubserver").toFile();
        StubServer s = start(port, dir, key, apk, version);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + " (dir " + dir + ")");
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            // The review page is opened from its link alone, on a computer that has no key.
            boolean review = m.equals("GET") && p.length == 2 && p[0].equals("review");
            if (key != null && !review && !key.equals(ex.getRequestHeaders().getFirst("X-Key"))) {
                // The body is read first, so a client still sending photos gets the 401, not a reset.
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                send(ex, 401, "text/plain", "bad key");
                return;
            }
            if (m.equals("POST") && p.length == 1 && p[0].equals("jobs")) createJob(ex);
            else if (m.equals("GET") && p.length == 2 && p[0].equals("jobs")) status(ex, p[1]);
            else if (m.equals("GET") && p.length == 4 && p[0].equals("jobs") && p[2].equals("files")) file(ex, p[1], p[3]);
            else if (m.equals("POST") && p.length == 3 && p[0].equals("jobs") && p[2].equals("edits")) edits(ex, p[1]);
            else if (review) review(ex, p[1]);
            else if (m.equals("GET") && p.length == 2 && p[0].equals("app") && p[1].equals("latest")) latest(ex);
            else if (m.equals("GET") && p.length == 2 && p[0].equals("app") && p[1].equals("apk")) apkFile(ex);
            else send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void createJob(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (b == null || !b.find()) { send(ex, 400, "text/plain", "multipart/form-data expected"); return; }
        List<Part> parts = parseMultipart(ex.getRequestBody().readAllBytes(), b.group(1));
        Part job = parts.stream().filter(x -> x.name.equals("job")).findFirst().orElse(null);
        List<Part> photos = parts.stream().filter(x -> x.name.equals("photo")).toList();
        if (job == null || photos.isEmpty()) { send(ex, 400, "text/plain", "parts job and photo expected"); return; }
        String id = "j" + Long.toString(System.currentTimeMillis(), 36) + counter.incrementAndGet();
        File d = new File(dir, id);
        d.mkdirs();
        Files.write(new File(d, "job.json").toPath(), job.data);
        for (int i = 0; i < photos.size(); i++) Files.write(new File(d, "photo_" + i + ".jpg").toPath(), photos.get(i).data);
        // The phone's own result (uploadOffline) is kept apart, so the server's result.json can't clash with it.
        for (Part x : parts) if (x.name.equals("result")) Files.write(new File(d, "phone_result.json").toPath(), x.data);
        jobs.put(id, new String[] {"queued", "в очереди", ""});
        worker.submit(() -> recognise(id, d));
        send(ex, 200, "application/json", "{\"id\":" + q(id) + "}");
    }

    private void status(HttpExchange ex, String id) throws IOException {
        String[] s = jobs.get(id);
        if (s == null) { send(ex, 404, "text/plain", "no such job"); return; }
        send(ex, 200, "application/json", "{\"status\":" + q(s[0]) + ",\"stage\":" + q(s[1]) + ",\"error\":" + q(s[2]) + "}");
    }

    private void file(HttpExchange ex, String id, String name) throws IOException {
        File f = new File(new File(dir, id), name);
        if (!jobs.containsKey(id) || !FILES.contains(name) || !f.isFile()) { send(ex, 404, "text/plain", "no such file"); return; }
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : "application/json";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private void edits(HttpExchange ex, String id) throws IOException {
        if (!jobs.containsKey(id)) { send(ex, 404, "text/plain", "no such job"); return; }
        // Replaced whole, so /review never reads a half-written file.
        File tmp = new File(new File(dir, id), "edits.json.tmp");
        Files.write(tmp.toPath(), ex.getRequestBody().readAllBytes());
        Files.move(tmp.toPath(), new File(new File(dir, id), "edits.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        send(ex, 200, "application/json", "{}");
    }

    private void review(HttpExchange ex, String id) throws IOException {
        if (!jobs.containsKey(id)) { send(ex, 404, "text/plain", "no such job"); return; }
        File f = new File(new File(dir, id), "edits.json");
        String body = f.isFile()
            ? "<pre>" + html(Files.readString(f.toPath(), StandardCharsets.UTF_8)) + "</pre>"
            : "<p>Правки ещё не присылались.</p>";
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Разметка "
            + html(id) + "</title></head><body><h1>Карта " + html(id) + "</h1>" + body + "</body></html>");
    }

    private void latest(HttpExchange ex) throws IOException {
        if (apk == null || appVersion <= 0) { send(ex, 404, "text/plain", "no release"); return; }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        send(ex, 200, "application/json", "{\"versionCode\":" + appVersion + ",\"versionName\":" + q("0." + appVersion)
            + ",\"notes\":" + q("Тестовая сборка с подставного сервера") + ",\"url\":" + q("http://" + host + "/app/apk")
            + ",\"size\":" + apk.length() + "}");
    }

    private void apkFile(HttpExchange ex) throws IOException {
        if (apk == null || !apk.isFile()) { send(ex, 404, "text/plain", "no apk"); return; }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    // ---- plain recognition ----

    private void recognise(String id, File d) {
        jobs.put(id, new String[] {"running", "распознавание", ""});
        try {
            BufferedImage src = ImageIO.read(new File(d, "photo_0.jpg"));
            if (src == null) throw new IOException("не удалось прочитать снимок");
            int long0 = Math.max(src.getWidth(), src.getHeight());
            double k = Math.min(1.0, 3600.0 / long0);
            int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
            BufferedImage base = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = base.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ImageIO.write(base, "jpg", new File(d, "base.jpg"));

            int cw = (w + 3) / 4, ch = (h + 3) / 4;
            BufferedImage codes = new BufferedImage(cw, ch, BufferedImage.TYPE_BYTE_GRAY);
            int[] row = new int[w];
            long[] sum = new long[cw * 3];
            int[] n = new int[cw];
            for (int cy = 0; cy < ch; cy++) {
                java.util.Arrays.fill(sum, 0);
                java.util.Arrays.fill(n, 0);
                for (int y = cy * 4; y < Math.min(h, cy * 4 + 4); y++) {
                    base.getRGB(0, y, w, 1, row, 0, w);
                    for (int x = 0; x < w; x++) {
                        int c = x / 4, v = row[x];
                        sum[c * 3] += v >> 16 & 0xFF; sum[c * 3 + 1] += v >> 8 & 0xFF; sum[c * 3 + 2] += v & 0xFF; n[c]++;
                    }
                }
                for (int cx = 0; cx < cw; cx++) {
                    int code = classify((int) (sum[cx * 3] / n[cx]), (int) (sum[cx * 3 + 1] / n[cx]), (int) (sum[cx * 3 + 2] / n[cx]));
                    codes.getRaster().setSample(cx, cy, 0, code);
                }
            }
            ImageIO.write(codes, "png", new File(d, "codes.png"));

            String json = "{\"base\":{\"file\":\"base.jpg\",\"w\":" + w + ",\"h\":" + h + "},"
                + "\"codes\":{\"file\":\"codes.png\",\"w\":" + cw + ",\"h\":" + ch + ",\"cell_base_px\":4},"
                + "\"base_px_per_mm\":" + (Math.max(w, h) / 420.0) + ",\"scale\":null,\"ordered\":true,"
                + "\"start\":null,\"controls\":[]}";
            // Written last and renamed into place, so result.json appears only when the job is complete.
            File tmp = new File(d, "result.json.tmp");
            Files.writeString(tmp.toPath(), json, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), new File(d, "result.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            jobs.put(id, new String[] {"done", "готово", ""});
        } catch (Exception e) {
            jobs.put(id, new String[] {"error", "ошибка", e.getMessage() == null ? e.toString() : e.getMessage()});
        }
    }

    /**
     * Terrain code of a cell's mean colour, tried in this order:
     * very dark (max < 70) -> 14 fence; light (min > 200) -> 4 forest (white);
     * blue (b > r + 30, b > g + 10) -> 1 water; yellow/orange (r > 170, g > 100, b < 120, r >= g) -> 3 open;
     * green (g > r + 15, g > b + 15) -> 5 light (g > 190) / 6 mid (g > 130) / 7 dark; anything else -> 15 unknown.
     */
    static int classify(int r, int g, int b) {
        if (Math.max(r, Math.max(g, b)) < 70) return 14;
        if (Math.min(r, Math.min(g, b)) > 200) return 4;
        if (b > r + 30 && b > g + 10) return 1;
        if (r > 170 && g > 100 && b < 120 && r >= g) return 3;
        if (g > r + 15 && g > b + 15) return g > 190 ? 5 : g > 130 ? 6 : 7;
        return 15;
    }

    // ---- helpers ----

    private record Part(String name, byte[] data) {}

    /** Splits a multipart/form-data body into its parts (name, bytes). */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r'; all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(all, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
            int next = indexOf(all, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            byte[] data = java.util.Arrays.copyOfRange(all, headEnd + 4, next);
            if (nm.find()) parts.add(new Part(nm.group(1), data));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] s, int from) {
        outer:
        for (int i = from; i <= a.length - s.length; i++) {
            for (int j = 0; j < s.length; j++) if (a[i + j] != s[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** JSON string literal. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
