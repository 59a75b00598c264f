/*
 * Keeps one Mattermost chat session for the app: login sends the current user's email and the
 * stored device id, then keeps the returned user and token, loads channels and members through
 * ChannelServer, rebuilds the REST clients and opens a websocket. The other requests run
 * asynchronously through Retrofit's enqueue, and most report back by posting event objects on the
 * EventBus rather than returning values. The fields user, regId and socket are shared by these
 * callbacks; regId is only filled by getRegistrationID, so that has to finish before login for the
 * device id to carry it. The websocket reopens itself on failure or on any close whose code is not
 * 1001, the code this class uses when it closes the socket on purpose.
 */
package com.cyririo.android.channels.server.mattermost;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.model.server.MatterMostEvent;
import com.cyririo.android.channels.model.server.PostResponse;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.retrofit.MatterMostRestManager;
import com.cyririo.android.channels.server.mattermost.retrofit.MatterMostServerRetrofit;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MatterMostServer {
    private static final String TAG = MatterMostServer.class.getName();

    /**
     * Created when the class loads, and the constructor reads the application context, so
     * CyriRioApplication must already exist when this class is first touched.
     */
    private static MatterMostServer INSTANCE = new MatterMostServer();
    private MatterMostUser user; // Current Mattermost User
    /**
     * Starts empty, so a login sent before registration finishes sends the device id "android:"
     * with nothing after it.
     */
    private String regId = "";
    private WebSocket socket;
    private Context context;

    private MatterMostServer() {
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public static MatterMostServer getInstance() {
        return INSTANCE;
    }

    public MatterMostUser getUser() {
        return user;
    }

    public void setUser(MatterMostUser user) {
        this.user = user;
    }

    /**
     * The REST instances are reset before the call is built so the login goes over fresh clients.
     * When there is no current user or no email it returns without posting any
     * MatterMostLoginEvent, so listeners waiting on that event are never told.
     */
    public void login() {
        Log.d(TAG, "Login to MatterMost...");

        //force re-create instance every login
        MatterMostRestManager.resetInstance();
        MatterMostServerRetrofit.resetInstance();

        UserContact user = GlobalUserService.getInstance().getMe();

        if (user == null) {
            return;
        }

        if (user.getEmail() == null) {
            return;
        }

        JsonObject userJson = new JsonObject();
        userJson.addProperty("login_id", user.getEmail().toLowerCase());
        userJson.addProperty("password", "CHAT_PASSWORD_PLACEHOLDER");
        userJson.addProperty("device_id", "android:"+regId);
        Call<MatterMostUser> userCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().login(userJson);
        userCall.enqueue(new Callback<MatterMostUser>() {
            @Override
            public void onResponse(Call<MatterMostUser> call, Response<MatterMostUser> response) {
                if (response.isSuccessful()) {
                    MatterMostUser user = response.body();
                    // The login response replaces the user object, so a team id held by the
                    // previous user is copied onto the new one to keep it across logins.
                    if (getUser() != null && getUser().getTeamId() != null) {
                        user.setTeamId(getUser().getTeamId());
                    }
                    setUser(user);

                    // The token comes from the response header named Token. It is stored before
                    // the reset below, so any client built after that reset is built once the
                    // token is in preferences.
                    String token = response.headers().get("Token");
                    PreferencesHelper.setChatToken(CyriRioApplication.getInstance().getApplicationContext(), token);

                    // save the current MM user to the DB
                    ChannelServer.getInstance().saveCurrentMMUserToDB(user);

                    // load the user's channels and the chat users from the server
                    ChannelServer.getInstance().getUserChannelsFromServer();
                    ChannelServer.getInstance().getAllChannelMembersFromServer();

                    Log.d(TAG, "SAVING MM Token");

                    //force re-create instance
                    MatterMostRestManager.resetInstance();
                    MatterMostServerRetrofit.resetInstance();

                    //reinitiate web socket
                    MatterMostServer.getInstance().startWebSocket();

                    EventBus.getDefault().post(new MatterMostLoginEvent(true));
                } else {
                    CyririoErrorHelper.logException("ERROR LOGIN MATTER MOST: ", new RuntimeException(response.message()));
                    EventBus.getDefault().post(new MatterMostLoginEvent(false));

                }
            }

            @Override
            public void onFailure(Call<MatterMostUser> call, Throwable t) {
                CyririoErrorHelper.logException("ERROR LOGIN MATTER MOST", t);
                EventBus.getDefault().post(new MatterMostLoginEvent(false));
            }
        });
    }

    /**
     * Only a successful response clears the token and the user and stops the socket. An error
     * response or a failed call leaves the session state as it was.
     */
    public void logout() {
        Log.d(TAG, "logout from MatterMost...");
        Call<ResponseBody> responseBodyCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().logout();
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Logout success");
                    //force re-create instance
                    MatterMostRestManager.resetInstance();

                    PreferencesHelper.setChatToken(CyriRioApplication.getInstance().getApplicationContext(), null);
                    setUser(null);

                    //close web socket on logout
                    MatterMostServer.getInstance().stopWebSocket();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CyririoErrorHelper.logException("ERROR LOGOUT MM", t);
            }
        });
    }

    /**
     * teamId is only logged; the request uses the channel id, page and page size.
     */
    public void getPostsForChannel(String teamId, String channelId, String page, String postPerPage) {
        Log.d(TAG, "getPostsForChannel: teamId: " + teamId + " channelId: " + channelId + " page: " + page + " limit: " + postPerPage);

        Call<PostResponse> postResponseCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().getPostForChannel(channelId, page, postPerPage);

        postResponseCall.enqueue(new Callback<PostResponse>() {
            @Override
            public void onResponse(Call<PostResponse> call, Response<PostResponse> response) {
                if (response.isSuccessful()) {

                    PostResponse postResponse = response.body();
                    if (postResponse != null) {
                        // Only return user-type posts
                        List<Post> posts = new ArrayList<>();
                        // The ids are walked in the server's order and each kept post is inserted
                        // at index 0, which reverses the list. For example, an order of p3, p2, p1
                        // yields p1, p2, p3. Posts whose type fails isUserTypePost are dropped.
                        for (String postId : postResponse.getOrder()) {
                            Post post = postResponse.getPosts().get(postId);
                            if (ChannelStringUtil.isUserTypePost(post.getType())) {
                                posts.add(0, post);
                            }
                        }
                        // isSuccessful is always true inside this branch, so the event reports
                        // success.
                        EventBus.getDefault().post(new PostsEvent(response.isSuccessful(), posts));
                    } else {
                        CyririoErrorHelper.logException("ERROR getting POST MM: ", new RuntimeException(response.message()));
                        EventBus.getDefault().post(new PostsEvent(false, null));
                    }

                } else {
                    CyririoErrorHelper.logException("ERROR getting POST MM: ", new RuntimeException(response.message()));
                    EventBus.getDefault().post(new PostsEvent(false, null));
                }
            }

            @Override
            public void onFailure(Call<PostResponse> call, Throwable t) {
                CyririoErrorHelper.logException("ERROR getting POST MM", t);
                EventBus.getDefault().post(new PostsEvent(false, null));
            }
        });
    }

    public void createPostForChannel(JsonObject postJson) {

        Call<Post> postCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().createPost(postJson);
        postCall.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.isSuccessful()) {
                    List<Post> posts = new ArrayList<>();
                    posts.add(response.body());
                    // The "server" type marks a post confirmed by the server; failures below send
                    // a null post and a null type.
                    EventBus.getDefault().post(new NewPostEvent(response.isSuccessful(), response.body(),"server"));
                } else {
                    EventBus.getDefault().post(new NewPostEvent(false, null, null));
                    CyririoErrorHelper.logException("ERROR SENDING POST MM: ", new RuntimeException(response.message()));
                }
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                EventBus.getDefault().post(new NewPostEvent(false, null, null));
                CyririoErrorHelper.logException("ERROR SENDING POST MM: ", t);
            }
        });
    }

    /**
     * A successful delete posts a DeletePostEvent with the id parsed from the response body, and
     * optString gives an empty id if the field is missing. A non-successful response posts no
     * event, and JSON or read errors are only printed.
     */
    public void deletePostForChannel(final String postId) {
        Call<ResponseBody> deletePostCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().deletePost(postId);
        deletePostCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject deletedPost = new JSONObject(response.body().string());
                        String deletedPostId = deletedPost.optString("id"); //MM responds JSON
                        EventBus.getDefault().post(new DeletePostEvent(true, deletedPostId));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CyririoErrorHelper.logException("Error Deleting postId:" + postId, t);
                // A failed delete shows a short toast on the application context instead of
                // posting an event.
                Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), "Error Deleting", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * The listener gets the same matterMostId that was passed in, so a caller adding several users
     * can match each result to its user. A failed call is reported as false.
     */
    public void addMMUserToChannel(String channelId, final String matterMostId, final IMatterMostCallback listener) {

        JsonObject body = new JsonObject();
        body.addProperty("user_id", matterMostId);

        Call<ResponseBody> postCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().addUserToMatterMost(channelId, body);
        postCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                listener.callback(response.isSuccessful(), matterMostId);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.callback(false, matterMostId);
            }
        });
    }

    // This is just to notify Mattermost that the channel has been viewed by the client
    public void notifyChannelAsViewed(String userId, String channelId) {
        // Both callbacks are empty, so the result of this request is never checked or reported.
        JsonObject channelJson = new JsonObject();
        channelJson.addProperty("channel_id", channelId);

        Call<ResponseBody> channelCall = MatterMostServerRetrofit.getInstance().getMatterMostApi().notifyChannelAsViewed(userId, channelJson);
        channelCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Reuses the OkHttp client of the current Retrofit wrapper, so the socket is built on whatever
     * client exists after the latest reset.
     */
    public void startWebSocket() {
        OkHttpClient okHttpClient = MatterMostServerRetrofit.getInstance().getOkHttpClient();

        // The webSocket URL uses wss instead of https.
        String webSocketURL = PreferencesHelper.getMatterMostUrl(context).replace("https", "wss") + ":443/api/v4/websocket";
        Log.d(TAG, "WebSocket: " + webSocketURL);
        Request request = new Request.Builder().url(webSocketURL).build();

        // Closing with 1001 keeps the old listener's onClosed from starting yet another socket.
        if (this.socket != null) {
            this.socket.close(1001, "close before opening");
        }

        this.socket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            // Each listener has its own flag, set only after a successful handshake.
            private boolean opened;

            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                super.onOpen(webSocket, response);
                opened = true;
                Log.d(TAG, "WebSocket onOpen");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                // Each text frame is parsed as a MatterMostEvent. The user field is read once into
                // a local, so one message is checked against a single user even if login or logout
                // changes the field meanwhile.
                MatterMostEvent mmWebSocketEvent = new Gson().fromJson(text, MatterMostEvent.class);
                MatterMostUser currentUser = user;

                if (mmWebSocketEvent.getEvent().equals("posted")) {
                    Post post = mmWebSocketEvent.getData().getPostObject();

                    //ignore sent post so that we dont get duplicates
                    if(currentUser != null && !currentUser.getId().equals(post.getUser_id())) {
                        EventBus.getDefault().post(new NewPostEvent(true, post,"server"));
                    }
                }

                // Deletions made by the current user are skipped the same way, since
                // deletePostForChannel reports those itself.
                if (mmWebSocketEvent.getEvent().equals("post_deleted")) {

                    Post post = mmWebSocketEvent.getData().getPostObject();

                    //ignore deleted post from local
                    if(currentUser != null && !currentUser.getId().equals(post.getUser_id())) {
                        EventBus.getDefault().post(new DeletePostEvent(true, post.getId()));
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // Any close code other than 1001 opens a new socket, which replaces the socket
                // field.
                if (code != 1001) {
                    startWebSocket();
                }
                Log.d(TAG, "WebSocket onClosed: " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                super.onFailure(webSocket, t, response);
                // Only a socket that was open is opened again, so a refused connection does not
                // retry without end.
                if (opened) {
                    startWebSocket();
                }
                if (response != null && response.message() != null) {
                    Log.d(TAG, "WebSocket onFailure: " + response.message());
                }
            }
        });
        this.socket.request();

    }

    /**
     * Closing with 1001 stops the listener from reconnecting. The socket field keeps its old
     * value, and startWebSocket closes it again before opening a new one.
     */
    public void stopWebSocket() {

        if (this.socket != null) {
            this.socket.close(1001, "stop");
        }
    }

    /**
     * Registers with GCM on an AsyncTask background thread and stores the id in regId for the next
     * login. An IOException is logged and regId keeps its previous value; the message returned is
     * not used by anything here.
     */
    public void getRegistrationID(){
        new AsyncTask(){
            @Override
            protected String doInBackground(Object[] objects) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(CyriRioApplication.getInstance().getApplicationContext());
                    String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regId;

                    Log.d(TAG, msg);
                } catch (IOException ex) {
                    msg = "Error Getting Device Id " + ex.getMessage();
                    CyririoErrorHelper.logException(msg, new RuntimeException(ex.getMessage()));
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Used by addMMUserToChannel to report whether adding one user succeeded, together with that
     * user's Mattermost id.
     */
    public interface IMatterMostCallback {
        void callback(boolean isSuccess, String matterMostId);
    }

    /**
     * Posted by login with true after the full success path has run, and with false on an error
     * response or a failed call.
     */
    public class MatterMostLoginEvent {
        boolean isLoginSuccess;

        public MatterMostLoginEvent(boolean isLoginSuccess) {
            this.isLoginSuccess = isLoginSuccess;
        }

        public boolean isLoginSuccess() {
            return isLoginSuccess;
        }
    }

    /**
     * posts is null whenever isSuccess is false. On success it holds only user-type posts in
     * reversed server order, and it may be empty.
     */
    public class PostsEvent {
        boolean isSuccess;
        List<Post> posts;

        public PostsEvent(boolean isSuccess, List<Post> posts) {
            this.isSuccess = isSuccess;
            this.posts = posts;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public List<Post> getPosts() {
            return posts;
        }
    }

    /**
     * Posted both for posts this client created and for posts from other users that arrive over
     * the websocket, in both cases with type "server".
     */
    public class NewPostEvent {
        boolean isSuccess;
        Post post;
        String type;

        public NewPostEvent(boolean isSuccess, Post post, String type) {
            this.isSuccess = isSuccess;
            this.post = post;
            this.type = type;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public Post getPost() {
            return post;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "NewPostEvent{" +
                    "isSuccess=" + isSuccess +
                    ", post=" + post +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Posted with true both for this client's own deletions and for deletions by other users
     * received over the websocket; this class never posts one with false.
     */
    public class DeletePostEvent {
        boolean isSuccess;
        String postId;

        public DeletePostEvent(boolean isSuccess, String postId) {
            this.isSuccess = isSuccess;
            this.postId = postId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getPostId() {
            return postId;
        }

        @Override
        public String toString() {
            return "DeletePostEvent{" +
                    "isSuccess=" + isSuccess +
                    ", postId='" + postId + '\'' +
                    '}';
        }
    }

}
