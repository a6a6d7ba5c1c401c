package com.vallenor.library.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for text read from the church and feed XML documents.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Text of an element or attribute as a single line: entities left escaped by the server
     * (double-escaped "&amp;amp;" style) are decoded, every run of whitespace (line breaks, tabs)
     * becomes one space, and the result is trimmed. Null gives the empty string.
     */
    public static String getFromXML(String s) {
        if (s == null) {
            return "";
        }
        return collapseWhitespace(decodeEntities(s)).trim();
    }

    /**
     * Text that keeps its layout: entities are decoded, line breaks are normalised to "\n", tabs
     * become spaces, spaces at the start and end of each line are dropped, and the whole is trimmed.
     * Null gives the empty string.
     */
    public static String getPreformattedFromXML(String s) {
        if (s == null) {
            return "";
        }
        String text = decodeEntities(s).replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines[i].trim());
        }
        return sb.toString().trim();
    }

    /**
     * Text content of the first direct child element of parent named tag, or null when parent is
     * null or has no such child.
     */
    public static String getFirstChildrenValue(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static String collapseWhitespace(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean inSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!inSpace) {
                    sb.append(' ');
                    inSpace = true;
                }
            } else {
                sb.append(c);
                inSpace = false;
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the XML/HTML entities still present in parsed text: the five XML ones, &amp;nbsp;
     * and numeric references (decimal and hex). Unknown entities are left as they are.
     */
    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                String decoded = decodeEntity(name);
                if (decoded != null) {
                    sb.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00A0";
            default:
                if (name.startsWith("#")) {
                    try {
                        int code = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        return new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
                return null;
        }
    }
}
