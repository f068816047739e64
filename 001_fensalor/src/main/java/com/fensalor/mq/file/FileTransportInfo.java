/*
 * Serializable, mutable record describing one file transfer: its uuid, name and size, message
 * count and message size, start time, sender, source router, track pool, checksum and remark. All
 * getters and setters are plain field access. The only computed member is isReceived, which
 * compares the running received count against the expected total.
 */
package com.fensalor.mq.file;

import java.io.Serializable;

public final class FileTransportInfo implements Serializable{
	
	/**
	 * A fixed serial version keeps serialized instances readable across builds, but only if field
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private String fileUuid;
    private int totalMsgNum;
    private long fileSize;
    private long msgSize;
    private String fileName;
    private long startTime;
    private int receivedMsgNum;
  	private String sender;
  	private String srcRouter;
  	private String trackPool;
  	private String md5;
  	
  	private String remark;
  	
  	
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getReceivedMsgNum() {
		return receivedMsgNum;
	}
	public void setReceivedMsgNum(int receivedMsgNum) {
		this.receivedMsgNum = receivedMsgNum;
	}
	/**
	 * True once receivedMsgNum reaches or passes totalMsgNum. For example, a total of 5 with 5
	 * received gives true, while 4 received gives false. Because both counts start at zero, a
	 * fresh instance already reports true.
	 */
	public boolean isReceived(){
		return this.receivedMsgNum>=this.totalMsgNum;
	}
	public void setSender(String sender){
		this.sender=sender;
	}
	public String getSrcRouter() {
		return srcRouter;
	}
	public void setSrcRouter(String srcRouter) {
		this.srcRouter = srcRouter;
	}
	public String getFileUuid() {
		return fileUuid;
	}
	public int getTotalMsgNum() {
		return totalMsgNum;
	}
	public long getFileSize() {
		return fileSize;
	}
	public String getFileName() {
		return fileName;
	}
	public long getStartTime() {
		return startTime;
	}
	public String getSender() {
		return sender;
	}
	public void setFileUuid(String fileUuid) {
		this.fileUuid = fileUuid;
	}
	public void setTotalMsgNum(int totalMsgNum) {
		this.totalMsgNum = totalMsgNum;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public long getMsgSize() {
		return msgSize;
	}
	public void setMsgSize(long msgSize) {
		this.msgSize = msgSize;
	}
	public String getTrackPool() {
		return trackPool;
	}
	public void setTrackPool(String trackPool) {
		this.trackPool = trackPool;
	}

}
