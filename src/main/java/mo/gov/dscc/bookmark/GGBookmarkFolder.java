/*
 * Holds a bookmark folder's id, name, ordering and timestamps as plain fields with getters and
 * setters, and returns the name as its string form.
 */
package mo.gov.dscc.bookmark;

public class GGBookmarkFolder {

    String                 name;
    long                   folderId, updateDate, createDate, seq;

    public long getCreateDate() {
        return createDate;
    }

    /**
     * Returns the same field as getFolderId.
     */
    public long getFolderid() {
        return folderId;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    public long getSeq() {
        return seq;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Gives null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }
}
