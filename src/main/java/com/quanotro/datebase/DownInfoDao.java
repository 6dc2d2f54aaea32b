/*
 * Room DAO for DownInfo rows. It inserts with replace, updates the state column by url, deletes
 * all rows or those matching a url or local path, and selects by local path or url. Lookups return
 * lists. Since url is unique, at most one row matches a url, while a local path may match several.
 */
package com.quanotro.datebase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.quanotro.bean.DownInfo;

import java.util.List;

@Dao
public interface DownInfoDao {
    /**
     * A row whose id or url clashes with a stored row replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(DownInfo... downinfo);

    /**
     * An unknown url updates nothing, and no error is raised.
     */
    @Query("Update DownInfo SET downloadState = :downloadState WHERE url=:url")
    public void update(String url, Integer downloadState);

    @Query("DELETE FROM DownInfo")
    public void deleteAll();

    @Query("DELETE FROM DownInfo WHERE url=:url")
    public void deleteByUrl(String url);

    @Query("DELETE FROM DownInfo WHERE localPath=:localpath")
    public void deleteByLocalpath(String localpath);

    @Query("SELECT * FROM DownInfo WHERE localPath=:localpath")
    public List<DownInfo> getByLocalpath(String localpath);

    @Query("SELECT * FROM DownInfo WHERE url=:url")
    public List<DownInfo> getByUrl(String url);
}
