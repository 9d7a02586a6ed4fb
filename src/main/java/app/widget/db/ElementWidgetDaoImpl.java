/*
 * Stores and loads ElementWidgetEntity rows in one SQLite table through Room, mapping 23 columns
 * in a single fixed order. The constructor builds three statement adapters: insert, delete by id,
 * and full-row update by id. The three write methods each run one of these adapters inside its own
 * transaction on the shared RoomDatabase. The five read methods each take a pooled query, bind
 * their arguments, open a cursor, resolve every column index by name and turn each row into a new
 * entity, then close the cursor and release the query in a finally block. The column order in the
 * SQL text, the bind indexes and the entity constructor's argument order must all agree, so a
 * schema change touches every method here.
 */
package app.widget.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.entity.ElementWidgetEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ElementWidgetDao with blocking calls only. Every method runs its SQL on the calling
 * thread and returns when it is finished. Room normally rejects such calls on the main thread
 * unless the database was built to allow them. Writes go through the three adapter fields, while
 * each read builds and binds its own query.
 */
public final class ElementWidgetDaoImpl implements ElementWidgetDao {
    /**
     * The database every method runs against. It owns the connection, the transactions and the
     * pool that the read queries are taken from. All three adapters below are built on this same
     * instance, so reads and writes share one database.
     */
    public final RoomDatabase __db;

    /**
     * Writes one full row per entity with INSERT OR ABORT. A clash with an existing primary key or
     * another table constraint raises an SQLite constraint exception instead of replacing or
     * skipping the row.
     */
    public final EntityInsertionAdapter<ElementWidgetEntity> __insertionAdapterOfElementWidgetEntity;

    /**
     * Removes rows by primary key alone. None of the entity's other properties take part in
     * choosing which row goes.
     */
    public final EntityDeletionOrUpdateAdapter<ElementWidgetEntity> __deletionAdapterOfElementWidgetEntity;

    /**
     * Rewrites every column of the row whose id matches the entity's id, including the id column
     * itself, which is set to the very value it is matched on.
     */
    public final EntityDeletionOrUpdateAdapter<ElementWidgetEntity> __updateAdapterOfElementWidgetEntity;

    /**
     * Builds the three adapters once for this DAO. Each adapter pairs a SQL string returned by
     * createQuery with a bind method that copies one entity's values into that string's
     * placeholders.
     */
    public ElementWidgetDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The insert adapter. insertElementWidget uses it for single rows and takes the new row id
        // from it.
        this.__insertionAdapterOfElementWidgetEntity = new EntityInsertionAdapter<ElementWidgetEntity>(__db) {
            @Override
            public String createQuery() {
                // The column list fixes the bind order: placeholder 1 is id, 2 is appWidgetId, and
                // so on to 23, which is deleted. If id is the table's INTEGER PRIMARY KEY, a NULL
                // bound there makes SQLite choose the row id itself.
                return "INSERT OR ABORT INTO `ElementWidgetEntity` (`id`,`appWidgetId`,`offsetX`,`offsetY`,`width`,`height`,`variables`,`paddingStart`,`paddingEnd`,`paddingTop`,`paddingBottom`,`action`,`widgetWidth`,`widgetHeight`,`optionWidth`,`optionHeight`,`temp`,`ready`,`background`,`autoSize`,`createTime`,`modifyTime`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Copies one entity into the insert statement using 1-based indexes that must follow
            // the column list above exactly. A value bound at the wrong index lands in the wrong
            // column with no error, as long as the types are compatible.
            @Override
            public void bind(SupportSQLiteStatement stmt, ElementWidgetEntity value) {
                // Nullable properties are checked before binding because the bind calls take
                // primitives. A null becomes SQL NULL; any other value is unboxed and bound as a
                // 64-bit integer.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getAppWidgetId() == null) {
                    stmt.bindNull(2);
                } else {
                    // An Integer widens to long with no loss, so an appWidgetId of 37 binds as 37L
                    // and reads back through getInt as 37.
                    stmt.bindLong(2, value.getAppWidgetId());
                }
                // The offsets are floats bound as doubles. Widening a float to a double is exact,
                // and the readers narrow the value back with getFloat, so 12.5f round-trips as
                // 12.5f.
                stmt.bindDouble(3, value.getOffsetX());
                stmt.bindDouble(4, value.getOffsetY());
                // width, height and temp are bound with no null check. The readers also take them
                // without an isNull test and pass them to the constructor as primitive ints.
                stmt.bindLong(5, value.getWidth());
                stmt.bindLong(6, value.getHeight());
                // variables is stored as text. A null string becomes SQL NULL rather than an empty
                // string, and the readers keep that distinction by checking isNull before
                // getString.
                if (value.getVariables() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getVariables());
                }
                // Each of the four paddings is its own nullable column. An unset side stays NULL
                // in the table instead of turning into 0.
                if (value.getPaddingStart() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getPaddingStart());
                }
                if (value.getPaddingEnd() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getPaddingEnd());
                }
                if (value.getPaddingTop() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getPaddingTop());
                }
                if (value.getPaddingBottom() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getPaddingBottom());
                }
                // action is stored as text under the same null rule as variables.
                if (value.getAction() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getAction());
                }
                if (value.getWidgetWidth() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getWidgetWidth());
                }
                if (value.getWidgetHeight() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.getWidgetHeight());
                }
                if (value.getOptionWidth() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.getOptionWidth());
                }
                if (value.getOptionHeight() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getOptionHeight());
                }
                // temp is always stored as a number, which is what lets getElementWidgetsByTemp
                // match rows on it with plain equality.
                stmt.bindLong(17, value.getTemp());
                // ready, background and autoSize are nullable integers, so a missing value is kept
                // as NULL instead of being stored as 0.
                if (value.getReady() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, value.getReady());
                }
                if (value.getBackground() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindLong(19, value.getBackground());
                }
                if (value.getAutoSize() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, value.getAutoSize());
                }
                // createTime and modifyTime are Long values bound whole, so all 64 bits are
                // stored.
                if (value.getCreateTime() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, value.getCreateTime());
                }
                if (value.getModifyTime() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindLong(22, value.getModifyTime());
                }
                // deleted is an ordinary column here. deleteElementWidget removes the row outright
                // instead of setting this value, and none of the read methods filter on it, so
                // rows with any deleted value are still returned.
                if (value.getDeleted() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindLong(23, value.getDeleted());
                }
            }
        };
        // The delete adapter. deleteElementWidget passes the whole entity, but only its id is
        // used.
        this.__deletionAdapterOfElementWidgetEntity = new EntityDeletionOrUpdateAdapter<ElementWidgetEntity>(__db) {
            @Override
            public String createQuery() {
                // Only the primary key is bound. A row whose other columns differ from the
                // entity's values is still removed.
                return "DELETE FROM `ElementWidgetEntity` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ElementWidgetEntity value) {
                // A null id binds NULL. Because `id = NULL` is never true in SQL, deleting an
                // entity that has no id removes nothing instead of failing.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
        // The update adapter. updateElementWidget uses it to overwrite a whole stored row from an
        // entity.
        this.__updateAdapterOfElementWidgetEntity = new EntityDeletionOrUpdateAdapter<ElementWidgetEntity>(__db) {
            @Override
            public String createQuery() {
                // The statement has 24 placeholders: 1 to 23 are the new values in the same order
                // as the insert, and 24 is the id in the WHERE clause. OR ABORT makes a constraint
                // clash raise an exception instead of skipping the row, for example when the
                // update writes a value that a unique column already holds.
                return "UPDATE OR ABORT `ElementWidgetEntity` SET `id` = ?,`appWidgetId` = ?,`offsetX` = ?,`offsetY` = ?,`width` = ?,`height` = ?,`variables` = ?,`paddingStart` = ?,`paddingEnd` = ?,`paddingTop` = ?,`paddingBottom` = ?,`action` = ?,`widgetWidth` = ?,`widgetHeight` = ?,`optionWidth` = ?,`optionHeight` = ?,`temp` = ?,`ready` = ?,`background` = ?,`autoSize` = ?,`createTime` = ?,`modifyTime` = ?,`deleted` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ElementWidgetEntity value) {
                // Placeholders 1 to 23 repeat the insert binding line for line. Both blocks must
                // be kept in step, because a column added to one but not the other shifts every
                // later index.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getAppWidgetId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getAppWidgetId());
                }
                // The offsets are widened to double exactly as in the insert, so an updated row
                // reads back the same floats that were written.
                stmt.bindDouble(3, value.getOffsetX());
                stmt.bindDouble(4, value.getOffsetY());
                stmt.bindLong(5, value.getWidth());
                stmt.bindLong(6, value.getHeight());
                if (value.getVariables() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getVariables());
                }
                if (value.getPaddingStart() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getPaddingStart());
                }
                if (value.getPaddingEnd() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getPaddingEnd());
                }
                if (value.getPaddingTop() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getPaddingTop());
                }
                if (value.getPaddingBottom() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getPaddingBottom());
                }
                if (value.getAction() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getAction());
                }
                if (value.getWidgetWidth() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getWidgetWidth());
                }
                if (value.getWidgetHeight() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.getWidgetHeight());
                }
                if (value.getOptionWidth() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.getOptionWidth());
                }
                if (value.getOptionHeight() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getOptionHeight());
                }
                // temp is again bound without a null check, matching the insert.
                stmt.bindLong(17, value.getTemp());
                if (value.getReady() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, value.getReady());
                }
                if (value.getBackground() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindLong(19, value.getBackground());
                }
                if (value.getAutoSize() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, value.getAutoSize());
                }
                if (value.getCreateTime() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, value.getCreateTime());
                }
                if (value.getModifyTime() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindLong(22, value.getModifyTime());
                }
                if (value.getDeleted() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindLong(23, value.getDeleted());
                }
                // The WHERE id comes from the same getter as placeholder 1, so an update never
                // moves a row to a different id. With a null id nothing matches, and no row
                // changes.
                if (value.getId() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindLong(24, value.getId());
                }
            }
        };
    }

    /**
     * Inserts one entity and returns the id SQLite reports for the new row. The entity passed in
     * is not given that id here, so a caller that needs it must use the return value, for example
     * to update or delete the row later.
     */
    @Override
    public long insertElementWidget(final ElementWidgetEntity widget) {
        // Room check that throws if the call is made from within a coroutine-based (suspending)
        // transaction, where a blocking call like this one is not allowed.
        __db.assertNotSuspendingTransaction();
        // Wraps the single statement in its own transaction. If the thread is already inside an
        // outer transaction, this one nests, and its change commits or rolls back with that outer
        // transaction.
        __db.beginTransaction();
        try {
            // If the insert throws, for example on an OR ABORT constraint clash,
            // setTransactionSuccessful is never reached and the exception leaves the method.
            final long _result = __insertionAdapterOfElementWidgetEntity.insertAndReturnId(widget);
            // Marks the transaction for commit. This must come after the statement and before
            // endTransaction; otherwise endTransaction rolls the insert back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Always runs. It commits when the transaction was marked successful and rolls back
            // when the insert threw.
            __db.endTransaction();
        }
    }

    /**
     * Overwrites all 23 columns of the row whose id matches the entity's id. The count of changed
     * rows that handle returns is dropped, so an entity with no matching row, or with a null id,
     * changes nothing and reports nothing.
     */
    @Override
    public void updateElementWidget(final ElementWidgetEntity widget) {
        __db.assertNotSuspendingTransaction();
        // A separate transaction per call. Updating many entities one call at a time therefore
        // commits each one separately, unless the caller wraps the calls in an outer transaction.
        __db.beginTransaction();
        try {
            __updateAdapterOfElementWidgetEntity.handle(widget);
            __db.setTransactionSuccessful();
        } finally {
            // Ends the transaction, committing the update only if setTransactionSuccessful ran.
            __db.endTransaction();
        }
    }

    /**
     * Removes the row whose id matches the entity's id. As with the update, the count of affected
     * rows is dropped, so deleting an id that is not stored is silent.
     */
    @Override
    public void deleteElementWidget(final ElementWidgetEntity widget) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Binds only the entity's id and runs the DELETE statement.
            __deletionAdapterOfElementWidgetEntity.handle(widget);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the entity whose id equals widgetId, or null when no row has that id. It runs
     * outside any transaction of its own.
     */
    @Override
    public ElementWidgetEntity getElementWidgetById(final long widgetId) {
        // `limit 0,1` means skip 0 rows and return at most 1, so the cursor holds zero or one row.
        final String _sql = "select * from ElementWidgetEntity where id = ? limit 0,1";
        // Takes a query object from Room's shared pool, sized for one argument. It must be handed
        // back with release, which the finally block does after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Argument indexes start at 1 and match the single ? in the SQL.
        _statement.bindLong(_argIndex, widgetId);
        __db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and with no cancellation signal. The cursor
        // stays open until the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read. A missing
            // column throws IllegalArgumentException here, so a table lacking any of the 23
            // columns fails the whole read instead of returning partial data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appWidgetId");
            final int _cursorIndexOfOffsetX = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetX");
            final int _cursorIndexOfOffsetY = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetY");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfVariables = CursorUtil.getColumnIndexOrThrow(_cursor, "variables");
            final int _cursorIndexOfPaddingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingStart");
            final int _cursorIndexOfPaddingEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingEnd");
            final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
            final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfWidgetWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetWidth");
            final int _cursorIndexOfWidgetHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetHeight");
            final int _cursorIndexOfOptionWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "optionWidth");
            final int _cursorIndexOfOptionHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "optionHeight");
            final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
            final int _cursorIndexOfReady = CursorUtil.getColumnIndexOrThrow(_cursor, "ready");
            final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            final int _cursorIndexOfAutoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSize");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyTime");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final ElementWidgetEntity _result;
            // moveToFirst returns false on an empty result, which leads to the null return below.
            if(_cursor.moveToFirst()) {
                final Long _tmpId;
                // Nullable columns are tested with isNull before reading, because getLong and
                // getInt return primitives that cannot express NULL. The test keeps a stored NULL
                // as a Java null instead of turning it into a number.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Integer _tmpAppWidgetId;
                if (_cursor.isNull(_cursorIndexOfAppWidgetId)) {
                    _tmpAppWidgetId = null;
                } else {
                    _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                }
                // The offsets, width and height are read straight into primitives with no null
                // test, matching how they are bound.
                final float _tmpOffsetX;
                _tmpOffsetX = _cursor.getFloat(_cursorIndexOfOffsetX);
                final float _tmpOffsetY;
                _tmpOffsetY = _cursor.getFloat(_cursorIndexOfOffsetY);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                final String _tmpVariables;
                if (_cursor.isNull(_cursorIndexOfVariables)) {
                    _tmpVariables = null;
                } else {
                    _tmpVariables = _cursor.getString(_cursorIndexOfVariables);
                }
                final Integer _tmpPaddingStart;
                if (_cursor.isNull(_cursorIndexOfPaddingStart)) {
                    _tmpPaddingStart = null;
                } else {
                    _tmpPaddingStart = _cursor.getInt(_cursorIndexOfPaddingStart);
                }
                final Integer _tmpPaddingEnd;
                if (_cursor.isNull(_cursorIndexOfPaddingEnd)) {
                    _tmpPaddingEnd = null;
                } else {
                    _tmpPaddingEnd = _cursor.getInt(_cursorIndexOfPaddingEnd);
                }
                final Integer _tmpPaddingTop;
                if (_cursor.isNull(_cursorIndexOfPaddingTop)) {
                    _tmpPaddingTop = null;
                } else {
                    _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
                }
                final Integer _tmpPaddingBottom;
                if (_cursor.isNull(_cursorIndexOfPaddingBottom)) {
                    _tmpPaddingBottom = null;
                } else {
                    _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                } else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final Integer _tmpWidgetWidth;
                if (_cursor.isNull(_cursorIndexOfWidgetWidth)) {
                    _tmpWidgetWidth = null;
                } else {
                    _tmpWidgetWidth = _cursor.getInt(_cursorIndexOfWidgetWidth);
                }
                final Integer _tmpWidgetHeight;
                if (_cursor.isNull(_cursorIndexOfWidgetHeight)) {
                    _tmpWidgetHeight = null;
                } else {
                    _tmpWidgetHeight = _cursor.getInt(_cursorIndexOfWidgetHeight);
                }
                final Integer _tmpOptionWidth;
                if (_cursor.isNull(_cursorIndexOfOptionWidth)) {
                    _tmpOptionWidth = null;
                } else {
                    _tmpOptionWidth = _cursor.getInt(_cursorIndexOfOptionWidth);
                }
                final Integer _tmpOptionHeight;
                if (_cursor.isNull(_cursorIndexOfOptionHeight)) {
                    _tmpOptionHeight = null;
                } else {
                    _tmpOptionHeight = _cursor.getInt(_cursorIndexOfOptionHeight);
                }
                // temp is likewise read straight into an int, the same type that
                // getElementWidgetsByTemp binds when filtering on it.
                final int _tmpTemp;
                _tmpTemp = _cursor.getInt(_cursorIndexOfTemp);
                final Integer _tmpReady;
                if (_cursor.isNull(_cursorIndexOfReady)) {
                    _tmpReady = null;
                } else {
                    _tmpReady = _cursor.getInt(_cursorIndexOfReady);
                }
                final Integer _tmpBackground;
                if (_cursor.isNull(_cursorIndexOfBackground)) {
                    _tmpBackground = null;
                } else {
                    _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
                }
                final Integer _tmpAutoSize;
                if (_cursor.isNull(_cursorIndexOfAutoSize)) {
                    _tmpAutoSize = null;
                } else {
                    _tmpAutoSize = _cursor.getInt(_cursorIndexOfAutoSize);
                }
                // createTime and modifyTime are read with getLong, so their full 64-bit values
                // survive.
                final Long _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                final Long _tmpModifyTime;
                if (_cursor.isNull(_cursorIndexOfModifyTime)) {
                    _tmpModifyTime = null;
                } else {
                    _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                }
                final Integer _tmpDeleted;
                if (_cursor.isNull(_cursorIndexOfDeleted)) {
                    _tmpDeleted = null;
                } else {
                    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                }
                // Arguments go to the constructor in table column order. Swapping two values of
                // the same type, such as paddingStart and paddingEnd, still compiles but silently
                // mixes up those fields.
                _result = new ElementWidgetEntity(_tmpId,_tmpAppWidgetId,_tmpOffsetX,_tmpOffsetY,_tmpWidth,_tmpHeight,_tmpVariables,_tmpPaddingStart,_tmpPaddingEnd,_tmpPaddingTop,_tmpPaddingBottom,_tmpAction,_tmpWidgetWidth,_tmpWidgetHeight,_tmpOptionWidth,_tmpOptionHeight,_tmpTemp,_tmpReady,_tmpBackground,_tmpAutoSize,_tmpCreateTime,_tmpModifyTime,_tmpDeleted);
            } else {
                // No row has this id, so the caller receives null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            // Runs on both success and exception. The cursor is closed first, so the query goes
            // back to the pool only after its cursor is done with it.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row in the table as a new list, with no filter on deleted or temp. An empty
     * table yields an empty list, not null. The query has no ORDER BY, so the order is whatever
     * SQLite's scan produces.
     */
    @Override
    public List<ElementWidgetEntity> getAllElementWidgets() {
        final String _sql = "select * from ElementWidgetEntity";
        // The query takes zero arguments, so nothing is bound before it runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are resolved once for the whole result and then reused for every row
            // in the loop.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appWidgetId");
            final int _cursorIndexOfOffsetX = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetX");
            final int _cursorIndexOfOffsetY = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetY");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfVariables = CursorUtil.getColumnIndexOrThrow(_cursor, "variables");
            final int _cursorIndexOfPaddingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingStart");
            final int _cursorIndexOfPaddingEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingEnd");
            final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
            final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfWidgetWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetWidth");
            final int _cursorIndexOfWidgetHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetHeight");
            final int _cursorIndexOfOptionWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "optionWidth");
            final int _cursorIndexOfOptionHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "optionHeight");
            final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
            final int _cursorIndexOfReady = CursorUtil.getColumnIndexOrThrow(_cursor, "ready");
            final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            final int _cursorIndexOfAutoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSize");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyTime");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            // The list is presized to the cursor's row count, so adding each row never has to grow
            // the backing array.
            final List<ElementWidgetEntity> _result = new ArrayList<ElementWidgetEntity>(_cursor.getCount());
            // moveToNext starts from before the first row, so the loop body runs once per row and
            // not at all for an empty cursor.
            while(_cursor.moveToNext()) {
                final ElementWidgetEntity _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Integer _tmpAppWidgetId;
                if (_cursor.isNull(_cursorIndexOfAppWidgetId)) {
                    _tmpAppWidgetId = null;
                } else {
                    _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                }
                final float _tmpOffsetX;
                _tmpOffsetX = _cursor.getFloat(_cursorIndexOfOffsetX);
                final float _tmpOffsetY;
                _tmpOffsetY = _cursor.getFloat(_cursorIndexOfOffsetY);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                final String _tmpVariables;
                if (_cursor.isNull(_cursorIndexOfVariables)) {
                    _tmpVariables = null;
                } else {
                    _tmpVariables = _cursor.getString(_cursorIndexOfVariables);
                }
                final Integer _tmpPaddingStart;
                if (_cursor.isNull(_cursorIndexOfPaddingStart)) {
                    _tmpPaddingStart = null;
                } else {
                    _tmpPaddingStart = _cursor.getInt(_cursorIndexOfPaddingStart);
                }
                final Integer _tmpPaddingEnd;
                if (_cursor.isNull(_cursorIndexOfPaddingEnd)) {
                    _tmpPaddingEnd = null;
                } else {
                    _tmpPaddingEnd = _cursor.getInt(_cursorIndexOfPaddingEnd);
                }
                final Integer _tmpPaddingTop;
                if (_cursor.isNull(_cursorIndexOfPaddingTop)) {
                    _tmpPaddingTop = null;
                } else {
                    _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
                }
                final Integer _tmpPaddingBottom;
                if (_cursor.isNull(_cursorIndexOfPaddingBottom)) {
                    _tmpPaddingBottom = null;
                } else {
                    _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                } else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final Integer _tmpWidgetWidth;
                if (_cursor.isNull(_cursorIndexOfWidgetWidth)) {
                    _tmpWidgetWidth = null;
                } else {
                    _tmpWidgetWidth = _cursor.getInt(_cursorIndexOfWidgetWidth);
                }
                final Integer _tmpWidgetHeight;
                if (_cursor.isNull(_cursorIndexOfWidgetHeight)) {
                    _tmpWidgetHeight = null;
                } else {
                    _tmpWidgetHeight = _cursor.getInt(_cursorIndexOfWidgetHeight);
                }
                final Integer _tmpOptionWidth;
                if (_cursor.isNull(_cursorIndexOfOptionWidth)) {
                    _tmpOptionWidth = null;
                } else {
                    _tmpOptionWidth = _cursor.getInt(_cursorIndexOfOptionWidth);
                }
                final Integer _tmpOptionHeight;
                if (_cursor.isNull(_cursorIndexOfOptionHeight)) {
                    _tmpOptionHeight = null;
                } else {
                    _tmpOptionHeight = _cursor.getInt(_cursorIndexOfOptionHeight);
                }
                final int _tmpTemp;
                _tmpTemp = _cursor.getInt(_cursorIndexOfTemp);
                final Integer _tmpReady;
                if (_cursor.isNull(_cursorIndexOfReady)) {
                    _tmpReady = null;
                } else {
                    _tmpReady = _cursor.getInt(_cursorIndexOfReady);
                }
                final Integer _tmpBackground;
                if (_cursor.isNull(_cursorIndexOfBackground)) {
                    _tmpBackground = null;
                } else {
                    _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
                }
                final Integer _tmpAutoSize;
                if (_cursor.isNull(_cursorIndexOfAutoSize)) {
                    _tmpAutoSize = null;
                } else {
                    _tmpAutoSize = _cursor.getInt(_cursorIndexOfAutoSize);
                }
                final Long _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                final Long _tmpModifyTime;
                if (_cursor.isNull(_cursorIndexOfModifyTime)) {
                    _tmpModifyTime = null;
                } else {
                    _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                }
                final Integer _tmpDeleted;
                if (_cursor.isNull(_cursorIndexOfDeleted)) {
                    _tmpDeleted = null;
                } else {
                    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                }
                // Each row produces a fresh entity, so no two list elements share an instance.
                _item = new ElementWidgetEntity(_tmpId,_tmpAppWidgetId,_tmpOffsetX,_tmpOffsetY,_tmpWidth,_tmpHeight,_tmpVariables,_tmpPaddingStart,_tmpPaddingEnd,_tmpPaddingTop,_tmpPaddingBottom,_tmpAction,_tmpWidgetWidth,_tmpWidgetHeight,_tmpOptionWidth,_tmpOptionHeight,_tmpTemp,_tmpReady,_tmpBackground,_tmpAutoSize,_tmpCreateTime,_tmpModifyTime,_tmpDeleted);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and then releases the pooled query, whether the loop finished or
            // threw.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads the rows whose id appears in widgetIds. The IN list is built at call time because its
     * length depends on the input, so the query text differs for each list size.
     */
    @Override
    public List<ElementWidgetEntity> getElementWidgetsByIds(final List<Long> widgetIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("select * from ElementWidgetEntity where id in (");
        // A null widgetIds throws NullPointerException here, before any query is built.
        final int _inputSize = widgetIds.size();
        // Appends one placeholder per element, separated by commas. For widgetIds [4, 9] the text
        // becomes `select * from ElementWidgetEntity where id in (?,?)`.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One argument per list element. The leading 0 is the count of fixed arguments, and this
        // query has none.
        final int _argCount = 0 + _inputSize;
        // SQLite limits how many parameters one statement may carry, so a very long widgetIds list
        // can make this query fail.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds in list order starting at index 1, so for [4, 9] index 1 gets 4 and index 2 gets
        // 9.
        for (Long _item : widgetIds) {
            // A null element binds NULL, which matches no id. It adds no row to the result instead
            // of failing.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotSuspendingTransaction();
        // IN only tests membership, so an id repeated in widgetIds still yields its row once. Ids
        // with no row are simply absent from the result, and rows come back in SQLite's scan
        // order, not in the order of widgetIds.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appWidgetId");
            final int _cursorIndexOfOffsetX = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetX");
            final int _cursorIndexOfOffsetY = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetY");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfVariables = CursorUtil.getColumnIndexOrThrow(_cursor, "variables");
            final int _cursorIndexOfPaddingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingStart");
            final int _cursorIndexOfPaddingEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingEnd");
            final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
            final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfWidgetWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetWidth");
            final int _cursorIndexOfWidgetHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetHeight");
            final int _cursorIndexOfOptionWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "optionWidth");
            final int _cursorIndexOfOptionHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "optionHeight");
            final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
            final int _cursorIndexOfReady = CursorUtil.getColumnIndexOrThrow(_cursor, "ready");
            final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            final int _cursorIndexOfAutoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSize");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyTime");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            // Presized from the row count, which is at most the number of distinct ids that were
            // bound.
            final List<ElementWidgetEntity> _result = new ArrayList<ElementWidgetEntity>(_cursor.getCount());
            // Walks every matching row. If nothing matches, the list comes back empty.
            while(_cursor.moveToNext()) {
                final ElementWidgetEntity _item_1;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Integer _tmpAppWidgetId;
                if (_cursor.isNull(_cursorIndexOfAppWidgetId)) {
                    _tmpAppWidgetId = null;
                } else {
                    _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                }
                final float _tmpOffsetX;
                _tmpOffsetX = _cursor.getFloat(_cursorIndexOfOffsetX);
                final float _tmpOffsetY;
                _tmpOffsetY = _cursor.getFloat(_cursorIndexOfOffsetY);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                final String _tmpVariables;
                if (_cursor.isNull(_cursorIndexOfVariables)) {
                    _tmpVariables = null;
                } else {
                    _tmpVariables = _cursor.getString(_cursorIndexOfVariables);
                }
                final Integer _tmpPaddingStart;
                if (_cursor.isNull(_cursorIndexOfPaddingStart)) {
                    _tmpPaddingStart = null;
                } else {
                    _tmpPaddingStart = _cursor.getInt(_cursorIndexOfPaddingStart);
                }
                final Integer _tmpPaddingEnd;
                if (_cursor.isNull(_cursorIndexOfPaddingEnd)) {
                    _tmpPaddingEnd = null;
                } else {
                    _tmpPaddingEnd = _cursor.getInt(_cursorIndexOfPaddingEnd);
                }
                final Integer _tmpPaddingTop;
                if (_cursor.isNull(_cursorIndexOfPaddingTop)) {
                    _tmpPaddingTop = null;
                } else {
                    _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
                }
                final Integer _tmpPaddingBottom;
                if (_cursor.isNull(_cursorIndexOfPaddingBottom)) {
                    _tmpPaddingBottom = null;
                } else {
                    _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                } else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final Integer _tmpWidgetWidth;
                if (_cursor.isNull(_cursorIndexOfWidgetWidth)) {
                    _tmpWidgetWidth = null;
                } else {
                    _tmpWidgetWidth = _cursor.getInt(_cursorIndexOfWidgetWidth);
                }
                final Integer _tmpWidgetHeight;
                if (_cursor.isNull(_cursorIndexOfWidgetHeight)) {
                    _tmpWidgetHeight = null;
                } else {
                    _tmpWidgetHeight = _cursor.getInt(_cursorIndexOfWidgetHeight);
                }
                final Integer _tmpOptionWidth;
                if (_cursor.isNull(_cursorIndexOfOptionWidth)) {
                    _tmpOptionWidth = null;
                } else {
                    _tmpOptionWidth = _cursor.getInt(_cursorIndexOfOptionWidth);
                }
                final Integer _tmpOptionHeight;
                if (_cursor.isNull(_cursorIndexOfOptionHeight)) {
                    _tmpOptionHeight = null;
                } else {
                    _tmpOptionHeight = _cursor.getInt(_cursorIndexOfOptionHeight);
                }
                final int _tmpTemp;
                _tmpTemp = _cursor.getInt(_cursorIndexOfTemp);
                final Integer _tmpReady;
                if (_cursor.isNull(_cursorIndexOfReady)) {
                    _tmpReady = null;
                } else {
                    _tmpReady = _cursor.getInt(_cursorIndexOfReady);
                }
                final Integer _tmpBackground;
                if (_cursor.isNull(_cursorIndexOfBackground)) {
                    _tmpBackground = null;
                } else {
                    _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
                }
                final Integer _tmpAutoSize;
                if (_cursor.isNull(_cursorIndexOfAutoSize)) {
                    _tmpAutoSize = null;
                } else {
                    _tmpAutoSize = _cursor.getInt(_cursorIndexOfAutoSize);
                }
                final Long _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                final Long _tmpModifyTime;
                if (_cursor.isNull(_cursorIndexOfModifyTime)) {
                    _tmpModifyTime = null;
                } else {
                    _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                }
                final Integer _tmpDeleted;
                if (_cursor.isNull(_cursorIndexOfDeleted)) {
                    _tmpDeleted = null;
                } else {
                    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                }
                // Builds each entity in the same column order as the other readers.
                _item_1 = new ElementWidgetEntity(_tmpId,_tmpAppWidgetId,_tmpOffsetX,_tmpOffsetY,_tmpWidth,_tmpHeight,_tmpVariables,_tmpPaddingStart,_tmpPaddingEnd,_tmpPaddingTop,_tmpPaddingBottom,_tmpAction,_tmpWidgetWidth,_tmpWidgetHeight,_tmpOptionWidth,_tmpOptionHeight,_tmpTemp,_tmpReady,_tmpBackground,_tmpAutoSize,_tmpCreateTime,_tmpModifyTime,_tmpDeleted);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool, on every exit path.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row whose temp column equals the argument, with no ORDER BY and no filter on
     * deleted. A value that no row holds yields an empty list.
     */
    @Override
    public List<ElementWidgetEntity> getElementWidgetsByTemp(final int temp) {
        // temp is quoted with backticks in the SQL. The match is exact integer equality.
        final String _sql = "select * from ElementWidgetEntity where `temp` = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int widens to long for binding, so an argument of 1 binds as 1L and compares equal
        // to a stored 1.
        _statement.bindLong(_argIndex, temp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appWidgetId");
            final int _cursorIndexOfOffsetX = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetX");
            final int _cursorIndexOfOffsetY = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetY");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfVariables = CursorUtil.getColumnIndexOrThrow(_cursor, "variables");
            final int _cursorIndexOfPaddingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingStart");
            final int _cursorIndexOfPaddingEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingEnd");
            final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
            final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfWidgetWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetWidth");
            final int _cursorIndexOfWidgetHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetHeight");
            final int _cursorIndexOfOptionWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "optionWidth");
            final int _cursorIndexOfOptionHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "optionHeight");
            final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
            final int _cursorIndexOfReady = CursorUtil.getColumnIndexOrThrow(_cursor, "ready");
            final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            final int _cursorIndexOfAutoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSize");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyTime");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            // Presized from the cursor's row count before the loop fills it.
            final List<ElementWidgetEntity> _result = new ArrayList<ElementWidgetEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ElementWidgetEntity _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Integer _tmpAppWidgetId;
                if (_cursor.isNull(_cursorIndexOfAppWidgetId)) {
                    _tmpAppWidgetId = null;
                } else {
                    _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                }
                final float _tmpOffsetX;
                _tmpOffsetX = _cursor.getFloat(_cursorIndexOfOffsetX);
                final float _tmpOffsetY;
                _tmpOffsetY = _cursor.getFloat(_cursorIndexOfOffsetY);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                final String _tmpVariables;
                if (_cursor.isNull(_cursorIndexOfVariables)) {
                    _tmpVariables = null;
                } else {
                    _tmpVariables = _cursor.getString(_cursorIndexOfVariables);
                }
                final Integer _tmpPaddingStart;
                if (_cursor.isNull(_cursorIndexOfPaddingStart)) {
                    _tmpPaddingStart = null;
                } else {
                    _tmpPaddingStart = _cursor.getInt(_cursorIndexOfPaddingStart);
                }
                final Integer _tmpPaddingEnd;
                if (_cursor.isNull(_cursorIndexOfPaddingEnd)) {
                    _tmpPaddingEnd = null;
                } else {
                    _tmpPaddingEnd = _cursor.getInt(_cursorIndexOfPaddingEnd);
                }
                final Integer _tmpPaddingTop;
                if (_cursor.isNull(_cursorIndexOfPaddingTop)) {
                    _tmpPaddingTop = null;
                } else {
                    _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
                }
                final Integer _tmpPaddingBottom;
                if (_cursor.isNull(_cursorIndexOfPaddingBottom)) {
                    _tmpPaddingBottom = null;
                } else {
                    _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                } else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final Integer _tmpWidgetWidth;
                if (_cursor.isNull(_cursorIndexOfWidgetWidth)) {
                    _tmpWidgetWidth = null;
                } else {
                    _tmpWidgetWidth = _cursor.getInt(_cursorIndexOfWidgetWidth);
                }
                final Integer _tmpWidgetHeight;
                if (_cursor.isNull(_cursorIndexOfWidgetHeight)) {
                    _tmpWidgetHeight = null;
                } else {
                    _tmpWidgetHeight = _cursor.getInt(_cursorIndexOfWidgetHeight);
                }
                final Integer _tmpOptionWidth;
                if (_cursor.isNull(_cursorIndexOfOptionWidth)) {
                    _tmpOptionWidth = null;
                } else {
                    _tmpOptionWidth = _cursor.getInt(_cursorIndexOfOptionWidth);
                }
                final Integer _tmpOptionHeight;
                if (_cursor.isNull(_cursorIndexOfOptionHeight)) {
                    _tmpOptionHeight = null;
                } else {
                    _tmpOptionHeight = _cursor.getInt(_cursorIndexOfOptionHeight);
                }
                final int _tmpTemp;
                _tmpTemp = _cursor.getInt(_cursorIndexOfTemp);
                final Integer _tmpReady;
                if (_cursor.isNull(_cursorIndexOfReady)) {
                    _tmpReady = null;
                } else {
                    _tmpReady = _cursor.getInt(_cursorIndexOfReady);
                }
                final Integer _tmpBackground;
                if (_cursor.isNull(_cursorIndexOfBackground)) {
                    _tmpBackground = null;
                } else {
                    _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
                }
                final Integer _tmpAutoSize;
                if (_cursor.isNull(_cursorIndexOfAutoSize)) {
                    _tmpAutoSize = null;
                } else {
                    _tmpAutoSize = _cursor.getInt(_cursorIndexOfAutoSize);
                }
                final Long _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                final Long _tmpModifyTime;
                if (_cursor.isNull(_cursorIndexOfModifyTime)) {
                    _tmpModifyTime = null;
                } else {
                    _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                }
                final Integer _tmpDeleted;
                if (_cursor.isNull(_cursorIndexOfDeleted)) {
                    _tmpDeleted = null;
                } else {
                    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                }
                // The row's own temp value is read back as well, so each entity in the list
                // carries the value that was matched on.
                _item = new ElementWidgetEntity(_tmpId,_tmpAppWidgetId,_tmpOffsetX,_tmpOffsetY,_tmpWidth,_tmpHeight,_tmpVariables,_tmpPaddingStart,_tmpPaddingEnd,_tmpPaddingTop,_tmpPaddingBottom,_tmpAction,_tmpWidgetWidth,_tmpWidgetHeight,_tmpOptionWidth,_tmpOptionHeight,_tmpTemp,_tmpReady,_tmpBackground,_tmpAutoSize,_tmpCreateTime,_tmpModifyTime,_tmpDeleted);
                _result.add(_item);
            }
            // Returns an empty list, not null, when nothing matches.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row whose appWidgetId equals the argument, or null if there is none. The
     * query has no LIMIT or ORDER BY, so when several rows share an appWidgetId, the one returned
     * depends on SQLite's scan order and the others are ignored.
     */
    @Override
    public ElementWidgetEntity getElementWidgetByAppWidgetId(final int appWidgetId) {
        // A NULL appWidgetId never equals a bound value, so rows without an appWidgetId are never
        // found by this method.
        final String _sql = "select * from ElementWidgetEntity where appWidgetId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int argument widens to long for binding, matching how appWidgetId is written in the
        // insert and update.
        _statement.bindLong(_argIndex, appWidgetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appWidgetId");
            final int _cursorIndexOfOffsetX = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetX");
            final int _cursorIndexOfOffsetY = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetY");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfVariables = CursorUtil.getColumnIndexOrThrow(_cursor, "variables");
            final int _cursorIndexOfPaddingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingStart");
            final int _cursorIndexOfPaddingEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingEnd");
            final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
            final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfWidgetWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetWidth");
            final int _cursorIndexOfWidgetHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetHeight");
            final int _cursorIndexOfOptionWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "optionWidth");
            final int _cursorIndexOfOptionHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "optionHeight");
            final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
            final int _cursorIndexOfReady = CursorUtil.getColumnIndexOrThrow(_cursor, "ready");
            final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            final int _cursorIndexOfAutoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSize");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyTime");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final ElementWidgetEntity _result;
            // Only the first row is read. Any further rows stay unread in the cursor and are
            // discarded when it closes.
            if(_cursor.moveToFirst()) {
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Integer _tmpAppWidgetId;
                if (_cursor.isNull(_cursorIndexOfAppWidgetId)) {
                    _tmpAppWidgetId = null;
                } else {
                    _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                }
                final float _tmpOffsetX;
                _tmpOffsetX = _cursor.getFloat(_cursorIndexOfOffsetX);
                final float _tmpOffsetY;
                _tmpOffsetY = _cursor.getFloat(_cursorIndexOfOffsetY);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                final String _tmpVariables;
                if (_cursor.isNull(_cursorIndexOfVariables)) {
                    _tmpVariables = null;
                } else {
                    _tmpVariables = _cursor.getString(_cursorIndexOfVariables);
                }
                final Integer _tmpPaddingStart;
                if (_cursor.isNull(_cursorIndexOfPaddingStart)) {
                    _tmpPaddingStart = null;
                } else {
                    _tmpPaddingStart = _cursor.getInt(_cursorIndexOfPaddingStart);
                }
                final Integer _tmpPaddingEnd;
                if (_cursor.isNull(_cursorIndexOfPaddingEnd)) {
                    _tmpPaddingEnd = null;
                } else {
                    _tmpPaddingEnd = _cursor.getInt(_cursorIndexOfPaddingEnd);
                }
                final Integer _tmpPaddingTop;
                if (_cursor.isNull(_cursorIndexOfPaddingTop)) {
                    _tmpPaddingTop = null;
                } else {
                    _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
                }
                final Integer _tmpPaddingBottom;
                if (_cursor.isNull(_cursorIndexOfPaddingBottom)) {
                    _tmpPaddingBottom = null;
                } else {
                    _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                } else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final Integer _tmpWidgetWidth;
                if (_cursor.isNull(_cursorIndexOfWidgetWidth)) {
                    _tmpWidgetWidth = null;
                } else {
                    _tmpWidgetWidth = _cursor.getInt(_cursorIndexOfWidgetWidth);
                }
                final Integer _tmpWidgetHeight;
                if (_cursor.isNull(_cursorIndexOfWidgetHeight)) {
                    _tmpWidgetHeight = null;
                } else {
                    _tmpWidgetHeight = _cursor.getInt(_cursorIndexOfWidgetHeight);
                }
                final Integer _tmpOptionWidth;
                if (_cursor.isNull(_cursorIndexOfOptionWidth)) {
                    _tmpOptionWidth = null;
                } else {
                    _tmpOptionWidth = _cursor.getInt(_cursorIndexOfOptionWidth);
                }
                final Integer _tmpOptionHeight;
                if (_cursor.isNull(_cursorIndexOfOptionHeight)) {
                    _tmpOptionHeight = null;
                } else {
                    _tmpOptionHeight = _cursor.getInt(_cursorIndexOfOptionHeight);
                }
                final int _tmpTemp;
                _tmpTemp = _cursor.getInt(_cursorIndexOfTemp);
                final Integer _tmpReady;
                if (_cursor.isNull(_cursorIndexOfReady)) {
                    _tmpReady = null;
                } else {
                    _tmpReady = _cursor.getInt(_cursorIndexOfReady);
                }
                final Integer _tmpBackground;
                if (_cursor.isNull(_cursorIndexOfBackground)) {
                    _tmpBackground = null;
                } else {
                    _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
                }
                final Integer _tmpAutoSize;
                if (_cursor.isNull(_cursorIndexOfAutoSize)) {
                    _tmpAutoSize = null;
                } else {
                    _tmpAutoSize = _cursor.getInt(_cursorIndexOfAutoSize);
                }
                final Long _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                }
                final Long _tmpModifyTime;
                if (_cursor.isNull(_cursorIndexOfModifyTime)) {
                    _tmpModifyTime = null;
                } else {
                    _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                }
                final Integer _tmpDeleted;
                if (_cursor.isNull(_cursorIndexOfDeleted)) {
                    _tmpDeleted = null;
                } else {
                    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                }
                // Builds the entity in the same argument order as every other reader in this
                // class.
                _result = new ElementWidgetEntity(_tmpId,_tmpAppWidgetId,_tmpOffsetX,_tmpOffsetY,_tmpWidth,_tmpHeight,_tmpVariables,_tmpPaddingStart,_tmpPaddingEnd,_tmpPaddingTop,_tmpPaddingBottom,_tmpAction,_tmpWidgetWidth,_tmpWidgetHeight,_tmpOptionWidth,_tmpOptionHeight,_tmpTemp,_tmpReady,_tmpBackground,_tmpAutoSize,_tmpCreateTime,_tmpModifyTime,_tmpDeleted);
            } else {
                // No row carries this appWidgetId.
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor comes before releasing the pooled query, on both the return and
            // the exception path.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists the type converters this DAO needs. There are none, because every column maps directly
     * to an SQLite integer, real or text value.
     */
    public static List<Class<?>> getRequiredConverters() {
        // An empty list signals that no converter has to be supplied before this DAO is used.
        return Collections.emptyList();
    }
}
