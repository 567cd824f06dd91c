/*
 * Runs a background client loop that connects to a remote DGPS server, logs on, and then exchanges
 * correction data. Each pass of run() drains waiting socket bytes into a circular buffer. Before
 * logon, the pass drives the logon handshake. After logon, it parses one buffered server reply and
 * sends an update built from one queued NMEA pack. The queue, status, config and debug-log fields
 * are public and must be assigned before the thread starts; status and debug log are used before
 * any null check. The loop runs until ShutDown() is called, then closes the socket.
 */
package dgps.sdk.core;

import java.net.Socket;
import java.util.Locale;

public class SocketThread implements Runnable {
	/**
	 * Bytes taken per read call; larger arrivals are drained over several reads within one
	 * ReadingDataFromSocket pass.
	 */
	private final int gc_ReadBufferSize = 200;
	/**
	 * Applied to each new socket so a blocking read gives up within 100 ms.
	 */
	private final int gc_SocketReadTimeOutInMS = 100; 
	/**
	 * Pause at the end of every loop pass, which sets the polling rate.
	 */
	private final int gc_SocketThreadIdleSleepIntervalInMS = 20;
	/**
	 * A logon request left unanswered for 10 s (10*1000 ms) is sent again.
	 */
	private final int gc_TIMEOUT_WAIT_FOR_LOGON_RESPONSE_IN_MS = 10*1000;
	
	public SynchronizedArrayList m_MsgQueue = null; 
	public DgpsStatus m_State = null;
	public DgpsCoreConfig m_Config = null;
	public SDK_DebugMsg m_SDK_DebugMsg = null;
	/**
	 * Volatile so the write made by ShutDown on another thread is seen by the loop in run().
	 */
	private volatile Boolean m_bQuickThreadNow = false;
	private Socket m_clientSocket = null;
	/**
	 * Reused scratch array; only the first nReadLen bytes of each read hold new data.
	 */
	private byte[] pReadData = new byte[gc_ReadBufferSize];
	/**
	 * Holds received bytes across reads so that a message split over several reads can be taken
	 * out whole by its separator.
	 */
	private CircularByteBuffer m_Buffer = new CircularByteBuffer();
	
	@Override
	public void run() {
		m_State.SetDGPS_State(20);
		m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("DGPS background Thread started"));
		
		long timeLastConnToRemoteSvrInMS = 0;
		// True while a logon request is outstanding; it is cleared on success or timeout so the
		// request is sent again.
		boolean sentLogonRequest = false;
		long timeLastLogonRequestSentTimeInMS = 0;
		long timeLastSentTimeInMS = 0;
		while (m_bQuickThreadNow == false) {
			// Until queue, status and config are all assigned, a pass does nothing but sleep.
			if (IsAllStatusReady()) {
				if (IsNetworkReady()) {
					// Reads first so that both the logon parser and the correction parser see the
					// newest bytes.
					ReadingDataFromSocket();
					if (m_State.GetLogonState()) {
						try {
							// Consumes at most one separated reply per pass; further complete
							// replies stay buffered for later passes.
							ProcessDifferentialResponse();
							// Returns the oldest pack not yet processed, so packs are handled in
							// arrival order, one per pass.
							NMEA_MsgPack pNMEA_Pack = m_MsgQueue.GetLastNotProcessedNMEAPack();
							if ((pNMEA_Pack != null) && (pNMEA_Pack.IsAlreadyProcessed() == false)) {
								pNMEA_Pack.Process_NMEA_MSGS();
								pNMEA_Pack.ProcessingBeforeSendingDGPSRequest();
								
								if ((pNMEA_Pack.IsContainOriginalFix() == true)) { // only send update to server when the pack contains an original fix
									String strSentData = GeneralFunction.GetNmeaDGPSUpdateMsg(pNMEA_Pack, this.m_Config);
									
									// Send Data to Server  
									m_clientSocket.getOutputStream().write(GeneralFunction.StringToBytes(strSentData));
									
									m_SDK_DebugMsg.Add_ClientSending_Msg(GeneralFunction.GetFormatDebugMsg(strSentData));
									// A real update also serves as a keep-alive, so the idle timer
									// restarts here.
									timeLastSentTimeInMS = GeneralFunction.GetCurrentTimestampInMS();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A probe write checks whether the link still works after any failure;
							// if that write also fails the socket is closed and later passes
							// reconnect.
							SendDummyEmptySpaceToSvrDetectConnection();
						}
						// After more than 5 s without sending, a single space is written so a dead
						// connection shows up as a write error.
						if (GeneralFunction.GetTimeEscapedInMS(timeLastSentTimeInMS) > 5*1000) {
							timeLastSentTimeInMS = GeneralFunction.GetCurrentTimestampInMS();
							SendDummyEmptySpaceToSvrDetectConnection();
						}
					}
					else { // logon status is not yet ready
						if (sentLogonRequest == false) { // haven't sent logon request to server
							// On failure the socket has already been closed, so the next pass
							// takes the reconnect branch.
							sentLogonRequest = SendLogonRequestToDGPS_Svr();
							if (sentLogonRequest == true) { // start timeout waiting for logon svr response
								timeLastLogonRequestSentTimeInMS = GeneralFunction.GetCurrentTimestampInMS();
							}
								
						}
						else { // have already sent logon request to server and waiting for server response
							// With no complete reply buffered this returns false, and only then is
							// the timeout checked.
							if (ProcessLogonRequestResponse()) {
								m_State.SetLogonStateToLogOn();
								sentLogonRequest = false;
							}		
							else if (GeneralFunction.GetTimeEscapedInMS(timeLastLogonRequestSentTimeInMS) >= gc_TIMEOUT_WAIT_FOR_LOGON_RESPONSE_IN_MS) {
								sentLogonRequest = false; // try resend the logon request to remote server
							}
						}
					}	
				}
				else if (GeneralFunction.GetTimeEscapedInMS(timeLastConnToRemoteSvrInMS) >= 1*1000) { // try to connect to remote server every 1 seconds
					timeLastConnToRemoteSvrInMS = GeneralFunction.GetCurrentTimestampInMS();
					// Any old socket is closed and the buffer reset inside, so bytes from an
					// earlier connection are never parsed.
					ConnectToDGPS_Svr(); 
				}
			}
			SleepThread();
		}
		m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("DGPS background Thread Ended"));
		// The socket is closed only after the loop exits, so shutdown waits for the current pass
		// to finish.
		CloseSocketSafely();
		m_State.SetDGPS_State(30);
	}
	
	/**
	 * Does nothing when there is no socket. Otherwise it closes the socket, ignores close errors,
	 * resets logon to logged-off and nulls the field, which makes IsNetworkReady report not ready.
	 */
	private void CloseSocketSafely() {
		/*
		 * Safely close socket. handle exception and set socket to null 
		 */
		if (m_clientSocket != null) {
			try {
				m_clientSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_State.ResetLogonStateToLogOff();
			m_clientSocket = null;
		}
	}

	/**
	 * The Socket constructor blocks until the connection succeeds or fails. On failure the field
	 * is left null, so the loop retries after a second.
	 */
	private void ConnectToDGPS_Svr() {
		CloseSocketSafely();
		try {
			m_clientSocket = new Socket(m_Config.GetRemoteServerIP(), m_Config.GetRemoteServerPort());
    	    m_clientSocket.setSoTimeout(gc_SocketReadTimeOutInMS);
    	    // Discards leftovers from any earlier connection.
    	    m_Buffer.ResetBuffer();
    	    
			m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US,"Connect remote svr (%s:%d) successfully", 
					m_Config.GetRemoteServerIP(), m_Config.GetRemoteServerPort())));
			m_State.SetDGPS_State(40);
			
    	} catch (Exception e) {
    		e.printStackTrace();
    		CloseSocketSafely();
    		m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US,"Connect remote svr (%s:%d) failure!", m_Config.GetRemoteServerIP(), m_Config.GetRemoteServerPort())));
    		m_State.SetDGPS_State(50);
    	}
	}
	
	/**
	 * Consumes one separated message and returns true only for an OK reply. A fail reply sets
	 * state 70 and any other reply is only logged. Both return false, and the consumed message is
	 * dropped, so the loop keeps waiting until the logon timeout.
	 */
	private boolean ProcessLogonRequestResponse() {
		boolean bRet = false;
		byte[] respData = m_Buffer.GetMsgFromBuffer(GeneralFunction.GC_DGPS_MESSAGE_SEPARATOR);
		if (respData != null) {
			Boolean bOK = GeneralFunction.IsResponseOK(GeneralFunction.BytesToString(respData));
			if (bOK == false) {
				if (GeneralFunction.IsResponseFail(GeneralFunction.BytesToString(respData))) {
					m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing Logon Response - Server Reply Failure"));
					m_State.SetDGPS_State(70);
				}
				else {
					m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing Logon Response - Server Reply Invalid Msg Format"));
				}
			}
			else {
				m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing Logon Response - Server Reply Success"));
				m_State.SetDGPS_State(60);
			}
			bRet = bOK;
		}
		return bRet;
	}
	
	/**
	 * Consumes one separated message and applies it to the queued pack with the same timestamp.
	 * The reply's tag marks it as absolute, delta or insufficient. The tag is stripped, the body
	 * is split on commas, and the reply is used only when the field count is exact and the first
	 * field matches this device's identity ignoring case. Returns true only when an update was
	 * applied; a number that fails to parse is caught and the reply dropped.
	 */
	private boolean ProcessDifferentialResponse() {
		boolean bRet = false;
		byte[] respData = m_Buffer.GetMsgFromBuffer(GeneralFunction.GC_DGPS_MESSAGE_SEPARATOR);
		if (respData != null) {
			String strCorrectResp = GeneralFunction.BytesToString(respData); 
			if (GeneralFunction.IsAbsoluteDifferentialResponse(strCorrectResp)) {
				m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing valid Absolute correction response"));
				strCorrectResp = strCorrectResp.replace("<A>", "").replace("</A>", "");
				// Once the tags are removed, a body such as D1,1700,22.3,114.1 splits into the
				// four fields device, timestamp, latitude and longitude.
				String[] splitStr = strCorrectResp.split(",");
				if ((splitStr != null) && (splitStr.length == 4)) {
					try {
						String strDeviceName = GeneralFunction.TrimString(splitStr[0], "");
						if ((m_Config.GetDeviceIdentity().equalsIgnoreCase(strDeviceName))) {
							long timeStampFromSrv = Long.valueOf(splitStr[1]);
							double lat = Double.valueOf(splitStr[2]);
							double lng = Double.valueOf(splitStr[3]);
							m_MsgQueue.UpdateResponseFromServer(timeStampFromSrv, lat, lng, false);
							m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US, "TimeStamp(%d) - Abs(Lat:%s, Lng:%s)", timeStampFromSrv, lat, lng)));
							bRet = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			else if (GeneralFunction.IsDeltaDifferentialResponse(strCorrectResp)) {
				m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing valid Delta correction response"));
				strCorrectResp = strCorrectResp.replace("<D>", "").replace("</D>", "");
				String[] splitStr = strCorrectResp.split(",");
				if ((splitStr != null) && (splitStr.length == 4)) {
					try {
						String strDeviceName = GeneralFunction.TrimString(splitStr[0], "");
						if ((m_Config.GetDeviceIdentity().equalsIgnoreCase(strDeviceName))) {
							long timeStampFromSrv = Long.valueOf(splitStr[1]);
							double lat = Double.valueOf(splitStr[2]);
							double lng = Double.valueOf(splitStr[3]);
							m_MsgQueue.UpdateResponseFromServer(timeStampFromSrv, lat, lng, true);
							m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US, "TimeStamp(%d) - Delta(Lat:%s, Lng:%s)", timeStampFromSrv, lat, lng)));
							bRet = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			else if (GeneralFunction.IsInsufficientDifferentialResponse(strCorrectResp))	{
				// <I> DEVICE_NAME, TIMESTAMP, </I>
				m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Processing valid Insufficient response"));
				strCorrectResp = strCorrectResp.replace("<I>", "").replace("</I>", "");
				// Limit -1 keeps the trailing empty field: D1,1700, splits into three parts,
				// whereas the default split would give two and fail the length check.
				String[] splitStr = strCorrectResp.split(",", -1);
				if ((splitStr != null) && (splitStr.length == 3)) {
					try {
						String strDeviceName = GeneralFunction.TrimString(splitStr[0], "");
						if ((m_Config.GetDeviceIdentity().equalsIgnoreCase(strDeviceName))) {
							// Trimmed because Long.valueOf rejects surrounding spaces such as "
							// 1700".
							long timeStampFromSrv = Long.valueOf(splitStr[1].trim());
							m_MsgQueue.UpdateResponseFromServer_Insufficient(timeStampFromSrv);
							m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US, "TimeStamp(%d) - Updated with Insufficient response", timeStampFromSrv)));
							bRet = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}			
		}
		return bRet;
	}
	
	/**
	 * Reads only while available() reports bytes, so it returns without waiting for more data.
	 * Each chunk is appended to the buffer and also logged as text. The byte total it returns is
	 * ignored by run(). Errors are printed and swallowed, so dead connections are detected only by
	 * the send paths.
	 */
	private int ReadingDataFromSocket() {
		/*
		 * this function is only for very short duration return and will never involve long time blocking operation
		 */
		int nTotalReadLen = 0;
		if (m_clientSocket != null) {
	    	try {
	    		while (m_clientSocket.getInputStream().available() > 0) {
	    			int nReadLen = m_clientSocket.getInputStream().read(pReadData);
	    			if (nReadLen > 0) {
	    				nTotalReadLen += nReadLen;
	    				m_Buffer.AppendData(pReadData, nReadLen);
	    				byte[] readRecord = new byte[nReadLen];
	    				System.arraycopy(pReadData, 0, readRecord, 0, nReadLen);
	    				String strRead = GeneralFunction.BytesToString(readRecord);
	    				m_SDK_DebugMsg.Add_ServerResponse_Msg(GeneralFunction.GetFormatDebugMsg(String.format(Locale.US, 
	    						"Receiving Data [%s]", strRead)));
	    			}
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nTotalReadLen;
	}
	
	/**
	 * Builds the logon message from the configured user name, password and device identity, and
	 * writes it. If the write fails, the socket is closed and false is returned.
	 */
	private boolean SendLogonRequestToDGPS_Svr() {
		try {
			m_SDK_DebugMsg.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Send logon Request to remote server"));
			String strSentData = GeneralFunction.GetDGPSLogonMsg(m_Config.GetUserLogonName(), m_Config.GetUserLogonPassword(), m_Config.GetDeviceIdentity());
			m_SDK_DebugMsg.Add_ClientSending_Msg(GeneralFunction.GetFormatDebugMsg(strSentData));
    		m_clientSocket.getOutputStream().write(GeneralFunction.StringToBytes(strSentData));
    		return true;
		} catch (Exception e) {
			e.printStackTrace();
			CloseSocketSafely();
			m_SDK_DebugMsg.Add_ClientEngine_Msg("Send Logon Message Failure");
		}
		return false;
	}

	/**
	 * Writes one space as a probe. If that write fails, the socket is closed, IsNetworkReady turns
	 * false and the loop reconnects.
	 */
	private void SendDummyEmptySpaceToSvrDetectConnection() {		
		if (m_clientSocket != null) {
			if (m_clientSocket.isConnected()) {
			    try {
			    	String strSentData = " ";
		    		m_clientSocket.getOutputStream().write(GeneralFunction.StringToBytes(strSentData));
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	CloseSocketSafely();
		    	}
			}
		}
	}
	
	/**
	 * isConnected only reports that the socket was once connected, so a dropped link is noticed
	 * only after a failed write has nulled the field.
	 */
	private Boolean IsNetworkReady() {
		if (m_clientSocket == null) {
			return false;
		}
		if (m_clientSocket.isConnected() == false) {
			return false;
		}
		return true;
	}
	
	private Boolean IsAllStatusReady() {
		if (m_MsgQueue == null) {
			return false;
		}
		if (m_State == null) {
			return false;
		}
		if (m_Config == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * An interrupt is printed and ignored, so interrupting the thread does not end it; only
	 * ShutDown does.
	 */
	private void SleepThread() {
		try {
			Thread.sleep(gc_SocketThreadIdleSleepIntervalInMS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns at once without waiting; the loop sees the flag at its next check, after the current
     * pass and sleep.
     */
    public void ShutDown() {/*set the m_bQuickThreadNow to true so that the thread can quit*/
    	m_bQuickThreadNow = true;
    }
}
