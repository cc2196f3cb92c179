/*
 * For CUSTOM traffic roots, finds the camera's stream address in a streaming-camera JSON feed and
 * hands playback to a generic video URL ffmpeg driver. Other roots use the generic parent. Once
 * that driver exists, every getBitmap, lostFocus and logout call is passed to it, so the feed is
 * read only until an address is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMo extends CameraTrafficCamsGeneric
{
	public CameraTrafficCamsUsMo(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	CameraGenericUrlFfmpeg _videoDriver;

	@Override
	public Bitmap getBitmap(int wh, int ht, boolean bForeground)
	{
		if (_videoDriver != null)
			return _videoDriver.getBitmap(wh, ht, bForeground);

		Bitmap bitmap = null;

		final TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;

		if (rui._call == TrafficCamUtils.CALL.CUSTOM)
		{
			final CameraProviderInterface cpeVideo = CameraFactory.getSingleton().getProvider(" Generic Video URL");

			String strContent = WebCamUtils.loadWebCamTextManual("https://traveler.modot.org/timconfig/feed/desktop/StreamingCams2.json", null, null, 15000);
			// The entry starts at the mapped camera id followed by a quote and ends at the next
			// closing brace. Its html value is used as the video URL.
			strContent = StringUtils.getValueBetween(strContent, String.format("%1$s\"", rui._camInstances.get(getCamInstance())), "}");
			strContent = StringUtils.getValueBetween(strContent, "\"html\":\"", "\"");

			if (strContent != null)
			{
				_videoDriver = new CameraGenericUrlFfmpeg(cpeVideo, strContent, null, null);
				bitmap = _videoDriver.getBitmap(wh, ht, bForeground);
			}
			else
			{
				// With no address found, the feed is fetched again on the next call, after this
				// delay.
				delayIfNeeded(bitmap, bForeground);
			}

			return bitmap;
		}
		else
		{
			return super.getBitmap(wh, ht, bForeground);
		}
	}

	@Override
	public void lostFocus()
	{
		if (_videoDriver != null)
			_videoDriver.lostFocus();

		super.lostFocus();
	}

	@Override
	public void logout()
	{
		if (_videoDriver != null)
			_videoDriver.logout();

		super.logout();
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strClassName, String strDescription)
		{
			super(strClassName, strDescription);
		}
	}
}
