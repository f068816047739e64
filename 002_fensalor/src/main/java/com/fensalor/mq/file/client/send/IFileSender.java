/*
 * The sending side of a file operator, reporting results as FileSentResult.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.mq.file.client.IFileOperator;
import com.fensalor.mq.file.client.SendFileException;

public interface IFileSender extends IFileOperator<FileSentResult> {

	FileSentResult send() throws SendFileException;

}
