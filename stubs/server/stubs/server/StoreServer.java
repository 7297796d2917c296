// Stand-in for the e-book store's servers (DRM server, delivery server, store/bookshelf API,
// S3, thumbnail host), for testing the Bookshelf app (jp.norvemex.sysalor). This is NOT the
// real store: it answers the calls described in shared/notes/protocol.md from the plain-text
// data files of a data folder (see stubs/data/README.md), all on one port of 127.0.0.1.
//
//   POST /ebookdrm/AppLaunch/              shop_id, device_type
//   POST /api/{shop}/Authenticate/         userid (shops 1, 3) or mailaddress (0, 2), password
//   POST /ebookdrm/UserKeyAcquisition/     shop_id, user_id (= DrmServerId)
//   POST /api/{shop}/Bookshelf/            shopid, device, bookshelfmode, sort_type, sort_dir,
//                                          searchstring, hits, start; Cookie sid=..;PHPSESSID=..;
//   POST /ebookdrm/ContentKeyAcquisition/  shop_id, user_id, contents_id, device_type, contents_type
//   GET  /GetDistributionInformation/      ?id=&type=&shop_id=&user_id=&client_type=
//   GET  /thumbs/<goodsid>.png             cover image
//   GET|HEAD /<bucket>/<key>               S3 GetObject, path style (or Host: <bucket>.anything)
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.StoreData.Book;
import stubs.server.StoreData.User;

public final class StoreServer {
    private static final Pattern API = Pattern.compile("/api/([0-3])/(Authenticate|Bookshelf)/?");
    private static final String XML = "text/xml; charset=UTF-8";

    private final StoreData data;
    private final HttpServer http;
    private final ExecutorService pool;
    /** SessionId -> user, for sessions made by Authenticate (the fixed ones are in the data). */
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final boolean verbose = Boolean.getBoolean("stubs.server.verbose");

    private StoreServer(StoreData data, HttpServer http, ExecutorService pool) {
        this.data = data;
        this.http = http;
        this.pool = pool;
    }

    /** Loads the data folder and starts serving on 127.0.0.1:port (0 = a free port). */
    public static StoreServer start(int port, File dataDir) throws IOException {
        StoreData data = StoreData.load(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stub");
            t.setDaemon(true);
            return t;
        });
        StoreServer server = new StoreServer(data, http, pool);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:PORT", without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: [port (default 0 = free port)] [data folder (default stubs/data)]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        System.setProperty("stubs.server.verbose", System.getProperty("stubs.server.verbose", "true"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StoreServer server = start(port, dir);
        System.out.println("Store stand-in listening on " + server.getBaseUrl() + " (data: " + dir.getAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain; charset=UTF-8", ("stub error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
        if (verbose) {
            System.err.println("[store-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    private int route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String bucket = data.props.getProperty("s3_bucket");
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith(bucket + ".")) { // S3 virtual-hosted style
            return s3(ex, path.substring(1));
        }
        if (path.startsWith("/" + bucket + "/")) { // S3 path style
            return s3(ex, path.substring(bucket.length() + 2));
        }
        if (path.startsWith("/thumbs/") && path.endsWith(".png")) {
            Book b = data.books.get(path.substring("/thumbs/".length(), path.length() - ".png".length()));
            return b == null ? notFound(ex, path) : send(ex, 200, "image/png", Files.readAllBytes(b.cover.toPath()));
        }
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Map<String, String> q = params(ex);
        Matcher api = API.matcher(path);
        String xml;
        if (p.equalsIgnoreCase("/ebookdrm/AppLaunch")) {
            xml = appLaunch(q);
        } else if (p.equalsIgnoreCase("/ebookdrm/UserKeyAcquisition")) {
            xml = userKey(q);
        } else if (p.equalsIgnoreCase("/ebookdrm/ContentKeyAcquisition")) {
            xml = contentKey(q);
        } else if (p.equalsIgnoreCase("/GetDistributionInformation")) {
            xml = distribution(q);
        } else if (api.matches() && api.group(2).equals("Authenticate")) {
            xml = authenticate(api.group(1), q);
        } else if (api.matches()) {
            xml = bookshelf(api.group(1), q, sessionUser(ex), thumbBase(ex));
        } else {
            return notFound(ex, path);
        }
        return send(ex, 200, XML, xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- A. AppLaunch

    private String appLaunch(Map<String, String> q) {
        Xml x = new Xml().open("AppLaunch");
        if (!q.getOrDefault("shop_id", "").matches("[0-3]")) {
            return x.el("ResponseStatus", 1).el("ErrorCode", "E0101").el("AppVersion", appVersion()).close("AppLaunch").toString();
        }
        return x.el("ResponseStatus", 0).el("ErrorCode", "").el("AppVersion", appVersion()).close("AppLaunch").toString();
    }

    private String appVersion() {
        return data.props.getProperty("app_version", "1.0.0");
    }

    // ---------------------------------------------------------------- B. Authenticate

    private String authenticate(String shop, Map<String, String> q) {
        boolean byUserId = shop.equals("1") || shop.equals("3");
        String login = q.getOrDefault(byUserId ? "userid" : "mailaddress", "");
        String password = q.getOrDefault("password", "");
        for (User u : data.users) {
            boolean idMatches = byUserId ? u.loginId.equals(login) : u.mail.equalsIgnoreCase(login);
            if (u.shop.equals(shop) && idMatches && u.password.equals(password)) {
                String session = newSessionId();
                sessions.put(session, u);
                return new Xml().open("Result").el("Status", 0).el("DrmServerId", u.drmServerId)
                        .el("UrlSchemaId", u.urlSchemaId).el("SessionId", session).close("Result").toString();
            }
        }
        return new Xml().open("Result").el("Status", 1).el("ErrorCode", "E0002").close("Result").toString();
    }

    private String newSessionId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) {
            s.append(String.format("%02x", v));
        }
        return s.toString();
    }

    /** The user of the sid / PHPSESSID cookie, or null. */
    private User sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && (kv[0].equals("sid") || kv[0].equals("PHPSESSID"))) {
                    User u = userOfSession(kv[1].trim());
                    if (u != null) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    private User userOfSession(String session) {
        User u = sessions.get(session);
        if (u != null) {
            return u;
        }
        for (User fixed : data.users) {
            if (!fixed.fixedSession.isEmpty() && fixed.fixedSession.equals(session)) {
                return fixed;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- C. UserKeyAcquisition

    private String userKey(Map<String, String> q) {
        User u = data.userByDrmId(q.getOrDefault("user_id", ""));
        Xml x = new Xml().open("UserKeyAcquisition");
        if (u == null) {
            return x.el("ResponseStatus", 1).el("ErrorCode", "E0200").close("UserKeyAcquisition").toString();
        }
        // success: ResponseStatus 0, no ErrorCode element
        return x.el("ResponseStatus", 0)
                .el("UserKey", Crypto.wrap(Crypto.COMMON_KEY, Crypto.COMMON_IV, u.key))
                .el("UserIV", Crypto.wrap(Crypto.COMMON_KEY, Crypto.COMMON_IV, u.iv))
                .close("UserKeyAcquisition").toString();
    }

    // ---------------------------------------------------------------- D. Bookshelf

    /** One line of a bookshelf: a book with this user's purchase date and order id. */
    private static final class Entry {
        final Book book;
        final String purchaseDate, orderId;

        Entry(Book book, String purchaseDate, String orderId) {
            this.book = book;
            this.purchaseDate = purchaseDate;
            this.orderId = orderId;
        }
    }

    private String bookshelf(String shop, Map<String, String> q, User user, String thumbBase) throws IOException {
        boolean recommend = "1".equals(q.get("bookshelfmode"));
        if (!recommend && user == null) { // unknown or missing session: the app goes back to login
            return new Xml().open("result").el("status", 1).el("errorcode", "E0100").close("result").toString();
        }
        List<Entry> all = new ArrayList<>();
        if (recommend) {
            for (Book b : data.books.values()) {
                if (b.recommended) {
                    all.add(new Entry(b, b.purchaseDate, ""));
                }
            }
        } else {
            for (Map.Entry<String, String> owned : user.owned.entrySet()) {
                all.add(new Entry(data.books.get(owned.getKey()), owned.getValue(),
                        "O-" + user.drmServerId + "-" + owned.getKey()));
            }
        }
        String search = q.getOrDefault("searchstring", "").trim().toLowerCase(Locale.ROOT);
        List<Entry> found = new ArrayList<>();
        for (Entry e : all) {
            Book b = e.book;
            String text = (b.title + "\n" + b.titleKana + "\n" + b.author + "\n" + b.authorKana).toLowerCase(Locale.ROOT);
            if (search.isEmpty() || text.contains(search)) {
                found.add(e);
            }
        }
        found.sort(order(intParam(q, "sort_type", 3), intParam(q, "sort_dir", 2)));

        int start = Math.max(1, intParam(q, "start", 1));
        int hits = intParam(q, "hits", 0);
        int from = Math.min(start - 1, found.size());
        int to = hits > 0 ? Math.min(found.size(), from + hits) : found.size();
        List<Entry> page = found.subList(from, to);
        String device = q.getOrDefault("device", "");
        if (!device.matches("\\d+")) {
            device = "1";
        }
        String store = data.props.getProperty("store_url", "http://bookstore.example/goods/");

        Xml x = new Xml().open("result")
                .el("shopid", q.getOrDefault("shopid", shop))
                .el("api-version", data.props.getProperty("api_version", "1.0"))
                .el("Results", page.size())
                .el("totalResults", found.size())
                .el("startIndex", start)
                .el("totalBooks", all.size())
                .el("device", device)
                .el("searchstring", q.getOrDefault("searchstring", ""))
                .el("status", 0)
                .open("shopmessage")
                .el("massagetext", data.props.getProperty("shop_message", ""))
                .el("url", data.props.getProperty("shop_message_url", ""))
                .close("shopmessage");
        for (Entry e : page) {
            Book b = e.book;
            int[] size = pngSize(Files.readAllBytes(b.cover.toPath()));
            Book next = nextVolume(b);
            x.open("bookshelfItem")
                    .el("goodsid", b.id).el("packagetype", b.packageType).el("packageId", b.id)
                    .el("title", b.title).el("titlekana", b.titleKana)
                    .el("vol", b.vol).el("volNum", b.volNum).el("voltitle", "").el("voltitlekana", "")
                    .el("size", b.size).el("version", b.version)
                    .el("url", store + b.id).el("device", device).el("agelimit", b.ageLimit)
                    .el("updated", b.purchaseDate)
                    .open("image").el("url", thumbBase + "/thumbs/" + b.id + ".png")
                    .el("sizeheight", size[1]).el("sizewidth", size[0]).close("image")
                    .open("author").el("name", b.author).el("kana", b.authorKana).close("author")
                    .open("nextgoodsinfo").el("nextgoodsurl", next == null ? "" : store + next.id)
                    .el("nextgoodsid", next == null ? "" : next.id).close("nextgoodsinfo")
                    .el("orderid", e.orderId).el("purchasedate", e.purchaseDate)
                    .el("dlavalable", 1).el("endon", "")
                    .close("bookshelfItem");
        }
        return x.close("result").toString();
    }

    /** sort_type 1 title, 2 author, anything else purchase date; sort_dir 1 ascending, else descending. */
    private static Comparator<Entry> order(int sortType, int sortDir) {
        Comparator<Entry> byTitle = Comparator.comparing((Entry e) -> e.book.title, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(e -> e.book.volNum);
        Comparator<Entry> c;
        if (sortType == 1) {
            c = byTitle;
        } else if (sortType == 2) {
            c = Comparator.comparing((Entry e) -> e.book.author, String.CASE_INSENSITIVE_ORDER).thenComparing(byTitle);
        } else {
            c = Comparator.comparing((Entry e) -> e.purchaseDate).thenComparing(byTitle);
        }
        c = c.thenComparing(e -> e.book.id);
        return sortDir == 1 ? c : c.reversed();
    }

    /** The next volume of the same title in the catalogue, or null. */
    private Book nextVolume(Book b) {
        for (Book o : data.books.values()) {
            if (o.title.equals(b.title) && o.volNum == b.volNum + 1) {
                return o;
            }
        }
        return null;
    }

    /** {width, height} from a PNG's IHDR chunk, or {0, 0}. */
    private static int[] pngSize(byte[] png) {
        if (png.length < 24 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            return new int[] {0, 0};
        }
        return new int[] {readInt(png, 16), readInt(png, 20)};
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** Thumbnails are served from the host the client used to reach us (e.g. 10.0.2.2 from an emulator). */
    private String thumbBase(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? getBaseUrl() : "http://" + host;
    }

    // ---------------------------------------------------------------- E. ContentKeyAcquisition

    private String contentKey(Map<String, String> q) {
        Book b = data.books.get(q.getOrDefault("contents_id", ""));
        User u = data.userByDrmId(q.getOrDefault("user_id", ""));
        Xml x = new Xml().open("ContentKeyAcquisition");
        String error = b == null ? "E0301" : !mayRead(u, b) ? (u == null ? "E0200" : "E0300") : null;
        if (error != null) {
            return x.el("ResponseStatus", 1).el("ErrorCode", error).close("ContentKeyAcquisition").toString();
        }
        // wrapped under the user's key; a free or recommended book (which the app opens without
        // handing the viewer a user key) under the common key instead (an assumption)
        byte[] wrapKey = b.isFree() || u == null ? Crypto.COMMON_KEY : u.key;
        byte[] wrapIv = b.isFree() || u == null ? Crypto.COMMON_IV : u.iv;
        return x.el("ResponseStatus", 0)
                .el("ContentsKey", Crypto.wrap(wrapKey, wrapIv, b.key))
                .el("ContentsIV", Crypto.wrap(wrapKey, wrapIv, b.iv))
                .close("ContentKeyAcquisition").toString();
    }

    /** Owners may read a book; anyone may read free (packagetype 1) or recommended (4) books. */
    private static boolean mayRead(User u, Book b) {
        return b.isFree() || (u != null && u.owned.containsKey(b.id));
    }

    // ---------------------------------------------------------------- F. GetDistributionInformation

    private String distribution(Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        Book b = data.books.get(id);
        User u = data.userByDrmId(q.getOrDefault("user_id", ""));
        Xml x = new Xml().open("result")
                .el("api-version", data.props.getProperty("api_version", "1.0"))
                .el("id", id);
        if (b == null || !mayRead(u, b)) {
            // an (empty) spine all the same: without one the app would hit a null page list
            return x.el("response-status", 1)
                    .empty("response-error-detail", "source", "delivery", "code", b == null ? "E0401" : "E0402")
                    .empty("spine", "page-progression-direction", "rtl", "dummy", "false")
                    .close("result").toString();
        }
        x.el("response-status", 0)
                .el("version", b.version)
                .el("is-sample", b.packageType == 1)
                .el("download-s3-bucket", data.props.getProperty("s3_bucket"))
                .el("book-file-path", BookFiles.epubKey(b))
                .el("opf-path", BookFiles.OPF_PATH)
                .el("title", b.title)
                .el("author", b.author)
                .el("publisher", b.publisher)
                // the viewer (RMCpubContentsInfo.parseMetadata) reads title and author from these metas
                .open("metadata")
                .el("meta", b.title, "refines", "title")
                .el("meta", b.author, "refines", "creater")
                .el("meta", b.publisher, "refines", "publisher")
                .close("metadata")
                .empty("cover", "href", BookFiles.pageHref(1), "media-type", "image/png");
        if (!b.toc.isEmpty()) {
            x.open("logical_toc");
            for (Map.Entry<String, String> index : b.toc.entrySet()) {
                x.open("Index").el("Title", index.getValue()).el("StartPage", index.getKey()).close("Index");
            }
            x.close("logical_toc");
        }
        x.open("spine", "page-progression-direction", "rtl", "dummy", "false"); // before any pageitems
        for (int n = 1; n <= b.pages.size(); n++) {
            x.open("pageitems", "page-id", "page" + n, "page-spread", n % 2 == 1 ? "left" : "right", "dummy", "false")
                    .empty("resource", "key", BookFiles.pageKey(b, n), "media-type", "image/png")
                    .close("pageitems");
        }
        return x.close("spine").close("result").toString();
    }

    // ---------------------------------------------------------------- S. S3 GetObject

    private int s3(HttpExchange ex, String key) throws IOException {
        // Any Range header is ignored here and the whole object comes back with status 200, unlike
        // S3 GetObject, which answers a satisfiable byte range with 206 and only that range.
        byte[] body = BookFiles.s3Object(data, key);
        if (body == null) {
            return notFound(ex, key);
        }
        // no ETag: the SDK then skips its MD5 check
        return send(ex, 200, key.endsWith(".epub") ? "application/epub+zip" : "application/octet-stream", body);
    }

    private int notFound(HttpExchange ex, String what) throws IOException {
        String xml = new Xml().open("Error").el("Code", "NoSuchKey").el("Message", "The specified key does not exist.")
                .el("Key", what).el("RequestId", "store-stub").close("Error").toString();
        return send(ex, 404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        return status;
    }

    /** Query parameters plus, for a form POST, the body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), map);
        }
        return map;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.getOrDefault(name, "").trim();
        return v.matches("-?\\d{1,9}") ? Integer.parseInt(v) : def;
    }
}
