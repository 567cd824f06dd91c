/*
 * Holds the settings for the DGPS engine: remote server address and port, logon name and password,
 * device identity, four logging switches and the maximum gap for grouping NMEA sentences into one
 * pack. Setters check or normalize their input, and SetRemoteSvrIPandPort recomputes the validity
 * flag on every call. DgpsCore takes a copy through getCloneObj when it is built, so the settings
 * must be complete before the core is constructed.
 */
package dgps.sdk.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DgpsCoreConfig {
    //region Socket Connection Details
    private String m_strRemoteServerIP = "";
    private long m_nRemoteServerPort = 0;
    /**
     * Derived rather than set directly: true only after SetRemoteSvrIPandPort accepted both the
     * host string and the port.
     */
    private Boolean m_bIsValidRemoteSvrSetting = false;
    //endregion

    //region User Security
    private String m_strUserLogonName = "";
    private String m_strUserLogonPassword = "";
    private String m_strDeviceIMEI = "";
    //endregion

    //region Private Class Variable
    private boolean m_bIsLogNMEA_Msg = false;
    private boolean m_bIsLogClientEngine_Msg = false;
    private boolean m_bIsLogClientSending_Msg = false;
    private boolean m_bIsLogServerResponse_Msg = false;
    /**
     * Default grouping gap in ms, used until SetMaxIntervalWithinSamPackInMS is called.
     */
    private long m_nNMEA_MaxIntervalWithinSamePackInMS = 350;
    //endregion

    //region Public Method
    public DgpsCoreConfig(){
    }

    /**
     * Copies every field one by one; the string fields are immutable, so sharing them keeps the
     * two objects independent.
     */
    public DgpsCoreConfig getCloneObj(){
        DgpsCoreConfig clne = new DgpsCoreConfig();
        clne.m_strRemoteServerIP = m_strRemoteServerIP;
        clne.m_nRemoteServerPort = m_nRemoteServerPort;
        clne.m_bIsValidRemoteSvrSetting = m_bIsValidRemoteSvrSetting;
        clne.m_strUserLogonName = m_strUserLogonName;
        clne.m_strUserLogonPassword = m_strUserLogonPassword;
        clne.m_strDeviceIMEI = m_strDeviceIMEI;
        clne.m_nNMEA_MaxIntervalWithinSamePackInMS = m_nNMEA_MaxIntervalWithinSamePackInMS;
        clne.m_bIsLogNMEA_Msg = m_bIsLogNMEA_Msg;
        clne.m_bIsLogClientEngine_Msg = m_bIsLogClientEngine_Msg;
        clne.m_bIsLogClientSending_Msg = m_bIsLogClientSending_Msg;
        clne.m_bIsLogServerResponse_Msg = m_bIsLogServerResponse_Msg;
        return clne;
    }

    public void SetSDKLogConfig(Boolean bNMEA_Msg, Boolean bClientEngine_Msg, Boolean bClientSending_Msg,
                                    Boolean bServerResponse_Msg){
        m_bIsLogNMEA_Msg = bNMEA_Msg;
        m_bIsLogClientEngine_Msg = bClientEngine_Msg;
        m_bIsLogClientSending_Msg = bClientSending_Msg;
        m_bIsLogServerResponse_Msg = bServerResponse_Msg;
    }

    public Boolean IsLogNMEA_Message(){
        return m_bIsLogNMEA_Msg;
    }

    public Boolean IsLogClientEngineMsg() {
        return m_bIsLogClientEngine_Msg;
    }

    public Boolean IsLogClientSendingMsg() {
        return m_bIsLogClientSending_Msg;
    }

    public Boolean IsLogServerResponseMsg() {
        return m_bIsLogServerResponse_Msg;
    }

    public boolean SetRemoteSvrIPandPort(String strRemoteSvrIP, long nServerPort){
        m_strRemoteServerIP = GeneralFunction.TrimString(strRemoteSvrIP,"");
        if(nServerPort > 1000 && nServerPort <= 65535){
            m_nRemoteServerPort = nServerPort;
        }
        else{
            m_nRemoteServerPort = 0;
        }

        if(m_strRemoteServerIP.length() >= 7 && m_nRemoteServerPort > 0){  //7 characters is the shortest dotted IPv4 address
            m_bIsValidRemoteSvrSetting = true;
        }
        else{
            m_bIsValidRemoteSvrSetting = false;
        }

        return this.IsValidRemoteSvrSetting();
    }

    public void SetUserNamePassword(String strUserName, String strPassword){
        m_strUserLogonName = GeneralFunction.TrimString(strUserName,"");
        m_strUserLogonPassword = GeneralFunction.TrimString(strPassword, "");
    }

    public void SetDeviceIdentity(String strSetIdentity){
        m_strDeviceIMEI = GeneralFunction.TrimString(strSetIdentity, "SYS-DEFAULT-USR");
    }

    /**
     * Tries the telephony device id first, then the Wi-Fi MAC address, then a fixed fallback
     * literal. Any exception, such as a null manager or a missing permission, stores the error
     * literal instead.
     */
    public void SetDeviceIdentity(Context cctx){
        try{
            TelephonyManager telephonyManager = (TelephonyManager)cctx.getSystemService(Context.TELEPHONY_SERVICE);
            m_strDeviceIMEI = GeneralFunction.TrimString(telephonyManager.getDeviceId(), "");

            if(m_strDeviceIMEI.length() <= 0){ //not a mobile phone, use Mac Address instead
                WifiManager wifiMan = (WifiManager)cctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                m_strDeviceIMEI = GeneralFunction.TrimString(wifiInf.getMacAddress(), "");
            }

            if(m_strDeviceIMEI.length() <= 0){
                m_strDeviceIMEI = "SYS-DEFAULT-OK";
            }
        }
        catch (Exception e){
            e.printStackTrace();
            m_strDeviceIMEI = "SYS-DEFAULT-ERR";
        }
    }

    public String GetDeviceIdentity(){
        return m_strDeviceIMEI;
    }

    public String GetUserLogonName(){
        return m_strUserLogonName;
    }

    public String GetUserLogonPassword(){
        return m_strUserLogonPassword;
    }

    public boolean IsValidRemoteSvrSetting() {
        return m_bIsValidRemoteSvrSetting;
    }

    public long GetMaxIntervalWithinSamPackInMS() {
        return m_nNMEA_MaxIntervalWithinSamePackInMS;
    }

    public void SetMaxIntervalWithinSamPackInMS(long nMaxIntervalWithinSamPackInMS) {
        // Only 1 to 999 ms is accepted; 0, negative values and 1000 or more all store 400 ms.
        if(nMaxIntervalWithinSamPackInMS > 0 && nMaxIntervalWithinSamPackInMS < 1000){
            m_nNMEA_MaxIntervalWithinSamePackInMS = nMaxIntervalWithinSamPackInMS;
        }
        else{
            //out of range, fall back to 400 ms
            m_nNMEA_MaxIntervalWithinSamePackInMS = 400;
        }
    }

    public String GetRemoteServerIP() {
        return m_strRemoteServerIP;
    }

    /**
     * Narrowing to int loses nothing, since the stored port is either 0 or within 1001..65535.
     */
    public int GetRemoteServerPort() {
        return (int) m_nRemoteServerPort;
    }
    //endregion
}
