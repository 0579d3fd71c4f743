/*
 * Stand-in part of the platform's XMPP server: a small lenient tag reader for the client's
 * stream. It reads the open stream header (whose prefixes, such as sdk:, may be undeclared) and
 * then one whole top-level stanza at a time; with a Slim map it turns the slim names, values and
 * JSON back into the full form while reading.
 */
package platform.xmpp;

import java.io.IOException;
import java.io.Reader;

public final class XmlReader {
	private final Reader in;
	private int pushed = -2;
	private Slim slim;

	public XmlReader(Reader in) {
		this.in = in;
	}

	public void setSlim(Slim slim) {
		this.slim = slim;
	}

	private int read() throws IOException {
		if (pushed != -2) {
			int c = pushed;
			pushed = -2;
			return c;
		}
		return in.read();
	}

	private void unread(int c) {
		pushed = c;
	}

	/** One token: a start tag (Element, open or self-closed), an end tag, or text. */
	private static final class Token {
		static final int START = 1, END = 2, TEXT = 3, EOF = 4;
		int kind;
		String name;
		boolean selfClosing;
		boolean cdata;
		String text;
		Element element;
	}

	private Token next() throws IOException {
		Token t = new Token();
		int c = read();
		if (c < 0) {
			t.kind = Token.EOF;
			return t;
		}
		if (c != '<') {
			StringBuilder sb = new StringBuilder();
			while (c >= 0 && c != '<') {
				sb.append((char) c);
				c = read();
			}
			if (c == '<') {
				unread(c);
			}
			t.kind = Token.TEXT;
			t.text = unescape(sb.toString());
			return t;
		}
		c = read();
		if (c == '?') {
			skipUntil("?>");
			return next();
		}
		if (c == '!') {
			StringBuilder head = new StringBuilder();
			for (int i = 0; i < 2; i++) {
				head.append((char) read());
			}
			if (head.toString().equals("--")) {
				skipUntil("-->");
				return next();
			}
			// "[CDATA["
			for (int i = 0; i < 5; i++) {
				head.append((char) read());
			}
			StringBuilder sb = new StringBuilder();
			while (true) {
				int x = read();
				if (x < 0) {
					break;
				}
				sb.append((char) x);
				int n = sb.length();
				if (n >= 3 && sb.charAt(n - 1) == '>' && sb.charAt(n - 2) == ']' && sb.charAt(n - 3) == ']') {
					sb.setLength(n - 3);
					break;
				}
			}
			t.kind = Token.TEXT;
			t.cdata = true;
			t.text = sb.toString();
			return t;
		}
		StringBuilder raw = new StringBuilder();
		char quote = 0;
		while (c >= 0) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = (char) c;
			} else if (c == '>') {
				break;
			}
			raw.append((char) c);
			c = read();
		}
		if (c < 0) {
			t.kind = Token.EOF;
			return t;
		}
		String s = raw.toString().trim();
		if (s.startsWith("/")) {
			t.kind = Token.END;
			t.name = name(s.substring(1).trim());
			return t;
		}
		t.kind = Token.START;
		if (s.endsWith("/")) {
			t.selfClosing = true;
			s = s.substring(0, s.length() - 1);
		}
		t.element = parseTag(s);
		t.name = t.element.name;
		return t;
	}

	private String name(String n) {
		return slim == null ? n : slim.fromElement(n);
	}

	private Element parseTag(String s) {
		int i = 0;
		while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		Element e = new Element(name(s.substring(0, i)));
		while (i < s.length()) {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = s.substring(i, eq).trim();
			int q = eq + 1;
			while (q < s.length() && Character.isWhitespace(s.charAt(q))) {
				q++;
			}
			if (q >= s.length()) {
				break;
			}
			char quote = s.charAt(q);
			int end = s.indexOf(quote, q + 1);
			if (end < 0) {
				end = s.length();
			}
			String value = unescape(s.substring(q + 1, end));
			if (slim != null) {
				key = slim.fromAttribute(key);
				if ("xmlns".equals(key) || key.startsWith("xmlns:") || ("attribute".equals(e.name) && "name".equals(key))
						|| ("type".equals(key) && ("message".equals(e.name) || "iq".equals(e.name) || "presence".equals(e.name)))) {
					value = slim.fromValue(value);
				}
			}
			e.attrs.put(key, value);
			i = end + 1;
		}
		return e;
	}

	private void skipUntil(String end) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) >= 0) {
			sb.append((char) c);
			if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end)) {
				return;
			}
		}
	}

	/**
	 * The stream header: skips the XML declaration and returns the (still open) root tag, or null
	 * at end of stream. With detectSlim, a root that is not stream:stream in plain form switches
	 * the reader to the app's slim map when that map knows it.
	 */
	public Element readHeader(boolean detectSlim) throws IOException {
		while (true) {
			Token t = next();
			if (t.kind == Token.EOF) {
				return null;
			}
			if (t.kind == Token.START) {
				if (detectSlim && slim == null && !"stream:stream".equals(t.name)) {
					Slim map = Slim.get();
					if (map != null && "stream:stream".equals(map.fromElement(t.name))) {
						// re-read the tag's attributes in full form
						slim = map;
						Element full = new Element("stream:stream");
						for (java.util.Map.Entry<String, String> a : t.element.attrs.entrySet()) {
							String key = map.fromAttribute(a.getKey());
							String value = a.getValue();
							if ("xmlns".equals(key) || key.startsWith("xmlns:")) {
								value = map.fromValue(value);
							}
							full.attrs.put(key, value);
						}
						return full;
					}
				}
				return t.element;
			}
		}
	}

	public boolean isSlim() {
		return slim != null;
	}

	/**
	 * The next whole top-level stanza; a new stream header comes back as an open
	 * "stream:stream" element. Null at the end of the stream (its closing tag or EOF).
	 */
	public Element readStanza() throws IOException {
		while (true) {
			Token t = next();
			if (t.kind == Token.EOF) {
				return null;
			}
			if (t.kind == Token.END) {
				if (t.name.equals("stream:stream") || t.name.endsWith(":stream") || t.name.equals("stream")) {
					return null;
				}
				continue;
			}
			if (t.kind == Token.TEXT) {
				continue;
			}
			if (t.name.equals("stream:stream")) {
				return t.element;
			}
			if (!t.selfClosing) {
				readContent(t.element);
			}
			return t.element;
		}
	}

	private void readContent(Element parent) throws IOException {
		String previousTag = parent.name;
		while (true) {
			Token t = next();
			switch (t.kind) {
				case Token.EOF:
					return;
				case Token.END:
					return;
				case Token.TEXT:
					if (t.cdata) {
						String text = t.text;
						if (slim != null && ("elvavo-request".equals(previousTag) || "elvavo-response".equals(previousTag) || "query".equals(previousTag))) {
							text = slim.fromText(text);
						}
						parent.cdata(text);
					} else if (!t.text.trim().isEmpty() || parent.children.isEmpty()) {
						parent.text(t.text);
					}
					break;
				default:
					parent.add(t.element);
					previousTag = t.name;
					if (!t.selfClosing) {
						readContent(t.element);
					}
					previousTag = t.name;
			}
		}
	}

	public static String unescape(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i) {
				String ent = s.substring(i + 1, semi);
				String rep = null;
				switch (ent) {
					case "amp": rep = "&"; break;
					case "lt": rep = "<"; break;
					case "gt": rep = ">"; break;
					case "quot": rep = "\""; break;
					case "apos": rep = "'"; break;
					default:
						try {
							if (ent.startsWith("#x")) {
								rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
							} else if (ent.startsWith("#")) {
								rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
							}
						} catch (IllegalArgumentException e) {
							rep = null;
						}
				}
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
