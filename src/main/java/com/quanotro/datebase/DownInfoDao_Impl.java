/*
 * Implements the DownInfo DAO over a Room database. The constructor prepares one insertion adapter
 * and four reusable shared statements. Each write acquires its statement, binds arguments by
 * position inside a transaction, executes and commits. The transaction is ended and the statement
 * released in finally. Each read binds one argument into a pooled query, maps every cursor row
 * into a new DownInfo, then closes the cursor and returns the query to the pool.
 */
package com.quanotro.datebase;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.quanotro.bean.DownInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class DownInfoDao_Impl implements DownInfoDao {
  private final RoomDatabase __db;

  // This adapter binds a DownInfo into the INSERT OR REPLACE statement and is reused for every
  // insert.
  private final EntityInsertionAdapter __insertionAdapterOfDownInfo;

  // Shared statements are compiled once and handed out by acquire. release lets the next call
  // reuse the same statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUrl;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByLocalpath;

  public DownInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownInfo = new EntityInsertionAdapter<DownInfo>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind positions 1 to 4 in bind.
        return "INSERT OR REPLACE INTO `DownInfo`(`id`,`url`,`localPath`,`downloadState`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownInfo value) {
        // A null id binds NULL, so the AUTOINCREMENT key assigns the next id. A set id targets
        // that row and replaces it.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getLocalPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLocalPath());
        }
        // Null fields bind SQL NULL rather than failing; no column is declared NOT NULL.
        if (value.getDownloadState() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getDownloadState());
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update DownInfo SET downloadState = ? WHERE url=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DownInfo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DownInfo WHERE url=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLocalpath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DownInfo WHERE localPath=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(DownInfo... downinfo) {
    // One transaction covers every entity passed. If one insert throws, setTransactionSuccessful
    // is skipped and the whole batch rolls back. An empty array commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownInfo.insert(downinfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(String url, Integer downloadState) {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it is returned even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    __db.beginTransaction();
    try {
      // Placeholders follow SQL order: the state binds to position 1 and the url to position 2,
      // the reverse of the parameter order.
      int _argIndex = 1;
      if (downloadState == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, downloadState);
      }
      _argIndex = 2;
      // A null url binds NULL. Since url=NULL is never true in SQL, no row is updated; the delete
      // methods behave the same for null arguments.
      if (url == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, url);
      }
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the update back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // All rows are removed, but with AUTOINCREMENT SQLite keeps the last id, so new rows do not
      // restart from 1.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByUrl(String url) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUrl.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // With null, no row matches and nothing is deleted.
      if (url == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, url);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUrl.release(_stmt);
    }
  }

  @Override
  public void deleteByLocalpath(String localpath) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLocalpath.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // With null, no row matches. A non-null path deletes every row that has it.
      if (localpath == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, localpath);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByLocalpath.release(_stmt);
    }
  }

  @Override
  public List<DownInfo> getByLocalpath(String localpath) {
    final String _sql = "SELECT * FROM DownInfo WHERE localPath=?";
    // The query comes from a pool keyed by argument count, here 1, and must be released in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (localpath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localpath);
    }
    // The read runs outside any transaction.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so table column order doesn't matter. A missing column throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfDownloadState = _cursor.getColumnIndexOrThrow("downloadState");
      // Capacity comes from the row count. No rows gives an empty list, never null.
      final List<DownInfo> _result = new ArrayList<DownInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownInfo _item;
        _item = new DownInfo();
        final Long _tmpId;
        // The isNull checks keep SQL NULL as a null Long or Integer instead of a number from
        // getLong or getInt.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpUrl;
        // getString already yields null for NULL, so no check is needed.
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        _item.setLocalPath(_tmpLocalPath);
        final Integer _tmpDownloadState;
        if (_cursor.isNull(_cursorIndexOfDownloadState)) {
          _tmpDownloadState = null;
        } else {
          _tmpDownloadState = _cursor.getInt(_cursorIndexOfDownloadState);
        }
        _item.setDownloadState(_tmpDownloadState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownInfo> getByUrl(String url) {
    final String _sql = "SELECT * FROM DownInfo WHERE url=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfDownloadState = _cursor.getColumnIndexOrThrow("downloadState");
      // Because of the unique url index, this list holds zero or one element.
      final List<DownInfo> _result = new ArrayList<DownInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownInfo _item;
        _item = new DownInfo();
        final Long _tmpId;
        // A NULL id stays null on the item instead of becoming a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        _item.setLocalPath(_tmpLocalPath);
        final Integer _tmpDownloadState;
        if (_cursor.isNull(_cursorIndexOfDownloadState)) {
          _tmpDownloadState = null;
        } else {
          _tmpDownloadState = _cursor.getInt(_cursorIndexOfDownloadState);
        }
        _item.setDownloadState(_tmpDownloadState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
