/*
 * Inserts Record rows through a prepared Room insertion adapter, running each insert in its own
 * transaction.
 */
package dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.taptap.payment.track.database.model.Record;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDaoImpl implements RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Record> __insertionAdapterOfRecord;

  public RecordDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next rowid. OR
        // ABORT makes an insert with an existing id fail.
        return "INSERT OR ABORT INTO `Record` (`id`,`time`,`data`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final Record entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTime());
        // Null data is bound as SQL NULL rather than as an empty blob.
        if (entity.getData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getData());
        }
      }
    };
  }

  @Override
  public void insert(final Record record) {
    // Fails fast when called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran, so a failed insert is rolled
      // back.
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every column binds directly.
    return Collections.emptyList();
  }
}
