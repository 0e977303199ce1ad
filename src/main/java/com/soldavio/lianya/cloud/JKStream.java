/*
 * Decodes the fixed-size big-endian headers of a recorded stream. A 13-byte stream header begins
 * with four fixed magic bytes, and a 14-byte frame header comes before each frame's payload.
 * checkStreamHeader checks for null, length and magic before decoding. checkFrameHeader decodes
 * from index 0 with no checks, so callers must supply at least 14 bytes with the header at the
 * start. Each header class can log its fields through description().
 */
package com.soldavio.lianya.cloud;

import object.p2pipcam.utils.LuLog;

public class JKStream {
	private static final String TAG = "JKStream";
	public static final int streamHeadSize = 13;
	public static final int frameHeadSize = 14;
	
	public static class JKStreamHead_t{
		public int UTCtime;//时间戳
		public int timeZone;//时区
		public int Vi;//通道编号
		public int Ch;//音视频编号
		public int type;//0000=视频流  0001=音频流  0010=自定义格式流/数据
		public int resv;//7: 0= none 1=附加头
		
		public void description(){
			LuLog.d(TAG,"/***************Stream Header****************");
			LuLog.d(TAG,"UTCtime: " + UTCtime);
			LuLog.d(TAG,"timeZone: " + timeZone);
			LuLog.d(TAG,"Vi: " + Vi);
			LuLog.d(TAG,"Ch: " + Ch);
			LuLog.d(TAG,"type: " + type);		
			LuLog.d(TAG,"resv: " + resv);
			LuLog.d(TAG,"*******************************/\n");
		}
	}
	
	public static class JKFrameHead_t{
		public long timeStamp;
		public int frameType;
		public int frameParam;
		public int frameLen;
		
		public void description(){
			LuLog.d(TAG,"/*************** Frame Header ****************");
			LuLog.d(TAG,"msec: " + timeStamp);
			LuLog.d(TAG,"frameType: " + frameType);
			LuLog.d(TAG,"frameParam: " + frameParam);
			LuLog.d(TAG,"frameLen: " + frameLen);
			LuLog.d(TAG,"*******************************/\n");
		}
	}
	
	public static JKStreamHead_t checkStreamHeader(byte[] data){
		if(data==null)
			return null;
		if(data.length<streamHeadSize){
			LuLog.e(TAG,"data too short(" + data.length + " bytes)");
			return null;
		}
		JKStreamHead_t sh = null;
		if(data[0]!=0x4A ||data[1]!=0x4B || 
				data[2]!=0x56 || data[3]!=0x53){
			return sh;
		}else{
			sh = new JKStreamHead_t();
			LuLog.e(TAG,"toke is valid!");
		}
		// Bytes 5 to 8 are read big-endian and byte 4 is skipped: 00 00 01 00 gives 256. If byte 5
		// is 0x80 or above, the int is negative.
		sh.UTCtime = ((data[5]&0xff)<<24 ) | ( (data[6]&0xff)<<16 ) |((data[7]&0xff)<<8 ) |(data[8]&0xff);
		// timeZone, type and resv are taken as signed bytes, so 0xFF reads as -1.
		sh.timeZone = data[9];
		// Byte 10 holds two nibbles: 0x23 gives Vi 2 and Ch 3.
		sh.Vi = (int)((data[10] & 0xff) >> 4);
		sh.Ch = (int)(data[10] & 0x0F);
		sh.type = (int) data[11];
		sh.resv = (int) data[12];
		
		return sh;	
	}
	
	public static JKFrameHead_t checkFrameHeader(byte[] data){
		JKFrameHead_t frameHead = new JKFrameHead_t();
		// Each byte is widened to long before it is shifted. An int shift would wrap its distance
		// modulo 32, so the shifts of 32 to 56 would be lost.
		frameHead.timeStamp = ((long)(data[0]&0xff)<<56 ) | ( (long)(data[1]&0xff)<<48 )
				|((long)(data[2]&0xff)<<40 ) | ((long)(data[3]&0xff)<<32)
				|((long)(data[4]&0xff)<<24) | ( (long)(data[5]&0xff)<<16 )
				|((long)(data[6]&0xff)<<8 ) |(long)(data[7]&0xff);
		// frameType and frameParam are sign-extended bytes with a range of -128 to 127.
		frameHead.frameType = data[8];
		frameHead.frameParam = data[9];
		// Bytes 10 to 13 are read big-endian: 00 00 04 00 gives a frameLen of 1024.
		frameHead.frameLen = (int)(data[10]&0xff)<<24 | (int)(data[11]&0xff)<<16
				| (int)(data[12]&0xff)<<8 | (int)(data[13]&0xff);
		return frameHead;
	}
	
}
