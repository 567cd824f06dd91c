/*
 * Plain data holder for one tile row as GGTileStore reads and writes it. It has no logic of its
 * own.
 */
package mo.gov.dscc.model;

public class GGTile
{
	long downloaded;
	
	long lastAccessed;
	
	long fileSize;
	
	/**
	 * Stays null when GGTileStore.getTile is called with withImage false.
	 */
	byte[] image;
	
	String tileKey;
	
	public long getDownloaded() {
		return downloaded;
	}

	public long getFileSize() {
		return fileSize;
	}

	public byte[] getImage() {
		return image;
	}
	
	public long getLastAccessed() {
		return lastAccessed;
	}
	
	public String getTileKey() {
		return tileKey;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
	
	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
	
	public void setTileKey(String tileKey) {
		this.tileKey = tileKey;
	}


}
