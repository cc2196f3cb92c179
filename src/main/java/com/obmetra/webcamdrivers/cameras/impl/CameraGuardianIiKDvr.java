package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Uses two sockets to the same port. The control socket logs in, and session bytes 4-5 of its
 * reply go into every later control and data packet.
 */
public class CameraGuardianIiKDvr extends CameraStubMpeg4 {

	public final static String CAMERA_GUARDIAN_II_KDVR = "Guardian II K-DVR";
	

	final static int CAPABILITIES = 17;

	
	

	final static int DEFAULT_PORT = 8101;

	/**
	 * 72-byte login template. The username overwrites it from offset 16, and the "let1me2in" bytes
	 * overwrite offsets 48-63. Both templates must keep the same length, because TYPE1.length is
	 * used for either.
	 */
	final static byte[] CONTROL_LOGIN_PACKET_TYPE1 = new byte[] {
		'S','D','V','R',
		0,0,0,0,0,0,
		'8',0,0,0,0,0,
		'a',0,0,0,0,0,
		(byte)0x91,0x7c,(byte)0xf4,0x21,(byte)0xe1,0x02,
		0,0,
		0x15,
		0,0,0,0,0,
		(byte)0xc0,(byte)0xf2,0x16,0,
		(byte)0xdb,(byte)0xe9,1,0x10,
		(byte)0xc0,(byte)0xf2,0x16,0,
		'P','w','d',6,
		(byte)0xc7,'C',(byte)0xb8,(byte)0x80,
		(byte)0xc4,(byte)0xb2,0x14,(byte)0x8e,
		'7','-',(byte)0x8a,(byte)0xb6,
		5,0,0,0,
		0x10,0,0,0,
	};
	
	
	/**
	 * Used once the device answers a type 1 login with a 17-byte reply whose byte 16 is 4.
	 */
	final static byte[] CONTROL_LOGIN_PACKET_TYPE2 = new byte[] {
		'S','D','V','R',
		0,0,0,0,0,0,
		'8',0,0,0,0,0,
		'a',0,0,0,0,0,
		(byte)0x91,0x7c,(byte)0xf4,0x21,(byte)0x00,0x03,
		0,0,
		0x15,
		0,0,0,0,0,
		0,0x10,0x23,0,
		0x0b,(byte)0xf1,1,0x10,
		0,0x10,0x23,0,
		'P','w','d',6,
		(byte)0xc7,'C',(byte)0xb8,(byte)0x80,
		(byte)0xc4,(byte)0xb2,0x14,(byte)0x8e,
		'7','-',(byte)0x8a,(byte)0xb6,
		4,0,0,0,
		0x10,0,0,0,
	};

	
	/**
	 * Followed by 21 zero bytes. Bytes 4-5 get the session, byte 16 the 0-based channel and byte
	 * 17 is set to 1.
	 */
	final static byte DATA_LOGIN_PACKET_PREFIX[] = new byte[] {
		'S','D','V','R',
		0,0,0,0,
		2,0,21,0,
		0,0,0,0,
	};
	
	/**
	 * Frame data is cut at the first occurrence of these bytes.
	 */
	final static byte[] VIDEO_END_MARKER = new byte[] { 
			0x48, 0x42, 0x4d, 0x53
		};

	/**
	 * Kept per instance; once switched to 2 it never goes back to 1.
	 */
	int _iType = 1;
	
	final static byte[] PASSWORD_LET1ME2IN = new byte[] { (byte)0x9b, (byte)0x9d, (byte)0xd8, (byte)0xf3, (byte)0x4f, (byte)0x77, (byte)0xb3, (byte)0x24, (byte)0x7a, (byte)0x68, (byte)0x99, (byte)0x6d, (byte)0x94, (byte)0x77, (byte)0x33, (byte)0x1c, };


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(	strCategory, 
					strModel,
					CAPABILITIES
					);

		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Password must be '888888' or 'let1me2in'. Username can be anything.",
					getPortLabel(), getDefaultPort() );
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		

	}
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel(	"DMZ", "DMZ HB7016", CAMERA_GUARDIAN_II_KDVR ),
				new CameraProviderInterface.CompatibleMakeModel(	"Hanbang", "Hanbang HB70xx", CAMERA_GUARDIAN_II_KDVR ),	
			
		};
		
	}
	
	
	public CameraGuardianIiKDvr(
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
	 * Header is "SD..." with a little-endian payload length at offsets 10-11. The payload lands
	 * after the header in the same buffer. Returns 16 + payload length, or -1 for a bad header, -9
	 * if it won't fit, -10 for a short payload.
	 */
	int getControlPacket(InputStream is, byte[] bufSrc) throws IOException {
		// header is 16-byte     SDVR..xx..size
		int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, 16);
		if (iRead < 16 || bufSrc[0] != 'S' || bufSrc[1] != 'D') {
			return -1;
		}
		int iLength = ByteUtils.convert2BytesLittleEndianToInt(bufSrc, 10);
		if (iLength + 16 > bufSrc.length) {
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 16, iLength);
		if (iRead < iLength) {
			return -10;
		}
		
		return 16 + iRead;
	}
	
	
	@Override
	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap bmp = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Holds the per-host lock so logins from several instances on one host cannot interleave.
		synchronized (hostInfo) {
			
		
			Socket sControl = null;
			Socket sData = null;
			try {
				byte[] buf = new byte[10240];
				InputStream isControl;
				OutputStream osControl;
				for (;;) {
					sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isControl = sControl.getInputStream();
					osControl = sControl.getOutputStream();

					byte[] bufPreLogin = _iType == 1 ? CONTROL_LOGIN_PACKET_TYPE1 : CONTROL_LOGIN_PACKET_TYPE2;

					System.arraycopy
							(bufPreLogin,
							 0,
							 buf,
							 0, CONTROL_LOGIN_PACKET_TYPE1.length);
					
					
					// Only the first 56 username bytes fall inside the 72 bytes sent.
					byte[] b = getUsername().getBytes();
					System.arraycopy(b, 0, buf, 16, b.length);

					// Any other password sends the template bytes unchanged.
					if ("let1me2in".equals(getPassword())) {
						b = PASSWORD_LET1ME2IN;
						System.arraycopy(b, 0, buf, 48, b.length);
					}
					

					osControl.write(buf, 0, CONTROL_LOGIN_PACKET_TYPE1.length);

					int iRead = getControlPacket(isControl, buf);
					if (iRead == 17 && buf[16] == 4 && _iType == 1) {
						CloseUtils.close(sControl);
						sControl = null;
						_iType = 2;
						continue;	// retry the login with the type 2 packet
					}
					// Replies under 32 bytes mean failure. A 17-byte reply with byte 16 equal to 3
					// is reported as 401 so callers see a login failure.
					if (iRead < 32) {
						if (iRead == 17 && buf[16] == 3) {
							// bad password
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);  // set up variables that the calling routine knows login failed
						}
						return null;
					}
					
					break;
					
				}
				
				// Copied out now, because buf is overwritten by every later packet.
				byte[] bufSession = new byte[2];
				System.arraycopy(buf, 4, bufSession, 0, 2);
				
				// Empty-payload control command: "SDVR", session, byte 8 = 0x38.
				Arrays.fill(buf, 0, 16, (byte)0);
				System.arraycopy(CONTROL_LOGIN_PACKET_TYPE1, 0, buf, 0, 4);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				buf[8] = 0x38;
				
				osControl.write(buf, 0, 0x10);

				if (getControlPacket(isControl, buf) < 0) {
					return null;
				}

				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();
				
				System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
				Arrays.fill(buf, DATA_LOGIN_PACKET_PREFIX.length, DATA_LOGIN_PACKET_PREFIX.length+21, (byte)0);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
				buf[16] = (byte)iCamInstance;
				buf[17] = 1;
				osData.write(buf, 0, DATA_LOGIN_PACKET_PREFIX.length + 21);
				// The data login reply must total at least 37 bytes.
				if (getControlPacket(isData, buf) < 37) {
					return null;
				}
				
				
				// Control command with a 1-byte payload (length 1 at offset 10) holding the
				// channel; the frame is read from the data socket only after this is acknowledged.
				Arrays.fill(buf, 0, 17, (byte)0);
				System.arraycopy(CONTROL_LOGIN_PACKET_TYPE1, 0, buf, 0, 4);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				buf[8] = 6;
				buf[10] = 1;
				buf[16] = (byte)iCamInstance;
				
				osControl.write(buf, 0, 17);

				if (getControlPacket(isControl, buf) < 0) {
					return null;
				}
				
				
				ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
				if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf, 400000, 0)) {
					return null;
				}
				byte[] bufSrc = baBuf.toByteArray();

				// Without the marker the whole fragment is decoded.
				int iLength = ResourceUtils.findBytes(bufSrc, 0, bufSrc.length, VIDEO_END_MARKER);
				if (iLength < 0) {
					iLength = bufSrc.length;
				}
				// Type 2 also drops the 64 bytes before the cut point.
				if (_iType == 2) {
					iLength -= 64;
				}
				bmp = decodeVideoFrame(bufSrc, 0, iLength, iScreenWidth, iScreenHeight);

				
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e );
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e );
			} finally {
				// Both sockets close on every call, so each frame repeats the full login.
				CloseUtils.close(sData);
				CloseUtils.close(sControl);
			}
			
		}
		
		// The pause runs after the host lock is released, and only for a decoded frame while not
		// visible.
		if (bmp != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);		// wait a bit before the next request
		}
		
		return bmp;
		
	}
	
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, 
				false, 
				false, 
				true);
	}
	
	
}
