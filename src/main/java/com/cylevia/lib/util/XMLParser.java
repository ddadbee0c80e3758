package com.cylevia.lib.util;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a UTF-8 XML reply: tag values, attributes, and lists of items filled by field name.
 */
public class XMLParser {
	private static final MyLogger logger = MyLogger.getLogger("XMLParser");

	// null when the data did not parse
	private Element mRoot = null;

	public XMLParser(byte[] data) {
		if (data == null) {
			logger.e("XMLParser() no data");
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// a bad reply is logged below, not printed by the parser
			builder.setErrorHandler(new DefaultHandler());
			Document doc = builder.parse(new ByteArrayInputStream(data));
			mRoot = doc.getDocumentElement();
		} catch (Exception e) {
			logger.e("XMLParser() parse failed: " + e);
			mRoot = null;
		}
	}

	public Element getRoot() {
		return mRoot;
	}

	// text of the first element of that name anywhere, null when absent
	public String getValueByTag(String tag) {
		Element e = first(mRoot, tag);
		return e == null ? null : text(e);
	}

	// the share link: text of the first element named as the key word, else of the first
	// element whose name holds it
	public String getValueByTagWithKeyWord(String keyWord) {
		String value = getValueByTag(keyWord);
		if (value != null || mRoot == null) {
			return value;
		}
		NodeList all = mRoot.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.getTagName().contains(keyWord)) {
				return text(e);
			}
		}
		return null;
	}

	// an attribute of the first element of that name, null when either is absent
	public String getAttributeByTag(String tag, String attr) {
		Element e = first(mRoot, tag);
		if (e == null || !e.hasAttribute(attr)) {
			return null;
		}
		return e.getAttribute(attr);
	}

	// every element of that name anywhere, null when there is none
	public <T> List<T> getListByTag(String tag, Class<T> clazz) {
		if (mRoot == null) {
			return null;
		}
		return toList(mRoot.getElementsByTagName(tag), clazz);
	}

	// as getListByTag; fields come from child elements and attributes alike
	public <T> List<T> getListByTagAndAttribute(String tag, Class<T> clazz) {
		return getListByTag(tag, clazz);
	}

	// the items of the <parent> whose "id" attribute is id (the id-th <parent> when none has
	// one); an empty list when there is no such parent
	public <T> List<T> getListByTagsAndID(String parentTag, String itemTag, int id, Class<T> clazz) {
		logger.v("getListByTagsAndID() ---> Enter");
		List<Element> parents = elements(mRoot, parentTag);
		Element parent = null;
		boolean hasId = false;
		for (Element p : parents) {
			if (p.hasAttribute("id")) {
				hasId = true;
				if (String.valueOf(id).equals(p.getAttribute("id"))) {
					parent = p;
					break;
				}
			}
		}
		if (!hasId && id >= 0 && id < parents.size()) {
			parent = parents.get(id);
		}
		List<T> list = null;
		if (parent != null) {
			list = toList(parent.getElementsByTagName(itemTag), clazz);
		}
		logger.v("getListByTagsAndID() ---> Exit");
		return list == null ? new ArrayList<T>() : list;
	}

	// the items of the first <parent> whose attribute attrName is attrValue; null when there is
	// no such parent, an empty list when it has no items
	public <T> List<T> getListByTagsAndAttributeID(String parentTag, String attrName,
			String attrValue, String itemTag, Class<T> clazz) {
		logger.v("getListByTagsAndAttributeID() ---> Enter");
		for (Element p : elements(mRoot, parentTag)) {
			if (p.hasAttribute(attrName) && p.getAttribute(attrName).equals(attrValue)) {
				List<T> list = toList(p.getElementsByTagName(itemTag), clazz);
				logger.v("getListByTagsAndAttributeID() ---> Exit");
				return list == null ? new ArrayList<T>() : list;
			}
		}
		logger.v("getListByTagsAndAttributeID() ---> Exit null");
		return null;
	}

	// the <item>s of the first <parent> that has some; the parent may share its name with an
	// item field (<orderinfo><item><type/><orderinfo/></item></orderinfo>); null when none
	public <T> List<T> getListForOrderInfo(String parentTag, String itemTag, Class<T> clazz) {
		logger.v("getListForOrderInfo() ---> Enter");
		for (Element p : elements(mRoot, parentTag)) {
			List<Element> items = new ArrayList<Element>();
			NodeList children = p.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n instanceof Element && ((Element) n).getTagName().equals(itemTag)) {
					items.add((Element) n);
				}
			}
			if (!items.isEmpty()) {
				List<T> list = new ArrayList<T>();
				for (Element item : items) {
					list.add(fill(item, clazz));
				}
				logger.v("getListForOrderInfo() ---> Exit");
				return list;
			}
		}
		logger.v("getListForOrderInfo() ---> Exit null");
		return null;
	}

	// null when there is no element
	private static <T> List<T> toList(NodeList nodes, Class<T> clazz) {
		if (nodes.getLength() == 0) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(fill((Element) nodes.item(i), clazz));
		}
		return list;
	}

	// a new item whose public String fields take the values of the element's attributes and
	// child elements of the same names (a child wins over an attribute)
	private static <T> T fill(Element e, Class<T> clazz) {
		T item;
		try {
			item = clazz.getConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalArgumentException("no public no-arg constructor: " + clazz, ex);
		}
		for (Field f : clazz.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
				continue;
			}
			String value = null;
			if (e.hasAttribute(f.getName())) {
				value = e.getAttribute(f.getName());
			}
			Element child = firstChild(e, f.getName());
			if (child != null) {
				value = text(child);
			}
			if (value != null) {
				try {
					f.set(item, value);
				} catch (IllegalAccessException ex) {
					// public fields only
				}
			}
		}
		return item;
	}

	private static Element first(Element root, String tag) {
		if (root == null) {
			return null;
		}
		if (root.getTagName().equals(tag)) {
			return root;
		}
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	// the root too, then the descendants, in document order
	private static List<Element> elements(Element root, String tag) {
		List<Element> list = new ArrayList<Element>();
		if (root == null) {
			return list;
		}
		if (root.getTagName().equals(tag)) {
			list.add(root);
		}
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static Element firstChild(Element e, String tag) {
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element e) {
		return e.getTextContent().trim();
	}
}
