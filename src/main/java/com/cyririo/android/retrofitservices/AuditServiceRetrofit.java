/*
 * Gives access to the audit REST endpoints through a lazily built Retrofit proxy, and keeps a
 * local ORMLite copy of the auditable members. getAuditableMembers starts an asynchronous fetch.
 * Its success callback replaces the local table through saveAuditableMembersToDb, and the query
 * methods then read that table. Each database method gets the OpenHelperManager helper and
 * releases it in a finally block, so every get is paired with a release. resetApi drops the cached
 * proxy so the next getApi builds a new one, and the shared instance lives in the nested wrapper
 * class.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditReport;
import com.cyririo.android.auditor.model.AuditWithExpandedLocationsDto;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.auditor.model.AuditedLocations;
import com.cyririo.android.auditor.model.LastAuditInformation;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.NewAuditRequest;
import com.cyririo.android.auditor.model.ResetLocationAuditResponse;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class AuditServiceRetrofit {
    protected static final String TAG = AuditServiceRetrofit.class.getCanonicalName();
    /**
     * Context used both to build the RestManager and to get the ORMLite database helper.
     */
    private Context mContext;

    /**
     * The wrapper's INSTANCE is created when the wrapper class is first initialized, which happens
     * on the first call here.
     */
    public static AuditServiceRetrofit getInstance() {
        return AuditServiceWrapper.INSTANCE;
    }

    /**
     * Cached proxy: null until the first getApi call, and set back to null by resetApi.
     */
    private AuditServiceApi api;

    /**
     * After this, the next getApi call creates a new proxy from a new RestManager.
     */
    public void resetApi(){
        Log.d(TAG, "resetApi");
        this.api = null;
    }
    public AuditServiceRetrofit(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Builds the proxy only when none is cached, using the Gson built by UtilBuilderConverter and
     * the Accept and Content-Type header types.
     */
    public AuditServiceApi getApi() {
        if (api == null) {
            api = new RestManager(mContext)
                    .createRetrofitService(AuditServiceApi.class,
                            GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()), HeaderTypes.ACCEPT_HEADER, HeaderTypes.CONTENT_TYPE);
        }
        return api;
    }

    /**
     * Always returns null. The members arrive only through the callback, which writes them to the
     * database, so callers read them afterwards with the getAuditableMembers...FromDb methods. It
     * uses the singleton's proxy, not this object's.
     */
    public List<AuditableMember> getAuditableMembers(){
        Call<List<AuditableMember>> call = AuditServiceRetrofit.getInstance().getApi().getInternalAuditableMember(PreferencesHelper.getToken(CyriRioApplication.getInstance()));
        // The logged path keeps the literal {token} placeholder, so the token value itself is not
        // written to the log.
        Log.d(TAG, "Calling Retrofit GET: " +PreferencesHelper.getServerURL(CyriRioApplication.getInstance())+"/UserService/users/auditable/{token}");
        call.enqueue(new Callback<List<AuditableMember>>() {
            @Override
            public void onResponse(final Call<List<AuditableMember>> call, final Response<List<AuditableMember>> response) {
                // A successful status with a null body is treated like an HTTP error and goes to
                // the else branch.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Response: Message: " + response.message() + " Body: " + response.body().toString());
                    final List<AuditableMember> body = response.body();
                    try {
                        saveAuditableMembersToDb(body);
                    } catch (AsyncRequestException e) {
                        CyririoErrorHelper.logException(TAG, "Error saving data", e);
                    }
                } else {
                    ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance().getApplicationContext(), response);
                }
            }

            @Override
            public void onFailure(final Call<List<AuditableMember>> call, final Throwable t) {
                // Reached when no HTTP response was obtained, for example on a network or
                // conversion error.
                CyririoErrorHelper.logException(TAG, "RetrofitError, networkError? ", t);
            }
        });
        return null;
    }

    /**
     * Empties the whole table first and then inserts each member inside callBatchTasks, so the
     * table ends up holding only the list passed in.
     */
    public void saveAuditableMembersToDb(final List<AuditableMember> auditableMembers) throws AsyncRequestException {
        final OfflineDatabaseHelper db = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AuditableMember, Integer> auditableMemberDAO = db.getAuditableMemberDao();
            TableUtils.clearTable(auditableMemberDAO.getConnectionSource(), AuditableMember.class);
            auditableMemberDAO.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call()  throws Exception {
                    for (AuditableMember auditableMember : auditableMembers) {
                        auditableMemberDAO.create(auditableMember);
                    }
                    return null;
                }
            });

        }
        catch (SQLException ex) {
            // SQL errors are reported with code 500 and the "Client.SqlError" key.
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", ex.getMessage(), null, ex);
        }
        catch (Exception ex) {
            // Any other exception thrown from the batch callable ends up here, wrapped in an
            // ApplicationException.
            throw new AsyncRequestException(new ApplicationException("Failed to insert airlines into table", ex));
        } finally {
            // Releases the helper obtained at the start, whether the method succeeded or threw.
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Filters in two stages: SQL matches a firstName prefix and sorts ascending, then Java keeps
     * only members whose project ids contain every requested id. Example: prefix "An" with
     * projectIds [3, 7] keeps a member with [3, 5, 7] but drops one with [3, 5]. An empty
     * projectIds keeps every prefix match, and a null projectIds makes containsAll throw.
     */
    public ArrayList<AuditableMember> getAuditableMembersFromDb(final String wildCardLike, final List<Integer> projectIds) throws AsyncRequestException {

        ArrayList<AuditableMember> retVal = null;
        final OfflineDatabaseHelper db = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AuditableMember, Integer> auditableMemberDAO = db.getAuditableMemberDao();

            retVal = new ArrayList<>();
            QueryBuilder<AuditableMember, Integer> qb = auditableMemberDAO.queryBuilder();
            if (wildCardLike != null) {
                Where<AuditableMember, Integer> where = qb.where();
                where.like("firstName", wildCardLike + "%");
            }
            qb.orderBy("firstName", true);

            // The cast assumes the DAO returns an ArrayList.
            final ArrayList<AuditableMember> auditableMembers = (ArrayList<AuditableMember>) auditableMemberDAO.query(qb.prepare());

            for (AuditableMember am : auditableMembers) {
                List<Integer> amList =  am.getProjectIds();
                if (amList.containsAll(projectIds)){
                    retVal.add(am);
                }
            }
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", ex.getMessage(), null, ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return retVal;
    }

    /**
     * Same ordering as the filtered query, but with no prefix or project condition.
     */
    public ArrayList<AuditableMember> getAllAuditableMembersFromDb() throws AsyncRequestException {
        final OfflineDatabaseHelper db = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AuditableMember, Integer> auditableMemberDAO = db.getAuditableMemberDao();

            QueryBuilder<AuditableMember, Integer> qb = auditableMemberDAO.queryBuilder();
            qb.orderBy("firstName", true);

            return (ArrayList<AuditableMember>) auditableMemberDAO.query(qb.prepare());
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", ex.getMessage(), null, ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns null both when no row has this id and when a SQL error occurs; the error is only
     * logged.
     */
    public AuditableMember getAuditableMemberByIdFromDb(int id){
        final OfflineDatabaseHelper db = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AuditableMember, Integer> auditableMemberDAO = db.getAuditableMemberDao();
            return auditableMemberDAO.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Selects the rows whose id is in the list; on a SQL error it prints the stack trace and
     * returns null, so callers must handle null.
     */
    public List<AuditableMember> getAuditableMemberWhereIdsFromDb(List<Integer> ids){
        final OfflineDatabaseHelper db = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AuditableMember, Integer> auditableMemberDAO = db.getAuditableMemberDao();
            QueryBuilder<AuditableMember, Integer> qb = auditableMemberDAO.queryBuilder();
            Where<AuditableMember, Integer> where = qb.where();
            where.in("id",ids);

            return auditableMemberDAO.query(qb.prepare());
        }catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
        /**
         * Each endpoint puts the session token into the {token} path segment; most also send the
         * job or project id as a query parameter.
         */
        public interface AuditServiceApi {

        String AUDIT_SERVICE = "/AuditService/";
        /**
         * Only getAuditData uses this prefix; every other audit endpoint uses AUDIT_SERVICE.
         */
        String AUDIT_SERVICE_COMPRESSED = "/AuditServiceCompressed/";


        final String TOKEN = "token";
        final String TOKEN_IN_PATH = "{token}";


        @GET(AUDIT_SERVICE + "auditreport/v2/{token}/auditid")
        public Call<AuditReport> getAuditReportByAuditId(@Path(TOKEN) String token, @Query("audit") int missionAuditId, @Query("job") int projectId);

        @GET(AUDIT_SERVICE + "auditreport/{token}/{auditReportId}")
        public Call<AuditReport> getAuditReport(@Path(TOKEN) String token, @Path("auditReportId") int auditReportId);

        @GET(AUDIT_SERVICE_COMPRESSED + "auditdata/v2/{token}")
        public Call<MissionAudit> getAuditData(@Path(TOKEN) String token, @Query("audit") int auditId, @Query("job") Integer projectId, @Query("type") int filterList);

        @GET(AUDIT_SERVICE + "auditablemissiontypes/{token}")
        Call<ArrayList<MissionType>> getMissionTypes(@Path(TOKEN) String token, @Query("airline") int airlineId, @Query("auditedcompany") int auditedCompanyId, @Query("airplane") int airplaneId, @Query("job") int jobId);

        /**
         * The audited locations go in the request body, while the mission audit id and job id go
         * in the query string.
         */
        @POST(AUDIT_SERVICE + "markauditlocationoutputs/{token}")
        Call<AuditWithExpandedLocationsDto> markAuditLocationOutputs(@Path(TOKEN) String token, @Query("missionAuditId") int missionAuditId, @Body ArrayList<AuditedLocations> auditedMissionLocations, @Query("job") int jobId);

        @POST(AUDIT_SERVICE + "startmissionaudit/v2/{token}")
        Call<ServiceResult> startAudit(@Path(TOKEN) String token, @Query("missionAudit") int mission, @Query("job") int projectId);

        @POST(AUDIT_SERVICE + "searchstart/v2/{token}/audit")
        Call<MissionAudit> createOrSearchAndStartAudit(@Path(TOKEN) String token, @Query("job") int projectId, @Body NewAuditRequest newAuditRequest);

        @POST(AUDIT_SERVICE + "missionaudit/resetlocation/{token}")
        Call<ResetLocationAuditResponse> resetAuditLocation(@Path(TOKEN) String token, @Query("job") int projectId, @Query("missionauditid") int missionAuditId, @Query("airplaneitemid") int airplaneItemId);

        /**
         * The body is a string-to-integer map whose keys are chosen by the caller.
         */
        @POST(AUDIT_SERVICE + "missionaudit/{token}")
        Call<MissionAudit> createAuditMission(@Path(TOKEN) String token, @Query("job") int projectId, @Body HashMap<String, Integer> missionRequest);

        @DELETE(AUDIT_SERVICE + "missionaudit/delete/{token}")
        Call<ServiceResult> deleteAudit(@Path(TOKEN) String token, @Query("missionauditid") int missionAuditid, @Query("job") int jobId);

        @GET(AUDIT_SERVICE + "missionaudit/lastperformed/airline/{token}")
        public Call<Airline> getAirlineFromLastPerformedAudit(@Path(TOKEN) String token, @Query("jobid") int jobId, @Query("airportid") int airportId);

        @GET(AUDIT_SERVICE + "missionaudit/lastperformed/{token}")
        public Call<LastAuditInformation> getLastPerformedAudit(@Path(TOKEN) String token, @Query("jobid") int jobId, @Query("airlineId") int airlineId, @Query("airportid") int airportId);

        /**
         * Absolute path outside the audit prefix; getAuditableMembers calls this endpoint.
         */
        @GET("/UserService/users/auditable/{token}")
        Call<List<AuditableMember>> getInternalAuditableMember(@Path(TOKEN) String token);
    }
        public static final class AuditServiceWrapper {
            /**
             * Created with the application object as its Context, so it is not tied to any one
             * screen.
             */
            public static AuditServiceRetrofit INSTANCE = new AuditServiceRetrofit(CyriRioApplication.getInstance());
        }
}
