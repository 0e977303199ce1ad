/*
 * Binds a Handler to its own HandlerThread's looper, so posted work runs off the main thread. Each
 * getInstance call starts a new thread, and release must be called to end it.
 */
package object.p2pipcam.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class LuCameraHandler extends Handler{

    HandlerThread mThread = null;
    public LuCameraHandler(HandlerThread thread)
    {
        super(thread.getLooper());
        mThread = thread;
    }


     public void release()
     {
         if(mThread != null) {
             mThread.quitSafely();
             try {
                 mThread.join();
                 mThread = null;
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
         }
     }

     public static LuCameraHandler getInstance()
     {
         HandlerThread cameraThread = new HandlerThread("LuCameraHandler" +System.currentTimeMillis());
         cameraThread.start();
         LuCameraHandler cameraHandler = new LuCameraHandler(cameraThread);

         return cameraHandler;
     }
}
