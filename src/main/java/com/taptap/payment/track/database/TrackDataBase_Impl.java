/*
 * Implements the Room database whose one entity table is Record, and hands out the DAO for it.
 * createOpenHelper wraps an anonymous RoomOpenHelper.Delegate in the configured SQLite open
 * helper. On the first open the delegate creates the tables. On later opens Room compares the
 * stored identity hash and calls onValidateSchema. onOpen then keeps the live database and starts
 * the invalidation tracker built by createInvalidationTracker. getRecordDao builds a single
 * RecordDaoImpl bound to this database on first use and returns that same instance on every later
 * call.
 */
package com.taptap.payment.track.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import dao.RecordDao;
import dao.RecordDaoImpl;

public final class TrackDataBase_Impl extends TrackDataBase {
  /**
   * Volatile so that the double-checked locking in getRecordDao never lets another thread see a
   * half-built DAO through the unlocked first read.
   */
  private volatile RecordDao _recordDao;

  // Builds the open helper for schema version 1 with its creation, migration and validation steps.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the Delegate is the schema version. The two hash strings passed after the
    // delegate are what RoomOpenHelper compares against the hash stored in room_master_table when
    // it opens an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Creates all tables.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row. time is required, while
        // data may hold NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `data` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash, and INSERT OR REPLACE keeps that one row current. The
        // value must equal the first hash handed to RoomOpenHelper, or later opens treat the
        // schema as changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '564e31b47e32b1b454af5ffca8760e75')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped here. room_master_table stays, and the callbacks are
        // told afterwards so they see the already emptied database.
        _db.execSQL("DROP TABLE IF EXISTS `Record`");
        if (TrackDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (TrackDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Keeps the opened database and notifies the registered callbacks.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before the callbacks run, so
        // that both can already use the open database.
        TrackDataBase_Impl.this.mDatabase = _db;
        TrackDataBase_Impl.this.internalInitInvalidationTracker(_db);
        if (TrackDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Runs after any migration. This schema declares no FTS tables, so the call only clears
        // triggers of that kind if the file has some.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks that the existing Record table matches the expected schema.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(3);
        // The Column arguments are name, SQL type, not-null flag, primary key position, default
        // value and created-from. id is key column 1, and the 0 for time and data means they are
        // not part of the key.
        _columnsRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsRecord.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecord = new TableInfo("Record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        // Reads the live table definition from the file. equals then compares columns, foreign
        // keys and indices against the expected ones.
        final TableInfo _existingRecord = TableInfo.read(_db, "Record");
        if (! _infoRecord.equals(_existingRecord)) {
          // A false result makes RoomOpenHelper refuse the database and report this Expected/Found
          // text.
          return new RoomOpenHelper.ValidationResult(false, "Record(com.taptap.payment.track.database.model.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "564e31b47e32b1b454af5ffca8760e75", "7b127c27397c33aadf52f92842138574");
    // A null configuration.name gives an in-memory database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Record is the only table whose changes are tracked. There are no FTS shadow tables and no
    // views, so both maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Record");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks that a converter instance is supplied for every class RecordDaoImpl lists as
    // required.
    _typeConvertersMap.put(RecordDao.class, RecordDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so version changes rely on manual migrations or on
    // destructive fallback.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public RecordDao getRecordDao() {
    // Fast path without taking the lock once the DAO exists.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock, so that two threads which both saw null still create only
        // one instance.
        if(_recordDao == null) {
          _recordDao = new RecordDaoImpl(this);
        }
        return _recordDao;
      }
    }
  }
}
