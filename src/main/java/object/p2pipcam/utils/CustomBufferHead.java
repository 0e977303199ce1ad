package object.p2pipcam.utils;

/**
 * Head of one queued audio chunk: the start code that marks it as audio (0x00FF00FF for every
 * caller) and the number of valid bytes at the start of the chunk's data.
 */
public class CustomBufferHead {
    public int startcode;
    public int length;
}
