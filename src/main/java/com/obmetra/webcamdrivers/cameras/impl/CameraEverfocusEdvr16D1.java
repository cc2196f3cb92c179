/*
 * Fetches one decoded video frame for a single channel of a 16-channel recorder, sharing one pair
 * of sockets among instances through a HostInfo found by URL root and class. getBitmap first
 * resolves the real URL root and locks the HostInfo. It then either decodes a frame another
 * instance left cached for its channel, or logs on over the control socket with fixed 1308-byte
 * messages, learns the data port and opens the data socket. It then reads packets until a frame
 * for its own channel decodes, parking frames for other channels in per-channel buffers. Any call
 * that ends without a bitmap drops the connection unless the thread was interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CameraEverfocusEdvr16D1 extends CameraEverfocusEdvr9di {
	public static final String CAMERA_EVERFOCUS_EDVR16D1 = "Everfocus EDVR16D1";

	/**
	 * Serves both as the provider's default port and as the port getBitmap passes when opening the
	 * control socket.
	 */
	static final int DEFAULT_PORT = 1600;
	static final int CAPABILITIES = 4113;
	// multi channel
	static final int MAX_CHANNELS = 16;

	/**
	 * Created on the first getBitmap call and reused for every later frame of this instance.
	 */
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Stays null until the redirect lookup succeeds, so each getBitmap call retries the lookup and
	 * returns null while it fails.
	 */
	String _strRealUrlRoot;


	/**
	 * Offers one port override named "Data", which getBitmap reads to replace the data port the
	 * recorder announces.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strClass, String strCompatibleStartNamePattern) {
			super(strClass, strCompatibleStartNamePattern, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Username/password must be admin/11111111. " + 
					"The default " + getPortLabel() + " is " + getDefaultPort();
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
			return "Control Port";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iOverride) {
			return "Data";
		}

	}

	public CameraEverfocusEdvr16D1(
			CameraProviderInterface cp, 
			String strUrlRoot, 
			String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Each of these 28-byte trailers is copied to offset 1280 of a 1308-byte message, so 1280 + 28
	 * = 1308 fills the message tail exactly.
	 */
	static final byte[] LOGIN_USERNAME_POSTFIX = new byte[] {
		(byte)0x00, (byte)0x00, (byte)0x04, (byte)0x02, (byte)0xbc, 
		(byte)0xd0, (byte)0x8e, (byte)0xdc, (byte)0x9b, (byte)0x7a, (byte)0x4e, (byte)0xf8, (byte)0xf0, 
		(byte)0x7c, (byte)0xe3, (byte)0x1f, (byte)0xf2, (byte)0x14, (byte)0x8c, (byte)0x65, (byte)0x30, 
		(byte)0x37, (byte)0x31, (byte)0x36, (byte)0x32, (byte)0x31, (byte)0x30, (byte)0x34};

	static final byte[] LOGIN_PASSWORD_POSTFIX = new byte[] {0, 0, 5, 2, -100, -93, 57, -5, 96, -6, 58, 54, 105, -29, 98, -110, -116, -71, -79, 14, 48, 55, 49, 54, 50, 49, 48, 52};
	static final byte[] CONTROL_MISC_1_POSTFIX = new byte[] {0, 0, 13, 2, 76, -21, -120, 38, 123, 50, 30, -110, 16, 100, 127, 34, -121, -46, -102, 49, 48, 48, 48, 48, 49, 0, 0, 0};
	/**
	 * Four bytes placed at the very start of the second control message, ahead of the zero
	 * padding.
	 */
	static final byte[] CONTROL_MISC_2_PREFIX = new byte[] {-1, -1, -1, -1};
	static final byte[] CONTROL_MISC_2_POSTFIX = new byte[] {0, 0, 1, 1, 59, 102, -121, -68, 64, 11, -17, -9, 112, -23, -5, 69, -26, -69, 116, 105, 48, 55, 49, 54, 50, 49, 48, 52};
	static final byte[] CONTROL_MISC_3_POSTFIX = new byte[] {0, 0, 3, 2, 28, -61, 95, 8, -89, 39, -104, 82, -56, 77, 102, 1, -116, 84, -74, -128, 48, 48, 48, 48, 49, 0, 0, 0};

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		
		Bitmap bm = null;

		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null result means access was not granted, so the method returns before touching any
		// socket.
		if (hostinfo.startSynchronizedAccess() == null)
			return null;
		
		try { synchronized(hostinfo) {
			try {
				if (_decoder == null)
					_decoder = new Mpeg4Utils.VideoDecoderWrapper();

				// frame for this channel already read by another instance sharing the connection
				HostInfo.PerChannel perchannelCached = hostinfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
				// Another instance sets _dataLength for this channel when it reads this channel's
				// frame. Zeroing it afterwards stops the same frame from being decoded twice, and
				// a failed decode falls through to reading from the network.
				if (perchannelCached._data != null &&
					perchannelCached._dataLength > 0) {
					bm = _decoder.decodeVideoFrame(
							perchannelCached._dataDirect, 
							0, 
							perchannelCached._dataLength, 
							width, height);
					perchannelCached._dataLength = 0;
					if (bm != null)
						return bm;
				}

				// True only when this call opens the control socket; the loop below uses it to
				// skip flagged frames right after logon.
				boolean bNeedLogon = (hostinfo._sControl == null);
				if (hostinfo._sControl == null) {
					hostinfo._sControl = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot,
							DEFAULT_PORT, 
							WebCamUtils.CONN_TIMEOUT, 
							WebCamUtils.READ_TIMEOUT);

					InputStream istm = hostinfo._sControl.getInputStream();
					OutputStream ostm = hostinfo._sControl.getOutputStream();
					
					// End of stream gives null, and a first byte of 0xFF records an error response
					// before giving null.
					int b1 = istm.read();
					if (b1 < 0)
						return null;
					if ((byte)b1 == -1) {
						WebCamUtils.getLastUrlResponse().set(null, -1, -9301, null);
						return null;
					}
					
					byte[] buf = ResourceUtils.getReadBuf();

					// The username bytes use the platform default charset and go at offset 0. A
					// name longer than 1308 bytes throws, which the catch below turns into a null
					// result.
					Arrays.fill(buf, 0, 1308, (byte)0);
					byte[] ba = getUsername().getBytes();
					System.arraycopy(ba, 0, buf, 0, ba.length);
					System.arraycopy(LOGIN_USERNAME_POSTFIX, 0, buf, 1280, LOGIN_USERNAME_POSTFIX.length);
					
					ostm.write(buf, 0, 1308);
					
					// The reply must be a full 1308 bytes and start with two expected bytes, or
					// logon stops.
					if ((ResourceUtils.readIntoBuffer(istm, buf, 0, 1308) < 1308) ||
						(buf[0] != 72) || (buf[1] != 101))
						return null;

					Arrays.fill(buf, 0, 1308, (byte)0);
					ba = getPassword().getBytes();
					System.arraycopy(ba, 0, buf, 0, ba.length);
					System.arraycopy(LOGIN_PASSWORD_POSTFIX, 0, buf, 1280, LOGIN_PASSWORD_POSTFIX.length);
					
					ostm.write(buf, 0, 1308);
					
					// Here a reply that starts with a particular two-byte pair ends logon.
					if ((ResourceUtils.readIntoBuffer(istm, buf, 0, 1308) < 1308) ||
						((buf[0] == 87) && (buf[1] == 114)))
						return null;

					Arrays.fill(buf, 0, 1308, (byte)0);
					System.arraycopy(CONTROL_MISC_1_POSTFIX, 0, buf, 1280, CONTROL_MISC_1_POSTFIX.length);
					
					ostm.write(buf, 0, 1308);
					
					if (ResourceUtils.readIntoBuffer(istm, buf, 0, 1308) < 1308)
						return null;
					
					Arrays.fill(buf, 0, 1308, (byte)0);
					System.arraycopy(CONTROL_MISC_2_PREFIX, 0, buf, 0, CONTROL_MISC_2_PREFIX.length);
					System.arraycopy(CONTROL_MISC_2_POSTFIX, 0, buf, 1280, CONTROL_MISC_2_POSTFIX.length);
					
					ostm.write(buf, 0, 1308);

					if (ResourceUtils.readIntoBuffer(istm, buf, 0, 1308) < 1308)
						return null;
					// The port is the number after "data port " within the first 15 bytes. A
					// missing or non-numeric value falls back to -1 and stops logon.
					int iDataPort = StringUtils.toint(StringUtils.getValueBetween(new String(buf, 0, 15), "data port ", null), -1);
					
					if (iDataPort < 0)
						return null;
					
					// The "Data" override wins only when it parses as an int; otherwise the
					// announced port is kept.
					iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
					{
						hostinfo._sData = WebCamUtils.createSocketAndConnect(
								WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort),
								iDataPort, 
								WebCamUtils.CONN_TIMEOUT, 
								WebCamUtils.READ_TIMEOUT);
					}
					
					// A single "1" byte is sent on the data socket before the last control
					// exchange.
					hostinfo._sData.getOutputStream().write("1".getBytes());
					
					Arrays.fill(buf, 0, 1308, (byte)0);
					System.arraycopy(CONTROL_MISC_3_POSTFIX, 0, buf, 1280, CONTROL_MISC_3_POSTFIX.length);
					
					ostm.write(buf, 0, 1308);
					
					if (ResourceUtils.readIntoBuffer(istm, buf, 0, 1308) < 1308)
						return null;
				}
				
				// Reached with a null data socket only when a control socket already existed
				// without one.
				if (hostinfo._sData == null)
					return bm;
				
				InputStream istmData = hostinfo._sData.getInputStream();

				int iLength;
				Ptr<Integer> ppChannel = new Ptr<Integer>();
				Ptr<Integer> ppDataType = new Ptr<Integer>();
				// video frames stored for other channels
				int iOtherFrames = 0;
				// The loop stops after 48 frames stored for other channels, which bounds how long
				// one call can serve its neighbours.
				while (iOtherFrames < 48 && !WebCamUtils.isThreadCancelled()) {
					// A negative length ends the call. Otherwise the packet body is read from the
					// per-channel buffer of the reported channel.
					iLength = getDataPacket(istmData, hostinfo, 0, ppChannel, ppDataType);
					if (iLength < 0) {
						return bm;
					}
					
					int iChannel = ppChannel.get();
					HostInfo.PerChannel perchannel = hostinfo.getPerChannel(MAX_CHANNELS, iChannel);

					// Type -1 marks video. A type 1 packet for this channel goes to audio playback
					// only in the foreground, with its last 28 bytes left out.
					if (ppDataType.get() != -1) {
						// not a video packet
						if ((ppDataType.get() == 1) && (iChannel == _iCamInstance) &&
								bForeground && _audio != null) {
							synchronized (_audioLock) {
								// Checked again under the lock because _audio can become null
								// between the first test and taking the lock.
								if (_audio != null)
									((AudioPushBlocks)_audio).addPlaybackBlock(perchannel._data, 0, iLength - 28);
							}
						}
						continue;
					}
					
					// skip frames flagged in the packet header
					if ((bNeedLogon || !bForeground) && perchannel._data[3] != 0)
						continue;
					
					// Storing the length leaves the frame for the cached-frame check at the top of
					// a later call by the instance on that channel.
					if (iChannel != _iCamInstance) {
						// keep the frame for the instance showing that channel
						perchannel._dataLength = iLength;
						iOtherFrames++;
						// Cleared so that the fallback after the loop sees no bitmap.
						bm = null;
						continue;
					}
					
					bm = _decoder.decodeVideoFrame(perchannel._dataDirect, 0, iLength, width, height);
					perchannel._dataLength = 0;
					// A failed decode keeps reading rather than ending the call.
					if (bm != null)
						break;
				}
				
				// After 48 frames for other channels, the last bitmap cached for this URL root is
				// returned instead of null.
				if (iOtherFrames >= 48 && bm == null)
					bm = LastBitmapCache.getLastBitmap(getUrlRoot());
			} catch (java.lang.OutOfMemoryError e) {
				// Frees cached bitmaps and asks for garbage collection, then gives null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
				bm = null;
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
				bm = null;
			} finally {
				// Early null returns inside the try also pass through here, so a failed logon
				// closes the sockets as well. An interrupted thread keeps them open.
				if (bm == null && !Thread.currentThread().isInterrupted())
					disconnect();
			}
		}
		} finally {
			// Runs even when the synchronized block returns early, so host access is always
			// released.
			hostinfo.endSynchronizedAccessViaUrlRoot();
		}
	
		return bm;
	}

}
