/*
 * Builds the broker's module catalogue when the service starts and answers lookups over it.
 * startService merges module descriptors from three sources in this order: the system descriptor
 * on the classpath, the descriptor inside each jar under lib/modules, and the configured XML file.
 * A later module with the same id replaces an earlier one. Each descriptor is parsed into modules
 * that hold extension points and extensions, and validate then links every extension to its point.
 * The finished map replaces the field only if every link resolves, and lookups read that map until
 * stopService resets it to an empty one.
 */
package com.fensalor.mq.module;

import com.fensalor.logging.Level2;
import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.store.file.DBMStoreProvider;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MQModuleRegistry extends MQService implements MQModuleRegistryMBean {
	private final static String DEFAULT_MODULES_FILE = "META-INF/mq-system-modules.xml";
	private static final String MODULES_FILE = "META-INF/mq-modules.xml";
	private static final String MODULES_DIR = "lib/modules";
	private static final String DEFAULT_CONFIG_FILE = "config/mq_modules.xml";
	
	/**
	 * Resolved through Config.getFile at start; setting it to null skips the third source
	 * entirely.
	 */
	private String configFile = DEFAULT_CONFIG_FILE;
	
	/**
	 * Starts as the immutable empty map, so every lookup returns nothing until startService
	 * installs the HashMap it builds.
	 */
	private Map<String, MQModule> modules = Collections.<String, MQModule>emptyMap();
	
	public MQModuleRegistry(){
		super("MQModuleRegistry");
		// getInstance hands out whichever registry was constructed last.
		instance = this;
	}
	
	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
		// The supplied name is ignored; the registry is always registered under the fixed
		// OBJECT_NAME.
		return OBJECT_NAME;
	}
	
	public ObjectInstance register(Object object, ObjectName objName){
		return getMQMicroContainer().registerMBean(object, objName);
	}
	private static MQModuleRegistry instance;
	public static synchronized MQModuleRegistry getInstance() {
		return instance;
	}

	public MQModule getModule(String id){
		return modules.get(id);
	}
	
	public MQModule[] getModules(){
		return modules.values().toArray(new MQModule[modules.size()]);
	}
	
	@Override
	public String getConfigFile() {
		return configFile;
	}

	@Override
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
	
	@Override
	public String getModuleName(String id) {
		MQModule m = modules.get(id);
		return m == null ? null : m.getName();
	}

	/**
	 * Matches the point's local id, not its namespace, so points with the same id in different
	 * modules all match. The break lists each module once even when several of its extensions
	 * target the point.
	 */
	@Override
	public String[] getExtModuleNames(String pointId) {
		if(pointId == null){
			return new String[0];
		}
		List<String> list = Utils.newList();
		for(MQModule module : modules.values()){
			for(MQExtension ext : module.getExtends()){
				if(pointId.equals(ext.getPoint().getId())){
					list.add(module.getName());
					break;
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Collects extensions whose point namespace equals the argument, in the moduleId.pointId form
	 * built in parseModule. Extensions without a linked point, which only validate sets, are
	 * logged and skipped.
	 */
	public MQExtension[] getExtensions(String namespace){
		if(namespace == null){
			return new MQExtension[0];
		}
		List<MQExtension> list = Utils.newList();
		for(MQModule module : modules.values()){
			for(MQExtension ext : module.getExtends()){
				MQExtensionPoint point = ext.getPoint();
				if(point == null){
					getLogger().log(Level2.WARNING, "module registry not found point"+ext);
					continue;
				}
				if(namespace.equals(point.getNamespace())){
					list.add(ext);
				}
			}
		}
		return list.toArray(new MQExtension[list.size()]);
	}
	
	//moduleId.pointId
	public MQExtensionPoint getExtensionPoint(String id){
		return getExtensionPoint(modules, id);
	}
	
	/**
	 * Splits at the last dot, so module ids may contain dots but point ids may not:
	 * com.fensalor.mq.server.msgStoreProvider gives module com.fensalor.mq.server and point
	 * msgStoreProvider. An id without a dot, or one naming an unknown module, yields null.
	 */
	private static MQExtensionPoint getExtensionPoint(Map<String, MQModule> modules, String pointId){
		if(pointId == null){
			return null;
		}
		int i = pointId.lastIndexOf('.');
		if(i == -1){
			return null;
		}
		String moduleId = pointId.substring(0, i);
		String id = pointId.substring(i+1);
		
		MQModule module = modules.get(moduleId);
		if(module != null){
			return module.getExtendPoint(id);
		}
		return null;
	}

	@Override
	protected void startService() throws Exception {
		// Filled locally and published only at the end, so a failure part-way leaves the previous
		// map in place and readers never see a half-built catalogue.
		Map<String, MQModule> modules = new HashMap<String, MQModule>();
		
		ClassLoader loader = MQModuleRegistry.class.getClassLoader();
		// Falls back to the context class loader when the registry's own loader lacks the system
		// descriptor. Whichever loader is kept here becomes the parent of every module jar loader
		// below.
		InputStream is = loader.getResourceAsStream(DEFAULT_MODULES_FILE);
		if(is == null){
			loader = Thread.currentThread().getContextClassLoader();
			is = loader.getResourceAsStream(DEFAULT_MODULES_FILE);
		}
		
		//load default system modules
		if(is != null){
			loadModules(modules, is, DEFAULT_MODULES_FILE, null);
		}
		//load modules in lib/modules
		File dir = Config.getFile(MODULES_DIR);
		// A missing directory is retried by its canonical path; if it is still absent, listFiles
		// returns null and the jar pass is skipped.
		if(!dir.exists()){
			dir = dir.getCanonicalFile();
		}
		
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		if(files != null){
			// Each jar gets its own class loader, which is stored on the modules it declares so
			// that their classes load from that jar. Jars without META-INF/mq-modules.xml are
			// ignored.
			for(File file : files){
				//lib/modules jar
				URLClassLoader loader2 = new URLClassLoader(new URL[]{file.toURL()}, loader);
				is = loader2.getResourceAsStream(MODULES_FILE);
				if(is != null){
					loadModules(modules, is, file.getAbsolutePath(), loader2);
				}
			}
		}
		
		//load modules in config/mq_modules.xml
		if(configFile != null){
			File file = Config.getFile(configFile);
			if(!file.exists()){
				file = file.getCanonicalFile();
			}
			
			// Unlike the optional jar directory, a configured file that cannot be found aborts the
			// start.
			if(!file.exists()){
				throw new MQModuleException("load moduls config fail, config file is  "+file.getAbsolutePath()+".");
			}
			is = new FileInputStream(file);
			loadModules(modules, is, file.getPath(), null);
		}
		
		// Runs over all three sources together, so an extension may target a point declared in any
		// loaded module.
		validate(modules);
		
		this.modules = modules;
	}

	/**
	 * 验证扩展点是否存在
	 * @param modules
	 * @throws MQModuleException
	 */
	private void validate(Map<String, MQModule> modules) throws MQModuleException{
		// Stops at the first extension whose point cannot be resolved. On success every extension
		// has its point set, which getExtensions and getExtModuleNames rely on.
		for(MQModule module : modules.values()){
			for(MQExtension ext : module.getExtends()){
				//获取对应的扩展点
				MQExtensionPoint point = getExtensionPoint(modules, ext.getPointId());
				if(point == null){
					throw new MQModuleException(""+ext.getPointId()+" not found point module");
				}
				ext.setPoint(point);
			}
		}
	}
	
	private void loadModules(Map<String, MQModule> modules, InputStream is, String path, ClassLoader loader) throws MQModuleException{
		Document doc;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		}catch (Exception e) {
			throw new MQModuleException("load moduls from "+path+" fail.", e);
		}
		
		Element root = doc.getDocumentElement();
		// getElementsByTagName searches all descendants, so module elements at any depth are read
		// in document order, and a later duplicate id overwrites an earlier one.
		NodeList nodes = root.getElementsByTagName("module");
		for(int i=0; i<nodes.getLength(); i++){
			Node node = nodes.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			MQModule m = parseModule((Element)node);
			// Modules from jars keep the jar loader; modules from the system descriptor or the
			// config file get the loading thread's context class loader.
			if(loader != null){
				m.setLoader(loader);
			}else{
				m.setLoader(Thread.currentThread().getContextClassLoader());
			}
			modules.put(m.getId(), m);
		}
		
	}
	private MQModule parseModule(Element ele) throws MQModuleException {
		String id = ele.getAttribute("id");
		if(id == null){
			throw new MQModuleException("Module id must not empty");
		}
		String name = ele.getAttribute("name");
		MQModule module = new MQModule(id, name);
		
		List<MQExtensionPoint> listPoint = new ArrayList<MQExtensionPoint>();
		List<MQExtension> listExt = new ArrayList<MQExtension>();
		
		// Only direct children are examined; text and comment nodes have names such as #text and
		// fall through every branch.
		NodeList nodes = ele.getChildNodes();
		for(int i=0; i<nodes.getLength(); i++){
			Node node = nodes.item(i);
			String tagName = node.getNodeName();
			if("depends".equals(tagName)){
				module.setDepends(((Element)node).getTextContent());
			}else if("activator".equals(tagName)){
				module.setMainClass(((Element)node).getTextContent());
			}else if("extension-point".equals(tagName)){
				Element e = (Element)node;
				
				MQExtensionPoint p = new MQExtensionPoint();
				// name is reused: here it holds the point id, and then the namespace id.pointId
				// that getExtensions matches against.
				name = e.getAttribute("id");
				p.setId(name);
				p.setName(e.getAttribute("name"));
				name = id+"."+name;
				p.setNamespace(name);
				
				p.setAttributes(parseAttribute(e));
				
				listPoint.add(p);
				
			}else if("extension".equals(tagName)){
				Element e = (Element)node;
				
				// Collects attribute elements at any depth into a name-to-value map; a repeated
				// name keeps the last value.
				NodeList attrNodes = e.getElementsByTagName("attribute");
				Map<String, String> values = new HashMap<String, String>();
				for(int j=0; j<attrNodes.getLength(); j++){
					e = (Element)attrNodes.item(j);
					values.put(e.getAttribute("name"), e.getAttribute("value"));
				}
				MQExtension ex = new MQExtension(module);
				// The target id takes the form module.point, which getExtensionPoint later splits
				// at the last dot.
				name = ((Element)node).getAttribute("module")+"."+((Element)node).getAttribute("point");
				ex.setPointId(name);
				ex.setValues(values);
				
				listExt.add(ex);
			}
		}
		
		module.setExtendPoints(listPoint);
		module.setExtends(listExt);
		
		return module;
	}
	
	private List<MQModuleAttribute> parseAttribute(Element e){
		NodeList nodes = e.getElementsByTagName("attribute");
		List<MQModuleAttribute> list = new ArrayList<MQModuleAttribute>();
		for(int i=0; i<nodes.getLength(); i++){
			e = (Element)nodes.item(i);
			String name = e.getAttribute("name");
			String type;
			// kind takes precedence over type when both are present.
			if(e.hasAttribute("kind")){
				type = e.getAttribute("kind");
			}else{
				type = e.getAttribute("type");
			}
			
			String baseOn = e.getAttribute("baseOn");
			
			// use defaults to false; any value other than true, ignoring case, also gives false.
			boolean use = Boolean.FALSE;
			if(e.hasAttribute("use")){
				use = Boolean.parseBoolean(e.getAttribute("use"));
			}
			
			String defVal = e.getAttribute("default");
			list.add(new MQModuleAttribute(name, type, use, baseOn, defVal));
		}
		
		return list;
	}
	
	/**
	 * Works only after startService: before it, and after stopService, the field holds the
	 * immutable empty map and put throws UnsupportedOperationException. Modules added here skip
	 * validate, so their extensions get no point.
	 */
	public void addModule(MQModule m){
		modules.put(m.getId(), m);
	}

	@Override
	protected void stopService() throws Exception {
		modules = Collections.<String, MQModule>emptyMap();
	}
	
	/**
	 * Manual check: points user.dir at ./build, starts the registry, prints the modules,
	 * instantiates each message store provider extension and calls hello reflectively on each test
	 * extension.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("user.dir", "./build");
		MQModuleRegistry registry = new MQModuleRegistry();
		registry.startService();
		
		for(String id : registry.modules.keySet()){
			System.out.println(id+": "+registry.modules.get(id));
		}
		
		System.out.println("=============");
		MQExtension[] exts = registry.getExtensions("com.fensalor.mq.server.msgStoreProvider");
		for(MQExtension ext : exts){
			MessageStoreProvider p = (MessageStoreProvider)ext.getValueAsClass("class");
			System.out.println(p);
			if(p instanceof DBMStoreProvider){
				System.out.println("getStoreDirectory = "+((DBMStoreProvider)p).getStoreDirectory());
			}
		}
		
		exts = registry.getExtensions("com.fensalor.mq.test.point");
		for(MQExtension ext : exts){
			Object value = ext.getValueAsClass("class");
			
			Method m = value.getClass().getMethod("hello", String.class);
			System.out.println(m.invoke(value, "tom"));
		}
		
	}
	
}
