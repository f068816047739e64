/*
 * Loads service configs from an XML file into an in-memory list and writes that list back; all tag
 * names come from the config item's DtdDefination. In parse, each item element becomes an
 * MQServiceConfig built from its XML attributes (properties), nested attribute elements
 * (name/value) and nested argument elements (type/value). save rebuilds the whole document from
 * the list. Attribute values come from an AttributeCallback when given, or else from each stored
 * config. The output goes to a temp file in the config's directory and is then copied over the
 * config file. addConfig, removeConfig and save lock the list object itself.
 */
package com.fensalor.mq.config.base;

import com.fensalor.mq.config.service.AttributeCallback;
import com.fensalor.mq.config.service.MQServiceConfig;
import com.fensalor.mq.server.DtdDefination;
import com.fensalor.mq.server.MQConfigItem;
import com.fensalor.mq.util.FileUtils;
import com.fensalor.server.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MQConfigParser {

	/**
	 * Resolved from the item's file name through Config.getFile. After release it is null, and
	 * parse then throws.
	 */
	private File configFile;
	/**
	 * Created lazily by getConfigList. parse appends to it rather than replacing it, so a second
	 * parse without release adds every entry again.
	 */
	private LinkedList<MQServiceConfig> configList;
	private DtdDefination dtdDef;
	private MQConfigItem configItem;

	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return configFile;
	}

	public MQConfigParser(MQConfigItem configItem) {
		super();
		this.configItem = configItem;
		this.configFile = Config.getFile(configItem.getFileName());
		this.dtdDef = configItem.getDtdDefination();
	}

	/**
	 * The file must be a regular file that is both readable and writable; a read-only file is
	 * rejected even though parse only reads it.
	 */
	public LinkedList<MQServiceConfig> parse() throws Exception {
		if (configFile == null) {
			throw new Exception("configFile is null");
		}
		if (!configFile.isFile()) {
			throw new Exception("configFile " + configFile + " is not a file");
		}
		if (!configFile.canRead() || !configFile.canWrite()) {
			throw new Exception("configFile " + configFile + " not accessable");
		}

		FileInputStream fis = new FileInputStream(configFile);

		configList = getConfigList();

		DocumentBuilderFactory factory;
		factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder;
		Document doc;

		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(fis);
		} catch (Exception e) {
			throw new Exception("load moduls from " + fis + " fail.", e);
		} finally {
			// The input stream is closed on success and on failure, and any parse error is
			// rethrown wrapped.
			fis.close();
		}

		Element root = doc.getDocumentElement();
		if (!dtdDef.getRootTagName().equals(root.getTagName())) {
			throw new Exception("Root Element Tagname is " + root.getTagName() + ",excepted " + dtdDef.getRootTagName());
		}

		// getElementsByTagName returns matching elements at any depth under the root, in document
		// order, not only direct children.
		NodeList children = root.getElementsByTagName(dtdDef.getItemTagName());
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) item;

				configList.add(parseConfig(element));
			}
		}
		return configList;

	}

	/**
	 * Duplicate detection relies on MQServiceConfig.equals, so an equal config already in the list
	 * is not added again.
	 */
	public void addConfig(MQServiceConfig config) {
		synchronized (getConfigList()) {
			if (!configList.contains(config)) {
				configList.add(config);
			}
		}
	}

	public LinkedList<MQServiceConfig> getConfigList() {
		if (configList == null) {
			configList = new LinkedList<MQServiceConfig>();
		}
		return configList;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing name, type or value, so such entries
	 * are added with empty text. The attribute and argument lookups also search all descendants of
	 * the item. A config without a class name takes the item's default before validate, which may
	 * throw.
	 */
	protected MQServiceConfig parseConfig(Element element) throws Exception {
		MQServiceConfig config = new MQServiceConfig();

		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			config.addProperty(attr.getNodeName(), attr.getNodeValue());
		}

		NodeList attrNodes = element.getElementsByTagName(dtdDef.getItemAttrTagName());
		for (int i = 0; i < attrNodes.getLength(); i++) {
			Element attrNode = (Element) attrNodes.item(i);
			config.addAttribute(attrNode.getAttribute("name"), attrNode.getAttribute("value"));
		}

		NodeList argNodes = element.getElementsByTagName(dtdDef.getItemArgTagName());
		for (int i = 0; i < argNodes.getLength(); i++) {
			Element argNode = (Element) argNodes.item(i);
			config.addArgument(argNode.getAttribute("type"), argNode.getAttribute("value"));
		}

		if (config.getClassName() == null) {
			config.setClassName(configItem.getClassName());
		}
		config.validate();
		return config;
	}

	public void save(AttributeCallback callback) throws Exception {

		DocumentBuilderFactory factory;
		factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc;
		builder = factory.newDocumentBuilder();
		doc = builder.newDocument();

		Element root = doc.createElement(dtdDef.getRootTagName());

		// The temp file is created in the config file's own directory, so the later copy stays on
		// the same disk location.
		File tmpFile = File.createTempFile("config", "xml", configFile.getParentFile());

		synchronized (getConfigList()) {
			for (MQServiceConfig config : getConfigList()) {
				Map<String, String> attributes = null;
				if (callback != null) {
					attributes = callback.getAttributes(config);
				} else {
					attributes = config.getAttributes();
				}
				Element container = doc.createElement(dtdDef.getItemTagName());

				Map<String, String> props = config.getProperties();
				for (String key : props.keySet()) {
					container.setAttribute(key, props.get(key));
				}

				List<String> types = config.getArgumentTypes();
				List<Object> args = config.getArgumentValues();
				// Types and values are paired by index. String.valueOf writes a null value as the
				// text "null".
				if (types != null) {
					for (int i = 0; i < types.size(); i++) {
						String argType = types.get(i);
						Object argValue = args.get(i);
						Element arg = doc.createElement(dtdDef.getItemArgTagName());
						arg.setAttribute("type", argType);
						arg.setAttribute("value", String.valueOf(argValue));
						container.appendChild(arg);
					}
				}

				// Attribute elements are written after the argument elements within each item.
				if (attributes != null) {

					for (String key : attributes.keySet()) {
						Element attr = doc.createElement(dtdDef.getItemAttrTagName());
						attr.setAttribute("name", key);
						attr.setAttribute("value", attributes.get(key));
						container.appendChild(attr);
					}
				}

				root.appendChild(container);
			}
		}
		doc.appendChild(root);

		// createTempFile has already created the file, so this branch normally does nothing.
		if (!tmpFile.exists())
			tmpFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(tmpFile);
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer;

			transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource();
			source.setNode(doc);
			StreamResult result = new StreamResult();
			result.setOutputStream(fos);
			transformer.transform(source, result);

			// The config file is overwritten only after the transform has fully written the temp
			// file.
			FileUtils.copyFile(tmpFile, configFile);

		} finally {
			if (fos != null)
				fos.close();
			// The temp file is deleted whether the write and copy succeeded or failed.
			if (tmpFile != null && tmpFile.exists())
				tmpFile.delete();
		}

	}

	public boolean removeConfig(MQServiceConfig config) {
		synchronized (getConfigList()) {
			return getConfigList().remove(config);
		}
	}

	/**
	 * Also empties the in-memory list, so a following parse starts fresh.
	 */
	public void release() {
		if (configFile != null)
			configFile = null;

		getConfigList().clear();
	}

}
