/*
 * Loads an XML file of service entries into a list of config objects and writes that list back to
 * the same file. parse() checks the file, reads it with external entity and DTD loading turned
 * off, checks the root tag, and passes each service element to parseConfig. parseConfig turns the
 * element's XML attributes into properties, its attribute children into name/value pairs and its
 * arg children into typed arguments. getConfigList creates the shared list on first use; parse
 * appends to it, and addConfig and save lock on it. save rebuilds the document from the list,
 * writes it to a temp file beside the config file and copies that over it, so setConfigFile must
 * be called before parse or save.
 */
package com.fensalor.mq.config.service;

import com.fensalor.logging.Logger;
import com.fensalor.mq.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceConfigParser<C extends MQServiceConfig> {
	private String tagName = "MQService";
	private String attrTagName = "attribute";
	private String attrARGTagName = "arg";
	private String rootTagName = "MQServices";
	private Logger log;
	private File configFile;
	/**
	 * Created on first use by getConfigList; it also serves as the lock for addConfig and save.
	 */
	private LinkedList<C> configList;

	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return this.configFile;
	}

	public String getTagName() {
		return this.tagName;
	}

	public String getAttrTagName() {
		return this.attrTagName;
	}

	public String getAttrARGTagName() {
		return this.attrARGTagName;
	}

	public String getRootTagName() {
		return this.rootTagName;
	}

	public ServiceConfigParser() {
		this("MQService", "attribute", "arg", "MQServices");
	}

	public ServiceConfigParser(String tagName, String attrTagName, String attrARGTagName, String rootTagName) {
		this.tagName = tagName;
		this.attrARGTagName = attrARGTagName;
		this.attrTagName = attrTagName;
		this.rootTagName = rootTagName;
	}

	/**
	 * Keeps the default arg and root tag names and replaces only the service and attribute tags.
	 */
	public ServiceConfigParser(String tagName, String attrTagName) {
		this(tagName, attrTagName, "arg", "MQServices");
	}

	public LinkedList<C> parse() throws Exception {
		if (this.configFile == null) {
			throw new Exception("configFile is null");
		}
		if (!this.configFile.isFile()) {
			throw new Exception("configFile " + this.configFile + " is not a file");
		}
		// The file must be writable as well as readable, since save later copies over it.
		if ((!this.configFile.canRead())||(!this.configFile.canWrite())) {
			throw new Exception("configFile " + this.configFile + " not accessable");
		}

		// The stream is opened outside the try but closed in finally, so it is released even when
		// parsing fails.
		FileInputStream stream = new FileInputStream(this.configFile);
		// New entries are appended to the existing list, so configs from earlier calls or from
		// addConfig stay in it.
		this.configList = getConfigList();
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are never loaded while reading the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(stream);
		} catch (Exception e) {
			throw new Exception("load moduls from " + stream + " fail.", e);
		} finally {
			stream.close();
		}
		Element rootElement = document.getDocumentElement();
		if (!this.rootTagName.equals(rootElement.getTagName())) {
			throw new Exception("Root Element Tagname is " + rootElement.getTagName() + ",excepted " + this.rootTagName);
		}
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children of the root.
		NodeList serviceNodes = rootElement.getElementsByTagName(this.tagName);

		for (int i = 0; i < serviceNodes.getLength(); i++) {
			Node node = serviceNodes.item(i);
			// Type 1 is the DOM element node type; only elements are cast and parsed.
			if (node.getNodeType() == 1) {
				Element serviceElement = (Element) node;
				this.configList.add(parseConfig(serviceElement));
			}
		}
		return this.configList;
	}

	/**
	 * A config equal to one already in the list is skipped; getConfigList is called first so the
	 * lock object exists.
	 */
	public void addConfig(C config) {
		synchronized (getConfigList()) {
			if (!this.configList.contains(config))
				this.configList.add(config);
		}

	}
	public LinkedList<C> getConfigList() {
		if (this.configList == null) {
			this.configList = new LinkedList<C>();
		}
		return this.configList;
	}

	/**
	 * Whatever C is, the object built is always an MQServiceConfigHelper, cast to C unchecked.
	 */
	protected C parseConfig(Element element) {
		MQServiceConfig serviceConfig = new MQServiceConfigHelper(this);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);
			serviceConfig.addProperty(node.getNodeName(), node.getNodeValue());
		}
		NodeList nodeList = element.getElementsByTagName(this.attrTagName);
		Element childElement;
		for (int i = 0; i < nodeList.getLength(); i++) {
			childElement = (Element) nodeList.item(i);
			// DOM getAttribute returns an empty string for a missing attribute, so a child without
			// name or value adds an empty string, not null.
			serviceConfig.addAttribute(childElement.getAttribute("name"),childElement.getAttribute("value"));
		}

		nodeList = element.getElementsByTagName(this.attrARGTagName);
		for (int i = 0; i < nodeList.getLength(); i++) {
			childElement = (Element) nodeList.item(i);
			serviceConfig.addArgument(childElement.getAttribute("type"), childElement.getAttribute("value"));
		}
		@SuppressWarnings("unchecked")
		C config = (C)serviceConfig;
		return config;
	}

	@SuppressWarnings("unchecked")
	public void save(AttributeCallback callback) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		Element rootElement = document.createElement(this.rootTagName);
		// The temp file is put in the config file's own directory; the suffix has no dot, so names
		// end in "xml".
		File tempFile = File.createTempFile("config", "xml", this.configFile.getParentFile());
		synchronized (getConfigList()) {
			for (MQServiceConfig serviceConfig:getConfigList()) {
				Element serviceElement = document.createElement(this.tagName);

				Map<String, String> properties = serviceConfig.getProperties();
				for (String name : properties.keySet()) {
					serviceElement.setAttribute(name, properties.get(name));
				}

				List<String> argumentTypes = serviceConfig.getArgumentTypes();
				List<? extends Object> argumentValues = serviceConfig.getArgumentValues();
				// Values are read by the same index as types, so each value must line up with its
				// type.
				if (argumentTypes != null) {
					for (int i = 0; i < argumentTypes.size(); i++) {
						String type = argumentTypes.get(i);
						Object value = argumentValues.get(i);
						Element argElement = document.createElement(this.attrARGTagName);

						argElement.setAttribute("type", type);
						// String.valueOf writes a null value as the text "null".
						argElement.setAttribute("value", String.valueOf(value));

						serviceElement.appendChild(argElement);
					}
				}
				Object attributes = null;

				// A callback, when given, supplies the attributes in place of the config's own;
				// the result is cast to a string map.
				if (callback != null) {
					attributes = callback.getAttributes(serviceConfig);
				}else{
					attributes = serviceConfig.getAttributes();
				}

				if (attributes != null) {
					for (String name : ((Map<String, String>) attributes).keySet()) {
						Element attrElement = document.createElement(this.attrTagName);

						attrElement.setAttribute("name", name);
						attrElement.setAttribute("value",
								((Map<String, String>) attributes).get(name));

						serviceElement.appendChild(attrElement);
					}
				}

				rootElement.appendChild(serviceElement);
			}
		}	
		document.appendChild(rootElement);
		// createTempFile already creates the file, so this only acts if it was removed in the
		// meantime.
		if(!tempFile.exists()){
			tempFile.createNewFile();
		}
		FileOutputStream outputStream = new FileOutputStream(tempFile);
		try{
			Transformer transformer =TransformerFactory.newInstance().newTransformer();

			transformer.setOutputProperty("encoding", "UTF-8");
			transformer.setOutputProperty("indent", "yes");

			DOMSource source = new javax.xml.transform.dom.DOMSource();
			source.setNode(document);

			StreamResult result = new StreamResult();
			result.setOutputStream(outputStream);
			transformer.transform(source, result);

			// The real config file is overwritten only after the transform succeeds; a failure
			// leaves it as it was.
			FileUtils.copyFile(tempFile,this.configFile);
		}finally {
			if(outputStream!=null) outputStream.close();

			// The temp file is deleted whether the save succeeded or failed.
			if(tempFile!=null && tempFile.exists()){
				tempFile.delete();
			}
		}
	}

	public void setLogger(Logger log) {
		this.log = log;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the four tag names; config file and list are not compared.
		if (!(o instanceof ServiceConfigParser)) {
			return false;
		}
		ServiceConfigParser<?> parser = (ServiceConfigParser<?>) o;

		return (this.attrARGTagName.equals(parser.attrARGTagName))
				&& (this.attrTagName.equals(parser.attrTagName))
				&& (this.rootTagName.equals(parser.rootTagName))
				&& (this.tagName.equals(parser.tagName));
	}

	@Override
	public String toString() {
		// With the defaults this gives "MQServices(MQService(arg*,attribute*)*)", the nesting that
		// parse expects.
		return this.rootTagName + "(" + this.tagName + "(" + this.attrARGTagName + "*,"
				+ this.attrTagName + "*)" + "*)";
	}
}
