package com.google.uploader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The buffered input side of a Connection: reads header lines and the body bytes that follow
 * them from the same buffer, so that no byte is lost between the two.
 */

public class StreamReader extends BufferedInputStream
{
    public StreamReader(InputStream in)
    {
	super(in);
    }

    /**
     * Returns the next line as Latin-1 characters without its CR LF (a lone LF also ends a line),
     * or null at the end of the stream.
     */
    public String readLine() throws IOException
    {
	StringBuffer line = new StringBuffer();
	int c;
	while ((c = read()) >= 0 && c != '\n')
	    {
		line.append((char) c);
	    }
	if (c < 0 && line.length() == 0)
	    {
		return null;
	    }
	int n = line.length();
	if (n > 0 && line.charAt(n - 1) == '\r')
	    {
		line.setLength(n - 1);
	    }
	return line.toString();
    }
}
