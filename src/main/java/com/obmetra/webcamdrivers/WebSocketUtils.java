/*
 * Implements the client side of the WebSocket protocol over a socket that WebCamUtils opens.
 * WebSocketConn does the HTTP/1.1 upgrade handshake, sends each message as one final masked frame,
 * and reads messages frame by frame, answering pings and stopping at a close frame. WebSocketFrame
 * encodes and decodes a single frame header and its payload, unmasking in place when it reads.
 * WebSocketInputStream turns successive binary messages into a byte stream, and decodeFrame parses
 * one frame held in a byte array. A connect must succeed before any send or read, because those
 * use the socket response that connect stores.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WebSocketUtils
{
	public final static String LOG_TAG = "WebSocketUtils";
	/**
	 * Payload byte i is XORed with g_arrMask[i % 4] when a frame is written, and the same four
	 * bytes follow the length in each outgoing header.
	 */
	static final byte[] g_arrMask = new byte[] { (byte) 0xAA, (byte) 0xe8, (byte) 0xf3, (byte) 0xd4 };	// Fixed mask that is used for encoding what's sent from client to server

	/**
	 * Presents binary messages as a stream: each message is buffered whole, then handed out until
	 * it is used up.
	 */
	public static class WebSocketInputStream extends InputStream
	{
		WebSocketConn _ws;
		/**
		 * Reused buffer that only grows; _iBufOffset and _iBufBytesLeft mark the unread part of
		 * the last message.
		 */
		byte []	_bufLast;
		int	_iBufOffset;
		int _iBufBytesLeft;

		public WebSocketInputStream(WebSocketConn ws )
		{
			_ws = ws;
			_bufLast = null;
			_iBufOffset = 0;
			_iBufBytesLeft = 0;
		}

		/**
		 * Fetches a new message only when the current one is exhausted. A null result from
		 * readMessageBinary (close frame, short read or non-binary message) becomes an
		 * IOException. Returns whether unread bytes are now available.
		 */
		boolean readFrameIfNeeded() throws IOException
		{
			if( _iBufBytesLeft == 0 )
			{
				ByteArrayOutputStream baos = _ws.readMessageBinary();
				if( baos == null )
					throw new IOException( "stream error" );
				byte []	bufData = baos.toByteArray();
				// The buffer is kept when it is big enough, e.g. a 100-byte buffer holds a 60-byte
				// message, and is replaced only for a larger one.
				if( _bufLast == null || _bufLast.length < bufData.length )
					_bufLast = new byte[ bufData.length ];
				System.arraycopy( bufData, 0, _bufLast, 0, bufData.length );
				_iBufOffset = 0;
				_iBufBytesLeft = bufData.length;
			}
			return _iBufBytesLeft > 0;
		}
		public int read() throws IOException
		{
			if( !readFrameIfNeeded() )
				return -1;
			byte b = _bufLast[ _iBufOffset ];
			_iBufOffset++;
			_iBufBytesLeft--;
			return b & 0xff;
		}
		/**
		 * Never copies across two messages, so it may return fewer than length bytes: with 10
		 * bytes left and length 50, it returns 10.
		 */
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int iTotalCopied = 0;
			for( ;; )
			{
				if( !readFrameIfNeeded() )
					return -1;
				int iCopyLen = Math.min( length, _iBufBytesLeft );
				System.arraycopy( _bufLast, _iBufOffset, buffer, offset, iCopyLen );
				offset += iCopyLen;
				length -= iCopyLen;
				_iBufOffset += iCopyLen;
				_iBufBytesLeft -= iCopyLen;
				iTotalCopied += iCopyLen;
				if( length == 0 || _iBufBytesLeft == 0 )
					break;	// Done, or the message is used up: what it held is returned now
			}
			return iTotalCopied;
		}
	}
	static class WebSocketFrame
	{
		boolean	_bFinal;
		int		_iOpCode; 
		boolean	_bMasked;
		byte []	_bufMask;
		int		_iDataLength;

		byte []	_bufData;
		int		_iDataOffset;
		/**
		 * When true, masking may overwrite _bufData in place; when false, writeEncodedIfNeededData
		 * masks into _bufAllocated instead.
		 */
		boolean _bDataModifiable;

		/**
		 * Scratch array shared by readData and masked writes; it grows only, so one frame object
		 * can be reused for many frames.
		 */
		byte []	_bufAllocated;

		void setHeaderInfo( boolean bFinal, int iOpCode, boolean bMasked, byte []bufMask )
		{
			_bFinal = bFinal;
			_iOpCode = iOpCode;
			_bMasked = bMasked;
			_bufMask = bufMask;
		}
		void setDataFrom( byte []bufData, int iDataOffset, int iDataLength, boolean bDataModifiable )
		{
			_bufData = bufData;
			_iDataOffset = iDataOffset;
			_iDataLength = iDataLength;
			_bDataModifiable = bDataModifiable;
		}

		/**
		 * Returns the number of payload bytes written, or -1 when nothing was written: no data, or
		 * masking requested without a mask.
		 */
		private int writeEncodedIfNeededData(OutputStream os) throws IOException
		{
			if( _bufData == null || _iDataLength <= 0 )
				return -1;
			if( !_bMasked )
			{
				os.write( _bufData, _iDataOffset, _iDataLength );
				return _iDataLength;
			}
			if( _bufMask == null )
				return -1;
			byte []	bufWrite = _bufData;
			if( !_bDataModifiable )		// can't apply mask to the source data so we'll copy it 
			{
				// Only 1 alloc for 1 instance
				if( _bufAllocated == null || _bufAllocated.length < _iDataLength )
					_bufAllocated = new byte[ _iDataLength ];
				bufWrite = _bufAllocated;
			}
			for( int i = 0; i < _iDataLength; i++ )
			{
				bufWrite[ i ] = (byte) ( _bufData[ _iDataOffset + i ] ^ _bufMask[ i % 4 ] );
			}
			os.write( bufWrite, 0, _iDataLength );
			return _iDataLength;
		}
		/**
		 * Header layout: byte 0 is the FIN bit 0x80 plus the opcode, byte 1 is the mask bit plus
		 * either the length or a 126/127 marker, then any extended length, then the mask. For a
		 * masked 300-byte payload, byte 1 is 0xFE, then 0x01 0x2C, then four mask bytes: an 8-byte
		 * header.
		 */
		void writeFrame( OutputStream os ) throws IOException
		{
			byte []bufReadBuf = ResourceUtils.getReadBuf();
			bufReadBuf[ 0 ] = (byte) (( _bFinal ? 0x80 : 0 ) | _iOpCode);
			byte bMaskMask = (byte) ( _bMasked ? 0x80 : 0 );
			byte b2ndByteHeader;
			if( _iDataLength <= 125 )
				b2ndByteHeader = (byte) (bMaskMask | (byte) _iDataLength );
			else if( _iDataLength <= 65535 )
				b2ndByteHeader = (byte) (bMaskMask | 0x7e );
			else
				b2ndByteHeader = (byte) (bMaskMask | 0x7f );
			bufReadBuf[ 1 ] = b2ndByteHeader;
			int iDataOffset = 2;
			if( _iDataLength > 125 )
			{
				// Extended payload length
				if( _iDataLength <= 65535 )
				{
					ByteUtils.writeIntTo2BytesBigEndian( _iDataLength, bufReadBuf, iDataOffset );
					iDataOffset += 2;
				}
				else
				{
					// 8-byte length: the high 4 bytes are 0 for an int length
					ByteUtils.writeIntTo4BytesBigEndian( 0, bufReadBuf, iDataOffset );
					ByteUtils.writeIntTo4BytesBigEndian( _iDataLength, bufReadBuf, iDataOffset + 4 );
					iDataOffset += 8;
				}
			}
			if( _bMasked )
			{
				System.arraycopy( _bufMask, 0, bufReadBuf, iDataOffset, 4 );
				iDataOffset += 4;
			}
			// Write all header info now
			os.write( bufReadBuf, 0, iDataOffset );
			// then write data if any
			writeEncodedIfNeededData( os );
		}
		/**
		 * Reads exactly _iDataLength bytes into the reused buffer and unmasks them. It returns the
		 * count actually read, so the caller can detect a short read.
		 */
		private int readData( InputStream is ) throws IOException
		{
			if( _bufAllocated == null || _bufAllocated.length < _iDataLength )
				_bufAllocated = new byte[ _iDataLength ];
			_bufData = _bufAllocated;
			_iDataOffset = 0;	// Data is always at beginning
			_bDataModifiable = true;
			int iReadDataResult = ResourceUtils.readIntoBuffer( is, _bufData, 0, _iDataLength );
			if( iReadDataResult != _iDataLength )
				return iReadDataResult;
			// Apply mask if any
			if( _bMasked )
			{
				for( int i = 0; i < _iDataLength; i++ )
				{
					_bufData[ i ] ^= _bufMask[ i % 4 ];
				}
			}
			return iReadDataResult;
		}
		/**
		 * Returns false on any short read, or when the length does not fit a non-negative int.
		 */
		boolean readFrame( InputStream is ) throws IOException
		{
			byte []bufReadBuf = ResourceUtils.getReadBuf();
			if( ResourceUtils.readIntoBuffer( is, bufReadBuf, 0, 2 ) != 2 )
				return false;
			_bFinal = (bufReadBuf[ 0 ] & 0x80) != 0;
			_iOpCode = bufReadBuf[ 0 ] & 0x0f;
			_bMasked = (bufReadBuf[ 1 ] & 0x80) != 0;
			// A 7-bit length; 126 and 127 are markers that mean a 2-byte or 8-byte length follows.
			_iDataLength = bufReadBuf[ 1 ] & 0x7f;
			if( _iDataLength == 126 )
			{
				// Read next 2 bytes as the actual length 
				if( ResourceUtils.readIntoBuffer( is, bufReadBuf, 0, 2 ) != 2 )
					return false;
				_iDataLength = ByteUtils.convert2BytesBigEndianToInt( bufReadBuf, 0 ); 
			}
			else if( _iDataLength == 127 )
			{
				// Read next 8 bytes as the actual length; one beyond an int is refused
				if( ResourceUtils.readIntoBuffer( is, bufReadBuf, 0, 8 ) != 8 || ByteUtils.convert4BytesBigEndianToInt( bufReadBuf, 0 ) != 0 )
					return false;
				_iDataLength = ByteUtils.convert4BytesBigEndianToInt( bufReadBuf, 4 ); 
			}
			// The low four bytes of an 8-byte length can have the top bit set, e.g. 0x80000000,
			// which reads as negative and is refused here.
			if( _iDataLength < 0 )
				return false;
			if( _bMasked )
			{
				// A frame object allocates its mask buffer only once and refills it for each
				// masked frame.
				if( _bufMask == null )
					_bufMask = new byte[ 4 ];	// alloc once
				if( ResourceUtils.readIntoBuffer( is, _bufMask, 0, 4 ) != 4 )
					return false;
			}
			return readData( is ) == _iDataLength;
		}
		/**
		 * Returns the number of bytes appended, or -1 when there is no payload or no target.
		 */
		int appendDataTo( ByteArrayOutputStream baos )
		{
			if( _bufData == null || _iDataLength <= 0 || baos == null )
				return -1;
			baos.write( _bufData, _iDataOffset, _iDataLength );
			return _iDataLength;
		}
	}
	public static WebSocketConn connect( String strUrl, String strUsername, String strPassword, String strProtocol )
	{
		return connect( strUrl, strUsername, strPassword, strProtocol, null );
	}
	/**
	 * Returns null when the handshake fails; the caller's extra headers are sent with the upgrade
	 * request.
	 */
	public static WebSocketConn connect( String strUrl, String strUsername, String strPassword, String strProtocol, List<Header> headers )
	{
		WebSocketConn ws = new WebSocketConn();
		ws.setRequestHeaders( headers );
		if( !ws.connect( strUrl, strUsername, strPassword, strProtocol ) )
		{
			return null;
		}
		return ws;
	}
	public static void close( WebSocketConn ws )
	{
		if( ws != null )
			ws.close();
	}
	/**
	 * Parses one frame from arr[offset..offset+count) and returns its unmasked payload, or null
	 * when the bytes are short or invalid. A new frame object allocates exactly the payload
	 * length, so the returned array has no slack.
	 */
	public static byte[] decodeFrame(byte[] arr, int offset, int count )
	{
		byte []	arrFrame = null;
		WebSocketFrame f = new WebSocketFrame();
		ByteArrayInputStream bais = new ByteArrayInputStream( arr, offset, count );
		try
		{
			if( f.readFrame( bais ) )
				arrFrame = f._bufData;
		}
		catch( IOException e )
		{
		}
		return arrFrame;
	}
	public static class WebSocketConn
	{
		String	_strUrl;
		String	_strUsername;
		String	_strPassword;
		String	_strProtocol;
		/**
		 * Set once the server's close frame has been read, so close() does not send a close frame
		 * of its own.
		 */
		boolean	_bReceivedClose;

		WebCamUtils.CreateSocketResponse _socketResponse;
		List<Header> _requestHeaders;

		/**
		 * Returns null unless "://" appears after index 0. Otherwise it returns the URL, cut
		 * before a '/' that StringUtils.indexOf finds from the "://" position.
		 */
		public static String getOrigin( String strUrl )
		{
			String strOrigin = null;
			int iDoubleSlashes = StringUtils.indexOf( strUrl, "://", 0, true );
			if( iDoubleSlashes > 0 )
			{
				strOrigin = strUrl;
				int iSlash = StringUtils.indexOf( strUrl, "/", iDoubleSlashes, false );
				if( iSlash > 0 )
					strOrigin = strUrl.substring( 0, iSlash );
			}
			return strOrigin;
		}
		public void setRequestHeaders( List<Header> headers )
		{
			_requestHeaders = headers;
		}
		/**
		 * Stores the credentials, builds the upgrade headers and opens the socket. It returns true
		 * only when the server switched protocols, and leaves _socketResponse null on failure.
		 */
		public boolean connect( String strUrl, String strUsername, String strPassword, String strProtocol )
		{
			_strUrl = strUrl;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_strProtocol = strProtocol;
			boolean bConnected = false;
			String strSecKey = "yEyJHDhF+For8XxCb1Vd2Q==";
			List<Header> headers = new ArrayList<Header>();
			headers.add( new Header( "Connection", "Upgrade" ) );
			headers.add( new Header( "Upgrade", "websocket" ) );
			String strOrigin = getOrigin( _strUrl );
			headers.add( new Header( "Origin", strOrigin ) );
			headers.add( new Header( "Sec-WebSocket-Version", "13" ) );
			headers.add( new Header( "Sec-WebSocket-Key", strSecKey ) );
			headers.add( new Header( "Sec-WebSocket-Protocol", _strProtocol ) );
			// Caller headers are added after the standard upgrade headers.
			if( _requestHeaders != null )
				headers.addAll( _requestHeaders );
			try
			{
				// Need http 1.1
				WebCamUtils.setThreadLocalHttpVersion( "1.1" );
				_socketResponse = WebCamUtils.createSocketResponse( null, _strUrl, _strUsername, _strPassword, headers, 15000, (String) null, false );
				// Success needs both status 101 and a non-empty Sec-WebSocket-Accept value.
				if( _socketResponse.getStatusCode() != 101/*HttpURLConnection.HTTP_SWITCHING_PROTOCOLS*/ || StringUtils.isEmpty( WebCamUtils.getHeaderValue( _socketResponse.getResponseHeadersMap(), "Sec-WebSocket-Accept" ) ) )
				{
					// not upgraded: the socket is released here, as no caller gets this connection
					WebCamUtils.close( _socketResponse );
					_socketResponse = null;
				}
				else
					bConnected = true;
			}
			catch( IOException e )
			{
				Log.d( LOG_TAG, "failed to get connect to url: " + _strUrl, e );
			}
			finally
			{
				// Restore HTTP 1.0
				WebCamUtils.setThreadLocalHttpVersion( "1.0" );
			}
			// The finally block has put the thread's HTTP version back to 1.0 on every path,
			// exceptions included.
			return bConnected;
		}

		/**
		 * Sends a close frame (opcode 8, header only, since no data is given) unless the server
		 * already closed, then closes the socket in any case.
		 */
		public void close()
		{
			if( _socketResponse != null )
			{
				if( !_bReceivedClose )
				{
					try
					{
						// Don't care about result since the underlying socket gets closed right after.
						sendMessage( 0x08, null, 0, 0, false );
					}
					catch( Exception e )
					{
					}
				}
				WebCamUtils.close( _socketResponse );
			}
		}
		/**
		 * Every message goes out as one final frame, masked with g_arrMask; it needs a successful
		 * connect, because it writes to the stored socket response.
		 */
		protected void sendMessage( int iOpCode, byte []bufData, int iDataOffset, int iDataLength, boolean bModifiableData ) throws IOException
		{
			WebSocketFrame msg = new WebSocketFrame();
			msg.setHeaderInfo( true, iOpCode, true, g_arrMask );
			msg.setDataFrom( bufData, iDataOffset, iDataLength, bModifiableData );
			msg.writeFrame( _socketResponse.getOutputStream() );
		}
		protected void sendMessageBinary( byte []bufData, int iDataOffset, int iDataLength, boolean bModifiableData ) throws IOException
		{
			sendMessage( 2, bufData, iDataOffset, iDataLength, bModifiableData );
		}
		/**
		 * getBytes uses the platform default charset. The array is new, so it can be marked
		 * modifiable and masked in place without a copy.
		 */
		public void sendMessageString( String strMsg ) throws IOException
		{
			byte []bufData = strMsg.getBytes();
			sendMessage( 1, bufData, 0, bufData.length, true );
		}
		public InputStream getRawInputStream()
		{
			return _socketResponse.getInputStream();
		}
		/**
		 * Collects data frames until one has FIN set and returns the collected bytes, or returns
		 * null on a close frame or a failed read. Continuation frames (opcode 0) leave the opcode
		 * from the message's first frame in ptrOpCode.
		 */
		protected ByteArrayOutputStream readMessage( Ptr<Integer> ptrOpCode ) throws IOException
		{
			InputStream is = _socketResponse.getInputStream();
			ByteArrayOutputStream baos = ResourceUtils.getBaBuf();	// single in-memory buffer
			WebSocketFrame f = new WebSocketFrame();
			while( f.readFrame( is ) )
			{
				if( f._iOpCode == 9 )
				{
					// ping - send a pong back in reply
					OutputStream os = _socketResponse.getOutputStream();
					WebSocketFrame fnew = new WebSocketFrame();
					fnew.setHeaderInfo( true, 10, true, g_arrMask );
					// Marked modifiable, so masking overwrites the ping payload in f's buffer;
					// this does no harm, because readFrame refills that buffer for the next frame.
					fnew.setDataFrom( f._bufData, f._iDataOffset, f._iDataLength, true );
					fnew.writeFrame( os );
				}
				else if( f._iOpCode == 10 )
				{
					// pong - ignore
				}
				else if( f._iOpCode == 8 )
				{
					/// connection close request, don't get more data
					_bReceivedClose = true;
					break;
				}
				else
				{
					if( f._iOpCode != 0 )
						ptrOpCode.set( f._iOpCode );
					f.appendDataTo( baos );
					if( f._bFinal )
						return baos;
				}
			}
			return null;
		}

		public ByteArrayOutputStream readMessageBinary() throws IOException
		{
			Ptr<Integer> ptrOpCode = new Ptr<Integer>();
			ByteArrayOutputStream baos = readMessage( ptrOpCode );
			// Only a binary message (opcode 2) is returned; a text message is dropped as null.
			if( baos == null || ptrOpCode.get() != 2 )
				return null;
			return baos;
		}
		public String readMessageString() throws IOException
		{
			String strResult = null;
			Ptr<Integer> ptrOpCode = new Ptr<Integer>();
			ByteArrayOutputStream baos = readMessage( ptrOpCode );
			// Only a text message (opcode 1) is converted; any other result gives null.
			if( baos != null && ptrOpCode.get() == 1 )
				strResult = StringUtils.toString( baos.toByteArray() );
			return strResult;
		}
	}
}
