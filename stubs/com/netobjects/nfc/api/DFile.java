// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File I/O on the local machine.
 */
public class DFile
{
    private Reader in;
    private Writer out;

    /**
     * Mode 0x0000 reads an existing file; 0x1001 creates or truncates one for writing.
     */
    public boolean Open(String path, int mode)
    {
        try {
            if ((mode & 0x1000) != 0) {
                out = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
            } else {
                in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Up to max characters from the file.
     */
    public String ReadString(int max)
    {
        char[] buffer = new char[max];
        int count = 0, read;
        try {
            while (count < max && (read = in.read(buffer, count, max - count)) >= 0) {
                count += read;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(buffer, 0, count);
    }

    /**
     * Writes count characters of text; -1 writes all of it.
     */
    public void WriteString(String text, int count)
    {
        try {
            out.write(count < 0 ? text : text.substring(0, count));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void Close()
    {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        in = null;
        out = null;
    }

    public String GetPathChar()
    {
        return File.separator;
    }
}
