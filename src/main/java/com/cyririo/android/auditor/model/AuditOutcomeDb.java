/*
 * Reads, writes and deletes AuditOutcomeUserChoice rows through ORMLite DAOs from the shared
 * offline database helper obtained in the constructor. Rows are found by audit id plus outcome
 * process id. Lookups return the first match or null. Every method catches SQLException, logs it
 * and carries on as if nothing matched or changed, so callers can't tell an error from an empty
 * result. The delete methods use the helper's dedicated DAO getter, while the others fetch a DAO
 * by class on each call.
 */
package com.cyririo.android.auditor.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.offline.OfflineDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AuditOutcomeDb {

    private static final String TAG = AuditOutcomeDb.class.getName();

    private OfflineDatabaseHelper mHelper;

    public AuditOutcomeDb(Context context) {
        // OpenHelperManager hands back a shared helper and counts the users it has given it to.
        mHelper=  OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
    }

    public void addUserChoice(AuditOutcomeUserChoice choice){

        try {
            Dao<AuditOutcomeUserChoice,Integer> mDao = mHelper.getDao(AuditOutcomeUserChoice.class);
            // createOrUpdate inserts when the id is unset. A new choice has id 0, so it becomes a
            // new row even when a row for the same audit and outcome process already exists. Pass
            // an object read back from the database to update that row in place.
            mDao.createOrUpdate(choice);
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
    }

    /**
     * Only rows with a stored choice count. For example, with rows (audit 5, process 7, choice
     * null, submitted) and (5, 7, true, not submitted), only the second is returned.
     */
    public AuditOutcomeUserChoice getUserChoice(int auditId, int outcomeProcessId){

        List<AuditOutcomeUserChoice> results = new ArrayList<>();
        try {
            Dao<AuditOutcomeUserChoice,Integer> mDao = mHelper.getDao(AuditOutcomeUserChoice.class);
            QueryBuilder<AuditOutcomeUserChoice,Integer> outcomeProcessQB = mDao.queryBuilder();
            Where<AuditOutcomeUserChoice,Integer> where = outcomeProcessQB.where();
            where.eq(AuditOutcomeUserChoice.AUDIT_ID_COLUMN,auditId)
                    .and()
                    .eq(AuditOutcomeUserChoice.OUTCOME_PROCESS_ID,outcomeProcessId)
                    .and()
                    .isNotNull(AuditOutcomeUserChoice.USER_CHOICE);
            PreparedQuery<AuditOutcomeUserChoice> preparedQuery = outcomeProcessQB.prepare();
            results = mDao.query(preparedQuery);
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
        // When several rows match, which one is first depends on the database, because the query
        // sets no order.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Matches submitted rows whatever their choice column holds, null included.
     */
    public AuditOutcomeUserChoice getWasSubmitted(int auditId, int outcomeProcessId){

        List<AuditOutcomeUserChoice> results = new ArrayList<>();
        try {

            Dao<AuditOutcomeUserChoice,Integer> mDao = mHelper.getDao(AuditOutcomeUserChoice.class);
            QueryBuilder<AuditOutcomeUserChoice,Integer> outcomeProcessQB = mDao.queryBuilder();
            Where<AuditOutcomeUserChoice,Integer> where = outcomeProcessQB.where();
            where.eq(AuditOutcomeUserChoice.AUDIT_ID_COLUMN,auditId)
                    .and()
                    .eq(AuditOutcomeUserChoice.OUTCOME_PROCESS_ID,outcomeProcessId)
                    .and()
                    .eq(AuditOutcomeUserChoice.WAS_SUBMITTED, Boolean.TRUE);
            PreparedQuery<AuditOutcomeUserChoice> preparedQuery = outcomeProcessQB.prepare();
            results = mDao.query(preparedQuery);
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Uses the same filter as getUserChoice but only reports whether a row exists; an SQL error
     * gives false.
     */
    public boolean isAlreadyAChoice(int auditId, int outComeProcessId){

        List<AuditOutcomeUserChoice> results = new ArrayList<>();
        try {
            Dao<AuditOutcomeUserChoice,Integer> mDao = mHelper.getDao(AuditOutcomeUserChoice.class);
            QueryBuilder<AuditOutcomeUserChoice,Integer> outcomeProcessQB = mDao.queryBuilder();
            Where<AuditOutcomeUserChoice,Integer> where = outcomeProcessQB.where();
            where.eq(AuditOutcomeUserChoice.AUDIT_ID_COLUMN,auditId)
                    .and()
                    .eq(AuditOutcomeUserChoice.OUTCOME_PROCESS_ID,outComeProcessId)
                    .and()
                    .isNotNull(AuditOutcomeUserChoice.USER_CHOICE);
            PreparedQuery<AuditOutcomeUserChoice> preparedQuery = outcomeProcessQB.prepare();

            results = mDao.query(preparedQuery);
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
        return !results.isEmpty();
    }

    /**
     * Removes every row of the audit, submitted or not.
     */
    public void deleteAllChoices(int auditId){
        try {
            DeleteBuilder<AuditOutcomeUserChoice, Integer> deleteBuilder = mHelper.getAuditOutcomeUserChoiceDao().deleteBuilder();
            deleteBuilder.where()
                    .eq(AuditOutcomeUserChoice.AUDIT_ID_COLUMN,auditId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
    }

    /**
     * Deletes every row for this audit and outcome process, submitted ones too, so afterwards both
     * getUserChoice and getWasSubmitted return null for the pair.
     */
    public void resetChoices(int auditId, int outcomeProcessId){

        try {
            DeleteBuilder<AuditOutcomeUserChoice,Integer> deleteBuilder = mHelper.getAuditOutcomeUserChoiceDao().deleteBuilder();
            deleteBuilder.where()
                    .eq(AuditOutcomeUserChoice.AUDIT_ID_COLUMN,auditId)
                    .and()
                    .eq(AuditOutcomeUserChoice.OUTCOME_PROCESS_ID,outcomeProcessId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            CyririoErrorHelper.logException("SQL exception in Audit DB ",e);
        }
    }
}
