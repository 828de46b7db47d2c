package app.work;

import java.util.Collections;
import java.util.List;

/**
 * DAO for the WorkProgress table. Each delete runs in its own transaction and hands its shared
 * statement back when done.
 */
public final class WorkProgressDao implements WorkProgressRepository {
    private final v4.Database database;
    private final v4.EntityInsertAdapter<WorkProgress> insertionAdapter;
    private final v4.SharedStatement deleteByIdStatement;
    private final v4.SharedStatement deleteAllStatement;

    public WorkProgressDao(v4.Database database) {
        this.database = database;
        this.insertionAdapter = new v4.EntityInsertAdapter<WorkProgress>(database) {
            @Override
            public String createQuery() {
                // With SQLite's OR REPLACE, a uniqueness conflict replaces the old row instead of
                // failing the insert.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(z4.SqlStatement statement, WorkProgress entity) {
                if (entity.getWorkSpecId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getWorkSpecId());
                }

                // Progress is stored as a blob, and a null conversion result is written as SQL
                // NULL.
                byte[] progressBytes = androidx.work.Data.l(entity.getProgress());
                if (progressBytes == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, progressBytes);
                }
            }
        };

        this.deleteByIdStatement = new v4.SharedStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };

        this.deleteAllStatement = new v4.SharedStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    /**
     * Empty because progress is converted inline in bind.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {
        this.database.assertNotSuspendingTransaction();
        z4.SqlStatement statement = this.deleteByIdStatement.acquire();

        // A null id binds NULL. Since "work_spec_id=NULL" is never true in SQL, no row is deleted.
        if (workSpecId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workSpecId);
        }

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
        z4.SqlStatement statement = this.deleteAllStatement.acquire();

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
