/*
 * Maps LogEntry objects to and from rows of the log_entries table through Room. Writes go through
 * three entity adapters and one shared soft-delete statement, all built once in the constructor,
 * and each write runs in its own transaction on Room's coroutine executor. Reads build a fixed
 * SELECT, find each column by name, and copy every row into a new LogEntry, either once per call
 * or as a Flow that reruns when the table changes. Soft delete only sets isDeleted and stamps
 * modifiedAt, so the two full-list reads and the unsynced-entries read skip flagged rows, while
 * the sync read and the server-id lookup still return them.
 */
package net.welvito.cloudhundeschisstracker.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements LogDao on one RoomDatabase; it holds no row data of its own, so every result comes
 * fresh from SQLite on each call or Flow emission.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDao_Impl implements LogDao {
  // The database shared by every adapter, statement and query here; transactions and query
  // execution all go through it.
  private final RoomDatabase db;

  // Holds the INSERT OR REPLACE statement and its binding; it is built once and reused by every
  // insert call.
  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  // Holds the delete-by-id statement; only the entity's id is bound, so the other fields of the
  // passed entry have no effect on which row goes.
  private final EntityDeletionOrUpdateAdapter<LogEntry> __deletionAdapterOfLogEntry;

  // Holds the full-row UPDATE statement, whose WHERE clause matches on the entry's id.
  private final EntityDeletionOrUpdateAdapter<LogEntry> __updateAdapterOfLogEntry;

  // Shared soft-delete statement; callers must acquire it, bind both arguments, and release it
  // afterwards so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfSoftDelete;

  // Builds the four statement holders up front so later calls only bind values and execute; each
  // holder keeps its SQL text together with its own binding code.
  public LogDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 21 placeholders follow the column list in order, and bind below must use the same
        // positions. nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, so
        // an entry with id 0 is inserted without a concrete key; a nonzero id is written as given,
        // and OR REPLACE swaps out any existing row that conflicts with it on a unique key.
        return "INSERT OR REPLACE INTO `log_entries` (`id`,`timestamp`,`latitude`,`longitude`,`eventType`,`consistency`,`poopSize`,`poopColor`,`peeColor`,`peeTime`,`photoPath`,`address`,`comment`,`dogId`,`medAmount`,`medType`,`foodAmount`,`foodType`,`serverId`,`modifiedAt`,`isDeleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LogEntry entity) {
        // Position 1 feeds nullif, so binding 0 here is what produces NULL in the id slot; for
        // example, id 0 inserts as NULL while id 7 is written as 7.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestamp());
        statement.bindDouble(3, entity.getLatitude());
        statement.bindDouble(4, entity.getLongitude());
        // Every text column is bound with bindString in the same order as the column list;
        // reordering a line here without also reordering the SQL would store values under the
        // wrong columns.
        statement.bindString(5, entity.getEventType());
        statement.bindString(6, entity.getConsistency());
        statement.bindString(7, entity.getPoopSize());
        statement.bindString(8, entity.getPoopColor());
        statement.bindString(9, entity.getPeeColor());
        statement.bindString(10, entity.getPeeTime());
        statement.bindString(11, entity.getPhotoPath());
        statement.bindString(12, entity.getAddress());
        statement.bindString(13, entity.getComment());
        statement.bindLong(14, entity.getDogId());
        statement.bindString(15, entity.getMedAmount());
        statement.bindString(16, entity.getMedType());
        statement.bindString(17, entity.getFoodAmount());
        statement.bindString(18, entity.getFoodType());
        statement.bindString(19, entity.getServerId());
        statement.bindLong(20, entity.getModifiedAt());
        // The boolean is stored as an integer, 1 for true and 0 for false, which is what the
        // isDeleted = 0 filters in the read queries compare against.
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(21, _tmp);
      }
    };
    this.__deletionAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Removes the row physically; unlike softDelete, it leaves no flagged row behind for
        // getAllEntriesForSync to pick up.
        return "DELETE FROM `log_entries` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LogEntry entity) {
        // Only position 1 exists in this statement, so the entry is matched by id alone.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column, id included, from the entry and matches the row by the entry's own id
        // through the 22nd placeholder. If no row has that id, no row changes.
        return "UPDATE OR ABORT `log_entries` SET `id` = ?,`timestamp` = ?,`latitude` = ?,`longitude` = ?,`eventType` = ?,`consistency` = ?,`poopSize` = ?,`poopColor` = ?,`peeColor` = ?,`peeTime` = ?,`photoPath` = ?,`address` = ?,`comment` = ?,`dogId` = ?,`medAmount` = ?,`medType` = ?,`foodAmount` = ?,`foodType` = ?,`serverId` = ?,`modifiedAt` = ?,`isDeleted` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LogEntry entity) {
        // The first 21 bindings mirror the insert binding column for column; position 1 writes the
        // id back onto itself.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestamp());
        statement.bindDouble(3, entity.getLatitude());
        statement.bindDouble(4, entity.getLongitude());
        statement.bindString(5, entity.getEventType());
        statement.bindString(6, entity.getConsistency());
        statement.bindString(7, entity.getPoopSize());
        statement.bindString(8, entity.getPoopColor());
        statement.bindString(9, entity.getPeeColor());
        statement.bindString(10, entity.getPeeTime());
        statement.bindString(11, entity.getPhotoPath());
        statement.bindString(12, entity.getAddress());
        statement.bindString(13, entity.getComment());
        statement.bindLong(14, entity.getDogId());
        statement.bindString(15, entity.getMedAmount());
        statement.bindString(16, entity.getMedType());
        statement.bindString(17, entity.getFoodAmount());
        statement.bindString(18, entity.getFoodType());
        statement.bindString(19, entity.getServerId());
        statement.bindLong(20, entity.getModifiedAt());
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(21, _tmp);
        // Position 22 is the WHERE id, taken from the same entity, so the row whose id equals
        // entity.getId() is the one overwritten.
        statement.bindLong(22, entity.getId());
      }
    };
    this.__preparedStmtOfSoftDelete = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps the row but marks it deleted and records the change time; modifiedAt is
        // placeholder 1 and id is placeholder 2, an order softDelete must match when it binds.
        final String _query = "UPDATE log_entries SET isDeleted = 1, modifiedAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the row is written. The true flag asks Room to run the callable as a write on
  // its transaction executor, and Unit is returned because the call yields no value.
  @Override
  public Object insert(final LogEntry entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Wraps the single insert in an explicit transaction, so a failure inside leaves no
        // partial write.
        db.beginTransaction();
        try {
          // Runs the OR REPLACE insert built in the constructor with this entry's values.
          __insertionAdapterOfLogEntry.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs whether or not the insert succeeded; because setTransactionSuccessful is reached
          // only after a successful insert, an exception makes this call roll the transaction
          // back.
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the row with the entry's id is removed; an id that matches no row changes
  // nothing and raises no error.
  @Override
  public Object delete(final LogEntry entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle binds the entry's id and runs the DELETE; the count of affected rows is not
          // passed back to the caller.
          __deletionAdapterOfLogEntry.handle(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the full-row update finishes. It needs an entry whose id already exists, since
  // an unknown id updates zero rows and the caller is not told.
  @Override
  public Object update(final LogEntry entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Overwrites all 21 columns of the matching row, so any field left at a default in the
          // entry replaces the stored value.
          __updateAdapterOfLogEntry.handle(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Hides a row without removing it by setting isDeleted to 1 and modifiedAt to the given value.
  // The row remains visible to getAllEntriesForSync and getByServerId, but the other three reads
  // drop it.
  @Override
  public Object softDelete(final long id, final long modifiedAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement; it must be handed back in the outer finally, or
        // later soft deletes could not reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSoftDelete.acquire();
        int _argIndex = 1;
        // modifiedAt goes to index 1 and id to index 2, matching the SQL's order; swapping them
        // would flag the row whose id equals the timestamp. For example, softDelete(5, 1000) sets
        // modifiedAt to 1000 on the row with id 5.
        _stmt.bindLong(_argIndex, modifiedAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // The outer try guarantees the statement is released even if the transaction or the update
        // throws.
        try {
          // The transaction starts after binding, so only the UPDATE runs inside it; a failure
          // before setTransactionSuccessful rolls it back when endTransaction runs.
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Returning the statement here, after the transaction has ended, frees it for the next
          // caller.
          __preparedStmtOfSoftDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full list of non-deleted entries and emits again whenever
  // log_entries changes. Each emission is a new list of new LogEntry objects.
  @Override
  public Flow<List<LogEntry>> getAllEntries() {
    // Rows flagged by softDelete are left out, and the newest timestamp comes first; timestamps
    // 100, 300 and 200 come back as 300, 200, 100.
    final String _sql = "SELECT * FROM log_entries WHERE isDeleted = 0 ORDER BY timestamp DESC";
    // The query has no placeholders, so it is acquired with zero arguments and reused on every
    // rerun of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array names what to observe; a write to log_entries triggers a rerun, while writes
    // to other tables do not. The false flag means the query itself is not wrapped in a
    // transaction.
    return CoroutinesRoom.createFlow(db, false, new String[] {"log_entries"}, new Callable<List<LogEntry>>() {
      @Override
      @NonNull
      public List<LogEntry> call() throws Exception {
        // Runs the query on each emission; the cursor is closed in the finally below, but the
        // statement stays alive for later reruns.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name rather than position, so the order of columns in SELECT
          // * does not matter; a column missing from the result makes this throw instead of
          // reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfConsistency = CursorUtil.getColumnIndexOrThrow(_cursor, "consistency");
          final int _cursorIndexOfPoopSize = CursorUtil.getColumnIndexOrThrow(_cursor, "poopSize");
          final int _cursorIndexOfPoopColor = CursorUtil.getColumnIndexOrThrow(_cursor, "poopColor");
          final int _cursorIndexOfPeeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "peeColor");
          final int _cursorIndexOfPeeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "peeTime");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfDogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dogId");
          final int _cursorIndexOfMedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "medAmount");
          final int _cursorIndexOfMedType = CursorUtil.getColumnIndexOrThrow(_cursor, "medType");
          final int _cursorIndexOfFoodAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodAmount");
          final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          // Sized to the cursor's row count, so an empty table yields an empty list rather than
          // null.
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          // Each pass reads one row into a new LogEntry; a cursor with no rows skips the loop
          // entirely.
          while (_cursor.moveToNext()) {
            final LogEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpConsistency;
            _tmpConsistency = _cursor.getString(_cursorIndexOfConsistency);
            final String _tmpPoopSize;
            _tmpPoopSize = _cursor.getString(_cursorIndexOfPoopSize);
            final String _tmpPoopColor;
            _tmpPoopColor = _cursor.getString(_cursorIndexOfPoopColor);
            final String _tmpPeeColor;
            _tmpPeeColor = _cursor.getString(_cursorIndexOfPeeColor);
            final String _tmpPeeTime;
            _tmpPeeTime = _cursor.getString(_cursorIndexOfPeeTime);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            final long _tmpDogId;
            _tmpDogId = _cursor.getLong(_cursorIndexOfDogId);
            final String _tmpMedAmount;
            _tmpMedAmount = _cursor.getString(_cursorIndexOfMedAmount);
            final String _tmpMedType;
            _tmpMedType = _cursor.getString(_cursorIndexOfMedType);
            final String _tmpFoodAmount;
            _tmpFoodAmount = _cursor.getString(_cursorIndexOfFoodAmount);
            final String _tmpFoodType;
            _tmpFoodType = _cursor.getString(_cursorIndexOfFoodType);
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpIsDeleted;
            final int _tmp;
            // isDeleted comes back as an integer and is turned into a boolean by testing for
            // nonzero, the inverse of the 1 or 0 written by the adapters.
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            // Arguments are passed by position, so their order must match LogEntry's constructor
            // exactly; swapping two fields of the same type, such as two strings, would compile
            // and silently mix them up.
            _item = new LogEntry(_tmpId,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpEventType,_tmpConsistency,_tmpPoopSize,_tmpPoopColor,_tmpPeeColor,_tmpPeeTime,_tmpPhotoPath,_tmpAddress,_tmpComment,_tmpDogId,_tmpMedAmount,_tmpMedType,_tmpFoodAmount,_tmpFoodType,_tmpServerId,_tmpModifiedAt,_tmpIsDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor here only ends this emission's read; the statement itself is
          // released later by finalize.
          _cursor.close();
        }
      }

      // The statement is released when this callable is garbage collected rather than after a
      // query, because the Flow may rerun the same statement many times while it is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot form of getAllEntries with the same filter and order; it suspends and returns a
  // single list, with no updates after later writes.
  @Override
  public Object getAllEntriesOnce(final Continuation<? super List<LogEntry>> $completion) {
    final String _sql = "SELECT * FROM log_entries WHERE isDeleted = 0 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Creates a cancellation signal that is handed to CoroutinesRoom.execute together with the
    // query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read that is not wrapped in a transaction.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<LogEntry>>() {
      @Override
      @NonNull
      public List<LogEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfConsistency = CursorUtil.getColumnIndexOrThrow(_cursor, "consistency");
          final int _cursorIndexOfPoopSize = CursorUtil.getColumnIndexOrThrow(_cursor, "poopSize");
          final int _cursorIndexOfPoopColor = CursorUtil.getColumnIndexOrThrow(_cursor, "poopColor");
          final int _cursorIndexOfPeeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "peeColor");
          final int _cursorIndexOfPeeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "peeTime");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfDogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dogId");
          final int _cursorIndexOfMedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "medAmount");
          final int _cursorIndexOfMedType = CursorUtil.getColumnIndexOrThrow(_cursor, "medType");
          final int _cursorIndexOfFoodAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodAmount");
          final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpConsistency;
            _tmpConsistency = _cursor.getString(_cursorIndexOfConsistency);
            final String _tmpPoopSize;
            _tmpPoopSize = _cursor.getString(_cursorIndexOfPoopSize);
            final String _tmpPoopColor;
            _tmpPoopColor = _cursor.getString(_cursorIndexOfPoopColor);
            final String _tmpPeeColor;
            _tmpPeeColor = _cursor.getString(_cursorIndexOfPeeColor);
            final String _tmpPeeTime;
            _tmpPeeTime = _cursor.getString(_cursorIndexOfPeeTime);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            final long _tmpDogId;
            _tmpDogId = _cursor.getLong(_cursorIndexOfDogId);
            final String _tmpMedAmount;
            _tmpMedAmount = _cursor.getString(_cursorIndexOfMedAmount);
            final String _tmpMedType;
            _tmpMedType = _cursor.getString(_cursorIndexOfMedType);
            final String _tmpFoodAmount;
            _tmpFoodAmount = _cursor.getString(_cursorIndexOfFoodAmount);
            final String _tmpFoodType;
            _tmpFoodType = _cursor.getString(_cursorIndexOfFoodType);
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            _item = new LogEntry(_tmpId,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpEventType,_tmpConsistency,_tmpPoopSize,_tmpPoopColor,_tmpPeeColor,_tmpPeeTime,_tmpPhotoPath,_tmpAddress,_tmpComment,_tmpDogId,_tmpMedAmount,_tmpMedType,_tmpFoodAmount,_tmpFoodType,_tmpServerId,_tmpModifiedAt,_tmpIsDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, unlike in getAllEntries, because this statement
          // is never run again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row, soft-deleted ones included, newest first, so a sync step can see rows that
  // were flagged through softDelete as well as live ones.
  @Override
  public Object getAllEntriesForSync(final Continuation<? super List<LogEntry>> $completion) {
    // This is the only list query with no isDeleted filter; rows flagged by softDelete appear here
    // with isDeleted mapped to true.
    final String _sql = "SELECT * FROM log_entries ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<LogEntry>>() {
      @Override
      @NonNull
      public List<LogEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfConsistency = CursorUtil.getColumnIndexOrThrow(_cursor, "consistency");
          final int _cursorIndexOfPoopSize = CursorUtil.getColumnIndexOrThrow(_cursor, "poopSize");
          final int _cursorIndexOfPoopColor = CursorUtil.getColumnIndexOrThrow(_cursor, "poopColor");
          final int _cursorIndexOfPeeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "peeColor");
          final int _cursorIndexOfPeeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "peeTime");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfDogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dogId");
          final int _cursorIndexOfMedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "medAmount");
          final int _cursorIndexOfMedType = CursorUtil.getColumnIndexOrThrow(_cursor, "medType");
          final int _cursorIndexOfFoodAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodAmount");
          final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpConsistency;
            _tmpConsistency = _cursor.getString(_cursorIndexOfConsistency);
            final String _tmpPoopSize;
            _tmpPoopSize = _cursor.getString(_cursorIndexOfPoopSize);
            final String _tmpPoopColor;
            _tmpPoopColor = _cursor.getString(_cursorIndexOfPoopColor);
            final String _tmpPeeColor;
            _tmpPeeColor = _cursor.getString(_cursorIndexOfPeeColor);
            final String _tmpPeeTime;
            _tmpPeeTime = _cursor.getString(_cursorIndexOfPeeTime);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            final long _tmpDogId;
            _tmpDogId = _cursor.getLong(_cursorIndexOfDogId);
            final String _tmpMedAmount;
            _tmpMedAmount = _cursor.getString(_cursorIndexOfMedAmount);
            final String _tmpMedType;
            _tmpMedType = _cursor.getString(_cursorIndexOfMedType);
            final String _tmpFoodAmount;
            _tmpFoodAmount = _cursor.getString(_cursorIndexOfFoodAmount);
            final String _tmpFoodType;
            _tmpFoodType = _cursor.getString(_cursorIndexOfFoodType);
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            _item = new LogEntry(_tmpId,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpEventType,_tmpConsistency,_tmpPoopSize,_tmpPoopColor,_tmpPeeColor,_tmpPeeTime,_tmpPhotoPath,_tmpAddress,_tmpComment,_tmpDogId,_tmpMedAmount,_tmpMedType,_tmpFoodAmount,_tmpFoodType,_tmpServerId,_tmpModifiedAt,_tmpIsDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in the same finally that closes the cursor, so the statement is freed whether
          // the mapping succeeds or throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one row by its serverId and returns it, or null when none matches. No isDeleted
  // filter is applied, so a soft-deleted row is still found.
  @Override
  public Object getByServerId(final String serverId,
      final Continuation<? super LogEntry> $completion) {
    // LIMIT 1 keeps at most one row; if several rows share a serverId, which one is returned is
    // not fixed, since the query has no ORDER BY.
    final String _sql = "SELECT * FROM log_entries WHERE serverId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The serverId goes in as a bound parameter at index 1 rather than being joined into the SQL
    // text.
    _statement.bindString(_argIndex, serverId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<LogEntry>() {
      @Override
      @Nullable
      public LogEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfConsistency = CursorUtil.getColumnIndexOrThrow(_cursor, "consistency");
          final int _cursorIndexOfPoopSize = CursorUtil.getColumnIndexOrThrow(_cursor, "poopSize");
          final int _cursorIndexOfPoopColor = CursorUtil.getColumnIndexOrThrow(_cursor, "poopColor");
          final int _cursorIndexOfPeeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "peeColor");
          final int _cursorIndexOfPeeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "peeTime");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfDogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dogId");
          final int _cursorIndexOfMedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "medAmount");
          final int _cursorIndexOfMedType = CursorUtil.getColumnIndexOrThrow(_cursor, "medType");
          final int _cursorIndexOfFoodAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodAmount");
          final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final LogEntry _result;
          // moveToFirst is false when no row matched, which sends control to the null branch
          // instead of reading from an empty cursor.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpConsistency;
            _tmpConsistency = _cursor.getString(_cursorIndexOfConsistency);
            final String _tmpPoopSize;
            _tmpPoopSize = _cursor.getString(_cursorIndexOfPoopSize);
            final String _tmpPoopColor;
            _tmpPoopColor = _cursor.getString(_cursorIndexOfPoopColor);
            final String _tmpPeeColor;
            _tmpPeeColor = _cursor.getString(_cursorIndexOfPeeColor);
            final String _tmpPeeTime;
            _tmpPeeTime = _cursor.getString(_cursorIndexOfPeeTime);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            final long _tmpDogId;
            _tmpDogId = _cursor.getLong(_cursorIndexOfDogId);
            final String _tmpMedAmount;
            _tmpMedAmount = _cursor.getString(_cursorIndexOfMedAmount);
            final String _tmpMedType;
            _tmpMedType = _cursor.getString(_cursorIndexOfMedType);
            final String _tmpFoodAmount;
            _tmpFoodAmount = _cursor.getString(_cursorIndexOfFoodAmount);
            final String _tmpFoodType;
            _tmpFoodType = _cursor.getString(_cursorIndexOfFoodType);
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            _result = new LogEntry(_tmpId,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpEventType,_tmpConsistency,_tmpPoopSize,_tmpPoopColor,_tmpPeeColor,_tmpPeeTime,_tmpPhotoPath,_tmpAddress,_tmpComment,_tmpDogId,_tmpMedAmount,_tmpMedType,_tmpFoodAmount,_tmpFoodType,_tmpServerId,_tmpModifiedAt,_tmpIsDeleted);
          } else {
            // A missing serverId gives null rather than an exception, so callers must handle a
            // null result.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the live rows whose serverId column equals the literal in the query, skipping
  // soft-deleted ones. The query has no ORDER BY, so callers cannot count on any row order.
  @Override
  public Object getEntriesWithoutServerId(final Continuation<? super List<LogEntry>> $completion) {
    // Both conditions must hold, so a row with the matching serverId that has been soft-deleted is
    // left out; a NULL serverId would not match, because an SQL equality test against NULL is
    // never true.
    final String _sql = "SELECT * FROM log_entries WHERE serverId = '' AND isDeleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<LogEntry>>() {
      @Override
      @NonNull
      public List<LogEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfConsistency = CursorUtil.getColumnIndexOrThrow(_cursor, "consistency");
          final int _cursorIndexOfPoopSize = CursorUtil.getColumnIndexOrThrow(_cursor, "poopSize");
          final int _cursorIndexOfPoopColor = CursorUtil.getColumnIndexOrThrow(_cursor, "poopColor");
          final int _cursorIndexOfPeeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "peeColor");
          final int _cursorIndexOfPeeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "peeTime");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfDogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dogId");
          final int _cursorIndexOfMedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "medAmount");
          final int _cursorIndexOfMedType = CursorUtil.getColumnIndexOrThrow(_cursor, "medType");
          final int _cursorIndexOfFoodAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodAmount");
          final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpConsistency;
            _tmpConsistency = _cursor.getString(_cursorIndexOfConsistency);
            final String _tmpPoopSize;
            _tmpPoopSize = _cursor.getString(_cursorIndexOfPoopSize);
            final String _tmpPoopColor;
            _tmpPoopColor = _cursor.getString(_cursorIndexOfPoopColor);
            final String _tmpPeeColor;
            _tmpPeeColor = _cursor.getString(_cursorIndexOfPeeColor);
            final String _tmpPeeTime;
            _tmpPeeTime = _cursor.getString(_cursorIndexOfPeeTime);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            final long _tmpDogId;
            _tmpDogId = _cursor.getLong(_cursorIndexOfDogId);
            final String _tmpMedAmount;
            _tmpMedAmount = _cursor.getString(_cursorIndexOfMedAmount);
            final String _tmpMedType;
            _tmpMedType = _cursor.getString(_cursorIndexOfMedType);
            final String _tmpFoodAmount;
            _tmpFoodAmount = _cursor.getString(_cursorIndexOfFoodAmount);
            final String _tmpFoodType;
            _tmpFoodType = _cursor.getString(_cursorIndexOfFoodType);
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final long _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            _item = new LogEntry(_tmpId,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpEventType,_tmpConsistency,_tmpPoopSize,_tmpPoopColor,_tmpPeeColor,_tmpPeeTime,_tmpPhotoPath,_tmpAddress,_tmpComment,_tmpDogId,_tmpMedAmount,_tmpMedType,_tmpFoodAmount,_tmpFoodType,_tmpServerId,_tmpModifiedAt,_tmpIsDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a long, double, String or the
  // integer-encoded boolean, so no type converter classes are needed for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
