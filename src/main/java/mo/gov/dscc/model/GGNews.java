/*
 * Models one news entry: a string id, localized title and contents, and several timestamps in
 * epoch milliseconds. create reads a single JSON object from a Gson JsonReader. It maps the known
 * keys onto the fields, parses the two date keys as ISO 8601 in the configured timezone, and skips
 * every other key. createDate, localId, readDate and updateDate are never filled by create; only
 * their setters change them. getHtml wraps the contents in a minimal UTF-8 HTML page.
 */
package mo.gov.dscc.model;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;

import mo.gov.dscc.Config;
import mo.gov.dscc.util.DateUtil;

public class GGNews {
    /**
     * Each long date holds epoch milliseconds; 0 means unset, or a date string that could not be
     * parsed.
     */
    long createDate;
    GGString contents;
    long expiryDate;
    long localId;
    String newsId;
    long publishDate;
    long readDate;
    GGString title;
    long updateDate;

    public GGNews() {
        // Starting with empty GGString instances lets create assign language fields directly
        // without null checks.
        this.contents = new GGString();
        this.title = new GGString();
    }

    public static GGNews create(JsonReader jr) throws IOException {
        GGNews ret;
        // A null reader gives a null result rather than an exception.
        if (jr != null) {
            ret = new GGNews();
            // The reader must be positioned at the start of an object; otherwise Gson throws
            // IllegalStateException here.
            jr.beginObject();

            while(jr.hasNext()) {
                String key = jr.nextName();
                // Keys must match exactly, including case. If a key appears twice, the later value
                // overwrites the earlier one.
                if (key.equals("newsId")) {
                    ret.newsId = jr.nextString();
                } else if (key.equals("titleTc")) {
                    ret.title.valueTc = jr.nextString();
                } else if (key.equals("titleSc")) {
                    ret.title.valueSc = jr.nextString();
                } else if (key.equals("titleEn")) {
                    ret.title.valueEn = jr.nextString();
                } else if (key.equals("titlePt")) {
                    ret.title.valuePt = jr.nextString();
                } else if (key.equals("contentsTc")) {
                    ret.contents.valueTc = jr.nextString();
                } else if (key.equals("contentsSc")) {
                    ret.contents.valueSc = jr.nextString();
                } else if (key.equals("contentsEn")) {
                    ret.contents.valueEn = jr.nextString();
                } else if (key.equals("contentsPt")) {
                    ret.contents.valuePt = jr.nextString();
                } else if (key.equals("publishDate")) {
                    Date date = DateUtil.parseIso8601(jr.nextString(), Config.getTimezone());
                    // A date that cannot be parsed becomes 0 instead of failing the whole record.
                    ret.publishDate = date == null ? 0L : date.getTime();
                } else if (key.equals("expiryDate")) {
                    Date date = DateUtil.parseIso8601(jr.nextString(), Config.getTimezone());
                    ret.expiryDate = date == null ? 0L : date.getTime();
                } else {
                    // skipValue consumes the entire value, nested objects and arrays included, so
                    // the next nextName call stays aligned.
                    jr.skipValue();
                }
            }

            // Consumes the closing brace, leaving the reader ready for whatever follows, such as
            // the next element of an enclosing array.
            jr.endObject();
        } else {
            ret = null;
        }

        return ret;
    }

    public GGString getContents() {
        return this.contents;
    }

    public long getCreateDate() {
        return this.createDate;
    }

    public long getExpiryDate() {
        return this.expiryDate;
    }

    public String getHtml() {
        StringBuilder buf = new StringBuilder();
        buf.append("<!DOCTYPE html>");
        buf.append("<html>");
        buf.append("<head>");
        buf.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>");
        buf.append("</head>");
        buf.append("<body>");
        // The contents string is inserted without escaping, so any markup in it is rendered as
        // HTML.
        buf.append(this.contents == null ? "" : this.contents.getValue());
        buf.append("</body>");
        buf.append("</html>");
        return buf.toString();
    }

    public long getLocalId() {
        return this.localId;
    }

    public String getNewsId() {
        return this.newsId;
    }

    public long getPublishDate() {
        return this.publishDate;
    }

    public long getReadDate() {
        return this.readDate;
    }

    public GGString getTitle() {
        return this.title;
    }

    public long getUpdateDate() {
        return this.updateDate;
    }

    public void setContents(GGString contents) {
        this.contents = contents;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public void setPublishDate(long publishDate) {
        this.publishDate = publishDate;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public void setTitle(GGString title) {
        this.title = title;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
