/*
 * Fetches still images from a recorder over a custom TCP protocol on port 9000, using one of two
 * paths chosen in getBitmap. The old path keeps one logged-in control socket per host in a static
 * map, shared by all instances. On each call it opens a fresh data socket, writes an H.264
 * fragment to a temp file, converts that file to a BMP with the native library and decodes it. The
 * new path keeps this instance's control and data sockets open between calls, reassembles frames
 * from video packets and sends a keep-alive on the control socket at most every 5 seconds. On
 * failure the old path calls logout and the new path calls disconnect, so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class CameraZmodoH9106UV extends CameraStubMpeg4 {
	static final String TAG = CameraZmodoH9106UV.class.getSimpleName();
	
	public static final String CAMERA_MONACOR_AHR40_80_160 = "Monacor AHR-40/80/160";	
	
	public static final String CAMERA_NIGHTOWL_NVR10_882 = "Night Owl NVR10-882";
	public static final String CAMERA_NIGHTOWL_F6_DVR8 = "Night Owl F6-DVR8";
	
	public static final String CAMERA_KGUARD_BR401_801 = "KGuard BR401/801";
	public static final String CAMERA_DEFENDER_SENTINEL_PRO = "Defender Sentinel Pro";
	
	public static final String CAMERA_LOREX_ECO_2 = "Lorex ECO 2 w/ Client Port";
	public static final String CAMERA_ZMODO_H9106UV = "Zmodo H9106UV w/ Client Port";
	/**
	 * Registers the driver with the custom-port protocol and the fixed capability flags;
	 * getComment fills the port label and default into its text, giving "The default Client Port
	 * is 9000. ...".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Client Port";
		}
			 
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(), getDefaultPort());
		}
	};
	

	/**
	 * Maps further make/model names onto the model constants, so for example "KGuard EL821 w/
	 * Media Port" is handled with the KGuard BR401/801 settings.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9016 w/ Media Port", CAMERA_ZMODO_H9106UV),
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard EL821 w/ Media Port", CAMERA_KGUARD_BR401_801),
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard NS801 w/ Media Port", CAMERA_KGUARD_BR401_801),
				new CameraProviderInterface.CompatibleMakeModel("GW Security", "GW Security GW-9314AHD w/ Media Port", CAMERA_NIGHTOWL_NVR10_882),
		};
	}
	
	static final int DEFAULT_PORT = 9000;
	static final int CAPABILITIES = 17;
	
	/**
	 * Zero-based channel, set by setCamInstance and written at offset 16 of the data request.
	 */
	int m_iCamInstance;
	/**
	 * Zero-based stream, used only by the new path while visible.
	 */
	int m_iStreamId;
	
	// Keep-alive packet sent on the control connection
	static final byte[] KEEP_ALIVE = new byte[] {
		0x00,
		0x00,
		0x00,
		0x00,
		0x20,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		(byte)0x8e,
		0x01,
		0x00,
		0x00,
	};
	 
	/**
	 * Four-byte session id taken from offset 0xb0 of the login reply and copied to offsets 24..27
	 * of each data request.
	 */
	byte[] _arrSessionId = new byte[4];
	/**
	 * Three bytes read right after the data reply header; the old path passes them to
	 * readAndWriteH264StillFragment as the fragment marker.
	 */
	byte[] _arrHeaderMarker = new byte[3];
	

	/**
	 * m_strUrlRoot is normalized here because it is the key into both static maps; the
	 * control-socket map is created on first construction.
	 */
	public CameraZmodoH9106UV(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		if ( g_mapControlSockets == null ) {
			g_mapControlSockets = new HashMap<String,Socket>();
		}
		
	}

	/**
	 * Both numbers are entered 1-based and stored 0-based, so "3,2" gives m_iCamInstance 2 and
	 * m_iStreamId 1.
	 */
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		Ptr<Integer> pStream = new Ptr<Integer>();
		
		m_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, pStream) - 1;
		m_iStreamId = pStream.get() - 1;
		
			
	}

	/**
	 * Shared control sockets keyed by m_strUrlRoot, so every instance pointing at the same host
	 * reuses one login; all access happens while synchronized on this map.
	 */
	static HashMap<String,Socket> g_mapControlSockets;
	/**
	 * The session id of each shared control socket's login, keyed and guarded the same way.
	 */
	static final HashMap<String,byte[]> g_mapSessionIds = new HashMap<String,byte[]>();
	
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	/**
	 * Per-instance sockets used only by getBitmapNew; they stay open between calls until
	 * disconnect closes them.
	 */
	Socket _sControl;
	Socket _sData;

	/**
	 * The whole fetch runs while holding the lock on g_mapControlSockets, so old-path fetches from
	 * all instances run one at a time. It returns null on any failure, and the finally block then
	 * drops the shared login.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		Bitmap bitmap = null;
		Socket sControl; 
		InputStream isControl;
		Socket sData = null;

		String strTempBmpFilename = null;
		OutputStream os = null;	
		synchronized ( g_mapControlSockets ) {
			sControl = g_mapControlSockets.get(m_strUrlRoot);	
			if ( sControl != null ) {
				// The login may be another instance's: its session id goes with the socket
				System.arraycopy(g_mapSessionIds.get(m_strUrlRoot), 0, _arrSessionId, 0, _arrSessionId.length);
			}
		
			if ( sControl == null ) {
				
				// Night Owl models get the full password and a flag byte at offset 92; all other
				// models get a password cut to 6 bytes.
				boolean bFullPassword = false;
				String strMakeModel = getProvider().getCameraMakeModel();
				if ( CAMERA_NIGHTOWL_NVR10_882.equals(strMakeModel) || CAMERA_NIGHTOWL_F6_DVR8.equals(strMakeModel) ) {
					bFullPassword = true;
				}
				
				boolean bConnected = false;
				try {
					WebCamUtils.setLingerResetConnection(false);
					// Linger stays off for these connects; the finally blocks below restore the
					// default.
					sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();
						
					// Login packet of 96 bytes: a 16-byte header (type 0x10+0x0f = 0x1f at offset
					// 4, payload length 0x50 at offset 8, 0x30 at offset 12), then the username at
					// 0x10 and the password at 0x34, for 0x50+16 = 96 bytes in all.
					byte[] bufHeader = ResourceUtils.getReadBuf();
					Arrays.fill(bufHeader, 0, 96, (byte)0);
					bufHeader[0] = 0x00;
					bufHeader[1] = 0x00;
					bufHeader[2] = 0x00;
					bufHeader[3] = 0x00;
					bufHeader[4] = 0x10+0x0f;
					bufHeader[5] = 0x00;
					bufHeader[6] = 0x00;
					bufHeader[7] = 0x00;
					
					bufHeader[8] = 0x50;
					bufHeader[9] = 0x00;
					bufHeader[10] = 0x00;
					bufHeader[11] = 0x00;
					
					bufHeader[12] = 0x30;
					
					byte[] arrUsername = getUsername().getBytes();
					System.arraycopy(arrUsername,0,bufHeader,0x10,arrUsername.length);

					byte[] arrPassword = getPassword().getBytes();

					if ( bFullPassword ) {
						System.arraycopy(arrPassword,0,bufHeader,0x34,arrPassword.length);
						
						bufHeader[92] = 0x01;
					} else {
						// Only the first 6 password bytes are sent
						System.arraycopy(arrPassword,0,bufHeader,0x34,arrPassword.length>6?6:arrPassword.length);
						
					}

					osControl.write(bufHeader,0,0x50+16);
					
					// A single read must return at least 0xc8 = 200 bytes, which covers the
					// session id at 0xb0..0xb3. The id is cloned into the shared map because
					// _arrSessionId belongs to this instance and is overwritten by other logins.
					int iBytesRead = isControl.read(bufHeader);
					if ( iBytesRead >= 0xc8 ) {
						// Session id
						System.arraycopy(bufHeader, 0xb0, _arrSessionId, 0, _arrSessionId.length);
						
						g_mapControlSockets.put(m_strUrlRoot, sControl);
						g_mapSessionIds.put(m_strUrlRoot, _arrSessionId.clone());
						bConnected = true;
					}
				} catch ( Exception e ) {
					// Login failed; the socket is closed below
				} finally {
					// On success linger stays off here; the finally block of the data request
					// restores the default instead.
					if ( !bConnected ) {
						CloseUtils.close(sControl);
						sControl = null;
						WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
					}
				}
			}	
			
			if ( sControl != null ) {
			
				try {
					
					sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = sData.getInputStream();
					OutputStream osData = sData.getOutputStream();
				
					// Data request of 28 bytes: type 0x47, a 12-byte payload (0x0C) holding the
					// channel at 16, the stream at 0x14 and the session id at 24..27, so 16 + 12 =
					// 28.
					byte[] bufHeader = ResourceUtils.getReadBuf();
					Arrays.fill(bufHeader, 0, 28, (byte)0);
					bufHeader[0] = 0x00;
					bufHeader[1] = 0x00;
					bufHeader[2] = 0x00;
					bufHeader[3] = 0x00;
					
					bufHeader[4] = 0x47;
					bufHeader[5] = 0x00;
					bufHeader[6] = 0x00;
					bufHeader[7] = 0x00;
					
					bufHeader[8] = 0x0C;
					bufHeader[9] = 0x00;
					bufHeader[10] = 0x00;
					bufHeader[11] = 0x00;
					
					bufHeader[12] = 0x34;
					
					bufHeader[16] = (byte)m_iCamInstance;
					
					// Stream 0 while visible, stream 1 otherwise
					bufHeader[0x14] = (byte)(bIsVisible ? 0x00 : 0x01);
					
					System.arraycopy(_arrSessionId, 0, bufHeader, 24, _arrSessionId.length);

					osData.write(bufHeader,0,28);

					// The 16-byte reply header must arrive in full, but its contents are not
					// checked. Returning from inside the try still runs the finally block, which
					// logs out because bitmap is null.
					int iBytesRead = ResourceUtils.readIntoBuffer(isData, bufHeader,0,16);
					if ( iBytesRead < 16 ) {
						return null;
					}

					ResourceUtils.readIntoBuffer(isData, _arrHeaderMarker, 0, _arrHeaderMarker.length);
					
					// The temp name is borrowed from a pool and handed back in finally; the raw
					// H.264 goes to name.raw and the decoded image to name.bmp.
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					String strRawFilepath = strTempBmpFilename + ".raw";
					os = new FileOutputStream(strRawFilepath);

					boolean bRes = H264Utils.readAndWriteH264StillFragment(isData,os,40000,0,_arrHeaderMarker[0],_arrHeaderMarker[1],_arrHeaderMarker[2],(byte)0,12);
					// False means no usable fragment could be copied after the marker.
					if ( !bRes ) {
						return null;
					}
					
					// Both streams are closed and nulled here so the native converter opens a
					// closed file and the finally block does not close them a second time.
					CloseUtils.close(os);
					os = null;
					
					CloseUtils.close(sData);
					sData = null;
					
					String strBitmapFilepath = strTempBmpFilename + ".bmp";
					File fBmp = new File(strBitmapFilepath);
					// Removes any BMP left by an earlier call, so the exists() check below
					// reflects only this conversion.
					fBmp.delete();
					
					BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

					// Locking WebCamUtils.class makes native conversions run one at a time across
					// every caller that locks the same class.
					synchronized ( WebCamUtils.class ) {
						NativeLib nat = NativeLib.getNativeLib();
						int iRes = nat.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
						
						if ( iRes == 0 && fBmp.exists() ) {
							bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
						}
					}
					
					// After a good image, a 16-byte type-0x20 packet with 0x35 at offset 12 goes
					// out on the control socket; the reply is read into the buffer and its
					// contents are not used.
					if ( bitmap != null ) {
						Arrays.fill(bufHeader, 0, 16, (byte)0);
						
						bufHeader[0] = 0x00;
						bufHeader[1] = 0x00;
						bufHeader[2] = 0x00;
						bufHeader[3] = 0x00;
						
						bufHeader[4] = 0x20;
						bufHeader[5] = 0x00;
						bufHeader[6] = 0x00;
						bufHeader[7] = 0x00;
						
						bufHeader[8] = 0x00;
						bufHeader[9] = 0x00;
						bufHeader[10] = 0x00;
						bufHeader[11] = 0x00;
						
						bufHeader[12] = 0x35;
						
						sControl.getOutputStream().write(bufHeader,0,16);
						
						sControl.getInputStream().read(bufHeader);
					}
					
				} catch ( OutOfMemoryError e ) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG,"OutOfMemoryError",e);
				} catch ( Exception e ) {
					Log.d(TAG,"failed to get zmodo image",e);
				} finally {
					WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
					CloseUtils.close(os);
					CloseUtils.close(sData);
					if ( strTempBmpFilename != null ) {
						H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
					}
					// Any failure, including an early return, closes the shared socket, so every
					// instance using this host logs in again on its next call.
					if ( bitmap == null ) {
						logout();
					}
				}	
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Drops and closes this host's shared control socket. It is also called from inside
	 * getBitmapOld while that lock is held, which works because Java monitors are reentrant.
	 */
	@Override
	public void logout() {
		synchronized ( g_mapControlSockets ) {
			Socket sControl = g_mapControlSockets.get(m_strUrlRoot);
			if ( sControl != null ) {
				g_mapControlSockets.remove(m_strUrlRoot);
				CloseUtils.close(sControl);
			}
		}
		
		super.logout();
	}
	
	/**
	 * Reads a 16-byte header whose first two bytes must be zero, with the type at offset 4 and the
	 * payload length at offset 8 (little-endian), then reads the payload after it. It returns 16 +
	 * payload length, or -1 for a short or bad header, -2 for the wrong type (an expected type of
	 * -1 accepts any type), -9 if the packet would overflow the buffer, and -10 for a short
	 * payload. A header with length 0 returns 16.
	 */
	int getControlPacket(InputStream is, byte[] bufPacket, int iExpectedType) throws IOException {
		int iLength = 0;
		int iSizeLength;
		
		int iTotalLength = -1;

		iSizeLength = ResourceUtils.readIntoBuffer(is, bufPacket,0,16);
		
		if ( iSizeLength >= 16 && bufPacket[0] == 0x00 && bufPacket[1] == 0x00 ) {
			int iType = ByteUtils.convert4BytesLittleEndianToInt(bufPacket, 4);

			if ( iType == iExpectedType || iExpectedType == -1 ) {
				iLength = ByteUtils.convert4BytesLittleEndianToInt(bufPacket, 8);
				iTotalLength = 16 + iLength;
				
				// Guards the payload read, for example against a length of 0x10000 when the buffer
				// is smaller.
				if ( iTotalLength > bufPacket.length ) {
					iTotalLength = -9;
				} else {
					iLength = ResourceUtils.readIntoBuffer(is, bufPacket,16,iLength);
					if ( iLength < ByteUtils.convert4BytesLittleEndianToInt(bufPacket, 8) ) {
						iTotalLength = -10;
					}
				}
			}
			else {
				iTotalLength = -2;
			}

		}
		
		return iTotalLength;
	}

	/**
	 * Reads a 12-byte header whose byte 1 must be zero; the payload length is the 16-bit
	 * little-endian value at offset 10. When bytes 8 and 9 are zero, the next 40 bytes are skipped
	 * and taken off that length. The payload is appended to bufSrc at iOutOffset, and the method
	 * returns the bytes stored or -1, -8, -9 or -10.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int iOutOffset, Ptr<Boolean> pBEndOfFrame) throws IOException {
		int iLength = 0;
		int iSizeLength;
		boolean bEndOfFrame = true;
		
		int iTotalLength = -1;

		byte[] bufPacket = ResourceUtils.getReadBuf();

		iSizeLength = ResourceUtils.readIntoBuffer(is, bufPacket,0,12);
		
		if ( iSizeLength >= 12 && bufPacket[1] == 0x00 ) {
			iTotalLength = ByteUtils.convert2BytesLittleEndianToInt(bufPacket, 10);
			
			// A packet shorter than the maximum packet size ends the frame
			if ( bufPacket[0] == 0x00 ) {
				// With byte 0 equal to zero, 1400 counts as a full packet (8192 otherwise):
				// 1400-byte packets followed by a 600-byte packet make one frame, and the 600-byte
				// packet ends it.
				if ( iTotalLength >= 1400 ) {
					bEndOfFrame = false;
				}
			} else {
				if (  iTotalLength >= 8192 ) {
					bEndOfFrame = false;
				}
			}
			
			if ( pBEndOfFrame != null ) {
				pBEndOfFrame.set(bEndOfFrame);
			}
			
			int iSkip = 0;
			if ( bufPacket[8] == 0x00 && bufPacket[9] == 0x00 ) {
				iSkip = 40;
			}
		
			if ( iSkip > 0 ) {
				iLength = ResourceUtils.skipBytes(is, iSkip);
				if ( iLength < iSkip ) {
					return -8;
				}
				// For example, a length of 500 with the 40-byte skip stores 460 bytes.
				iTotalLength -= iLength;
			}

			if ( iOutOffset + iTotalLength > bufSrc.length ) {
				iTotalLength = -9;
			} else {
				iLength = ResourceUtils.readIntoBuffer(is, bufSrc, iOutOffset, iTotalLength);
				if ( iLength < iTotalLength ) {
					iTotalLength = -10;
				}
			}

		}
		
		return iTotalLength;
	}
	
	/**
	 * The first call, and the first after disconnect, logs in and opens the data stream; later
	 * calls just read the next frame from the open data socket. The result is null on failure.
	 */
	public Bitmap getBitmapNew(int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		Bitmap bitmap = null;
		
		try {
			boolean bNeedsLogin;
			long lCurMillis;
			
			bNeedsLogin = _sControl == null;

			if ( _sControl == null ) {
				boolean bFullPassword = false;
				
				String strMakeModel = getProvider().getCameraMakeModel();
				if ( CAMERA_NIGHTOWL_NVR10_882.equals(strMakeModel) || CAMERA_NIGHTOWL_F6_DVR8.equals(strMakeModel) ) {
					bFullPassword = true;
				}

				WebCamUtils.setLingerResetConnection(false);
				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();

				byte[] bufHeader = ResourceUtils.getReadBuf();
				Arrays.fill(bufHeader, 0, 96, (byte)0);
				bufHeader[0] = 0x00;
				bufHeader[1] = 0x00;
				bufHeader[2] = 0x00;
				bufHeader[3] = 0x00;
				bufHeader[4] = 0x10+0x0f;
				bufHeader[5] = 0x00;
				bufHeader[6] = 0x00;
				bufHeader[7] = 0x00;
				
				bufHeader[8] = 0x50;
				bufHeader[9] = 0x00;
				bufHeader[10] = 0x00;
				bufHeader[11] = 0x00;
				
				bufHeader[12] = 0x30;
				
				byte[] arrUsername = getUsername().getBytes();
				System.arraycopy(arrUsername,0,bufHeader,0x10,arrUsername.length);

				byte[] arrPassword = getPassword().getBytes();
				if ( bFullPassword ) {
					System.arraycopy(arrPassword,0,bufHeader,0x34,arrPassword.length);
					bufHeader[92] = 0x01;
				} else {
					// Only the first 6 password bytes are sent
					System.arraycopy(arrPassword,0,bufHeader,0x34,arrPassword.length>6?6:arrPassword.length);
				}
				
				osControl.write(bufHeader,0,0x50+16);
				
				// Expects a reply of type 15*2+1 = 0x1f, the same type as the login request.
				int iRes = getControlPacket(isControl,bufHeader,15*2+1);
				if ( iRes == 16 ) {
					// A header-only reply means the login was rejected
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return bitmap;
				}
				
				if ( iRes < 0 ) {
					return bitmap;
				}


				// Session id
				System.arraycopy(bufHeader, 0xb0, _arrSessionId, 0, _arrSessionId.length);
				
				////////////////////////////////////////////

				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
							

				Arrays.fill(bufHeader, 0, 28, (byte)0);
				bufHeader[0] = 0x00;
				bufHeader[1] = 0x00;
				bufHeader[2] = 0x00;
				bufHeader[3] = 0x00;
				
				bufHeader[4] = 0x47;
				bufHeader[5] = 0x00;
				bufHeader[6] = 0x00;
				bufHeader[7] = 0x00;
				
				bufHeader[8] = 0x0C;
				bufHeader[9] = 0x00;
				bufHeader[10] = 0x00;
				bufHeader[11] = 0x00;
				
				bufHeader[12] = 0x34;
				
				bufHeader[16] = (byte)m_iCamInstance;
				
				// Selected stream while visible, stream 1 otherwise
				bufHeader[0x14] = (byte)(bIsVisible ? m_iStreamId : 1);
				
				System.arraycopy(_arrSessionId, 0, bufHeader, 24, _arrSessionId.length);

				osData.write(bufHeader,0,28);

				// Any negative code is below 16, so a wrong type or a short read of the reply ends
				// the call.
				iRes = getControlPacket(isData, bufHeader,0x47);
				if ( iRes < 16 ) {
					return bitmap;
				}
				
				if ( !isCodecInited() ) 
				{
					setCodec(0,0);
				}
					
				// Sends the first keep-alive as soon as the stream opens and starts the 5-second
				// keep-alive interval from now.
				osControl.write(KEEP_ALIVE);
				_lastKeepAliveMillis  = System.currentTimeMillis();
			}
				
			if ( _sData != null ){
				InputStream isData = _sData.getInputStream();
				
				// Asks for a 320*480 = 153600-byte buffer; getVideoPacket returns -9 once a frame
				// would pass the end of the returned array.
				ByteBuffer bufferByte = getVideoByteBuffer(320*480);
				
				byte[] bufSrc = bufferByte.array();
				
				int iOutOffset = 0;

				Ptr<Boolean> pBEndOfFrame = new Ptr<Boolean>();
				// Try 30 packets to generate a picture and give up if can't
				int iPacketCounter = 0;
				int iPacketRetries = 30;

				// The counter counts packets, not frames: for example, 30 full 1400-byte packets
				// with no end of frame return null and cause a disconnect.
				while ( iPacketCounter < iPacketRetries && !WebCamUtils.isThreadCancelled() ) {
					int iLength = getVideoPacket(isData, bufSrc, iOutOffset, pBEndOfFrame);
					if ( iLength < 0 ) {
						return bitmap;
					}
					
					iOutOffset += iLength;

					if ( pBEndOfFrame.get() ) {
						int iLengthBytes = iOutOffset;
						iOutOffset = 0;
						
						// A new connection waits for a frame starting with an SPS NAL unit
						if ( !bNeedsLogin || bufSrc[4] == 0x67 ) {
							// iOutOffset has already been reset, so the frame is always decoded
							// from offset 0.
							bitmap = decodeVideoFrame(bufferByte, iOutOffset, iLengthBytes,iScreenWidth,iScreenHeight);
							if ( bitmap != null ) {
								lCurMillis = System.currentTimeMillis();
								// The keep-alive is sent only after a decoded frame and more than
								// 5000 ms since the last one. The pending control packet is read
								// into bufSrc, which the decoded frame no longer needs.
								if ( (lCurMillis - _lastKeepAliveMillis) > 5000 ) {
									
									InputStream isControl = _sControl.getInputStream();
									OutputStream osControl = _sControl.getOutputStream();

									// Don't care about response
									getControlPacket(isControl, bufSrc, -1);

									osControl.write(KEEP_ALIVE);
									_lastKeepAliveMillis = System.currentTimeMillis();
								}
								break;
							}
						}
					}
					
					iPacketCounter++;
				}
					
			}
		} catch ( OutOfMemoryError e ) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError",e);
		} catch ( Exception e ) {
			Log.d(TAG,"failed to get frame",e);
		} finally {
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
			// Closing when not visible means each background refresh logs in again and asks for
			// stream 1.
			if ( bitmap == null || !bIsVisible ) {
				disconnect();
			}
		}	
		
		return bitmap;
	}
	
	/**
	 * Time of the last keep-alive sent by getBitmapNew.
	 */
	long _lastKeepAliveMillis;
	
	/**
	 * Closes only this instance's sockets, not the shared map used by the old path; nulling
	 * _sControl makes the next getBitmapNew log in again.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	/**
	 * The new path runs when the global H264Utils flag is set and option 32 is not set on this
	 * camera; otherwise the old path runs.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		
		if ( H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L) ) {
			return getBitmapNew(iScreenWidth,iScreenHeight,bIsVisible);
		} else {
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
	}

	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}

	/**
	 * Probes the default port 9000.
	 */
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
}
