/*
 * Plays a camera's audio on its own thread: once playback is on it opens a socket, sends a 21-byte
 * login, checks a one-byte status, skips 24 bytes, then reads 1280-byte blocks, converts each with
 * nativeLib.g711_ulaw2linearBlock and writes the result to an 8000 Hz mono AudioTrack. The outer
 * loop rebuilds the track and reconnects after the inner loop ends, as long as a login has
 * succeeded, playback or record is on and the thread is not interrupted. Stopped notifications
 * follow a successful login, failed notifications otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioAgileMeshG2 extends AudioStub
{
	static final String TAG = AudioAgileMeshG2.class.getPackage().getName();
	public static int SOURCE_SAMPLE_RATE=8000;
	public static int SOURCE_DEC_BITS=16;
	
	String _strIp,_strUsername,_strPassword;
	int _iPort;
	public AudioAgileMeshG2(String strIp, int iPort, String strUsername, String strPassword)
	{
		_strIp=strIp;
		_iPort=iPort;
		_strUsername=strUsername;
		_strPassword=strPassword;
	}
	
	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();

		AudioTrack audioTrack=null;
		
		boolean bSuccess=false;
		do {
			Socket socket=null;
			InputStream inputStream=null;
			
			try {
				int iBytesRead;

				NativeLib nativeLib = NativeLib.getNativeLib();

				{
					// The track buffer is at least 8000 bytes, which is half a second of 16-bit
					// mono audio at 8000 samples per second.
					int iAudioBufSizeOut = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iAudioBufSizeOut>8000 ? iAudioBufSizeOut : 8000, AudioTrack.MODE_STREAM);				
					audioTrack.play();
					
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(iAudioBufSizeOut,2000));
				}

				for(;;) {
					if(thisThread.isInterrupted())
						break;
					
					//recording without full duplex leaves playback idle
					if(_bIsRecordOn && !_bFullDuplex)
						continue;

					// The socket is opened lazily and reused for every block until the inner loop
					// exits.
					if(_bIsPlaybackOn && socket==null) {
						Ptr<Boolean> bSsl = new Ptr<Boolean>();
						// getRealPort fills bSsl with whether the connection uses SSL, alongside
						// the port it returns.
						int iPort=WebCamUtils.getRealPort(_iPort, bSsl);
						
						socket = WebCamUtils.createSocketAndConnect(_strIp, iPort, bSsl.get().booleanValue(), WebCamUtils.CONN_TIMEOUT, 15000);
						inputStream = socket.getInputStream();
						OutputStream outputStream =  socket.getOutputStream();
						
						//login packet: username at offset 0, password at offset 10, 21 bytes in total
						byte buf[] = ResourceUtils.getReadBuf();
						// Zero-filling pads credentials shorter than their slots and makes byte 20
						// the terminator.
						Arrays.fill(buf, 0, 21, (byte)0);
						byte b[];
						b = _strUsername.getBytes();
						System.arraycopy(b, 0, buf, 0, b.length);
						b = _strPassword.getBytes();
						System.arraycopy(b, 0, buf, 10, b.length);
						buf[20] = 0;

						outputStream.write(buf, 0, 21);

						// Status 0 continues; 1 records a 401 response and 2 records -9301 before
						// stopping; end of stream or any other value stops without recording.
						iBytesRead = inputStream.read();
						if(iBytesRead<0) {
							break;
						}
						if(iBytesRead==1) {
							WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
							break;
						}
						else if(iBytesRead==2) {
							WebCamUtils.getLastUrlResponse().set(null, -1, -9301, null);
							break;
						}
						else if(iBytesRead!=0) {
							break;
						}
						
						//skip the 24 bytes following the login reply
						iBytesRead = ResourceUtils.skipBytes(inputStream, 24);
						if(iBytesRead<24) {
							break;
						}
						bSuccess=true;
					}

					if(socket!=null) {
						// Each block is 1280 bytes and becomes 1280 samples, so at 8000 Hz one
						// block is 160 ms of audio.
						iBytesRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(1280), 0, 1280);
						// A short read means the stream ended, which ends this connection.
						if(iBytesRead < 1280)
							break;
						
						// Without audio focus, blocks are still read and discarded so the stream
						// keeps being drained.
						if(_bAudioFocusGained) {
							nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iBytesRead, _playback_out_buf);
							audioTrack.write(_playback_out_buf, 0, iBytesRead);
						}
					}
				}//for(;;)
			}
			catch(Exception e1) {
				Log.e(TAG,"exception",e1);
			}
			finally {
				CloseUtils.close(inputStream);
				inputStream=null;
				
				CloseUtils.close(socket);
				socket=null;
				
				// The track is stopped and released on every pass, and the next pass of the outer
				// loop builds a new one.
				if(audioTrack!=null)
					try {
						audioTrack.stop();
						audioTrack.release();
					}
					catch(Exception e) {}
				audioTrack = null;
			}
		}
		while(bSuccess && (_bIsPlaybackOn||_bIsRecordOn) && !thisThread.isInterrupted());
		if(bSuccess) {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
		else {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
	}
}
