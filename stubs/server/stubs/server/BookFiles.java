// Stand-in for the e-book store's servers (DRM server, delivery server, store/bookshelf API,
// S3, thumbnail host), for testing the Bookshelf app. This is NOT the real store.
//
// The files a book is delivered as, made on the fly from the data folder:
//   S3 key  <goodsid>/<version>/<goodsid>.epub   the base EPUB (no page images in it)
//   S3 key  <goodsid>/<version>/images/p<N>.png  page N, AES-CBC(contentKey, contentIV, rawDeflate(png))
// The app saves page key K as K minus its first two '/' segments (DownloadInfo.setKey), i.e.
// images/p<N>.png, and DownloadService.makeEpub adds it to the EPUB under parent(opf-path)/images/,
// i.e. OEBPS/images/p<N>.png, which is what the OPF, the XHTML pages and META-INF/encryption.xml
// of the base EPUB refer to. The viewer's RMCpub path (RMCpubContentsInfo) strips
// "<id>/<version>/" from the key, which gives the same images/p<N>.png.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BookFiles {
    static final String OPF_PATH = "OEBPS/content.opf";
    /** A fixed time for the zip entries, so that the same book always gives the same bytes. */
    private static final long ENTRY_TIME = 1388534400000L; // 2014-01-01T00:00:00Z

    private BookFiles() {
    }

    static String epubKey(StoreData.Book b) {
        return b.id + "/" + b.version + "/" + b.id + ".epub";
    }

    /** Page n (1-based) as the path relative to the OPF folder, e.g. images/p1.png. */
    static String pageHref(int n) {
        return "images/p" + n + ".png";
    }

    static String pageKey(StoreData.Book b, int n) {
        return b.id + "/" + b.version + "/" + pageHref(n);
    }

    /** The S3 object for bucket-relative key, or null if there is none. */
    static byte[] s3Object(StoreData data, String key) throws IOException {
        String[] parts = key.split("/", 3);
        if (parts.length < 3) {
            return null;
        }
        StoreData.Book b = data.books.get(parts[0]);
        if (b == null || !b.version.equals(parts[1])) {
            return null;
        }
        if (key.equals(epubKey(b))) {
            return epub(b);
        }
        for (int n = 1; n <= b.pages.size(); n++) {
            if (key.equals(pageKey(b, n))) {
                return Crypto.encryptPage(b.key, b.iv, Files.readAllBytes(b.pages.get(n - 1).toPath()));
            }
        }
        return null;
    }

    /** The base EPUB: mimetype, container.xml, encryption.xml, the OPF and one XHTML per page. */
    static byte[] epub(StoreData.Book b) throws IOException {
        int pages = b.pages.size();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder encryption = new StringBuilder();
        for (int n = 1; n <= pages; n++) {
            manifest.append("    <item id=\"page").append(n).append("\" href=\"page").append(n)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
            manifest.append("    <item id=\"img").append(n).append("\" href=\"").append(pageHref(n))
                    .append("\" media-type=\"image/png\"/>\n");
            spine.append("    <itemref idref=\"page").append(n).append("\"/>\n");
            // default namespaces rather than prefixes: YPubContentInfo matches local names
            encryption.append("  <EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">\n")
                    .append("    <EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>\n")
                    .append("    <KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><KeyName>1</KeyName></KeyInfo>\n")
                    .append("    <CipherData><CipherReference URI=\"").append(zipPath(pageHref(n)))
                    .append("\"/></CipherData>\n")
                    .append("  </EncryptedData>\n");
        }
        String container = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "  <rootfiles>\n"
                + "    <rootfile full-path=\"" + OPF_PATH + "\" media-type=\"application/oebps-package+xml\"/>\n"
                + "  </rootfiles>\n"
                + "</container>\n";
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">\n"
                + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "    <dc:identifier id=\"bookid\">urn:stub-store:" + Xml.esc(b.id) + "</dc:identifier>\n"
                + "    <dc:title>" + Xml.esc(b.title) + "</dc:title>\n"
                + "    <dc:creator>" + Xml.esc(b.author) + "</dc:creator>\n"
                + "    <dc:publisher>" + Xml.esc(b.publisher) + "</dc:publisher>\n"
                + "    <dc:language>ja</dc:language>\n"
                + "    <meta property=\"dcterms:modified\">2014-01-01T00:00:00Z</meta>\n"
                // the viewer (RMCpubContentsInfo.parseMetadata) reads title and author from refines="title" / "creater"
                + "    <meta refines=\"title\">" + Xml.esc(b.title) + "</meta>\n"
                + "    <meta refines=\"creater\">" + Xml.esc(b.author) + "</meta>\n"
                + "    <meta name=\"rmcpub:one-image-per-page\" content=\"yes\"/>\n"
                + "  </metadata>\n"
                + "  <manifest>\n" + manifest + "  </manifest>\n"
                + "  <spine page-progression-direction=\"rtl\">\n" + spine + "  </spine>\n"
                + "</package>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", container);
            put(zip, "META-INF/encryption.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + encryption + "</encryption>\n");
            put(zip, OPF_PATH, opf);
            for (int n = 1; n <= pages; n++) {
                put(zip, zipPath("page" + n + ".xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                        + "<head><title>" + Xml.esc(b.title) + " p" + n + "</title></head>\n"
                        + "<body><div><img src=\"" + pageHref(n) + "\" alt=\"page " + n + "\"/></div></body>\n"
                        + "</html>\n");
            }
        }
        return bytes.toByteArray();
    }

    /** Path inside the zip of a file given relative to the OPF folder. */
    static String zipPath(String hrefFromOpf) {
        int slash = OPF_PATH.lastIndexOf('/');
        return slash < 0 ? hrefFromOpf : OPF_PATH.substring(0, slash + 1) + hrefFromOpf;
    }

    /** Adds an uncompressed (STORED) entry; sizes and CRC up front, so there are no data descriptors. */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        e.setCrc(crc.getValue());
        e.setTime(ENTRY_TIME);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }
}
