package io.dcloud.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML document into a tree of DHNode.
 */
public class XmlUtil {

	/** One element: its tag, attributes and child elements. */
	public static class DHNode {
		private final Element mElement;

		DHNode(Element element) {
			mElement = element;
		}
	}

	/** The root element of the document, null when is is null or the document cannot be read. */
	public static DHNode XML_Parser(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(is).getDocumentElement();
			return root == null ? null : new DHNode(root);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The first child element of node named name, null when there is none. */
	public static DHNode getElement(DHNode node, String name) {
		ArrayList<DHNode> elements = getElements(node, name);
		return elements == null || elements.isEmpty() ? null : elements.get(0);
	}

	/** The child elements of node named name (in document order); null when node is null. */
	public static ArrayList<DHNode> getElements(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		ArrayList<DHNode> result = new ArrayList<DHNode>();
		NodeList children = node.mElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(name)) {
				result.add(new DHNode((Element) child));
			}
		}
		return result;
	}

	/** The attribute's value, null when node is null or has no such attribute. */
	public static String getAttributeValue(DHNode node, String name) {
		if (node == null || !node.mElement.hasAttribute(name)) {
			return null;
		}
		return node.mElement.getAttribute(name);
	}
}
