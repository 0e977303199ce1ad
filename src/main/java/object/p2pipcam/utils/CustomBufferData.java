package object.p2pipcam.utils;

/**
 * One audio chunk in a CustomBuffer. data holds 16-bit mono PCM, of which head.length bytes are
 * valid; type is the frame type the sender got with it and is only carried along.
 */
public class CustomBufferData {
    public CustomBufferHead head;
    public int type;
    public byte[] data;
}
