/*
 * Keeps a bounded, time-ordered list of NMEA packs for use from several threads, guarding every
 * access with one private lock object. New packs go on the end, and the oldest is dropped once the
 * size cap is passed. Server replies are matched to packs by exact timestamp, searching from the
 * newest. Returned packs are live references, so any work on them happens outside the lock.
 */
package dgps.sdk.core;

import java.util.ArrayList;

public class SynchronizedArrayList {
    
	private int m_nMaxListSize = 30;
	private Object m_locker = null;
	private ArrayList<NMEA_MsgPack> m_PackList = null;
	
	public SynchronizedArrayList(int nMaxListSize) {
		// Sizes outside 1..3600, including zero and negatives, fall back to 30.
		if ((nMaxListSize >= 1) && (nMaxListSize <= 3600)) {
			m_nMaxListSize = nMaxListSize;
		}
		else {
			m_nMaxListSize = 30;
		}
		m_locker = new Object();
		m_PackList = new ArrayList<NMEA_MsgPack>();
	}
	
	public void Clear() {
 		synchronized(m_locker) {
 			m_PackList.clear();
 		}
	}
	
    public void AddNewMsgPack(NMEA_MsgPack newPack) {
		synchronized(m_locker) {
			m_PackList.add(newPack);
			// One add exceeds the cap by at most one, so a single removal restores it; with cap
			// 30, the 31st add drops index 0.
			if (m_PackList.size() > m_nMaxListSize) {
				m_PackList.remove(0); // remove the oldest one
		    }
		}
    }
    
    /**
     * When two packs share a timestamp only the newest is updated; with no match the reply is
     * silently ignored.
     */
    public void UpdateResponseFromServer(long timeStampInMS, double lat, double lng, boolean isDeltaOrAbsolute) {
 		synchronized(m_locker) {
			for (int nIndex = m_PackList.size() - 1; nIndex >= 0; nIndex--) {
				if (m_PackList.get(nIndex).GetTimeStamp() == timeStampInMS) {
					m_PackList.get(nIndex).SetServerCorrectionResponse(lat, lng, isDeltaOrAbsolute);
					break;
				}
			}
 		}
    }
    
    public void UpdateResponseFromServer_Insufficient(long timeStampInMS) {
 		synchronized(m_locker) {
			for (int nIndex = m_PackList.size() - 1; nIndex >= 0; nIndex--) {
				if (m_PackList.get(nIndex).GetTimeStamp() == timeStampInMS) {
					m_PackList.get(nIndex).SetServerCorrectionResponse_Insufficient();
					break;
				}
			}
 		}
    }
    
	public NMEA_MsgPack GetTail() {
 		synchronized(m_locker) {
			if (m_PackList.size() > 0) {
		        return m_PackList.get(m_PackList.size() - 1);                     
			}
			else {
				return null;
			}
 		}
	}
	
    /**
     * Scans from the oldest, so this yields the earliest unprocessed pack, or null when every pack
     * is processed or the list is empty.
     */
    public NMEA_MsgPack GetLastNotProcessedNMEAPack() {
 		synchronized(m_locker) {
			for (int nIndex = 0; nIndex < m_PackList.size(); nIndex++) {
				if (m_PackList.get(nIndex).IsAlreadyProcessed() == false) {
					return m_PackList.get(nIndex);
				}					
			}
	        return null;
 		}
    }
    
	public NMEA_MsgPack GetLastDGPSNMEA_Pack() {
 		synchronized(m_locker) {
			if (m_PackList.size() > 0) {
				// nCheckNum passes the test for the values 0 to 5, so at most the six newest packs
				// are checked. If none of them is both processed and updated from the server, the
				// newest pack is returned.
				for (int nIndex = m_PackList.size() - 1, nCheckNum = 0; ((nIndex >= 0) && (nCheckNum <= 5)); nIndex--) {
					nCheckNum++;
					if (m_PackList.get(nIndex).IsAlreadyProcessed() && (m_PackList.get(nIndex).IsAlreadyUpdatedFromDGPSServer())) {
						return m_PackList.get(nIndex);
					}					
				}
			    // GetTail takes the same lock again, which Java allows for the thread already
			    // holding it.
			    return GetTail();
			}
			else {
				return null;
			}
 		}
	}
    
}
