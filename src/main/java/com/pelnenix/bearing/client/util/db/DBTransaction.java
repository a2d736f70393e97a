package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work done inside one transaction; it commits only when runWithDb returns true.
 */
public interface DBTransaction {
    boolean runWithDb(SQLiteDatabaseHolder dbHolder);
}
