/*
 * Runs the newsfeed screen as a three-page pager that only code can move: the stream at index 0,
 * comments at 1 and likes at 2. Clicking comments or likes on a post swaps the target page for a
 * fresh fragment built with that post's id, shows a back arrow and hides the bottom bar. Going
 * back returns to the stream and refreshes the post that was opened. Writing a post opens an input
 * box and starts location lookup. Sending shows a local copy at once and hands the real upload to
 * BackgroundOperationService.
 */
package com.cyririo.android.newsfeed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.firebase.NotificationFirebase;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.locationtracking.PeriodicAddressListener;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.newsfeed.controller.NewsPostFragment;
import com.cyririo.android.newsfeed.controller.NewsfeedNavigationAdapter;
import com.cyririo.android.newsfeed.controller.NewsfeedNavigationInterface;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.newsfeed.view.CommentsFragment;
import com.cyririo.android.newsfeed.view.LikesFragment;
import com.cyririo.android.newsfeed.view.StreamFragment;
import com.cyririo.android.resources.LockableViewPager;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.PermissionUtil;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * activity for newsfeed screen.
 * Shows posts from Cyririo users.
 */
public class NewsfeedActivity extends AbstractGlobalActivity implements NewsfeedNavigationInterface {

    /**
     * Bundle key under which each detail page receives its post id.
     */
    public static final String POST_ID = "postId";
    public static final String NEWS_FEED_ID = "NewsFeedId";

    private static final int REQ_CREATE_PATTERN = 1;
    private static final int REQUEST_LOCATION_PERMISSION_ADD_NEWS = 4;

    private Button createPostButton;
    private Menu mMenu;
    private LockableViewPager pager;
    private NewsfeedNavigationAdapter adapter;
    private LinearLayout newPostLayout;
    private EditText newPostText;
    private TextView screenTitle;
    private NewsPost newsPostToUpdate;

    private LinearLayout mRootLayout;

    /**
     * True while the stream page is showing; the toolbar navigation click only acts when this is
     * false.
     */
    private boolean mIsHomeButton = true;

    /**
     * Initialization for class
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Used as the anchor view for the location permission rationale snackbar.
        mRootLayout = (LinearLayout) findViewById(R.id.newsfeed_main);


        // When the login screen sets this extra, the user is sent to create a lock pattern in a
        // dialog, with AuthenticationUtils as the encrypter class.
        if (getIntent().getBooleanExtra(LoginActivity.EXTRA_NO_LOCK_PATTERN, false)) {

            Intent intent = new Intent(
                    this,
                    LockPatternActivity.class);

            intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);
            intent.putExtra(LockPatternActivity._Theme, android.R.style.Theme_Dialog);
            intent.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);

            startActivityForResult(intent, REQ_CREATE_PATTERN);
        }


        initSimpleCustomActionBar();

        // The listener is attached to mToolbar, which this class inherits rather than declares.
        handleNavigationListener();
        screenTitle = (TextView) findViewById(R.id.action_bar_title);
        screenTitle.setText(R.string.news_header_text);

        pager = (LockableViewPager) findViewById(R.id.newsfeedPager);
        // Swiping is off, so pages change only through setCurrentItem calls in this class.
        pager.setPagingEnabled(false);
        adapter = new NewsfeedNavigationAdapter(this);
        // Page order is fixed, since other methods refer to pages by the indices 0, 1 and 2. The
        // detail pages start with post id 1 until a real post replaces them.
        adapter.addPage(StreamFragment.class, null);
        adapter.addPage(CommentsFragment.class, getArguments(1));
        adapter.addPage(LikesFragment.class, getArguments(1));
        pager.setAdapter(adapter);

        newPostLayout = (LinearLayout) findViewById(R.id.newsfeedCreateLayout);
        createPostButton = (Button) newPostLayout.findViewById(R.id.newsfeedSendNewPostButton);
        newPostText = (EditText) findViewById(R.id.newsfeedEditText);
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the stream page the navigation icon is a home button and clicks on it are
                // ignored.
                if (!mIsHomeButton) {
                    onBackButtonClick();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // hide the keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not stay open after the screen leaves the foreground.
        inputManager.hideSoftInputFromWindow(newPostText.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_message_menu, menu);
        // Kept so sendNewPost can swap the add item for a progress view.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add_new_message:
                addNews();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationFirebase.getInstance().refresh();

        CyriRioApplication.getInstance().setCurrentActivity(this);
        if (mIsHomeButton) {
            setBackActionBarButton(false);
        }
        // Marks the inherited newsFeed view as selected each time the screen returns.
        newsFeed.setSelected(true);
    }

    private void setBackActionBarButton(boolean flag) {
        getSupportActionBar().setDisplayShowHomeEnabled(flag);
        getSupportActionBar().setHomeButtonEnabled(flag);
        getSupportActionBar().setDisplayHomeAsUpEnabled(flag);
    }




    @Override
    public int getLayoutId() {
        return R.layout.newsfeed_main;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location lookup is stopped whenever the screen is no longer visible.
        AddressProvider.getInstance(getApplicationContext()).stopAcquiringLocation();
    }

    @Override
    public void onBackPressed() {
        // On a detail page, back returns to the stream; on the stream it finishes the activity. In
        // both cases an open compose box is then hidden.
        if (pager.getCurrentItem() > 0) {
            onBackButtonClick();
        } else {
            finish();
        }
        if (newPostLayout.getVisibility() == View.VISIBLE) {
            newPostLayout.setVisibility(View.GONE);
        }
    }

    private Bundle getArguments(int postId) {
        Bundle bundle = new Bundle();
        bundle.putInt(POST_ID, postId);
        return bundle;
    }

    /**
     * Returns to the stream and restores the home state. If a post was opened for comments or
     * likes, it asks the stream fragment to reload that post by id. newsPostToUpdate is not
     * cleared, so later back clicks reload the same post again.
     */
    public void onBackButtonClick() {
        pager.setCurrentItem(0);
        changeBackButton(false);
        if (newsPostToUpdate != null) {
            // getFragment can return null when the page has not been created yet, so the refresh
            // is skipped in that case.
            StreamFragment newsFeedPage = ((StreamFragment) adapter.getFragment(this, R.id.newsfeedPager, 0));
            if (newsFeedPage != null) {

                newsFeedPage.refreshNewsPost(newsPostToUpdate.getPostId());
            }
        }
    }

    /**
     * Switches between detail mode (back arrow shown, bottom bar gone) and home mode (the
     * reverse).
     */
    private void changeBackButton(boolean isBackButton) {
        if (isBackButton) {
            mIsHomeButton = false;
            setBackActionBarButton(true);
            findViewById(R.id.global_bottom_navigation_bar).setVisibility(View.GONE);
        } else {
            mIsHomeButton = true;
            setBackActionBarButton(false);
            findViewById(R.id.global_bottom_navigation_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears and shows the compose box, forces the keyboard open, then starts location lookup or
     * asks for fine location permission first.
     */
    public void addNews() {
        newPostText.setText("");
        newPostLayout.setVisibility(View.VISIBLE);
        //request keyboard to open
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        newPostText.requestFocus();
        imm.showSoftInput(newPostText, InputMethodManager.SHOW_FORCED);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissionAddNews();
        } else {
            acquireLocation();
        }
    }

    /**
     * Takes a View so it can act as a click handler for the send button.
     */
    public void sendNewPost(View view) {
        // INVISIBLE keeps the box's space in the layout, unlike GONE in onBackPressed.
        newPostLayout.setVisibility(View.INVISIBLE);
        mMenu.findItem(R.id.add_new_message).setActionView(R.layout.actionbar_inderterminate_progress);
        //hide the keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(newPostText.getWindowToken(), 0);
        //post new news post to the server
        String message = newPostText.getEditableText().toString();
        CreatedNewsPost postToSend = new CreatedNewsPost();
        postToSend.setMessage(message);
        postToSend.setPrivate(false);
        // Whatever address the provider holds right now is sent; lookup is then stopped, so no
        // later fix reaches this post.
        android.location.Address location = AddressProvider.getInstance(getApplicationContext()).getCurrentBestAddress();
        postToSend.setLocation(location);
        AddressProvider.getInstance(getApplicationContext()).stopAcquiringLocation();
        //show the post locally without waiting for the server to respond
        NewsPost newsPost = new NewsPost();
        newsPost.setUser(GlobalUserService.getInstance().getMe());
        // The local copy gets Integer.MIN_VALUE as its id because the server has not assigned one
        // yet.
        newsPost.setPostId(Integer.MIN_VALUE);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        newsPost.setDate(cal.getTime());
        newsPost.setLocation(postToSend.getLocation());
        newsPost.setHtmlCode(postToSend.getMessage());
        StreamFragment newsPage = ((StreamFragment) adapter.getFragment(this, R.id.newsfeedPager, 0));
        // The stream shows the local copy before the service has sent anything.
        newsPage.addNewsPost(newsPost);
        // The upload itself runs in BackgroundOperationService, started with the SendNewsPost
        // type.
        startService(BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.SendNewsPost, postToSend));
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(BackgroundOperationService.ACTION_OPERATION_COMPLETE);
        /**
         * shows the progress animation for a short time, then restores the menu item
         * */
        android.os.Handler handler = new android.os.Handler();
        // After 1000 ms the progress view is removed and the add item is shown again, whether or
        // not the upload has finished.
        handler.postDelayed(new Runnable() {
            public void run() {
                mMenu.findItem(R.id.add_new_message).setVisible(true);
                mMenu.findItem(R.id.add_new_message).setActionView(null);
            }
        }, 1000);
    }

    private void requestLocationPermissionAddNews() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            acquireLocation();
        } else {
            // When Android says a rationale is due, a snackbar on mRootLayout explains the need
            // before the request; otherwise the system dialog is shown at once.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionUtil.requestRationalPermissionSnackBarActivity(this, mRootLayout, R.string.permission_location,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_ADD_NEWS);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION_ADD_NEWS);
            }
        }
    }

    private void acquireLocation() {
        AddressProvider provider = AddressProvider.getInstance(getApplicationContext());
        // A new PeriodicAddressListener is attached before each start, so lookup always begins
        // with a fresh listener.
        provider.setNewAddressListener(new PeriodicAddressListener(getApplicationContext(), provider));
        provider.startAcquiringLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION_ADD_NEWS) {
            // Starts location lookup only if verifyPermissions accepts every result; otherwise a
            // toast reports the denial.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                acquireLocation();
            } else {
                Toast.makeText(this, "Permission was denied", Toast.LENGTH_LONG).show();
            }
        } else {
            // Forward results to the standard permission handler
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCommentsClicked(NewsPost post) {
        // Remembered so that going back can refresh this post in the stream.
        newsPostToUpdate = post;
        NewsPostFragment fragment = ((NewsPostFragment) adapter.getFragment(this, R.id.newsfeedPager, 1));
        if (fragment != null) {
            fragment.setSelectedNewsPost(post);
        }
        changeBackButton(true);
        // Page 1 is replaced with a new CommentsFragment built with this post's id, then shown
        // with animation.
        adapter.changePage(1, CommentsFragment.class, getArguments(post.getPostId()));
        pager.setCurrentItem(1, true);
    }

    @Override
    public void onLikesClicked(NewsPost post) {
        changeBackButton(true);
        newsPostToUpdate = post;
        NewsPostFragment fragment = ((NewsPostFragment) adapter.getFragment(this, R.id.newsfeedPager, 2));
        if (fragment != null) {
            fragment.setSelectedNewsPost(post);
        }
        // The comments page arguments are updated too, so both detail pages point at the same
        // post.
        adapter.setPageArguments(1, getArguments(post.getPostId()));
        // Page 2 gets a new LikesFragment with the post id before the pager moves to it.
        adapter.changePage(2, LikesFragment.class, getArguments(post.getPostId()));

        pager.setCurrentItem(2, true);
    }

}
