// Stand-in for the e-book store's servers (DRM server, delivery server, store/bookshelf API,
// S3, thumbnail host), for testing the Bookshelf app. This is NOT the real store.
//
// The store's data, read from the plain-text files of the data folder (see stubs/data/README.md):
// store.properties, users.tsv, catalogue.tsv, ownership.tsv, keys.tsv, pages/<goodsid>/p<N>.png
// and optional covers/<goodsid>.png.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StoreData {

    static final class User {
        String loginId, mail, password, shop, drmServerId, urlSchemaId, fixedSession;
        byte[] key, iv;
        /** goodsid -> purchase date of this user's copy, in purchase order of the file. */
        final Map<String, String> owned = new LinkedHashMap<>();
    }

    static final class Book {
        String id, title, titleKana, vol, author, authorKana, publisher, version, purchaseDate;
        /** Table of contents: page -> title, in catalogue order (empty if none). */
        final Map<String, String> toc = new LinkedHashMap<>();
        int packageType, volNum, ageLimit, size;
        boolean recommended;
        byte[] key, iv;
        /** Page image files, page 1 first. */
        final List<File> pages = new ArrayList<>();
        /** Cover image (covers/<id>.png, else page 1). */
        File cover;

        /** Free/sample or recommended books: anyone may get their content key. */
        boolean isFree() {
            return packageType == 1 || packageType == 4;
        }
    }

    final Properties props = new Properties();
    final List<User> users = new ArrayList<>();
    final Map<String, Book> books = new LinkedHashMap<>();

    static StoreData load(File dir) throws IOException {
        StoreData d = new StoreData();
        try (Reader r = Files.newBufferedReader(new File(dir, "store.properties").toPath(), StandardCharsets.UTF_8)) {
            d.props.load(r);
        }
        for (Map<String, String> row : readTsv(new File(dir, "users.tsv"))) {
            User u = new User();
            u.loginId = row.get("login_id");
            u.mail = row.get("mail");
            u.password = row.get("password");
            u.shop = row.get("shop");
            u.drmServerId = row.get("drm_server_id");
            u.urlSchemaId = row.get("url_schema_id");
            u.fixedSession = row.get("fixed_session");
            u.key = key16(row.get("user_key_hex"), "user key of " + u.loginId);
            u.iv = key16(row.get("user_iv_hex"), "user IV of " + u.loginId);
            d.users.add(u);
        }
        for (Map<String, String> row : readTsv(new File(dir, "catalogue.tsv"))) {
            Book b = new Book();
            b.id = row.get("goodsid");
            b.packageType = num(row.get("packagetype"));
            b.title = row.get("title");
            b.titleKana = row.get("titlekana");
            b.vol = row.get("vol");
            b.volNum = num(row.get("volnum"));
            b.author = row.get("author");
            b.authorKana = row.get("authorkana");
            b.publisher = row.get("publisher");
            b.version = row.get("version");
            if (!b.version.matches("\\d+\\.\\d+\\.\\d+")) {
                throw new IllegalStateException("version of " + b.id + " must be a.b.c: " + b.version);
            }
            b.ageLimit = num(row.get("agelimit"));
            b.size = num(row.get("size"));
            b.purchaseDate = row.get("purchasedate");
            b.recommended = "1".equals(row.get("recommended"));
            for (String entry : row.getOrDefault("toc", "").split(";")) {
                String[] pageTitle = entry.split(":", 2);
                if (pageTitle.length == 2) {
                    b.toc.put(pageTitle[0].trim(), pageTitle[1].trim());
                }
            }
            b.pages.addAll(pageFiles(new File(dir, "pages/" + b.id)));
            if (b.pages.isEmpty()) {
                throw new IllegalStateException("no pages/" + b.id + "/p<N>.png for " + b.id);
            }
            File cover = new File(dir, "covers/" + b.id + ".png");
            b.cover = cover.isFile() ? cover : b.pages.get(0);
            d.books.put(b.id, b);
        }
        for (Map<String, String> row : readTsv(new File(dir, "keys.tsv"))) {
            Book b = d.book(row.get("goodsid"), "keys.tsv");
            b.key = key16(row.get("content_key_hex"), "content key of " + b.id);
            b.iv = key16(row.get("content_iv_hex"), "content IV of " + b.id);
        }
        for (Book b : d.books.values()) {
            if (b.key == null) {
                throw new IllegalStateException("no content key in keys.tsv for " + b.id);
            }
        }
        for (Map<String, String> row : readTsv(new File(dir, "ownership.tsv"))) {
            User u = d.userByLogin(row.get("login_id"));
            if (u == null) {
                throw new IllegalStateException("ownership.tsv: unknown user " + row.get("login_id"));
            }
            Book b = d.book(row.get("goodsid"), "ownership.tsv");
            String date = row.get("purchasedate");
            u.owned.put(b.id, date == null || date.isEmpty() ? b.purchaseDate : date);
        }
        return d;
    }

    User userByLogin(String loginId) {
        for (User u : users) {
            if (u.loginId.equals(loginId)) {
                return u;
            }
        }
        return null;
    }

    User userByDrmId(String drmServerId) {
        for (User u : users) {
            if (u.drmServerId.equals(drmServerId)) {
                return u;
            }
        }
        return null;
    }

    private Book book(String id, String where) {
        Book b = books.get(id);
        if (b == null) {
            throw new IllegalStateException(where + ": unknown goodsid " + id);
        }
        return b;
    }

    /** pages/<id>/p1.png, p2.png, ... sorted by number. */
    private static List<File> pageFiles(File dir) {
        TreeMap<Integer, File> byNumber = new TreeMap<>();
        Pattern p = Pattern.compile("p(\\d+)\\.png");
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = p.matcher(f.getName());
            if (m.matches()) {
                byNumber.put(Integer.parseInt(m.group(1)), f);
            }
        }
        return new ArrayList<>(byNumber.values());
    }

    /**
     * Reads a tab-separated file: '#' lines and blank lines are skipped, the first other line
     * names the columns, and "-" stands for an empty value.
     */
    static List<Map<String, String>> readTsv(File f) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> header = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            List<String> cells = Arrays.asList(line.split("\t", -1));
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.size(); i++) {
                String v = i < cells.size() ? cells.get(i).trim() : "";
                row.put(header.get(i).trim(), v.equals("-") ? "" : v);
            }
            rows.add(row);
        }
        return header == null ? Collections.emptyList() : rows;
    }

    private static int num(String s) {
        if (s == null || !s.matches("\\d+")) {
            throw new IllegalStateException("not a number: " + s);
        }
        return Integer.parseInt(s);
    }

    private static byte[] key16(String hex, String what) {
        if (hex == null || !hex.matches("[0-9a-fA-F]{32}")) {
            throw new IllegalStateException(what + " must be 32 hex digits: " + hex);
        }
        return Crypto.hex(hex);
    }
}
