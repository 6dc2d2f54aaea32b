/*
 * Concrete database class that builds the SQLite open helper for the DownInfo schema, creates the
 * invalidation tracker, clears data and hands out the DAO. createOpenHelper wires a delegate that
 * creates, drops and validates tables and checks schema hashes against room_master_table. onOpen
 * stores the database and starts invalidation tracking before any registered callbacks run.
 * downInfoDao lazily builds one DownInfoDao_Impl bound to this database.
 */
package com.quanotro.datebase;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatebase_Impl extends AppDatebase {
  // volatile lets the unlocked read in downInfoDao see an instance fully built by another thread.
  private volatile DownInfoDao _downInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 must equal the @Database version. The two hashes at the end are compared on open
    // with the one stored in room_master_table to tell whether the file matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DownInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `url` TEXT, `localPath` TEXT, `downloadState` INTEGER)");
        // The unique url index makes the REPLACE insert swap out the old row. Example: inserting a
        // second DownInfo with url "a" deletes the first row with "a".
        _db.execSQL("CREATE UNIQUE INDEX `index_DownInfo_url` ON `DownInfo` (`url`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the current schema hash, which the next open reads back.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1c5c1845d96b6344c38f58efe291103a\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only DownInfo is dropped. room_master_table stays and is overwritten by createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `DownInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before tracker setup and callbacks because both may use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // In each Column, false means not-null isn't required. The last number is the primary-key
        // position: 1 for id, 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsDownInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsDownInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsDownInfo.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownInfo.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0));
        _columnsDownInfo.put("downloadState", new TableInfo.Column("downloadState", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownInfo = new HashSet<TableInfo.Index>(1);
        _indicesDownInfo.add(new TableInfo.Index("index_DownInfo_url", true, Arrays.asList("url")));
        final TableInfo _infoDownInfo = new TableInfo("DownInfo", _columnsDownInfo, _foreignKeysDownInfo, _indicesDownInfo);
        final TableInfo _existingDownInfo = TableInfo.read(_db, "DownInfo");
        // The table read from disk must match these columns, index and foreign keys exactly.
        // Otherwise opening fails, and the message shows both shapes.
        if (! _infoDownInfo.equals(_existingDownInfo)) {
          throw new IllegalStateException("Migration didn't properly handle DownInfo(com.quanotro.bean.DownInfo).\n"
                  + " Expected:\n" + _infoDownInfo + "\n"
                  + " Found:\n" + _existingDownInfo);
        }
      }
    }, "1c5c1845d96b6344c38f58efe291103a", "10bc8df1f3e336eb31aad33aafda8052");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are told of changes to the DownInfo table only.
    return new InvalidationTracker(this, "DownInfo");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DownInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint sits in finally, so the log is flushed even when the delete fails. VACUUM
      // runs only outside a transaction because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DownInfoDao downInfoDao() {
    // This is double-checked locking. The fast path skips the lock, and the recheck under the lock
    // stops two threads from creating two DAOs.
    if (_downInfoDao != null) {
      return _downInfoDao;
    } else {
      synchronized(this) {
        if(_downInfoDao == null) {
          _downInfoDao = new DownInfoDao_Impl(this);
        }
        return _downInfoDao;
      }
    }
  }
}
