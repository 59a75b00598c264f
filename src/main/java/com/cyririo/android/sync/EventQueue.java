/*
 * Stores offline events in an ORMLite-managed SQLite table and serves them back as a queue ordered
 * by timeAdded. A single instance is created lazily on the first getInstance call, built from the
 * application context, and shared by all callers. Every method borrows the database helper from
 * OpenHelperManager and hands it back in a finally block, so the helper's use count stays balanced
 * even when a query throws. Reads favor Pending events and fall back to PendingRetry or
 * PendingMoreRetries events only when no Pending event exists, while the removal and update
 * methods act on whatever rows match. Any SQLException reaches callers as SqlRequestException.
 */
package com.cyririo.android.sync;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class EventQueue {
    /**
     * Created on the first getInstance call and holding the application context rather than an
     * activity's, so it can outlive any single screen.
     */
    private static EventQueue INSTANCE;

    public static EventQueue getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventQueue(CyriRioApplication.getInstance().getApplicationContext());
        }

        return INSTANCE;
    }

    private final Context mContext;

    private EventQueue(Context context) {
        mContext = context;
    }

    public void add(OfflineEvent event) throws SqlRequestException {
        // Every method starts this way; the matching releaseHelper in finally must stay, or the
        // helper's reference count never drops back.
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);
            // createOrUpdate inserts when no row has the event's id (a new event's generated id is
            // still 0) and otherwise updates that row, so adding an already stored event again
            // does not duplicate it.
            dao.createOrUpdate(event);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the oldest Pending event. Only when none is Pending does it fall back to the oldest
     * event waiting for a retry (PendingRetry or PendingMoreRetries). Events in other statuses are
     * never returned. Returns null when neither kind exists.
     */
    public OfflineEvent element() throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);

            // Ascending timeAdded with limit 1 selects the single oldest Pending row; when two
            // rows share a timeAdded, the database decides which one comes back.
            List<OfflineEvent> events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).limit(1L).where().eq("status", OfflineEvent.Status.Pending).prepare());
            if (events.size() == 1) {
                return events.get(0);
            }

            // Both retry statuses are searched together, so the older event wins whatever its
            // status: a PendingMoreRetries event added at 1000 is returned before a PendingRetry
            // event added at 2000.
            events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).limit(1L).where().in("status", OfflineEvent.Status.PendingRetry, OfflineEvent.Status.PendingMoreRetries).prepare());
            if (events.size() > 0) {
                return events.get(0);
            }

            return null;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns all Pending events of the given type, oldest first. Events of that type waiting for a
     * retry come back only when no Pending ones exist, so the two groups never mix in one result.
     */
    public List<OfflineEvent> elements(OfflineEvent.Type type) throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);

            List<OfflineEvent> events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).where().eq("type", type).and().eq("status", OfflineEvent.Status.Pending).prepare());
            // An empty Pending list triggers the retry query, and that second result is returned
            // as it comes back.
            if (events == null || events.size() == 0) {
                events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).where().eq("type", type).and().in("status", OfflineEvent.Status.PendingRetry, OfflineEvent.Status.PendingMoreRetries).prepare());
            }

            return events;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Uses the same two-step selection as elements(Type), but across all types: every Pending
     * event oldest first, or, only when none is Pending, every event waiting for a retry; Error
     * and PendingDelete rows never appear.
     */
    public List<OfflineEvent> elements() throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);

            List<OfflineEvent> events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).where().eq("status", OfflineEvent.Status.Pending).prepare());
            if (events == null || events.size() == 0) {
                events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).where().in("status", OfflineEvent.Status.PendingRetry, OfflineEvent.Status.PendingMoreRetries).prepare());
            }

            return events;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Removes and returns the oldest row of any status, including Error and PendingDelete, unlike
     * element(); returns null when the table is empty. The row is read and then deleted by id as
     * two separate statements, and the object returned is the copy read before deletion.
     */
    public OfflineEvent remove() throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);

            List<OfflineEvent> events = dao.query(dao.queryBuilder().orderBy("timeAdded", true).limit(1L).prepare());
            if (events.size() != 1) return null;

            dao.deleteById(events.get(0).getId());
            return events.get(0);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Deletes by the event's id and returns the number of rows removed, which is 0 when no row has
     * that id.
     */
    public int remove(final OfflineEvent offlineEvent) throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);
            return dao.delete(offlineEvent);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Deletes every row whose id matches an event in the list; the count covers only rows actually
     * removed, so it can be smaller than the list size.
     */
    public int remove(final List<OfflineEvent> offlineEvents) throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);
            return dao.delete(offlineEvents);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Bulk-deletes every row in the given status, for example all Error events, and returns how
     * many were removed.
     */
    public int remove(OfflineEvent.Status status) throws SqlRequestException {
        OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = helper.getDao(OfflineEvent.class);
            DeleteBuilder<OfflineEvent, Integer> builder = dao.deleteBuilder();
            builder.where().eq("status", status);
            return builder.delete();
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Writes each event's current fields back to its row by id; events that are not already in the
     * table are not inserted.
     */
    public void update(final List<OfflineEvent> offlineEvents) throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);

            try {
                // callBatchTasks runs the updates as one batch and is declared to throw Exception,
                // so the inner handler wraps its failures, while the outer catch handles the
                // SQLException from getDao.
                dao.callBatchTasks(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        for (OfflineEvent offlineEvent : offlineEvents) {
                            dao.update(offlineEvent);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                throw new SqlRequestException(e);
            }
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Persists in-memory changes such as a new status or the retry count from incrementRetries;
     * returns the number of rows updated, which is 0 when the id is not stored.
     */
    public int update(final OfflineEvent offlineEvent) throws SqlRequestException {
        OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<OfflineEvent, Integer> dao = dbHelper.getDao(OfflineEvent.class);
            return dao.update(offlineEvent);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
