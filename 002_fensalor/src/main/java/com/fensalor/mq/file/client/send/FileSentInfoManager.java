/*
 * Keeps one transfer's FileSentInfo in a .info file named by an md5 hash of the file path, target
 * pool, source router and sender. The same file sent to the same pool by the same sender and
 * router therefore maps to the same record. The constructor loads any existing record and flags it
 * for resume, save() writes the current info over it, and delete() removes it once the transfer
 * completes.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.mq.file.client.SendFileException;
import com.fensalor.mq.util.FileUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileSentInfoManager {

	private final static String SENT_INFO_SUFFIX = ".info";
	private final File dir;
	private final File infoFile;
	private FileSentInfo info;
	private boolean isRedeliver;

	FileSentInfoManager(FileSentInfo info) throws Exception {
		this.dir = new File(info.getInfoDir());
		if (!dir.exists() && !dir.mkdirs())
			throw new SendFileException("failed to create dir:" + dir.getAbsolutePath());
		// Concatenates the four fields without a separator before hashing.
		String key = StringUtils.md5(info.getFilePath() + info.getDesPool() + info.getSrcRouter() + info.getSender());
		String infoDir = key + SENT_INFO_SUFFIX;
		infoFile = new File(dir, infoDir);
		ObjectInputStream oi = null;
		if (infoFile.exists()) {
			try {
				oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(infoFile)));
				this.info = (FileSentInfo) oi.readObject();
				this.isRedeliver = true;
			} catch (Exception e) {
				isRedeliver = false;
			} finally {
				FileUtil.close(oi);
			}
		}
	}

	void save() throws Exception {
		if (!infoFile.exists()) {
			if (!infoFile.createNewFile()) {
				throw new Exception("Failed to create file:" + infoFile.getAbsolutePath());
			}
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(infoFile)));
			// Writes the whole object over the old contents each time; nothing is appended.
			out.writeObject(this.info);
		} catch (Exception e) {
			throw new SendFileException("Error occured when saving fileSentInfos:" + infoFile.getAbsolutePath(), e);
		} finally {
			FileUtil.close(out);
		}
	}

	FileSentInfo getFileSentInfo() {
		return info;
	}

	void setFileSentInfo(FileSentInfo info) {
		this.info = info;
	}

	void delete() throws Exception {
		FileUtils.delete(infoFile);
	}

	public File getInfoFile() {
		return infoFile;
	}

	public boolean isRedeliver() {
		return isRedeliver;
	}

}
