/*
 * Fetches one decoded video frame at a time from a DVR over a websocket after an XML login.
 * getSessionId posts the credentials to doLogin and caches the returned session id on the HostInfo
 * shared for this URL root and class. getBitmap passes that id to open a websocket, sends a
 * preview-open JSON request, then reads binary messages through getData until decodeVideoFrame
 * yields a bitmap. The websocket and preview task id live in fields across calls, and disconnect
 * sends a preview-close for that task before closing. disconnect runs when no frame was produced
 * and the thread is not interrupted, on lostFocus unless the keep option applies, and on logout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebSocketUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class CameraNuvicoXcel extends CameraStubMpeg4 {
    public CameraNuvicoXcel(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
        super(parent, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Reuses the cached key while it is set and under 15 minutes old (900000 ms); otherwise logs
     * in again. A login that neither succeeds nor reports one of the two credential codes changes
     * nothing, so the previously cached key, possibly null or expired, is returned.
     */
    String getSessionId() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
        if (hostInfo._strSessionKey == null || System.currentTimeMillis() - hostInfo._miscTime > 15 * 60 * 1000) {
            String strPassword = getPassword();
            strPassword = EncodingUtils.base64Encode(strPassword.getBytes());
            String page = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/" + "doLogin",
                    null,
                    null,
                    15000,
                    String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><request version=\"1.0\" systemType=\"NVMS-9000\" clientType=\"WEB\"><content><userName><![CDATA[%1$s]]></userName><password><![CDATA[%2$s]]></password></content></request>",
                            getUsername(),
                            strPassword));
            // An absent or non-numeric errorCode falls back to -1, which matches neither
            // credential code.
            int nErrorCode = StringUtils.toint(StringUtils.getValueBetween(page, "<errorCode>", "</errorCode>"), -1);
            if (nErrorCode == 0x20000023 || nErrorCode == 0x20000024) {
                // bad password or permissions
                WebCamUtils.getLastUrlResponse().set(null, -1, HttpURLConnection.HTTP_UNAUTHORIZED, null);
                return null;
            }

            if (StringUtils.contains(page, "<status>success</status>")) {
                // The braces are stripped, so only the inner id is cached and later sent as the
                // sessionID query parameter.
                page = StringUtils.getValueBetween(page, "<sessionId>{", "}</sessionId>");
                if (page != null) {
                    hostInfo._strSessionKey = page;
                    hostInfo._miscTime = System.currentTimeMillis();
                }
            }
        }

        return hostInfo._strSessionKey;
    }


    /**
     * Open connection reused by later getBitmap calls; null means getBitmap must connect and open
     * a preview first.
     */
    WebSocketUtils.WebSocketConn _ws;

    boolean _bKeepConnectionUntilLogout = false;

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);
        // Bit 32 only ever sets the flag; a later call without the bit leaves it true.
        if (PerCameraBitOptions.isOptionSet(bitOptions, 32L)) {
            _bKeepConnectionUntilLogout = true;
        }
    }

    /**
     * Reads one binary message and copies its stream payload into ret at nStart. Returns the
     * payload length, -2 when the payload exceeds nLength, and -1 when no message arrives, the
     * length field is not positive, or the read throws IOException. For example, with nJsonLength
     * 100 and "live_stream_data":"a,5000", 5000 bytes are copied from offset 108 and pControlFrame
     * is set to 1.
     */
    int getData(byte[] ret, int nStart, int nLength, Ptr<Integer> pControlFrame) {
        int nReadLength = -1;
        try {
            ByteArrayOutputStream bytes = _ws.readMessageBinary();
            if (bytes != null) {
                byte[] bytes2 = bytes.toByteArray();
                // message layout: 4 bytes, 4-byte little endian json length, json header, then the stream data
                int nJsonLength = ByteUtils.convert4BytesLittleEndianToInt(bytes2, 4);
                String strJsonHeader = new String(bytes2, 8, nJsonLength);
                // The payload length is the second comma-separated field; a value with no comma
                // throws out of this method into getBitmap's generic catch.
                int nLiveStreamDataLength = StringUtils.toint(StringUtils.split(StringUtils.getValueBetween(strJsonHeader, "\"live_stream_data\":\"", "\""), ",")[1], -1);
                if (nLiveStreamDataLength > 0) {
                    if (nLiveStreamDataLength > nLength) {
                        nReadLength = -2;
                    } else {
                        System.arraycopy(bytes2, 8 + nJsonLength, ret, nStart, nReadLength = nLiveStreamDataLength);
                        if (pControlFrame != null) pControlFrame.set(1);
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "getData exceptioned", e);
        }
        return nReadLength;
    }

    @Override
    public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
        // Remembered so lostFocus can tell whether the last request was in the foreground.
        _bWasVisible = bForeground;

        String strSessionId = getSessionId();
        if (strSessionId == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            String uri;
            // Captured before connecting, because _ws is non-null by the time the frame loop
            // checks it.
            boolean bNewConnection = _ws == null;
            if (_ws == null) {
                HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
                // Returns null without connecting when the shared host info refuses another new
                // connection within the one-second spacing.
                if (!hostInfo.delayBetweenNewConnections(1 * 1000)) {
                    return null;
                }

                uri = m_strUrlRoot + String.format("/requestWebsocketConnection?sessionID=%1$s", strSessionId);
                _ws = WebSocketUtils.connect(uri, getUsername(), getPassword(), "binary");
                if (_ws == null) {
                    return null;
                }

                // The first text message after connecting must report code 0; on a null return
                // here, the finally block also disconnects.
                if (StringUtils.contains(_ws.readMessageString(), "\"code\":0") == false) {
                    // possibly bad login
                    HostInfo.close(m_strUrlRoot);
                    return null;
                }

                Ptr<Integer> pStream = new Ptr<Integer>();
                int nStreamId = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
                String strCamId = null;
                // Builds an 8-digit hex id whose first three bytes are zero and last is the stream
                // id, so 3 gives "00000003" and the channel_id
                // {00000003-0000-0000-0000-000000000000}; ids above 255 wrap to one byte.
                byte[] buf = ResourceUtils.getReadBuf();
                Arrays.fill(buf, 0, 3, (byte) 0);
                buf[3] = (byte) nStreamId;
                strCamId = HexUtils.bytesToHexStr(buf, 0, 4, false);
                strCamId = strCamId.toLowerCase();

                // A background request always asks for stream index 2, whatever the camera
                // instance gave.
                if (!bForeground)
                    pStream.set(2);
                // A fresh task id per connection, kept so disconnect can close this preview.
                _strTaskId = UUID.randomUUID().toString();
                String openPreviewMsg = String.format("{\"url\":\"/device/preview/open\",\"basic\":{\"ver\":\"1.0\",\"time\":1643432625906,\"id\":1,\"nonce\":602150216},\"data\":{\"task_id\":\"{%1$s}\",\"channel_id\":\"{%2$s-0000-0000-0000-000000000000}\",\"stream_index\":%3$d,\"audio\":false}}",
                        _strTaskId,
                        strCamId,
                        pStream.get());
                _ws.sendMessageString(openPreviewMsg);
                // The first reply to the open request is discarded; only the second must report
                // code 0.
                _ws.readMessageString();

                if (StringUtils.contains(_ws.readMessageString(), "\"code\":0") == false) {
                    return null;
                }
            }

            if (_ws == null) {
                return null;
            }

            // Room for 800 * 448 = 358400 bytes; a larger payload makes getData return -2 and ends
            // the loop without a frame.
            ByteBuffer vidBuffer = getVideoByteBuffer(800 * 448);
            byte[] videoBuffer = vidBuffer.array();
            Ptr<Integer> pControlFrame = new Ptr<Integer>();

            // Ends on cancellation, a negative read result, or the first successfully decoded
            // bitmap.
            for (; !WebCamUtils.isThreadCancelled(); )
            {
                int nReadLength = getData(videoBuffer, 0, videoBuffer.length, pControlFrame);
                if (nReadLength < 0) {
                    break;
                }

                // On a new connection, or in the background, messages whose byte 7 is
                // zero are skipped until one with a nonzero byte 7 arrives.
                if ((bNewConnection || !bForeground) && videoBuffer[7] == 0) {
                    continue;
                }

                // The codec is chosen once, from the first accepted message: bytes 72 to 75
                // spelling HEVC select codec 4, anything else codec 0.
                if (isCodecInited() == false) {
                    if (videoBuffer[72] == 'H' &&
                        videoBuffer[73] == 'E' &&
                        videoBuffer[74] == 'V' &&
                        videoBuffer[75] == 'C') {
                        setCodec(4, 0);
                    } else {
                        setCodec(0, 0);
                    }
                }

                // The header is 68 bytes when byte 7 is zero and 80 otherwise; a 5000-byte message
                // with a nonzero byte 7 decodes 4920 bytes starting at offset 80.
                int nHeaderLength = videoBuffer[7] == 0 ? 68 : 72 + 8;
                bitmap = decodeVideoFrame(vidBuffer, nHeaderLength, nReadLength - nHeaderLength, nWidth, nHeight);
                if (bitmap != null) {
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            // Frees cached bitmaps and requests a collection; the finally block still disconnects.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
            return null;
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
            return null;
        } finally {
            // An interrupted thread keeps the connection so a later call can resume on it.
            if (bitmap == null && !Thread.currentThread().isInterrupted()) {
                // we failed or were cancelled, close and try again
                disconnect();
            }
        }

        return bitmap;
    }

    boolean _bWasVisible;
    String _strTaskId;

    /**
     * The close request is sent only when both a connection and a task id exist; a send failure is
     * ignored, and the task id is cleared either way before the socket is closed.
     */
    void disconnect() {
        if (_ws != null && _strTaskId != null) {
            try {
                String closePreviewMsg = String.format("{\"url\":\"/device/preview/close\",\"basic\":{\"ver\":\"1.0\",\"time\":1643432625906,\"id\":1,\"nonce\":602150216},\"data\":{\"task_id\":\"{%1$s}\"}}", _strTaskId);
                _ws.sendMessageString(closePreviewMsg);
            } catch (IOException e) {
            }
            _strTaskId = null;
        }

        WebSocketUtils.close(_ws);
        _ws = null;
    }

    @Override
    public void lostFocus() {
        // With the option set, the connection survives losing focus only when the last getBitmap
        // was a background request.
        if (!_bKeepConnectionUntilLogout || _bWasVisible) {
            disconnect();
            super.lostFocus();
        }
    }

    @Override
    public void logout() {
        // Disconnects whatever the keep option says, before the parent logout.
        disconnect();
        super.logout();
    }

    /**
     * Registers this camera type with the CAPABILITIES value declared below.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strFormat, String strDesc) {
            super(strFormat, strDesc, CAPABILITIES);
        }
    }

    static final int CAPABILITIES = 17;

    public final static String CAMERA_NUVICO_XCEL = "Nuvico Xcel DVR";
}
