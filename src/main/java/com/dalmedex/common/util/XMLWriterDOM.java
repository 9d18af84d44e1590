/*
 * Builds indented XML text from a DOM tree. The output is the heading followed by a recursive walk
 * in which each element opens on its own line with escaped attributes, its children sit four
 * spaces deeper, and the closing tag gets its own line. Text nodes are skipped, so character data
 * survives only inside CDATA sections. write then stores the text as UTF-8 bytes in a file.
 */
package com.dalmedex.common.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class contains some code to pretty print a DOM Node to a StringBuffer
 * using Indentation
 */
public class XMLWriterDOM {
	public static final String TAB = "    ";

	/**
	 * Only the root element is walked; comments or processing instructions outside it are not
	 * written.
	 */
	public static StringBuffer getDocument(final Document doc)
			throws IOException {
		final StringBuffer sb = new StringBuffer();
		outputHeading(doc, sb);
		outputElement(doc.getDocumentElement(), "", sb);
		return sb;
	}

	/**
	 * Replaces any existing file, writing the bytes one at a time to an unbuffered stream that is
	 * closed in finally.
	 */
	public static void write(final StringBuffer sb, final String xmlFileName)
			throws IOException {
		// The heading declares no encoding, so readers take the file as UTF-8
		byte[] buf = sb.toString().getBytes(StandardCharsets.UTF_8);
		final OutputStream outputStream = new FileOutputStream(xmlFileName);
		try {
			for (int i = 0; i < buf.length; i++) {
				outputStream.write(buf[i]);
			}
		} finally {
			outputStream.close();
		}
		buf = null;
	}

	/**
	 * No document or no doctype gives <?xml version="1.0"?>. A doctype with neither public nor
	 * system id adds standalone="yes", and any other doctype adds standalone="no".
	 */
	public static void outputHeading(final Document doc, final StringBuffer sb) {
		sb.append("<?xml version=\"1.0\"");
		if (doc == null) {
			appendLine("?>", sb);
			return;
		}

		final DocumentType doctype = doc.getDoctype();
		if (doctype == null) {
			appendLine("?>", sb);
			return;
		}

		if ((doctype.getPublicId() == null) && (doctype.getSystemId() == null)) {
			appendLine(" standalone=\"yes\"?>", sb);
		} else {
			appendLine(" standalone=\"no\"?>", sb);
		}
	}

	/**
	 * Elements never self-close, so an empty <a> is written as "<a>" and "</a>" on two lines. Only
	 * attribute values are escaped; names and other content are written unchanged.
	 */
	private static void outputElement(final Element node, final String indent,
			final StringBuffer sb) {
		sb.append(indent).append("<").append(node.getTagName());

		final NamedNodeMap nm = node.getAttributes();
		for (int i = 0; i < nm.getLength(); i++) {
			final Attr attr = (Attr) nm.item(i);
			sb.append(" ").append(attr.getName()).append("=\"").append(
					escape(attr.getValue())).append("\"");
		}

		appendLine(">", sb);

		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// Indent grows by TAB per level, so an element two levels below the root is written
			// after 8 spaces.
			outputloop(list.item(i), indent + TAB, sb);
		}

		appendLine(indent + "</" + node.getTagName() + ">", sb);
	}

	private static void outputCDATASection(final CDATASection node,
			final String indent, final StringBuffer sb) {
		// CDATA data is written unchanged.
		appendLine(indent + "<![CDATA[" + node.getData() + "]]>", sb);
	}

	private static void outputComment(final Comment node, final String indent,
			final StringBuffer sb) {
		appendLine(indent + "<!-- " + node.getData() + " -->", sb);
	}

	private static void outputProcessingInstructionNode(
			final ProcessingInstruction node, final String indent,
			final StringBuffer sb) {
		appendLine(indent + "<?" + node.getTarget() + " " + node.getData()
				+ "?>", sb);
	}

	private static void outputloop(final Node node, final String indent,
			final StringBuffer sb) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			outputElement((Element) node, indent, sb);
			break;

		case Node.TEXT_NODE:
			// text nodes are not written
			break;

		case Node.CDATA_SECTION_NODE:
			outputCDATASection((CDATASection) node, indent, sb);
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			outputProcessingInstructionNode((ProcessingInstruction) node,
					indent, sb);
			break;

		case Node.COMMENT_NODE:
			outputComment((Comment) node, indent, sb);
			break;

		// Other types, such as an entity reference, put the line "Unknown node type: 5" into the
		// XML text itself.
		default:
			appendLine("Unknown node type: " + node.getNodeType(), sb);
			break;
		}
	}

	/**
	 * Escapes the characters that may not stand as they are in an attribute value between double
	 * quotes; null is written as the text null.
	 */
	public static String escape(final String value) {
		// The & is replaced first so the ampersands of inserted entities are not escaped again:
		// a<"b becomes a&lt;&quot;b. The characters > and ' are left as they are.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void appendLine(final String line, final StringBuffer sb) {
		// The separator is platform dependent, so lines end in CRLF on Windows.
		sb.append(line).append(System.getProperty("line.separator"));
	}
}
