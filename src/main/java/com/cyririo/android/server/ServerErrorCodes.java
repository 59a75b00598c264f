/*
 * Turns the error code strings the server sends into the ServerError enum, so callers can branch
 * on a fixed set of values. The string constants hold the server's codes. parseError tests the
 * input against them in order and returns the enum of the first match; the tests ignore case,
 * except the last two. Several codes share one enum value, and a few constants hold identical
 * strings, so the order of the checks decides the result. Nothing is stored; every member is
 * static.
 */
package com.cyririo.android.server;

import com.cyririo.android.util.AsyncRequestWithError;

public class ServerErrorCodes 
{
	/**
	 * Values callers branch on; parseError returns one of them for any input and falls back to
	 * Unknown, and ClientError is matched against a code held in AsyncRequestWithError rather than
	 * here.
	 */
	public enum ServerError
	{
		UnresolvedError,
		Unknown,
		UserNotLead,
		TeamNotFound,
		UserNotFound,
		JobNotFound,
		MissionAlreadyAccepted,
		TeamMemberInRunningMission,
		TeamMemberInOtherTeam,
		AgentNotCertified,
		TaskCompletedTooFast,
		RequiredCompleted,
		MissionStatusInvalid,
		TeamMemberNoCertification,
		TeamMemberRequestPending,
		TeamMemberUnavailable,
		PasswordRecoveryLocked,
		UserNotAffiliatedToCompany,
		MissionTimeInvalid,
		TeamJobGroupHasLeadJoinAvailable,
		TeamMemberRequestExecuted,
		MissionNotFound,
		MissionNotSuported,
		MissionTeamTooLarge,
		MissionTeamTooSmall,
		MissionAircraftNotSupported,
		TimeoutOrNoConnection,
		CompanyLanguageNotFound,
		TeamMissionInvalid,
		GenericInvalidIdentity,
		TailNumberNotFound,
		MissionAcceptNotFound,
		MembersPresentInOtherInProgressTeam,
		TeamMissionCodesNotFound,
		TeamMissionCodesAlreadyAccepted,
		TeamCodesNotFound,
		MemberRequiredOnPosition,
		MissionCodesTailNumberNotSupported,
		ClientError,
		MissionTimeNotFound,
		YouDontHaveATeam,
		MissionAuditNotStarted,
		MissionAuditNotFound,
		MissionAuditCompletedOrInvalidated,
		ClientSqlError,
		TeamMissionMemberNotFound,
		UserMissingPermission,
		ConversationNotFound,
		AuditNoLocationAudited,
		MissionVariantTaskTypeNotFound,
		AuditConfigurationNotFound,
		AuditNoOutcomesConfigured,
		DeadlockDueToServerImport,
		AuditReportNotFound,
		AgentInOtherMission,
		LeadInOtherMission,
		VariantNotSupported, 
		EditAllowedByOwnerOnly, 
		DbIdentityInvalid,
		MissionAuditOutputNotFound,
		InvalidOperation, 
		InvalidValue
	}
	
	/**
	 * Several strings repeat under other names: GenericInvalidIdentity equals DB_IDENTITY_INVALID,
	 * MissionAcceptNotFound equals MissionNotFound, TeamMissionCodesNotFound equals
	 * TeamCodesNotFound, and TeamMissionCodesAlreadyAccepted equals MISSION_ALREADY_ACCEPTED;
	 * parseError returns the enum of whichever is tested first.
	 */
	public static final String GenericInvalidIdentity = "DbIdentity.Invalid";
	public static final String TailNumberNotFound = "TailNumber.NotFound";
	public static final String AirplaneCodesTailNumberNotFound = "ErrorCodes.AirplaneCodes.TailNumberNotFound";
	public static final String MissionAcceptNotFound = "Mission.NotFound";
	/**
	 * Same string as TEAM_MEMBER_IN_RUNNING_MISSION, which parseError tests earlier, so this code
	 * parses to TeamMemberInRunningMission.
	 */
	public static final String MembersPresentInOtherInProgressTeam = "TeamMission.MembersPresentInOtherInProgressTeam";
	public static final String TeamMissionCodesNotFound = "TeamMission.NotFound";
	public static final String TeamMissionCodesAlreadyAccepted = "TeamMission.MissionAlreadyAccepted";
	public static final String TeamCodesNotFound = "TeamMission.NotFound";	
	public static final String MemberRequiredOnPosition = "TeamMission.MemberRequiredOnPosition";
	public static final String MissionCodesTailNumberNotSupported = "ErrorCodes.MissionCodes.TailNumberNotSupported";
	public static final String TailNumberNotSupported = "Mission.TailNumberNotSupported";
	public static final String ClientSqlError = "Client.SqlError";
	public static final String MissionTimeNotFound = "TeamMission.MissionTimeConfigurationNotFound";
	public static final String INVALID_OPERATION = "Request.InvalidOperation";
	public static final String INVALID_VALUE = "RequestParameter.InvalidValue";
	
	/**
	 * Names ending in Code are a second spelling of the same condition under a TeamMemberCodes
	 * prefix; parseError accepts either spelling and returns one enum value for both.
	 */
	public static final String TeamMemberInActiveTeamMission = "TeamMember.CompanyUserIsPresentInActiveTeamMission";
	public static final String TeamMemberInActiveTeamMissionCode = "TeamMemberCodes.CompanyUserIsPresentInActiveTeamMission";
	/**
	 * Same string as AGENT_NOT_CERTIFIED; parseError checks that one first, so this code yields
	 * AgentNotCertified.
	 */
	public static final String TeamMemberNoCertification = "TeamMember.SwitchRequiredCertificateForPosition";
	public static final String TeamMemberAlreadyRequested = "TeamMember.CompanyUserTeamMemberDisposalAlreadyRequested";
	public static final String TeamMemberAlreadyRequestedCode = "TeamMemberCodes.CompanyUserTeamMemberDisposalAlreadyRequested";
	public static final String TeamJobGroupHasLead = "TeamMember.TeamJobGroupHasLead";
	public static final String TeamMemberRequestExecuted = "TeamMember.CompanyUserTeamMemberDisposalRequested";
	public static final String TeamMemberRequestExecutedCode = "TeamMemberCodes.CompanyUserTeamMemberDisposalRequested";
	public static final String TeamMemberUnavailable = "TeamMember.UnavailableForTeam";
	public static final String RecoveryLocked = "User.RecoverPasswordLocked";
	public static final String UserNotAffiliated = "User.CompanyNotAffiliated";
	public static final String MissionTimeInvalid = "TeamMission.MissionTimeConfigurationUserTimeInvalid";
	public static final String USER_NOT_LEAD = "Team.UserDoesNotHaveLeadPosition";
	public static final String TEAM_NOT_FOUND = "Team.NotFound";
	public static final String USER_NOT_FOUND = "User.NotFound";
	public static final String JOB_NOT_FOUND = "Job.NotFound";
	public static final String MISSION_ALREADY_ACCEPTED = "TeamMission.MissionAlreadyAccepted";
	public static final String TEAM_MEMBER_IN_RUNNING_MISSION = "TeamMission.MembersPresentInOtherInProgressTeam";
	public static final String AGENT_IN_OTHER_TEAM = "TeamMember.MemberInOtherTeam";
	public static final String AGENT_NOT_CERTIFIED = "TeamMember.SwitchRequiredCertificateForPosition";
	public static final String TaskCompletedTooFast = "TeamMissionTask.TaskCompletedTooFast";
	public static final String RequiredCompleted = "TeamMissionTask.RequiredCompleted";
	public static final String TeamMissionInvalid = "TeamMission.InvalidState";
	public static final String TeamMissionStatusInvalid = "TeamMission.StateInvalid";
	/**
	 * Unlike most codes this one has no dotted prefix; it must still match the whole input, apart
	 * from case.
	 */
	public static final String ServerUnavailableDueToImport = "TransactionTimeoutOrDeadlockClientShouldRetry";
	public static final String AuditReportNotFound ="AuditReport.NotFound";
	public static final String AgentInOtherMission = "TeamMember.AgentIsPresentInPendingTeamMission";
	public static final String LeadInOtherMission= "TeamMember.LeadIsPresentInPendingTeamMission";
	public static final String USER_JOB_NOT_FOUND = "UserJob.NotFound";
	public static final String DB_IDENTITY_INVALID= "DbIdentity.Invalid";
	public static final String MISSION_AUDIT_OUTPUT_NOT_FOUND= "MissionAuditOutput.NotFound";

	public static final String MissionNotFound = "Mission.NotFound";
	public static final String MissionNotSuported = "Mission.NotSupported";
	public static final String MissionTeamTooLarge = "Mission.TeamTooLarge";
	public static final String MissionTeamTooSmall = "Mission.TeamTooSmall";
	public static final String MissionAircraftNotSupported= "Mission.AircraftNotSupported";
	public static final String CompanyLanguageNotFound = "User.LanguageNotFound";
	public static final String TimeoutOrNoConnection = "NoConnection";
	public static final String VariantNotSupported="Mission.VariantNotSupported";
	public static final String JobNotAuthorized = "Job.NotAuthorized";
	
	//*** MISSION AUDIT ERRORS
	public static final String AuditNoLocationAudited = "Audit.NoLocationAudited";
	/**
	 * MissionAuditInvalidated and the private AuditInvalidState further down both parse to
	 * MissionAuditCompletedOrInvalidated.
	 */
	public static final String MissionAuditInvalidated = "MissionAudit.AlreadyCompletedOrInvalidated";
	public static final String MissionAuditNotStarted = "MissionAudit.NotStarted";
	public static final String MissionAuditNotFound = "MissionAudit.NotFound";
	public static final String TeamMissionMemberNotFound = "TeamMissionMember.NotFound";
	/**
	 * Private, so only parseError reads it; outside code sees only the UserMissingPermission enum
	 * value.
	 */
	private static final String UserNoPermission="User.MissingPermission";
	public static final String ConversationNotFound="Conversation.NotFound";
	/**
	 * The spelling must stay exactly as the server sends it, since parseError compares the whole
	 * string.
	 */
	private static final String AuditInvalidState = "Audit.IvalidState";
	public static final String MissionVariantTaskTypeNotFound = "MissionVariantTaskTypeConfiguration.NotFound";
	public static final String AuditConfigurationNotFound = "AuditConfiguration.NotFound";
	public static final String AuditNoOutcomesConfigured = "AuditConfiguration.NoOutcomesConfigured";
	public static final String EDIT_ALLOWED_BY_OWNER_ONLY = "MissionAudit.EditAllowedByOwnerOnly";
	
	/**
	 * Maps a server error code to a {@link ServerError}; unmatched or null codes give {@link ServerError#Unknown}.
	 */
	public static ServerError parseError(String error)
	{	
		//parse error 
		if(AsyncRequestWithError.ERROR_CODE_CLIENT_EXCEPTION.equalsIgnoreCase(error))
		{
			// A separate if ahead of the chain; because it returns, it acts as the first test of
			// the chain.
			return ServerError.ClientError;
		}
		// Each test calls equalsIgnoreCase on the constant, so a null error makes the test false
		// without throwing, and case is ignored: "user.notfound" gives UserNotFound.
		if( USER_NOT_FOUND.equalsIgnoreCase(error))
		{
			return ServerError.UserNotFound;
		}
		else if( JOB_NOT_FOUND.equalsIgnoreCase(error))
		{
			return ServerError.JobNotFound;
		}
		else if( USER_NOT_LEAD.equalsIgnoreCase(error))
		{
			return ServerError.UserNotLead;
		}
		else if( TEAM_NOT_FOUND.equalsIgnoreCase(error))
		{
			return ServerError.TeamNotFound;
		}
		else if( MISSION_ALREADY_ACCEPTED.equalsIgnoreCase(error))
		{
			return ServerError.MissionAlreadyAccepted;
		}
		else if( TEAM_MEMBER_IN_RUNNING_MISSION.equalsIgnoreCase(error))
		{
			// Also reached for MembersPresentInOtherInProgressTeam, whose string is the same; this
			// branch comes first and returns TeamMemberInRunningMission.
			return ServerError.TeamMemberInRunningMission;
		}
		else if( AGENT_IN_OTHER_TEAM.equalsIgnoreCase(error))
		{
			return ServerError.TeamMemberInOtherTeam;
		}
		else if( AGENT_NOT_CERTIFIED.equalsIgnoreCase(error))
		{
			// TeamMemberNoCertification holds the same string and is tested later, so that input
			// yields AgentNotCertified; reordering these branches would change the result.
			return ServerError.AgentNotCertified;
		}
		else if( TaskCompletedTooFast.equalsIgnoreCase(error))
		{
			return ServerError.TaskCompletedTooFast;
		}
		else if( RequiredCompleted.equalsIgnoreCase(error))
		{
			return ServerError.RequiredCompleted;
		}
		else if( TeamMissionStatusInvalid.equalsIgnoreCase(error))
		{
			return ServerError.MissionStatusInvalid;
		}
		else if( TeamMemberNoCertification.equalsIgnoreCase(error))
		{
			return ServerError.TeamMemberNoCertification;
		}
		else if( TeamMemberAlreadyRequested.equalsIgnoreCase(error) || TeamMemberAlreadyRequestedCode.equalsIgnoreCase(error))
		{
			// The TeamMember spelling and the TeamMemberCodes spelling give the same enum value.
			return ServerError.TeamMemberRequestPending;
		}
		else if( TeamJobGroupHasLead.equalsIgnoreCase(error))
		{
			return ServerError.TeamJobGroupHasLeadJoinAvailable;
		}
		else if( TeamMemberInActiveTeamMission.equalsIgnoreCase(error)
				|| TeamMemberInActiveTeamMissionCode.equalsIgnoreCase(error))
		{
			// A second route to TeamMemberInRunningMission, for the active-team-mission codes in
			// both spellings.
			return ServerError.TeamMemberInRunningMission;
		}
		else if( TeamMemberRequestExecuted.equalsIgnoreCase(error) || TeamMemberRequestExecutedCode.equalsIgnoreCase(error))
		{
			return ServerError.TeamMemberRequestExecuted;
		}
		else if( TeamMemberUnavailable.equalsIgnoreCase(error))
		{
			return ServerError.TeamMemberUnavailable;
		}
		else if( RecoveryLocked.equalsIgnoreCase(error))
		{
			return ServerError.PasswordRecoveryLocked;
		}
		else if( UserNotAffiliated.equalsIgnoreCase(error))
		{
			return ServerError.UserNotAffiliatedToCompany;
		}
		else if( MissionTimeInvalid.equalsIgnoreCase(error))
		{
			return ServerError.MissionTimeInvalid;
		}
		else if( MissionTimeNotFound.equalsIgnoreCase(error))
		{
			return ServerError.MissionTimeNotFound;
		}
		else if( MissionNotFound.equalsIgnoreCase(error))
		{
			// "Mission.NotFound" returns here, before the MissionAcceptNotFound test with the same
			// string, so the result is MissionNotFound.
			return ServerError.MissionNotFound;
		}
		else if( MissionNotSuported.equalsIgnoreCase(error))
		{
			return ServerError.MissionNotSuported;
		}
		else if( MissionTeamTooLarge.equalsIgnoreCase(error))
		{
			return ServerError.MissionTeamTooLarge;
		}
		else if( MissionTeamTooSmall.equalsIgnoreCase(error))
		{
			return ServerError.MissionTeamTooSmall;
		}
		else if( MissionAircraftNotSupported.equalsIgnoreCase(error))
		{
			return ServerError.MissionAircraftNotSupported;
		}
		else if( TimeoutOrNoConnection.equalsIgnoreCase(error))
		{
			return ServerError.TimeoutOrNoConnection;
		}
		else if( CompanyLanguageNotFound.equalsIgnoreCase(error))
		{
			return ServerError.CompanyLanguageNotFound;
		}
		else if( TeamMissionInvalid.equalsIgnoreCase(error))
		{
			return ServerError.TeamMissionInvalid;
		}
		else if( GenericInvalidIdentity.equalsIgnoreCase(error))
		{
			// Matches "DbIdentity.Invalid" ahead of DB_IDENTITY_INVALID, so that string returns
			// GenericInvalidIdentity, not DbIdentityInvalid.
			return ServerError.GenericInvalidIdentity;
		}
		else if( TailNumberNotFound.equalsIgnoreCase(error)
				|| AirplaneCodesTailNumberNotFound.equalsIgnoreCase(error))
		{
			// Two tail-number spellings, one carrying an ErrorCodes prefix, collapse to one value.
			return ServerError.TailNumberNotFound;
		}
		else if( MissionAcceptNotFound.equalsIgnoreCase(error))
		{
			return ServerError.MissionAcceptNotFound;
		}
		else if( MembersPresentInOtherInProgressTeam.equalsIgnoreCase(error))
		{
			return ServerError.MembersPresentInOtherInProgressTeam;
		}
		else if( TeamMissionCodesNotFound.equalsIgnoreCase(error))
		{
			// Shares "TeamMission.NotFound" with TeamCodesNotFound below; this earlier test
			// decides the result.
			return ServerError.TeamMissionCodesNotFound;
		}
		else if( TeamMissionCodesAlreadyAccepted.equalsIgnoreCase(error))
		{
			return ServerError.TeamMissionCodesAlreadyAccepted;
		}
		else if( TeamCodesNotFound.equalsIgnoreCase(error))
		{
			return ServerError.TeamCodesNotFound;
		}
		else if( MemberRequiredOnPosition.equalsIgnoreCase(error))
		{
			return ServerError.MemberRequiredOnPosition;
		}
		else if( MissionCodesTailNumberNotSupported.equalsIgnoreCase(error))
		{
			return ServerError.MissionCodesTailNumberNotSupported;
		}
		else if( VariantNotSupported.equalsIgnoreCase(error))
		{
			return ServerError.VariantNotSupported;
		}
		else if( JobNotAuthorized.equalsIgnoreCase(error))
		{
			// "Job.NotAuthorized" is reported as YouDontHaveATeam; here the enum name does not
			// follow the code.
			return ServerError.YouDontHaveATeam;
		}
		else if( MissionAuditNotStarted.equalsIgnoreCase(error))
		{
			return ServerError.MissionAuditNotStarted;
		}
		else if( MissionAuditNotFound.equalsIgnoreCase(error))
		{
			return ServerError.MissionAuditNotFound;
		}
		else if(MissionAuditInvalidated.equalsIgnoreCase(error))
		{
			return ServerError.MissionAuditCompletedOrInvalidated;
		}
		else if(ClientSqlError.equalsIgnoreCase(error))
		{
			return ServerError.ClientSqlError;
		}
		else if(TailNumberNotSupported.equalsIgnoreCase(error))
		{
			// "Mission.TailNumberNotSupported" reuses MissionCodesTailNumberNotSupported, so both
			// not-supported spellings give one value.
			return ServerError.MissionCodesTailNumberNotSupported;
		}
		else if(TeamMissionMemberNotFound.equalsIgnoreCase(error))
		{
			return ServerError.TeamMissionMemberNotFound;
		}
		else if(UserNoPermission.equalsIgnoreCase(error))
		{
			return ServerError.UserMissingPermission;
		}
		else if(ConversationNotFound.equalsIgnoreCase(error))
		{
			return ServerError.ConversationNotFound;
		}
		else if(AuditInvalidState.equalsIgnoreCase(error))
		{
			// "Audit.IvalidState" folds into the same value as
			// "MissionAudit.AlreadyCompletedOrInvalidated".
			return ServerError.MissionAuditCompletedOrInvalidated;
		}
		else if(AuditNoLocationAudited.equalsIgnoreCase(error))
		{
			return ServerError.AuditNoLocationAudited;
		}
		else if(MissionVariantTaskTypeNotFound.equalsIgnoreCase(error))
		{
			return ServerError.MissionVariantTaskTypeNotFound;
		}
		else if(AuditConfigurationNotFound.equalsIgnoreCase(error))
		{
			return ServerError.AuditConfigurationNotFound;
		}
		else if(AuditNoOutcomesConfigured.equalsIgnoreCase(error))
		{
			return ServerError.AuditNoOutcomesConfigured;
		}
		else if(ServerUnavailableDueToImport.equalsIgnoreCase(error))
		{
			return ServerError.DeadlockDueToServerImport;
		}
		else if(AuditReportNotFound.equalsIgnoreCase(error))
		{
			return ServerError.AuditReportNotFound;
		}
		else if(AgentInOtherMission.equalsIgnoreCase(error))
		{
			return ServerError.AgentInOtherMission;
		}
		else if(LeadInOtherMission.equalsIgnoreCase(error))
		{
			return ServerError.LeadInOtherMission;
		}
		else if(USER_JOB_NOT_FOUND.equalsIgnoreCase(error))
		{
			// "UserJob.NotFound" and "Job.NotFound" both become JobNotFound.
			return ServerError.JobNotFound;
		}		
		else if(EDIT_ALLOWED_BY_OWNER_ONLY.equalsIgnoreCase(error))
		{
			return ServerError.EditAllowedByOwnerOnly;
		}
		else if(DB_IDENTITY_INVALID.equalsIgnoreCase(error))
		{
			return ServerError.DbIdentityInvalid;
		}
		else if (MISSION_AUDIT_OUTPUT_NOT_FOUND.equalsIgnoreCase(error))
		{
			return ServerError.MissionAuditOutputNotFound;
		}
		else if (INVALID_OPERATION.equals(error)) {
			// These two tests use equals, so case matters: "Request.InvalidOperation" gives
			// InvalidOperation, but "request.invalidoperation" falls through to Unknown.
			return ServerError.InvalidOperation;
		}
		else if (INVALID_VALUE.equals(error)) {
			return ServerError.InvalidValue;
		}
		else
		{
			// A new server code needs its own constant and a branch before this else; otherwise
			// callers see Unknown.
			return ServerError.Unknown;
		}
	}
}
