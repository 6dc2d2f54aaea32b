/*
 * Room database at schema version 4 holding the DownInfo table, reached through one lazily built
 * instance shared by the process.
 */
package com.quanotro.datebase;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.quanotro.bean.DownInfo;

@Database(entities = {DownInfo.class}, version = 4)
public abstract class AppDatebase extends RoomDatabase {
    public static AppDatebase datebase = null;

    public abstract DownInfoDao downInfoDao();

    // The first caller's context builds the database file SunmiDown.db, and later calls return
    // that instance and ignore their context. Main-thread queries are allowed. A version change
    // with no migration drops and recreates the tables, so stored rows are lost.
    public static AppDatebase getInstance(Context context) {
        synchronized (AppDatebase.class) {
            if (null == datebase) {
                datebase = Room.databaseBuilder(context
                        , AppDatebase.class, "SunmiDown.db")
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration()
                        .build();
            }
        }
        return datebase;
    }
}
