/*
 * Describes one local album file: its path, owning device, type, display date and selection state.
 * The fileID is derived from the file name plus its current size on disk. Sorting puts the newest
 * dateTime first, and dates become numeric section header IDs.
 */
package com.soldavio.lianya.LocalAlbum;

import java.io.File;

import object.p2pipcam.utils.LuUtil;

//本地相册文件模型
public class LuLocalFileModel implements Comparable<LuLocalFileModel> {

    public final static int LuLocalFileType_photo = 0; //图片
    public final static int LuLocalFileType_video = 1; //视频
    public final static int LuLocalFileType_download = 2; //下载
    public String devid = null;
    public String fileID = null;                //唯一ID (文件名 + 文件大小)
    public String fileName = null; 				//文件名
    public String filePath = null;              //文件路径
    public String previewPath = null;           //缩略图路径(图片和视频的 也可能为空)
    public String dateTime = null;              //日期+时间(排序使用)  YYYY-MM-dd HH:mm:ss
    public String videoDuration = null;         //视频时长 (可以不用)
    public long fileSize = 0; 					//文件大小
    public boolean isVideo = false;             //是否是视频
    public boolean isSelected = false;          //是否选择(编辑模式下需要)
    public int filetype = 0;

    /**
     * The file length is read from disk; a missing file gives length 0, so "a.jpg" of size 2048
     * gets fileID "a.jpg2048".
     */
    public LuLocalFileModel(String path, String devid, int type, String date) {

        String fileName = LuUtil.lastPathComponent(path);

        File tempFile = new File(path);
        Long fileSize = tempFile.length();

        if (fileID == null) {
            fileID = fileName + fileSize.toString();
        }

        // The path also serves as the preview path, and the video duration is fixed at "00:00".
        initFileModel(fileID, devid, fileName, path, path, date, "00:00", fileSize, type);
    }

    public void initFileModel(String fileID, String devid, String fileName, String filePath,
                              String previewPath, String dateTime, String videoDur, long fileSize, int type) {
        this.fileID = fileID;
        this.devid = devid;
        this.fileName = fileName;
        this.filePath = filePath;
        this.previewPath = previewPath;
        this.dateTime = dateTime;
        this.videoDuration = videoDur;
        this.fileSize = fileSize;
        this.filetype = type;
        // Whether the file is a video is decided from its name alone, not from the type argument.
        isVideo = LuUtil.isVideo(fileName);
    }

    public String descryption() {
        return String.format("fileid = %s, devid = %s filename = %s previewPath = %s"
                , fileID
                , devid
                , fileName
                , previewPath);
    }

    public String getFileDate() {
        // Expects dateTime as "yyyy-MM-dd HH:mm:ss"; the first 10 characters are the date, and a
        // shorter string throws.
        return dateTime.substring(0, 10);
    }

    public String getFileTime() {
        // Skips the date and the single space, returning the time part from index 11 onward.
        return dateTime.substring(11, dateTime.length());
    }

    public long getHeaderID() {
        long headerID = 0;
        String dateString = getFileDate().replace("-", "");
        // Removing the dashes turns yyyy-MM-dd into an 8-digit yyyyMMdd number, so files from the
        // same day share one header ID; other formats throw NumberFormatException.
        headerID = Long.parseLong(dateString);
        return headerID;
    }

    @Override
    public int compareTo(LuLocalFileModel o) {
        // The arguments are reversed for a newest-first order; comparing strings works because the
        // zero-padded format sorts in time order.
        return o.dateTime.compareTo(this.dateTime);
    }
}
