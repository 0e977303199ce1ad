package com.soldavio.lianya.cloud;

/**
 * G.711 A-law codec for the doorbell's recorded audio (".g711a" files).
 */
public class LuG711Encoder {

    /**
     * Decodes len A-law bytes of src from offset into 16-bit little-endian PCM in dst, two bytes
     * per sample. Returns the number of bytes written; input that does not fit in dst is left
     * out. For example, 320 bytes give 640.
     */
    public static int decode(byte[] src, int offset, int len, byte[] dst) {
        int count = Math.min(len, dst.length / 2);
        for (int i = 0; i < count; i++) {
            short pcm = alaw2linear(src[offset + i]);
            dst[2 * i] = (byte) (pcm & 0xFF);
            dst[2 * i + 1] = (byte) ((pcm >> 8) & 0xFF);
        }
        return count * 2;
    }

    /**
     * One A-law byte to a 16-bit sample (ITU-T G.711): the even bits are inverted, then the 3-bit
     * segment and 4-bit step give the magnitude, and a set top bit means positive.
     */
    private static short alaw2linear(byte code) {
        int a = (code ^ 0x55) & 0xFF;
        int step = a & 0x0F;
        int segment = (a & 0x70) >> 4;
        int magnitude = (step << 4) + 8;
        if (segment == 1) {
            magnitude += 0x100;
        } else if (segment > 1) {
            magnitude = (magnitude + 0x100) << (segment - 1);
        }
        return (short) ((a & 0x80) != 0 ? magnitude : -magnitude);
    }
}
