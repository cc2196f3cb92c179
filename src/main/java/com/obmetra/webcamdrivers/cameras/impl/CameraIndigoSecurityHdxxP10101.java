/*
 * Connects to a DVR over a raw TCP socket on port 10101 and turns its H.264 video packets into
 * bitmaps. On the first call, getBitmap performs a handshake over the socket in a fixed order: a
 * welcome packet, a salted login, then a channel selection. After that it reads frames through
 * getPacket, which checks each packet's 8-byte header and copies the payload into a caller buffer.
 * The socket is kept in _sData between calls and is closed by disconnect unless a frame was
 * decoded in the foreground.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraIndigoSecurityHdxxP10101 extends CameraStubMpeg4 {
	public static final String CAMERA_HDXXP_NETWORK = "HD04/08/16P DVR";
	public static final String CAMERA_CNB_HDS4848DV = "CNB HDS4848DV DVR";
	
	static final int DEFAULT_PORT = 10101;
	final static int CAPABILITIES = 17; 
	static final byte[] DATA_WELCOME_PACKET = {
		6, 0x17, 0, 1, 0, 0, 0, 8, 0x49, 0x53, 0x4e, 0x50, 1, 1, 1, 1 };
	static final byte[] DATA_LOGIN_PACKET_PREFIX = { 6, 0x17, 0, 2, 0, 0, 0, 31 };
	static final byte[] DATA_SET_CHANNEL = { 6, 0x17, 1, 3, 0, 0, 0, 4, 0, 0, 0, 2 };
	/**
	 * Open data connection shared by successive getBitmap calls; null means the next call must
	 * redo the handshake.
	 */
	Socket _sData;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Android", "iMon (2)", CAMERA_HDXXP_NETWORK)
			};
	}
	
	public CameraIndigoSecurityHdxxP10101(CameraProviderInterface parentCameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(parentCameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns the payload length stored in buf, or a negative code: -1 bad or short header, -2
	 * wrong tag, -3 short video prefix or no NAL prefix, -9 payload too large for buf. A required
	 * tag of -1 accepts any tag.
	 */
	int getPacket(InputStream is, byte[] buf, int nRequiredPacketTag) throws IOException {
		int nRead = 0, nReadBuf = 0, nTotalCopied = 0;
		int nPacketTag;
		int nSize;
		
		byte[] readBuf = ResourceUtils.getReadBuf();
		// read packet header
		if (ResourceUtils.readIntoBuffer(is, readBuf, nRead, 8) < 8 || readBuf[0] != 6 || readBuf[1] != 0x17) {
			return -1;
		}
		
		nPacketTag = ByteUtils.convert2BytesBigEndianToInt(readBuf, 2);
		if (nRequiredPacketTag != -1 && nPacketTag != nRequiredPacketTag) {
			// unexpected packet tag
			return -2;
		}
		
		// Payload size follows the 2-byte tag as a 4-byte big-endian value at header offset 4.
		nSize = ByteUtils.convert4BytesBigEndianToInt(readBuf, 4);
		
		// Video packets carry a 68-byte block that is discarded, then data whose start is found by
		// searching the next 128 bytes for the NAL prefix. For example, with size 5000 and the
		// prefix at offset 20, 108 bytes are copied and 4804 more are read, so the method returns
		// 4912.
		if (nPacketTag == 0x101) {
			// save video data
			nReadBuf = 0;
			nTotalCopied = 0;
			
			nRead = 68;
			nReadBuf = ResourceUtils.readIntoBuffer(is, readBuf, 0, nRead);
			if (nReadBuf < nRead) {
				return -3;
			}
			
			nSize -= nReadBuf;
			
			// read 128 bytes and locate the H264_NAL_PREFIX in them
			nRead = 128;
			nReadBuf = ResourceUtils.readIntoBuffer(is, readBuf, 0, nRead);
			if (nReadBuf < nRead) {
				return -3;
			}
				
			nSize -= nReadBuf;
			
			int nOffset = ResourceUtils.findBytes(readBuf, 0, nReadBuf, Mpeg4Utils.H264_NAL_PREFIX);
			if (nOffset < 0) {
				return -3;
			}
			
			nReadBuf -= nOffset;
			System.arraycopy(readBuf, nOffset, buf, 0, nReadBuf);
			nTotalCopied = nReadBuf;
		}
		
		// Checks the copied prefix part plus the remaining payload against the buffer, so
		// oversized packets are rejected before any further read.
		if (nTotalCopied+nSize > buf.length) {
			return -9;
		}
		
		nReadBuf = ResourceUtils.readIntoBuffer(is, buf, nTotalCopied, nSize);
		
		// the NAL prefix bytes copied above count too
		return nReadBuf < 0 ? nReadBuf : nTotalCopied + nReadBuf;
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		Bitmap bmp = null;
		// Counts every packet read, including skipped ones, so one call reads at most 20 packets.
		int nFramesToTry = 20;
		boolean bFirstRequest = false;

		try {
			if (_sData == null) {
				bFirstRequest = true;
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream in = _sData.getInputStream();
				OutputStream out = _sData.getOutputStream();
				
				out.write(DATA_WELCOME_PACKET);
				
				byte[] buf = ResourceUtils.getReadBuf();
				int nPacketSize = 0;
				
				nPacketSize = getPacket(in, buf, 1);
				if (nPacketSize < 4) {
					return bmp;
				}
				byte[] abSalt = new byte[4];
				// The salt is taken from the last 4 bytes of the tag-1 reply.
				System.arraycopy(buf, nPacketSize-4, abSalt, 0, 4);
				
				System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0,
						DATA_LOGIN_PACKET_PREFIX.length);
				nPacketSize = DATA_LOGIN_PACKET_PREFIX.length;
				// Zeroing leaves the high byte of each 2-byte length field, and any unused bytes,
				// at 0.
				Arrays.fill(buf, nPacketSize, nPacketSize + 64, (byte) 0);
				byte[] abUsername = getUsername().getBytes();

				buf[nPacketSize + 1] = (byte) abUsername.length;
				System.arraycopy(abUsername, 0, buf, nPacketSize + 2, abUsername.length);
				nPacketSize += 2 + abUsername.length;

				byte[] abPassword = PasswordUtils.encodeIngidoSecurity(getPassword(), abSalt);
				buf[nPacketSize + 1] = (byte) abPassword.length;
				System.arraycopy(abPassword, 0, buf, nPacketSize + 2, abPassword.length);
				nPacketSize += 2 + abPassword.length;
				
				// Byte 7 is the low byte of the header's size field and holds the login payload
				// length: a 5-byte username and an N-byte encoded password give 9+N.
				buf[7] = (byte)(nPacketSize-DATA_LOGIN_PACKET_PREFIX.length);
				out.write(buf, 0, nPacketSize);
				
				nPacketSize = getPacket(in, buf, 3);
				if (nPacketSize < 1) {
					return bmp;
				}
				// The first payload byte of the tag-3 reply is 1 only on a successful login;
				// anything else is reported as HTTP 401.
				if (buf[0] != 1) {
					// bad login
					WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
					return bmp;
				}
				
				// set channel
				System.arraycopy(DATA_SET_CHANNEL, 0, buf, 0, DATA_SET_CHANNEL.length);
				nPacketSize = DATA_SET_CHANNEL.length;
				// The channel is a bitmask taken from the camera instance, which defaults to 1:
				// channel 1 gives 1 and channel 3 gives 4.
				buf[11] = (byte)(1 << (StringUtils.toint(m_strCamInstance, 1)-1));
				out.write(buf, 0, nPacketSize);
				
				if (!isCodecInited()) {
					setCodec(0, 0);
				}
			}

			if (_sData != null) {
				InputStream in = _sData.getInputStream();
				// Packets larger than this buffer make getPacket return -9, which ends the call.
				ByteBuffer byteBuffer = getVideoByteBuffer(102400);
				byte[] buf = byteBuffer.array();
				int nTrySoFar = 0;
				int nLengthRead;
				while (!WebCamUtils.isThreadCancelled()) {
					if (nTrySoFar == nFramesToTry) {
						break;
					}
					nLengthRead = getPacket(in, buf, -1);
					if (nLengthRead < 0) {
						if (bmp != null) {
							if (bForeground) {
								break;
							}
							bmp = null;
						}
						return bmp;
					}

					// Packets whose bytes 0 and 3 are not 0 and 1 still use up one of the tries.
					if (buf[0] != 0 || buf[3] != 1) {
						++nTrySoFar;
						continue;
					}

					++nTrySoFar;
					// On a fresh connection, decoding waits for a packet whose byte 4 is 0x67. On
					// a reused connection, every accepted packet is decoded.
					if (!bFirstRequest || buf[4] == 0x67) {
						bmp = decodeVideoFrame(byteBuffer, 0, nLengthRead, nMaxWidth, nMaxHeight);
					}
					if (bmp != null) {
						break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Empties the bitmap cache and asks for garbage collection so the next attempt has
			// memory to work with.
			bmp = null;
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			bmp = null;
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The connection stays open only after a frame was decoded in the foreground; the
			// next call then skips the handshake and keeps reading the same stream.
			if (bmp == null || !bForeground) {
				// force a new connection on the next attempt
				disconnect();
			}
		}
		
		return bmp;
	}

	/**
	 * Closes the socket and clears _sData so the next getBitmap reconnects and redoes the
	 * handshake.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}


	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String name, String description) {
			super(name, description, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Network Port";
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), Integer.valueOf(getDefaultPort()));
		}
	}
}
