/*
 * Fixed-size ring buffer of bytes. AppendData writes incoming bytes after the stored ones and
 * wraps to index 0 at the array end. GetMsgFromBuffer returns and removes everything up to and
 * including the first separator byte. m_nStartIndex marks the oldest stored byte and m_nLength the
 * count, so logical byte i sits at (m_nStartIndex + i) modulo the capacity; every read and write
 * maps through that rule.
 */
package dgps.sdk.core;

import java.util.Arrays;

public class CircularByteBuffer {

    /**
     * Capacity is 204800 bytes; data beyond it is refused rather than written over older bytes.
     */
    public static final int gc_Data_BufferSize_in_Bytes = 1024*200;

    //region private class variable
    private byte[] m_bDataBuffer = new byte[gc_Data_BufferSize_in_Bytes];
    private int m_nStartIndex;
    private int m_nLength;
    //endregion

    //region Public Method
    public CircularByteBuffer() {
        ResetBuffer();
    }

    /**
     * Drops the backing array, so afterwards every method that touches the buffer would
     * dereference null; the instance is not meant to be used again after this call.
     */
    public void DisposeNow() {
        m_nStartIndex = 0;
        m_nLength = 0;
        m_bDataBuffer = null;
    }

    public void ResetBuffer() {
        m_nStartIndex = 0;
        m_nLength = 0;
        Arrays.fill(m_bDataBuffer,(byte)0);
    }

    public int GetBufferSize(){
        return m_nLength;
    }

    public Boolean AppendData(byte[] bAppendDataArray, int nAppendDataLenInByte){
        // All-or-nothing: an append that would exceed capacity writes nothing and returns false,
        // leaving the caller to keep or discard the bytes.
        if(m_nLength + nAppendDataLenInByte > gc_Data_BufferSize_in_Bytes){
            return false;
        }
        int nNewDataFirstIndex;
        if(m_nStartIndex + m_nLength >= gc_Data_BufferSize_in_Bytes){
            nNewDataFirstIndex = m_nStartIndex + m_nLength - gc_Data_BufferSize_in_Bytes;
        }
        else {
            nNewDataFirstIndex = m_nStartIndex + m_nLength;
        }
        // The room left before the array end decides between one copy and a split copy. Example:
        // start 204700 and length 50 give write index 204750; appending 100 bytes copies 50 to
        // 204750..204799 and the other 50 to 0..49, and the length becomes 150.
        int nStartCount = gc_Data_BufferSize_in_Bytes - nNewDataFirstIndex;
        if(nStartCount >= nAppendDataLenInByte){
            System.arraycopy(bAppendDataArray, 0, m_bDataBuffer, nNewDataFirstIndex, nAppendDataLenInByte);
        }
        else{
            System.arraycopy(bAppendDataArray, 0, m_bDataBuffer, nNewDataFirstIndex, nStartCount);

            int remainCount = nAppendDataLenInByte - nStartCount;
            System.arraycopy(bAppendDataArray, nStartCount, m_bDataBuffer, 0, remainCount);
        }
        m_nLength += nAppendDataLenInByte;
        return true;
    }


    /**
     * Scans from the oldest byte on every call, so bytes with no separator stay stored and are
     * scanned again after later appends; it returns null until a separator arrives.
     */
    public byte[] GetMsgFromBuffer(byte cMsgSeperator){
        for(int i=0; i < m_nLength; i++){
            if(GetByteAtIndex(i) == cMsgSeperator){
                //Find a new message. Read the whole message out
                byte[] dataMsg = ReadBufferData(i+1);
                return dataMsg;
            }
        }
        return null;
    }

    private byte GetByteAtIndex(int nTargetIndex){
        // Out-of-range indexes yield Byte.MIN_VALUE; GetMsgFromBuffer only asks for indexes below
        // m_nLength.
        if(nTargetIndex < 0 || nTargetIndex > m_nLength - 1){
            return Byte.MIN_VALUE;
        }

        if(m_nStartIndex + nTargetIndex >= gc_Data_BufferSize_in_Bytes){
            return m_bDataBuffer[m_nStartIndex + nTargetIndex - gc_Data_BufferSize_in_Bytes];
        }
        else {
            return m_bDataBuffer[m_nStartIndex + nTargetIndex];
        }
    }

    private byte[] ReadBufferData(int nReadLength){
        // A request longer than the stored data is clamped, so the returned array can be shorter
        // than asked.
        if(m_nLength < nReadLength){
            nReadLength = m_nLength;
        }
        byte[] bDataRead = new byte[nReadLength];
        Arrays.fill(bDataRead, (byte)0);

        if(m_nStartIndex + nReadLength <= gc_Data_BufferSize_in_Bytes){
            System.arraycopy(m_bDataBuffer, m_nStartIndex, bDataRead, 0, nReadLength);
        }
        else{
            //First part of the array
            int nFirstArrBufLength = gc_Data_BufferSize_in_Bytes - m_nStartIndex;
            System.arraycopy(m_bDataBuffer, m_nStartIndex, bDataRead, 0, nFirstArrBufLength);

            //Second part of this array
            int nSecondArrBufLength = nReadLength - nFirstArrBufLength;
            System.arraycopy(m_bDataBuffer, 0, bDataRead, nFirstArrBufLength, nSecondArrBufLength);
        }

        // Example: with start 204790, reading 20 bytes copies 10 from the end and 10 from the
        // front, and the start moves to (204790 + 20) % 204800 = 10.
        m_nStartIndex = (m_nStartIndex + nReadLength) % gc_Data_BufferSize_in_Bytes;
        m_nLength -= nReadLength;
        return bDataRead;
    }

}
