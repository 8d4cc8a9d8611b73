package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.Writer;

/**
 * Line- and indent-aware text writer used to print elements, schemas and services. It writes
 * straight through to the underlying Writer and buffers nothing.
 */
public class IndentingWriter {
    private final Writer out;
    private final int indentWidth;
    private int level = 0;
    private boolean lineStarted = false;

    public IndentingWriter(Writer out, int indentWidth) {
        this.out = out;
        this.indentWidth = indentWidth;
    }

    public void write(String s) throws IOException {
        out.write(s);
        if (s.length() > 0) {
            lineStarted = true;
        }
    }

    public void write(char c) throws IOException {
        out.write(c);
        lineStarted = true;
    }

    public void newLine() throws IOException {
        out.write('\n');
        lineStarted = false;
    }

    /** Ends the current line first if anything was written on it, then indents. */
    public void indent() throws IOException {
        if (lineStarted) {
            newLine();
        }
        for (int i = 0, n = level * indentWidth; i < n; i++) {
            out.write(' ');
        }
    }

    public void increaseIndent() {
        ++level;
    }

    public void decreaseIndent() {
        if (level > 0) {
            --level;
        }
    }

    public void flush() throws IOException {
        out.flush();
    }
}
