package com.cyririo.android.newsfeed.redesign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.redesign.adapters.PhotosAdapter;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.retrofitservices.UtilServiceRetrofit;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.KeyValueAsObjectDTO;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The box to write a news post (with photos, in AddNewsPostActivity) or a comment on a post (in
 * PostDownDrillActivity). The post button is enabled once there is text or a photo.
 */
public class AddNewsCommentFragment extends Fragment {

    private static final String TAG = AddNewsCommentFragment.class.getName();
    private static final String ARG_IS_NEWS_POST = "isNewsPost";
    private static final String ARG_NEWS_ID = "newsId";
    private static final String ARG_OPEN_KEYPAD = "openKeypad";
    private static final int PICK_PHOTO_REQUEST = 1;
    /** The key of each uploaded photo in the post's data definition. */
    private static final String PHOTO_KEY = "Photo";

    private boolean isNewsPost;
    private int newsId;
    private EditText messageEditText;
    private Button postNewsBtn;
    private final List<Uri> photos = new ArrayList<>();
    private PhotosAdapter photosAdapter;

    /**
     * @param isNewsPost true to write a new post, false to comment on the post newsId
     * @param openKeypad true to open the keyboard at once
     */
    public static AddNewsCommentFragment getInstance(boolean isNewsPost, int newsId, boolean openKeypad) {
        AddNewsCommentFragment fragment = new AddNewsCommentFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_IS_NEWS_POST, isNewsPost);
        arguments.putInt(ARG_NEWS_ID, newsId);
        arguments.putBoolean(ARG_OPEN_KEYPAD, openKeypad);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_news_comment, container, false);
        isNewsPost = getArguments().getBoolean(ARG_IS_NEWS_POST);
        newsId = getArguments().getInt(ARG_NEWS_ID);

        messageEditText = (EditText) view.findViewById(R.id.news_message_edit);
        messageEditText.setHint(isNewsPost ? R.string.news_post_hint : R.string.news_comment_hint);
        postNewsBtn = (Button) view.findViewById(R.id.post_news_btn);
        postNewsBtn.setEnabled(false);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                postNewsBtn.setEnabled(s.toString().trim().length() > 0 || !photos.isEmpty());
            }
        });
        postNewsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNewsBtn.setEnabled(false);
                if (isNewsPost) {
                    uploadPhotos(0, new ArrayList<KeyValueAsObjectDTO>());
                } else {
                    sendComment();
                }
            }
        });

        View addPhotoView = view.findViewById(R.id.add_photo_btn);
        RecyclerView photosListView = (RecyclerView) view.findViewById(R.id.news_photos_list);
        if (isNewsPost) {
            photosListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            photosAdapter = new PhotosAdapter(photos, this, null);
            photosListView.setAdapter(photosAdapter);
            addPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                }
            });
        } else {
            addPhotoView.setVisibility(View.GONE);
            photosListView.setVisibility(View.GONE);
        }

        if (getArguments().getBoolean(ARG_OPEN_KEYPAD)) {
            openKeypad();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The post screen's comment button asks for the comment box (it posts true).
     */
    public void onEventMainThread(Boolean openKeypad) {
        if (openKeypad) {
            openKeypad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            photosAdapter.add(data.getData());
            postNewsBtn.setEnabled(true);
        }
    }

    /**
     * True when something was written or a photo added.
     */
    public boolean hasContent() {
        return messageEditText.getText().toString().trim().length() > 0 || !photos.isEmpty();
    }

    public Button getPostNewsBtn() {
        return postNewsBtn;
    }

    /**
     * Asks whether to drop what was written; yes closes the screen.
     */
    public void showDiscardDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.news_discard_post)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeyboardUtil.hideKeyboard(messageEditText, getActivity());
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void openKeypad() {
        messageEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uploads the photos one after the other, collecting the key the server gives each, then sends
     * the post with them.
     */
    private void uploadPhotos(final int index, final ArrayList<KeyValueAsObjectDTO> uploaded) {
        if (index >= photos.size()) {
            sendNewsPost(uploaded);
            return;
        }
        RequestBody body;
        try {
            body = RequestBody.create(MediaType.parse("image/jpeg"), readPhoto(photos.get(index)));
        } catch (IOException e) {
            onSendFailed(e);
            return;
        }
        UtilServiceRetrofit.getInstance().getApi().uploadPhotoToS3(PreferencesHelper.getToken(getContext()), body, true)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            uploaded.add(new KeyValueAsObjectDTO(PHOTO_KEY, response.body()));
                            uploadPhotos(index + 1, uploaded);
                        } else {
                            onRefused(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        onSendFailed(t);
                    }
                });
    }

    private byte[] readPhoto(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void sendNewsPost(ArrayList<KeyValueAsObjectDTO> uploadedPhotos) {
        CreatedNewsPost post = new CreatedNewsPost();
        post.setType(uploadedPhotos.isEmpty() ? CreatedNewsPost.NewsCode.UserNews : CreatedNewsPost.NewsCode.UserPhotoNews);
        post.setMessage(messageEditText.getText().toString().trim());
        post.setPrivate(false);
        post.setLocation(AddressProvider.getInstance(getContext()).getCurrentBestAddress());
        if (!uploadedPhotos.isEmpty()) {
            post.setDataDefinition(uploadedPhotos);
        }
        NewsServiceRetrofit.getInstance().getApi().addNewsPost(PreferencesHelper.getToken(getContext()), post)
                .enqueue(new Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                        if (response.isSuccessful() && response.body().isSuccess()) {
                            KeyboardUtil.hideKeyboard(messageEditText, getActivity());
                            getActivity().finish();
                        } else {
                            onRefused(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        onSendFailed(t);
                    }
                });
    }

    private void sendComment() {
        final Comment comment = new Comment();
        comment.setNewsPostId(newsId);
        comment.setMessage(messageEditText.getText().toString().trim());
        comment.setLocation(AddressProvider.getInstance(getContext()).getCurrentBestAddress());
        NewsServiceRetrofit.getInstance().getApi().addComment(PreferencesHelper.getToken(getContext()), comment)
                .enqueue(new Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                        if (response.isSuccessful() && response.body().isSuccess()) {
                            comment.setCommentId(response.body().getEntityId());
                            comment.setAuthor(GlobalUserService.getInstance().getMe());
                            comment.setDateCreated(Calendar.getInstance());
                            NewsCacheRedesign.updateComments(getContext(), newsId, 1);
                            ((PostDownDrillActivity) getActivity()).refreshActivity(true, comment);
                            messageEditText.setText("");
                            KeyboardUtil.hideKeyboard(messageEditText, getActivity());
                        } else {
                            onRefused(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        onSendFailed(t);
                    }
                });
    }

    /**
     * The server answered with an error status, or with a result that is not a success.
     */
    private void onRefused(Response<?> response) {
        postNewsBtn.setEnabled(true);
        if (response.isSuccessful()) {
            Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        } else {
            ErrorHandling.handleHttpsErrors(getActivity(), response);
        }
    }

    private void onSendFailed(Throwable t) {
        CyririoErrorHelper.logException(TAG, t);
        postNewsBtn.setEnabled(true);
        Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
    }
}
