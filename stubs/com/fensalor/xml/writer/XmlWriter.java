// Stand-in for the host application server's class com.fensalor.xml.writer.XmlWriter:
// writes XML text with indentation. A start tag stays open for writeAttribute until other
// content follows; tags written with the tag methods take a line each; write/writeln put raw
// text (at a line start, after the indentation).
package com.fensalor.xml.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

public class XmlWriter implements Closeable {
    private static final String INDENT = "    ";

    private final Writer out;
    private int level;
    private boolean lineStart = true;
    private boolean open;          // a start tag waits for its attributes or its '>'
    private boolean openNewline;   // writeln() was asked while the start tag was open
    private final ArrayDeque<Integer> levels = new ArrayDeque<Integer>(); // level of each open element
    private boolean closed;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    private void indent() throws IOException {
        if (lineStart) {
            for (int i = 0; i < level; i++)
                out.write(INDENT);
            lineStart = false;
        }
    }

    private void newline() throws IOException {
        out.write('\n');
        lineStart = true;
    }

    /** Ends a pending start tag with '>', its content one level deeper. */
    private void closeOpen() throws IOException {
        if (open) {
            out.write('>');
            open = openNewline = false;
            newline();
            if (level <= levels.peek())
                level = levels.peek() + 1;
        }
    }

    /** Closes a pending start tag and makes sure what follows starts a line. */
    private void startLine() throws IOException {
        closeOpen();
        if (!lineStart)
            newline();
    }

    public void writeXmlDeclaration(String encoding) throws IOException {
        startLine();
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        newline();
    }

    public void writeDocType(String root, String publicId, String systemId) throws IOException {
        startLine();
        out.write("<!DOCTYPE " + root + " PUBLIC \"" + publicId + "\" \"" + systemId + "\">");
        lineStart = false;
    }

    public void writeStartTag(String tag) throws IOException {
        startLine();
        indent();
        out.write("<" + tag);
        levels.push(level);
        open = true;
    }

    public void writeAttribute(String name, String value) throws IOException {
        if (open && openNewline) {
            newline();
            openNewline = false;
        }
        if (lineStart)
            indent();
        else
            out.write(' ');
        out.write(name + "=\"" + escape(value, true) + "\"");
    }

    public void writeEndTag(String tag) throws IOException {
        if (open) {
            out.write("/>");
            open = openNewline = false;
            level = levels.pop();
        } else {
            if (!lineStart)
                newline();
            level = levels.isEmpty() ? Math.max(level - 1, 0) : levels.pop();
            indent();
            out.write("</" + tag + ">");
        }
        newline();
    }

    public void writeEmptyTag(String tag) throws IOException {
        startLine();
        indent();
        out.write("<" + tag + "/>");
        newline();
    }

    public void writeTaggedText(String tag, String text) throws IOException {
        startLine();
        indent();
        out.write("<" + tag + ">" + escape(text, false) + "</" + tag + ">");
        newline();
    }

    /** Raw text. */
    public void write(String text) throws IOException {
        closeOpen();
        indent();
        out.write(text);
    }

    /** Raw text, then a line end. */
    public void writeln(String text) throws IOException {
        write(text);
        newline();
    }

    /** Ends the line; inside a start tag the next attribute goes on a new line. */
    public void writeln() throws IOException {
        if (open)
            openNewline = true;
        else
            newline();
    }

    public void indentPlus() {
        level++;
    }

    public void indentMinus() {
        if (level > 0)
            level--;
    }

    public void close() throws IOException {
        if (!closed) {
            closed = true;
            out.close();
        }
    }

    private static String escape(String s, boolean attribute) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append(attribute ? "&quot;" : "\""); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
