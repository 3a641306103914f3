/*
 * Small helpers for writing XML text: Tag and Attrs build attribute strings for single
 * self-closing elements, and Writer appends tags, groups and raw text to a StringBuilder with
 * optional two-space indentation. Writer tracks one indent string that startGroup and startCDATA
 * grow and endGroup and endCDATA shrink, so these calls must be paired for nesting to line up.
 * Attribute values are inserted as given, and escape() is the helper for text that holds markup
 * characters.
 */
package com.calbenix.nodecore.utils;

public class XmlOutput {

	public static class Tag {
		String name;
		String attrs;

		public Tag(String name) {
			this.name = name;
			this.attrs = "";
		}

		public Tag attr(String name, String value) {
			attrs += " " + name + "=\"" + value + "\"";
			return this;
		}

		public Tag add(Attrs attrs) {
			this.attrs += attrs.dat;
			return this;
		}

		/**
		 * Unlike add, this leaves the original tag unchanged. It returns a new tag with the same
		 * name and the combined attributes.
		 */
		public Tag addClone(Attrs attrs) {
			Tag out = new Tag(name);
			out.attrs = this.attrs + attrs.dat;
			return out;
		}
	}

	public static class Attrs {
		String dat = "";

		public Attrs attr(String name, String value) {
			dat += " " + name + "=\"" + value + "\"";
			return this;
		}
	}

	public static class Writer {
		protected String indnt = "";
		protected boolean indtOn = true;
		protected StringBuilder buffer = new StringBuilder();

		public Writer() {
		}

		protected String idt() {
			return indtOn ? indnt : "";
		}

		public Writer indent() {
			indnt += "  ";
			return this;
		}

		public Writer outdent() {
			// Removes two spaces, never going below an empty indent, so an extra outdent is
			// harmless.
			indnt = indnt.substring(0, Math.max(0, indnt.length() - 2));
			return this;
		}

		public Writer enableIndent(boolean yes) {
			indtOn = yes;
			return this;
		}

		/**
		 * Writes only the XML declaration with the values given, followed by a newline.
		 */
		public Writer writeHeader(String version, String encoding, String standalone) {
			buffer.append("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\" standalone=\"" + standalone + "\"?>\n");
			return this;
		}

		public Writer writeHeader() {
			return writeHeader("1.0", "UTF-8", "no");
		}

		public Writer startTag(String name) {
			buffer.append(idt() + "<" + name);
			return this;
		}

		public Writer attr(String name, String value) {
			buffer.append(" " + name + "=\"" + value + "\"");
			return this;
		}

		public Writer openTag() {
			buffer.append(">");
			return this;
		}

		public Writer endTag() {
			buffer.append(" />\n");
			return this;
		}

		public Writer endTag(boolean newLine) {
			buffer.append(newLine ? " />\n" : " />");
			return this;
		}

		/**
		 * Closes the open start tag and raises the indent for children. endGroup with the same
		 * name lowers it again.
		 */
		public Writer startGroup() {
			buffer.append(">\n");
			indent();
			return this;
		}

		public Writer startCDATA() {
			buffer.append(idt() + "<![CDATA[\n");
			indent();
			return this;
		}

		public Writer endCDATA() {
			outdent();
			buffer.append(idt() + "]]>\n");
			return this;
		}

		/**
		 * Writes no indent, so it suits an element opened with openTag whose content stayed on the
		 * same line.
		 */
		public Writer closeTag(String name) {
			buffer.append("</" + name + ">\n");
			return this;
		}

		public Writer endGroup(String name) {
			outdent();
			buffer.append(idt() + "</" + name + ">\n");
			return this;
		}

		/**
		 * In the verbatim case the other buffer is copied as is. Otherwise each of its lines gets
		 * the current indent, including a final line with no newline; "a\nb" with indent "  "
		 * becomes "  a\n  b".
		 */
		public Writer append(Writer writer, boolean verbatim) {
			if (verbatim) {
				buffer.append(writer.buffer);
				return this;
			}

			// indent every line of the other writer's output
			int curr = 0;
			StringBuilder buf = writer.buffer;
			int nxt = buf.indexOf("\n", curr);
			while (nxt >= 0) {
				buffer.append(idt() + buf.substring(curr, nxt + 1));
				curr = nxt + 1;
				nxt = buf.indexOf("\n", curr);
			}
			if (curr < buf.length()) {
				buffer.append(idt() + buf.substring(curr));
			}
			return this;
		}

		public Writer append(String data) {
			buffer.append(idt() + data);
			return this;
		}

		public Writer append(String data, boolean verbatim) {
			if (verbatim) {
				buffer.append(data);
			} else {
				buffer.append(idt() + data);
			}
			return this;
		}

		public Writer append(Tag tag) {
			// A Tag is always written as one self-closing element on its own line.
			buffer.append(idt() + "<" + tag.name + tag.attrs + "/>\n");
			return this;
		}

		public Writer append(Attrs attrs) {
			buffer.append(attrs.dat);
			return this;
		}

		@Override
		public String toString() {
			return buffer.toString();
		}

		/**
		 * The returned stream is built on this writer's own buffer rather than on a copy.
		 */
		public FileUtils.StringBuilderOutputStream getOutputStream() {
			return new FileUtils.StringBuilderOutputStream(this.buffer);
		}
	}

	public static String escape(String in) {
		// & is replaced first so the entities added by the later replaces are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
