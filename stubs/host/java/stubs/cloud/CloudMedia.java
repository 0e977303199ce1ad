// Media files for the camera-cloud stand-in (CloudServer): doorbell recordings and alarm pictures; not the real service.
package stubs.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class CloudMedia {
    private static byte[] jpeg;

    private CloudMedia() {
    }

    /**
     * A doorbell recording in the layout JKStream/LuCloudFileParser read: a 13-byte stream header
     * ("JKVS", UTC seconds, zone), then frames with a 14-byte header (microsecond offset, type,
     * param, length): two JPEG pictures (type 31) and one second of G.711 A-law silence (type 20),
     * closed by an empty frame of type 0xFF.
     */
    static byte[] doorbellFile(long utc, double zone) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {'J', 'K', 'V', 'S', 0});
        o.writeBytes(new byte[] {(byte) (utc >> 24), (byte) (utc >> 16), (byte) (utc >> 8), (byte) utc});
        o.writeBytes(new byte[] {(byte) zone, 0, 0, 0});
        byte[] silence = new byte[160];
        Arrays.fill(silence, (byte) 0xD5);
        for (int pic = 0; pic < 2; pic++) {
            frame(o, pic * 500_000L, 31, jpeg());
            for (int i = 0; i < 25; i++) frame(o, pic * 500_000L + i * 20_000L, 20, silence);
        }
        frame(o, 1_000_000L, 0xFF, new byte[0]);
        return o.toByteArray();
    }

    private static void frame(ByteArrayOutputStream o, long usec, int type, byte[] data) {
        for (int s = 56; s >= 0; s -= 8) o.write((int) (usec >> s));
        o.write(type);
        o.write(0);                     // frame param
        int n = data.length;
        o.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.writeBytes(data);
    }

    static synchronized byte[] jpeg() {
        if (jpeg == null) {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 120; y++)
                for (int x = 0; x < 160; x++) img.setRGB(x, y, (x * 255 / 160) << 16 | (y * 255 / 120) << 8 | 0x60);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(img, "jpg", o); } catch (IOException e) { throw new IllegalStateException(e); }
            jpeg = o.toByteArray();
        }
        return jpeg;
    }
}
