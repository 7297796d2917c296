// Stand-in for the e-book store's servers (DRM server, delivery server, store/bookshelf API,
// S3, thumbnail host), for testing the Bookshelf app. This is NOT the real store.
//
// Crypto helpers: the same AES-CBC-PKCS5 primitive the app uses (util/Utility.cryptAes),
// the key wrapping of protocol.md section 2, and raw deflate for page files.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    /** The viewer's common key and IV (comicviewer/util/Const COMMON_KEY_IMJ / COMMON_IV_IMJ). */
    static final byte[] COMMON_KEY = Base64.getDecoder().decode("v5x7KTcePaLxSHsWUD0C/Q==");
    static final byte[] COMMON_IV = Base64.getDecoder().decode("3fnZpiRFc4d2KmETRu1yLQ==");

    private Crypto() {
    }

    /** AES/CBC/PKCS5Padding, as Utility.cryptAes(encrypt, iv, key, data). */
    static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed", e);
        }
    }

    /**
     * Wraps a raw key the way the app unwraps it (ContentsDRMUserData / ContentsDRMData):
     * B64( AES-CBC(wrapKey, wrapIv, ASCII( B64(raw) )) ).
     */
    static String wrap(byte[] wrapKey, byte[] wrapIv, byte[] raw) {
        byte[] inner = Base64.getEncoder().encodeToString(raw).getBytes(StandardCharsets.US_ASCII);
        return Base64.getEncoder().encodeToString(aes(true, wrapKey, wrapIv, inner));
    }

    /** Raw deflate (no zlib header), the inverse of the viewer's new Inflater(true). */
    static byte[] deflateRaw(byte[] data) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    /** A page file as stored on S3: AES-CBC(contentKey, contentIv, rawDeflate(image)). */
    static byte[] encryptPage(byte[] contentKey, byte[] contentIv, byte[] image) {
        return aes(true, contentKey, contentIv, deflateRaw(image));
    }

    static byte[] hex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + s);
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
