/*
 * Converts strings to zlib-deflated bytes and back, and pairs that with Base64 so compressed text
 * can travel as a plain string. compress deflates the UTF-8 bytes in 1024-byte chunks, and
 * uncompress inflates chunk by chunk until end of stream. decode reverses encode and returns null
 * when inflation fails.
 */
package com.calnelor.action.trail.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import org.springframework.util.Base64Utils;

public class CompressionUtils {

    // 针对zlib算法
    private static final int BUFFER_SIZE = 1024;
    private static final int EOF = -1;


    public static byte[] compress(String value, int level) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Default Deflater output carries the zlib header and checksum that the default
        // InflaterInputStream in uncompress expects.
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(value.getBytes(StandardCharsets.UTF_8));
            // finish marks the input as complete; without it finished would never turn true and
            // the loop would not end.
            deflater.finish();
            byte[] buf = new byte[BUFFER_SIZE];
            while (!deflater.finished()) {
                int count = deflater.deflate(buf);
                bos.write(buf, 0, count);
            }

        } finally {
            // Releases the native zlib memory the Deflater holds, even when deflation throws.
            deflater.end();
        }
        return bos.toByteArray();
    }

    public static byte[] uncompress(byte[] value) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(value);
        try (InflaterInputStream iis = new InflaterInputStream(bais)) {
            byte[] buf = new byte[BUFFER_SIZE];

            while (true) {
                int c = iis.read(buf);
                if (c == EOF) {
                    break;
                }
                baos.write(buf, 0, c);
            }
        }
        baos.flush();
        return baos.toByteArray();
    }


    public static String encode(String json) {

        return CompressionUtils.encode(json, Deflater.BEST_SPEED);
    }

    public static String encode(String json, int level) {

        return Base64Utils.encodeToString(compress(json, level));
    }

    public static String decode(String base64) {

        // Malformed Base64 throws here, outside the try, so that error reaches the caller instead
        // of becoming null.
        byte[] compressed = Base64Utils.decodeFromString(base64);

        try {
            byte[] uncompressed = uncompress(compressed);

            return new String(uncompressed, StandardCharsets.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }

}
