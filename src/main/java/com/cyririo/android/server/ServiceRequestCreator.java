/*
 * Builds, but does not send, Apache HttpClient requests for the app's back-end REST services, with
 * one static factory method per endpoint. Each method reads the base URL through getServerURL,
 * appends a service name constant, an endpoint path, usually the session token as a path segment,
 * and query parameters, then returns an HttpGet, HttpPost or HttpDelete. POST bodies are JSON
 * written as UTF-8 text with matching Accept and Content-type headers, while photo uploads stream
 * a file as a chunked body. Some requests carry NO_TOKEN_HEADER or UPDATE_SESSION_HEADER for
 * whatever component later executes them. Nested static classes group the factories by area and
 * share the outer constants and getServerURL.
 */
package com.cyririo.android.server;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.login.model.SecurityAnswer;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.notificationservice.NotificationRequestData;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.controller.StatType;
import com.cyririo.android.resources.model.ResourceType;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequestCreator
{

    /**
     * Tag for the Log.d calls in the pause, resume and item history builders; getName yields the
     * fully qualified class name.
     */
    private static final String TAG = ServiceRequestCreator.class.getName();

    // service api names
    public static final String statsServiceAPI = "StatsService";
    /**
     * Each service name becomes the first path segment after the server URL, so URLs read
     * server/service/endpoint/token?query; renaming a constant moves every endpoint that uses it.
     */
    public static final String userServiceAPI = "UserService";
    public static final String missionServiceAPI = "MissionService";
    /**
     * A separate service segment used only by the heavier mission detail builders (alldetails,
     * currentmemberalldetails, missionotheritemsrecentmissions, memrbersdetails); every other
     * mission builder uses missionServiceAPI.
     */
    public static final String missionServiceAPICompressed = "MissionServiceCompressed";
    public static final String utilServiceAPI = "UtilService";
    public static final String configurationServiceAPI = "ConfigurationService";
    public static final String teamServiceAPI = "TeamService";
    public static final String profileServiceAPI = "ProfileService";
    public static final String auditServiceAPI = "AuditService";
    public static final String messageServiceAPI = "MessageService";
    public static final String newsServiceAPI = "NewsService";
    public static final String searchServiceAPI = "SearchService";
    public static final String awardsServiceAPI = "AwardsService";
    public static final String companyServiceAPI = "CompanyService";

    public static final String userAnalyticsUrl = "http://analytics.example";

    /**
     * Header whose presence marks a request for special handling by the request interceptor;
     * builders set it with differing values ("true", "NoToken", an empty string, or the header
     * name itself), so only its presence is consistent across this class.
     */
    public static final String NO_TOKEN_HEADER = "NoToken";
    /**
     * Set only by UserService.createSetCurrentAirport, where its value is "false".
     */
    public static final String UPDATE_SESSION_HEADER = "Update-session";

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ServiceRequestCreator()
    {
    }

    // service url

    public static String getServerURL()
    {
        // Looks the base URL up in preferences through the application context on each call, so a
        // changed server setting applies to the next request built. Only the login builder checks
        // the result; elsewhere a null URL is concatenated or formatted as the text "null".
        return PreferencesHelper.getServerURL(CyriRioApplication.getInstance().getApplicationContext());
    }

    /**
     * Builds the login POST, the one builder that validates its inputs and throws
     * ApplicationException instead of producing a malformed request. The token-free URL plus
     * NO_TOKEN_HEADER let it go out before any session exists.
     */
    public static HttpPost createLoginServiceRequest(String login, String passwordHash, String lockPatternHash, String phoneNumber, String imei, int phoneFlag, String clientData)
            throws JSONException, UnsupportedEncodingException, ApplicationException
    {
        // Checked first, so a missing server URL is reported before any credential problem; null
        // or empty both throw.
        if(getServerURL() == null || "".equalsIgnoreCase(getServerURL()))
        {
            throw new ApplicationException("The server URL is not set");
        }
        String urlString = getServerURL() + "/" + userServiceAPI + "/" + "login";
        HttpPost request = new HttpPost(urlString);

        // translate all form parameters into a JSONObject
        JSONObject jsonForm = new JSONObject();
        jsonForm.put("Email", login);

        // A non-empty password hash wins; the lock pattern hash is used only when the password
        // hash is null or empty, and with neither the call throws. For example, passwordHash ""
        // with lockPatternHash "abc" takes the second branch.
        if(passwordHash != null && passwordHash.length() > 0)
        {
            jsonForm.put("PasswordHash", passwordHash);
        }
        else if(lockPatternHash != null && lockPatternHash.length() > 0)
        {
            // JSONObject.put with a null value removes any mapping for the key, so this branch's
            // body carries LockPatternHash without a PasswordHash entry.
            jsonForm.put("PasswordHash", null);
            jsonForm.put("LockPatternHash", lockPatternHash);
        }
        else
        {
            throw new ApplicationException("No password or lock pattern");
        }

        // The offset of the default time zone at the current instant, so daylight saving is
        // included, converted from milliseconds to minutes: UTC+2 gives 7200000 / 1000 / 60 = 120,
        // and UTC-5 gives -300.
        Calendar cal = new GregorianCalendar();
        jsonForm.put("TimeZoneOffset", cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 1000L / 60L);

        // Only null is rejected; an empty phone number passes. This check runs after the
        // credential check, so a call missing both reports the password error.
        if(phoneNumber != null)
        {
            jsonForm.put("PhoneNumber", phoneNumber);
        }
        else
        {
            throw new ApplicationException("No phone number");
        }
        // putOpt skips a null value, so a null imei leaves Imei out of the body; phoneFlag is a
        // primitive int and is therefore always sent.
        jsonForm.putOpt("Imei", imei);
        jsonForm.putOpt("PhoneFlag", phoneFlag);

        // Both flags are constant for every login request.
        jsonForm.put("GenFirebaseToken", true);

        jsonForm.put("FirebaseAuthType", 1);
        // ClientData is sent only when non-empty; null and "" both leave the key out.
        if(clientData != null && clientData.length() > 0)
        {
            jsonForm.put("ClientData", clientData);
        }

        // The JSON text is encoded as UTF-8; the StringEntity constructor taking a charset name is
        // what declares UnsupportedEncodingException.
        StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
        request.setEntity(se);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        // to bypass interceptor
        request.setHeader(new BasicHeader(NO_TOKEN_HEADER, "true"));
        return request;
    }

    public static HttpPost createLogoutServiceRequest(String token)
    {
        // The token is a path segment and there is no body; NO_TOKEN_HEADER here takes its own
        // name as the value.
        String urlString = getServerURL() + "/" + userServiceAPI + "/" + "logout/" + token;
        HttpPost request = new HttpPost(urlString);
        request.addHeader(NO_TOKEN_HEADER, NO_TOKEN_HEADER);
        return request;
    }

    public static HttpGet createCheckLoginServiceRequest(String token)
    {
        // Session check GET with the token in the path; it carries NO_TOKEN_HEADER with "true"
        // like the login request.
        String urlString = getServerURL() + "/" + userServiceAPI + "/" + "checkloggedin" + "/" + token;
        HttpGet request = new HttpGet(urlString);
        request.setHeader(new BasicHeader(ServiceRequestCreator.NO_TOKEN_HEADER, "true"));
        return request;
    }

    // profile services

    public static HttpGet createGetUserExperienceRequest(String token, int jobId, int userId, String startDate,
            String endDate)
    {
        // job and userId are always sent; the optional dates are appended verbatim without URL
        // encoding, so callers must pass them in a form the server accepts, and a null date omits
        // its parameter.
        String urlString = getServerURL() + "/" + profileServiceAPI + "/" + "experience/" + token + "?job=" + jobId
                + "&userId=" + userId;
        if(startDate != null)
        {
            urlString += "&startDate=" + startDate;
        }
        if(endDate != null)
        {
            urlString += "&endDate=" + endDate;
        }

        HttpGet request = new HttpGet(urlString);
        return request;
    }

    // configuration requests

    public static HttpGet createGetAirplaneItems(String token, int airplaneId)
    {
        // The token sits between "airplane/" and "/items", unlike most endpoints where it ends the
        // path.
        String urlString = getServerURL() + "/" + configurationServiceAPI + "/" + "airplane/" + token
                + "/items?airplaneid=" + airplaneId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetMissionOtherClasses(String token)
    {
        String urlString = getServerURL() + "/" + configurationServiceAPI + "/" + "missionOtherClasses/" + token;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    // mission requests

    public static HttpGet createGetMissions(String token, int jobId, int airportId, Date newerThan,
            ArrayList<String> statuses) throws JSONException, UnsupportedEncodingException
    {
        // newerThan is rendered in GMT by DateUtil, then the statuses are joined with underscores:
        // ["s1","s2","s3"] yields statuses=s1_s2_s3. An empty list throws
        // IndexOutOfBoundsException at get(0); airportid is appended after the list.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "missions/v3/" + token + "?job=" + jobId
                + "&newerThan=" + DateUtil.convertDateToDateTimeString(newerThan, TimeZone.getTimeZone("GMT"))
                + "&statuses=";
        urlString += statuses.get(0);
        for(int i = 1; i < statuses.size(); i++)
        {
            urlString += "_" + statuses.get(i);
        }
        urlString += "&airportid=" + airportId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetWorkerMissions(String token, int jobId, int airportId, Date newerThan)
            throws JSONException, UnsupportedEncodingException
    {
        // The query key is jobs even though a single jobId is passed; newerThan is formatted in
        // GMT as in createGetMissions.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teamMissions/workerPending/V4/" + token
                + "?jobs=" + jobId + "&newerThan="
                + DateUtil.convertDateToDateTimeString(newerThan, TimeZone.getTimeZone("GMT")) + "&airportid="
                + airportId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createTeamMissionMembersTasksSummaryRequest(String token, int teamMissionId,
            ArrayList<Integer> userIds, int jobId)
    {
        // Team mission, job and user ids all go in the query; no body is sent.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammissionmemberstaskssummary/"
                + token + "?" + "teamMissionId=" + teamMissionId + "&" + "job=" + jobId + "&" + "userids=";
        // User ids are joined with underscores: [7, 9] gives userids=7_9, a single id gives just
        // "7", and an empty list throws at get(0).
        urlString += String.valueOf(userIds.get(0));
        if(userIds.size() > 1)
        {
            for(int i = 1; i < userIds.size(); i++)
            {
                urlString += "_" + String.valueOf(userIds.get(i));
            }
        }
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpPost createArriveMissionRequest(String token, int teamMissionId, int arriveType, int jobId)
            throws JSONException, UnsupportedEncodingException
    {
        // Marks arrival: job goes in the query while the team mission id, the fixed status
        // "Arrived" and the arrive type go in the JSON body.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "missionstatus/" + token + "?job="
                + jobId;
        HttpPost requestPost = new HttpPost(urlString);

        JSONObject jsonForm = new JSONObject();
        jsonForm.put("TeamMissionId", teamMissionId);
        jsonForm.put("MissionStatus", "Arrived");
        jsonForm.put("ArriveType", arriveType);

        StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    public static HttpPost createAcceptMissionRequest(String token, int jobId, String teamMissionId, int tailNumberId,
            String variant, int missionTypeId, int airportLocationId, int scheduleReference)
            throws JSONException, UnsupportedEncodingException
    {
        // Every value goes in the query and the POST has no body; teamMissionId arrives as a
        // String and is appended verbatim.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "acceptmission/v3/" + token
                + "?teammissionid=" + teamMissionId + "&tailnumberid=" + tailNumberId + "&airportLocationId="
                + airportLocationId + "&job=" + jobId;
        if(variant != null)
        {
            // URLEncoder.encode(String) uses the platform default charset and turns spaces into
            // "+", so "A B" becomes "A+B"; a null variant omits the parameter.
            urlString += "&variant=" + URLEncoder.encode(variant);
        }
        // The mission type is sent only when positive; 0 or a negative value omits it.
        if(missionTypeId > 0)
        {
            urlString += "&missiontype=" + missionTypeId;
        }
        // scheduleReference is always appended, including 0.
        urlString += "&scheduleReference=" + scheduleReference;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpPost createAndAcceptMission(String token, int missionTypeId, int tailNumberId,
            String variantCode, int airportLocationId, int flightId, int teamId, int jobId, int scheduleReference)
            throws JSONException, UnsupportedEncodingException
    {
        // Only job goes in the query; all mission details travel in the JSON body.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "createandacceptmission/v3/" + token
                + "?job=" + jobId;

        JSONObject jsonForm = new JSONObject();
        jsonForm.put("missionTypeId", missionTypeId);
        jsonForm.put("tailNumberId", tailNumberId);
        // put with a null variantCode removes the mapping, so the key is then absent from the body
        // rather than sent as null.
        jsonForm.put("variantCode", variantCode);
        jsonForm.put("airportLocationId", airportLocationId);
        jsonForm.put("flightId", flightId);
        jsonForm.put("teamId", teamId);
        jsonForm.put("scheduleReference", scheduleReference);

        HttpPost requestPost = new HttpPost(urlString);
        StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    // teams requests

    public static HttpGet createGetTeamMembersRequest(String token, int teamId, int jobId)
    {
        // Lists the members of teamId for the given job; token in the path, no body.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/" + "teammembers/"
                + token + "?" + "teamId=" + teamId + "&" + "job=" + jobId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetMyTeamData(String token, int jobId)
    {
        // Fetches the caller's own team data for the job from the V2 endpoint, identified only by
        // the token.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/" + "myteammember/V2/"
                + token + "?" + "job=" + jobId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpPost createSwitchTeamMembers(String token, int sourceUser, int destinationUser,
            int teamMissionId, int jobId)
    {
        // Swaps sourceUser for destinationUser on a team mission; the operation name follows the
        // token in the path and every id is in the query.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/" + "teammissions/"
                + token + "/" + "switchmembers?teamMissionid=" + teamMissionId + "&" + "sourceuserid=" + sourceUser
                + "&" + "destinationuserid=" + destinationUser + "&" + "job=" + jobId;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpPost createPromoteUserToLeadRequest(String token, int jobId, int userId)
    {
        // Promotes userId to lead for the job; all parameters are in the query of a bodiless POST.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/" + "team/makelead/V2/"
                + token + "?" + "job=" + jobId + "&" + "userId=" + userId;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpPost createJoinLeadAsAgentToTeam(String token, int jobId, int applicantId, int jobGroupId)
    {
        // The query carries only job and jobGroupId, the latter under the name teamJobGroup.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/" + "joinjobgroup/"
                + token + "?" + "job=" + jobId + "&" + "teamJobGroup=" + jobGroupId;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpPost createLeaveTeamRequest(String token, int jobId, boolean leaveAllGroups)
    {
        // leaveAllGroups is concatenated as the text true or false, and isAndroidCall is always
        // true.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/"
                + "teammember/leave/" + token + "?" + "job=" + jobId + "&" + "leaveAllGroups="
                + leaveAllGroups + "&" + "isAndroidCall=" + "true";
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpGet createGetIsUserLeadRequest(String token, int jobId)
    {
        // Asks whether the token's user leads a team for the job.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/" + "team/leadteam/"
                + token + "?job=" + jobId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetTeamMissionMembers(String token, int teamMissionId, int jobId)
    {
        // The token precedes "/members"; team mission id and job are query values.
        String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammissions/" + token
                + "/members?teamMissionid=" + teamMissionId + "&job=" + jobId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    // utils

    public static HttpPost createSaveErrorRequest(String stackTrace, Date sentDate) throws JSONException,
            UnsupportedEncodingException
    {
        // No token is part of this URL and no NO_TOKEN_HEADER is set, so the request carries only
        // the error payload.
        String urlString = getServerURL() + "/" + utilServiceAPI + "/" + "saveclienterror";
        HttpPost requestPost = new HttpPost(urlString);

        JSONObject jsonForm = new JSONObject();
        jsonForm.put("stacktrace", stackTrace);
        // The date goes through JsonDateHelper.parseDate before being stored, while the stack
        // trace text is sent as given.
        jsonForm.put("sentDate", JsonDateHelper.parseDate(sentDate));

        StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    // audit requests

    public static HttpPost createUpdateAuditOutput(String token, JSONObject tasksOutput, int jobId)
            throws UnsupportedEncodingException
    {
        // The caller builds the whole body; the JSONObject is serialized unchanged, so its field
        // names must already match what the v2 endpoint expects.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.auditServiceAPI + "/"
                + "updatemissionauditoutput/v2/" + token + "?" + "job=" + jobId;
        HttpPost requestPost = new HttpPost(urlString);

        StringEntity se = new StringEntity(tasksOutput.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    public static HttpPost createSubmitMissionAudit(String token, JSONObject auditForm, int jobId)
            throws UnsupportedEncodingException
    {
        // Same pattern as createUpdateAuditOutput but against the non-versioned updatemissionaudit
        // endpoint.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.auditServiceAPI + "/"
                + "updatemissionaudit/" + token + "?" + "job=" + jobId;
        HttpPost requestPost = new HttpPost(urlString);

        StringEntity se = new StringEntity(auditForm.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    public static HttpGet createGetUserPortrait(String token, int userId)
    {
        // Both token and user id are path segments, giving .../getphoto/token/userId.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/" + "getphoto/" + token
                + "/" + userId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetMissionScorecard(String token, int teamMissionId, int userId)
    {
        // Scorecard for one user on one team mission; both ids are query values.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                + "missionscorecard/" + token
                + "?" + "teammissionid=" + teamMissionId + "&" + "userid=" + userId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    // inbox requests

    public static HttpGet createGetConversationList(String token, int page, int rows)
    {
        // Paging is passed as page and count; rows becomes count.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/"
                + "conversations/" + token + "?" + "page=" + page + "&" + "count=" + rows;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpGet createGetConversation(String token, int messageId, int page, int pageSize)
            throws JSONException, UnsupportedEncodingException
    {
        // messageId is sent under the query name conversation, together with page and count.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/"
                + "conversations/messages/" + token + "?" + "conversation=" + messageId + "&" + "page=" + page
                + "&" + "count=" + pageSize;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpPost createSendContactRequest(String token, int userId)
    {
        // The "/a" segment after the token selects the add operation; userId is the contact added.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "contacts/"
                + token + "/a" + "?" + "userId=" + userId;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpPost createNewConversationRequest(String token, JsonObject request)
            throws UnsupportedEncodingException
    {
        // The body is a Gson JsonObject whose toString produces its JSON text.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/"
                + "conversations/add/" + token;
        HttpPost requestPost = new HttpPost(urlString);

        StringEntity se = new StringEntity(request.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    public static HttpPost createSendMessageRequest(String token, JsonObject request)
            throws UnsupportedEncodingException
    {
        // Adds a message to an existing conversation; the Gson body is serialized the same way as
        // in createNewConversationRequest.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/"
                + "conversations/messages/add/" + token;
        HttpPost requestPost = new HttpPost(urlString);

        StringEntity se = new StringEntity(request.toString(), HTTP.UTF_8);
        requestPost.setEntity(se);
        requestPost.setHeader("Accept", "application/json");
        requestPost.setHeader("Content-type", "application/json");
        return requestPost;
    }

    public static HttpGet createGetMessageRequest(String token, int messageId)
    {
        // The "/g" segment after the token selects the get operation for messageId.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "messages/"
                + token + "/g" + "?" + "messageId=" + messageId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    public static HttpPost createMarkMessageRead(String token, int messageId)
    {
        // Bodiless POST; MessageService.createMarkMessageRead builds the same URL.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "messages/"
                + token + "/" + "read" + "?" + "messageId=" + messageId;
        HttpPost requestPost = new HttpPost(urlString);
        return requestPost;
    }

    public static HttpGet createGetMissionsForAudit(String token)
    {
        // Identified by the token alone; no query parameters.
        String urlString = getServerURL() + "/" + auditServiceAPI + "/" + "missionsforaudit/" + token;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    // news requests

    public static HttpGet createGetUpdatesCountRequest(String token, List<NewsService.UpdateType> types, int airport)
            throws UnsupportedEncodingException, JSONException
    {
        // Builds the count query from NewsService.UpdateType codes; the token is in the path while
        // the request also carries NO_TOKEN_HEADER.
        String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/"
                + "news/updates/count/" + token + "?types=";
        StringBuilder typesString = new StringBuilder();
        for(NewsService.UpdateType t : types)
        {
            typesString.append(t.getCode());
            typesString.append("_");
        }
        // Every code is followed by "_", so the last character is removed: codes c1 and c2 give
        // "c1_c2_" and then "c1_c2". An empty list makes this delete(-1, 0), which throws
        // StringIndexOutOfBoundsException.
        typesString.delete(typesString.length() - 1, typesString.length());
        urlString += typesString.toString() + "&airport=" + airport;
        HttpGet requestGet = new HttpGet(urlString);
        // todo process interceptor parameters another way
        requestGet.addHeader(NO_TOKEN_HEADER, "true");
        return requestGet;
    }

    // user requests

    public static HttpGet createGetUserContact(String token, int userId)
    {
        // Note the path order user/token/getuser with userId as the query value.
        String urlString = getServerURL() + "/" + userServiceAPI + "/" + "user/" + token + "/getuser?userId="
                + userId;
        HttpGet requestGet = new HttpGet(urlString);
        return requestGet;
    }

    // utils

    public static class UtilService
    {
        public static HttpGet createGetSupportedApplicationVersion(int applicationVersion, String deviceId)
        {
            // No token is involved; the application version and device id are query values,
            // deviceId appended without encoding.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/"
                    + "checkversion/v?applicationversion=" + applicationVersion + "&deviceid=" + deviceId;
            HttpGet requestGet = new HttpGet(urlString);
            // todo process interceptor parameters another way
            requestGet.setHeader(new BasicHeader(NO_TOKEN_HEADER, ""));
            return requestGet;
        }

        public static HttpPost createSubmitMissionOtherPicture(String token, int missionOtherId, File file)
                throws FileNotFoundException
        {
            // The missionother id is a query value after the "/u" segment that follows the token.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/"
                    + "teammission/uploadmissionotherphoto/" + token + "/u?missionother=" + missionOtherId;
            HttpPost requestPost = new HttpPost(urlString);

            // The file is opened at build time, so a missing file fails here with
            // FileNotFoundException rather than when the request is sent. Length -1 marks the size
            // as unknown, which the chunked transfer handles; an InputStreamEntity is not
            // repeatable, so the body can be sent only once.
            FileInputStream contentStream = new FileInputStream(file);
            InputStreamEntity reqEntity = new InputStreamEntity(contentStream, -1);
            // The content type is fixed regardless of the file's actual format.
            reqEntity.setContentType("image/png");
            reqEntity.setChunked(true); // Send in multiple parts if needed

            requestPost.setEntity(reqEntity);
            return requestPost;
        }

        public static HttpPost createUpdateProfilePhotoRequest(String token, int userId, File file)
                throws FileNotFoundException
        {
            // Same streaming upload as the mission photo, against UpdateProfilePhoto with the user
            // id in the query.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/"
                    + "UpdateProfilePhoto/" + token + "/u?userid=" + userId;
            HttpPost requestPost = new HttpPost(urlString);

            FileInputStream contentStream = new FileInputStream(file);
            InputStreamEntity reqEntity = new InputStreamEntity(contentStream, -1);
            // todo have to set file extension dynamically
            reqEntity.setContentType("image/jpg");
            reqEntity.setChunked(true); // Send in multiple parts if needed

            requestPost.setEntity(reqEntity);
            return requestPost;
        }

    }

    // configuration requests (static data)

    public static class ConfigurationService
    {
        public static HttpGet createGetTaskOutcomesRequest(String token, int taskTypeId, int missionTypeId,
                int airlineId, int airplaneId)
        {
            // All four filters are always sent; the airline key is lowercase airlineid while the
            // others are camel case.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "taskoutcomes/" + token + "?" + "taskTypeId=" + taskTypeId + "&" + "missionTypeId="
                    + missionTypeId + "&" + "airlineid=" + airlineId + "&" + "airplaneId=" + airplaneId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetTaskToolsRequest(String token, int taskTypeId, int missionTypeId, int airlineId,
                int airplaneId)
        {
            // Same four query values as the task outcomes request, against the tasktools endpoint.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/" + "tasktools/"
                    + token + "?" + "taskTypeId=" + taskTypeId + "&" + "missionTypeId=" + missionTypeId + "&"
                    + "airlineid=" + airlineId + "&" + "airplaneId=" + airplaneId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetAirlinesRequest(String token)
        {
            // Static airline list keyed by the token only.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/" + "airlines/"
                    + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetTaskTypesRequest(String token)
        {
            // Task type list keyed by the token only.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/" + "tasktypes/"
                    + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetAirplaneSectionsRequest(String token)
        {
            // Airplane section list keyed by the token only.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "airplanesections/" + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetMissionTypesRequest(String token, int jobId)
        {
            // This overload filters by job only; the four-argument overload targets
            // missiontypes/airline instead.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "missiontypes/" + token + "?job=" + jobId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetMissionTypesRequest(String token, int airlineId, int aircraftModelId, int jobId)
        {
            // Narrows mission types to an airline and aircraft model; aircraftModelId is sent as
            // aircraft.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "missiontypes/airline/" + token + "?job=" + jobId + "&airline=" + airlineId + "&aircraft="
                    + aircraftModelId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetSearchTaskResourcesFilterValues(String token)
        {
            // The "/filter" suffix after the token returns the selectable filter values for task
            // resources.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "taskresources/" + token + "/filter";
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetSearchProvisioningFilterValues(String token)
        {
            // Same "/filter" pattern for provisioning.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "provisioning/" + token + "/filter";
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetProvisioningItems(String token, int airlineId, int airplaneSectionId,
                int missionTypeId)
        {
            // Search over provisioning items; the section id is sent as sectionId.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "provisioning/" + token + "/search" + "?airlineId=" + airlineId + "&sectionId="
                    + airplaneSectionId + "&missionTypeId=" + missionTypeId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetUserLanguagesRequest(String token)
        {
            // Language list keyed by the token only.
            String urlString = getServerURL() + "/" + configurationServiceAPI + "/" + "languages/" + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetAirplaneDiagramRequest(String token, int airplaneId)
        {
            // Grouped with configuration requests but aimed at the UtilService path, and
            // airplaneId is sent under the name tailNumber.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/" + "airplane/" + token
                    + "/diagram" + "?tailNumber=" + airplaneId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetShareAirportLocations(String token, int location)
        {
            // isautoshare is always true; only the location id varies.
            String urlString = getServerURL() + "/" + configurationServiceAPI + "/" + "shareairportlocations/" + token
                    + "?locationid=" + location + "&isautoshare=true";
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetPhoneNumberForIMEI(String imei)
        {
            // No session token is used; a fixed literal segment sits where other URLs put the
            // token, and imei is appended verbatim.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "phone/info/" + "PHONE_INFO_KEY" + "?imei=" + imei;
            HttpGet requestGet = new HttpGet(urlString);
            // todo process interceptor parameters another way
            requestGet.addHeader(NO_TOKEN_HEADER, "true");
            return requestGet;
        }

        public static HttpPost reportNotificationServiceFailure(String token, String deviceId)
        {
            // Grouped here but sent to the UserService path; deviceId goes out as imei and status
            // is always f.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/"
                    + "notificationservice/clientconnection/" + token + "?imei=" + deviceId + "&status=f";
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpGet createGetBoardingPassDescriptors(String token)
        {
            // Boarding pass descriptors keyed by the token only.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.configurationServiceAPI + "/"
                    + "descriptors/boardingpass/" + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

    }

    // mission requests (dynamic data)

    public static class MissionService
    {
        public static HttpGet createGetMissionOtherItemPhotoRequest(String token, int missionTeamId, int otherItemId)
        {
            // Lives under MissionService but targets the UtilService path; missionTeamId is sent
            // as teammissionid.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/" + "getmissionother/"
                    + token + "?" + "teammissionid=" + missionTeamId + "&" + "otheritemid=" + otherItemId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetMissionVariants(String token, int job, int teamMissionId, int airlineId,
                int aircraftModelId, int missionTypeId, int airportLocationId, int tailNumberId)
        {
            // Uses a template with brace placeholders instead of concatenation; each placeholder
            // appears exactly once in the query.
            String urlString = getServerURL()
                    + "/"
                    + ServiceRequestCreator.missionServiceAPI
                    + "/"
                    + "missionavailablevariants/"
                    + "{token}"
                    + "?job={jobId}&airline={airlineId}&airplanemodel={airplaneModelId}&missiontype={missionTypeId}&airportlocation={airportLocationId}&teammissionid={teamMissionId}&tailnumber={tailNumberId}";
            // String.replace is literal, so each placeholder is swapped for its value; job fills
            // {jobId} and aircraftModelId fills {airplaneModelId}. A new query parameter needs
            // both a placeholder in the template and a replace call, otherwise the braces stay in
            // the URL.
            urlString = urlString.replace("{token}", token).replace("{jobId}", String.valueOf(job))
                    .replace("{airlineId}", String.valueOf(airlineId))
                    .replace("{airplaneModelId}", String.valueOf(aircraftModelId))
                    .replace("{missionTypeId}", String.valueOf(missionTypeId))
                    .replace("{airportLocationId}", String.valueOf(airportLocationId))
                    .replace("{teamMissionId}", String.valueOf(teamMissionId))
                    .replace("{tailNumberId}", String.valueOf(tailNumberId));
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpDelete createDeleteMission(String token, int job, int teamMissionId)
        {
            // DELETE without a body; job and team mission id are query values.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "mission/delete/" + token + "?" + "job=" + job + "&" + "teammissionid=" + teamMissionId;
            HttpDelete requestDelete = new HttpDelete(urlString);
            return requestDelete;
        }

        public static HttpGet createGetMissionTimeConfig(String token, int missionId, int job)
        {
            // Reads the time configuration of a mission for the job.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "missiontimeconfig/" + token + "?" + "mission=" + missionId + "&" + "job=" + job;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createSetMissionTimeAdjustment(String token, int missionId, int userShiftSeconds,
                int allottedTime, int job)
        {
            // This overload also sends the user allotted time; the four-argument one sends only
            // the adjustment.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "missiontimeconfig/update/" + token + "?" + "mission=" + missionId + "&" + "adjustment="
                    + userShiftSeconds + "&" + "userallottedtime=" + allottedTime + "&" + "job=" + job;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpPost createSetMissionTimeAdjustment(String token, int teamMissionId, int currentTimeDiff,
                int job)
        {
            // Same endpoint as the five-argument overload but without userallottedtime;
            // teamMissionId is sent as mission.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "missiontimeconfig/update/" + token + "?" + "mission=" + teamMissionId + "&" + "adjustment="
                    + currentTimeDiff + "&" + "job=" + job;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpPost createFlightWithMission(String token, int teamId, Flight flight, int missionTypeId,
                int jobId, int createAuditType) throws JSONException, UnsupportedEncodingException
        {
            // Flight and mission creation: team and job in the query, the flight in the body.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/"
                    + "flight/createmanualwithmission/v3/" + token + "?" + "team=" + teamId + "&job=" + jobId;
            // missiontype is omitted only for -1; 0 and other values are sent, unlike
            // createAcceptMissionRequest which requires a positive type.
            urlString += missionTypeId != -1 ? "&missiontype=" + missionTypeId : "";
            HttpPost requestPost = new HttpPost(urlString);

            // The body comes from the Flight model, with createAuditType passed through to it.
            JSONObject jsonForm = flight.getCreationJson(createAuditType);

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpGet createGetMissionNotesRequest(String token, int mission, int page, int count,
                boolean readOrUpdate, int jobId)
        {
            // %d renders the ints and %b renders readOrUpdate as true or false for updatereadtime;
            // reverseorder is always true.
            String urlString = String.format(
                    "%s/%s/teammissioncomments/%s?job=%d&mission=%d&page=%d&count=%d&updatereadtime=%b&reverseorder=true",
                    getServerURL(), missionServiceAPI, token, jobId, mission, page, count, readOrUpdate);
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createMarkNotesRead(String token, int mission, int jobId)
        {
            // Uses GET although it updates the read timestamp; mission and job are query values.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/"
                    + "teammissioncomments/updatereadtimestamp/" + token + "?" + "mission=" + mission + "&" + "job="
                    + jobId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetCompleteLeadMission(String token, int mission)
        {
            // Uses the compressed mission service segment; the team mission id goes in the query
            // as teammission.
            String urlString = getServerURL() + "/" + missionServiceAPICompressed + "/"
                    + "teammission/alldetails/v3/" + token + "?teammission=" + mission;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetCompleteMission(String token, int mission)
        {
            // The current member's variant of the all-details request, also on the compressed
            // service.
            String urlString = getServerURL() + "/" + missionServiceAPICompressed + "/"
                    + "teammission/currentmemberalldetails/v3/" + token + "?teammission=" + mission;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetUnrecoveredMissionItems(String token, int jobId,
                int lastItemSynchedUTCOffsetSec, int airportId)
        {
            // The job, item sync offset and airport come from the arguments; missionstartedoffset,
            // includerecovered and excludenophoto are fixed values.
            String urlString = getServerURL() + "/" + missionServiceAPICompressed + "/"
                    + "teammission/missionotheritemsrecentmissions/v3/" + token + "?job=" + jobId
                    + "&missionstartedoffset=43200&itemsynchedoffset=" + lastItemSynchedUTCOffsetSec
                    + "&includerecovered=false&excludenophoto=false&airport=" + airportId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createStartMissionRequest(String token, int mission, String startDate, int tailScan,
                int jobId) throws JSONException, UnsupportedEncodingException
        {
            // Team mission and job are query values; the start date and optional tail scan go in
            // the body.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammission/start/" + token + "?"
                    + "teammission=" + mission + "&job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            JSONObject jsonForm = new JSONObject();
            // putOpt skips null, so a null startDate leaves StartDate out, and with no tail scan
            // the body may be just {}.
            jsonForm.putOpt("StartDate", startDate);
            // send only if there is a tail scan
            if(tailScan > 0)
            {
                // A value of 0 or less omits TailScanOnStart.
                jsonForm.putOpt("TailScanOnStart", tailScan);
            }

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            // todo process interceptor parameters another way
            requestPost.addHeader(NO_TOKEN_HEADER, "true");
            return requestPost;
        }

        public static HttpPost createUpdateMissionOtherList(String token, JSONArray updateForm, int jobId)
                throws UnsupportedEncodingException
        {
            // The body is the caller's JSONArray serialized unchanged; job is the only query
            // value.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammissionotheritems/update/" + token
                    + "?" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            StringEntity se = new StringEntity(updateForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createSyncTaskComplete(String token, JSONArray tasks, int jobId) throws JSONException,
                UnsupportedEncodingException
        {
            // Posts a batch of completed tasks as the caller's JSONArray to the v2 endpoint.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "teammission/completetasks/v2/" + token + "?" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            StringEntity se = new StringEntity(tasks.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createSyncCompleteMission(String token, int mission, int jobId, JSONObject completeForm)
                throws JSONException, UnsupportedEncodingException
        {
            // The caller supplies the whole completion body; team mission and job are query
            // values.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "teammission/complete/V2/" + token + "?" + "teammission=" + mission + "&" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            StringEntity se = new StringEntity(completeForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createConfirmMissionStart(String token, int mission, int jobId)
        {
            // Bodiless POST; note the order of job before teammission in the query.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammission/confirmation/start" + "/"
                    + token + "?job=" + jobId + "&teammission=" + mission;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpPost createConfirmMissionData(String token, int mission, int jobId, int confirmationType)
        {
            // confirmationType is sent as type; no body.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "teammission/confirmation/" + token + "?" + "job=" + jobId + "&" + "teammission=" + mission + "&"
                    + "type=" + confirmationType;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpGet createGetUpdatedMissionData(String token, int teamMissionId, boolean currentMemberData,
                int jobId)
        {
            // currentMemberData is concatenated as the text true or false for currentuserinfo.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammission/roster/" + token + "?"
                    + "teammissionid=" + teamMissionId + "&" + "currentuserinfo=" + currentMemberData + "&" + "job="
                    + jobId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createSyncNotes(String token, JSONArray notes, int jobId)
                throws UnsupportedEncodingException
        {
            // Syncs a batch of notes given as a JSONArray.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.missionServiceAPI + "/"
                    + "teammissioncomments/syncupdate/" + token + "?" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            StringEntity se = new StringEntity(notes.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createSyncMissionPause(String token, int teamMissionId, String syncDate, String syncId,
                int jobId) throws UnsupportedEncodingException, JSONException
        {
            // Team mission and job are query values; the body carries the pause date and sync id.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammission/pause/" + token + "?"
                    + "teammission=" + teamMissionId + "&" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);
            // the query part only, so the session token stays out of the log
            Log.d(TAG, "pause url params " + urlString.substring(urlString.indexOf('?')));
            JSONObject jsonForm = new JSONObject();
            // put with a null value removes the key, so a null syncDate or syncId is left out of
            // the body.
            jsonForm.put("PauseDate", syncDate);
            jsonForm.put("SyncId", syncId);

            // Logs the full JSON body, which holds only the date and sync id.
            Log.d(TAG, "pause request object  " + jsonForm.toString());

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createSyncMissionResume(String token, int teamMissionId, String syncDate, String syncId,
                int jobId) throws UnsupportedEncodingException, JSONException
        {
            // Mirror of createSyncMissionPause with ResumeDate in place of PauseDate.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammission/resume/" + token + "?"
                    + "teammission=" + teamMissionId + "&" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);
            // the query part only, so the session token stays out of the log
            Log.d(TAG, "resume url params " + urlString.substring(urlString.indexOf('?')));
            JSONObject jsonForm = new JSONObject();
            jsonForm.put("ResumeDate", syncDate);
            jsonForm.put("SyncId", syncId);
            Log.d(TAG, "resume request object  " + jsonForm.toString());

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createRegisterTimeChange(String token, int teamMissionId, int timeOffsetToAdd,
                String changeSyncId, String changeSyncDate) throws JSONException, UnsupportedEncodingException
        {
            // The token is the last path segment and there is no query; the team mission id
            // travels in the body.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "userdevicetimechanges/syncupdate/"
                    + token;
            HttpPost requestPost = new HttpPost(urlString);

            // The body is an array holding exactly one change object; putOpt leaves out a null
            // date or sync id, while the ints are always present and Operation is always 1.
            JSONArray jsonForm = new JSONArray();
            JSONObject item = new JSONObject();
            item.putOpt("Offset", timeOffsetToAdd);
            item.putOpt("TeamMissionId", teamMissionId);
            item.putOpt("Operation", 1);
            item.putOpt("OccurredDate", changeSyncDate);
            item.putOpt("SyncId", changeSyncId);
            jsonForm.put(item);

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createJoinMissionRequest(String token, int mission, String syncDate, int arriveType,
                String code, int jobId) throws JSONException, UnsupportedEncodingException
        {
            // Only job is in the query; the mission, location code, arrive type and date are body
            // fields.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammissions/join/" + token + "?"
                    + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            JSONObject jsonForm = new JSONObject();
            jsonForm.put("TeamMissionId", mission);
            jsonForm.put("AirportLocationQrCode", code);
            jsonForm.put("ArriveType", arriveType);
            jsonForm.put("OccurredDate", syncDate);

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpPost createLeaveMissionRequest(String token, int mission, String syncDate, int jobId)
                throws JSONException, UnsupportedEncodingException
        {
            // Only job is in the query; the body holds the mission id and the occurred date.
            String urlString = getServerURL() + "/" + missionServiceAPI + "/" + "teammissions/leave/" + token + "?"
                    + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            JSONObject jsonForm = new JSONObject();
            jsonForm.put("TeamMissionId", mission);
            jsonForm.put("OccurredDate", syncDate);

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpGet createGetTeamMissionMember(String token, int mission, int[] userIds)
        {
            // Each id is followed by "_" and the last character is then dropped: [4, 8] gives
            // "4_8_" and then "4_8". An empty array makes deleteCharAt(-1) throw
            // StringIndexOutOfBoundsException.
            StringBuilder userIdsString = new StringBuilder();
            for(int i = 0; i < userIds.length; i++)
            {
                userIdsString.append(userIds[i]);
                userIdsString.append("_");
            }
            userIdsString.deleteCharAt(userIdsString.length() - 1);
            // Uses the compressed service segment; the joined ids go in the members parameter.
            String urlString = getServerURL() + "/" + missionServiceAPICompressed + "/"
                    + "teammission/memrbersdetails/" + token + "?" + "teammission=" + mission + "&" + "members="
                    + userIdsString.toString();
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetNewScorecard(String token, int teamMissionId, int userId, boolean createIfAbsent)
        {
            // createIfAbsent is formatted with %s and so appears as true or false under
            // extractFromSas.
            String urlString = String.format("%s/%s/scoreboardhistory/%s?userid=%d&teamMissionId=%d&extractFromSas=%s",
                    getServerURL(), missionServiceAPI, token, userId, teamMissionId, createIfAbsent);
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

    }

    // teams requests

    public static class TeamService
    {
        public static HttpPost createResolveAddTeamMemberRequest(String token, int userId, int teamId,
                boolean acceptUser, int jobId)
        {
            // userId is sent as affecteduserid and acceptUser as acceptremove, concatenated as
            // true or false.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.teamServiceAPI + "/"
                    + "resolveteammemberdisposal/" + token + "?" + "affecteduserid=" + userId + "&" + "teamid=" + teamId
                    + "&" + "acceptremove=" + acceptUser + "&" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

    }

    /**
     * Audit builders; every one of them sends job in the query.
     */
    public static class AuditService
    {
        public static HttpPost createGetAvailableAudits(String token, int jobId, int airport, int page, int rows,
                String inbound, String outbound, String arrivalAirport, String departureAirport, String gate,
                String aircraftTail) throws UnsupportedEncodingException, JSONException
        {
            // Despite its name this is a POST, because the search filters travel in a JSON body.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.auditServiceAPI + "/"
                    + "availableaudits/v3/" + token + "?" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            JSONObject jsonForm = new JSONObject();

            // JobId appears in both query and body; Page and PageCount carry the paging, and
            // PageInfo is always false.
            jsonForm.putOpt("JobId", jobId);
            jsonForm.putOpt("AirportId", airport);
            jsonForm.putOpt("Page", page);
            jsonForm.putOpt("PageCount", rows);
            jsonForm.putOpt("PageInfo", false);

            // TextUtils.isEmpty is true for null and "", so each empty filter is omitted from the
            // body rather than sent blank.
            if(!TextUtils.isEmpty(aircraftTail))
            {
                jsonForm.putOpt("AircraftTailNumber", aircraftTail);
            }
            if(!TextUtils.isEmpty(inbound))
            {
                jsonForm.putOpt("InboundFlightNumber", inbound);
            }
            if(!TextUtils.isEmpty(outbound))
            {
                jsonForm.putOpt("OutboundFlightNumber", outbound);
            }
            if(!TextUtils.isEmpty(arrivalAirport))
            {
                jsonForm.putOpt("ArrivalAirportCode", arrivalAirport);
            }
            if(!TextUtils.isEmpty(departureAirport))
            {
                jsonForm.putOpt("DepartureAirportCode", departureAirport);
            }
            if(!TextUtils.isEmpty(gate))
            {
                jsonForm.putOpt("Gate", gate);
            }

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpGet createGetReportedMissionItems(String token, int teamMissionId, int jobId)
        {
            // Lists the reported mission items of a team mission for the job.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.auditServiceAPI + "/"
                    + "missionaudit/reportedmissionothers/" + token + "?" + "teamMissionid=" + teamMissionId + "&"
                    + "job=" + jobId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createSetReportedItemApprovalStatus(String token, int missionReportId, List<Integer> itemIds, ReportedMissionOtherItem.AuditorApprovalStatus status, int jobId) throws JSONException, UnsupportedEncodingException
        {
            // missionReportId is sent as missionauditid; the items and status go in the body.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.auditServiceAPI + "/" + "setmissionotherapprovalstatus/"
                    + token + "?" + "missionauditid=" + missionReportId + "&" + "job=" + jobId;
            HttpPost requestPost = new HttpPost(urlString);

            // One object per item id, all with the same status; an empty list gives the body [].
            JSONArray jsonForm = new JSONArray();
            for(Integer mOId : itemIds)
            {
                JSONObject obj = new JSONObject();
                obj.put("MissionOtherId", mOId);
                // The enum's ordinal is what the server receives, so reordering or inserting
                // AuditorApprovalStatus constants changes the meaning of the values sent.
                obj.put("AuditorApprovalStatus", status.ordinal());
                jsonForm.put(obj);
            }

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }
    }

    /**
     * Resource picture requests, addressed to the UtilService path.
     */
    public static class ResourcesService
    {
        public static HttpGet createGetResourcePictureRequest(String token, ResourceType type, int resourceId,
                int pictureWidth, int pictureHeight, boolean failed)
        {
            // ResourceType is sent by ordinal, so its declaration order fixes the wire values;
            // failed is concatenated as true or false.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.utilServiceAPI + "/" + "taskresource/"
                    + token + "/picture?type=" + type.ordinal() + "&resource=" + resourceId + "&failed=" + failed;
            // Each dimension is sent only when positive, so 0 leaves sizing to the server; height
            // is appended before width.
            if(pictureHeight > 0)
            {
                urlString += "&pictureHeight=" + pictureHeight;
            }
            if(pictureWidth > 0)
            {
                urlString += "&pictureWidth=" + pictureWidth;
            }
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }
    }

    // inbox requests

    public static class MessageService
    {
        /**
         * Builds the same URL as the top-level createMarkMessageRead.
         */
        public static HttpPost createMarkMessageRead(String token, int messageId)
        {
            String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "messages/"
                    + token + "/" + "read" + "?" + "messageId=" + messageId;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpDelete createDeleteUserConversation(String token, int conversation)
        {
            // DELETE for one conversation, with its id in the query.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/"
                    + "conversations/delete/" + token + "?" + "conversation=" + conversation;
            HttpDelete requestDelete = new HttpDelete(urlString);
            return requestDelete;
        }

        public static HttpPost createUpdateContactRequest(String token, JSONObject contact)
                throws UnsupportedEncodingException
        {
            // The "/u" suffix after the token selects the update operation; the contact JSONObject
            // is the body.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "contacts/"
                    + token + "/u";
            HttpPost requestPost = new HttpPost(urlString);

            StringEntity se = new StringEntity(contact.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            return requestPost;
        }

        public static HttpDelete createDeleteUserMessages(String token, int[] messageIds, int conversation)
        {
            // The message ids are joined with underscores after conversation: [3, 5] gives
            // messageids=3_5.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.messageServiceAPI + "/" + "messages/"
                    + "d/" + token + "?" + "conversation=" + conversation + "&" + "messageids=";
            // An empty array throws ArrayIndexOutOfBoundsException here.
            urlString += messageIds[0];
            for(int i = 1; i < messageIds.length; i++)
            {
                urlString += "_" + messageIds[i];
            }
            HttpDelete requestDelete = new HttpDelete(urlString);
            return requestDelete;
        }

        // search requests

        public static HttpGet createSearchTalkContacts(String token, String term, int pageNumber, int rowsPerPage,
                int userJobId)
        {
            // Paging values are always sent and includerestrictionairport is always true;
            // userJobId is not placed in the URL.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.searchServiceAPI + "/" + "usersearch/"
                    + token + "/" + "talk" + "?pagesize=" + rowsPerPage + "&pagenumber=" + pageNumber
                    + "&includerestrictionairport=true";
            // A null term, or one that encodes to an empty string, sends no term parameter;
            // otherwise it is encoded with the platform default charset, so "a b" becomes "a+b".
            if(term != null)
            {
                String searchTerm = java.net.URLEncoder.encode(term);
                if(!searchTerm.equalsIgnoreCase(""))
                {
                    urlString += "&term=" + searchTerm;
                }
            }

            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }
    }

    // stats requests

    public static class StatsService
    {
        public static HttpGet createGetLeaderboardHeaderDataRequest(String token, int job, int airport, Date startDate)
        {
            // startDate is rendered in GMT by DateUtil before the airport filter is appended.
            String urlString = getServerURL() + "/" + statsServiceAPI + "/" + "leaderboardheader/" + token + "?"
                    + "jobid=" + job + "&" + "startDate="
                    + DateUtil.convertDateToDateTimeString(startDate, TimeZone.getTimeZone("GMT")) + "&" + "airport="
                    + airport;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetStatsTop(String token, int start, int job, int airport, Date startingDate,
                int pageSize, int userPosition)
        {
            // top is start + 1, so start 0 gives top=1 and start 20 gives top=21; pageSize is sent
            // as siblingscount.
            String urlString = getServerURL() + "/" + statsServiceAPI + "/" + "leaderboardtop/" + token + "?" + "jobid="
                    + job + "&" + "top=" + (start + 1) + "&" + "startDate="
                    + DateUtil.convertDateToDateTimeString(startingDate, TimeZone.getTimeZone("GMT")) + "&"
                    + "siblingscount=" + pageSize + "&airport=" + airport;
            // refposition is sent only for a positive position.
            if(userPosition > 0)
            {
                urlString += "&refposition=" + userPosition;
            }
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

    }

    // user requests

    public static class UserService
    {
        public static HttpPost createSetUserLanguage(String token, int languageId)
        {
            // The language id is a query value after the currentlanguage segment.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "user/" + token + "/"
                    + "currentlanguage?" + "language=" + languageId;
            HttpPost requestPost = new HttpPost(urlString);
            return requestPost;
        }

        public static HttpGet createGetUserAccountInfoRequest(String token, Date clientDateTime)
        {
            // The client time is rendered in GMT before being sent as clientdatetime.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "user/" + token + "/"
                    + "accountinfo?" + "clientdatetime="
                    + DateUtil.convertDateToDateTimeString(clientDateTime, TimeZone.getTimeZone("GMT"));
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createGetUserListOnlineStatus(String token, List<Integer> userIds)
                throws JSONException, UnsupportedEncodingException
        {
            // A POST so the id list can travel in the body, shaped as {"userIds":[1,2]}; an empty
            // list gives {"userIds":[]}.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/"
                    + "UsersOnlineStatus/" + token;
            HttpPost requestPost = new HttpPost(urlString);
            JSONObject jsonForm = new JSONObject();
            JSONArray jsonIds = new JSONArray();
            for(Integer id : userIds)
            {
                jsonIds.put(id);
            }
            jsonForm.putOpt("userIds", jsonIds);

            StringEntity se = new StringEntity(jsonForm.toString(), HTTP.UTF_8);
            requestPost.setEntity(se);
            requestPost.setHeader("Accept", "application/json");
            requestPost.setHeader("Content-type", "application/json");
            // todo process interceptor parameters another way
            requestPost.addHeader(NO_TOKEN_HEADER, "true");
            return requestPost;
        }

        public static HttpGet createGetUsersWithNewPhotoRequest(String token)
        {
            // Users with new photos, keyed by the token only.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/"
                    + "userswithnewphoto/" + token;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpGet createGetUserJobsRequest(String token, int userId)
        {
            // Jobs of userId, passed as the userid query value.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "userjobs/" + token
                    + "?" + "userid=" + userId;
            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createSetCurrentAirport(String token, int airport)
        {
            // Sets the current airport with the airport id in the query.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "user/" + token
                    + "/" + "currentairport" + "?airportid=" + airport;
            HttpPost requestPost = new HttpPost(urlString);
            requestPost.setHeader(UPDATE_SESSION_HEADER, "false");
            return requestPost;
        }

        public static HttpPost createSsetLockpattern(String token, String lockpatternHash)
        {
            // The lock pattern hash is a path segment after the token, and the POST has no body.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "updatelockpattern/"
                    + token + "/" + lockpatternHash;
            HttpPost requestPost = new HttpPost(urlString);

            return requestPost;
        }
    }

    /**
     * Profile, credential, security question and award builders; several target the awards or user
     * service paths instead of the profile one.
     */
    public static class ProfileService
    {
        public static HttpGet getAwardsByUser(String token, int user, int jobId, int onPage, String startDate, 
        		Award.FilterValue isViewed, Award.FilterValue isNotified, boolean updateViewed, boolean updateNotified)
        {
            // page is always 1 and onPage becomes pagecount, so the result is only ever the first
            // page.
            String url = getServerURL() + "/" + ServiceRequestCreator.awardsServiceAPI + "/" + "getawardsbyuser/" + token + "?" + "userid=" + user + "&pagecount=" + onPage + "&page=1&jobId=" + jobId;
            // startDate is appended verbatim without encoding; null omits it.
            if(startDate != null) 
            {
            	url = url + "&startDate=" + startDate;
            }
            
            // isviewed is added only when isViewed is True or False; any other value leaves the
            // parameter out.
            if(isViewed == Award.FilterValue.False)
            {
            	url = url + "&isviewed=true";
            }
            else if(isViewed == Award.FilterValue.True)
            {
            	url = url + "&isviewed=false";
            }
            
            // isnotified follows the same rule as isviewed.
            if(isNotified == Award.FilterValue.False)
            {
            	url = url + "&isnotified=true";
            }
            else if(isNotified == Award.FilterValue.True)
            {
            	url = url + "&isnotified=false";
            }

            // The two update flags are sent only when true; false adds nothing to the query.
            if(updateViewed)
            {
            	url = url + "&updateIsViewed=true";
            }

            if(updateNotified)
            {
            	url = url + "&updateIsNotified=true";
            }

            return new HttpGet(url);
        }

        public static HttpPost createBeginResetCredentials(String token)
        {
            // Starts a credentials reset; the request carries NO_TOKEN_HEADER.
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "credentialsreset/init/" + token;
            HttpPost request = new HttpPost(url);
            request.addHeader(new BasicHeader(NO_TOKEN_HEADER, "NoToken"));
            return request;
        }

        public static HttpPost createCompleteCredentialsReset(String token, String passwordHash, String lockPatternHash)
        {
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "credentialsreset/complete/" + token;
            // The query is built from whichever hashes are non-null: both give ?p=P&l=L, only the
            // lock pattern gives ?l=L, and neither leaves no query. Hashes are appended unencoded.
            if(passwordHash != null)
            {
                url += "?p=" + passwordHash;
                if(lockPatternHash != null)
                {
                    url += "&l=" + lockPatternHash;
                }
            }
            else if(lockPatternHash != null)
            {
                url += "?l=" + lockPatternHash;
            }
            HttpPost request = new HttpPost(url);
            request.addHeader(new BasicHeader(NO_TOKEN_HEADER, "NoToken"));
            return request;
        }

        public static HttpPost createConfirmCredentialsRequest(String token, String passwordHash, String lockPatternHash)
        {
            // Assembles the query like createCompleteCredentialsReset but sets no NO_TOKEN_HEADER.
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "confirmcredentials/" + token;
            if(passwordHash != null)
            {
                url += "?p=" + passwordHash;
                if(lockPatternHash != null)
                {
                    url += "&l=" + lockPatternHash;
                }
            }
            else if(lockPatternHash != null)
            {
                url += "?l=" + lockPatternHash;
            }
            HttpPost request = new HttpPost(url);
            return request;
        }

        public static HttpGet getPredefinedSecurityQuestions(String token)
        {
            // Predefined questions are fetched with NO_TOKEN_HEADER, like the other reset-related
            // requests.
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "securityquestions/predefined/" + token;
            HttpGet request = new HttpGet(url);
            request.addHeader(new BasicHeader(ServiceRequestCreator.NO_TOKEN_HEADER, "NoToken"));
            return request;
        }

        public static HttpGet getSecurityQuestions(String token)
        {
            // The questions a user chose, fetched with NO_TOKEN_HEADER.
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "securityquestions/user/" + token;
            HttpGet request = new HttpGet(url);
            request.addHeader(new BasicHeader(ServiceRequestCreator.NO_TOKEN_HEADER, "NoToken"));
            return request;
        }

        public static HttpPost validateSecurityQuestionAnswer(String token, int questionId, String answer) throws JSONException, UnsupportedEncodingException
        {
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "securityquestions/validateuseranswer/" + token;
            HttpPost request = new HttpPost(url);
            // Body shape: {"Question":{"Id":n},"Answer":"text"}.
            JSONObject dataObj = new JSONObject();

            JSONObject questionObj = new JSONObject();
            questionObj.put("Id", questionId);

            dataObj.put("Question", questionObj);
            dataObj.put("Answer", answer);

            request.setEntity(new StringEntity(dataObj.toString(), HTTP.UTF_8));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader(new BasicHeader(ServiceRequestCreator.NO_TOKEN_HEADER, "NoToken"));
            return request;
        }

        public static HttpPost updateSecurityQuestionAnswer(String token, ArrayList<SecurityAnswer> answers) throws JSONException, UnsupportedEncodingException
        {
            // The body is an array of the same Question and Answer objects used for validation; an
            // empty list gives []. Unlike the validate request, no NO_TOKEN_HEADER is set.
            String url = getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "securityquestions/useranswers/update/" + token;
            HttpPost request = new HttpPost(url);
            JSONArray array = new JSONArray();

            for(SecurityAnswer answer : answers)
            {
                JSONObject dataObj = new JSONObject();

                JSONObject questionObj = new JSONObject();
                questionObj.put("Id", answer.question.id);

                dataObj.put("Question", questionObj);
                dataObj.put("Answer", answer.answer);

                array.put(dataObj);
            }

            request.setEntity(new StringEntity(array.toString(), HTTP.UTF_8));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            return request;
        }

        public static HttpGet getCompanyUserProfile(String token, int userId)
        {
            // User id as the userid query value; token in the path.
            return new HttpGet(getServerURL() + "/" + ServiceRequestCreator.profileServiceAPI + "/" + "companyuserprofile/" + token + "?" + "userid=" + userId);
        }

        //<awardsurl>/hideaward/{token}?user={user}&job={userJob}&code={code}
        public static HttpPost createDeleteAwardRequest(String token, int userId, int job, String code)
        {
            // The award code is appended without encoding, so any reserved URL characters in it
            // pass through as they are.
            return new HttpPost(getServerURL() + "/" + ServiceRequestCreator.awardsServiceAPI + "/" + "hideaward/" + token + "?" + "user=" + userId + "&job=" + job + "&code=" + code);
        }

        //<usersurl>/getairlinecertification/{token}?userId={userId}
        public static HttpGet createGetAirlineCertifications(String token, int userId) {
            // Although grouped under profile requests, this targets the UserService path.
            String url = String.format("%s/%s/getairlinecertification/%s?userId=%d",
                    getServerURL(), ServiceRequestCreator.userServiceAPI, token, userId);

            return new HttpGet(url);
        }

        //<awardsurl>/getawardsdetails/{token}?userId={userId}&jobId={job}&refCode={code}
        public static HttpGet createGetAwardDetails(String token, int userId, int job, String code) {
            // Every value, including the ints, is formatted with %s; the code is not encoded.
            return new HttpGet(String.format("%s/%s/getawardsdetails/%s?userId=%s&jobId=%s&refCode=%s", getServerURL(),
                    ServiceRequestCreator.awardsServiceAPI, token, userId, job, code));
        }

        //<profileurl>/usermetrichistory/{token}?userid={userId}&job={job}&metric={metric}&page={page}&pageCount={pageCount}&startDate={startDate}&endDate={endDate}
        public static HttpGet createGetProfileStatMetricHistory(String token, int userId, int job, StatType statType, DateTime startDate, DateTime endDate, int page, int pageCount, double threshold)
        {
            // The metric is sent as statType's numeric value.
            String url = String.format("%s/%s/usermetrichistory/%s?userid=%d&job=%d&metric=%d&page=%d&pageCount=%d",
                    getServerURL(), ServiceRequestCreator.profileServiceAPI, token, userId, job, statType.getValue(), page, pageCount);

            // Dates are sent only when both are present; if either is null, neither is sent. They
            // go through DateUtil's single-argument overload rather than the GMT variant used
            // elsewhere.
            if(startDate != null && endDate != null)
            {
                url += "&startDate=" + DateUtil.convertDateToDateTimeString(startDate.toDate()) + "&endDate=" + DateUtil.convertDateToDateTimeString(endDate.toDate());
            }

            // NaN disables the threshold; otherwise the cast truncates toward zero, so 4.7 sends 4
            // and -1.5 sends -1.
            if(!Double.isNaN(threshold))
            {
                url += "&threshold=" + String.format("%d", (int)threshold);
            }

            return new HttpGet(url);
        }

        //<profileurl>/usermissionotheritemshistory/v132/{token}?userid={userid}&job={job}&category={category}
        public static HttpGet createGetMissionOtherItemHistoryRequest(String token, int userId, int jobId, int inventoryRange, int page, int rows, DateTime startDate, DateTime endDate)
        {
            // inventoryRange is sent as category; page and rows become page and pageCount.
            String url = String.format("%s/%s/usermissionotheritemshistory/v132/%s?userid=%d&job=%d&category=%d&page=%d&pageCount=%d",
                    getServerURL(), ServiceRequestCreator.profileServiceAPI, token, userId, jobId, inventoryRange, page, rows);

            // As with the metric history, both dates must be present for either to be sent.
            if(startDate != null && endDate != null)
            {
                url += "&startDate=" + DateUtil.convertDateToDateTimeString(startDate.toDate()) + "&endDate=" + DateUtil.convertDateToDateTimeString(endDate.toDate());
            }

            // the query part only, so the session token stays out of the log
            Log.d(TAG, url.substring(url.indexOf('?')));

            return new HttpGet(url);
        }
    }

    /**
     * Company-level lists of serviced airlines, airports, favorites and servicing companies.
     */
    public static class CompanyService
    {
        //usersvcurl>/companies/{token}/servicedAirlines
        public static HttpGet createGetServicedAirlines(String token)
        {
            // Here the token sits between "companies/" and "/servicedAirlines".
            String url = getServerURL() + "/" + ServiceRequestCreator.companyServiceAPI + "/" + "companies/" + token + "/servicedAirlines";
            return new HttpGet(url);
        }

        //usersvcurl>/companies/airports/{token}
        public static HttpGet createGetServicedAirports(String token)
        {
            String url = getServerURL() + "/" + ServiceRequestCreator.companyServiceAPI + "/" + "companies/airports/" + token;
            return new HttpGet(url);
        }

        //<usersvcurl>/servicedairlines/favorites/{token}
        public static HttpGet createGetFavoriteAirlines(String token)
        {
            String url = getServerURL() + "/" + ServiceRequestCreator.companyServiceAPI + "/" + "servicedairlines/favorites/" + token;
            return new HttpGet(url);
        }

        //<usersvcurl>/servicedairlines/favoritesupdate/{token}?favAirlineIds={favAirlineIds}
        public static HttpPost createSetFavoriteAirlines(String token, String airlineIds)
        {
            // airlineIds is appended verbatim, so the caller must supply it already in the form
            // the server expects.
            String url = getServerURL() + "/" + ServiceRequestCreator.companyServiceAPI + "/" + "servicedairlines/favoritesupdate/" + token + "?" + "favairlineids=" + airlineIds;
            return new HttpPost(url);
        }

        public static HttpGet createGetServicingCompanies(String token, int airlineId, int airportId) {
            // Both ids are formatted with %d into airline and airport.
            String url = String.format("%s/%s/servicingcompanies/%s?airline=%d&airport=%d",
                    getServerURL(), ServiceRequestCreator.companyServiceAPI, token, airlineId, airportId);

            return new HttpGet(url);
        }
    }

    public static class TalkService
    {
        /**
         * Sends a user notification through the UserService path with the body taken from
         * data.toJson().
         */
        public static HttpPost createCallRequest(String token, NotificationRequestData data) throws JSONException, UnsupportedEncodingException
        {
            HttpPost request = new HttpPost(getServerURL() + "/" + ServiceRequestCreator.userServiceAPI + "/" + "sendusernotification/" + token);

            request.setEntity(new StringEntity(data.toJson().toString(), HTTP.UTF_8));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            return request;
        }
    }

    public static final class News
    {
        public static final HttpGet createGetNewsRequest(String token, boolean filterprimary, Date startDate, int page, int count, boolean pageInfo)
        {
            // With a startDate the query starts "?startdate=...&page=", otherwise it starts
            // "?page="; the date is rendered in GMT.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/" + token 
                    + (startDate != null ? "?startdate=" + DateUtil.convertDateToDateTimeString(startDate, TimeZone.getTimeZone("GMT")) + "&" : "?") + "page=" + page + "&count=" + count
                    + "&pageinfo=" + pageInfo;

            // p=true is added only when filterprimary is set; false adds nothing.
            if (filterprimary)
            {
                urlString += "&p=true";
            }

            HttpGet requestGet = new HttpGet(urlString);
            return requestGet;
        }

        public static HttpPost createPostNewsPostRequest(String token, CreatedNewsPost post) throws JSONException, UnsupportedEncodingException
        {
            // The post model supplies its own JSON through toJson.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/a/" + token;
            HttpPost request = new HttpPost(urlString);

            request.setEntity(new StringEntity(post.toJson().toString(), HTTP.UTF_8));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            return request;
        }

        public static HttpDelete createDeleteNewsPostRequest(String token, int newsfeedId)
        {
            // DELETE with the post id as the newsfeed query value.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/d/" + token
                    + "?" + "newsfeed=" + newsfeedId;

            return new HttpDelete(urlString);
        }

        public static HttpPost createLikeNewsPostRequest(String token, int newsFeedId, boolean like)
        {
            // like is concatenated as true or false, so one endpoint both likes and unlikes.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/like/" + token
                    + "?newsfeed=" + newsFeedId + "&like=" + like;

            return new HttpPost(urlString);
        }

        // /news/voters/{token}?newsfeed={newsfeed}
        public static HttpGet createGetPostLikers(String token, int newsFeedId)
        {
            // Lists the users who liked a post.
            return new HttpGet(getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/voters/" + token
                    + "?newsfeed=" + newsFeedId);
        }

        public static HttpGet createGetCommentsRequest(String token, int newsFeedId, Calendar minimalTimestamp, int page, int count, boolean pageInfo)
        {
            // Note that this query uses pageInfo in camel case, while createGetNewsRequest sends
            // pageinfo.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/comments/" + token
                    + "?newsfeed=" + newsFeedId + "&page=" + page + "&count=" + count + "&pageInfo=" + pageInfo;

            // newerthan is sent only when a timestamp is given, converted through Calendar.getTime
            // and rendered in GMT.
            if(minimalTimestamp != null)
            {
                urlString += "&newerthan=" + DateUtil.convertDateToDateTimeString(minimalTimestamp.getTime(), TimeZone.getTimeZone("GMT"));
            }

            return new HttpGet(urlString);
        }

        public static HttpPost createSubmitCommentRequest(String token, Comment comment) throws JSONException, UnsupportedEncodingException
        {
            // The body comes from comment.toCreateJson().
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/comments/a/" + token;
            HttpPost request = new HttpPost(urlString);

            request.setEntity(new StringEntity(comment.toCreateJson().toString(), HTTP.UTF_8));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            return request;
        }

        public static HttpDelete createDeleteCommentRequest(String token, int commentId)
        {
            // DELETE with the comment id as a query value.
            String urlString = getServerURL() + "/" + ServiceRequestCreator.newsServiceAPI + "/" + "news/comments/d/" + token
                    + "?comment=" + commentId;

            return new HttpDelete(urlString);
        }
    }
}
