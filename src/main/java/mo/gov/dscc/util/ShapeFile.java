/*
 * Loads an ESRI shapefile on a background thread started by the constructor, reading it from the
 * app cache directory when a file of that name exists and from the assets otherwise. The loader
 * checks the header, keeps the bounding box, and turns each point, polyline or polygon record into
 * a Polyline appended to m_ObjList. Every vertex is also filed under a 100-unit grid cell in
 * m_Idx, which getLinesAtGroupX searches. bReady becomes true only after the whole file is parsed,
 * so callers should check it before reading the lists or extents.
 */
package mo.gov.dscc.util;

import android.content.Context;

import com.esri.core.geometry.Polyline;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShapeFile {
	/**
	 * These are the shape type codes stored in the header and in each record; the loader accepts a
	 * file only when its header type is kShapeTypePoint, kShapeTypePolyline or kShapeTypePolygon.
	 */
	public static final int kShapeTypeNull = 0;
	public static final int kShapeTypeUnknown = -1;
	// Two dimension only
	public static final int kShapeTypePoint = 1;
	public static final int kShapeTypePolyline = 3;
	public static final int kShapeTypePolygon = 5;
	public static final int kShapeTypeMulti = 8;
	// 2-d with z and m
	public static final int kShapeTypePointZ = 11;
	public static final int kShapeTypePolylineZ = 13;
	public static final int kShapeTypePolygonZ = 15;
	public static final int kShapeTypeMultiZ = 18;
	public static final int kShapeTypePointM = 21;
	public static final int kShapeTypePolylineM = 23;
	public static final int kShapeTypePolygonM = 25;
	public static final int kShapeTypeMultiM = 28;
	public static final int kShapeTypeMultiPatch = 31;
	
	
	private Context mContext = null;
	private String shapeFileName = "";
	public double extentLeft = 0, extentTop = 0, extentRight = 0, extentBottom = 0;

	/**
	 * Volatile so that a thread polling it sees the loader thread's write; it stays false when the
	 * header is rejected or the load stops early.
	 */
	public volatile boolean bReady = false;
	public long fileLength = 0, m_nVersion = 0, recordCount = 0, m_nWidth = 0, shapefileType = 0;
	public List<Polyline> m_ObjList = new ArrayList<Polyline>();
	/**
	 * Maps a grid-cell key such as "123x-1" to m_ObjList indices; a polyline is listed once per
	 * vertex, so one index can repeat within a cell.
	 */
	public HashMap<String, List<Integer>> m_Idx = new HashMap<String,List<Integer>>();
		
	public ShapeFile(Context context, String name) {
		mContext = context;
		shapeFileName = name;
		(new Thread(new loadShapeFile())).start();
	}

	/**
	 * Reads four bytes least significant first: bytes E8 03 00 00 give 1000. Returns 0 for arrays
	 * shorter than four bytes.
	 */
	private int convertToLittleEndianInteger(byte abytes[]) {
		int dwResult = 0;
		if (abytes.length < 4)
			return dwResult;
		for (int i = 3; i >= 0; i--) {
			int value = abytes[i] & 0xff;
			dwResult = ((dwResult << 8) | value);
		}
		return dwResult;
	}

	private int convertToLittleEndianLong(int val) {
		int dwResult = 0;
		for (int i = 0; i < 4; i++) {
			int value = val & 0xff;
			dwResult = ((dwResult << 8) | value);
			val >>= 8;
		}
		return dwResult;
	}

	private int byteToInt(byte abytes[]) {
		int dwResult = 0;
		if (abytes.length < 4)
			return dwResult;
		for (int i = 0; i < 4; i++) {
			int value = abytes[i] & 0xff;
			dwResult = ((dwResult << 8) | value);
		}
		return dwResult;
	}

	/**
	 * Assembles a little-endian IEEE 754 double, with byte i filling bits 8i to 8i+7.
	 */
	private double byteToDouble(byte abytes[]) {
		long dwResult = 0;
		if (abytes.length >= 8) {
			for (int i = 0; i < 8; i++) {
				dwResult |= (abytes[i] & 0xFFL) << (8 * i);
			}
		}
		return Double.longBitsToDouble(dwResult);
	}
	
	/**
	 * The key is the floored 100-unit cell of each coordinate: x 12345.6 and y -50 give "123x-1",
	 * since floor(-0.5) is -1. The put is needed to store a newly created list.
	 */
	private void insertX(double x, double y, int idx) {
		List<Integer> v;
		String s = Math.round(Math.floor(x/100)) + "x" + Math.round(Math.floor(y/100));
		v = m_Idx.get(s);
		if (v==null) v = new ArrayList<Integer>();
		v.add(idx);
		m_Idx.put(s, v);
	}
	
	/**
	 * Collects lines from the 3x3 block of cells around the point: (250, 250) falls in cell 2x2,
	 * so cells 1 to 3 on each axis, coordinates 100 up to 400, are searched. A line with several
	 * vertices there is added once per vertex.
	 */
	public List<Polyline> getLinesAtGroupX(double x, double y) {
		List<Polyline> lines = new ArrayList<Polyline>();
		int ox = (int)Math.round(Math.floor(x/100));
		int oy = (int)Math.round(Math.floor(y/100));
		for (int i=-1; i<2; i++) {
			for (int j=-1; j<2; j++) {
				String s = (ox+j) + "x" + (oy+i);
				List<Integer> v = m_Idx.get(s);
				if (v==null) continue;
				for (int k=0; k<v.size(); k++) lines.add(m_ObjList.get(v.get(k)));
			}
		}
		return lines;
	}

	private class loadShapeFile implements Runnable {

		private InputStream is = null;

		public void run() {
			try {
				// Load shapefile from cache first, if not from asset

				File cDir = mContext.getCacheDir();
				File cFile = new File(cDir.getPath() + "/" + shapeFileName);

				if (cFile.exists()) {
					is = new FileInputStream(cFile);
				} else {
					is = mContext.getAssets().open(shapeFileName);
				}

				// nTotalContentLength starts at the 100-byte header size and tracks the byte
				// offset at which the records read so far end.
				int nTotalContentLength = 100, nShapefileType = 0;

				byte abytes4bytes[] = new byte[4];
				byte abytes8bytes[] = new byte[8];

				// Get Magic number
				is.read(abytes4bytes);

				if (byteToInt(abytes4bytes) != 9994)
					return; // Magic Number must be 0x270A (9994 in dec)

				is.skip(20); // Skip 20 bytes

				// Get File length ....
				is.read(abytes4bytes);
				// The header counts length in 16-bit words, so the value is doubled to bytes for
				// comparison with nTotalContentLength.
				fileLength = byteToInt(abytes4bytes) * 2;

				// Get Version number, must be 1000 only
				is.read(abytes4bytes);
				// The version and shape type are little-endian, unlike the big-endian magic number
				// and length.
				m_nVersion = convertToLittleEndianInteger(abytes4bytes);
				if (m_nVersion != 1000)
					return;

				// Get shapefileType ......
				is.read(abytes4bytes);
				shapefileType = nShapefileType = convertToLittleEndianInteger(abytes4bytes);
				
				if (nShapefileType != ShapeFile.kShapeTypePoint &&
					nShapefileType != ShapeFile.kShapeTypePolyline &&
					nShapefileType != ShapeFile.kShapeTypePolygon) {
					Log.v("DSCC", "Shapetype " + nShapefileType + " not yet supported!");
					return; //this type is not supported yet. Do nothing just return
				}

				// Get extend ........
				is.read(abytes8bytes);
				extentLeft = byteToDouble(abytes8bytes);
				is.read(abytes8bytes);
				extentBottom = byteToDouble(abytes8bytes);
				is.read(abytes8bytes);
				extentRight = byteToDouble(abytes8bytes);
				is.read(abytes8bytes);
				extentTop = byteToDouble(abytes8bytes);
				
				is.skip(32); // Skip min and max Z and M value

				
				// Start parsing the records
				while (true) {
					
					// Running past the declared length returns with bReady still false; only the
					// exact match checked below ends the loop normally.
					if (nTotalContentLength > fileLength) {
						return;
					}
					
					// Get record number, the number base is 1
					is.read(abytes4bytes);
					convertToLittleEndianInteger(abytes4bytes);
					recordCount = byteToInt(abytes4bytes);
					
					// Get content length
					is.read(abytes4bytes);
					// Content length is in 16-bit words and excludes the 8-byte record header: a
					// point record of 10 words advances the offset by 28 bytes.
					nTotalContentLength += byteToInt(abytes4bytes) * 2 + 8;
					
					// Get shape type
					is.read(abytes4bytes);
					int shapeType = convertToLittleEndianInteger(abytes4bytes);
					
					// Get shape info
					switch (shapeType) {
						case kShapeTypePoint:
							parsePoint(is);
							break;
						case kShapeTypePolyline:
						case kShapeTypePolygon:
							parsePolyline(is);
							break;
					}
						
					if (nTotalContentLength == fileLength) {
						break;
					}
				}

				Log.v("DSCC", "shape object=" + m_ObjList.size());

				bReady = true;
			} catch (Exception e) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

		}
	}
	
	/**
	 * Reads X then Y and stores the point as a one-vertex path, so points share m_ObjList with
	 * lines.
	 */
	private void parsePoint(InputStream is) {

		byte chara8[] = new byte[8];

		try {
			// Get east
			is.read(chara8);
			double nEast = byteToDouble(chara8);

			// Get North
			is.read(chara8);
			double nNorth = byteToDouble(chara8);

			Polyline p = new Polyline();
			p.startPath(nEast, nNorth);
			// The current list size is the index the new object receives on the next line.
			insertX(nEast, nNorth, m_ObjList.size());
			m_ObjList.add(p);
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the record body after its shape type: a 32-byte box, the part count, the point count,
	 * the part index array, then X,Y pairs. Part starts are skipped, so a multi-part record
	 * becomes one continuous path.
	 */
	private void parsePolyline(InputStream is) {

		byte chara4[] = new byte[4];
		byte chara8[] = new byte[8];

		try {
			Polyline p = new Polyline();

			// Skip box
			is.skip(32);

			// Get number of parts
			is.read(chara4);
			int nNumParts = convertToLittleEndianInteger(chara4);

			// Get number of points
			is.read(chara4);
			int nNumPoints = convertToLittleEndianInteger(chara4);
			
			// skip Parts
			is.skip(nNumParts * 4);
			
			// Now loop on the the points
			for (int i = 0; i < nNumPoints; i++) {

				// Get east
				is.read(chara8);
				double east = byteToDouble(chara8);

				// Get north
				is.read(chara8);
				double north = byteToDouble(chara8);
				
				insertX(east, north, m_ObjList.size());

				if (i == 0) {
					p.startPath(east, north);
				} else {
					p.lineTo(east, north);
				}
			}

			m_ObjList.add(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
