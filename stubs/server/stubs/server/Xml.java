// Stand-in for the e-book store's servers (DRM server, delivery server, store/bookshelf API,
// S3, thumbnail host), for testing the Bookshelf app. This is NOT the real store.
//
// A tiny XML writer for the answers. Text goes between tags with no whitespace, because the
// app reads numbers with Integer.parseInt(nextText()).
package stubs.server;

final class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    private int depth;

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Opens an element; attrs are name, value pairs. */
    Xml open(String name, String... attrs) {
        indent().append('<').append(name).append(attributes(attrs)).append(">\n");
        depth++;
        return this;
    }

    Xml close(String name) {
        depth--;
        indent().append("</").append(name).append(">\n");
        return this;
    }

    /** An element with text: <name a="v">text</name>; attrs are name, value pairs. */
    Xml el(String name, Object text, String... attrs) {
        indent().append('<').append(name).append(attributes(attrs)).append('>').append(esc(text == null ? "" : text.toString()))
                .append("</").append(name).append(">\n");
        return this;
    }

    /** An empty element with attributes: <name a="v"/>. */
    Xml empty(String name, String... attrs) {
        indent().append('<').append(name).append(attributes(attrs)).append("/>\n");
        return this;
    }

    private StringBuilder indent() {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }

    private static String attributes(String... attrs) {
        StringBuilder a = new StringBuilder();
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            a.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        }
        return a.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
