package com.fensalor.mq.record;

import com.fensalor.mq.record.repository.RecordRepository;

/**
 * Record repository manager
 */
public interface RecordRepositoryManager {

	/**
	 * 创建一个RecordRepository
	 * */
	 RecordRepository createRepository(String name,RecordRepositoryPolicy recordRepositoryPolicy) throws Exception;
	 
	 
	 /**
	  * 删除一个RecordRepository
	  * */
	 boolean deleteRepository(String name);
	 
	 /**
	  * Based on the name of the access RecordRepository
	  * */
	 RecordRepository getRepository(String name);
	 
	 /**
	  * 关闭一个RecordRepository
	  * */
	 boolean closeRepository(String name);

	 /**
	  * Closes every RecordRepository
	  * */
	 void closeRepositories();
}
