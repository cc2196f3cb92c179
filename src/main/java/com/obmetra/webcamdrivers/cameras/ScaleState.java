/*
 * Keeps a scale-down factor for visible and for not-visible display, the latter starting at twice
 * the former. setLastSize replaces the factor in use with 8, 4, 2 or 1 based on the last decoded
 * bitmap's width, and setUseVisibleScaleDownOnly makes both cases read and write the visible
 * factor.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

public class ScaleState {
	int m_iInitialScaleDown;
	int m_iInitialScaleDownNotVisible;
	boolean _bUseVisibleScaleDownOnly;
	
	public ScaleState(int iScaleDown) {
		setInitialScaleDown(iScaleDown, iScaleDown*2);
	}
	
	public void setInitialScaleDown(int iScaleDownVisibleOnly, int iScaleDownNotVisible) {
		m_iInitialScaleDown = iScaleDownVisibleOnly;
		m_iInitialScaleDownNotVisible = iScaleDownNotVisible;
	}
	
	public void setUseVisibleScaleDownOnly() {
		_bUseVisibleScaleDownOnly = true;
	}
	
	public int getScaleDown(boolean bVisible) {
		return (bVisible || _bUseVisibleScaleDownOnly) ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible;
	}
	
	//derives a new scale down from the size of the last decoded bitmap
	public void setLastSize(Bitmap bitmap, int iWidth, int iHeight, boolean bVisible)
	{
		if(bitmap!=null){
			int iScaleDown = (bVisible || _bUseVisibleScaleDownOnly) ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible;
			// Example: a 320-wide bitmap at scale 2 against width 640 gives 1, so the new factor
			// is 1; only bits 8, 4, 2 and 1 are tested, highest first, so 6 gives 4 and 16 gives
			// 1.
			int iScaleWidth = (bitmap.getWidth() * iScaleDown) / iWidth;
			int iNewScaleDown;
			if((iScaleWidth&8) > 0) {
				iNewScaleDown = 8;
			}
			else if((iScaleWidth&4) > 0) {
				iNewScaleDown = 4;
			}
			else if((iScaleWidth&2) > 0) {
				iNewScaleDown = 2;
			}
			else if((iScaleWidth&1) > 0) {
				iNewScaleDown = 1;
			}
			else {
				iNewScaleDown = 1;
			}
			if(bVisible || _bUseVisibleScaleDownOnly)
				m_iInitialScaleDown = iNewScaleDown;
			else
				m_iInitialScaleDownNotVisible = iNewScaleDown;
		}
	}
}
