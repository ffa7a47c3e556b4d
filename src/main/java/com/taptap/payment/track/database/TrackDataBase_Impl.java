package com.taptap.payment.track.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.RecordDao;
import dao.RecordDaoImpl;
import n3.o_2;
import n3.w_2;
import t3.j_2;
import t3.k_2;

public final class TrackDataBase_Impl extends TrackDataBase {
  /**
   * Volatile so that a thread taking the unlocked path in getRecordDao sees a fully built
   * instance.
   */
  private volatile RecordDao _recordDao;

  // Builds the open helper for schema version 1 with its creation, migration and validation steps.
  @Override
  protected k_2 h(n3.f_2 configuration) {
    final w_2 _openCallback = new w_2(configuration, new w_2.b_2(1) {
      // Creates all tables.
      @Override
      public void a(j_2 _db) {
        _db.u("CREATE TABLE IF NOT EXISTS `Record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `data` BLOB)");
        _db.u("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored in row 42 must equal the first hash string passed after this callback
        // object; when the schema changes, both strings change together.
        _db.u("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '564e31b47e32b1b454af5ffca8760e75')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void b(j_2 _db) {
        _db.u("DROP TABLE IF EXISTS `Record`");
        // The callback list may be null, and then nothing is notified.
        if (TrackDataBase_Impl.this.h != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.h.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created.
      @Override
      public void c(j_2 _db) {
        if (TrackDataBase_Impl.this.h != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.h.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      // Keeps the opened database and notifies the registered callbacks.
      @Override
      public void d(j_2 _db) {
        // The field is assigned before the callbacks run, so they can reach the opened database
        // through it.
        TrackDataBase_Impl.this.a = _db;
        TrackDataBase_Impl.this.v(_db);
        if (TrackDataBase_Impl.this.h != null) {
          for (int _i = 0, _size = TrackDataBase_Impl.this.h.size(); _i < _size; _i++) {
            TrackDataBase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(j_2 _db) {
      }

      @Override
      public void f(j_2 _db) {
        q3.b_2.a(_db);
      }

      // Checks that the existing Record table matches the expected schema.
      @Override
      public w_2.c_2 g(j_2 _db) {
        final HashMap<String, q3.e_2.a_2> _columnsRecord = new HashMap<String, q3.e_2.a_2>(3);
        // These three entries must mirror the CREATE TABLE statement above: id and time NOT NULL,
        // data nullable. Changing one side without the other makes the comparison below fail.
        _columnsRecord.put("id", new q3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsRecord.put("time", new q3.e_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsRecord.put("data", new q3.e_2.a_2("data", "BLOB", false, 0, null, 1));
        final HashSet<q3.e_2.c_2> _foreignKeysRecord = new HashSet<q3.e_2.c_2>(0);
        final HashSet<q3.e_2.e_3> _indicesRecord = new HashSet<q3.e_2.e_3>(0);
        final q3.e_2 _infoRecord = new q3.e_2("Record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final q3.e_2 _existingRecord = q3.e_2.a(_db, "Record");
        // On a mismatch the result is false, with both the expected and the found layout in the
        // message. On a match it is true with no message.
        if (! _infoRecord.equals(_existingRecord)) {
          return new w_2.c_2(false, "Record(com.taptap.payment.track.database.model.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
        return new w_2.c_2(true, null);
      }
    }, "564e31b47e32b1b454af5ffca8760e75", "7b127c27397c33aadf52f92842138574");
    final k_2.b_2 _sqliteConfig = k_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final k_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Record is the only table listed, and no shadow tables or views are mapped.
    return new o_2(this, _shadowTablesMap, _viewTables, "Record");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RecordDao.class, RecordDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<Object>> o() {
    final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<p3.a_2> j(
      Map<Class<Object>, Object> autoMigrationSpecs) {
    // No automatic migrations are declared, so this list is always empty.
    final List<p3.a_2> _autoMigrations = Arrays.asList(new p3.a_2[0]);
    return _autoMigrations;
  }

  @Override
  public RecordDao getRecordDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads that both pass the first check still create
        // only one RecordDaoImpl.
        if(_recordDao == null) {
          _recordDao = new RecordDaoImpl(this);
        }
        return _recordDao;
      }
    }
  }
}
