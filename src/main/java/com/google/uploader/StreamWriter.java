package com.google.uploader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The buffered output side of a Connection: bytes wait in its buffer until flush, or until it
 * fills.
 */

public class StreamWriter extends BufferedOutputStream
{
    public StreamWriter(OutputStream out)
    {
	super(out);
    }

    /**
     * Writes each char as one byte, as Util.asBytes does.
     */
    public void print(String s) throws IOException
    {
	write(Util.asBytes(s));
    }
}
