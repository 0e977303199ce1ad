/*
 * Static helpers for local media files: deleting files and directory trees, creating files,
 * directories and temp files, checking existence and size, joining and splitting slash-separated
 * paths, sorting names by extension, writing JPEG thumbnails next to images and videos, reading
 * video length and frames, and copying files. Most methods report failure by returning false, null
 * or zero and printing or logging the exception instead of throwing. deletePath picks deleteFile
 * or deleteDirectory, and deleteDirectory calls itself for subfolders. createTempFile relies on
 * createDirectory, and both thumbnail builders end in saveBitmap.
 */
package object.p2pipcam.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import object.p2pipcam.utils.LuLog;

public class LuFileManager {
    static public final String TAG = "LuFileManager";

    static public boolean deletePath(String path){
        // Refuses null, paths shorter than two characters and the root, so a bare "/" can never
        // start a recursive delete.
        if (path==null || path.length()<2 || path.equals("/")){
            return false;
        }

        File file = new File(path);
        if (!file.exists()){
            return false;
        }

        // Regular files go to deleteFile; anything else that exists is treated as a directory and
        // removed recursively.
        if (file.isFile()){
            return deleteFile(path);
        }else{
            return deleteDirectory(path);
        }
    }

    /**
     * 根据文件路径删除文件夹
     *
     * @param filePath 文件夹完整绝对路径
     *
     */
    static public boolean deleteDirectory(String filePath) {
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // A missing path or a plain file returns false without deleting anything.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // flag holds the result of the last child deletion; the loop stops at the first failure,
        // leaving the remaining children and this directory in place.
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                LuLog.i("删除目录",files[i].getAbsolutePath() + " 成功");
                if (!flag){
                    break;
                }
            } // 删除子目录
            else {
                // Recursion empties and removes each subdirectory depth-first before this
                // directory is deleted.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag){
                    break;
                }
            }
        }
        // The directory is deleted only after all its children are gone, because File.delete fails
        // on a non-empty directory.
        if (!flag){
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除单个文件
     * @param   filePath: 被删除文件的文件名
     * @return 文件删除成功返回true, 否则返回false
     */
    public static boolean deleteFile(String filePath) {

        // A null or empty path returns false before any File is built.
        if (TextUtils.isEmpty(filePath)){
            return false;
        }

        try
        {
            File file = new File(filePath);
            // 路径为文件且存在则进行删除
            if (file.isFile() && file.exists())
            {
                // Only existing regular files are deleted; a directory path falls through to
                // return false.
                return file.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 创建一个文件
     * @param filePath 文件的路径
     * @return true：创建成功；false：创建失败；
     * 备注：如果目标文件所在的文件夹不存在，则先创建文件所有的目录
     */
    static public boolean createFile(String filePath){

        //如果文件已经存在
        File file = new File(filePath);
        // Returns false for an existing path, so true means this call made the file.
        if(file.exists())
        {
            LuLog.i(TAG,"目标文件已存在" + filePath);
            return false;
        }
        //如果目标文件是一个目录
        if(file.isDirectory())
        {
            LuLog.i(TAG,"目标文件不能为目录！");
            return false;
        }
        //如果目标文件所在目录不存在，则创建目录
        if(!file.getParentFile().exists())
        {
            LuLog.i(TAG,"目标文件所在目录不存在，准备创建它！");
            // All missing parent directories are created at once with mkdirs before the file
            // itself.
            if(!file.getParentFile().mkdirs())
            {
                LuLog.i(TAG,"创建目标文件所在的目录失败！");
                return false;
            }
        }
        //创建目标文件
        try
        {
            // createNewFile returns false if the file appeared between the checks above and this
            // call, which is logged as a failure.
            if (file.createNewFile())
            {
                LuLog.i(TAG,"创建文件成功:" + filePath);
                return true;
            }
            else
            {
                LuLog.i(TAG,"创建文件失败！");
                return false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            LuLog.i(TAG,"创建文件失败！" + e.getMessage());
            return false;
        }
    }

    /** 创建目录
     * @param dirPath 目录的路径
     * @return true：创建成功；false：目录已存在或创建失败
     */
    public static boolean createDirectory(String dirPath){
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }

        File dir = new File(dirPath);
        // 如果目录不存在，创建这个目录
        if (!dir.exists()) {
            boolean mkDir = dir.mkdirs();
            LuLog.d(TAG, "createDir: " + (mkDir ? "成功" : "失败" ) +" " + dirPath);
            return mkDir;
        }
        // An existing directory returns false, the same as a failed mkdirs, so false does not mean
        // the directory is absent.
        return false;
    }


    static public String createTempFile(String prefix, String suffix, String directory) {

        String tmpPath = null;
        // With no directory the file is created in the system's default temp location.
        if (directory == null) {
            try {
                File file = File.createTempFile(prefix, suffix);
                // The canonical path resolves symbolic links and relative parts in the returned
                // string.
                tmpPath = file.getCanonicalPath();

            } catch (IOException e) {
                e.printStackTrace();
                LuLog.i(TAG,"创建临时文件失败：" +e.getMessage());
                return null;
            }
            return tmpPath;
        }

        File dir = new File(directory);
        if (!dir.exists()) {
            // createDirectory returns true only when it makes the directory, which holds here when
            // mkdirs succeeds because the directory was just found missing.
            if (!createDirectory(directory)) {
                LuLog.i(TAG,"创建临时文件失败，不能创建临时文件所在的目录！");
                return null;
            }
        }

        File file = null;
        try {
            // File.createTempFile requires a prefix of at least three characters; the suffix
            // defaults to ".tmp" when null.
            file = File.createTempFile(prefix, suffix, dir);
            tmpPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            LuLog.i(TAG,"创建临时文件失败!" +e.getMessage());
            return null;
        }

        return tmpPath;
    }

    /**
     * 判断文件是否存在
     * @param filePath 文件的路径
     * @return 判断结果
     * true：文件存在
     * false：文件不存在
     */
    static public boolean isExist(String filePath) {
        /**
         * 检查输入参数的有效性
         */
        boolean result = false;

        //如果为空字符串或者是null字符串，则返回false
        if (filePath != null && (!filePath.equals(""))) {
            // Any exception from the existence check is logged and treated as absent.
            try{
                File file = new File(filePath);
                if(file.exists()){
                    result = true;
                }
            }catch (Exception e){
                LuLog.e(TAG, "isExist() : " + e);
            }
        }
        return result;
    }

    static public long getFileSize(String filePath){
        long size = 0;

        try{
            File file = new File(filePath);
            // Directories, missing paths and any exception all give 0, the same value as an empty
            // file.
            if(file.exists() && file.isFile()){
                size = file.length();
            }
        }catch (Exception e){

        }

        return size;
    }

    /**
     * 拼接文本，很接近NSString的appendingPathComponent
     */
    static public String appendingPathComponent(String base, String suffix)
    {

        // A null or empty base yields null; a null suffix is joined as the text "null".
        if (base == null || base.length() < 1) {
            return null;
        }
        else{
            // Looks at the last character of base so the slash is not doubled: ("/sd", "a.jpg")
            // and ("/sd/", "a.jpg") both give "/sd/a.jpg".
            String path = base.substring(base.length() - 1, base.length());
            String uri =  base + "/" + suffix;
            if(path.equals("/")){
                uri = base + suffix;
            }

            return uri;
        }
    }

    /**
     * 返回路径的最后一个部分，类似NSString的lastPathComponent，但是又不太一样
     */
    static public String lastPathComponent(String path)
    {
        if(path == null) {
            return null;
        }

        // Trailing slashes are stripped first, so "/a/b/" yields "b".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String[] pathArray = path.split("/");

        // For input made only of slashes the stripped string is empty and split returns one empty
        // element, so the result is "" rather than null.
        if (pathArray.length > 0) {
            return pathArray [ pathArray.length - 1];
        }
        else {
            return null;
        }
    }

    static public boolean isVideo(String filename)
    {
        // Matches by suffix with exact all-lower or all-upper spellings, so ".Mp4" is not a video;
        // ".prv" is accepted only in lower case.
        return (filename.endsWith(".mp4") ||
                filename.endsWith(".MP4") ||
                filename.endsWith(".mov") ||
                filename.endsWith(".MOV") ||
                filename.endsWith(".avi") ||
                filename.endsWith(".AVI") ||
                filename.endsWith(".ts") ||
                filename.endsWith(".TS") ||
                filename.endsWith(".prv"));
    }

    static public boolean isImage(String filename)
    {
        // Same suffix rule as isVideo: a mixed-case extension such as ".Jpg" is not an image.
        return (filename.endsWith(".jpg") ||
                filename.endsWith(".JPG") ||
                filename.endsWith(".jpeg") ||
                filename.endsWith(".JPEG") ||
                filename.endsWith(".png") ||
                filename.endsWith(".PNG"));
    }

    /**
     * 创建图片缩略图，高为120相等比例压缩
     * @param filePath 图片路径
     */
    static public boolean createPicThumb(String filePath)
    {
        if (filePath == null || filePath.equals("")) {
            return false;
        }

        // Decodes the full image into memory; an unreadable or non-image file gives null and
        // returns false.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        if (bitmap == null) {
            return false;
        }

        int height = bitmap.getHeight();

        // Integer divisor keeps the aspect ratio: a 1920x1080 image gives scale 9 and becomes
        // 213x120; heights below 240 give scale 1 and are not shrunk, and other heights land
        // between 120 and 239, e.g. 300 gives scale 2 and height 150.
        int scale = Math.max((int)(height/120), 1);	///限制下size

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()/scale,bitmap.getHeight()/scale,true);

        // The thumbnail is written beside the source as "<path>.thumb", encoded as JPEG at quality
        // 100 by saveBitmap.
        String thumbPath = filePath + ".thumb";

        return saveBitmap(thumbBitmap, thumbPath);
    }

    /**
     * 创建录像文件的缩略图
     * @param filePath 录像文件路径
     */
    static public boolean createRecThumb(String filePath)
    {
        if (filePath == null || filePath.equals("")) {
            return false;
        }

        // A null thumbnail from an unreadable video makes saveBitmap return false.
        Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(filePath,1);

        String thumbPath = filePath + ".thumb";

        return saveBitmap(thumbBitmap, thumbPath);
    }

    /*将位图保存到本地*/
    static public boolean saveBitmap(Bitmap bmp, String path) {

        return saveBitmap(bmp, path, 100);
    }

    /*将位图保存到本地 压缩*/
    static public boolean saveBitmap(Bitmap bmp, String path , int quality) {

        if (bmp == null || path == null) {
            return false;
        }

        try {

            File file = new File(path);
            // Any existing file at path is deleted before writing.
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                // Always writes JPEG, whatever the extension of path; true means the stream was
                // written and closed without an exception.
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                // The stream is closed even if compress or flush throws; that exception then
                // reaches the outer catch and false is returned.
                out.close();
            }

            return  true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /* 获取本地视频时长 */
    static public int getLocalVideoDuration(String videoPath) {
        int duration;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream inputStream = null;

        try {
            LuLog.d(TAG, "videoPath: " + videoPath);
            // Opens the file here and hands its descriptor, not the path, to the retriever.
            inputStream = new FileInputStream(new File(videoPath).getAbsolutePath());
            mmr.setDataSource(inputStream.getFD());
            // The duration is in milliseconds and integer division gives whole seconds, e.g.
            // 125700 gives 125; a missing key makes parseInt throw, and every failure returns 0.
            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration = duration/1000;
        } catch (Exception e) {
            e.printStackTrace();
            duration = 0;
        } finally {
            // Retriever and stream are released in separate try blocks, so a failure in one does
            // not skip the other.
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return duration;
    }

    /*获取视频截图*/
    static public Bitmap getMp4Bitmap(String videoUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure to open the source or read a frame returns null after the retriever is
            // released.
            retriever.setDataSource(videoUrl);
            Bitmap bitmap = retriever.getFrameAtTime();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 复制文件
    static public void copyFile(File sourceFile, File targetFile)
    {

        // Copying a file onto itself is skipped, since opening the output stream would truncate
        // the source before it is read.
        if (sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
            return ;
        }

        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            // 新建文件输入流
            inStream = new FileInputStream(sourceFile);

            // 新建文件输出流
            outStream = new FileOutputStream(targetFile);

            // 缓冲数组
            byte[] b = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is written as it is read.
            while ((len = inStream.read(b)) >= 0) {
                outStream.write(b, 0, len);
            }
            // 关闭流
            inStream.close();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block covers the error path; closing these streams a second time has
                // no effect.
                if (inStream != null) inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outStream != null) outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



}
