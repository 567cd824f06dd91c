/*
 * Loads a dBASE-style table into memory on a background thread, taking it from the app cache
 * directory if a copy is there and from the bundled assets otherwise, and serves lookups on it.
 * The constructor registers which fields to index and starts the loader. The loader parses the
 * header, then the field descriptors, then every record, and fills mRecords, mFieldList and mIndex
 * as it goes. Callers should wait until bIsReady returns true before using getRecords,
 * getFieldValue or sortRecordset, because all of them read what the loader fills.
 */
package mo.gov.dscc.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DbfFile {
	private Context mContext = null;
	private String fileName = "";
	private boolean bLoaded = false;
	public Date dbFileDate = null;
	
	public List<List<String>> mRecords = new ArrayList<List<String>>();	
	public List<HashMap<String, String>> mFieldList = new ArrayList<HashMap<String, String>>();
	private HashMap<String, HashMap<String, List<Integer>>> mIndex = new HashMap<String, HashMap<String, List<Integer>>>();
	
	/**
	 * fieldnames is a comma list of fields to index, matched exactly with no trimming. A name
	 * prefixed with "*" indexes each comma-separated part of that field's values instead of the
	 * whole value.
	 */
	public DbfFile(Context context, String name, String fieldnames) {
		mContext = context;
		fileName = name;
		
		String[] indexFields = fieldnames.split(",");
		for ( int i = 0; i < indexFields.length; i++ ){
			HashMap<String, List<Integer>> fieldIndex = new HashMap<String, List<Integer>>();
			mIndex.put(indexFields[i], fieldIndex);
		}
		
		new Thread(new loadDBFFile()).start();
	}
	
	public boolean bIsReady() {
		return this.bLoaded;
	}

	private class loadDBFFile implements Runnable {
		private byte[] rawData = null;
		
		@Override
		public void run() {
			try {
				File cDir = mContext.getCacheDir();
		    	File cFile = new File(cDir.getPath() + "/" + fileName);
		    	
		    	if ( cFile.exists() ){
		    		FileInputStream is = new FileInputStream(cFile);
		    	    rawData = new byte[(int)cFile.length()];
			    	is.read(rawData);
			    	is.close();
		    	} else {
		    		InputStream is = mContext.getAssets().open(fileName);
					rawData = new byte[is.available()];		
					is.read(rawData);
					is.close();
		    	}
							
				int year = rawData[1] & 0xff;
				int month = rawData[2] & 0xff;
				int day = rawData[3] & 0xff;
				// The year byte is passed straight to Date, which counts years from 1900; Date
				// months start at zero, hence month - 1.
				dbFileDate = new Date(year, month - 1, day);   
				
				int ptr = 4;
				// Header integers are little-endian: the record count is at offset 4, the header
				// length at 8 and the record length at 10.
				int ttlRecord = getInteger(rawData, ptr);
				
				ptr += 4;
				int headersize = getShort(rawData, ptr);
				
				ptr += 2;
				int recordsize = getShort(rawData, ptr);
				
				ptr += 2 + 20;	// Skip 20 bytes
				
				// Records begin right after the header. With 3 fields, headersize is 32 + 3*32 + 1
				// = 129, and the loop below reads 129 / 32 - 1 = 3 descriptors.
				int pRecord = 32 - 32 + headersize;
				// Steps over the first record's deletion-flag byte; the flag is skipped, not read,
				// so deleted records load too.
				pRecord++;
				// Each 32-byte field descriptor follows the 32-byte file header
				for ( int i = 0; i < headersize / 32 - 1; i++ ){
					String fname = "";
					char ftype = 'C';
					int fsize = 0;
					int fdec = 0;
					int start_pos = 0;
					
					for ( int z = 0; z < 32; z++ ){
						if ( z <= 10 ){
							if ( z == 0 ) { start_pos = ptr; }
							int byteVal = rawData[ptr]& 0xff;
							// The name is taken from bytes 0 to 10, up to the first zero byte; if
							// none of those bytes is zero, the name stays empty.
							if ( byteVal == 0x00 && fname.length() == 0 ) {
								byte[] bytes = getBytes(rawData, start_pos, ptr);
								fname = new String(bytes, "UTF8").trim();
							}
						} else {
							if ( z == 11 ) { ftype = (char) rawData[ptr]; } 
							else if ( z == 16 ) { fsize = rawData[ptr]& 0xff; } 
							else if ( z == 17 ) { 
								// For character fields, byte 17 is the high byte of the size, so
								// 44 and 1 give 44 + 256 = 300; for other types it is the decimal
								// count.
								if ( ftype == 'C' ) {
									int q = rawData[ptr]& 0xff;
									q = q * 256;
									fsize += q;
								}  
								else {
									fdec = rawData[ptr]& 0xff;
								}
							}
						}
						
						ptr++;
					}
					HashMap<String, String> dic = new HashMap<String, String>();
					dic.put("field name", fname);
					dic.put("field type", String.format("%c", ftype));
					dic.put("field size", String.format("%d", fsize));
					dic.put("decimal", String.format("%d", fdec));
					mFieldList.add(dic);
				}

				for ( int reccnt = 0; reccnt < ttlRecord; reccnt++ ){
					int currField = 0;
					List<String> record = new ArrayList<String>();
					// recordsize includes the deletion flag, so the fields fill recordsize - 1
					// bytes, consumed field by field in descriptor order.
					for ( int cnt = 0; cnt < recordsize - 1; ){
						HashMap<String, String> fld = mFieldList.get(currField);
						int fsize = Integer.parseInt(fld.get("field size"));
						byte[] bytes = getBytes(rawData, pRecord, pRecord + fsize);
						String value = new String(bytes, "UTF8").trim();
						String name = fld.get("field name");
						record.add(value);
						
						// mRecords.size() equals this record's number, because the record is only
						// appended after all its fields are read.
						insertIndex(name, value, mRecords.size());
						
						pRecord += fsize;
						currField++;
						cnt += fsize;
					}
					// Steps over the next record's deletion flag.
					pRecord++;
					mRecords.add(record);
				}
				
				// Set only after a complete parse; any exception leaves it false, so bIsReady then
				// never returns true.
				bLoaded = true;
			} catch ( Exception e ){
				e.printStackTrace();
			}
		}
	}
	
	private byte[] getBytes(byte[] org, int start, int end ){
		// Copies from start inclusive to end exclusive.
		byte[] destination = new byte[end - start];
		System.arraycopy(org, start, destination, 0, end - start);
		return destination;
	}
	
	private void insertIndex(String fn, String value, int recno) {
		
		HashMap<String, List<Integer>> fieldMap = mIndex.get(fn);
		if ( fieldMap != null ){
			// Values are keyed after trimming; a value found in several records collects all their
			// numbers in load order.
			List<Integer> recnos = fieldMap.get(value.trim());
			if ( recnos == null ){
				recnos = new ArrayList<Integer>();
			}
			recnos.add(recno);
			fieldMap.put(value.trim(), recnos);
			mIndex.put(fn, fieldMap);
		} else {
			// Fields registered with a "*" prefix are indexed by each comma-separated value
			HashMap<String, List<Integer>> multiMap = mIndex.get("*" + fn);
			if ( multiMap != null ){
				// "A, B" files the record under both "A" and "B"; a part repeated in one value
				// adds the record number twice.
				String[] parts = value.split(",");
				for ( int k = 0; k < parts.length; k++ ){
					String part = parts[k].trim();
					List<Integer> recnos = multiMap.get(part);
					if ( recnos == null ){
						recnos = new ArrayList<Integer>();
					}
					recnos.add(recno);
					multiMap.put(part, recnos);					
				}
				mIndex.put("*" + fn, multiMap);
			}
		}
	}
	
	private int getInteger(byte[] b, int idx) {
		   int dwResult = 0;

		   if (b.length >= idx + 4) {
		      // Little-endian: bytes 10 00 00 00 give 16. If fewer than four bytes remain, the
		      // result is 0.
		      for (int i = 3; i >= 0; i--) {
		         int j = b[idx + i] & 0xff;
		         dwResult = (dwResult << 8)| j;
		      }
		   }
		   return dwResult;
	}
	
	private int getShort(byte[] b, int idx) {
		   int dwResult = 0;

		   if (b.length >= idx + 2) {
		      for (int i = 1; i >= 0; i--) {
		         int j = b[i+idx] & 0xff;
		         dwResult = (dwResult << 8)| j;
		      }
		   }
		   return dwResult;
	}
	
	/**
	 * Checks the plain index first and then the "*" one. Returns a new list, which is empty when
	 * the field is not indexed or the value is absent.
	 */
	public List<Integer> getRecords(String fn, String v) {
		List<Integer> result = new ArrayList<Integer>();
		HashMap<String, List<Integer>> map = mIndex.get(fn);
		if ( map == null ){
			map = mIndex.get("*" + fn);
		}
		
		if ( map != null ){
			List<Integer> recnos = map.get(v.trim());
			if ( recnos != null ){
				result.addAll(recnos);
			}
		}
		
		return result;
	}
	
	public String getFieldValue(Integer recno, String fn) {
		// Matches field names ignoring case, unlike the index lookups, and returns null for an
		// unknown field.
		for ( int i = 0; i < mFieldList.size(); i++ ){
			if ( mFieldList.get(i).get("field name").equalsIgnoreCase(fn) ){
				return mRecords.get(recno).get(i);
			}
		}
		return null;
	}
	
	/**
	 * Insertion sort on the field value as text. Each key goes after the last earlier key not
	 * greater than it, so equal keys keep their input order. "10" sorts before "9". An unknown
	 * field gives null keys, and compareTo throws NullPointerException once two records are
	 * compared.
	 */
	public List<Integer> sortRecordset(List<Integer> reclist, String fn){
		List<Integer> result = new ArrayList<Integer>();
		List<String> sortValue = new ArrayList<String>();
		
		for ( int i = 0; i < reclist.size(); i++ ){
			Integer recno = reclist.get(i);
			String key = this.getFieldValue(recno, fn);
			if ( i != 0 ){
				boolean bFound = false;
				for ( int j = i-1; j >= 0; j-- ){
					if ( sortValue.get(j).compareTo(key) <= 0 ){
						sortValue.add(j+1,key);
						result.add(j+1, recno);
						bFound = true;
						break;
					}
				}
				if ( !bFound ){
					sortValue.add(0,key);
					result.add(0, recno);
				} 
			} else {
				result.add(recno);
				sortValue.add(key);
			}
		}
		return result;
	}
}
