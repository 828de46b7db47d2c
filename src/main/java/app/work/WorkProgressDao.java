/*
 * Stores and deletes WorkProgress rows in a Room database. An insertion adapter writes a work spec
 * id and a serialized progress blob, and two shared statements delete either one spec's row or the
 * whole table. Each delete acquires its statement, binds its arguments, runs it inside a
 * transaction and releases the statement in finally so it can be reused.
 */
package app.work;

import androidx.work.impl.model.WorkProgress;

import java.util.Collections;
import java.util.List;

public final class WorkProgressDao implements WorkProgressRepository {
    private final androidx.room.RoomDatabase database;
    private final androidx.room.EntityInsertionAdapter<WorkProgress> insertionAdapter;
    private final androidx.room.SharedSQLiteStatement deleteByIdStatement;
    private final androidx.room.SharedSQLiteStatement deleteAllStatement;

    public WorkProgressDao(androidx.room.RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<WorkProgress>(database) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row that conflicts on a unique key is replaced rather
                // than raising an error.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, WorkProgress entity) {
                // Placeholders are 1-based: index 1 is work_spec_id and index 2 is progress. Null
                // values are bound explicitly with bindNull.
                if (entity.getWorkSpecId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getWorkSpecId());
                }

                // The progress Data object is turned into bytes by WorkManager's internal
                // serializer and stored as a blob.
                byte[] progressBytes = androidx.work.Data.toByteArrayInternal(entity.getProgress());
                if (progressBytes == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, progressBytes);
                }
            }
        };

        this.deleteByIdStatement = new androidx.room.SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };

        this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {
        // Fails fast if called from inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteByIdStatement.acquire();

        if (workSpecId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workSpecId);
        }

        // setTransactionSuccessful runs only when the delete does not throw, so endTransaction
        // commits on success and rolls back otherwise. The release in finally returns the
        // statement either way.
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(statement);
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteAllStatement.acquire();

        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }
}
