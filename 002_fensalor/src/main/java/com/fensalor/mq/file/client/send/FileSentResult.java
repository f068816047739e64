/*
 * Reports the progress of one send, backed by its FileSentInfo. It counts as finished once optSize
 * reaches the file size, so an empty file counts as finished at once.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.mq.file.client.FileOptResult;
import com.fensalor.util.Uuid;

public final class FileSentResult extends FileOptResult {

	private static final long serialVersionUID = 8051275136079014389L;

	private FileSentInfo info;

	public FileSentResult(FileSentInfo info) {
		this.info = info;
	}

	@Override
	public long getOptSize() {
		if (isFinished()) {
			// Clamps the figure to the file size once finished, which hides the excess when a
			// whole last chunk is counted.
			optSize = info.getFileSize();
		}
		return optSize;
	}

	@Override
	public boolean isFinished() {
		return info.getFileSize() <= optSize;
	}

	@Override
	public long getFileSize() {
		return info.getFileSize();
	}

	@Override
	public String getFileName() {
		return info.getFileName();
	}

	public String getFilePath() {
		return info.getFilePath();
	}

	@Override
	public Uuid getFileUuid() {
		return info.getUuid();
	}
}
