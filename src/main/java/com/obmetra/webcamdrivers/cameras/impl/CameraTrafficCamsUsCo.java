/*
 * Overrides still-image loading for traffic cameras whose root entry is marked CUSTOM, and leaves
 * other call types to the generic parent. For the GraphQL root, one JSON response per host is kept
 * in HostInfo and reused for up to 15 minutes, and each camera's image URL is read out of it. Any
 * other CUSTOM root is loaded directly as an image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTrafficCamsUsCo extends CameraTrafficCamsGeneric
{
	public CameraTrafficCamsUsCo(Context context, CameraProviderInterface provider, String strUrlRoot)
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
			final int iScaleDown = getScaleState().getScaleDown(bForeground);
			final String strUrlRoot = getUrlRoot();

			Bitmap bitmap = null;
			if (rui._strRootUrl.startsWith("https://www.cotrip.org/api/graphql?"))
			{
				final HostInfo hi = HostInfo.getHostInfo(rui._strRootUrl, getClass());
				String str = hi._miscString;
				// A refresh is due when nothing is cached or the copy is older than 900000 ms. If
				// the download fails, the older copy is kept and used.
				if (str == null || System.currentTimeMillis() - hi._miscTime > 900000)
				{
					str = WebCamUtils.loadWebCamTextManual(rui._strRootUrl, null, null, 15000);
					if (str != null)
					{
						hi._miscString = str;
						hi._miscTime = System.currentTimeMillis();
					}
					else
						str = hi._miscString;
				}
				
				// The camera entry is found by its whole "camera/<id>" uri, and its image url is
				// read before the entry's closing brace.
				String strUrl = "\"uri\":\"camera/" + rui._camInstances.get(getCamInstance()) + "\"";
				strUrl = StringUtils.getValueBetween(str, strUrl, "}");
				strUrl = StringUtils.getValueBetween(strUrl, "\"url\":\"", "\"");

				if (strUrl != null)
				{
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					// Dropping the cached JSON forces a fresh download on the next call, in case
					// the image URL it holds has changed.
					if (bitmap == null)
						hi._miscString = null;
				}
			}
			else
			{
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlRoot, getUsername(), getPassword(), iScaleDown);
			}

			// The delay is applied whether or not a bitmap was loaded, including when the camera
			// id was not found.
			delayIfNeeded(bitmap, bForeground);
			return bitmap;
		}
		else
		{
			return super.getBitmap(wh, ht, bForeground);
		}
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strClassName, String strDescription)
		{
			super(strClassName, strDescription);
		}
	}
}
