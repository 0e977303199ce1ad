/*
 * Describes one entry in a file tree, with its size, timestamp parts, duration and download state;
 * list holds its children and parent holds the enclosing item.
 */
package object.p2pipcam.bean;

import java.util.ArrayList;

public class FileItem {

	/**
	 * Codes for isDownloadStatus, which starts as not downloaded.
	 */
	public static final int FILE_ITEM_DOWNLOAD_STATUS_NOT_DOWNLOAD = 0;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADED = 2;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_PAUSED = 3;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_WAIT = 4;
	
	public String path;
	public String name;
	public long size;
	public int type;
	public ArrayList<FileItem> list;
	public FileItem parent;
	public String downloadPath = "";
	public int isDownloadStatus = FILE_ITEM_DOWNLOAD_STATUS_NOT_DOWNLOAD;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int duration;
	public String time;
	public int progress = 0;
}
