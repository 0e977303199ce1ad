/*
 * Rebuilds frames from file data that arrives in chunks, keeping partial data in a 10 MiB buffer
 * between calls. Each handleFileData call appends the chunk and strips a stream header found at
 * the buffer start. It then repeatedly reads a frame header and its payload and passes video or
 * audio frames to the registered interface. A frame that has not fully arrived stays buffered for
 * the next call. The caller must set isPlaying to true before any work happens, and basicTime is
 * subtracted from video timestamps.
 */
package com.soldavio.lianya.cloud;

import java.nio.ByteBuffer;

import object.p2pipcam.utils.LuLog;

public class LuCloudFileParser {
	private static final String TAG = "LuCloudFileParser";
	public boolean isPlaying = false;
	public long basicTime;
	/**
	 * Both header parsers read cachedData.array() from index 0. This works because compact() moves
	 * the unread bytes to index 0 and flip() resets the position to 0.
	 */
	ByteBuffer cachedData = ByteBuffer.allocate(1024 * 1024 * 10);
	JKStream.JKStreamHead_t curStreamHeader = null;
	
	public interface LuCloudFileParserInterface{
		/***
		 * 
		 * @param data: 一帧数据
		 * @param type: 单帧视频帧编码类型
		 * @param size: 一帧视频数据的长度
		 * @param w:图像宽度
		 * @param h：图像高度
		 * @param frameType:视频帧类型
		 * @param msec:时间戳（毫秒级）
		 */
		void setVideoData(byte[] data, int type, int size,int w, int h,
				int frameType, long msec);
		void setAudioData(byte[] data,int len,int  mediatype);
	}
	
	LuCloudFileParserInterface mInterface = null;
	
	public void setInterface(LuCloudFileParserInterface i){
		mInterface = i;
	}
	
	public boolean handleFileData(byte[] data,int len,boolean finished) {
		if (!isPlaying) 
			return false;	
		if(!isPlaying){
			cachedData.clear();
			return false;
		}
		
		// A chunk that starts with a valid stream header discards the leftover bytes, so the new
		// stream is parsed from its own start.
		JKStream.JKStreamHead_t sh = JKStream.checkStreamHeader(data);
		if(sh!=null)
			cachedData.clear();
		if (len > 0)
			try {
				// If the chunk does not fit in the free space, put throws BufferOverflowException
				// before copying anything. The exception is printed and the chunk is dropped.
				cachedData.put(data, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		cachedData.flip();
		
		// 流头
		if (cachedData.remaining() > JKStream.streamHeadSize) {	
			// Only checked when more than 13 bytes are readable; after flip() the data starts at
			// array index 0.
			sh = JKStream.checkStreamHeader(cachedData.array());
			if(sh!=null){			
				curStreamHeader = sh;
				curStreamHeader.description();			
				byte[] shbuf = new byte[JKStream.streamHeadSize];				
				cachedData.get(shbuf,0,shbuf.length);
				cachedData = cachedData.compact();
				if(isPlaying && cachedData.remaining() > JKStream.frameHeadSize){
					cachedData.flip();
				}
			}
		}
	
		// 帧头
		int remainLen = cachedData.remaining();
		// Fifteen bytes are needed for a header plus a payload; below that, compact() returns the
		// buffer to write mode to wait for the next chunk.
		if (remainLen <= JKStream.frameHeadSize)
			cachedData.compact();
		while (isPlaying
				&& remainLen > JKStream.frameHeadSize) {
			JKStream.JKFrameHead_t fh = null;
			byte[] fhbuf = new byte[JKStream.frameHeadSize];
			fh = JKStream.checkFrameHeader(cachedData.array());
			// The 10 MiB capacity minus the 14-byte header allows frames of up to 10,485,746
			// bytes.
			int maxFrameLen = cachedData.capacity() - JKStream.frameHeadSize;
			// Frame not complete yet: with 114 bytes buffered and a frameLen of 200, only 100
			// payload bytes are present, so the data is kept and the loop exits.
			if(fh.frameLen <= maxFrameLen
					&& remainLen - JKStream.frameHeadSize < fh.frameLen){
				cachedData.compact();
				break;
			}
			fh.description();
			// A frame length of zero or less, or one too big for the buffer, discards all buffered
			// data and stops this call.
			if(fh.frameType==0xFF 
					|| fh.frameLen<=0
					|| fh.frameLen > maxFrameLen
					|| !isPlaying){			
				LuLog.e(TAG, "Frame Len is 0, Finish this file !");
				cachedData.clear();
				break;
			}
			
			//读取头和帧到缓存
			cachedData.get(fhbuf);
			byte[] fbuf = new byte[fh.frameLen];
			cachedData.get(fbuf);			
		
			// Video is types 0–9, 11–18, 50–89 and 31; audio is 20–29. Any other type has already
			// been read out of the buffer, so it is dropped and the loop stops.
			if (((fh.frameType >= 0 && fh.frameType < 10)
					|| (fh.frameType >= 11 && fh.frameType < 19)
					|| (fh.frameType >= 50 && fh.frameType < 90) || 
					fh.frameType == 31) 	//免费试看帧
			){
				if (mInterface!=null) {
					// UTCtime 1000 s, timeStamp 500000 and basicTime 900 s give 1,000,000 + 500 −
					// 900,000 = 100,500 ms. The codec type 1 and the 1920x1080 size are always
					// passed as fixed values.
					long msec = (curStreamHeader.UTCtime * 1000L +  fh.timeStamp/1000 - basicTime*1000);//毫秒时间戳
					mInterface.setVideoData(fbuf, 1,
							fbuf.length, 1920, 1080, fh.frameType, msec);
				}			
			} else if (fh.frameType >= 20 && fh.frameType < 30) {
				if (mInterface!=null) {
					mInterface.setAudioData(fbuf,
							fbuf.length, fh.frameType);
				}
			} else {
				LuLog.e(TAG,"444UNKNOW FRAME TYPE !!!!");
				cachedData.compact();
				break;
			}
			
			LuLog.i(TAG, "after cachedData.length " + cachedData.remaining());
			// The count is taken before compact(). The following flip() puts the remaining bytes
			// back at index 0 for the next header read.
			remainLen = cachedData.remaining();
			cachedData.compact();
			if (isPlaying && remainLen > JKStream.frameHeadSize) {
				cachedData.flip();
				continue;
			} else {
				LuLog.i(TAG, "is finished...");
				break;
			}	
		}
		// Returns false when isPlaying was cleared.
		return isPlaying;
	}
	
}
