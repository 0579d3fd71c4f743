/*
 * Stand-in part of the platform's XMPP server: one XML element of a stanza as the server reads
 * and writes it (name, attributes in order, text or CDATA, children), serialised in plain or
 * slim form.
 */
package platform.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Element {
	public final String name;
	public final Map<String, String> attrs = new LinkedHashMap<>();
	public final List<Element> children = new ArrayList<>();
	public Element parent;
	private final StringBuilder text = new StringBuilder();
	private boolean cdata;

	public Element(String name) {
		this.name = name;
	}

	public Element(String name, String xmlns) {
		this.name = name;
		if (xmlns != null) {
			attrs.put("xmlns", xmlns);
		}
	}

	public Element attr(String key, Object value) {
		if (value != null) {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	public String attr(String key) {
		return attrs.get(key);
	}

	public Element add(Element child) {
		if (child != null) {
			children.add(child);
			child.parent = this;
		}
		return this;
	}

	/** Adds a new child and returns it. */
	public Element addChild(String name, String xmlns) {
		Element e = new Element(name, xmlns);
		add(e);
		return e;
	}

	public Element text(String value) {
		if (value != null) {
			text.append(value);
		}
		return this;
	}

	/** Text written as CDATA (JSON bodies of the management protocol). */
	public Element cdata(String value) {
		cdata = true;
		return text(value);
	}

	public String text() {
		return text.toString();
	}

	/** The namespace in effect: the element's own xmlns or its parent's. */
	public String ns() {
		String own = attrs.get("xmlns");
		if (own != null) {
			return own;
		}
		return parent == null ? null : parent.ns();
	}

	public Element child(String name) {
		for (Element c : children) {
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	public Element child(String name, String ns) {
		for (Element c : children) {
			if (c.name.equals(name) && (ns == null || ns.equals(c.ns()))) {
				return c;
			}
		}
		return null;
	}

	public List<Element> children(String name) {
		List<Element> list = new ArrayList<>();
		for (Element c : children) {
			if (name == null || c.name.equals(name)) {
				list.add(c);
			}
		}
		return list;
	}

	public String childText(String name) {
		Element c = child(name);
		return c == null ? null : c.text();
	}

	/** The first child, the payload of an IQ. */
	public Element first() {
		for (Element c : children) {
			if (!c.name.equals("error")) {
				return c;
			}
		}
		return null;
	}

	public Element copy() {
		Element e = new Element(name);
		e.attrs.putAll(attrs);
		e.text.append(text);
		e.cdata = cdata;
		for (Element c : children) {
			e.add(c.copy());
		}
		return e;
	}

	@Override
	public String toString() {
		return toXml(null);
	}

	public String toXml(Slim slim) {
		StringBuilder sb = new StringBuilder();
		write(sb, slim, false);
		return sb.toString();
	}

	/** The opening tag only (stream headers). */
	public String openTag(Slim slim) {
		StringBuilder sb = new StringBuilder();
		write(sb, slim, true);
		return sb.toString();
	}

	private void write(StringBuilder sb, Slim slim, boolean openOnly) {
		String outName = slim == null ? name : slim.toElement(name);
		sb.append('<').append(outName);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			String key = a.getKey();
			String value = a.getValue();
			if (slim != null) {
				if ("xmlns".equals(key) || key.startsWith("xmlns:") || ("attribute".equals(name) && "name".equals(key))
						|| ("type".equals(key) && ("message".equals(name) || "iq".equals(name) || "presence".equals(name)))) {
					value = slim.toValue(value);
				}
				key = slim.toAttribute(key);
			}
			sb.append(' ').append(key).append("=\"").append(escape(value)).append('"');
		}
		if (openOnly) {
			sb.append('>');
			return;
		}
		if (children.isEmpty() && text.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (text.length() > 0) {
			String t = text.toString();
			if (cdata) {
				if (slim != null && ("elvavo-request".equals(name) || "elvavo-response".equals(name) || "query".equals(name))) {
					t = slim.toText(t);
				}
				sb.append("<![CDATA[").append(t.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
			} else {
				sb.append(escape(t));
			}
		}
		for (Element c : children) {
			c.write(sb, slim, false);
		}
		sb.append("</").append(outName).append('>');
	}

	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
