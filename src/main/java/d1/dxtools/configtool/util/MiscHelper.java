/*
 * Static helpers used across the tool: current epoch seconds and their display form, HMAC-SHA256
 * signing as hex, an HTTP GET that gives null on failure, string shortening, QR code PNG
 * generation with ZXing and zip extraction with commons-io. The methods keep no state of their own
 * and share only the class logger, so they can be called in any order.
 */
package d1.dxtools.configtool.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiscHelper {
    private static final Logger logger = LoggerFactory.getLogger(MiscHelper.class);

    public static long getSecondTimestamp() {
        return Instant.now().getEpochSecond();
    }

    /**
     * Formats with Constant.formatter in the system time zone, e.g. "2026-12-17 22:48:45".
     */
    public static String timestampSecondToTime(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(Constant.formatter);
    }

    /**
     * HMAC-SHA256 of data under key, as lowercase hex.
     */
    public static String sign(String key, String data) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Key and data are both encoded as UTF-8, so non-ASCII text signs the same on every
        // platform.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        // Each of the 32 digest bytes becomes two hex digits; for a byte, %02x prints its unsigned
        // value, so -1 becomes "ff" and the result is always 64 characters.
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns the response body, or null when the request fails.
     */
    public static String doGet(String url) {
        try {
            // MalformedURLException is an IOException, so a bad URL also yields null after being
            // logged; the body is decoded as UTF-8 whatever charset the server sends.
            return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("GET " + url + " failed", e);
            return null;
        }
    }

    /**
     * Keeps the first maxLength characters and marks a cut with "...".
     */
    public static String truncateString(String text, int maxLength) {
        // Example: ("abcdef", 3) gives "abc...", so a cut result is maxLength + 3 characters long,
        // while text of exactly maxLength comes back unchanged.
        return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
    }

    /**
     * A PNG of the content as a QR code of the given size.
     */
    public static ByteArrayOutputStream generateQRCode(String content, int width, int height) throws WriterException, IOException {
        // The UTF-8 hint makes ZXing encode non-ASCII content as UTF-8; width and height are in
        // pixels.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "PNG", stream);
        return stream;
    }

    /**
     * Extracts every entry of the zip file into the folder dest.
     */
    public static void unzip(File file, String dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(FileUtils.openInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // copyToFile reads only the current entry and leaves the zip stream open, so
                    // the loop can go on to the next entry; it also creates missing parent
                    // folders, so a file whose folder entry comes later or not at all still
                    // extracts.
                    FileUtils.copyToFile(zip, target);
                }
            }
        }
    }
}
