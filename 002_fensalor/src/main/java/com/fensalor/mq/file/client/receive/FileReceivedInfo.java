/*
 * Holds where and how a received file is written: the target directory, the destination pool and
 * router, and a FileTransportInfo that supplies the file's name, size, message count, per-message
 * size, uuid and expected MD5. Instances come only from the factory, which checks its arguments.
 * The receiver reads these values throughout a transfer, and the md5 flag decides whether an .md5
 * file is written after completion.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.client.ReceiveFileException;
import com.fensalor.mq.util.StringUtils;

public final class FileReceivedInfo {
	private String location;

	private FileTransportInfo info;

	private String desPool;

	private String desRouter;

	private boolean downloadWithMd5 = false;

	private FileReceivedInfo(String desPool, String desRouter, String location,
			FileTransportInfo info) {
		this.location = location;
		this.info = info;
		this.desRouter = desRouter;
		this.desPool = desPool;
	}

	/**
	 * Rejects an empty pool, an empty location or a null info with ReceiveFileException; desRouter
	 * is not checked and may be empty or null.
	 */
	public static FileReceivedInfo createFileReceivedInfo(String desPool,
			String desRouter, String location, FileTransportInfo info)
			throws ReceiveFileException {
		if (StringUtils.isEmpty(desPool) || StringUtils.isEmpty(location)
				|| info == null) {
			throw new ReceiveFileException("illegal argument");
		}
		return new FileReceivedInfo(desPool, desRouter, location, info);
	}

	public String getLocation() {
		return location;
	}

	public String getFileName() {
		return info.getFileName();
	}

	public long getFileSize() {
		return info.getFileSize();
	}

	public int getTotalMsgNum() {
		return info.getTotalMsgNum();
	}

	public String getDesRouter() {
		return desRouter;
	}

	public String getFileUuid() {
		return info.getFileUuid();
	}

	/**
	 * Package-private, and it writes through to the shared FileTransportInfo, so results built
	 * from this info also see the new uuid.
	 */
	void setFileUuid(String fileUuid) {
		this.info.setFileUuid(fileUuid);
	}

	public String getDesPool() {
		return desPool;
	}

	public long getMsgSize() {
		return info.getMsgSize();
	}

	public String getMd5() {
		return info.getMd5();
	}

	/**
	 * When true, a completed receive writes the sender's MD5 beside the finished file.
	 */
	public void setDownloadWithMd5(boolean downloadWithMd5) {
		this.downloadWithMd5 = downloadWithMd5;
	}

	public boolean isDownloadWithMd5() {
		return downloadWithMd5;
	}

}
