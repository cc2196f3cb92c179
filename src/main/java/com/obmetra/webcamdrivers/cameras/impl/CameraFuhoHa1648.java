package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Talks a binary protocol over TCP to DEFAULT_PORT. getBitmap keeps _sData open between frames;
 * getBitmapOld connects, reads one still and closes every call.
 */
public class CameraFuhoHa1648 extends CameraStubMpeg4 {

	public final static String CAMERA_FUHO_HA1648 = "Fuho HA-1648";
	
	public final static String CAMERA_UNKNOWN_HD128S = "HD-128S";
	
	final static String TAG = CameraFuhoHa1648.class.getSimpleName();

	final static int CAPABILITIES = 17;

	/**
	 * The 20-byte opening block of each connection; index 17 is set to 2 after copying, so that
	 * value is what goes out.
	 */
	final static byte[] HEADER_BLOCK = new byte[] { 
		0x61, 0x78, (byte)0xda, (byte)0xb5, (byte)0xd3, (byte)0x8e, 67, (byte)0xdb, (byte)0x9e, (byte)0xd7,
		(byte)0xf2, 0x20, 0x78, 0x36, 0x18, 0x79,
		0x01,
		0x02,
		0,0	
		};
	
	final static int DEFAULT_PORT = 8670;
	/**
	 * Data socket kept open across getBitmap calls; null means the next call must connect and
	 * handshake again.
	 */
	Socket _sData;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(	strCategory, 
					strModel,
					CAPABILITIES
					);

		}

		@Override
		public String getComment() {
			return "Will not work if already logged in using IE Active-X interface. Default Control Port 1 is " + DEFAULT_PORT;
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Control Port 1";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		

	}
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel(	"SHENZHEN HAWELL", "SHENZHEN HAWELL HW-SVR7300", CAMERA_FUHO_HA1648 ),
				new CameraProviderInterface.CompatibleMakeModel(	"Elro", "Elro DVR 504"							, CAMERA_FUHO_HA1648 ),
				new CameraProviderInterface.CompatibleMakeModel(	"Android", "TMeye"								, CAMERA_FUHO_HA1648 ),
				new CameraProviderInterface.CompatibleMakeModel(	" Unknown Brand", "R3116W"						, CAMERA_FUHO_HA1648 ),
				new CameraProviderInterface.CompatibleMakeModel(	"Fisotech", "Fisotech KR-xx"					, CAMERA_FUHO_HA1648 ),
				
		};
	}
	
	
	public CameraFuhoHa1648(
			CameraProviderInterface camProvider,
			String strUrlRoot, 
			String strUsername,
			String strPassword) {
		super(
				camProvider,
				strUrlRoot, 
				strUsername,
				strPassword);
		
		setCodec(0,0);
		
	}


	/**
	 * Opens a fresh connection per frame, holding a class-wide lock so no two instances of this
	 * driver run the exchange at once. Any unexpected reply byte returns null.
	 */
	public Bitmap getBitmapOld(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {

		Socket socket = null;
		String strTempBmpFilename = null;
		OutputStream osFile = null;
		try {
			synchronized (CameraFuhoHa1648.class) {
				socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = socket.getInputStream();
				OutputStream osData = socket.getOutputStream();
				
				byte[] buf = ResourceUtils.getReadBuf();
				
				System.arraycopy(HEADER_BLOCK, 0, buf, 0, HEADER_BLOCK.length);
				
				
				buf[17] = 2;
				osData.write(buf, 0, HEADER_BLOCK.length);
				
				// The configured camera instance is 1-based and goes out 0-based, e.g. "3" sends
				// 2.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;

				Arrays.fill(buf, 0, 80, (byte)0);
				buf[1] = (byte)iCamInstance;
				osData.write(buf, 0, 80);

				// Two 8-byte replies must arrive before stream data: the first starting with 0,
				// the second with 0x62.
				int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
				if (iRead < 0 || buf[0] != 0) {
					return null;
				}
				if (ResourceUtils.readIntoBuffer(isData, buf, 0, 8) < 0 || buf[0] != (byte)0x62 ) {
					return null;
				}
				
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				osFile = new FileOutputStream(strRawFilepath);
				if (!H264Utils.readAndWriteH264StillFragment(isData, osFile, 100000, 0)) {
					return null;
				}
				String strBitmapFilepath = strTempBmpFilename + ".bmp";
				File fBitmap = new File(strBitmapFilepath);
				// Removes any earlier output so the exists() check below can only pass for this
				// conversion.
				fBitmap.delete();
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				Bitmap bmp = null;
				// The native conversion runs under the WebCamUtils.class lock, which other code
				// may also hold.
				synchronized (WebCamUtils.class) {
					NativeLib nativeLib = NativeLib.getNativeLib();
					if (nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0 && fBitmap.exists()) {
						bmp = BitmapFactory.decodeFile(strBitmapFilepath, options);
					}
				}
				return bmp;
			}
		} catch (Exception e) {
			Log.d(TAG, "failed to get h264", e );
		} finally {
			// Runs on every exit, early null returns included, so the temp filename is always
			// handed back.
			CloseUtils.close(osFile);
			CloseUtils.close(socket);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		
		return null;
	}
	

	/**
	 * Reads a 23-byte header whose byte 0 must be 0x62, with a big-endian payload length at
	 * offsets 11-14, then reads that payload into bufSrc from 0. Returns -1 for a bad or short
	 * header, -9 if the payload exceeds bufSrc, else the read result.
	 */
	int getPacket(InputStream is, byte[] bufSrc) throws IOException {

		byte[] buf = ResourceUtils.getReadBuf(); 
		
		// header is 23-byte
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 23);
		if (iRead < 23 || buf[0] != (byte)0x62) {
			return -1;
		}
		int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 11);
		if (iLength > bufSrc.length) {
			return -9;
		}
		return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
	}

	
	@Override
	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		
		// Option bit 32 forces the per-call connection path.
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32L)) {
			return getBitmapOld( iScreenWidth, iScreenHeight, bIsVisible);
		}

		Bitmap bmp = null;
		
		try {
			// Only a connection opened in this call skips the 'a' packets below.
			boolean bNewConn = _sData == null;
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				byte[] buf = ResourceUtils.getReadBuf();
				
				System.arraycopy(HEADER_BLOCK, 0, buf, 0, HEADER_BLOCK.length);
				
				
				buf[17] = 2;
				osData.write(buf, 0, HEADER_BLOCK.length);
				
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;

				Arrays.fill(buf, 0, 80, (byte)0);
				buf[1] = (byte)iCamInstance;
				osData.write(buf, 0, 80);

				int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
				if (iRead < 0 || buf[0] != 0) {
					return null;
				}
			}
			
			if (_sData == null) {
				return null;
			}
			
			InputStream isData = _sData.getInputStream();

			// Payloads over 102400 bytes make getPacket return -9, which ends this call and closes
			// the connection.
			ByteBuffer bbSrc = getVideoByteBuffer(102400);
			byte[] bufSrc = bbSrc.array();
			
			int iMaxTries = 100;

			// Reads at most 100 packets per call, stopping at the first that decodes.
			for (int iTry=0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); ++iTry) {
				int iLength = getPacket(isData, bufSrc);
				if (iLength < 0) {
					return null;
				}
				if (bNewConn && bufSrc[4] == 97) {
					// on a new connection, skip packets marked with 'a'
					continue;
				}
				bmp = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
				if (bmp != null) {
					break;
				}	
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e );
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e );
		} finally {
			// The connection stays open only after a decoded frame while visible; otherwise the
			// next call reconnects and handshakes again.
			if (bmp == null || !bIsVisible) {
				disconnect();
			}
		}
		
		return bmp;
		
	}

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		// Closes the data socket before the base class handles focus loss.
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, 
				false, 
				false,
				true
				);
	}
	
	
}
