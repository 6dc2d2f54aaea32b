/*
 * Holds one download task as a Room entity: the url, the local path and the state code are
 * columns, while the fields marked @Ignore carry per-task data only in memory. The state is stored
 * as an Integer code and turned back into its enum by scanning the enum's values. Identity is the
 * url alone, matching the unique index on that column.
 */
package com.quanotro.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import com.quanotro.service.HttpConfig;

/**
 * One download task. Only id, url, localPath and downloadState are stored (table DownInfo); the
 * other fields live for the task in memory.
 */
@Entity(indices = {@Index(value = "url", unique = true)})
public class DownInfo {
    // Boxed, so it is null until Room inserts the row and assigns the generated key.
    @PrimaryKey(autoGenerate = true)
    private Long id;
    // Unique in the table, so inserting a second row with the same url conflicts.
    private String url;
    private String localPath;
    /**
     * The code of a {@link DownloadState}.
     */
    private Integer downloadState;

    // Not a column; set for the task while it runs.
    @Ignore
    private String md5;
    @Ignore
    private String[] md5s;
    @Ignore
    private long sectionLength;
    @Ignore
    private long fileLength;
    @Ignore
    private int errorCode;
    @Ignore
    private String errorMsg;
    // Not a column; carried with the task as given.
    @Ignore
    private Object mParam;
    @Ignore
    private HttpConfig mHttpConfig;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * The state whose code is stored, or null for none.
     */
    public DownloadState getState() {
        // A linear scan over the enum; a null or unknown stored code matches nothing and gives
        // null.
        for (DownloadState state : DownloadState.values()) {
            if (state.getState().equals(downloadState)) {
                return state;
            }
        }
        return null;
    }

    public void setState(DownloadState state) {
        // A null state throws a NullPointerException here instead of clearing the code.
        this.downloadState = state.getState();
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String[] getMd5s() {
        return md5s;
    }

    public void setMd5s(String[] md5s) {
        this.md5s = md5s;
    }

    public long getSectionLength() {
        return sectionLength;
    }

    public void setSectionLength(long sectionLength) {
        this.sectionLength = sectionLength;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getmParam() {
        return mParam;
    }

    public void setmParam(Object mParam) {
        this.mParam = mParam;
    }

    public HttpConfig getmHttpConfig() {
        return mHttpConfig;
    }

    public void setmHttpConfig(HttpConfig mHttpConfig) {
        this.mHttpConfig = mHttpConfig;
    }

    /**
     * The url is unique, so two records with the same url are the same task.
     */
    @Override
    public boolean equals(Object o) {
        // Only the url is compared, so a stored record and a fresh one for the same url are equal
        // whatever their ids.
        if (this == o) return true;
        if (!(o instanceof DownInfo)) return false;
        String other = ((DownInfo) o).url;
        return url == null ? other == null : url.equals(other);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: records with a null url are all equal and hash to 0.
        return url == null ? 0 : url.hashCode();
    }
}
