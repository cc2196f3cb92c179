/*
 * Serves the Maryland-area traffic roots in two ways. Two kinds of CUSTOM root get still images
 * through getBitmap, and roots whose built URL contains the chart host are turned by the provider
 * into ffmpeg video cameras. Other roots, and CUSTOM roots matching neither host, use the generic
 * parent. For video, GetRealUrlUsMd scrapes the stream address from the camera's page and caches
 * it in LastBitmapCache by root URL, so the page is read only until one address is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraTrafficCamsUsMd extends CameraTrafficCamsGeneric
{
	public CameraTrafficCamsUsMd(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int wh, int ht, boolean bForeground)
	{
		final TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;

		if (rui._call == TrafficCamUtils.CALL.CUSTOM)
		{
			final String strUrlRoot = getUrlRoot();
			if (strUrlRoot.contains("atms.montgomerycountymd.gov"))
			{
				// The page is read on every call to find the current capture name, which is the
				// text between /jpgcap/capture/ and the next dot. That name and the instance's
				// mapped value form the file name, so name abc with value 12 gives abc.12.jpg.
				String strUrlImage = WebCamUtils.loadWebCamTextManual(strUrlRoot, null, null, 15000);
				strUrlImage = StringUtils.getValueBetween(strUrlImage, "/jpgcap/capture/", ".");

				String strUrl = String.format("http://atms.montgomerycountymd.gov/jpgcap/capture/%1$s.%2$s.jpg", strUrlImage, rui._camInstances.get(m_strCamInstance));
				final int iScaleDown = getScaleState().getScaleDown(bForeground);

				// The headers are built once per camera and kept, so the Referer stays the root
				// URL from the first call.
				if (m_headers == null)
				{
					m_headers = new ArrayList<>();
					m_headers.add(new Header("Accept", "image/webp,*/*;q=0.8"));
					m_headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					m_headers.add(new Header("Referer", strUrlRoot));
				}

				final Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, m_headers, null);
				delayIfNeeded(bitmap, bForeground);
				return bitmap;
			}
			else if (strUrlRoot.contains("ddottrafficmap.azurewebsites.net"))
			{
				// The page is cached in static fields shared by all instances and reloaded once it
				// is older than 900000 ms (15 minutes). A failed load stores null, and the next
				// call retries it.
				if (g_strHtmlAzureCache == null || System.currentTimeMillis() - g_lLastUpdateAzureCache > 900000)
				{
					g_strHtmlAzureCache = WebCamUtils.loadWebCamTextManual("https://ddottrafficmap.azurewebsites.net", null, null, 15000);
					g_lLastUpdateAzureCache = System.currentTimeMillis();
				}

				// The id is matched together with its quotes, so id 12 does not match 123. The
				// image URL is read within that entry, up to its first closing brace.
				String strUrl = String.format("\"id\":\"%1$s\"", rui._camInstances.get(m_strCamInstance));
				strUrl = StringUtils.getValueBetween(g_strHtmlAzureCache, strUrl, "}");
				strUrl = StringUtils.getValueBetween(strUrl, "\"image\":\"", "\"");
				if (strUrl != null)
					strUrl = strUrl.replaceAll("\\\\u0026", "&");
				final Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, getScaleState().getScaleDown(bForeground));
				delayIfNeeded(ret, bForeground);
				return ret;
			}
		}

		return super.getBitmap(wh, ht, bForeground);
	}

	static String g_strHtmlAzureCache;
	static long g_lLastUpdateAzureCache;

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

			final HashMap<String,TrafficCamUtils.RootUrlInfo> hash = getRootUrls(context);
			final TrafficCamUtils.RootUrlInfo rui = hash.get(strUrlRoot);
			if (rui != null)
			{
				final String strRoot = buildUrlRoot(rui, strCamInstance);
				// Only roots in the provider's table whose built URL contains the chart host
				// become video cameras. All other roots fall back to the parent provider.
				if (StringUtils.contains(strRoot, "chart.maryland.gov"))
				{
					final CameraProviderInterface cpiRtsp = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					final CameraGenericUrlFfmpeg driver = new CameraGenericUrlFfmpeg(cpiRtsp, strRoot, strUsername, strPassword);
					driver.setInterfaceGetRealUrl(new GetRealUrlUsMd());
					cameraRet = driver;
				}
			}

			if (cameraRet == null)
				cameraRet = super.createCamera(context, strClassName, strUrlRoot, strUsername, strPassword, strCamInstance);

			return cameraRet;
		}
	}

	public static class GetRealUrlUsMd implements CameraStubRtsp.GetRealUrl
	{
		@Override
		public String getRtspUrl(CameraInterface instance, String strRtspUrlRoot)
		{
			String strRet = LastBitmapCache.getRealUrl(strRtspUrlRoot);
			if (strRet == null)
			{
				String str = WebCamUtils.loadWebCamTextManual(strRtspUrlRoot, instance.getUsername(), instance.getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
				// The stream address is taken from a src property followed by a tab and a
				// single-quoted https URL. The match cuts off the scheme, so it is put back below.
				str = StringUtils.getValueBetween(str, "src:\t'https://", "'");
				if (str != null)
				{
					str = "https://" + str;
					strRet = str;
					LastBitmapCache.putRealUrl(strRtspUrlRoot, strRet);
				}
			}

			return strRet;
		}
	};
}
