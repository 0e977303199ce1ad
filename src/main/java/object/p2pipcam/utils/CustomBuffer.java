package object.p2pipcam.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue of audio chunks. Stream callbacks add to it on their threads and the
 * AudioPlayer thread takes from it, so every method locks the queue.
 */
public class CustomBuffer {

    private final LinkedList<CustomBufferData> mList = new LinkedList<CustomBufferData>();

    public synchronized void addData(CustomBufferData data) {
        if (data == null) {
            return;
        }
        mList.addLast(data);
    }

    /**
     * Takes the oldest chunk, or returns null when the queue is empty.
     */
    public synchronized CustomBufferData RemoveData() {
        return mList.pollFirst();
    }

    public synchronized void ClearAll() {
        mList.clear();
    }
}
