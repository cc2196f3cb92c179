/*
 * Keeps one shared connection record per camera key in a static map, holding control and data
 * sockets with their streams, login and session fields, scratch values, per-channel frame buffers
 * and a lazily created persisted record. getHostInfo returns the cached record, replacing it when
 * it was cached for another driver class. close resets a record in place and saves its persisted
 * info, while clear also removes it from the map and discards its access queue.
 * startSynchronizedAccess and endSynchronizedAccessViaUrlRoot queue threads so one at a time uses
 * the host, each successful start needing a matching end on the same thread, and
 * delayBetweenNewConnections uses that pair to space out new connections.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HostInfo
{
	//make new each time driver is changed
	static HashMap<String,HostInfo> g_mapHostInfos;

	/**
	 * Static methods all lock the class, so creating, looking up, replacing and clearing map
	 * entries cannot interleave; per-record work then takes the record's own lock.
	 */
	public static synchronized HostInfo getHostInfo(String strKey, Class clzDriver)
	{
		if(g_mapHostInfos==null) {
			g_mapHostInfos = new HashMap<String,HostInfo>();
		}
		HostInfo t=g_mapHostInfos.get(strKey);
		// An entry cached for another driver class is closed and replaced, so a driver change never
		// inherits the old driver's sockets, session or channels.
		if(t!=null && t._clzDriver!=clzDriver) {
			clear(strKey);
			t=null;
		}
		if(t==null) {
			t = new HostInfo();
			t._clzDriver = clzDriver;
			g_mapHostInfos.put(strKey, t);
		}
		return t;
	}
	
	public boolean _bLoggedIn;

	public List<Header> _headers;

	/**
	 * These scratch fields, like the session fields below, are reset by close() and are not
	 * otherwise interpreted here.
	 */
	public long _miscTime;
	public Object _miscData;
	public byte[] _miscBytes;
	public String _miscString;
	
	public int _iMediaPort;
	public String _strSessionKey;
	public String _strLastChannel;
	
	/**
	 * Set only in the constructor and not reset by close(), so clearOld measures age from
	 * creation, not from the last close.
	 */
	long _createdMillis;
	
	public Socket _sControl;
	public InputStream _isControl;
	public OutputStream _osControl;

	public Socket _sData;
	public InputStream _isData;
	public OutputStream _osData;

	/**
	 * Volatile so the double-checked creation in getPersistedInfo publishes a fully built object
	 * to other threads.
	 */
	volatile HostInfoPersisted _persistedInfo;
	
	/**
	 * Head of the list is the thread holding access; a holding thread that starts again appears
	 * once more at the head.
	 */
	private ArrayList<Thread> _arrSynchronizedAccessViaUrlRoot;
	/**
	 * Starts at 0, so the first delayBetweenNewConnections call finds a huge gap and never sleeps.
	 */
	private long _lMillisLastConnection;
	
	Class _clzDriver;
	
	/**
	 * Inner class holding one channel's frame buffers; instances live in _channels and are dropped
	 * by close().
	 */
	public class PerChannel {
		Bitmap _bitmap;

		public byte[] _data;
		
		public ByteBuffer _dataDirect;

		public int _dataLength;
		
		public void setBitmap(Bitmap bitmap) {
			_bitmap = bitmap;
		}
		
		//hands out the stored bitmap once and clears it
		public Bitmap getBitmap() {
			Bitmap bitmap = _bitmap;
			_bitmap = null;
			return bitmap;
		}
	}
	
	/**
	 * Sized by the first getPerChannel call and nulled by close().
	 */
	PerChannel[] _channels;
	
	public HostInfo()
	{
		_createdMillis = System.currentTimeMillis();
	}
	
	public void closeControl()
	{
		CloseUtils.close(_isControl);
		_isControl=null;
		CloseUtils.close(_osControl);
		_osControl=null;
		CloseUtils.close(_sControl);
		_sControl=null;
	}
	
	public void closeData()
	{
		CloseUtils.close(_isData);
		_isData=null;
		CloseUtils.close(_osData);
		_osData=null;
		CloseUtils.close(_sData);
		_sData=null;
	}
	
	public void close()
	{
		closeData();
		closeControl();
		_strSessionKey=null;
		_strLastChannel=null;
		_miscData = null;
		_miscBytes = null;
		_miscTime = 0;
		_miscString = null;
		_headers=null;
		_iMediaPort=0;
		_bLoggedIn=false;
		_channels=null;
		// Saved before the reference is dropped, so the next getPersistedInfo builds a fresh
		// object.
		if(_persistedInfo!=null) {
			_persistedInfo.save();
		}
		_persistedInfo=null;
	}

	/**
	 * Waiting threads see the null list on their next poll and return null;
	 * endSynchronizedAccessViaUrlRoot then does nothing.
	 */
	protected void closeSynchronization()
	{
		ArrayList<Thread> arrCopy = _arrSynchronizedAccessViaUrlRoot;
		_arrSynchronizedAccessViaUrlRoot = null;
		if(arrCopy!=null) {
			arrCopy.clear();
		}
	}

	/**
	 * The record stays in the map and keeps its access queue, so the next getHostInfo returns the
	 * same object with emptied state.
	 */
	public static synchronized void close(String strHost) {
		HashMap<String,HostInfo> map = g_mapHostInfos;
		if(map!=null) {
			HostInfo hostInfo = map.get(strHost);
			if(hostInfo!=null) {
				synchronized(hostInfo) {
					hostInfo.close();
				}
			}
		}
	}
	
	protected static synchronized void clear(String strIdent) {
		HashMap<String,HostInfo> map = g_mapHostInfos;
		if(map!=null) {
			HostInfo hostInfo = map.get(strIdent);
			if(hostInfo!=null) {
				g_mapHostInfos.remove(strIdent);
				synchronized(hostInfo) {
					hostInfo.close();
					hostInfo.closeSynchronization();
				}
			}
		}
	}
	
	/**
	 * The map is emptied only after the loop because changing it while iterating keySet would
	 * throw ConcurrentModificationException.
	 */
	public static synchronized void clear() {
		HashMap<String,HostInfo> map = g_mapHostInfos;
		if(map!=null) {
			for(String strIdent : map.keySet()) {
				HostInfo hostInfo = g_mapHostInfos.get(strIdent);
				synchronized(hostInfo) {
					hostInfo.close();
					hostInfo.closeSynchronization();
				}
			}
			g_mapHostInfos.clear();
		}
	}
	
	/**
	 * Keys are collected first since clear(strIp) removes map entries; for example with lMillisOld
	 * 60000, a record created 90000 ms ago is removed and one created 30000 ms ago is kept.
	 */
	public static synchronized void clearOld(long lMillisOld)
	{
		long lNow = System.currentTimeMillis();
		if(g_mapHostInfos!=null) {
			ArrayList<String> arrRemove = new ArrayList<String>();
			for(String strIp : g_mapHostInfos.keySet()) {
				if(lNow - g_mapHostInfos.get(strIp)._createdMillis > lMillisOld)
					arrRemove.add(strIp);
			}
			for(String strIp : arrRemove)
				clear(strIp);
		}
	}
	
	//serializes access to this host between threads; returns the current thread once it holds access, null if cancelled or dropped from the queue
	public Thread startSynchronizedAccess()
	{
		if(WebCamUtils.isThreadCancelled()) 
			return null;
		
		Thread thisThread = Thread.currentThread();
		boolean bIsControlGiven;
		synchronized(this) {
			if(_arrSynchronizedAccessViaUrlRoot==null)
				_arrSynchronizedAccessViaUrlRoot = new ArrayList<Thread>();
	
			//a thread already holding access is added again at the head, others queue at the back
			bIsControlGiven = (_arrSynchronizedAccessViaUrlRoot.size()>0 && _arrSynchronizedAccessViaUrlRoot.get(0)==thisThread);
			if(bIsControlGiven) {
				// Inserting another copy keeps this thread at the head: [A] becomes [A, A], and
				// one end call removes the first copy, leaving [A].
				_arrSynchronizedAccessViaUrlRoot.add(0,thisThread);
			}
			else {
				_arrSynchronizedAccessViaUrlRoot.add(thisThread);
				// Access is given at once only when the queue was empty before this thread joined.
				bIsControlGiven=_arrSynchronizedAccessViaUrlRoot.size()==1;
			}
		}
		while(!bIsControlGiven) {
			try {
				// Polls every 500 ms rather than waiting on a signal, so a handover can take up to
				// half a second.
				ThreadUtils.sleep(500);
				if(WebCamUtils.isThreadCancelled()) {
					endSynchronizedAccessViaUrlRoot();
					return null;
				}
				
				synchronized(this) {
					if(_arrSynchronizedAccessViaUrlRoot!=null) {
						if(_arrSynchronizedAccessViaUrlRoot.contains(thisThread)) {
							if(_arrSynchronizedAccessViaUrlRoot.size()>0) {
								Thread currentThread = _arrSynchronizedAccessViaUrlRoot.get(0);
								if(currentThread==thisThread) {
									bIsControlGiven=true;
								}
								else if(!currentThread.isAlive()) {
									_arrSynchronizedAccessViaUrlRoot.remove(0);
								}
							}
						}
						else {
							// This thread is no longer queued, for instance when
							// closeSynchronization discarded the list and another thread started a
							// new one.
							endSynchronizedAccessViaUrlRoot();
							return null;
						}
					}
					else {
						endSynchronizedAccessViaUrlRoot();
						return null;
					}
				}
			}
			catch(Throwable t) {
				// Leaves the queue on an exception while still waiting so later threads are not
				// blocked behind it.
				if(!bIsControlGiven) {
					endSynchronizedAccessViaUrlRoot();
				}
				throw t;
			}
		}
		// The loop only exits through this point once access is given, so this returns thisThread.
		return bIsControlGiven ? thisThread : null;
	}
	
	public void endSynchronizedAccessViaUrlRoot()
	{
		if(_arrSynchronizedAccessViaUrlRoot!=null) {
			synchronized(this) {
				if(_arrSynchronizedAccessViaUrlRoot!=null) {
					Thread thisThread = Thread.currentThread();
					// ArrayList.remove(Object) removes only the first occurrence, which undoes one
					// nested start; removing the head lets the next queued thread take over on its
					// next poll.
					_arrSynchronizedAccessViaUrlRoot.remove(thisThread);
				}
			}
		}
	}
	
	/**
	 * waits so that new connections to this host are at least lMinIntervalMillis apart
	 * @param lMinIntervalMillis
	 * @return false if access could not be obtained or the thread was cancelled
	 */
	public boolean delayBetweenNewConnections(long lMinIntervalMillis)
	{
		boolean bNewConnectionMade = false;
		Thread thread = startSynchronizedAccess();
		if(thread!=null) {
			try {
				// The instance lock is held through the sleep, so other threads' queue polls and
				// static close() on this record wait too; for example a 1000 ms minimum with the
				// last connection 300 ms ago sleeps 700 ms.
				synchronized(this) {
					long lMillisNow = System.currentTimeMillis();
					long lMillisBetween = lMillisNow - _lMillisLastConnection;
					if(lMillisBetween<lMinIntervalMillis) {
						ThreadUtils.sleep(lMinIntervalMillis - lMillisBetween);
						if(WebCamUtils.isThreadCancelled()) 
							return false;
					}
					_lMillisLastConnection = System.currentTimeMillis();
				}
				bNewConnectionMade=true;
			}
			finally {
				endSynchronizedAccessViaUrlRoot();
			}
			
		}
		return bNewConnectionMade;
	}
	
	public PerChannel getPerChannel(int iNumChannels, int iChannel) {
		if(_channels==null) {
			// The array size is fixed by the first call's iNumChannels; later larger counts do not
			// grow it, and an index at or past its length returns null.
			_channels = new PerChannel[iNumChannels];
			for(int i=0;i<iNumChannels;i++) {
				_channels[i] = new PerChannel();
			}
		}
		return _channels.length>iChannel ? _channels[iChannel] : null;
	}

	public HostInfoPersisted getPersistedInfo(String strHost, String strUsername, String strPassword)
	{
		if(_persistedInfo==null) {
			synchronized(this) {
				// The credentials are used only when the object is created; later arguments are
				// ignored until close() clears it.
				if(_persistedInfo==null)
					_persistedInfo = new HostInfoPersisted(strHost, strUsername, strPassword);
			}
		}
		return _persistedInfo;
	}
}
