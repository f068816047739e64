/*
 * Queues outgoing data blocks under the SyncObject lock and hands them to a sender, either all at
 * once or only as far as a bandwidth credit allows. Producers call appendInput or appendCommand,
 * which splice blocks onto queue and then call notifyReadable. getInput and getInputNoLimit move
 * blocks into the caller's keep queue, run initHeader on each and then call notifyWritable.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.CommandBuilder;
import com.fensalor.mq.remote.util.SyncObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SendBuffer extends SyncObject implements IReleaseable {
	protected final BlockQueue queue = new BlockQueue();
	protected int sendBufferSize;
	/**
	 * Bandwidth credit in the units of Block.readAvaiable; it is atomic because
	 * appendBandAvailable changes it without taking the lock, while getInput spends it.
	 */
	protected AtomicInteger bandAvailable = new AtomicInteger(0);
	
	protected abstract void notifyReadable();
	
	protected abstract void notifyWritable();
	
	public SendBuffer(Object sync, int sendBufferSize) {
		super(sync);
		this.sendBufferSize = sendBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	
	public int getBandAvailable() {
		return bandAvailable.get();
	}
	
	/**
	 * 设置available
	 * @param available
	 */
	public void setBandAvailable(int available) {
		this.bandAvailable.set(available);
	}
	
	/**
	 * 增加bandAvailable的值
	 * @param readed
	 */
	public int appendBandAvailable(int readed) {
		return bandAvailable.addAndGet(readed);
	}
	
	public boolean isWritable(){
		return sendBufferSize>getDataSize();
	}
	
	public boolean isReadable(){
		return getDataSize()>0;
	}
	
	@Override
	public void release(){
		lock();
		try{
			queue.release();
		}finally{
			unlock();
		}
	}
	
	public int getDataSize(){
		return queue.size();
	}
	
	/*** 添加一条消息 ***/
	public void appendCommand(CommandBuilder command){
		appendInput(command.finish());
	}
	
	/** 添加数据 
	 * 添加之后如果有空闲的发送缓冲区，则需要通过事件或者其它方法使其进入
	 * Buffer的发送流程
	 * **/
	public void appendInput(BlockQueue input){
		lock();
		try{
			if(!input.isEmpty()){
				Block block = null;
				for(int n=0;;n++){
					Block next = input.removeFirst();
					if(next==null){
						break;
					}
					// Only the first block moved from input is marked as start and the last one as
					// end, so each input forms one bracketed group in queue.
					if(n==0){
						next.setStartBlock(true);
					}
					queue.addLast(next);
					block = next;
				}
				block.setEndBlock(true);
			}else{//如果为空，就认为在别处可以直接发送
				// An empty input still enqueues one null block with flag 3, so the send flow is
				// started.
				Block block = Block.createNullBlock();
				block.setFlag(3);
				queue.addLast(block);
			}
		}finally{
			unlock();
		}
		//这个通知需要在lock之外进行，否则可能出现死锁
		notifyReadable();//不管怎样，数据丢进来之后，就有可能开始启动发送流程
	}
	
	/**初始化命令头*/
	protected abstract void initHeader(Block block);
	
	/***
	 * 直接获得发送数据，而不对availableBand进行校验
	 * @param keep
	 * @return
	 */
	public int getInputNoLimit(BlockQueue keep){
		int result = 0;
		lock();
		try{
			Block block = queue.removeFirst();
			while(block!=null){
				//初始化一个命令头
				initHeader(block);
				//加入到保留队列keep中
				keep.addLast(block);
				result += block.readAvaiable();
				block = queue.removeFirst();
			}
		}finally{
			unlock();
		}
		notifyWritable();//通知写事件
		return result;
	}
	
	/*** 
	 * 获得发送数据
	 * @param keep
	 * @return int 返回数据发送大小
	 * */
	public int getInput(BlockQueue keep){
		int result = 0;
		lock();
		int n = getBandAvailable();//可用band大小
		try{
			// Peeks instead of removing, so a block larger than the credit stays at the head and
			// holds back everything behind it. Example: credit 100 and blocks of 40, 50 and 30
			// hand out 40 and 50, leave credit 10 and stop at 30.
			Block block = queue.getFirst();
			/**出现如下两种情况循环结束：
			 * 1、block为空（一般不会发生）
			 * 2、带宽不够
			 * **/
			while(block!=null){
				int readed = block.readAvaiable();
				//如果读取的数据比可用带宽还要大，则不能发送
				if(n < readed){
					break;
				}
				// 可用带宽减 readed
				n = appendBandAvailable(-readed);
				queue.removeFirst();
				//初始化一个命令头
				initHeader(block);
				//加入到保留队列keep中
				keep.addLast(block);
				result += readed;
				block = queue.getFirst();
			}
		}finally{
			unlock();
		}
		//如果有数据被取出，则发出writable事件
		if(result>0){
			notifyWritable();//通知写事件
		}
		return result;
	}
	
}
