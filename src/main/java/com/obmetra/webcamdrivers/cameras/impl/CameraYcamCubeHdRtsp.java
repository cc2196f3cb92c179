/*
 * Drives an RTSP camera on top of CameraStubRtsp. It builds the H.264 stream URL from the root URL
 * and the channel number in m_strCamInstance. For background refreshes it first tries an HTTP JPEG
 * snapshot and falls back to the inherited stream grab. A nested provider supplies the capability
 * value and a setup hint. One extra button opens a light submenu whose off, on and auto entries
 * each send a single HTTP GET to the night vision form.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraYcamCubeHdRtsp extends CameraStubRtsp {

	// Defs

	public static final String					CAMERA_YCAM_BULLET_HD_RTSP_V2 = "Y-Cam Bullet HD RTSP (v2)";
	public static final String					CAMERA_TRIVISION_BULLET_HD_RTSP_V2 = "TriVision Bullet HD RTSP (v2)";
	public static final String					CAMERA_EYESPY247_UCAM247I = "EyeSpy247 UCam247i";
	public static final String					CAMERA_SHARX_HD_RTSP_V2 = "Sharx HD RTSP (v2)";
    static final String                         TAG = "CameraYcamCubeHdRtsp";
	static final int							CAPABILITIES = 4113;
	static final String							URL_PATH_VIDEO = "/live/%1$d/h264.sdp";
	static final String							URL_PATH_IMAGE = "/live/%1$d/jpeg.jpg";

	static final ExtraButtons.EXTRA_LABEL[]		g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};

	static final ExtraButtons.EXTRA_LABEL[]		g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	// Methods

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String in_strCameraName, String in_strDescription) {
			super(in_strCameraName, in_strDescription, CAPABILITIES);
		}


        @Override
        public boolean isDvr() {
            return false;
        }

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Select AMR audio codec and lower resolution / frame rate for faster refresh.";
		
		}
	}

	public CameraYcamCubeHdRtsp(CameraProviderInterface in_cameraProvider,
                                String				in_strUrlRoot,
                                String				in_strUsername,
                                String				in_strPassword)
	{
		super(in_cameraProvider, in_strUrlRoot, in_strUsername, in_strPassword);
	}

	@Override
	protected String getRtspUrl(int in_nWidth, int in_nHeight, boolean in_bForeground) {
		// The Ch.# value is one-based while the path index is zero-based, so channel 1 yields
		// /live/0/h264.sdp.
		int		num = StringUtils.toint(m_strCamInstance, 2) - 1;
		String	url = m_strUrlRoot + String.format(URL_PATH_VIDEO, num);
		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		return url;
	}

	@Override
	public Bitmap getBitmap(int in_nWidth, int in_nHeight, boolean in_bForeground) {
		// Try the JPEG snapshot first, fall back to the stream otherwise
		if (!in_bForeground && !isOptionSet(32L)) {
			// Only background refreshes with option bit 32 clear try the snapshot; foreground
			// requests go straight to the stream. The index is derived the same way as for the
			// stream URL.
			int			num = StringUtils.toint(m_strCamInstance, 1) - 1;
			String		url = m_strUrlRoot + String.format(URL_PATH_IMAGE, num);

			// The downscale factor from the scale state is applied while the snapshot is loaded.
			int				nScale = getScaleState().getScaleDown(in_bForeground);
			Bitmap			bmp = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScale, null, null);
			// A null bitmap means the snapshot failed, so control falls through to the superclass
			// stream grab.
			if (bmp != null)
				return (bmp);
		}

		return (super.getBitmap(in_nWidth, in_nHeight, in_bForeground));
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int in_nIndex) {
		// The top level has a single button, the light menu entry.
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, in_nIndex));
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String in_strLabel) {
		// Only the LIGHT_OPTIONS label opens a submenu; any other label returns null, meaning no
		// submenu.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(in_strLabel))
			return (g_extraLabelsLight);
		return (null);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL in_extra) {
		String		url = null;

		// Each light mode sets BWCTRL and LEDCTRL to the same value: 0 for off, 1 for on, 2 for
		// auto.
		switch(in_extra) {
			case LIGHT_OFF:
				url = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0";
				break;
			case LIGHT_ON:
				url = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
				break;
			case LIGHT_AUTO:
				url = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2";
				break;
			default:
				url = null;
				break;
		}

		if (url != null) {
			String		s;

		    // Execute HTTP Get Request
			s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		    // Any response body, whatever it contains, counts as success; only a null result
		    // reports failure.
		    return (s != null);
		}

		// Labels outside the light submenu send no request and report false.
		return (false);
	}
	
}
