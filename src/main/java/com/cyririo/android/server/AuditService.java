/*
 * Wraps the audit endpoints in blocking calls: each method builds a request through
 * ServiceRequestCreator, runs it with AsyncRequestWithError.doRequest, throws
 * AsyncRequestException carrying the response when it is not successful, and turns the JSON body
 * into model objects. Failures to build the request or parse the body are rethrown as
 * ApplicationException, except in submitAudit. The only shared state is the Context, which
 * supplies the current job id from PreferencesHelper for the write calls. A process-wide instance
 * bound to the application object is reached through getInstance.
 */
package com.cyririo.android.server;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditWithExpandedLocationsDto;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements communication with audit-related services
 */
public class AuditService {
	protected static final String TAG = AuditService.class.getName();

	private Context mContext;
	
	/**
	 * Returns the holder's instance; the holder class is only initialized, and the instance built,
	 * on the first call, using CyriRioApplication.getInstance() as context, so the application
	 * object must already exist by then.
	 */
	public static AuditService getInstance() {
		return AuditServiceWrapper.INSTANCE;
	}
	
	public AuditService(Context context) {
		mContext = context;
	}

    /**
     * Posts the audit output for the job id stored in preferences and returns the server's reply
     * parsed as an AuditWithExpandedLocationsDto. The inner try catches only body parsing, so a
     * malformed reply and a request that could not be encoded give different ApplicationException
     * messages.
     */
    public AuditWithExpandedLocationsDto submitAuditOutput(String token, JSONObject output) throws ApplicationException, AsyncRequestException {
        try {
            HttpPost request = ServiceRequestCreator.createUpdateAuditOutput(token, output,
                    PreferencesHelper.getCurrentJobId(mContext));
            AsyncRequestResponse response = new AsyncRequestWithError(mContext, "SubmitAuditOutput").doRequest(request);
            if (!response.isSuccessful()) {
                throw new AsyncRequestException(response);
            }
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                return new AuditWithExpandedLocationsDto(jsonObject);
            } catch (JSONException ex) {
                throw new ApplicationException("Failed to parse submit outcome response", ex);
            }
        } catch (UnsupportedEncodingException ex) {
            throw new ApplicationException("Failed to create audit output request", ex);
        }
    }

	public ArrayList<MissionAudit> getAvailableAudits(String token, int startFrom, int count, int sortIndex, int currentOrder, String mission) throws AsyncRequestException, ApplicationException {
		try {
			HttpPost request = ServiceRequestCreator.AuditService.createGetAvailableAudits(token, startFrom, count, sortIndex, currentOrder, mission, mission, mission, mission, mission, mission);
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetAuditsRequest").doRequest(request);
			if (!response.isSuccessful())
				throw new AsyncRequestException(response);
			
			// The body must be a top-level JSON array; each element becomes one MissionAudit in
			// order, so an empty array yields an empty list, and a non-object element throws
			// JSONException, reported as ApplicationException.
			JSONArray array = new JSONArray(response.getMessage());
			ArrayList<MissionAudit> result = new ArrayList<MissionAudit>(array.length());
			for(int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				MissionAudit audit = new MissionAudit(item);
				result.add(audit);
			}
			
			return result;
		} catch (JSONException ex) {
			throw new ApplicationException("Failed to parse available audits", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new ApplicationException("Failed to create get audits request", ex);
		} 	
	}

    public ArrayList<ReportedMissionOtherItem> getReportedMissionOtherItems(String token, int missionId, int purchaseSellList) throws AsyncRequestException, ApplicationException {
        // Building this GET needs no checked-exception handling, unlike the POST builders, so only
        // the reply parsing is wrapped in a try.
        HttpGet request = ServiceRequestCreator.AuditService.createGetReportedMissionItems(token, missionId, purchaseSellList);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext).doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        try {
            JSONArray jsonArray = new JSONArray(response.getMessage());
            ArrayList<ReportedMissionOtherItem> result = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(new ReportedMissionOtherItem(jsonArray.getJSONObject(i)));
            }
            return result;
        } catch (JSONException ex) {
            throw new ApplicationException("Failed to parse the list of mission other items", ex);
        }
    }

	public ServiceResult submitAudit(String token, JSONObject data) throws AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.createSubmitMissionAudit(token, data, PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "SubmitAudit").doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			}
			// The reply body is never read: any successful status yields a fresh success result
			// with no message.
			return new ServiceResult(true, null);
		} catch (UnsupportedEncodingException ex) {
			// An encoding failure is reported as AsyncRequestException here rather than
			// ApplicationException, matching this method's throws clause.
			throw new AsyncRequestException(ex);
		}
	}

    public ServiceResult setReportedItemApprovalStatusSync(String token, int auditId, List<Integer> itemIds, ReportedMissionOtherItem.AuditorApprovalStatus status) throws ApplicationException, AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.AuditService.createSetReportedItemApprovalStatus(
                    token, auditId, itemIds, status, PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "AuditItemApprovalRequest").doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			}
			// The reply must be a JSON object; a parse failure is caught below and rethrown with
			// the same message as a request-building failure.
			return new ServiceResult(new JSONObject(response.getMessage()));
		} catch (JSONException ex) {
			throw new ApplicationException("Failed to create approval request", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new ApplicationException("Failed to create approval request", ex);
		}
	}

	public static final class AuditServiceWrapper {
		public static AuditService INSTANCE = new AuditService(CyriRioApplication.getInstance());
	}

}
