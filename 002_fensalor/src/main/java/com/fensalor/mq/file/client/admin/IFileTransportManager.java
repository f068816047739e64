package com.fensalor.mq.file.client.admin;

import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.client.FileTransportException;

import java.util.List;

/**
 * 通讯文件管理接口
 */
public interface IFileTransportManager {
	/**
	 * Same as getFileInfos(path, true).
	 */
	List<FileTransportInfo> getFileInfos(String path) throws FileTransportException;

	/**
	 * isSent is passed unchanged in the GetFileTransportInfos request.
	 */
	List<FileTransportInfo> getFileInfos(String path, boolean isSent) throws FileTransportException;

	/**
	 * 删除指定的存储文件。
	 * 
	 * @param path
	 *            存储文件所在的目录。
	 * @param mid
	 *            存储文件的mid路径。
	 * @throws FileTransportException
	 */
	void removeStoreFile(String path, String mid) throws FileTransportException;

	/**
	 * 删除所有的存储文件。请谨慎使用。
	 * 
	 * @param path
	 *            存储文件所在的目录。
	 * @throws FileTransportException
	 */
	void removeAllStoreFiles(String path) throws FileTransportException;

	/**
	 * 关闭并释放资源。
	 */
	void close();
}
