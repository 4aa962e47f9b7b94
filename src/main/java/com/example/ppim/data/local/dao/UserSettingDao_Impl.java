/*
 * Stores and reads one settings row per owner in the `user_settings` table through Room. The
 * constructor builds one insertion adapter and two reusable statements, and every DAO call shares
 * them. Each write runs on Room's coroutine executor inside its own transaction, and `getSetting`
 * returns a Flow that re-queries whenever the table changes. Booleans are written as 1 or 0 and
 * read back as true for any nonzero value. In the patch path, a null argument binds SQL NULL so
 * that COALESCE keeps the column's current value.
 */
package com.example.ppim.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.ppim.data.local.entity.UserSettingEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class UserSettingDao_Impl implements UserSettingDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<UserSettingEntity> insertionAdapterOfUserSettingEntity;

  private final SharedSQLiteStatement preparedStmtOfPatchSetting;

  private final SharedSQLiteStatement preparedStmtOfDeleteSetting;

  public UserSettingDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfUserSettingEntity = new EntityInsertionAdapter<UserSettingEntity>(db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes an insert that hits a unique constraint replace the clashing row
        // instead of failing, so calling insertSetting again acts as an upsert.
        return "INSERT OR REPLACE INTO `user_settings` (`ownerId`,`findMeMethod`,`allowGroupInviteFromFriends`,`allowMultiDeviceOnline`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final UserSettingEntity entity) {
        statement.bindLong(1, entity.getOwnerId());
        statement.bindLong(2, entity.getFindMeMethod());
        statement.bindLong(3, entity.getAllowGroupInviteFromFriends());
        // SQLite has no boolean type, so true is stored as 1 and false as 0; getSetting reverses
        // this mapping when it reads the row.
        final int _tmp = entity.getAllowMultiDeviceOnline() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
    // Each COALESCE keeps the current value when its parameter is NULL; for example,
    // patchSetting(7, 2, null, null) changes only findMeMethod for owner 7 and leaves the two
    // allow flags as they are.
    this.preparedStmtOfPatchSetting = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE user_settings SET\n"
                + "        findMeMethod = COALESCE(?, findMeMethod),\n"
                + "        allowGroupInviteFromFriends = COALESCE(?, allowGroupInviteFromFriends),\n"
                + "        allowMultiDeviceOnline = COALESCE(?, allowMultiDeviceOnline)\n"
                + "        WHERE ownerId = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteSetting = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_settings WHERE ownerId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertSetting(final UserSettingEntity setting, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable on its transaction executor; the explicit begin
    // and end calls then wrap the insert in a transaction.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfUserSettingEntity.insert(setting);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object patchSetting(final int ownerId, final Integer findMeMethod,
      final Integer allowGroupInviteFromFriends, final Boolean allowMultiDeviceOnline,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The shared statement is compiled only once, but only one caller can use it at a time, so
        // it must be released in the outer finally even when the update throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfPatchSetting.acquire();
        int _argIndex = 1;
        if (findMeMethod == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, findMeMethod);
        }
        _argIndex = 2;
        if (allowGroupInviteFromFriends == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, allowGroupInviteFromFriends);
        }
        _argIndex = 3;
        // Keeps all three states: null stays null, so the column is left unchanged, while true and
        // false become 1 and 0.
        final Integer _tmp;
        if (allowMultiDeviceOnline == null) {
          _tmp = null;
        } else {
          _tmp = allowMultiDeviceOnline ? 1 : 0;
        }
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, ownerId);
        try {
          db.beginTransaction();
          try {
            // Returns the number of rows changed, which is 0 when no row has this ownerId; a patch
            // never creates a missing row.
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfPatchSetting.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSetting(final int ownerId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteSetting.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ownerId);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is thrown away, so deleting an owner that has no row succeeds
            // quietly.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteSetting.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<UserSettingEntity> getSetting(final int ownerId) {
    final String _sql = "SELECT * FROM user_settings WHERE ownerId = ?";
    // The argument is bound once, outside the callable, so every re-run of the flow queries the
    // same ownerId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    // The flow runs outside a transaction and re-runs on any invalidation of `user_settings`,
    // including changes to other owners' rows, so it can emit the same value more than once.
    return CoroutinesRoom.createFlow(db, false, new String[] {"user_settings"}, new Callable<UserSettingEntity>() {
      @Override
      public UserSettingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfFindMeMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "findMeMethod");
          final int _cursorIndexOfAllowGroupInviteFromFriends = CursorUtil.getColumnIndexOrThrow(_cursor, "allowGroupInviteFromFriends");
          final int _cursorIndexOfAllowMultiDeviceOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "allowMultiDeviceOnline");
          final UserSettingEntity _result;
          // Only the first matching row is mapped; when no row matches, the flow emits null.
          if (_cursor.moveToFirst()) {
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpFindMeMethod;
            _tmpFindMeMethod = _cursor.getInt(_cursorIndexOfFindMeMethod);
            final int _tmpAllowGroupInviteFromFriends;
            _tmpAllowGroupInviteFromFriends = _cursor.getInt(_cursorIndexOfAllowGroupInviteFromFriends);
            final boolean _tmpAllowMultiDeviceOnline;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAllowMultiDeviceOnline);
            // Any nonzero stored value counts as true, matching the 1 or 0 written by the adapter
            // and the patch.
            _tmpAllowMultiDeviceOnline = _tmp != 0;
            _result = new UserSettingEntity(_tmpOwnerId,_tmpFindMeMethod,_tmpAllowGroupInviteFromFriends,_tmpAllowMultiDeviceOnline);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow can call the callable many times, so the pooled query is only returned once the
      // callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because every column maps directly to an int or boolean and no type
   * converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
