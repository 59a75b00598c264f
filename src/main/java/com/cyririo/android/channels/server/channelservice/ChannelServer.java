/*
 * Keeps one shared in-memory copy of the user's channels and of the known channel members, and
 * fills it from a remote channel service through asynchronous Retrofit callbacks. Results of most
 * fetches reach callers as ChannelsEvent or SingleChannelEvent posts on the default EventBus, so
 * listeners must be registered before a request starts. Members downloaded from the service are
 * upserted into the local ORMLite database, and the member lookups and searches read them back
 * from there, so a name resolves only once its id has been saved. The server calls take the
 * current Mattermost user's id from MatterMostServer, which therefore needs a user set before they
 * run. checkFirebaseFlag separately reads one remote value into the global disableChannels switch.
 */
package com.cyririo.android.channels.server.channelservice;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.model.server.ChannelRequest;
import com.cyririo.android.channels.server.channelservice.retrofit.ChannelServerRetrofit;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseConstant;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every caller shares the two cached lists through getInstance, and the Retrofit callbacks
 * reassign them; no synchronization guards those fields.
 */
public class ChannelServer {
    private static final String TAG = ChannelServer.class.getCanonicalName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ChannelServer ourInstance = new ChannelServer();
    /**
     * Replaced wholesale rather than changed in place, by getUserChannelsFromServer,
     * addChannelToCache and setChannels. It stays null until the first successful fetch or insert,
     * which getChannelById and getAllChannelMemberWithAdditionalSort check for.
     */
    private List<Channel> channels;
    /**
     * Set only from a successful getAllChannelMembersFromServer response or through
     * setChannelMembers. The database lookups below query the local table instead of this list.
     */
    private List<ChannelMember> channelMembers;
    /**
     * Public static switch that stays false until checkFirebaseFlag's listener sees a TRUE value;
     * nothing in this class reads it.
     */
    public static boolean disableChannels = false;

    public static ChannelServer getInstance() {
        return ourInstance;
    }

    private ChannelServer() {
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public List<ChannelMember> getChannelMembers() {
        return channelMembers;
    }

    public void setChannelMembers(List<ChannelMember> channelMembers) {
        this.channelMembers = channelMembers;
    }

    /**
     * Uses a single-value listener, so the flag is read once per call; later changes in Firebase
     * are missed until this method runs again.
     */
    public void checkFirebaseFlag() {

        ValueEventListener disableChannelFlagListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Log.d(TAG, "Firebase Disable Channel Flag: " + dataSnapshot);
                    // Comparing with Objects.equals against Boolean.TRUE turns both a missing node
                    // (null) and false into false, and avoids unboxing a null Boolean.
                    disableChannels = Objects.equals(dataSnapshot.getValue(Boolean.class), Boolean.TRUE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the flag keeps whatever value it had; only the error is
                // logged.
                FirebaseConstant.logFirebaseError("Cancelled value listener at: DisableChannelFlag ", databaseError);
            }
        };
        DatabaseReference ref = FirebaseUtil.getFirebaseDatabase().getReference().child("android/global/disableChannels");

        ref.addListenerForSingleValueEvent(disableChannelFlagListener);
    }

    /**
     * Fetches the user's channel list together with their team id. A successful parse replaces the
     * whole channels cache and posts one ChannelsEvent.
     */
    public void getUserChannelsFromServer() {
        Log.d(TAG, "getUserChannelsFromServer");
        // The user must already be set in MatterMostServer, since its id selects whose channels
        // are returned.
        final MatterMostUser myUser = MatterMostServer.getInstance().getUser();
        ChannelServerRetrofit retrofit = ChannelServerRetrofit.getInstance();
        retrofit.getChannelServerApi().getUserChannels(myUser.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is parsed as a raw JSONObject because it carries both teamId
                        // and the channels array. ResponseBody.string() consumes the stream, so
                        // the body can be read only once.
                        JSONObject myObject = new JSONObject(response.body().string());
                        String teamId = myObject.optString("teamId");
                        JSONArray channelsJson = myObject.optJSONArray("channels");
                        //the teamId is needed to navigate to a permanent URL for a Channel in Mattermost
                        MatterMostUser muser = MatterMostServer.getInstance().getUser();
                        // If no user is stored yet, a fresh one is created so that the team id is
                        // still kept.
                        if (muser == null) {
                            muser = new MatterMostUser();
                        }
                        muser.setTeamId(teamId);
                        MatterMostServer.getInstance().setUser(muser);

                        // The cache is reset before the array is read. A response with no channels
                        // array therefore leaves an empty, non-null list and still posts a success
                        // event.
                        channels = new ArrayList<>();
                        if (channelsJson != null) {
                            Gson gson = new Gson();
                            // Gson maps each array element onto a Channel. Arrays.asList gives a
                            // fixed-size view, so its items are copied into the fresh ArrayList.
                            Channel[] myChannels = gson.fromJson(channelsJson.toString(),Channel[].class);
                            channels.addAll(Arrays.asList(myChannels));
                        }
                        EventBus.getDefault().post(new ChannelsEvent(true, channels));
                    } catch (JSONException | IOException e) {
                        // If the body can't be read or isn't a JSON object, a failure event with
                        // null channels is posted, and the response also goes to the shared HTTP
                        // error handler.
                        EventBus.getDefault().post(new ChannelsEvent(false, null));
                        CyririoErrorHelper.logException(e);
                        ErrorHandling.handleHttpsErrors(getInstance().getContext(),response);
                        e.printStackTrace();
                    }
                } else {
                    // On a non-2xx status the existing channels cache is left untouched; listeners
                    // get a failure event with null channels.
                    EventBus.getDefault().post(new ChannelsEvent(false, null));
                    CyririoErrorHelper.logException(new RuntimeException(response.message())); //doesn't stop the app, just captures the stacktrace in logs
                    ErrorHandling.handleHttpsErrors(getInstance().getContext(),response );
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure has no response, so only the failure event and the log
                // happen here, without the HTTP error handler.
                EventBus.getDefault().post(new ChannelsEvent(false, null));
                CyririoErrorHelper.logException(t); //doesn't stop the app, just captures the stacktrace in logs
            }
        });
    }

    /**
     * Asks the service to create a channel for the given Mattermost user ids, authenticated with
     * the creator's id and the chat token stored in preferences.
     */
    public void createChannel(List<String> selectedUsersString) {
        Log.d(TAG, "createChannel: SelectedUsers: " + selectedUsersString);
        MatterMostUser myUser = MatterMostServer.getInstance().getUser();
        // The token is read from preferences on every call, so a changed token takes effect at
        // once.
        String token = PreferencesHelper.getChatToken(getInstance().getContext());
        ChannelRequest channelRequest = new ChannelRequest();
        channelRequest.setCreatorMMId(myUser.getId());
        channelRequest.setCreatorMMToken(token);
        channelRequest.setParticipatingUserIds(selectedUsersString);
        ChannelServerRetrofit retrofit = ChannelServerRetrofit.getInstance();
        retrofit.getChannelServerApi().createDirectMessageChannel(channelRequest).enqueue(new Callback<Channel>() {
            @Override
            public void onResponse(Call<Channel> call, Response<Channel> response) {
                if(response.isSuccessful()){
                    Channel channel = response.body();
                    // For type D channels, the server's display name is replaced by the other
                    // participant's full name taken from the local member table.
                    if(channel.getMattermostType().equals(Channel.CHANNEL_MM_TYPE_D)){
                        //if this is a DM set the display name to be the user's name
                        MatterMostUser currentMMUser = MatterMostServer.getInstance().getUser();
                        // Picks whichever of the first two member ids is not the current user. For
                        // example, members [me, u7] give u7, and [u7, me] also give u7.
                        String memberId = channel.getMembers().get(0).equals(currentMMUser.getId()) ? channel.getMembers().get(1) : channel.getMembers().get(0);
                        ChannelMember member = ChannelServer.getInstance().getChannelMemberByIDFromDB(memberId);
                        // When that id has no local row, the server-supplied display name is kept.
                        if (member != null)
                            channel.setDisplayName(member.getFirstName()+" "+member.getLastName());
                    }

                    // The channel is cached before the event is posted, so a listener that calls
                    // getChannelById finds it.
                    ChannelServer.getInstance().addChannelToCache(channel);
                    EventBus.getDefault().post(getNewSingleChannelEvent(true,channel, ""));

                }else{
                    // Failure events carry a null channel and an error text; the success event
                    // above carries an empty error text.
                    EventBus.getDefault().post(getNewSingleChannelEvent(false,null, "Error: Create Channel: "+response.message()));
                    CyririoErrorHelper.logException("Error: Create Channel:",new RuntimeException(response.message()));
                }
            }

            @Override
            public void onFailure(Call<Channel> call, Throwable t) {
                EventBus.getDefault().post(getNewSingleChannelEvent(false,null, "Error: Create Channel: "+t.getMessage()));
                CyririoErrorHelper.logException("Error: Create Channel:",t);
            }
        });
    }

    /**
     * Refreshes one channel in the cache without posting any event. Non-2xx responses are ignored,
     * and transport failures are only logged.
     */
    public void getChannelByIDFromServer(String channelId) {
        Log.d(TAG, "getChannelByIDFromServer");
        final MatterMostUser myUser = MatterMostServer.getInstance().getUser();
        ChannelServerRetrofit retrofit = ChannelServerRetrofit.getInstance();
        retrofit.getChannelServerApi().getChannelById(channelId,myUser.getId()).enqueue(new Callback<Channel>() {
            @Override
            public void onResponse(Call<Channel> call, Response<Channel> response) {
                if(response.isSuccessful()) {
                    Channel channel = response.body();
                    // Same direct-message display-name rewrite as in createChannel, using the
                    // first two member ids and the local member table.
                    if(channel.getMattermostType().equals(Channel.CHANNEL_MM_TYPE_D)){
                        //if this is a DM set the display name to be the user's name
                        MatterMostUser currentMMUser = MatterMostServer.getInstance().getUser();
                        String memberId = channel.getMembers().get(0).equals(currentMMUser.getId()) ? channel.getMembers().get(1) : channel.getMembers().get(0);
                        ChannelMember member = ChannelServer.getInstance().getChannelMemberByIDFromDB(memberId);
                        if (member != null)
                            channel.setDisplayName(member.getFirstName()+" "+member.getLastName());
                    }
                    // Replaces any cached channel with the same id, as addChannelToCache does for
                    // createChannel.
                    addChannelToCache(channel);
                }
            }

            @Override
            public void onFailure(Call<Channel> call, Throwable t) {
                CyririoErrorHelper.logException("Error: getChannelByIDFromServer:",t);
            }
        });
    }

    /**
     * Looks up the channels that two members share and posts them as a ChannelsEvent. Unlike
     * getUserChannelsFromServer, it does not touch the channels cache.
     */
    public void getChannelsByMembers(String member1ID,String member2ID) {
        Log.d(TAG, "getChannelsByMembers");
        final MatterMostUser myUser = MatterMostServer.getInstance().getUser();
        ChannelServerRetrofit retrofit = ChannelServerRetrofit.getInstance();
        retrofit.getChannelServerApi().getChannelsByMembers(myUser.getId(),member1ID,member2ID).enqueue(new Callback<List<Channel>>() {
            @Override
            public void onResponse(Call<List<Channel>> call, Response<List<Channel>> response) {
                if(response.isSuccessful()) {
                    List<Channel> channels = response.body();
                    // A successful response with a null body posts no event at all, so a waiting
                    // listener hears nothing in that case.
                    if (channels != null)
                        EventBus.getDefault().post(new ChannelsEvent(true, channels));
                } else {
                    EventBus.getDefault().post(new ChannelsEvent(false, null));
                    CyririoErrorHelper.logException("Error: getChannelsByMembers:",new RuntimeException(response.message()));
                }
            }

            @Override
            public void onFailure(Call<List<Channel>> call, Throwable t) {
                EventBus.getDefault().post(new ChannelsEvent(false, null));
                CyririoErrorHelper.logException("Error: getChannelsByMembers:",t); //doesn't stop the app, just captures the stacktrace in logs

            }
        });
    }

    /**
     * Upserts by channel id. It builds a new list without any entry that has the same id, then
     * appends the given one, so an updated channel moves to the end. For example, cache [A, B, C]
     * updated with B' becomes [A, C, B']. A list returned earlier by getChannels is left as it
     * was.
     */
    private void addChannelToCache(Channel channel) {
        List<Channel> modifiedChannels = new ArrayList<>();
        if (channels != null) {
            for (Channel myChannel : channels) {
                if (!myChannel.getChannelId().equals(channel.getChannelId())) {
                    modifiedChannels.add(myChannel);
                }
            }
        }
        modifiedChannels.add(channel);
        channels = modifiedChannels;
    }

    //DM Member code
    public void getAllChannelMembersFromServer() {
        // Downloads every channel member the service knows. On success it replaces the in-memory
        // list and upserts each member into the local database, which the lookup methods query.
        Log.d(TAG, "getAllChannelMembersFromServer ");
        ChannelServerRetrofit retrofit = ChannelServerRetrofit.getInstance();
        retrofit.getChannelServerApi().getAllChannelMembers().enqueue(new Callback<List<ChannelMember>>() {
            @Override
            public void onResponse(Call<List<ChannelMember>> call, Response<List<ChannelMember>> response) {
                Log.d(TAG, "getAllChannelMembersFromServer " + response.isSuccessful());

                if (response.isSuccessful()) {
                    // The empty list is overwritten at once by the response body, which becomes
                    // the cached list and the input to the database save.
                    channelMembers = new ArrayList<>();
                    channelMembers = response.body();
                    // The database write runs inside this callback; any failure is only logged.
                    saveChannelMembersToDB(channelMembers);
                }
            }

            @Override
            public void onFailure(Call<List<ChannelMember>> call, Throwable t) {
                Log.d(TAG, "getAllChannelMembersFromServer onFailure " + t);
                CyririoErrorHelper.logException(t); //doesn't stop the app, just captures the stacktrace in logs
            }
        });
    }

    /**
     * All upserts run inside one ORMLite batch task. A member whose write throws SQLException is
     * logged and skipped, so the rest are still saved.
     */
    private void saveChannelMembersToDB(final List<ChannelMember> channelMembers) {
        Log.d(TAG, "saveChannelMembersToDB");
        try {
            // Each getHelper here is paired with releaseHelper in finally, which keeps
            // OpenHelperManager's use count balanced even when the batch throws.
            final OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            final Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            memberDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    // A null body means there is nothing to save, so the batch returns without
                    // writing.
                    if (channelMembers == null) return null;
                    for (ChannelMember member : channelMembers) {
                        try {
                            // createOrUpdate writes by the id field, which
                            // getChannelMemberByIDFromDB queries with a Mattermost id, so
                            // downloading the members again replaces rows instead of adding
                            // duplicates.
                            memberDao.createOrUpdate(member);
                        } catch (SQLException e) {
                            CyririoErrorHelper.logException(TAG, "Exception saving ChannelMember: " + member, e);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // SQL errors from the batch are wrapped as SqlRequestException; any other exception
            // escaping the task is wrapped as ApplicationException.
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to insert ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Builds a ChannelMember for the signed-in user from their contact profile and account info,
     * keyed by the given Mattermost id, so the user resolves locally like any other member. If the
     * profile or airport is missing, the resulting exception is logged as an ApplicationException
     * and nothing is saved.
     */
    public void saveCurrentMMUserToDB(MatterMostUser currentUser) {
        Log.d(TAG, "saveCurrentMMUserToDB");
        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            final ChannelMember currentInformation = new ChannelMember();
            UserContact userContact = GlobalUserService.getInstance().getMe();
            currentInformation.setMattermostId(currentUser.getId());
            currentInformation.setFirstName(userContact.getFirstName());
            currentInformation.setLastName(userContact.getLastName());
            currentInformation.setEmail(userContact.getEmail());
            currentInformation.setAvatarUrl(userContact.getAmazonPhoto());
            // The location field holds the account airport's code.
            currentInformation.setLocation(UserAccountInfo.getInstance().getAirport().getCode());
            currentInformation.setCompany(UserAccountInfo.getInstance().getCompanyName());
            currentInformation.setJobTitle(UserAccountInfo.getInstance().getJobTitle());

            final Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            memberDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        memberDao.createOrUpdate(currentInformation);
                    } catch (SQLException e) {
                        CyririoErrorHelper.logException(TAG, "Exception saving ChannelMember: " + currentInformation, e);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to insert ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns every member sorted by first name and then last name, or an empty list on any error,
     * never null.
     */
    private List<ChannelMember> getAllChannelMemberFromDB() {
        Log.d(TAG, "getAllChannelMemberFromDB");
        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            QueryBuilder<ChannelMember, String> queryBuilder = memberDao.queryBuilder();
            // The two orderBy calls sort by first name and use last name only to break ties.
            queryBuilder.orderBy("firstName", true);
            queryBuilder.orderBy("lastName", true);
            return memberDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to get ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();
    }

    /**
     * Fetches the members whose mattermostId is in the given list. Ids with no row are simply
     * missing, so the result can be shorter than the input, and no order is requested.
     */
    public List<ChannelMember> getChannelMemberByIDsFromDB(List<String> mattermostIds) {
        Log.d(TAG, "getChannelMemberByIDsFromDB");
        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            QueryBuilder<ChannelMember, String> queryBuilder = memberDao.queryBuilder();
            queryBuilder.where().in("mattermostId",mattermostIds);
            return memberDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to get ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();
    }

    /**
     * Primary-key lookup that returns null both when no row matches and when the query fails, so
     * callers can't tell the two cases apart.
     */
    public ChannelMember getChannelMemberByIDFromDB(String mattermostId) {
        Log.d(TAG, "getChannelMemberByIDFromDB");
        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            return memberDao.queryForId(mattermostId);
        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to get ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    public ChannelMember getChannelMemberByEmailAddressFromDB(String emailAddress) {
        Log.d(TAG, "getChannelMemberByIDFromDB "+ emailAddress);
        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            // Returns the first row whose email matches, or null if there is none.
            return memberDao.queryForEq("email",emailAddress).isEmpty() ? null : memberDao.queryForEq("email",emailAddress).get(0);
        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to get ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Prefix search on either name. "an" matches "Anna Smith" and "Joe Andrews", and LIKE treats %
     * or _ typed in the query as wildcards. A null query skips the where clause and returns every
     * member, sorted the same way.
     */
    public List<ChannelMember> searchUserQueryInDB(String query) {
        Log.d(TAG, "searchUserQueryInDB: "+ query);

        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getInstance().getContext(), OfflineDatabaseHelper.class);
            Dao<ChannelMember, String> memberDao = helper.getChannelMemberDao();
            QueryBuilder<ChannelMember, String> queryBuilder = memberDao.queryBuilder();

            if (query != null) {
                queryBuilder.where()
                        .like("firstName", query + "%")
                        .or()
                        .like("lastName", query + "%");
            }
            queryBuilder.orderBy("firstName",true);
            queryBuilder.orderBy("lastName",true);

            return memberDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            CyririoErrorHelper.logException(new SqlRequestException(e));
        }catch (Exception e){
            CyririoErrorHelper.logException(new ApplicationException("Failed to get ChannelMember",e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();
    }

    /**
     * Orders members for a picker. Members of any cached channel come first, sorted by full name,
     * followed by the remaining database members in first-name, last-name order. For example,
     * database [Ann, Bob, Cy] and channels containing Cy and Ann give [Ann, Cy, Bob]. While the
     * channel cache is null, the result is empty rather than all members.
     */
    public List<ChannelMember> getAllChannelMemberWithAdditionalSort(){
        List<ChannelMember> allMembersFromDB = getAllChannelMemberFromDB();
        List<ChannelMember> combinedMembers = new ArrayList<>();
        List<ChannelMember> directMessageMembers = new ArrayList<>();
        if(channels == null){ return combinedMembers;}
        for(Channel channel : channels){
            for(String mattermostId : channel.getMembers()){
                ChannelMember channelMember = getChannelMemberFromList(allMembersFromDB,mattermostId);
                if(channelMember != null){
                    // Taking the member out of the remaining pool means a person who is in several
                    // channels is added only once; later lookups of that id find nothing.
                    allMembersFromDB = removeMemberFromList(allMembersFromDB,channelMember.getMattermostId());
                    directMessageMembers.add(channelMember);
                }
            }
        }
        if(!directMessageMembers.isEmpty()){
            Collections.sort(directMessageMembers, new Comparator<ChannelMember>() {
                @Override
                public int compare(ChannelMember channelMember, ChannelMember otherMember) {
                    // Null entries compare as equal, so they keep their relative positions.
                    if(channelMember == null|| otherMember == null) return 0;
                    // Compares "first last" strings with String.compareTo, which is
                    // case-sensitive: "Zoe A" sorts before "adam B" because uppercase letters come
                    // first.
                    String channel1 = channelMember.getFirstName() + " " + channelMember.getLastName();
                    String channel2 = otherMember.getFirstName() + " " + otherMember.getLastName();
                    return channel1.compareTo(channel2);
                }
            });
            combinedMembers.addAll(directMessageMembers);
        }
        if(allMembersFromDB != null && !allMembersFromDB.isEmpty()){
            combinedMembers.addAll(allMembersFromDB);
        }
        return combinedMembers;
    }

    /**
     * Returns a copy without the entries that have this id; the input list is not modified.
     */
    private List<ChannelMember> removeMemberFromList(List<ChannelMember> memberList, String mattermostId) {
        List<ChannelMember> modifiedList = new ArrayList<>();
        for(ChannelMember member : memberList){
            if(!mattermostId.equals(member.getMattermostId())){
                modifiedList.add(member);
            }
        }
        return modifiedList;
    }

    /**
     * Linear scan that returns the first member with this id, or null.
     */
    private ChannelMember getChannelMemberFromList(List<ChannelMember> memberList, String mattermostId) {
        for(ChannelMember member : memberList){
            if(mattermostId.equals(member.getMattermostId())){
                return member;
            }
        }
        return null;
    }

    /**
     * Searches only the in-memory cache and never calls the server. It returns null when the cache
     * isn't loaded or the id is absent.
     */
    public Channel getChannelById(String channelId) {
        Log.d(TAG, "getChannelById: "+ channelId);
        if(channels != null) {
            for (Channel channel : channels) {
                if (channelId.equals(channel.getChannelId()))
                    return channel;
            }
        }
        return null;
    }

    /**
     * Builds the inner SingleChannelEvent; each instance is tied to a ChannelServer object.
     */
    public SingleChannelEvent getNewSingleChannelEvent(boolean isSuccessful,Channel channel,String error){
       return new SingleChannelEvent(isSuccessful,channel,error);
    }
    /**
     * Result of a multi-channel fetch. Every failure event posted here carries null channels, so
     * listeners must check isSuccess before reading the list.
     */
    public class ChannelsEvent {
        boolean isSuccess;
        List<Channel> channels;

        public ChannelsEvent(boolean isSuccess, List<Channel> channels) {
            this.isSuccess = isSuccess;
            this.channels = channels;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public List<Channel> getChannels() {
            return channels;
        }
    }

    /**
     * Result of createChannel: on success the channel is set and errorText is empty; on failure
     * the channel is null and errorText holds the reason.
     */
    public class SingleChannelEvent {
        boolean isSuccess;
        Channel channel;
        String errorText;

        public SingleChannelEvent(boolean isSuccess, Channel channel, String errorText) {
            this.isSuccess = isSuccess;
            this.channel = channel;
            this.errorText = errorText;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public Channel getChannel() {
            return channel;
        }

        public String getErrorText() {
            return errorText;
        }

        @Override
        public String toString() {
            return "SingleChannelEvent{" +
                    "isSuccess=" + isSuccess +
                    ", channel=" + channel +
                    ", errorText='" + errorText + '\'' +
                    '}';
        }
    }

    /**
     * Returns the application context, which every database helper call and the preferences and
     * error-handling calls use.
     */
    public Context getContext() { return CyriRioApplication.getInstance().getApplicationContext();    }
}
