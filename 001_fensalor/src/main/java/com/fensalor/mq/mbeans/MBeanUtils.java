/*
 * Builds JMX ObjectNames for MQ MBeans and runs name queries against an MBeanServerConnection.
 * Exact names are made by appending key=value pairs to the cached root name. Query forms start
 * from the cached pattern root, whose property-list wildcard lets names with extra keys still
 * match. The query methods leave out keys whose argument is null. When the name is null, they pair
 * the pattern with a QueryExp that requires a name key, so entries without one are dropped. The
 * other QueryExp factories filter on the type, resourceType and subType keys, and MQType supplies
 * the values for the type key.
 */
package com.fensalor.mq.mbeans;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;

import java.util.Hashtable;
import java.util.Set;

import javax.management.BadAttributeValueExpException;
import javax.management.BadBinaryOpValueExpException;
import javax.management.BadStringOperationException;
import javax.management.InvalidApplicationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Static helpers that build and query the JMX names of MQ MBeans. Every name hangs under the root
 * "com.fensalor.mq:root=mxbeans", and extra key properties narrow it down.
 */
public class MBeanUtils implements MBeanConstants{
	/**
	 * Cached root name, built by the first getMQRoot call and reused after that; every create
	 * method puts its keys after it.
	 */
	private static ObjectName mqRoot;
	/**
	 * Cached pattern root, built by the first getQueryMQRoot call; the query methods append their
	 * keys to it.
	 */
	private static ObjectName queryMQRoot;

	/**
	 * amq mbean根节点
	 * @return
	 */
	public static ObjectName getMQRoot() {
		if (mqRoot == null) {
			// The string is a constant, so the catch only turns the checked
			// MalformedObjectNameException into an unchecked one.
			try {
				mqRoot = new ObjectName("com.fensalor.mq:root=mxbeans");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return mqRoot;
	}
	/**
	 *amq mbean查询根节点
	 * @return
	 */
	public static ObjectName getQueryMQRoot() {
		if (queryMQRoot == null) {
			try {
				// The '*' makes this a property-list pattern: it matches any name in the domain
				// whose keys include root=mxbeans, whatever other keys it has. Keys appended later
				// keep that wildcard, so each query pattern built from this one still accepts
				// names with extra keys.
				queryMQRoot = new ObjectName("com.fensalor.mq:*,root=mxbeans");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return queryMQRoot;
	}
	/**
	 * 在parent节点上创建key=value键值对
	 * @param parent
	 * @param key
	 * @param value
	 * @return
	 * @throws RuntimeException if unable to build new ObjectName.
	 */
	public static ObjectName buildObjectName( ObjectName parent, String key, String value) {

		// Appends ",key=value" to the full text of the parent. For example,
		// "com.fensalor.mq:root=mxbeans" with key "type" and value "Bridge" gives
		// "com.fensalor.mq:root=mxbeans,type=Bridge". A value containing ObjectName special
		// characters such as ",", "=" or ":" makes the constructor throw.
		StringBuffer nameBuf = new StringBuffer(parent.toString());
		try {
			return new ObjectName(nameBuf.append(",").append(key).append("=").append(value).toString());
		} catch (Exception e) {
			throw new RuntimeException("unable to build ObjectName[parent='" + parent + "',key=" + key + ",value="
					+ value + "]");
		}
	}
	
	/**
	 * Same domain as the text before the colon in the root name, so it can be used to match these
	 * MBeans by domain.
	 */
	public static String getAMQDomain(){
		return "com.fensalor.mq";
	}
	
	/**
	 * 获取apusic JMX域
	 * @return
	 */
	public static String getFensalorDomain(){
		// A separate domain from getAMQDomain; no method in this class builds names in it.
		return "fensalor";
	}
	/**
	 * 根据名字匹配Message Queue 和Topic
	 * @param name
	 * @param connection
	 * @return
	 */
	public static Set<ObjectName> queryDestinationObjectName(String name,MBeanServerConnection connection){
		// Both lookups go through queryResourceObjectName with a null subType, so any subtype
		// matches. Only names with type=Resource are found, not SystemResource ones. With a null
		// name, each side also requires a name key.
		Set set = queryResourceObjectName(ResourceType.Topic, name, connection);
		// The Queue results are added into the set the Topic query returned, so duplicates fold
		// together and the caller gets one combined set.
		set.addAll(queryResourceObjectName(ResourceType.Queue, name, connection));
		return set;
	}
	
	/**
	 * 创建ObjectName 按枚举类型
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName createObjectName( MQType type, EnumType subType, String name) {
		// Passes the subtype's toString text as the subType value; a null subType throws
		// NullPointerException here.
		return createObjectName(type, subType.toString(), name);
	}
	
	/**
	 * 创建ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName createObjectName( MQType type, String subType, String name) {
		StringBuffer nameBuf = new StringBuffer();
		// Builds an exact name with its keys in the order type, subType, name. For example,
		// subType "Out" and name "b1" make the name end in ",subType=Out,name=b1". A null argument
		// is appended as the text null rather than left out.
		nameBuf.append(getMQRoot())
				.append(",type=").append(type)
				.append(",subType=").append(subType).append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			// Wraps the checked exception, for example from a value that holds a comma or an
			// equals sign, in an unchecked one whose message names all three parts.
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	}
		
	/**
	 * 查询 ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName queryObjectName( MQType type, EnumType subType, String name){				
		StringBuffer nameBuf = new StringBuffer();
		// Unlike the overload that takes a connection, type and subType are always written here,
		// and a null one becomes the text null. Only name gets the wildcard.
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(type)
				.append(",subType=").append(subType);
		// A null name becomes the value "*". In a JMX pattern that is a wildcard for any
		// sequence of characters, so the result matches every name.
		nameBuf.append(",name=").append(name==null?"*":name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	
	}
	
	/**
	 * 查询ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @param connection
	 * @return
	 */
	public static Set<ObjectName> queryObjectName( MQType type, EnumType subType, String name,MBeanServerConnection connection){
		// Converts the enum subtype to its text before delegating; a null subType throws
		// NullPointerException before any query is sent.
		return queryObjectName(type,subType.toString(),name,connection);
	}
	
	/**
	 * 查询ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @param connection
	 * @return
	 */
	public static Set<ObjectName> queryObjectName( MQType type, String subType, String name,MBeanServerConnection connection){
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(type);
		QueryExp queryExp = null;
		// A null type is rejected before any query is sent; subType and name are optional.
		if(type == null){
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'");
		}
		// A null subType leaves the key out, and the property-list wildcard then accepts any
		// subType or none.
		if(subType!=null){
			nameBuf.append(",subType=").append(subType);
		}
		
		if(name!=null){
			nameBuf.append(",name=").append(name);
		}else{
			// Without a name key in the pattern, a name such as one with only root and type keys
			// would also match. This filter keeps only names that carry a name key.
			queryExp = getQueryExpHasKey("name");
		}
		try {
			// queryNames matches the pattern first and then applies the filter; a null filter
			// accepts every match of the pattern.
			return connection.queryNames(new ObjectName(nameBuf.toString()), queryExp);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		} catch (Exception e) {
			// Connection failures such as IOException come back as RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 创建 Resource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName createResourceObjectName( ResourceType type, EnumType subType, String name) {
		// Resource names always carry type=Resource, and resourceType comes before subType and
		// name.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getMQRoot())
				.append(",type=").append(MQType.Resource)
				.append(",resourceType=").append(type)
				.append(",subType=").append(subType).append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	}
	
	/**
	 * Filter that checks key properties only, never attributes. An isSystem of null accepts type
	 * Resource or SystemResource, true accepts only SystemResource, and false accepts only
	 * Resource. A null rType accepts any resourceType. For example, with isSystem false and rType
	 * Queue, a name accepted must have type equal to Resource's text and resourceType equal to
	 * Queue's text.
	 */
	public static QueryExp getQueryExp4Resource(final Boolean isSystem,final ResourceType rType){
		return new QueryExp(){

			// Left empty because the filter reads only the ObjectName and never needs the server.
			@Override
			public void setMBeanServer(MBeanServer server) {
			}
			@Override
			public boolean apply(ObjectName name) throws BadStringOperationException,
					BadBinaryOpValueExpException, BadAttributeValueExpException,
					InvalidApplicationException {
				Hashtable keyPropertyList = name.getKeyPropertyList();
				// Names that lack any of the three keys are rejected up front, which also keeps
				// typeStr and rTypeStr non-null for the equals calls below.
				if(!(keyPropertyList.containsKey("name")&&keyPropertyList.containsKey("resourceType")&&keyPropertyList.containsKey("type"))) {
					return false;
				}
				boolean result = false;
				String typeStr = (String)keyPropertyList.get("type");
				String rTypeStr = (String)keyPropertyList.get("resourceType");
				
				if(isSystem==null){
					result = typeStr.equals(MQType.SystemResource.toString())||typeStr.equals(MQType.Resource.toString());
				}else{
					if(isSystem){
						result = typeStr.equals(MQType.SystemResource.toString());
					}else{
						result = typeStr.equals(MQType.Resource.toString());
					}
				}
				if(rType==null){
					return result;
				}else{
					return result&&rTypeStr.equals(rType.toString());
				}
			}
		};
	}
	
	/**
	 * query Resource or SystemSource
	 * @param type
	 * @param rType
	 * @return
	 */
	public static ObjectName createResourcePattern(MQType type,ResourceType rType) {
		StringBuffer nameBuf = new StringBuffer();
		
		nameBuf.append(getQueryMQRoot());
		// A null type or rType leaves that key out, so the pattern matches any value; with both
		// null the result matches the same names as the bare pattern root.
		if(type != null)nameBuf.append(",type=").append(type);
		if(rType!= null)nameBuf.append(",resourceType=").append(rType);
	
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",rType='"
					+ rType,e);
		}
	}
	
	/**
	 * 创建 SystemResource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName createSystemResourceObjectName( ResourceType type, EnumType subType, String name) {
		// Same layout as createResourceObjectName, but with type=SystemResource.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getMQRoot())
				.append(",type=").append(MQType.SystemResource)
				.append(",resourceType=").append(type)
				.append(",subType=").append(subType).append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	}
	/**
	 * 创建 Resource ObjectName
	 * @param type
	 * @param name
	 * @return
	 */
	public static ObjectName createResourceObjectName( ResourceType type, String name) {
		// This name has no subType key. A pattern that names subType, even as subType=*, requires
		// the key to be present and so does not match it.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getMQRoot())
				.append(",type=").append(MQType.Resource)
				.append(",resourceType=").append(type)
				.append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",name='"+ name+"'", e);
		}
	}
	/**
	 * 创建 SystemResource ObjectName
	 * @param type
	 * @param name
	 * @return
	 */
	public static ObjectName createSystemResourceObjectName( ResourceType type,String name) {
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getMQRoot())
				.append(",type=").append(MQType.SystemResource)
				.append(",resourceType=").append(type)
				.append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",name='"+ name+"'", e);
		}
	}
	/**
	 * 查询 Resource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName queryResourceObjectName( ResourceType type, EnumType subType, String name){
		StringBuffer nameBuf = new StringBuffer();
		// Returns a pattern for the caller to query with, not query results. All three keys are
		// always present, so a name built by the form with no subType key is not matched.
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(MQType.Resource);
		// Each null argument becomes the any-value wildcard "*" instead of being left out.
		nameBuf.append(",resourceType=").append(type==null? "*" : type);
		nameBuf.append(",subType=").append(subType==null? "*" : subType);
		nameBuf.append(",name=").append(name==null? "*" : name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	
	}
	/**
	 * 查询 SystemResource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static ObjectName querySystemResourceObjectName( ResourceType type, EnumType subType, String name){		
		// Same as the Resource pattern above, but fixed to type=SystemResource.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(MQType.SystemResource);
		nameBuf.append(",resourceType=").append(type==null? "*" : type);
		nameBuf.append(",subType=").append(subType==null? "*" : subType);
		nameBuf.append(",name=").append(name==null? "*" : name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		}
	
	}
	/**
	 * @param key
	 * @return a QueryExp that accepts ObjectNames containing the given key property
	 */
	public static QueryExp getQueryExpHasKey(final String key){
		// Used by the query methods when the name argument is null, so that matches without a name
		// key are dropped.
		return new QueryExp(){

			// Empty because only the ObjectName is inspected.
			@Override
			public void setMBeanServer(MBeanServer server) {
				
			}
			@Override
			public boolean apply(ObjectName objName) throws BadStringOperationException,
					BadBinaryOpValueExpException, BadAttributeValueExpException,
					InvalidApplicationException {
				// A null ObjectName is rejected rather than dereferenced.
				if(objName!=null){
					Hashtable keyPropertyList = objName.getKeyPropertyList();
					return keyPropertyList.containsKey(key);
				}
				return false;
			}
		};
	}
	
	/**
	 * 按组装条件查询 Resource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static Set<ObjectName> queryResourceObjectName( ResourceType type, EnumType subType, String name,MBeanServerConnection connection){
		// Keys whose arguments are null are left out instead of written as "*", and the
		// property-list wildcard covers them. That also accepts names that lack those keys, unlike
		// the pattern-only overload.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(MQType.Resource);
		QueryExp exp = null;
		if(type!=null)nameBuf.append(",resourceType=").append(type);
		if(subType!=null)nameBuf.append(",subType=").append(subType);
		if(name!=null){
			nameBuf.append(",name=").append(name);
		}else{
			exp = getQueryExpHasKey("name");
		}
		try {
			return connection.queryNames(new ObjectName(nameBuf.toString()), exp);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 查询名字符合过滤条件的Resource
	 * @param type
	 * @param subType
	 * @param name
	 * @param connection
	 * @param exp
	 * @return
	 */
	public static Set<ObjectName> queryResourceObjectName( ResourceType type, EnumType subType, String name,MBeanServerConnection connection,QueryExp exp){
		// The filter the caller supplies replaces the name-key check. With a null name and a null
		// exp, names without a name key are returned too.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(MQType.Resource);
		if(type!=null)nameBuf.append(",resourceType=").append(type);
		if(subType!=null)nameBuf.append(",subType=").append(subType);
		if(name!=null){
			nameBuf.append(",name=").append(name);
		}
		try {
			return connection.queryNames(new ObjectName(nameBuf.toString()), exp);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 按组装条件查询 SystemResource ObjectName
	 * @param type
	 * @param subType
	 * @param name
	 * @return
	 */
	public static Set<ObjectName> querySystemResourceObjectName( ResourceType type, EnumType subType, String name,MBeanServerConnection connection){		
		// Mirrors the Resource query with a connection, but fixed to type=SystemResource.
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot())
				.append(",type=").append(MQType.SystemResource);
		QueryExp exp = null;
		if(type!=null)nameBuf.append(",resourceType=").append(type);
		if(subType!=null)nameBuf.append(",subType=").append(subType);
		if(name!=null){
			nameBuf.append(",name=").append(name);
		}else{
			exp = getQueryExpHasKey("name");
		}
		try {
			return connection.queryNames(new ObjectName(nameBuf.toString()), exp);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
					+ subType+"'" + ",name='" + name+"'", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 组装条件查询资源
	 * @param type
	 * @param subType
	 * @param name
	 * @param isSystem
	 * @param connection
	 * @return
	 */
	public static Set<ObjectName> queryResourceObjectName( ResourceType type, EnumType subType, String name,Boolean isSystem,MBeanServerConnection connection){		
		// With isSystem null, the pattern has no type key. The filter below then accepts only
		// names that have a name key and whose type is Resource or SystemResource. True delegates
		// to the SystemResource query and false to the Resource query.
		if(isSystem==null){
			StringBuffer nameBuf = new StringBuffer();
			nameBuf.append(getQueryMQRoot());
			QueryExp queryExp = new QueryExp(){

				// QueryExp is Serializable, so this anonymous filter declares its own
				// serialVersionUID.
				private static final long serialVersionUID = 6667813415160428460L;

				@Override
				public void setMBeanServer(MBeanServer server) {
				}
				@Override
				public boolean apply(ObjectName objName) throws BadStringOperationException,
						BadBinaryOpValueExpException, BadAttributeValueExpException,
						InvalidApplicationException {
					if(objName!=null){
						Hashtable keyPropertyList = objName.getKeyPropertyList();
						
						// This local holds the type key property and shadows the ResourceType
						// parameter of the enclosing method.
						String type = (String)keyPropertyList.get("type");
						return keyPropertyList.containsKey("name")&&(MQType.Resource.toString().equals(type)||MQType.SystemResource.toString().equals(type))?true:false;
					}
					return false;
				}
			};
			if(type!=null)nameBuf.append(",resourceType=").append(type);
			if(subType!=null)nameBuf.append(",subType=").append(subType);
			// A non-null name only narrows the pattern; the filter above still applies and still
			// checks the type.
			if(name!=null){
				nameBuf.append(",name=").append(name);
			}
			try {
				return connection.queryNames(new ObjectName(nameBuf.toString()), queryExp);
			} catch (MalformedObjectNameException e) {
				throw new IllegalArgumentException("Invalid ObjectName parameter " + " resourceType='" + type+"'" + ",subType='"
						+ subType+"'" + ",name='" + name+"'", e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}else{
			if(isSystem){
				return querySystemResourceObjectName(type, subType, name, connection);
			}else{
				return queryResourceObjectName(type, subType, name, connection);
			}
		}
	}
	
	/**
	 * 查询 Resource
	 * @param type
	 * @param name
	 * @return
	 */
	public static ObjectName queryResourceObjectName( ResourceType type,String name){
		// Passes a null subType, which becomes the "*" wildcard in the pattern.
		return queryResourceObjectName(type, null, name);
	}
	/**
	 * 查询 SystemResource
	 * @param type
	 * @param name
	 * @return
	 */
	public static ObjectName querySystemResourceObjectName( ResourceType type,String name){
		// Passes a null subType, so the pattern carries subType=*.
		return querySystemResourceObjectName(type, null, name);
	}
	/**
	 * 创建ObjectName AMQ
	 * @param type
	 * @param name
	 * @return
	 */
	public static ObjectName createObjectName( MQType type, String name) {
		StringBuffer nameBuf = new StringBuffer();
		// Two-key exact name, type then name, with no subType key.
		nameBuf.append(getMQRoot())
				.append(",type=").append(type)
				.append(",name=").append(name);
		try {
			return new ObjectName(nameBuf.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",name='"
					+ name+"'", e);
		}
	}
		
	/**
	 * 查询 ObjectName
	 * @param type
	 * @param name
	 * @param connection
	 * @return
	 */
	public static Set<ObjectName> queryObjectName( MQType type, String name,MBeanServerConnection connection){
		StringBuffer nameBuf = new StringBuffer();
		nameBuf.append(getQueryMQRoot());
		// A null type drops the type key, so names of any type under the root match.
		if(type!=null)nameBuf.append(",type=").append(type);
		QueryExp exp = null;
		if(name!=null){
			nameBuf.append(",name=").append(name);
		}else{
			exp = getQueryExpHasKey("name");
		}
		try {
			return connection.queryNames(new ObjectName(nameBuf.toString()), exp);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid ObjectName parameter " + " type='" + type+"'" + ",name='"
					+ name+"'", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	
	}
	
	/**
	 * Short form with a null subType, so the subType key is left out and any subtype, or none,
	 * matches.
	 */
	public static Set<ObjectName> queryResourceObjectName( ResourceType type,String name,MBeanServerConnection connection){
		return queryResourceObjectName(type, null, name,connection);
	}
	
	/**
	 * Turns an exact name into a property-list pattern by appending ",*", so it matches the same
	 * keys plus any others. A name that is already a pattern is returned unchanged, which avoids
	 * adding a second wildcard.
	 */
	public static ObjectName toPattern(ObjectName objectName){
		if(objectName.isPattern()){
			return objectName;
		}

		try {
			return new ObjectName(objectName.toString()+",*");
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("objectName "+objectName,e);
		}
	}
	
	/**
	 * Returns the value of the name key, or null when the ObjectName has no such key.
	 */
	public static String getName(ObjectName objectName){
		return objectName.getKeyProperty("name");
	}
	/**
	 * Manual check of getQueryExp4MessageQueue: builds a local Queue resource named test and
	 * prints whether the filter accepts it. The result is true as long as Local's text differs
	 * from Template's.
	 */
	public static void main(String[] args) {
		ObjectName name = createResourceObjectName(ResourceType.Queue, QueueType.Local, "test");
		QueryExp queryExp4MessageQueue = MBeanUtils.getQueryExp4MessageQueue(ResourceType.Queue);
		try {
			System.out.println(queryExp4MessageQueue.apply(name));
		} catch (BadStringOperationException e) {
			e.printStackTrace();
		} catch (BadBinaryOpValueExpException e) {
			e.printStackTrace();
		} catch (BadAttributeValueExpException e) {
			e.printStackTrace();
		} catch (InvalidApplicationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Decides by a case-sensitive name prefix only: "SYSTEM.X" gives true, while "system.x" and
	 * null give false.
	 */
	public static boolean isSystemResource(String resourceName){
		return resourceName!=null?resourceName.startsWith("SYSTEM."):false;
	}
	
	/**
	 * Filter for message destinations. A name must carry the name, resourceType, type and subType
	 * keys, and its resourceType must equal the given type's text. Only Queue, excluding the
	 * Template subtype, or Topic then give true; any other given type gives false even when it
	 * matches. The value of the type key itself is not compared.
	 */
	public static QueryExp getQueryExp4MessageQueue(final ResourceType type){
		return new QueryExp(){
			
			@Override
			public boolean apply(ObjectName name) throws BadStringOperationException,
					BadBinaryOpValueExpException, BadAttributeValueExpException,
					InvalidApplicationException {
				Hashtable keyPropertyList = name.getKeyPropertyList();
				String rType = (String)keyPropertyList.get("resourceType");
				String subType = (String)keyPropertyList.get("subType");
				// The reads above run before this check; a missing key just yields null at that
				// point, and this check returns false before those values are used.
				if(!(keyPropertyList.containsKey("name")&&keyPropertyList.containsKey("resourceType")&&keyPropertyList.containsKey("type")&&keyPropertyList.containsKey("subType"))) {
					return false;
				}
				if(!type.toString().equals(rType)){
					return false;
				}else if(type.toString().equals(ResourceType.Queue.toString())){
					// template queues are not real message queues
					if(QueueType.Template.toString().equals(subType)){
						return false;
					}else{
						return true;
					}
				}else if(type.toString().equals(ResourceType.Topic.toString())){
					return true;
				}else{
					return false;
				}
			}
			// Empty because the decision uses only the ObjectName's keys.
			@Override
			public void setMBeanServer(MBeanServer mbs) {
				
			}
		};
	}
}
