/*
 * Shows a camera hosted on ipcamlive.com, using the camera alias from the channel field.
 * getStreamId scrapes the player page for the stream server and stream id and caches both in
 * fields. getRtspUrl turns them into an HLS playlist URL for the streaming superclass. getSnapshot
 * turns them into a single JPEG URL, which getBitmap tries first in the background.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamLive extends CameraStubRtsp {
	public static final String CAMERA_IPCAMLIVE = "ipcamlive.com webcam";
	final static int CAPABILITIES = 4113;
	String m_strStreamId;
	String m_strServer;
	
	public CameraIpCamLive(CameraProviderInterface parentCameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		// The given URL root is ignored, so the fixed site root is always used.
		super(parentCameraProviderInterface, "https://www.ipcamlive.com", strUsername, strPassword);
	}

	String getStreamId() {
		// Pages are fetched again on each call while either value is still null; once both are
		// set, they are reused.
		if (m_strServer == null || m_strStreamId == null) {
			String strAlias = getCamInstance();
			String strBody = WebCamUtils.loadWebCamTextManual(String.format("https://ipcamlive.com/player/player.php?alias=%1$s", strAlias), null, null, 15000);
			m_strServer = StringUtils.getValueBetween(strBody, "var address = '", "/'");
			m_strStreamId = StringUtils.getValueBetween(strBody, "var streamid = '", "'");
			if (StringUtils.isEmpty(m_strServer) || StringUtils.isEmpty(m_strStreamId)) {
				// Fallback: the alias page supplies a token, and the player page is requested
				// again with that token.
				strBody = WebCamUtils.loadWebCamTextManual(String.format("https://www.ipcamlive.com/%1$s", strAlias), null, null, 15000);
				String strToken = StringUtils.getValueBetween(strBody, "var token = '", "'");
				if (StringUtils.isEmpty(strToken)) {
					return null;
				}
				strBody = WebCamUtils.loadWebCamTextManual(String.format("https://ipcamlive.com/player/player.php?alias=%1$s&autoplay=1&disablevideofit=1&token=%2$s", strAlias, strToken), null, null, 15000);
				m_strServer = StringUtils.getValueBetween(strBody, "var address = '", "/'");
				m_strStreamId = StringUtils.getValueBetween(strBody, "var streamid = '", "'");
			}
		}
		return m_strStreamId;
	}

	@Override
	protected String getRtspUrl(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		String strStreamId = getStreamId();
		return m_strServer != null && strStreamId != null ? m_strServer+String.format(
				"/streams/%1$s/stream.m3u8", strStreamId) : null;
	}

	Bitmap getSnapshot(boolean bForeground) {
		String strStreamId = getStreamId();
		// The snapshot is scaled down according to the scale state for foreground or background
		// use.
		return m_strServer != null && strStreamId != null ? WebCamUtils.loadWebCamBitmapManual(m_strServer+String.format(
				"/streams/%1$s/snapshot.jpg", strStreamId), null, null, getScaleState().getScaleDown(bForeground)) : null;
	}

	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		Bitmap bmp;
		// In the background a single snapshot JPEG is tried first, unless option 32 is set; if
		// that fails, the HLS stream in the superclass is used.
		if (!bForeground && !isOptionSet(32L)) {
			bmp = getSnapshot(bForeground);
			if (bmp != null) {
				return bmp;
			}
		}

		return super.getBitmap(nMaxWidth, nMaxHeight, bForeground);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String name, String description) {
			super(name, description, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Put www.ipcamlive.com in IP field. Put camera alias in Ch.# field.";
		}
	}

}
