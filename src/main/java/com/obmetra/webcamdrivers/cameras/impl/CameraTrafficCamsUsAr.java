/*
 * Extends the generic traffic-camera driver so that cameras whose built root URL starts with the
 * Arkansas camera host are played as video through a generic URL ffmpeg driver. Every other root
 * is left to the inherited handling. The ffmpeg driver asks GetRealUrlUsAr for its stream address.
 * That class finds the camera's id in a nearby-cameras JSON list shared by all instances, and
 * stores each address it resolves in LastBitmapCache under the root URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraTrafficCamsUsAr extends CameraTrafficCamsGeneric
{
	public CameraTrafficCamsUsAr(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strClassName, String strDescription)
		{
			super(strClassName, strDescription);
		}

		@Override
		public CameraInterface createCamera(Context context, String strClassName, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			CameraInterface cameraRet = null;

			// Only roots listed in the provider's root-URL table are checked. An unknown root, or
			// a host that does not match, leaves cameraRet null so the parent provider builds the
			// camera instead.
			final HashMap<String,TrafficCamUtils.RootUrlInfo> hash = getRootUrls(context);
			final TrafficCamUtils.RootUrlInfo rui = hash.get(strUrlRoot);
			if (rui != null)
			{
				final String strRoot = buildUrlRoot(rui, strCamInstance);
				if (StringUtils.startsWith(strRoot, "https://actis.idrivearkansas.com"))
				{
					// The instance key is mapped to the numeric camera id that is later matched
					// against the JSON list.
					final String strCamId = rui._camInstances.get(strCamInstance);
					final CameraProviderInterface cpiRtsp = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					final CameraGenericUrlFfmpeg driver = new CameraGenericUrlFfmpeg(cpiRtsp, strRoot, strUsername, strPassword);
					driver.setInterfaceGetRealUrl(new GetRealUrlUsAr(strCamId));
					cameraRet = driver;
				}
			}

			if (cameraRet == null)
				cameraRet = super.createCamera(context, strClassName, strUrlRoot, strUsername, strPassword, strCamInstance);

			return cameraRet;
		}
	}

	/**
	 * The JSON list and its load time are static, so every camera of this class shares one
	 * download, refreshed when it is older than 86400000 ms (one day).
	 */
	static String g_htmlLastAjax;
	static long g_lLastAjaxLoad;
	public static class GetRealUrlUsAr implements CameraStubRtsp.GetRealUrl
	{
		String _strCamId;
		public GetRealUrlUsAr(String strCamId)
		{
			_strCamId = strCamId;
		}
		@Override
		public String getRtspUrl(CameraInterface instance, String strRtspUrlRoot)
		{
			String strRet = LastBitmapCache.getRealUrl(strRtspUrlRoot);
			if (strRet == null)
			{
				if (g_htmlLastAjax == null || System.currentTimeMillis() - g_lLastAjaxLoad > 86400000)
				{
					synchronized (CameraTrafficCamsUsAr.class)
					{
						// This is checked again inside the lock so that threads which waited do
						// not reload a list another thread has just fetched.
						if (g_htmlLastAjax == null || System.currentTimeMillis() - g_lLastAjaxLoad > 86400000)
						{
							g_htmlLastAjax = WebCamUtils.loadWebCamTextManual("https://actis.idrivearkansas.com/api/Cameras/get_closest_cameras?latitude=34.72016867691761&longitude=-92.71950003714579&radius=1000", null, null, 15000);
							g_lLastAjaxLoad = System.currentTimeMillis();
						}
					}
				}

				// A failed download leaves the list null, so the next call tries again instead of
				// waiting a day.
				if (g_htmlLastAjax == null)
					return null;

//{"id":158,"lanes":"4,4,0,",...,"hls_stream":"https:\/\/...\/tarahls\/hls\/...\/hls-s0-live.m3u8","parking_camera":false,"layer":"","rotate":0}
				String str = StringUtils.getValueBetween(g_htmlLastAjax, String.format("\"id\":%1$s,", _strCamId), "}");
				str = StringUtils.getValueBetween(str, "\"hls_stream\":\"", "\"");

				if (str != null)
				{
					str = str.replaceAll("\\\\/", "/");
					strRet = str;
					LastBitmapCache.putRealUrl(strRtspUrlRoot, strRet);
				}
			}

			return strRet;
		}
	};
}
