/*
 * Builds the RTSP URL for the Reolink cameras and NVRs listed in getCompatibleMakeModels, leaving
 * stream handling to CameraStubRtsp. The Ch.# field chooses the main or sub stream, and the URL is
 * built on m_strUrlRoot with no redirect lookup or camera query.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSwannDvr83000Rtsp extends CameraStubRtsp {
    static final String TAG = "CameraSwannDvr83000Rtsp";

    static final String URL_PATH_RTSP = "/h264Preview_01_%1$s";

    public static final String CAMERA_REOLINK_RC410_RTSP = "Reolink RLC-410 (rtsp)";
    
    /**
     * Every listed Reolink model maps to the single CAMERA_REOLINK_RC410_RTSP constant.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-423 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-411 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-520 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLK NVR (rtsp)", CAMERA_REOLINK_RC410_RTSP),
        };
    }
    
    static final int CAPABILITIES = 4113;

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider (String strMake, String strModel) {
            // Capabilities are the same for every model name, unlike the Foscam provider, which
            // varies them by model.
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }
        
        @Override
        public boolean isDvr()
        {
            return false;
        }

    }

    public CameraSwannDvr83000Rtsp (CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl (int resolutionWidth, int resolutionHeight, boolean foreground)
    {
        // toint gets a default of 2, and only 1 selects main. Example: Ch.# 1 yields root +
        // "/h264Preview_01_main", while any other number yields "/h264Preview_01_sub".
        int iStreamNumber = StringUtils.toint(m_strCamInstance, 2);

        String strMainOrSub = iStreamNumber==1? "main" : "sub";

        String strUrlNew = String.format(URL_PATH_RTSP, strMainOrSub);
        
        String strUrlRtsp = m_strUrlRoot + strUrlNew;
        
        // The http root becomes an rtsp URL that carries the username and password.
        strUrlRtsp = convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), true, false);

        return strUrlRtsp;
    }
    
    
    
}
