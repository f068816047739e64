/*
 * Holds the description of one file transfer: the local path and name, size, optional md5,
 * last-modified time, target pool, sender, router, and the layout and identity that send()
 * assigns. It is Serializable because FileSentInfoManager writes it to disk, so a later attempt
 * can read back the same uuid, chunk size and count and resume. Instances come only from
 * createFileSentInfo, which checks the info directory, the file and the pool before it reads the
 * file's attributes.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.mq.file.client.SendFileException;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Uuid;

import java.io.File;
import java.io.Serializable;

public final class FileSentInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String filePath;
	private String fileName;
	private long fileSize;
	/**
	 * Stays 0 until send() works out the chunk count from the server's chunk size.
	 */
	private int msgNum; // default value is 0.
	private Uuid uuid;
	private String remark;
	private long msgSize;
	private long lastModified;
	private String md5;
	private long startTime;
	/**
	 * The directory where the resume record is kept; it is fixed when the object is created.
	 */
	private final String infoDir;
	private String desPool;
	private String srcRouter;
	private String sender;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getDesPool() {
		return desPool;
	}

	public void setDesPool(String desPool) {
		this.desPool = desPool;
	}

	/**
	 * Private, so every instance goes through the checks in createFileSentInfo.
	 */
	private FileSentInfo(String infoDir, String filePath) {
		this.infoDir = infoDir;
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public Uuid getUuid() {
		return uuid;
	}

	public void setUuid(Uuid uuid) {
		this.uuid = uuid;
	}

	public long getMsgSize() {
		return msgSize;
	}

	public void setMsgSize(long messageSize) {
		this.msgSize = messageSize;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getInfoDir() {
		return infoDir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public void setMsgNum(int msgNum) {
		this.msgNum = msgNum;
	}

	public String getSrcRouter() {
		return srcRouter;
	}

	public void setSrcRouter(String srcRouter) {
		this.srcRouter = srcRouter;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public static FileSentInfo createFileSentInfo(String infoDir, String filePath, String remark, boolean hasMd5,
			String desPool, String sender) throws Exception {
		// Creates the info directory if it is missing, but fails if the path names a regular file
		// or cannot be created.
		File infoDir_ = new File(infoDir);
		if (infoDir_.isFile() || (!infoDir_.exists() && !infoDir_.mkdirs()))
			throw new SendFileException("failed to create dir:" + infoDir);
		File f = new File(filePath);
		// The path must name an existing regular file; a missing path or a directory is rejected.
		if (!f.exists() || f.isDirectory())
			throw new SendFileException("failed to find file:" + filePath);
		if (StringUtils.isEmpty(desPool))
			throw new SendFileException("parameter is illegal");
		FileSentInfo info = new FileSentInfo(infoDir, filePath);
		// Computing the md5 reads the whole file up front; without md5, the last-modified time set
		// below is what resume checks against.
		if (hasMd5)
			info.setMd5(FileUtil.md5(f));
		info.setRemark(remark);
		info.setFileSize(f.length());
		info.setFileName(f.getName());
		info.setDesPool(desPool);
		info.setLastModified(f.lastModified());
		info.setSender(sender);
		return info;
	}

}
