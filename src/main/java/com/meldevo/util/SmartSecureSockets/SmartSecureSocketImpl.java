package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import javax.net.ssl.SSLSocket;

/**
 * The <code>SmartSecureSocketImpl</code> class is an emulation layer for the
 * <code>java.net.SocketImpl</code> layer of a socket.
 * 
 */
public class SmartSecureSocketImpl
	extends SocketImpl
{

	/**
	 * Base constructor
	 * 
	 * @param theUnderlyingSocket
	 *            The underlying <code>SSLSocket</code> for the connection
	 */
	public SmartSecureSocketImpl(SSLSocket theUnderlyingSocket)
	{
		super();
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			this.theUnderlyingSocket = theUnderlyingSocket;
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}

		}
	}

	/**
	 * Does nothing
	 * 
	 * @param stream
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void create(boolean stream)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Does nothing
	 * 
	 * @param host
	 *            See <code>java.net.SocketImpl</code>
	 * @param port
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void connect(String host, int port)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Does nothing
	 * 
	 * @param address
	 *            See <code>java.net.SocketImpl</code>
	 * @param port
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void connect(InetAddress address, int port)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Does nothing
	 * 
	 * @param address
	 *            See <code>java.net.SocketImpl</code>
	 * @param port
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void connect(SocketAddress address, int port)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Does nothing
	 * 
	 * @param host
	 *            See <code>java.net.SocketImpl</code>
	 * @param port
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void bind(InetAddress host, int port)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Listening is not supported by this class
	 * 
	 * @param backlog
	 *            Number of connections
	 * @throws IOException
	 *             Always
	 */
	public void listen(int backlog)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Any caller trying to turn this into a listening socket gets an IOException with no
			// message.
			throw new IOException();
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Accept a connection (Should not occur from this class)
	 * 
	 * @param conn
	 *            Socket implementation for connection to be bound to
	 * @throws IOException
	 *             Always
	 */
	public void accept(SocketImpl conn)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Accepting is refused in the same way, since the instance only wraps an already
			// connected socket.
			throw new IOException();
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * @return Whether urgent data send/receive is supported (never)
	 */
	public boolean supportsUrgentData()
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Callers are told urgent data is unsupported, which matches sendUrgentData doing
			// nothing.
			return false;
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Does nothing
	 * 
	 * @param data
	 *            See <code>java.net.SocketImpl</code>
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void sendUrgentData(int data)
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * @return The InputStream of the UnderlyingSocket
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public InputStream getInputStream()
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// The stream is created once and cached, so bytes pushed back by one reader are still
			// there for the next caller; a new wrapper each call would lose them.
			if (thePushbackInputStream == null)
			{
				// Pushback capacity is kPushbackBufferSize bytes, so a reader may unread at most
				// 16 bytes before the next read.
				thePushbackInputStream = new PushbackInputStream(
						theUnderlyingSocket.getInputStream(),
						kPushbackBufferSize);
			}
			return (thePushbackInputStream);
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * @return The OutputStream of the UnderlyingSocket
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public OutputStream getOutputStream()
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			return (theUnderlyingSocket.getOutputStream());
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * @return The amount of data available on this socket
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public int available()
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Whichever of getInputStream or available runs first decides the pushback capacity;
			// if available runs first, the stream gets the PushbackInputStream default size rather
			// than kPushbackBufferSize.
			if (thePushbackInputStream == null)
			{
				thePushbackInputStream = new PushbackInputStream(
						theUnderlyingSocket.getInputStream());
			}
			// Counts bytes already pushed back plus what the underlying stream reports, so unread
			// data is not missed.
			return (thePushbackInputStream.available());
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Pass-through
	 * 
	 * @throws IOException
	 *             See <code>java.net.SocketImpl</code>
	 */
	public void close()
		throws IOException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Closing the underlying socket also ends the cached pushback stream, because that
			// stream reads from it.
			theUnderlyingSocket.close();
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Set options on this socket. Values are pass-through except for SO_LINGER
	 * which can only be enabled with a time value.
	 * 
	 * @throws SocketException
	 *             To indicate that either the option or option value was not
	 *             accepted
	 */
	public void setOption(int optID, Object value)
		throws SocketException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// Only the six options below are supported; any other option ID throws SocketException
			// with no message. A value of the wrong boxed type throws ClassCastException, not
			// SocketException.
			switch (optID)
			{
			case SO_TIMEOUT:
				theUnderlyingSocket.setSoTimeout(((Integer) value).intValue());
				break;
			case SO_RCVBUF:
				theUnderlyingSocket.setReceiveBufferSize(((Integer) value)
						.intValue());
				break;
			case SO_SNDBUF:
				theUnderlyingSocket.setSendBufferSize(((Integer) value)
						.intValue());
				break;
			case SO_KEEPALIVE:
				theUnderlyingSocket.setKeepAlive(((Boolean) value)
						.booleanValue());
				break;
			case TCP_NODELAY:
				theUnderlyingSocket.setTcpNoDelay(((Boolean) value)
						.booleanValue());
				break;
			case SO_LINGER:
				// A value of zero or less turns lingering off, so SO_LINGER can only be enabled by
				// giving a positive time.
				if (value instanceof Boolean)
				{
					theUnderlyingSocket.setSoLinger(false, 0);
				}
				else if (((Integer) value).intValue() > 0)
				{
					theUnderlyingSocket.setSoLinger(true, ((Integer) value)
							.intValue());
				}
				else
				{
					theUnderlyingSocket.setSoLinger(false, ((Integer) value)
							.intValue());
				}
				break;
			default:
				throw new SocketException();
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Retreive an option
	 * 
	 * @param optID
	 *            The option to retreive
	 * @return The option value
	 * @throws SocketException
	 *             When an Error or unsupported option request occurs
	 */
	public Object getOption(int optID)
		throws SocketException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			switch (optID)
			{
			case SO_TIMEOUT:
				return (new Integer(theUnderlyingSocket.getSoTimeout()));
			case SO_RCVBUF:
				return (new Integer(theUnderlyingSocket.getReceiveBufferSize()));
			case SO_SNDBUF:
				return (new Integer(theUnderlyingSocket.getSendBufferSize()));
			case SO_LINGER:
				// The underlying socket reports -1 when lingering is off, so the result is either
				// -1 or the linger time.
				return (new Integer(theUnderlyingSocket.getSoLinger()));
			case SO_KEEPALIVE:
				return (new Boolean(theUnderlyingSocket.getKeepAlive()));
			case TCP_NODELAY:
				return (new Boolean(theUnderlyingSocket.getTcpNoDelay()));
			default:
				throw new SocketException();
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * @return The connected remote IP address
	 */
	protected InetAddress getInetAddress()
	{

		return (theUnderlyingSocket.getInetAddress());

	}

	/**
	 * @return The remote port of the underlying socket
	 */
	protected int getPort()
	{
		return (theUnderlyingSocket.getPort());
	}

	/**
	 * Assigned once in the constructor; every pass-through method assumes it is non-null.
	 */
	SSLSocket theUnderlyingSocket;
	// Size of pushback buffer
	private static final int kPushbackBufferSize = 16;
	// The pushback stream
	PushbackInputStream thePushbackInputStream = null;
}
