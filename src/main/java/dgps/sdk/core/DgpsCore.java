/*
 * Collects NMEA sentences and location updates from the platform and turns them into DGPS results.
 * onNmeaReceived groups sentences into NMEA_MsgPack objects by the time gap between them and
 * pushes each finished pack into m_arrNMEA_Pack. StartDGPS hands that same list to a SocketThread
 * on its own thread, together with the shared status, the config copy and the debug log.
 * onLocationChanged and GetLastDGPSResult share the last location under m_Locker, and
 * GetLastDGPSResult pairs it with the newest pack from the list; StopDGPS and a repeated StartDGPS
 * both shut the previous thread down first.
 */
package dgps.sdk.core;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class DgpsCore implements LocationListener, GpsStatus.NmeaListener{

    //region private class variable
    private final int gc_nMaxMsgPack = 30;
    /**
     * Timestamp of the previous NMEA sentence; zero or less means no sentence has been seen yet.
     */
    private long m_nLastNMEATimeStamp = 0;
    private SynchronizedArrayList m_arrNMEA_Pack;
    private Object m_Locker = new Object();
    private DgpsCoreConfig m_DgpsConfigDetail = null;
    /**
     * Pack still being filled; it enters m_arrNMEA_Pack only when the next pack is started.
     */
    private NMEA_MsgPack m_CurrentNMEAPack = null;
    private SocketThread m_DGPS_ClientServerThread = null;
    private DgpsStatus m_curState = null;
    private SDK_DebugMsg m_SDK_DebugMessage = null;

    private long m_nLastLocationUpdateTimeInMS = 0;
    private Location m_nLastLocationUpdate = null;
    //endregion

    //region Public Method
    public DgpsCore(DgpsCoreConfig DgpsConfigDetail) {
        // The engine works on a copy, so later changes to the caller's config object do not reach
        // the socket thread; SDK_DebugMsg, however, is given the caller's original object.
        m_DgpsConfigDetail = DgpsConfigDetail.getCloneObj();
        m_arrNMEA_Pack = new SynchronizedArrayList(gc_nMaxMsgPack);
        m_curState = new DgpsStatus();
        m_SDK_DebugMessage = new SDK_DebugMsg(DgpsConfigDetail);
    }

    public SDK_DebugMsg GetSDK_DebugMsgs(){
        return m_SDK_DebugMessage;
    }

    /**
     * Waits 300 ms after asking the thread to stop, and nulls the reference in finally so that a
     * failing ShutDown still lets a new thread be created; the logon state is reset whether or not
     * a thread existed.
     */
    private void TerminateThreadSafely(){
        if(m_DGPS_ClientServerThread != null){
            try{
                m_DGPS_ClientServerThread.ShutDown();
                Thread.sleep(300);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                m_DGPS_ClientServerThread = null;
            }
        }
        m_curState.ResetLogonStateToLogOff();
    }

    public int GetDGPSStatusID(){
        return m_curState.GetDGPS_State();
    }

    public void StartDGPS(){
        m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Start DGPS Client Engine Now"));
        // Stops any running thread first so a second call does not leave two threads working on
        // the same queue and state.
        TerminateThreadSafely();

        m_DGPS_ClientServerThread = new SocketThread();
        // The shared objects are assigned before start() so the new thread sees them from its
        // first run.
        m_DGPS_ClientServerThread.m_MsgQueue = m_arrNMEA_Pack;
        m_DGPS_ClientServerThread.m_State = m_curState;
        m_DGPS_ClientServerThread.m_Config = m_DgpsConfigDetail;
        m_DGPS_ClientServerThread.m_SDK_DebugMsg = m_SDK_DebugMessage;
        Thread clientThread = new Thread(m_DGPS_ClientServerThread);
        clientThread.start();
        m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("DGPS Client Engine started successfully"));
        // Status 10 is set only after the thread has started; StopDGPS sets 0.
        m_curState.SetDGPS_State(10);
    }

    public DGPS_Result GetLastDGPSResult(){
        // When the list yields no pack, only the last-known location and its time go into the
        // result.
        NMEA_MsgPack LastPack = m_arrNMEA_Pack.GetLastDGPSNMEA_Pack();
        DGPS_Result DGPSResult = null;
        if(LastPack == null){
            // Holding m_Locker keeps the time and location from one onLocationChanged call
            // together in the result.
            synchronized (m_Locker){
                DGPSResult = new DGPS_Result(m_nLastLocationUpdateTimeInMS, m_nLastLocationUpdate);
            }
        }
        else {
            synchronized (m_Locker){
                DGPSResult = new DGPS_Result(LastPack.GetTimeStamp(), LastPack.GetPackCreateTime(), LastPack.GetSatelliteList_GSA(),
                                 LastPack.GetSatelliteCount_GSA(), LastPack.IsContainOriginalFix(), LastPack.GetOriginalFix_Latitude(),
                                 LastPack.GetOriginalFix_Longitude(), LastPack.IsAlreadyUpdatedFromDGPSServer(),
                                 LastPack.IsInsufficientResponseFromServer(), LastPack.IsDeltaCorrectionFromServer(),
                                 LastPack.GetCorrected_Latitude(), LastPack.GetCorrected_Longitude(),
                                 m_nLastLocationUpdateTimeInMS, m_nLastLocationUpdate);
            }
        }
        return DGPSResult;
    }


    public void StopDGPS(){
        m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("Stop DGPS Client Engine Now"));
        TerminateThreadSafely();
        m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.GetFormatDebugMsg("DGPS Client Engine stopped successfully"));
        m_curState.SetDGPS_State(0);
    }
    //endregion

    @Override
    public void onNmeaReceived(long nTimeStamp, String s) {
        String strNmeaMsg = String.format(Locale.US, "TimeStamp(%d) - %s", nTimeStamp, s);
        m_SDK_DebugMessage.Add_NMEA_Msg(GeneralFunction.GetFormatDebugMsg(s));
        // Grouping example with the default 350 ms gap: a sentence at 1000 ms starts a new pack,
        // and those at 1200 and 1500 join it (gaps 200 and 300). One at 2000 ms starts a new pack
        // (gap 500) and queues the three-sentence pack. The gap is measured from the previous
        // sentence, so one pack can span more than 350 ms.
        if(m_nLastNMEATimeStamp <= 0){
            //First NMEA Msg Received
            m_nLastNMEATimeStamp = nTimeStamp;

            if(m_CurrentNMEAPack != null){
                m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.TrimString(String.format(Locale.US,
                               "This Nmea Pack with %d NMEA Msg!", m_CurrentNMEAPack.GetMsgList().size()),""));
            }

            NMEA_MsgPack pack = GetNMEA_MsgPack(true);
            pack.SetNMEA_Msg(GeneralFunction.TrimString(s,""));
        }
        else {
            if(nTimeStamp - m_nLastNMEATimeStamp <= m_DgpsConfigDetail.GetMaxIntervalWithinSamPackInMS()){   //this is potential NMEA Msg need to add into the current pack
                NMEA_MsgPack pack = GetNMEA_MsgPack(false);
                pack.SetNMEA_Msg(GeneralFunction.TrimString(s,""));
            }
            else{  //this NMEA msg probably will be included in the next pack.
                if(m_CurrentNMEAPack != null){
                    m_SDK_DebugMessage.Add_ClientEngine_Msg(GeneralFunction.TrimString(String.format(Locale.US,
                                   "This Nmea Pack with %d NMEA Msg!", m_CurrentNMEAPack.GetMsgList().size()),""));
                }
                NMEA_MsgPack newPack = GetNMEA_MsgPack(true);
                newPack.SetNMEA_Msg(GeneralFunction.TrimString(s,""));
            }
            // Updated in both branches so the next gap is measured from this sentence.
            m_nLastNMEATimeStamp = nTimeStamp;
        }
    }

    /**
     * With true, the current pack is queued and replaced by an empty one; with false, the current
     * pack is reused, and one is created only if none exists yet.
     */
    private NMEA_MsgPack GetNMEA_MsgPack(Boolean bIsNewMsgPack){
        if(bIsNewMsgPack){
            if(m_CurrentNMEAPack != null){
                m_arrNMEA_Pack.AddNewMsgPack(m_CurrentNMEAPack);
            }
            m_CurrentNMEAPack = new NMEA_MsgPack();
        }
        else {
            if(m_CurrentNMEAPack == null){
                m_CurrentNMEAPack = new NMEA_MsgPack();
            }
        }
        return m_CurrentNMEAPack;
    }

    /**
     * Writes the pack's timestamp and size, then each sentence numbered from 1, to the Android log
     * under the tag "NMEA Pack", with each line passed through LeftString with 40.
     */
    private void PrintDebugMsgPack(NMEA_MsgPack pack){
        int i = 1;
        Log.w("NMEA Pack", GeneralFunction.LeftString(String.format(Locale.US,
                "ST - [%d], Size - [%d]", pack.GetTimeStamp(), pack.GetMsgList().size()), 40));
        for(String strMsg : pack.GetMsgList()){
            Log.w("NMEA Pack", GeneralFunction.LeftString(String.format(Locale.US, "[%d]-[%s]", i, strMsg),40));
            i++;
        }
    }

    public String GetSDK_Version(){
        return "Build On 2016 Nov; Version 1.0.0";
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (m_Locker){
            // Stamps the update with GeneralFunction's current ms timestamp inside the lock, so a
            // reader never pairs a new location with an old time.
            m_nLastLocationUpdateTimeInMS = GeneralFunction.GetCurrentTimestampInMS();
            m_nLastLocationUpdate = location;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
