/*
 * Distributes messages from a cluster control queue across member routers by priority and weight.
 * The constructor starts a Dispatcher thread. For each member that MemberManager.next picks, the
 * thread takes one message from ctQ inside a queue transaction, addresses it to the member's
 * router and local queue name, and either puts it into a local queue or forwards it over a routing
 * connection. The control-queue transaction is committed only after delivery and rolled back on
 * failure, so the message stays in ctQ. dispatchLock's two conditions wake the worker, and every
 * wait also times out after 4 seconds so that closed is rechecked.
 */
package com.fensalor.mq.cluster;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.Interested;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.routing.RoutingConnection;
import com.fensalor.mq.routing.RoutingManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Cluster {
	/**
	 * 工作者线程 负责分发消息
	 */
	private final Thread worker;
	
	/**
	 * 本地 MQServer
	 */
	private final MQServer server;

	/**
	 * 本地路由器名字
	 */
	private final String localRouter;
	
	/**
	 * 集群成员管理器
	 */
	private final MemberManager mmgr;
	
	/**
	 * 本地路由管理,用于找到转发连接
	 */
	private final RoutingManager  routingMgr;
	
	/**
	 * 集群控制队列
	 */
	private final LocalQueue ctQ;
  
	/**
	 * 分发队列事务工厂
	 */
	private final MQTransactionFactory factory;
	
	/**
	 * 分发锁
	 */
	private final Lock dispatchLock = new ReentrantLock();
	
	/**
	 * msgCond is signalled when ctQ becomes readable, and clusterCond when a member is replaced.
	 */
	private final Condition msgCond = dispatchLock.newCondition();
	private final Condition clusterCond = dispatchLock.newCondition();
	
	/**
	 * 是否关闭
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	/**
	 * 日志记录
	 */
	private final Logger log = Logger.getLogger(Cluster.class.getName());
	
	/**
	 * 当前分发消息所用的事务
	 */
	private MQTransaction  lastTxn;
	
	/**
	 * 消息可用监听器
	 */
	private final Interested interested;
	
	private final LocalQueueManager localQMgr;
	/**
	 * 集群名字
	 */
	private final String name;
	
	/**
	 * 创建一个集群,并启动一个分发线程
	 * @param name
	 * @param ctQ
	 */
	Cluster(String name, LocalQueue ctQ){
		this.name = name;
		mmgr = new MemberManager();
		// The thread is created here but started only at the end of the constructor, after every
		// field Dispatcher reads has been set.
		worker = new Thread(new Dispatcher(),"AMQ-Cluster-Dispatcher:"+ctQ.getQueueName());
		server=MQServer.getInstance();
		localRouter = server.getRouterName();
		routingMgr = server.getRoutingManager();
		this.ctQ = ctQ;
		interested = new Interested(){

			@Override
			public void fireWriteable() {
				//不处理
			}

			@Override
			public void fireReadable() {
				dispatchLock.lock();
				try{
					msgCond.signalAll();
				}finally{
					dispatchLock.unlock();
				}
				
			}

			@Override
			public void fireAll() {
				
			}
			
		};
		// Registering this listener is what turns ctQ readability into a msgCond signal for the
		// waiting dispatcher.
		ctQ.addInterested(interested);
		factory = new QueueTransactionFactory(ctQ);
		localQMgr = server.getLocalQueueManager();
		worker.start();
	}
	
	/**
	 * 获取集群名字
	 * @return String
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * 增加一个集群成员,如果已经存在，就替换它
	 * @param info
	 * @return true 表示当前的集群成员订阅信息新增了或修改了，false，则集群成员没有任何的改变
	 */
	public boolean replaceClusterMember(ClusterInfo info){
		// The lock is held because signalAll on a Condition requires its lock. The result is true
		// for a new member or a changed priority or weight.
		dispatchLock.lock();
		try{
			boolean replace = mmgr.replace(info);
			clusterCond.signalAll();
			return replace;
		}finally{
			dispatchLock.unlock();
		}
	}
	
	/**
	 * 删除集群成员,并不会唤醒 分发线程。
	 * 
	 * @param routerName
	 * @return boolean
	 */
	public boolean removeClusterMember(String routerName){
		// The dispatcher is not signalled; the removal takes effect the next time next() runs.
		return mmgr.remove(routerName);
	}
	
	/**
	 * 关闭集群
	 */
	public void close(){
		// compareAndSet makes only the first close interrupt the worker. join waits at most 5
		// seconds, and any exception is ignored.
		if (closed.compareAndSet(false, true)){
			try{
				//退出分发线程
				worker.interrupt();
				worker.join(5000);
			}catch(Exception e){}
			
		}
	}
	
	private WireMessage getMessage(){
		WireMessage message = null;
		try{
			// A new transaction is created for every attempt. When the queue is empty, it is
			// committed at once and lastTxn is cleared.
			lastTxn = factory.createTransaction(null);
			message = ctQ.getMessageNoWait(lastTxn.getTransactionId());
			if(message == null){
				try{
					//表示 没有任何消息，则需要提交事务,让队列的订阅者正常
					ctQ.commit(lastTxn.getTransactionId(), true);
					lastTxn = null;
				}catch(Exception e){}
			}
		}catch(Exception e){
			// After an exception, the result is normally null, so the dispatcher treats the queue
			// as empty and waits.
			log.error("Error occured when getting msg from "+ctQ.getQueueName(), e);
		}
		return message;
	}
	
	private class Dispatcher implements Runnable{
		
		public void run() {
			while(!closed.get()){
				//找到下一个集群
				dispatchLock.lock();
				ClusterInfo info = null;
				try{
					// The interrupt from close() is swallowed here, and the loop exits by
					// rechecking closed.
					while((info = mmgr.next()) == null && !closed.get()){
						try{
							clusterCond.await(4, TimeUnit.SECONDS);
						}catch(InterruptedException e){}
					}
				}finally{
					dispatchLock.unlock();
				}
				
				if (info != null){
					String routerName = info.getRouterName();
					String localName = info.getLocalName();
					WireMessage message = null;
					//获取消息
					while((message = getMessage()) == null){
						if (closed.get()){
							return;
						}
						try{
							dispatchLock.lock();
							// getMessage is not done under dispatchLock, so a signal can arrive
							// before await and be lost; the 4-second timeout bounds that delay.
							msgCond.await(4, TimeUnit.SECONDS);
						}catch(InterruptedException e){
						}finally{
							dispatchLock.unlock();
						}
					}
					message.setDestRouter(routerName);
					message.setDestination(localName);
					try{
						if (localRouter.equals(routerName)){
							putMessageToLocal(info,message);
						}else{
							putMessageToRemote(info, message);
						}
						//事务提交
						lastTxn.commit(true);
						lastTxn = null;
					}catch(Exception e){
						try{
							lastTxn.rollback();
						}catch(MessageQueueException e1){}
						log.error("Failed to dispatch messge to "+info, e);
					}
				}
			}
		}
}
	
	private void putMessageToLocal(ClusterInfo info, WireMessage message) throws Exception{
		MessageQueue localQueue = localQMgr.getLocalQueue(info.getLocalName());
		// The target queue gets its own transaction, committed before the control-queue
		// transaction.
		MQTransactionFactory factroy = new QueueTransactionFactory(localQueue);
		MQTransaction txn = factroy.createTransaction(null);
		try{
			txn.putMessage(message);
			txn.commit(true);
		}catch(Exception e){
			try{
				txn.rollback();
			}catch(Exception e1){}
			// The exception is rethrown so the dispatcher rolls back the control-queue
			// transaction.
			throw  e;
		}
	}
	
	private void putMessageToRemote(ClusterInfo info, WireMessage msg) throws Exception{
		// With no route to the remote router an exception is thrown so the transaction is
		// rolled back and the message stays in the control queue.
		RoutingConnection connection = routingMgr.getConnection(info.getRouterName());
		if (connection == null){
			if (log.isLoggable(Level2.DEBUG)){
				log.debug("Internal error.No connection to :"+info);
			}
			throw new Exception("No connection to :"+info);
		}else{
			connection.forward(msg);
		}		
	}
	
	private class MemberManager{
		
		/**
		 * members maps priority to a round-robin list, and TreeMap.lastKey gives the highest
		 * priority; weightOuts holds members whose remain() reached 0, keyed by router name.
		 */
		private final SortedMap<Integer, List<ClusterInfo>> members;
		private final Map<String,ClusterInfo> weightOuts;
		private final Lock lock = new ReentrantLock();
		
		MemberManager(){
			members  = new TreeMap<Integer,List<ClusterInfo>>();
			weightOuts = new HashMap<String, ClusterInfo>();
		}
		
		/**
		 * The snapshot includes both active members and members whose weight is used up.
		 */
		List<ClusterInfo> getClusterInfos(){
			lock.lock();
			try{
				List<ClusterInfo> list = new ArrayList<ClusterInfo>();
				list.addAll(weightOuts.values());
				for(List<ClusterInfo> l : members.values()){
					list.addAll(l);
				}
				return list;
			}finally{
				lock.unlock();
			}
		}
		
		boolean exist(String name){
			lock.lock();
			try{
				if (weightOuts.containsKey(name)){
					return true;
				}
				for(List<ClusterInfo> l : members.values()){
					for(ClusterInfo info : l){
						if(info.getRouterName().equals(name)){
							return true;
						}
					}
				}
				return false;
			}finally{
				lock.unlock();
			}
		}
		
		boolean replace(ClusterInfo info){
			lock.lock();
			try{
				String routerName = info.getRouterName();
				ClusterInfo old = weightOuts.get(routerName);
				// A member waiting in weightOuts is only updated in place, not moved back to the
				// active lists.
				if (old != null){
					if (hasModify(info, old)){
						weightOuts.put(routerName, info);
						return true;
					}else{
						return false;
					}
				}
				int priority = info.getPriority();
				List<ClusterInfo> list = members.get(priority);
				if (list == null){
					list = new ArrayList<ClusterInfo>();
					members.put(priority, list);
				}
				boolean hasModify = true;
				// An older entry with the same router name in this priority's list is dropped, and
				// the new info is appended to the end.
				for(Iterator<ClusterInfo> it = list.iterator(); it.hasNext();){
					ClusterInfo clusterInfo = it.next();
					if (clusterInfo.getRouterName().equals(info.getRouterName())){
						hasModify = hasModify(clusterInfo, info);
						it.remove();
						break;
					}
				}
				list.add(info);
				return hasModify;
			}finally{
				lock.unlock();
			}
		}
		
		private boolean hasModify(final ClusterInfo n, final ClusterInfo old){
			return n.getPriority() != old.getPriority() || n.getWeight() != old.getWeight();
		}
		
		boolean remove(String routerName){
			lock.lock();
			try{
				if (weightOuts.remove(routerName) != null){
					return true;
				}
				for(List<ClusterInfo> l : members.values()){
					for(Iterator<ClusterInfo> it = l.iterator(); it.hasNext();){
						ClusterInfo info = it.next();
						if (info.getRouterName().equals(routerName)){
							it.remove();
							return true;
						}
					}
				}
				return false;
			}finally{
				lock.unlock();
			}
		}
		
		/**
		 * 按权重轮询取出最高优先级的下一个成员，权重用完的成员暂存于 weightOuts，全部用完后重置
		 */
		ClusterInfo next(){
			// Example: list [A,B]. A is taken; if A.remain() is positive the list becomes [B,A],
			// otherwise [B] and A waits in weightOuts. When the list is empty, the waiting members
			// are reset and reinserted.
			lock.lock();
			try{
				if (members.size() == 0){
					return null;
				}
				List<ClusterInfo> list = members.get(members.lastKey());
				if (list.size() == 0){
					List<ClusterInfo> copies = new ArrayList<ClusterInfo>(weightOuts.values());
					// weightOuts is cleared first; otherwise replace would find each member there
					// and return early without reinserting it.
					weightOuts.clear();
					for(ClusterInfo info : copies){
						info.reset();
						replace(info);
					}
				}
				// Still empty when the used-up members belong to other priorities; the emptied
				// priority key is removed so the lower ones are served.
				if (list.size() == 0){
					members.remove(members.lastKey());
					return next();
				}
				ClusterInfo info = list.remove(0);
				if (info.remain() > 0){
					list.add(info);
				}else{
					weightOuts.put(info.getRouterName(), info);
				}
				return info;
			}finally{
				lock.unlock();
			}
		}
	}

	/**
	 * True if the router name is a member, either active or waiting in weightOuts.
	 */
	public boolean existQueue(String routerName) {		
		return mmgr.exist(routerName);
	}
	
	public List<ClusterInfo> getClusterInfos(){
		return mmgr.getClusterInfos();
	}

}
