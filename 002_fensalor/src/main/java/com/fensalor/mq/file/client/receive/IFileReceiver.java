/*
 * Declares the receiver contract and the suffixes of the in-progress data file and its history
 * file.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.mq.file.client.IFileOperator;
import com.fensalor.mq.file.client.ReceiveFileException;

public interface IFileReceiver extends IFileOperator<FileReceivedResult> {

	static final String RECEIVING_FILE_SUFFX = ".part";
	
	static final String RECEIVING_CONFIG_SUFFX = ".cfg";
	
	void setFastWrite(boolean flag);
	
	FileReceivedResult receive() throws ReceiveFileException;
	
}
