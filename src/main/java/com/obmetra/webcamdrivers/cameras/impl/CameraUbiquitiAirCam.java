/*
 * Drives the camera by still snapshots over HTTP and by RTSP video through the parent stub.
 * getHeaders logs in once and keeps the cookie headers that snapshot and status requests send.
 * getBitmap uses snapshots in the background, or whenever the parsed instance is below zero, and
 * otherwise takes the parent's RTSP path. That path calls getRtspUrl, which builds the stream
 * address from a port read from the camera's status JSON and cached per host.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiAirCam extends CameraStubRtsp
{
	public static final String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";
	static final int CAPABILITIES = 4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini", CAMERA_UBIQUITI_AIRCAM),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strClassName, String strDescription)
		{
			super(strClassName, strDescription, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "Select uLaw audio codec in camera settings.";
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int index)
		{
			return "RTSP";
		}
	}

	public CameraUbiquitiAirCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public List<Header> getHeaders()
	{
		// Without credentials an empty list is kept, so callers carry on without a login. A failed
		// login leaves the field null, which callers treat as failure, and the next call tries to
		// log in again.
		if (m_headers == null)
		{
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword()))
			{
				m_headers = new ArrayList<Header>();
			}
			else
			{
				try
				{
					// Redirects are turned off so that a 302 answer to the login post can be seen
					// as success. The finally block turns them back on even if a step throws.
					WebCamUtils.setAllowRedirect(false);

					final String strUrlLogin = m_strUrlRoot + "/login.cgi";
					final String strCookie = WebCamUtils.getCookieManual(strUrlLogin, null, null, null);
					if (strCookie != null)
					{
						final List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));

						final HashMap<String, String> hashPost = new HashMap<String, String>();
						hashPost.put("uri", "/snapshot.cgi");
						hashPost.put("username", getUsername());
						hashPost.put("password", getPassword());
						hashPost.put("Submit", "Login");

						final String strResponse = WebCamUtils.postWebCamTextManualMultipartFormData(strUrlLogin, null, null, hashPost, headers, 15000);
						if (strResponse != null && strResponse.contains("Invalid credentials"))
						{
							// Marks the last response as 401 so the rejected login shows up as an
							// authorization failure.
							WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
						}
						else if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302)
						{
							m_headers = headers;
						}
						else if (StringUtils.contains(strResponse, "status\":\"ok"))
						{
							// The session id is everything after the first '=' in the cookie. It
							// is sent with the URL-encoded credentials in a second login post.
							final String strSession = StringUtils.getValueBetween(strCookie, "=", null);
							final String strPost = String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), EncodingUtils.urlEncode(strSession));
							final String strData = WebCamUtils.postWebCamTextManual(strUrlLogin, null, null, headers, 15000, strPost);
							if (strData != null)
							{
								m_headers = headers;
							}
						}
					}
				}
				finally
				{
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}

		return m_headers;
	}

	/**
	 * A value of -2 means not yet read. getBitmap sets it to the instance number minus one, so an
	 * empty or unparsable instance gives -1 and instance 2 gives 1.
	 */
	int _iCamInstance = -2;

	@Override
	protected String getRtspUrl(int wh, int ht, boolean bForeground)
	{
		final HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		int iPortRtsp = hi._iMediaPort;
		// The port is looked up only while the shared HostInfo has none, so cameras on one host
		// reuse the first port found. A user's RTSP port override replaces the value read from
		// status.cgi.
		if (iPortRtsp <= 0)
		{
			final List<Header> headers = getHeaders();
			if (headers == null)
				return null;

//{..., "rtsp" : {"h264" : "/live/_","mjpeg" : "/live/_jpeg","mpjpeg" : "/live/_mpjpeg","port" : 554,"status" : "ok"}, ...}
			final String strJsonStatus = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/status.cgi", getUsername(), getPassword(), headers, 15000);
			final String strPort = StringUtils.getValueBetween(strJsonStatus, "\"port\" : ", ",");
			int iPort = StringUtils.toint(strPort, -1);

			int iPortOverrideRtsp = StringUtils.toint((String) getPortOverrides().get("RTSP"), -1);
			if (iPortOverrideRtsp > 0)
				iPort = iPortOverrideRtsp;

			iPortRtsp = iPort;
			if (iPortRtsp < 0)
				return null;

			hi._iMediaPort = iPortRtsp;
		}
		
		// For _iCamInstance 1 the path is /live/ch01_0.
		String strUrlRtsp = m_strUrlRoot + String.format("/live/ch0%1$d_0", _iCamInstance);
		strUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlRtsp, iPortRtsp);
		strUrlRtsp = convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), true, false);
		return strUrlRtsp;
	}
	
	List<Header> m_headers;

	static final String URL_PATH_IMAGE = "/snapshot.cgi?chan=%1$d";

	/**
	 * This is the snapshot channel to request. It stays -1 until it is first chosen from the
	 * requested width.
	 */
	int _iTrySnapshotStream = -1;
	boolean _bSnapshotStreamFound = false;

	@Override
	public Bitmap getBitmap(int wh, int ht, boolean bForeground)
	{
		if (_iCamInstance < -1)
			_iCamInstance = StringUtils.toint(m_strCamInstance, 0) - 1;

		if (!bForeground || _iCamInstance < 0)
		{
			final List<Header> headers = getHeaders();
			if (headers == null)
				return null;
	
			Bitmap bitmap = null;
	
			if (_iTrySnapshotStream < 0)
			{
				// A width above 640 starts at channel 0, above 320 at channel 1, and otherwise at
				// channel 2.
				_iTrySnapshotStream = wh > 640 ? 0 : wh > 320 ? 1 : 2;
			}
			
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iTrySnapshotStream);
			final int iScaleDown = getScaleState().getScaleDown(bForeground);
	
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
			if (_bSnapshotStreamFound == false)
			{
				if (bitmap != null)
				{
					_bSnapshotStreamFound = true;
				}
				else if (_iTrySnapshotStream > 0 && WebCamUtils.isThreadCancelled() == false)
				{
					_iTrySnapshotStream--;
					return getBitmap(wh, ht, bForeground);
				}
			}
	
			// Clearing the headers makes the next call log in again.
			if (bitmap == null)
				m_headers = null;
	
			return bitmap;
		}

		return super.getBitmap(wh, ht, bForeground);
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return StringUtils.isEmpty(m_strCamInstance) == false;
	}
}
