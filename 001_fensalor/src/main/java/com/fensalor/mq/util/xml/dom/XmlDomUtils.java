/*
 * Reads and writes XML configuration files through the JDK DOM and transformer APIs. Parsing opens
 * a file, builds a Document with a builder from the shared factory, which has external entities,
 * external DTD loading and XInclude turned off, and returns the elements with a given tag.
 * Settings are kept as child elements named attribute that carry name and value attributes;
 * addElement builds them and parseElement reads them back. save serializes a Document to a
 * temporary file and then swaps it in for the target.
 */
package com.fensalor.mq.util.xml.dom;

import com.fensalor.mq.util.FileUtils;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlDomUtils {

    // 保存属性配置文件的Element 标识
    private static final String ELE_ATTRIBUTE = "attribute";
    // 保存Element 对应属性名
    private static final String ELE_NAME = "name";
    // 保存Element 对应属性的值
    private static final String ELE_VALUE = "value";

    /**
     * Appended to the target's absolute path, so conf.xml is first written as conf.xml.temp.
     */
    private static final String DEF_TEMP_SUFFIX = ".temp";

    // 更新后的文件是否需要格式化
    private static final boolean DEF_INDENT = true;

    private static final String DEF_ENCODING = "utf-8";

    private static final String DEF_XML_VERSION = "1.0";

    /** 用于解析配置文件, 生成对应的Document */
    private static final DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory
            .newInstance();

    // 禁止解析时加载外部实体
    static {
        try {
            docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持时保持默认配置
        }
        docBuildFactory.setXIncludeAware(false);
    }

    /** 工厂实例. 用于生成Transformer. 用于存储属性文件 */
    private static final TransformerFactory formetFactory = TransformerFactory
            .newInstance();

    private XmlDomUtils() {
    }

    /**
     * The stream is closed in finally whether parsing succeeds or throws.
     */
    public static List<Element> parse(File file, String filterTagName)
            throws Exception {
        InputStream inputStream = null;
        try {
            // 初始化解析xml 的输入流
            inputStream = new FileInputStream(file);

            inputStream = new BufferedInputStream(inputStream);

            // 解析生成对应的Document 对象
            Document doc = getDocBuilder().parse(inputStream);

            // 找到Document 中对应的Tag Element
            return parse(doc, filterTagName);
        } finally {
            IOUtils.closeIO(inputStream);
        }

    }

    /**
     * getElementsByTagName returns every matching descendant in document order; when none match
     * the result is an empty list.
     */
    public static List<Element> parse(Document document, String filterTagName)
            throws Exception {
        List<Element> rs = new ArrayList<Element>();
        // 找到doc 中标\记为filterTagName 的Element
        NodeList list = document.getElementsByTagName(filterTagName);
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                rs.add((Element) list.item(i));
            }
        }
        return rs;
    }

    /**
     * Searches only below element; element itself is left out even if its tag matches.
     */
    public static List<Element> parse(Element element, String filterTagName)
            throws Exception {
        List<Element> rs = new ArrayList<Element>();
        // 找到element 中标\记为filterTagName 的Element
        NodeList list = element.getElementsByTagName(filterTagName);
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                rs.add((Element) list.item(i));
            }
        }
        return rs;
    }

    public static List<Element> parse(String fileName, String filterTagName)
            throws Exception {
        return parse(new File(fileName), filterTagName);
    }

    public static void save(Document doc, File file) throws Exception {
        save(doc, file, new File(file.getAbsolutePath() + DEF_TEMP_SUFFIX),
                DEF_ENCODING, DEF_INDENT);
    }

    /**
     * Output goes to tempFile first; if the transform throws, newFile has not been touched yet,
     * because the delete and rename run only after the output is flushed and closed.
     */
    public static void save(Document doc, File newFile, File tempFile,
            String encoding, boolean indent) throws Exception {

        // 初始化Document
        DOMSource docSource = new DOMSource(doc);

        OutputStream outputStream = null;
        try {
            // 初始化xml 文件输出流
            outputStream = new FileOutputStream(tempFile);

            outputStream = new BufferedOutputStream(outputStream);

            StreamResult xmlResult = new StreamResult(outputStream);

            // 生成配置转换器
            Transformer transformer = formetFactory.newTransformer();

            // 设置编码
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

            // 是否需要格式化xml
            transformer.setOutputProperty(OutputKeys.INDENT,
                    (indent ? "yes" : "no"));

            // 转换配置文件到新的配置文件
            transformer.transform(docSource, xmlResult);
            // 将输出流刷入文件
            outputStream.flush();
            IOUtils.closeIO(outputStream);

            // 用临时文件替换原文件
            FileUtils.delete(newFile);
            // The target is deleted before the rename so that the temp file can take over its
            // name.
            FileUtils.rename(tempFile, newFile);
        } finally {
            IOUtils.closeIO(outputStream);
        }
    }

    /**
     * When StringUtils.isEmpty reports rootName empty, the Document is returned with no root
     * element.
     */
    public static Document createDocument(String version, String rootName)
            throws Exception {
        Document doc = getDocBuilder().newDocument();

        // 设置xml Version
        doc.setXmlVersion(version);

        // 追加根元素
        if (!StringUtils.isEmpty(rootName)) {
            doc.appendChild(doc.createElement(rootName));
        }
        return doc;
    }

    /**
     * The element is created by doc but not attached to it, so the caller must append it. For
     * example, name broker with the map {size=10} gives <broker><attribute name="size"
     * value="10"/></broker>, with children in the map's iteration order.
     */
    public static Element addElement(Document doc, String name,
            Map<String, String> attrMap) throws Exception {
        Element element = doc.createElement(name);
        // 属性元素添加属性
        for (Map.Entry<String, String> currentProp : attrMap.entrySet()) {
            buildElement(doc, element, currentProp.getKey(),
                    currentProp.getValue());
        }
        return element;
    }

    /**
     * Returns parent, not the new attribute child, so further children can be added to the same
     * parent.
     */
    public static Element buildElement(Document doc, Element parent,
            String elementName, String attrValue) {
        Element e = doc.createElement(ELE_ATTRIBUTE);
        e.setAttribute(ELE_NAME, elementName);
        e.setAttribute(ELE_VALUE, attrValue);
        parent.appendChild(e);
        return parent;
    }

    /**
     * Only direct element children are read, and text or comment nodes are skipped; when two
     * children share a name, the later child's value wins.
     */
    public static Map<String, String> parseElement(Element e) throws Exception {
        NodeList list = e.getChildNodes();
        Map<String, String> rs = new HashMap<String, String>();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
               Element currentChild = (Element) list.item(i);
               rs.put(currentChild.getAttribute(ELE_NAME), currentChild.getAttribute(ELE_VALUE));
            }
        }
        return rs;
    }

    public static Document createDocument(String rootName) throws Exception {
        return createDocument(DEF_XML_VERSION, rootName);
    }

    /**
     * Each call makes a new builder from the shared factory, so every parse gets the entity
     * settings from the static block.
     */
    public static DocumentBuilder getDocBuilder() throws Exception {
        return docBuildFactory.newDocumentBuilder();
    }
}
