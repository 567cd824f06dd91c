/*
 * Read-only snapshot returned by DgpsCore.GetLastDGPSResult. It combines one NMEA pack's fix,
 * satellite and server-correction fields with the platform location DgpsCore saw last. Fields are
 * set only in the constructors and read through getters, so a snapshot's fields never change after
 * creation. The Calendar and Location are kept as the references passed in.
 */
package dgps.sdk.core;

import android.location.Location;

import java.util.Calendar;

public class DGPS_Result {
    //region private class variable
    private long m_nTimeStampForThisPack = 0;
    private Calendar m_dtPackCreateTime = null;
    private String m_strSatelliteList = "";
    private int m_nSatelliteCount = 0;
    private Boolean m_bIsValidOriginalFix = false;
    private double m_fOriginal_Latitude = 0.0;
    private double m_fOriginal_Longitude = 0.0;
    private Boolean m_bIsServerAlreadyResponsed = false;
    private Boolean m_bIsInsufficientForCorrection = false;
    private Boolean m_bIsDeltaCorrection = false;
    private double m_fCorrected_Latitude = 0.0;
    private double m_fCorrected_Longitude = 0.0;

    /**
     * Time in ms at which DgpsCore recorded m_nLastLocationUpdate, taken when the location arrived
     * rather than from the pack's NMEA timestamp.
     */
    private long m_nLastLocationUpdateTimeInMS = 0;
    private Location m_nLastLocationUpdate = null;
    //endregion

    //region Public Method
    public DGPS_Result(long nLastKnown_TimestampInMS, Location nLastKnownLocation){
        m_nLastLocationUpdateTimeInMS = nLastKnown_TimestampInMS;
        m_nLastLocationUpdate = nLastKnownLocation;
    }

    /**
     * Copies each argument straight into the matching field with no checks; passing null for a
     * Boolean makes the matching getter return null.
     */
    public DGPS_Result(long nTimeStampForThisPack, Calendar dtPackCreateTime, String strSatelliteList, int nSatelliteCount, Boolean bIsValidOriginalFix,
                       double fOriginal_Latitude, double fOriginal_Longitude, Boolean bIsServerAlreadyResponsed, Boolean bIsInsufficientForCorrection,
                       Boolean bIsDeltaCorrection, double fCorrected_Latitude, double fCorrected_Longitude, long nLastKnown_TimestampInMS,
                       Location nLastKnownLocation){
        m_nTimeStampForThisPack = nTimeStampForThisPack;
        m_dtPackCreateTime = dtPackCreateTime;
        m_strSatelliteList = strSatelliteList;
        m_nSatelliteCount = nSatelliteCount;
        m_bIsValidOriginalFix = bIsValidOriginalFix;
        m_fOriginal_Latitude = fOriginal_Latitude;
        m_fOriginal_Longitude = fOriginal_Longitude;
        m_bIsServerAlreadyResponsed = bIsServerAlreadyResponsed;
        m_bIsInsufficientForCorrection = bIsInsufficientForCorrection;
        m_bIsDeltaCorrection = bIsDeltaCorrection;
        m_fCorrected_Latitude = fCorrected_Latitude;
        m_fCorrected_Longitude = fCorrected_Longitude;

        m_nLastLocationUpdateTimeInMS = nLastKnown_TimestampInMS;
        m_nLastLocationUpdate = nLastKnownLocation;
    }

    /**
     * Null when no location update had arrived before the snapshot was built.
     */
    public Location GetLastKnownLocation(){
        return m_nLastLocationUpdate;
    }
    public Boolean IsContainOriginalFix(){
        return m_bIsValidOriginalFix;
    }

    public Boolean IsAlreadyUpdatedFromDGPSServer(){
        return m_bIsServerAlreadyResponsed;
    }

    public Boolean IsInsufficientResponseFromServer(){
        return m_bIsInsufficientForCorrection;
    }

    public Boolean IsDeltaCorrectionFromServer(){
        return m_bIsDeltaCorrection;
    }

    /**
     * Stays 0.0 in a snapshot built with the short constructor; check the server flags before
     * treating the corrected coordinates as usable.
     */
    public double GetCorrected_Latitude(){
        return m_fCorrected_Latitude;
    }

    public double GetCorrected_Longitude(){
        return m_fCorrected_Longitude;
    }

    public double GetOriginalFix_Latitude(){
        return m_fOriginal_Latitude;
    }

    public double GetOriginalFix_Longitude(){
        return m_fOriginal_Longitude;
    }

    public String GetSatelliteList_GSA(){
        return m_strSatelliteList;
    }

    public int GetSatelliteCount_GSA(){
        return m_nSatelliteCount;
    }

    public Calendar GetPackCreateTime(){
        return m_dtPackCreateTime;
    }

    public long GetTimeStamp(){
        return m_nTimeStampForThisPack;
    }
    //endregion
}
