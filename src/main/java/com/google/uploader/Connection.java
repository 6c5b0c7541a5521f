/*
 * Wraps one TCP or TLS socket in a StreamReader and StreamWriter, and offers text and byte sends
 * that flush at once, line reads and exact-length byte reads. The socket connects in the
 * constructor, so a Connection is live from creation until close. The uploader.debug or
 * uploader.verbose system property turns on console tracing of sends and read failures.
 */
package com.google.uploader;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A Connection represents an open connection to the server.
 */

public class Connection
{
    private final Socket          socket;
    private final StreamReader    in;
    private final StreamWriter    out;

    private static final boolean DEBUG =
	Boolean.valueOf(System.getProperty("uploader.debug", "false")).booleanValue();
    /**
     * Debug implies verbose; both are read once, when the class loads.
     */
    private static final boolean VERBOSE = DEBUG ||
	Boolean.valueOf(System.getProperty("uploader.verbose", "false")).booleanValue();

    public Connection(boolean isHTTPS, String address, int port) throws IOException
    {
	// The connection is made here, so an unknown or unreachable host makes the constructor throw
	// an IOException.
	this.socket = isHTTPS ?
	    createSSLSocket(address, port) :
	    SocketFactory.getDefault().createSocket(address, port);
	this.in     = new StreamReader(socket.getInputStream());
	this.out    = new StreamWriter(socket.getOutputStream());
    }

    private static Socket createSSLSocket(String address, int port) throws IOException
    {
	SSLSocket sslSocket = (SSLSocket)
	    SSLSocketFactory.getDefault().createSocket(address, port);
	SSLParameters params = sslSocket.getSSLParameters();
	// Setting the HTTPS endpoint identification algorithm makes the TLS handshake check that the
	// server certificate matches the host name, which a default SSLSocket does not do.
	params.setEndpointIdentificationAlgorithm("HTTPS");
	sslSocket.setSSLParameters(params);
	return sslSocket;
    }
	
    public void send(String s) throws IOException
    {
	if (VERBOSE) System.out.println("Sending: " + s);
	out.print(s);
	// Flushing after each send puts the text on the wire before any reply is awaited.
	out.flush();
    }

    public void send(byte[] buf, int offset, int len) throws IOException
    {
	if (VERBOSE) System.out.println("Sending " + len +
			" bytes out of " + buf.length +
			" offset= " + offset);

	out.write(buf, offset, len);
	out.flush();
    }

    public String readLine() throws IOException
    {
	try
	    {
		return in.readLine();
	    }
	catch (IOException e)
	    {
		if (VERBOSE)
		    {
			System.out.println("could not read line " + e);
			e.printStackTrace();
		    }
		throw e;
	    }
    }

    // Always reads the requested count of bytes
    public int readBytes(byte[] buf, int offset, int len) throws IOException
    {
	// Loops because a single read may return fewer bytes than asked: asking for 10 and getting 4
	// and then 6 returns 10. If the stream ends first it throws EOFException, so any return equals
	// the original len, and a len of zero returns 0 at once.
	int actual = 0;
	
	while (len > 0)
	    {
		int bytesRead = in.read(buf, offset, len);
		if (bytesRead < 0)
		    {
			throw new EOFException();
		    }
		offset += bytesRead;
		len -= bytesRead;
		actual += bytesRead;
	    }
	
	return actual;
    }
	
    /**
     * Flushes pending output, then closes each layer from the streams down to the socket, each in
     * its own try, so one failing close does not stop the rest; every error is swallowed.
     */
    public void close()
    {
	try
	    {
		out.flush();
	    }
	catch(IOException e) { }
	finally
	    {
		try
		    {
			in.close();
		    }
		catch (Exception e) {}

		try
		    {
			out.close();
		    }
		catch (Exception e) {}

		try
		    {
			socket.getInputStream().close();
		    }
		catch (Exception e) {}

		try
		    {
			socket.getOutputStream().close();
		    }
		catch (Exception e) {}

		try
		    {
			socket.close();
		    }
		catch (Exception e) {}
	    }
    }
}
