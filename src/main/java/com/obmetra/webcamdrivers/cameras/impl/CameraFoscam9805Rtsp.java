/*
 * Builds RTSP stream URLs for several Foscam models and decodes video from them, while PTZ moves,
 * presets, extra buttons and background snapshots go to a CameraFoscam9805 helper created in the
 * constructor. getBitmap first resolves the real URL root through any HTTP 302 redirect and caches
 * it, and getRtspUrl builds on that cached root, so a URL can only be formed after getBitmap has
 * filled it in. For the TCP variants the RTSP port is read from the camera's getPortInfo CGI reply
 * unless a positive port override named "RTSP" is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * RTSP driver that hands PTZ, presets, extra buttons and background snapshots to a
 * CameraFoscam9805 instance. Only video decoding is done here.
 */
public class CameraFoscam9805Rtsp extends CameraStubRtsp {

    
    public static final String CAMERA_FOSCAM_C1_RTSP = "Foscam C1/R2 RTSP over HTTP";
    public static final String CAMERA_FOSCAM_R2B = "Foscam R2B";
    public static final String CAMERA_FOSCAM_C1_RTSP_TCP = "Foscam C1/R2 RTSP over TCP";
    public static final String CAMERA_FOSCAM_R4 = "Foscam R4";
    public static final String CAMERA_FOSCAM_FI99XX_RTSP = "Foscam FI99xx RTSP over HTTP";
    public static final String CAMERA_FOSCAM_FI98XX_RTSP_TCP = "Foscam FI98xx RTSP over TCP";
    
    /**
     * Pairs each extra make and model name with one of the constants above, for example Foscam R5
     * with CAMERA_FOSCAM_R4 and Foscam X1/X2 with the C1 TCP variant.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam G2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam R2C", CAMERA_FOSCAM_R2B),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam X1/X2", CAMERA_FOSCAM_C1_RTSP_TCP),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam SD2X", CAMERA_FOSCAM_C1_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam D4Z RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam R5", CAMERA_FOSCAM_R4),
                new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam Doorbell DBW5", CAMERA_FOSCAM_R4),
                
        };
    }

    static final int CAPABILITIES = 37151;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {

        public CameraProvider (String strMake, String strModel)
        {
            // The FI99xx RTSP model gets its own capability value; every other model name takes
            // CAPABILITIES.
            super(strMake, strModel, StringUtils.equals(CAMERA_FOSCAM_FI99XX_RTSP, strModel)? 4369 : CAPABILITIES);
        }
        
        @Override
        public int getPortOverrideCount ()
        {
            // Only the two TCP variants offer a port override; its name from getPortOverrideName
            // is the "RTSP" key that getRtspUrl reads back from getPortOverrides.
            String cameraModel = getCameraMakeModel();
            if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(cameraModel) || CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(cameraModel)) {
                return 1;
            }
            return 0;
        }
        
        @Override
        public String getPortOverrideName (int iIndex)
        {
            // The index is ignored because at most one override exists.
            return "RTSP";
        }
        
        @Override
        public boolean isDvr()
        {
            return false;
        }
        
        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }
        
    }
    
    /**
     * Camera root after following any HTTP 302 redirect; it stays null until getBitmap resolves
     * it, and getBitmap retries the lookup on each call while it is null.
     */
    String _strRealUrlRoot;
    /**
     * Helper driver that performs every control call and the background JPEG snapshots; this class
     * forwards to it and passes lostFocus and logout on to it.
     */
    CameraFoscam9805 _cameraStubMjpeg;
    int _iHasJpeg;
    
    public CameraFoscam9805Rtsp (CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        
        // Decoder tuning for the base class: a 450 KB image buffer, skipping non-key frames at the
        // start, at least 150 packets (or three times the inherited value if larger) before giving
        // up on video, and an analyze-duration multiplier of 3.
        _iImageBufferKiloBytes = 450;
        _bIgnoreInitialNonKeyFrames = true;
        _iPacketsBeforeGivingUpOnVideo = Math.max(150, _iPacketsBeforeGivingUpOnVideo*3);
        _fMaxAnalyzeDurationMultiplier = 3;
            
        // The helper is built with the provider of the matching snapshot model: FI99xx RTSP uses
        // the "Foscam FI990x" provider, every other model the "Foscam C1" provider.
        String strProviderString = CAMERA_FOSCAM_FI99XX_RTSP.equals(cameraProvider.getCameraMakeModel())? "Foscam FI990x" : "Foscam C1";
        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strProviderString);
        _cameraStubMjpeg = new CameraFoscam9805(provider, strUrlRoot, strUsername, strPassword);
        _iHasJpeg = -1;   // -1 = unknown, 0 = no jpeg, 1 = has jpeg
    }

    @Override
    protected String getRtspUrl (int iResolutionWidth, int iResolutionHeight, boolean bForeground)
    {
        String cameraModel = getProvider().getCameraMakeModel();
        
        String strStreamType;
        
        if (CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(cameraModel)) {
            // The Ch.# field picks the stream: 1 gives /videoMain, any other number /videoSub.
            // FI98xx over TCP passes a default of 1 to toint, so it leans to the main stream.
            int iStreamNumber = StringUtils.toint(m_strCamInstance,  1);
            
            strStreamType = iStreamNumber == 1? "/videoMain" : "/videoSub";
        }
        else {
            // All other models pass a default of 2, so they lean to /videoSub.
            int iStreamNumber = StringUtils.toint(m_strCamInstance,  2);
            
            strStreamType = iStreamNumber == 1? "/videoMain" : "/videoSub";
        }
        
        String strUrlPath = _strRealUrlRoot + strStreamType;

        String strUrlRtsp; 
        
        // Over TCP the port comes from the camera: a reply containing <rtspPort>88</rtspPort>
        // gives 88, while a positive RTSP override such as 554 replaces it. If neither yields a
        // port, the method returns null and no URL is formed.
        if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(cameraModel) || CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(cameraModel)) {
            String strPortInfo = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?cmd=getPortInfo&usr=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
            int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strPortInfo, "<rtspPort>", "<"), -1);
            
            int iOverriddenRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (iOverriddenRtspPort > 0) {
                iRtspPort = iOverriddenRtspPort;
            }
            
            if (iRtspPort < 0) {
                return null;
            }
            
            strUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlPath, iRtspPort);
        }
        else {
            // Over HTTP the default port is replaced through replaceDefaultPort with -1, and an
            // https root is turned into http before the RTSP conversion below.
            strUrlRtsp = WebCamUtils.replaceDefaultPort(strUrlPath, -1);
            if (strUrlRtsp.startsWith("https://")) {
                strUrlRtsp = strUrlRtsp.replace("https://", "http://");
            }
        }

        // Both branches end here, turning the http URL into an rtsp URL that carries the username
        // and password.
        strUrlRtsp = convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), true, false);
        return strUrlRtsp;
    }
    
    @Override
    public Bitmap getBitmap (int iResolutionWidth, int iResolutionHeight, boolean bForeground)
    {
        // While the redirect lookup returns null, every call retries it and yields no frame.
        if (_strRealUrlRoot==null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
        
        if (_strRealUrlRoot==null) {
            return null;
        }
    
        // Runs on every request, including foreground ones that never use the helper's snapshot.
        _cameraStubMjpeg.getRealUrlRootIfNeeded();
        
        // Foreground requests always use RTSP. Background requests try the JPEG snapshot first and
        // fall back to RTSP when it returns null.
        if (bForeground || _iHasJpeg==0) {
            return super.getBitmap(iResolutionWidth, iResolutionHeight, bForeground);
        }
        
        Bitmap bmp = _cameraStubMjpeg.getBitmap(iResolutionWidth, iResolutionHeight, bForeground);
        // JPEG support is decided once, from the first background attempt. If that first snapshot
        // fails for any reason, every later call for this instance goes straight to RTSP.
        if (_iHasJpeg==-1) {
            _iHasJpeg = bmp!=null? 1 : 0;
        }
        
        if (bmp!=null) {
            return bmp;
        }
        
        return super.getBitmap(iResolutionWidth, iResolutionHeight, bForeground);
    }
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        // True because background frames may come from JPEG snapshots while foreground frames come
        // only from RTSP.
        return true;
    }
    

    @Override
    public void lostFocus ()
    {
        // Both drivers are notified, the helper before the base class; logout below keeps the same
        // order.
        _cameraStubMjpeg.lostFocus();
        super.lostFocus();
    }
    
    @Override
    public void logout ()
    {
        _cameraStubMjpeg.logout();
        super.logout();
    }
    
    @Override
    public boolean gotoHomePosition ()
    {
        // Home, presets, pan, zoom and extra buttons are all answered by the helper, and each
        // method returns the helper's result unchanged; the RTSP connection plays no part.
        return _cameraStubMjpeg.gotoHomePosition();
    }
    
    @Override
    public boolean gotoPreset (int iPresetId)
    {
        return _cameraStubMjpeg.gotoPreset(iPresetId);
    }

    @Override
    public boolean setPreset (int iPresetId)
    {
        return _cameraStubMjpeg.setPreset(iPresetId);
    }

    @Override
    public boolean panKeyDown (PanDirection direction)
    {
        return _cameraStubMjpeg.panKeyDown(direction);
    }
    
    @Override
    public boolean panKeyUp (PanDirection direction)
    {
        return _cameraStubMjpeg.panKeyUp(direction);
    }
    
    @Override
    public boolean zoomKeyDown (CameraInterface.ZOOM exZOOM)
    {
        return _cameraStubMjpeg.zoomKeyDown(exZOOM);
    }
    
    @Override
    public boolean zoomKeyUp (CameraInterface.ZOOM exZOOM)
    {
        return _cameraStubMjpeg.zoomKeyUp(exZOOM);
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel (int iButtonId)
    {
        return _cameraStubMjpeg.getExtraButtonLabel(iButtonId);
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList (String strGroup)
    {
        return _cameraStubMjpeg.getExtraButtonList(strGroup);
    }

    @Override
    public boolean extraButtonKeyDown (ExtraButtons.EXTRA_LABEL buttonName)
    {
        return _cameraStubMjpeg.extraButtonKeyDown(buttonName);
    }
    
    @Override
    public boolean extraButtonKeyUp (ExtraButtons.EXTRA_LABEL buttonName)
    {
        return _cameraStubMjpeg.extraButtonKeyUp(buttonName);
    }

}
