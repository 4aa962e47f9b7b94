/*
 * Stores group invites in the group_invites table and reads them back, with every query and write
 * scoped by an ownerId. Writes use one insertion adapter or three reusable prepared statements.
 * Each write runs inside an explicit transaction, dispatched through CoroutinesRoom.execute. Reads
 * either build a Flow that re-runs its query whenever group_invites changes, or run once with a
 * cancellation signal. replaceAll and mergeHttpSnapshot run no SQL of their own here; they run the
 * interface's default bodies inside RoomDatabaseKt.withTransaction. Every entity read maps the 24
 * columns back by name and keeps NULL apart from zero for nullable fields.
 */
package com.example.ppim.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.ppim.data.local.entity.GroupInviteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each method that touches rows takes an ownerId and filters on it, so rows of different owners
 * can share one table without mixing. Callers must pass the owner whose rows they mean to read or
 * change.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupInviteDao_Impl implements GroupInviteDao {
  // Database to which every adapter, shared statement, query and transaction in this class is
  // tied. The same instance is handed to each SharedSQLiteStatement and each CoroutinesRoom call,
  // so they all share its connections and its invalidation tracking.
  private final RoomDatabase __db;

  // Single adapter used by both upsert and upsertAll. It compiles the INSERT OR REPLACE once and
  // rebinds it for each entity, so both paths write a row in exactly the same way.
  private final EntityInsertionAdapter<GroupInviteEntity> __insertionAdapterOfGroupInviteEntity;

  // Reusable compiled DELETE for one invite of one owner. Acquire it before binding and release it
  // afterwards, because release is what returns the compiled statement for the next caller to
  // reuse.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Reusable DELETE that clears all invite rows of one owner; rows of other owners are untouched.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable conditional UPDATE of isIncoming. The status condition in its WHERE clause turns the
  // change into a no-op when the row no longer has the expected status.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIncomingIfStatus;

  // Builds the adapter and the three shared statements up front. Nothing is compiled against the
  // database yet; each statement's SQL is compiled when it is first acquired.
  public GroupInviteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Maps a GroupInviteEntity onto the 24 bind positions of the statement below. Each value's
    // position must match its column in the column list, so adding or reordering a column means
    // changing both places together.
    this.__insertionAdapterOfGroupInviteEntity = new EntityInsertionAdapter<GroupInviteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // If a row conflicts with an existing one on a unique constraint, SQLite's OR REPLACE
        // removes the old row and inserts this one. An upsert of a known invite therefore
        // overwrites every column rather than merging fields.
        return "INSERT OR REPLACE INTO `group_invites` (`id`,`ownerId`,`groupId`,`groupName`,`joinMethod`,`fromUserId`,`toUserId`,`message`,`status`,`createdAt`,`inviterId`,`inviterNickname`,`inviterAvatarKey`,`inviteeId`,`inviteeNickname`,`inviteeAvatarKey`,`operateAs`,`canOperate`,`allowedActions`,`myRoleInGroup`,`joinApproval`,`isIncoming`,`applicantNickname`,`applicantAvatarKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupInviteEntity entity) {
        // Non-null int fields bind directly with bindLong. SQLite stores them as INTEGER, so
        // widening int to long loses nothing.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getOwnerId());
        statement.bindLong(3, entity.getGroupId());
        // Nullable strings bind SQL NULL when absent, because bindString does not accept null. A
        // missing groupName is stored as NULL, not as an empty string.
        if (entity.getGroupName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getGroupName());
        }
        statement.bindLong(5, entity.getJoinMethod());
        statement.bindLong(6, entity.getFromUserId());
        statement.bindLong(7, entity.getToUserId());
        if (entity.getMessage() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getMessage());
        }
        statement.bindLong(9, entity.getStatus());
        // createdAt is a long and is stored at full width. The readers below read it back with
        // getLong for that reason.
        statement.bindLong(10, entity.getCreatedAt());
        // Nullable Integer ids are checked before unboxing, since passing a null Integer to
        // bindLong would throw a NullPointerException. Absent inviter and invitee ids are stored
        // as NULL.
        if (entity.getInviterId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getInviterId());
        }
        if (entity.getInviterNickname() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getInviterNickname());
        }
        if (entity.getInviterAvatarKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getInviterAvatarKey());
        }
        if (entity.getInviteeId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getInviteeId());
        }
        if (entity.getInviteeNickname() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getInviteeNickname());
        }
        if (entity.getInviteeAvatarKey() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInviteeAvatarKey());
        }
        if (entity.getOperateAs() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getOperateAs());
        }
        // Booleans are stored as 1 or 0. The queries below rely on this encoding when they filter
        // with canOperate = 1. For example, canOperate true binds 1, and that row is then counted
        // by getUnhandledCount.
        final int _tmp = entity.getCanOperate() ? 1 : 0;
        statement.bindLong(18, _tmp);
        if (entity.getAllowedActions() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAllowedActions());
        }
        if (entity.getMyRoleInGroup() == null) {
          statement.bindNull(20);
        } else {
          // Same null guard as for the ids: an unknown role stays NULL and reads back as null
          // rather than as 0.
          statement.bindLong(20, entity.getMyRoleInGroup());
        }
        if (entity.getJoinApproval() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getJoinApproval());
        }
        // isIncoming uses the same 1/0 encoding. getIncomingInvites filters on it and
        // updateIncomingIfStatus writes it with the same mapping.
        final int _tmp_1 = entity.isIncoming() ? 1 : 0;
        statement.bindLong(22, _tmp_1);
        if (entity.getApplicantNickname() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getApplicantNickname());
        }
        if (entity.getApplicantAvatarKey() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getApplicantAvatarKey());
        }
      }
    };
    // The ownerId condition limits the delete to the caller's own row. With id 5 and owner 7, a
    // row with id 5 that belongs to owner 8 stays in place.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_invites WHERE id = ? AND ownerId = ?";
        return _query;
      }
    };
    // Clears only the given owner's rows. When nothing matches, it deletes nothing and still
    // completes normally.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_invites WHERE ownerId = ?";
        return _query;
      }
    };
    // Placeholder order is isIncoming, id, ownerId, status. updateIncomingIfStatus binds its
    // arguments in exactly that order.
    this.__preparedStmtOfUpdateIncomingIfStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_invites SET isIncoming = ? WHERE id = ? AND ownerId = ? AND status = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one invite and suspends until the write is done. If insert throws,
  // setTransactionSuccessful is skipped, so endTransaction rolls the write back and the exception
  // reaches the caller's coroutine.
  @Override
  public Object upsert(final GroupInviteEntity invite, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction wraps the insert so that a failure leaves the table unchanged.
        // setTransactionSuccessful must come after the insert and before endTransaction; leaving
        // it out makes endTransaction roll back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupInviteEntity.insert(invite);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list in one transaction, so either every entity is stored or, if any insert
  // throws, none is. An empty list commits an empty transaction. Two entries with the same key
  // follow OR REPLACE, so the later one in the list wins.
  @Override
  public Object upsertAll(final List<GroupInviteEntity> invites,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds and executes its compiled statement once per element, in list order.
          __insertionAdapterOfGroupInviteEntity.insert(invites);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default replaceAll body, passing this instance as the DAO, inside
  // withTransaction. Calls that body makes on this DAO join the same transaction, so the whole
  // replacement commits or rolls back as one unit.
  @Override
  public Object replaceAll(final int ownerId, final List<GroupInviteEntity> invites,
      final Continuation<? super Unit> $completion) {
    // The lambda receives the continuation of the transaction block. That is why the default body
    // is called with __cont and not with $completion.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> GroupInviteDao.DefaultImpls.replaceAll(GroupInviteDao_Impl.this, ownerId, invites, __cont), $completion);
  }

  // Same delegation as replaceAll: all six arguments go unchanged to the interface's default
  // mergeHttpSnapshot, and withTransaction makes its steps commit or roll back together. What
  // replace and the two coverage values do is decided by that default body, not here.
  @Override
  public Object mergeHttpSnapshot(final int ownerId, final List<GroupInviteEntity> invites,
      final List<GroupInviteEntity> unchangedSince, final boolean replace,
      final int receivedCoveredFrom, final int sentCoveredFrom,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> GroupInviteDao.DefaultImpls.mergeHttpSnapshot(GroupInviteDao_Impl.this, ownerId, invites, unchangedSince, replace, receivedCoveredFrom, sentCoveredFrom, __cont), $completion);
  }

  // Removes the row matching both id and ownerId. A missing row is not an error, and the method
  // returns normally either way.
  @Override
  public Object deleteById(final int inviteId, final int ownerId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens. It stays held
        // by this call until it is released in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, inviteId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, ownerId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of deleted rows, but that count is dropped. A
            // delete that matched nothing looks the same to the caller as one that removed a row.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release runs even when the delete throws, returning the compiled statement so later
          // calls can reuse it.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Follows the same acquire, bind, transaction and release sequence as deleteById, with only
  // ownerId bound.
  @Override
  public Object deleteAll(final int ownerId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ownerId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Works as a compare-and-set on status: the flag is written only if the row's status still
  // equals expectedStatus. Example: id 5, owner 7, expectedStatus 0, incoming true. If the stored
  // status is 0, isIncoming becomes 1; if status is already 2, no row matches and nothing changes.
  @Override
  public Object updateIncomingIfStatus(final int id, final int ownerId, final int expectedStatus,
      final boolean incoming, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIncomingIfStatus.acquire();
        int _argIndex = 1;
        // incoming is encoded as 1 or 0 to match how the insertion adapter stores the column.
        final int _tmp = incoming ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, ownerId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, expectedStatus);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is dropped, so the caller cannot tell whether the status
            // guard matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateIncomingIfStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits how many of this owner's rows have canOperate = 1, and emits again after any write to
  // group_invites. Example: owner 7 has three rows and two are stored with canOperate true, so it
  // emits 2. A later upsert that sets one of them to false triggers a re-query that emits 1.
  @Override
  public Flow<Integer> getUnhandledCount(final int ownerId) {
    final String _sql = "SELECT COUNT(*) FROM group_invites WHERE ownerId = ? AND canOperate = 1";
    // The query object is acquired once and reused each time the callable re-runs. That is why it
    // is released in finalize rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    // The table list tells Room's invalidation tracking which writes should re-run this query.
    // Writes to other tables cause no new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_invites"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Runs each time the Flow re-evaluates; the cursor is closed in finally even if reading
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT yields one row in SQL, but the fallback keeps the result at 0 rather than null
          // if the cursor is empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query only when the garbage collector finalizes this callable, after
      // the Flow no longer holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits this owner's rows flagged isIncoming = 1, highest id first, and re-emits on any change
  // to group_invites. A row enters or leaves this list when upsert or updateIncomingIfStatus
  // changes its isIncoming value.
  @Override
  public Flow<List<GroupInviteEntity>> getIncomingInvites(final int ownerId) {
    final String _sql = "SELECT * FROM group_invites WHERE ownerId = ? AND isIncoming = 1 ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_invites"}, new Callable<List<GroupInviteEntity>>() {
      @Override
      @NonNull
      public List<GroupInviteEntity> call() throws Exception {
        // Passing false for the copy flag means the cursor is read directly rather than copied
        // into memory first. It stays open until the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, not once per row.
          // getColumnIndexOrThrow throws if a column is missing from the result, so a schema
          // without one of these columns fails at once instead of returning wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfJoinMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "joinMethod");
          final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUserId");
          final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "toUserId");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfInviterId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterId");
          final int _cursorIndexOfInviterNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterNickname");
          final int _cursorIndexOfInviterAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterAvatarKey");
          final int _cursorIndexOfInviteeId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeId");
          final int _cursorIndexOfInviteeNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeNickname");
          final int _cursorIndexOfInviteeAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeAvatarKey");
          final int _cursorIndexOfOperateAs = CursorUtil.getColumnIndexOrThrow(_cursor, "operateAs");
          final int _cursorIndexOfCanOperate = CursorUtil.getColumnIndexOrThrow(_cursor, "canOperate");
          final int _cursorIndexOfAllowedActions = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedActions");
          final int _cursorIndexOfMyRoleInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "myRoleInGroup");
          final int _cursorIndexOfJoinApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "joinApproval");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfApplicantNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantNickname");
          final int _cursorIndexOfApplicantAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantAvatarKey");
          // The list is presized from the cursor's row count. No matching rows gives an empty
          // list, never null.
          final List<GroupInviteEntity> _result = new ArrayList<GroupInviteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupInviteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final int _tmpJoinMethod;
            _tmpJoinMethod = _cursor.getInt(_cursorIndexOfJoinMethod);
            final int _tmpFromUserId;
            _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            final int _tmpToUserId;
            _tmpToUserId = _cursor.getInt(_cursorIndexOfToUserId);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            // createdAt is the only column read with getLong; reading it with getInt would cut off
            // values above Integer.MAX_VALUE.
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Integer _tmpInviterId;
            // Nullable integer columns are checked with isNull first, because getInt on a NULL
            // column yields 0. Without the check, an unset inviterId would come back as 0 and look
            // like a real id 0.
            if (_cursor.isNull(_cursorIndexOfInviterId)) {
              _tmpInviterId = null;
            } else {
              _tmpInviterId = _cursor.getInt(_cursorIndexOfInviterId);
            }
            final String _tmpInviterNickname;
            if (_cursor.isNull(_cursorIndexOfInviterNickname)) {
              _tmpInviterNickname = null;
            } else {
              _tmpInviterNickname = _cursor.getString(_cursorIndexOfInviterNickname);
            }
            final String _tmpInviterAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviterAvatarKey)) {
              _tmpInviterAvatarKey = null;
            } else {
              _tmpInviterAvatarKey = _cursor.getString(_cursorIndexOfInviterAvatarKey);
            }
            final Integer _tmpInviteeId;
            if (_cursor.isNull(_cursorIndexOfInviteeId)) {
              _tmpInviteeId = null;
            } else {
              _tmpInviteeId = _cursor.getInt(_cursorIndexOfInviteeId);
            }
            final String _tmpInviteeNickname;
            if (_cursor.isNull(_cursorIndexOfInviteeNickname)) {
              _tmpInviteeNickname = null;
            } else {
              _tmpInviteeNickname = _cursor.getString(_cursorIndexOfInviteeNickname);
            }
            final String _tmpInviteeAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviteeAvatarKey)) {
              _tmpInviteeAvatarKey = null;
            } else {
              _tmpInviteeAvatarKey = _cursor.getString(_cursorIndexOfInviteeAvatarKey);
            }
            final String _tmpOperateAs;
            if (_cursor.isNull(_cursorIndexOfOperateAs)) {
              _tmpOperateAs = null;
            } else {
              _tmpOperateAs = _cursor.getString(_cursorIndexOfOperateAs);
            }
            final boolean _tmpCanOperate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanOperate);
            // Any non-zero stored value reads as true and only 0 reads as false; the adapter
            // writes only 1 or 0.
            _tmpCanOperate = _tmp != 0;
            final String _tmpAllowedActions;
            if (_cursor.isNull(_cursorIndexOfAllowedActions)) {
              _tmpAllowedActions = null;
            } else {
              _tmpAllowedActions = _cursor.getString(_cursorIndexOfAllowedActions);
            }
            final Integer _tmpMyRoleInGroup;
            if (_cursor.isNull(_cursorIndexOfMyRoleInGroup)) {
              _tmpMyRoleInGroup = null;
            } else {
              _tmpMyRoleInGroup = _cursor.getInt(_cursorIndexOfMyRoleInGroup);
            }
            final Integer _tmpJoinApproval;
            if (_cursor.isNull(_cursorIndexOfJoinApproval)) {
              _tmpJoinApproval = null;
            } else {
              _tmpJoinApproval = _cursor.getInt(_cursorIndexOfJoinApproval);
            }
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            // isIncoming is decoded the same way, so a row inserted with true reads back as true.
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final String _tmpApplicantNickname;
            if (_cursor.isNull(_cursorIndexOfApplicantNickname)) {
              _tmpApplicantNickname = null;
            } else {
              _tmpApplicantNickname = _cursor.getString(_cursorIndexOfApplicantNickname);
            }
            final String _tmpApplicantAvatarKey;
            if (_cursor.isNull(_cursorIndexOfApplicantAvatarKey)) {
              _tmpApplicantAvatarKey = null;
            } else {
              _tmpApplicantAvatarKey = _cursor.getString(_cursorIndexOfApplicantAvatarKey);
            }
            // Constructor arguments follow the column order of the insert statement. Getting the
            // order wrong would silently swap values of the same type, such as fromUserId and
            // toUserId.
            _item = new GroupInviteEntity(_tmpId,_tmpOwnerId,_tmpGroupId,_tmpGroupName,_tmpJoinMethod,_tmpFromUserId,_tmpToUserId,_tmpMessage,_tmpStatus,_tmpCreatedAt,_tmpInviterId,_tmpInviterNickname,_tmpInviterAvatarKey,_tmpInviteeId,_tmpInviteeNickname,_tmpInviteeAvatarKey,_tmpOperateAs,_tmpCanOperate,_tmpAllowedActions,_tmpMyRoleInGroup,_tmpJoinApproval,_tmpIsIncoming,_tmpApplicantNickname,_tmpApplicantAvatarKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same late release as in getUnhandledCount: the query is reused across re-runs and returned
      // only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the rows this owner sent, because ownerId is bound twice: once for the owner scope and
  // once as fromUserId. For owner 7, a row with ownerId 7 and fromUserId 7 is listed, while a row
  // with ownerId 7 and fromUserId 9 is not. isIncoming is not checked here, so this filter alone
  // does not keep a row out of getIncomingInvites.
  @Override
  public Flow<List<GroupInviteEntity>> getOutgoingInvites(final int ownerId) {
    final String _sql = "SELECT * FROM group_invites WHERE ownerId = ? AND fromUserId = ? ORDER BY id DESC";
    // Two placeholders, hence the argument count of 2 passed to acquire; both receive the same
    // ownerId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ownerId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_invites"}, new Callable<List<GroupInviteEntity>>() {
      @Override
      @NonNull
      public List<GroupInviteEntity> call() throws Exception {
        // Reading and mapping below match getIncomingInvites exactly. A column change to the
        // entity has to be made in every copy of this mapping, along with the insert statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfJoinMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "joinMethod");
          final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUserId");
          final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "toUserId");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfInviterId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterId");
          final int _cursorIndexOfInviterNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterNickname");
          final int _cursorIndexOfInviterAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterAvatarKey");
          final int _cursorIndexOfInviteeId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeId");
          final int _cursorIndexOfInviteeNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeNickname");
          final int _cursorIndexOfInviteeAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeAvatarKey");
          final int _cursorIndexOfOperateAs = CursorUtil.getColumnIndexOrThrow(_cursor, "operateAs");
          final int _cursorIndexOfCanOperate = CursorUtil.getColumnIndexOrThrow(_cursor, "canOperate");
          final int _cursorIndexOfAllowedActions = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedActions");
          final int _cursorIndexOfMyRoleInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "myRoleInGroup");
          final int _cursorIndexOfJoinApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "joinApproval");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfApplicantNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantNickname");
          final int _cursorIndexOfApplicantAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantAvatarKey");
          final List<GroupInviteEntity> _result = new ArrayList<GroupInviteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupInviteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final int _tmpJoinMethod;
            _tmpJoinMethod = _cursor.getInt(_cursorIndexOfJoinMethod);
            final int _tmpFromUserId;
            _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            final int _tmpToUserId;
            _tmpToUserId = _cursor.getInt(_cursorIndexOfToUserId);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Integer _tmpInviterId;
            if (_cursor.isNull(_cursorIndexOfInviterId)) {
              _tmpInviterId = null;
            } else {
              _tmpInviterId = _cursor.getInt(_cursorIndexOfInviterId);
            }
            final String _tmpInviterNickname;
            if (_cursor.isNull(_cursorIndexOfInviterNickname)) {
              _tmpInviterNickname = null;
            } else {
              _tmpInviterNickname = _cursor.getString(_cursorIndexOfInviterNickname);
            }
            final String _tmpInviterAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviterAvatarKey)) {
              _tmpInviterAvatarKey = null;
            } else {
              _tmpInviterAvatarKey = _cursor.getString(_cursorIndexOfInviterAvatarKey);
            }
            final Integer _tmpInviteeId;
            if (_cursor.isNull(_cursorIndexOfInviteeId)) {
              _tmpInviteeId = null;
            } else {
              _tmpInviteeId = _cursor.getInt(_cursorIndexOfInviteeId);
            }
            final String _tmpInviteeNickname;
            if (_cursor.isNull(_cursorIndexOfInviteeNickname)) {
              _tmpInviteeNickname = null;
            } else {
              _tmpInviteeNickname = _cursor.getString(_cursorIndexOfInviteeNickname);
            }
            final String _tmpInviteeAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviteeAvatarKey)) {
              _tmpInviteeAvatarKey = null;
            } else {
              _tmpInviteeAvatarKey = _cursor.getString(_cursorIndexOfInviteeAvatarKey);
            }
            final String _tmpOperateAs;
            if (_cursor.isNull(_cursorIndexOfOperateAs)) {
              _tmpOperateAs = null;
            } else {
              _tmpOperateAs = _cursor.getString(_cursorIndexOfOperateAs);
            }
            final boolean _tmpCanOperate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanOperate);
            _tmpCanOperate = _tmp != 0;
            final String _tmpAllowedActions;
            if (_cursor.isNull(_cursorIndexOfAllowedActions)) {
              _tmpAllowedActions = null;
            } else {
              _tmpAllowedActions = _cursor.getString(_cursorIndexOfAllowedActions);
            }
            final Integer _tmpMyRoleInGroup;
            if (_cursor.isNull(_cursorIndexOfMyRoleInGroup)) {
              _tmpMyRoleInGroup = null;
            } else {
              _tmpMyRoleInGroup = _cursor.getInt(_cursorIndexOfMyRoleInGroup);
            }
            final Integer _tmpJoinApproval;
            if (_cursor.isNull(_cursorIndexOfJoinApproval)) {
              _tmpJoinApproval = null;
            } else {
              _tmpJoinApproval = _cursor.getInt(_cursorIndexOfJoinApproval);
            }
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final String _tmpApplicantNickname;
            if (_cursor.isNull(_cursorIndexOfApplicantNickname)) {
              _tmpApplicantNickname = null;
            } else {
              _tmpApplicantNickname = _cursor.getString(_cursorIndexOfApplicantNickname);
            }
            final String _tmpApplicantAvatarKey;
            if (_cursor.isNull(_cursorIndexOfApplicantAvatarKey)) {
              _tmpApplicantAvatarKey = null;
            } else {
              _tmpApplicantAvatarKey = _cursor.getString(_cursorIndexOfApplicantAvatarKey);
            }
            _item = new GroupInviteEntity(_tmpId,_tmpOwnerId,_tmpGroupId,_tmpGroupName,_tmpJoinMethod,_tmpFromUserId,_tmpToUserId,_tmpMessage,_tmpStatus,_tmpCreatedAt,_tmpInviterId,_tmpInviterNickname,_tmpInviterAvatarKey,_tmpInviteeId,_tmpInviteeNickname,_tmpInviteeAvatarKey,_tmpOperateAs,_tmpCanOperate,_tmpAllowedActions,_tmpMyRoleInGroup,_tmpJoinApproval,_tmpIsIncoming,_tmpApplicantNickname,_tmpApplicantAvatarKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only on finalization, like the other Flow queries, because the same query serves
      // every re-emission.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits every row of the owner, highest id first, whatever its direction or canOperate value.
  // Any write to group_invites re-reads and re-maps the owner's full set of rows.
  @Override
  public Flow<List<GroupInviteEntity>> getAllInvites(final int ownerId) {
    final String _sql = "SELECT * FROM group_invites WHERE ownerId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_invites"}, new Callable<List<GroupInviteEntity>>() {
      @Override
      @NonNull
      public List<GroupInviteEntity> call() throws Exception {
        // Reads and mapping match the other Flow queries; keep them in step when columns change.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfJoinMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "joinMethod");
          final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUserId");
          final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "toUserId");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfInviterId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterId");
          final int _cursorIndexOfInviterNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterNickname");
          final int _cursorIndexOfInviterAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterAvatarKey");
          final int _cursorIndexOfInviteeId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeId");
          final int _cursorIndexOfInviteeNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeNickname");
          final int _cursorIndexOfInviteeAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeAvatarKey");
          final int _cursorIndexOfOperateAs = CursorUtil.getColumnIndexOrThrow(_cursor, "operateAs");
          final int _cursorIndexOfCanOperate = CursorUtil.getColumnIndexOrThrow(_cursor, "canOperate");
          final int _cursorIndexOfAllowedActions = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedActions");
          final int _cursorIndexOfMyRoleInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "myRoleInGroup");
          final int _cursorIndexOfJoinApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "joinApproval");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfApplicantNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantNickname");
          final int _cursorIndexOfApplicantAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantAvatarKey");
          final List<GroupInviteEntity> _result = new ArrayList<GroupInviteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupInviteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final int _tmpJoinMethod;
            _tmpJoinMethod = _cursor.getInt(_cursorIndexOfJoinMethod);
            final int _tmpFromUserId;
            _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            final int _tmpToUserId;
            _tmpToUserId = _cursor.getInt(_cursorIndexOfToUserId);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Integer _tmpInviterId;
            if (_cursor.isNull(_cursorIndexOfInviterId)) {
              _tmpInviterId = null;
            } else {
              _tmpInviterId = _cursor.getInt(_cursorIndexOfInviterId);
            }
            final String _tmpInviterNickname;
            if (_cursor.isNull(_cursorIndexOfInviterNickname)) {
              _tmpInviterNickname = null;
            } else {
              _tmpInviterNickname = _cursor.getString(_cursorIndexOfInviterNickname);
            }
            final String _tmpInviterAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviterAvatarKey)) {
              _tmpInviterAvatarKey = null;
            } else {
              _tmpInviterAvatarKey = _cursor.getString(_cursorIndexOfInviterAvatarKey);
            }
            final Integer _tmpInviteeId;
            if (_cursor.isNull(_cursorIndexOfInviteeId)) {
              _tmpInviteeId = null;
            } else {
              _tmpInviteeId = _cursor.getInt(_cursorIndexOfInviteeId);
            }
            final String _tmpInviteeNickname;
            if (_cursor.isNull(_cursorIndexOfInviteeNickname)) {
              _tmpInviteeNickname = null;
            } else {
              _tmpInviteeNickname = _cursor.getString(_cursorIndexOfInviteeNickname);
            }
            final String _tmpInviteeAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviteeAvatarKey)) {
              _tmpInviteeAvatarKey = null;
            } else {
              _tmpInviteeAvatarKey = _cursor.getString(_cursorIndexOfInviteeAvatarKey);
            }
            final String _tmpOperateAs;
            if (_cursor.isNull(_cursorIndexOfOperateAs)) {
              _tmpOperateAs = null;
            } else {
              _tmpOperateAs = _cursor.getString(_cursorIndexOfOperateAs);
            }
            final boolean _tmpCanOperate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanOperate);
            _tmpCanOperate = _tmp != 0;
            final String _tmpAllowedActions;
            if (_cursor.isNull(_cursorIndexOfAllowedActions)) {
              _tmpAllowedActions = null;
            } else {
              _tmpAllowedActions = _cursor.getString(_cursorIndexOfAllowedActions);
            }
            final Integer _tmpMyRoleInGroup;
            if (_cursor.isNull(_cursorIndexOfMyRoleInGroup)) {
              _tmpMyRoleInGroup = null;
            } else {
              _tmpMyRoleInGroup = _cursor.getInt(_cursorIndexOfMyRoleInGroup);
            }
            final Integer _tmpJoinApproval;
            if (_cursor.isNull(_cursorIndexOfJoinApproval)) {
              _tmpJoinApproval = null;
            } else {
              _tmpJoinApproval = _cursor.getInt(_cursorIndexOfJoinApproval);
            }
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final String _tmpApplicantNickname;
            if (_cursor.isNull(_cursorIndexOfApplicantNickname)) {
              _tmpApplicantNickname = null;
            } else {
              _tmpApplicantNickname = _cursor.getString(_cursorIndexOfApplicantNickname);
            }
            final String _tmpApplicantAvatarKey;
            if (_cursor.isNull(_cursorIndexOfApplicantAvatarKey)) {
              _tmpApplicantAvatarKey = null;
            } else {
              _tmpApplicantAvatarKey = _cursor.getString(_cursorIndexOfApplicantAvatarKey);
            }
            _item = new GroupInviteEntity(_tmpId,_tmpOwnerId,_tmpGroupId,_tmpGroupName,_tmpJoinMethod,_tmpFromUserId,_tmpToUserId,_tmpMessage,_tmpStatus,_tmpCreatedAt,_tmpInviterId,_tmpInviterNickname,_tmpInviterAvatarKey,_tmpInviteeId,_tmpInviteeNickname,_tmpInviteeAvatarKey,_tmpOperateAs,_tmpCanOperate,_tmpAllowedActions,_tmpMyRoleInGroup,_tmpJoinApproval,_tmpIsIncoming,_tmpApplicantNickname,_tmpApplicantAvatarKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one invite by id within one owner and resumes with null when no row matches. Example:
  // asking for id 5 with owner 8 returns null even if id 5 exists for owner 7.
  @Override
  public Object getById(final int inviteId, final int ownerId,
      final Continuation<? super GroupInviteEntity> $completion) {
    final String _sql = "SELECT * FROM group_invites WHERE id = ? AND ownerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inviteId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ownerId);
    // The cancellation signal lets the running query be aborted if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false because this is a single read, so no transaction is requested, unlike the write
    // methods.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupInviteEntity>() {
      @Override
      @Nullable
      public GroupInviteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfJoinMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "joinMethod");
          final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUserId");
          final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "toUserId");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfInviterId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterId");
          final int _cursorIndexOfInviterNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterNickname");
          final int _cursorIndexOfInviterAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterAvatarKey");
          final int _cursorIndexOfInviteeId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeId");
          final int _cursorIndexOfInviteeNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeNickname");
          final int _cursorIndexOfInviteeAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeAvatarKey");
          final int _cursorIndexOfOperateAs = CursorUtil.getColumnIndexOrThrow(_cursor, "operateAs");
          final int _cursorIndexOfCanOperate = CursorUtil.getColumnIndexOrThrow(_cursor, "canOperate");
          final int _cursorIndexOfAllowedActions = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedActions");
          final int _cursorIndexOfMyRoleInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "myRoleInGroup");
          final int _cursorIndexOfJoinApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "joinApproval");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfApplicantNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantNickname");
          final int _cursorIndexOfApplicantAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantAvatarKey");
          final GroupInviteEntity _result;
          // Only the first row is mapped; if more than one row matched, the others are ignored.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final int _tmpJoinMethod;
            _tmpJoinMethod = _cursor.getInt(_cursorIndexOfJoinMethod);
            final int _tmpFromUserId;
            _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            final int _tmpToUserId;
            _tmpToUserId = _cursor.getInt(_cursorIndexOfToUserId);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Integer _tmpInviterId;
            if (_cursor.isNull(_cursorIndexOfInviterId)) {
              _tmpInviterId = null;
            } else {
              _tmpInviterId = _cursor.getInt(_cursorIndexOfInviterId);
            }
            final String _tmpInviterNickname;
            if (_cursor.isNull(_cursorIndexOfInviterNickname)) {
              _tmpInviterNickname = null;
            } else {
              _tmpInviterNickname = _cursor.getString(_cursorIndexOfInviterNickname);
            }
            final String _tmpInviterAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviterAvatarKey)) {
              _tmpInviterAvatarKey = null;
            } else {
              _tmpInviterAvatarKey = _cursor.getString(_cursorIndexOfInviterAvatarKey);
            }
            final Integer _tmpInviteeId;
            if (_cursor.isNull(_cursorIndexOfInviteeId)) {
              _tmpInviteeId = null;
            } else {
              _tmpInviteeId = _cursor.getInt(_cursorIndexOfInviteeId);
            }
            final String _tmpInviteeNickname;
            if (_cursor.isNull(_cursorIndexOfInviteeNickname)) {
              _tmpInviteeNickname = null;
            } else {
              _tmpInviteeNickname = _cursor.getString(_cursorIndexOfInviteeNickname);
            }
            final String _tmpInviteeAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviteeAvatarKey)) {
              _tmpInviteeAvatarKey = null;
            } else {
              _tmpInviteeAvatarKey = _cursor.getString(_cursorIndexOfInviteeAvatarKey);
            }
            final String _tmpOperateAs;
            if (_cursor.isNull(_cursorIndexOfOperateAs)) {
              _tmpOperateAs = null;
            } else {
              _tmpOperateAs = _cursor.getString(_cursorIndexOfOperateAs);
            }
            final boolean _tmpCanOperate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanOperate);
            _tmpCanOperate = _tmp != 0;
            final String _tmpAllowedActions;
            if (_cursor.isNull(_cursorIndexOfAllowedActions)) {
              _tmpAllowedActions = null;
            } else {
              _tmpAllowedActions = _cursor.getString(_cursorIndexOfAllowedActions);
            }
            final Integer _tmpMyRoleInGroup;
            if (_cursor.isNull(_cursorIndexOfMyRoleInGroup)) {
              _tmpMyRoleInGroup = null;
            } else {
              _tmpMyRoleInGroup = _cursor.getInt(_cursorIndexOfMyRoleInGroup);
            }
            final Integer _tmpJoinApproval;
            if (_cursor.isNull(_cursorIndexOfJoinApproval)) {
              _tmpJoinApproval = null;
            } else {
              _tmpJoinApproval = _cursor.getInt(_cursorIndexOfJoinApproval);
            }
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final String _tmpApplicantNickname;
            if (_cursor.isNull(_cursorIndexOfApplicantNickname)) {
              _tmpApplicantNickname = null;
            } else {
              _tmpApplicantNickname = _cursor.getString(_cursorIndexOfApplicantNickname);
            }
            final String _tmpApplicantAvatarKey;
            if (_cursor.isNull(_cursorIndexOfApplicantAvatarKey)) {
              _tmpApplicantAvatarKey = null;
            } else {
              _tmpApplicantAvatarKey = _cursor.getString(_cursorIndexOfApplicantAvatarKey);
            }
            _result = new GroupInviteEntity(_tmpId,_tmpOwnerId,_tmpGroupId,_tmpGroupName,_tmpJoinMethod,_tmpFromUserId,_tmpToUserId,_tmpMessage,_tmpStatus,_tmpCreatedAt,_tmpInviterId,_tmpInviterNickname,_tmpInviterAvatarKey,_tmpInviteeId,_tmpInviteeNickname,_tmpInviteeAvatarKey,_tmpOperateAs,_tmpCanOperate,_tmpAllowedActions,_tmpMyRoleInGroup,_tmpJoinApproval,_tmpIsIncoming,_tmpApplicantNickname,_tmpApplicantAvatarKey);
          } else {
            // No matching row gives null, which the @Nullable return of call allows.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs exactly once, so it is released as soon as the cursor is closed,
          // unlike the Flow queries that keep theirs until finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a snapshot of all the owner's rows at call time and does not track later changes.
  // There is no ORDER BY, so callers must not rely on row order, unlike the id-descending Flow
  // queries.
  @Override
  public Object getAllOnce(final int ownerId,
      final Continuation<? super List<GroupInviteEntity>> $completion) {
    final String _sql = "SELECT * FROM group_invites WHERE ownerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerId);
    // The signal ties the query to the coroutine, so cancelling the caller can stop a long read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupInviteEntity>>() {
      @Override
      @NonNull
      public List<GroupInviteEntity> call() throws Exception {
        // Mapping matches the Flow queries, including the null checks that keep absent values as
        // null rather than 0.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfJoinMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "joinMethod");
          final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUserId");
          final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "toUserId");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfInviterId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterId");
          final int _cursorIndexOfInviterNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterNickname");
          final int _cursorIndexOfInviterAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviterAvatarKey");
          final int _cursorIndexOfInviteeId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeId");
          final int _cursorIndexOfInviteeNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeNickname");
          final int _cursorIndexOfInviteeAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteeAvatarKey");
          final int _cursorIndexOfOperateAs = CursorUtil.getColumnIndexOrThrow(_cursor, "operateAs");
          final int _cursorIndexOfCanOperate = CursorUtil.getColumnIndexOrThrow(_cursor, "canOperate");
          final int _cursorIndexOfAllowedActions = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedActions");
          final int _cursorIndexOfMyRoleInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "myRoleInGroup");
          final int _cursorIndexOfJoinApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "joinApproval");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfApplicantNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantNickname");
          final int _cursorIndexOfApplicantAvatarKey = CursorUtil.getColumnIndexOrThrow(_cursor, "applicantAvatarKey");
          // An owner with no rows yields an empty list rather than null.
          final List<GroupInviteEntity> _result = new ArrayList<GroupInviteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupInviteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpOwnerId;
            _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final int _tmpJoinMethod;
            _tmpJoinMethod = _cursor.getInt(_cursorIndexOfJoinMethod);
            final int _tmpFromUserId;
            _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            final int _tmpToUserId;
            _tmpToUserId = _cursor.getInt(_cursorIndexOfToUserId);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Integer _tmpInviterId;
            if (_cursor.isNull(_cursorIndexOfInviterId)) {
              _tmpInviterId = null;
            } else {
              _tmpInviterId = _cursor.getInt(_cursorIndexOfInviterId);
            }
            final String _tmpInviterNickname;
            if (_cursor.isNull(_cursorIndexOfInviterNickname)) {
              _tmpInviterNickname = null;
            } else {
              _tmpInviterNickname = _cursor.getString(_cursorIndexOfInviterNickname);
            }
            final String _tmpInviterAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviterAvatarKey)) {
              _tmpInviterAvatarKey = null;
            } else {
              _tmpInviterAvatarKey = _cursor.getString(_cursorIndexOfInviterAvatarKey);
            }
            final Integer _tmpInviteeId;
            if (_cursor.isNull(_cursorIndexOfInviteeId)) {
              _tmpInviteeId = null;
            } else {
              _tmpInviteeId = _cursor.getInt(_cursorIndexOfInviteeId);
            }
            final String _tmpInviteeNickname;
            if (_cursor.isNull(_cursorIndexOfInviteeNickname)) {
              _tmpInviteeNickname = null;
            } else {
              _tmpInviteeNickname = _cursor.getString(_cursorIndexOfInviteeNickname);
            }
            final String _tmpInviteeAvatarKey;
            if (_cursor.isNull(_cursorIndexOfInviteeAvatarKey)) {
              _tmpInviteeAvatarKey = null;
            } else {
              _tmpInviteeAvatarKey = _cursor.getString(_cursorIndexOfInviteeAvatarKey);
            }
            final String _tmpOperateAs;
            if (_cursor.isNull(_cursorIndexOfOperateAs)) {
              _tmpOperateAs = null;
            } else {
              _tmpOperateAs = _cursor.getString(_cursorIndexOfOperateAs);
            }
            final boolean _tmpCanOperate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanOperate);
            _tmpCanOperate = _tmp != 0;
            final String _tmpAllowedActions;
            if (_cursor.isNull(_cursorIndexOfAllowedActions)) {
              _tmpAllowedActions = null;
            } else {
              _tmpAllowedActions = _cursor.getString(_cursorIndexOfAllowedActions);
            }
            final Integer _tmpMyRoleInGroup;
            if (_cursor.isNull(_cursorIndexOfMyRoleInGroup)) {
              _tmpMyRoleInGroup = null;
            } else {
              _tmpMyRoleInGroup = _cursor.getInt(_cursorIndexOfMyRoleInGroup);
            }
            final Integer _tmpJoinApproval;
            if (_cursor.isNull(_cursorIndexOfJoinApproval)) {
              _tmpJoinApproval = null;
            } else {
              _tmpJoinApproval = _cursor.getInt(_cursorIndexOfJoinApproval);
            }
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final String _tmpApplicantNickname;
            if (_cursor.isNull(_cursorIndexOfApplicantNickname)) {
              _tmpApplicantNickname = null;
            } else {
              _tmpApplicantNickname = _cursor.getString(_cursorIndexOfApplicantNickname);
            }
            final String _tmpApplicantAvatarKey;
            if (_cursor.isNull(_cursorIndexOfApplicantAvatarKey)) {
              _tmpApplicantAvatarKey = null;
            } else {
              _tmpApplicantAvatarKey = _cursor.getString(_cursorIndexOfApplicantAvatarKey);
            }
            _item = new GroupInviteEntity(_tmpId,_tmpOwnerId,_tmpGroupId,_tmpGroupName,_tmpJoinMethod,_tmpFromUserId,_tmpToUserId,_tmpMessage,_tmpStatus,_tmpCreatedAt,_tmpInviterId,_tmpInviterNickname,_tmpInviterAvatarKey,_tmpInviteeId,_tmpInviteeNickname,_tmpInviteeAvatarKey,_tmpOperateAs,_tmpCanOperate,_tmpAllowedActions,_tmpMyRoleInGroup,_tmpJoinApproval,_tmpIsIncoming,_tmpApplicantNickname,_tmpApplicantAvatarKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, as in getById, since nothing reuses this query.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a primitive, a boxed Integer, a String or a
  // boolean, all handled directly above. No TypeConverter has to be supplied for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
