/*
 * Shows one Facebook post, which arrives as a parcelable together with its feature settings, in a
 * scrolling view tinted with the feature's colors. The view holds the author picture, the title,
 * the date, the message, an attached picture, event or caption block, like and share counts, and
 * the comments. onCreateView fills the views from the arguments and may start a Graph request for
 * a larger photo. onActivityCreated then finds the viewing user's ID and passes it to
 * setUserFacebookId, which refreshes the like line and reloads the comments. Deleting a comment
 * goes through verifyPostPermissions, which may start a publish-permission login and resumes
 * through the runnable stored for onSuccess.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the content views, as the listener for link spans in the message,
 * and as the LoginManager callback registered in onCreateView.
 */
public class FacebookPostFragment extends Fragment implements View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, FacebookCallback<LoginResult> {
    private static final String TAG = FacebookPostFragment.class.getSimpleName();

    /**
     * Used for the post date and for every comment date, so both read alike. For example, a date
     * of March 5, 15:07 formats as "March 5 at 3:07PM", with month names in the device's default
     * locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d 'at' h:mma", Locale.getDefault());

    /**
     * Cast from the host context in onAttach. It supplies the image loader for the author picture,
     * the content image and each commenter picture.
     */
    private VolleyProvider _volleyProvider;

    private FacebookPosts _feature;
    private FacebookPost _post;

    private View _contentContainer;
    private NetworkImageView _userImage;
    private TextView _title;
    private TextView _date;
    private TextView _message;
    private NetworkImageView _contentImage;
    private TextView _caption;
    private TextView _contentText;
    private TextView _contentInfoButton;
    private TextView _likes;
    private TextView _shares;
    private Button _likeButton;
    private Button _commentButton;
    private Button _shareButton;
    private ViewGroup _commentContainer;
    private EditText _commentField;
    private Button _postButton;

    /**
     * Full-size photo URL from the Graph request made in onCreateView. Once it is set, onClick
     * shows it directly instead of sending another request.
     */
    private String _pictureSource;
    /**
     * Created once per fragment instance. onActivityResult forwards login results to it, and it in
     * turn calls this fragment's onSuccess, onCancel or onError.
     */
    private CallbackManager _facebookCallbackManager;
    /**
     * Holds either the current user's token or the app-level fallback built in onCreateView. It is
     * inserted into the author's picture URL and, through addCommentViews, into each commenter's
     * picture URL.
     */
    private String _accessTokenString;
    /**
     * Stays null until a "me" request, saved state or an earlier call supplies it.
     * onSaveInstanceState stores it so it survives recreation.
     */
    private String _userFacebookId;
    /**
     * Deferred action that runs after a publish-permission login succeeds. onSuccess, onCancel and
     * onError all clear it, so it runs at most once.
     */
    private Runnable _onLoginRunnable;
    /**
     * Read from resources in onCreateView and filled with a user ID and then the access token
     * string for each picture URL.
     */
    private String _userImageUrlFormat;
    /**
     * Starts as the post's own comment list. reloadComments empties it and refills it in place,
     * and addCommentViews renders whatever it holds.
     */
    private List<FacebookPost.Comment> _comments;
    /**
     * Added to the post's like count in setUserFacebookId. Any positive value selects the like
     * button. It is reset to 0 once the post itself reports a like by this user, so that like is
     * not counted twice.
     */
    private int _userLikeModifier = 0;

    /**
     * @param post the post to display
     * @return new fragment
     */
    public static FacebookPostFragment newInstance(FacebookPosts feature, FacebookPost post) {
        FacebookPostFragment fragment = new FacebookPostFragment();
        // Capacity 2 matches the two entries. The keys must match the ones read back in
        // onCreateView, which throws when the bundle is missing.
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelable("com.quavaren.wallaby.POST", post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement VolleyProvider. If it does not, the cast fails and the
        // exception is rethrown with the host's description in the message.
        try {
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName() + " and " + FeatureSupportInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ScrollView, because its first child gets the touch listener
        // below.
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_facebook_post, container, false);
        View child = view.getChildAt(0);

        // Turns each finger lift on the scroll content into performClick. Because it returns true
        // for every event, the content view's own onTouchEvent never runs.
        child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        // The views must be looked up before the colors, texts and visibilities below are applied
        // to them.
        initializeViews(view);

        Bundle args = getArguments();
        // Without arguments the fragment cannot render, so it throws here. If the post itself is
        // absent, _comments falls back to an empty list.
        if (args != null) {
            _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
            _post = args.getParcelable("com.quavaren.wallaby.POST");
            _comments = _post != null ? _post.getComments() : Collections.<FacebookPost.Comment>emptyList();
        } else {
            throw new IllegalArgumentException("Missing arguments");
        }

        // The feature's background colors the whole scroll view, its foreground colors every text
        // view, and its button colors go to the four buttons.
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        setTextColor(colors.getForeground(), _title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares, _commentField);
        setButtonColors(colors, _likeButton, _commentButton, _shareButton, _postButton);

        // The null check keeps one callback manager and one LoginManager registration for this
        // instance, even if the view is created again while the fragment lives.
        if (_facebookCallbackManager == null) {
            _facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
        }

        // A valid, unexpired user token is used as it is. Otherwise the string becomes the
        // application ID and client token joined by "|", and token is set to null, so the photo
        // request below is sent without a user token.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            _accessTokenString = token.getToken();
        } else {
            _accessTokenString = FacebookSdk.getApplicationId() + "|"
                    + FacebookSdk.getClientToken();
            token = null;
        }

        // The author picture URL is filled from the post's user ID and the token string. Locale.US
        // keeps the formatting of any numbers independent of the device locale.
        _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        _userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, _post.getUserId(), _accessTokenString), _volleyProvider.getImageLoader());

        // A story gets a bold span for each tag, from its offset over its length; a tag at offset
        // 0 with length 5 bolds the first five characters. With no story, the author's name
        // becomes the title and is bold throughout.
        SpannableString title = new SpannableString(_post.getStory());
        if (!TextUtils.isEmpty(title)) {
            for (FacebookPost.StoryTag tag : _post.getStoryTags()) {
                title.setSpan(new StyleSpan(Typeface.BOLD), tag.offset, tag.offset + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            title = new SpannableString(_post.getUserName());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        _title.setText(title);

        Date date = _post.getDate();
        // Posts newer than 60,000 ms show the "just now" string. A post from 30 seconds ago shows
        // that string, while one from 90 seconds ago shows the formatted date.
        if (System.currentTimeMillis() - date.getTime() < 1000 * 60) {
            _date.setText(R.string.facebook_just_now);
        } else {
            _date.setText(DATE_FORMAT.format(_post.getDate()));
        }

        // The message is set only when its text differs from the title. If the TextView ends up
        // holding Spanned text, each URLSpan in it is swapped for a custom span whose clicks reach
        // onClick(View, String) and then openUrl.
        if (!TextUtils.equals(title, _post.getMessage())) {
            _message.setText(_post.getMessage());
            CharSequence message = _message.getText();
            if (message instanceof Spanned) {
                RichTextUtils.CustomUrlSpanConverter converter = new RichTextUtils.CustomUrlSpanConverter(this);
                _message.setText(RichTextUtils.replaceAll((Spanned) message, URLSpan.class, converter));
            }
        }

        // Multiplies the content box's background drawable by a border color derived from the
        // foreground, so the frame follows the feature colors.
        int backgroundColor = FeatureColors.createBorderColor(_feature.getColors().getForeground());
        _contentContainer.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        // A post with a preview picture shows the full picture if there is one, else the preview,
        // plus its caption when present. The text and info views are hidden in that case.
        String previewPicture = _post.getPicture();
        if (!TextUtils.isEmpty(previewPicture)) {
            String picture = _post.getFullPicture();
            if (!TextUtils.isEmpty(picture)) {
                _contentImage.setImageUrl(picture, _volleyProvider.getImageLoader());
            } else {
                _contentImage.setImageUrl(previewPicture, _volleyProvider.getImageLoader());
            }

            String captionText = _post.getCaption();
            if (TextUtils.isEmpty(captionText)) {
                _caption.setVisibility(View.GONE);
            } else {
                _caption.setText(captionText);
            }

            _contentText.setVisibility(View.GONE);
            _contentInfoButton.setVisibility(View.GONE);

            // For a photo with an object ID, the Graph object is fetched for its "source" URL.
            // Errors are only logged.
            if (_post.isPhoto()) {
                String objectId = _post.getObjectId();

                if (!TextUtils.isEmpty(objectId)) {
                    new GraphRequest(token, "/" + objectId, null, null, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();

                            if (error != null) {
                                Log.e(TAG, "Error getting photo object: " + error.getErrorMessage());
                            } else if (isResumed()) {
                                JSONObject json = response.getJSONObject();
                                String source = json.optString("source");

                                if (!TextUtils.isEmpty(source)) {
                                    _contentImage.setImageUrl(source, _volleyProvider.getImageLoader());
                                    _pictureSource = source;
                                }
                            }
                        }
                    }).executeAsync();
                }
            }
        } else {
            // An event without a picture shows only its name, hiding that view too when the name
            // is empty. The image and caption are hidden.
            if (_post.isEvent()) {
                String contentText = _post.getName();
                if (TextUtils.isEmpty(contentText)) {
                    _contentText.setVisibility(View.GONE);
                } else {
                    _contentText.setText(contentText);
                }
                _contentImage.setVisibility(View.GONE);
                _caption.setVisibility(View.GONE);
            } else {
                String captionText = _post.getCaption();
                if (TextUtils.isEmpty(captionText)) {
                    _caption.setVisibility(View.GONE);
                    // With neither picture nor caption, the box is made INVISIBLE, which keeps its
                    // space, unlike GONE.
                    _contentContainer.setVisibility(View.INVISIBLE);
                } else {
                    _caption.setText(captionText);
                }
                _contentImage.setVisibility(View.GONE);
                _contentText.setVisibility(View.GONE);
                _contentInfoButton.setVisibility(View.GONE);
            }
        }

        Resources resources = getResources();

        // A count of zero hides its line. A positive count picks the matching plural string and
        // renders its HTML; for 3 likes the plural form for 3 is used with 3 as the argument.
        // setUserFacebookId may later rewrite the like line.
        int peopleLikes = _post.getNumLikes();
        if (peopleLikes > 0) {
            _likes.setText(Html.fromHtml(resources.getQuantityString(R.plurals.facebook_people_likes, peopleLikes, peopleLikes)));
        } else {
            _likes.setVisibility(View.GONE);
        }

        int peopleShares = _post.getNumShares();
        if (peopleShares > 0) {
            _shares.setText(Html.fromHtml(resources.getQuantityString(R.plurals.facebook_people_shares, peopleShares, peopleShares)));
        } else {
            _shares.setVisibility(View.GONE);
        }

        // Renders the comments that came with the post. reloadComments rebuilds them later from a
        // fresh request.
        addCommentViews(inflater, container, _accessTokenString);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user ID comes from the field first, then from saved state, then from a "me" Graph
        // request when a token exists. With no token nothing happens. Each of the three found
        // paths ends in setUserFacebookId.
        if (_userFacebookId != null) {
            setUserFacebookId(_userFacebookId);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_USER_ID)) {
            setUserFacebookId(savedInstanceState.getString(KEY_USER_ID));
        } else {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
                        } else if (getActivity() != null) {
                            setUserFacebookId(object.optString("id"));
                        }
                    }
                });
                request.executeAsync();
            }
        }
    }

    /**
     * Key under which onSaveInstanceState stores the user ID and onActivityCreated reads it back.
     */
    private static final String KEY_USER_ID = "com.quavaren.wallaby.USER_ID";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_userFacebookId != null) {
            outState.putString(KEY_USER_ID, _userFacebookId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login started in verifyPostPermissions returns its result here. Forwarding it to the
        // callback manager is what triggers onSuccess, onCancel or onError.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // A video plays its source in VideoPlayerActivity, or opens its link when there is no
        // source. Any post that is neither a video nor a photo opens its link.
        if (_post.isVideo()) {
            String videoUrl = _post.getSource();
            if (TextUtils.isEmpty(videoUrl)) {
                videoUrl = _post.getLink();
                openUrl(videoUrl);
            } else {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(videoUrl));
                startActivity(intent);
            }
        } else if (_post.isPhoto()) {
            // A photo uses the cached source first. With no object ID it shows the best picture.
            if (!TextUtils.isEmpty(_pictureSource)) {
                showPicture(_pictureSource);
            } else {
                String objectId = _post.getObjectId();
                if (TextUtils.isEmpty(objectId)) {
                    showPicture(_post.getBestPicture());
                } else {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    // Otherwise the object is fetched for its "source", falling back to the best
                    // picture on an error or an empty source. The result is not cached, so until
                    // onCreateView's request fills _pictureSource, each click sends a new request.
                    new GraphRequest(token, "/" + objectId, null, null, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();

                            if (error != null) {
                                Log.w(TAG, "Error getting photo object: " + error.getErrorMessage());
                                if (isResumed()) {
                                    showPicture(_post.getBestPicture());
                                }
                            } else if (isResumed()) {
                                JSONObject json = response.getJSONObject();
                                String source = json.optString("source");

                                if (TextUtils.isEmpty(source)) {
                                    showPicture(_post.getBestPicture());
                                } else {
                                    showPicture(source);
                                }
                            }
                        }
                    }).executeAsync();
                }
            }
        } else {
            openUrl(_post.getLink());
        }
    }

    @Override
    public void onClick(View v, String url) {
        openUrl(url);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // After a successful login, the new token string replaces the fallback. The pending action
        // then runs once and is cleared.
        AccessToken token = loginResult.getAccessToken();
        if (token != null) {
            _accessTokenString = token.getToken();
        }

        if (_onLoginRunnable != null) {
            _onLoginRunnable.run();
            _onLoginRunnable = null;
        }
    }

    @Override
    public void onCancel() {
        // A cancelled login drops the pending action without running it, so a deletion waiting on
        // permission is abandoned.
        _onLoginRunnable = null;
    }

    @Override
    public void onError(FacebookException e) {
        _onLoginRunnable = null;
        Log.e(TAG, "Error logging in to Facebook with publish permission: " + e.getMessage(), e);
    }

    private void onLikeButtonClick() {
        openPostExternal();
    }

    private void onCommentButtonClick() {
        openPostExternal();
    }

    private void openPostExternal() {
        String id = _post.getId();
        String url = _post.getLink();
        if (TextUtils.isEmpty(url)) {
            url = "https://www.facebook.com/" + id;
        } else if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // open URL normally
            openUrl(url);
        }
    }

    /**
     * Builds the URL the same way as openPostExternal. The share dialog opens only when the SDK
     * reports it can show link content; otherwise a warning is logged and nothing happens.
     */
    private void onShareButtonClick() {
        String id = _post.getId();
        String url = _post.getLink();
        if (TextUtils.isEmpty(url)) {
            url = "https://www.facebook.com/" + id;
        } else if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog.show(this, content);
        } else {
            Log.w(TAG, "Cannot show Facebook share dialog.");
        }
    }

    private void onPostButtonClick() {
        openPostExternal();
    }

    /**
     * Asks only for the commenter's "link" field. A non-empty link opens in WebLinkFragment with
     * the feature colors. Errors are logged, and results that arrive when the fragment is not
     * resumed are dropped.
     */
    private void onCommentUserClick(final FacebookPost.Comment comment) {
        final Bundle parameters = new Bundle(1);
        parameters.putString("fields", "link");
        AccessToken token = AccessToken.getCurrentAccessToken();
        new GraphRequest(token, "/" + comment.userId, parameters, null, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();

                if (error != null) {
                    Log.e(TAG, "Error getting comment user link: " + error.getErrorMessage());
                } else if (isResumed()) {
                    JSONObject json = response.getJSONObject();
                    String link = json.optString("link");

                    if (!TextUtils.isEmpty(link)) {
                        FeatureColors colors = _feature.getColors();
                        startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(link, colors.getBackground(), colors.getForeground())));
                    }
                }
            }
        }).executeAsync();
    }

    private void onCommentRemoveClick(final FacebookPost.Comment comment) {
        // Asks for confirmation first. On the positive button, verifyPostPermissions makes sure of
        // publish permission before a DELETE on the comment ID. Success reloads the comments, and
        // failure logs the error and shows an alert. The negative button does nothing.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.facebook_confirm_delete_comment, true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                verifyPostPermissions(new Runnable() {
                    @Override
                    public void run() {
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        new GraphRequest(token, "/" + comment.id, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Log.e(TAG, "Error deleting comment: " + error.getErrorMessage());
                                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.facebook_delete_comment_failed, false);
                                    dialog.show(getChildFragmentManager(), "alert");
                                } else {
                                    reloadComments();
                                }
                            }
                        }).executeAsync();
                    }
                });
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {

            }
        });
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Opens the fullscreen image viewer for the given URL.
     */
    private void showPicture(String url) {
        Intent intent = ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Each URL is handled in this order: an empty URL does nothing, a relative path gets the host
     * prefix, a mailto opens an email send intent, tel: opens the dialer, and then the file
     * extension decides between media handling and the in-app web view.
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }

        // Copies the to, cc, subject and body of a mailto into ACTION_SEND with an email MIME
        // type. To and cc are added only when present, as one-element arrays. A missing handler is
        // ignored.
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            }
            intent.setType("message/rfc822");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // MailTo scheme may not have a handler
            }

            return;
        }

        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Tel scheme may not have a handler
            }
            return;
        }

        // The MIME type comes from the URL's file extension. A URL ending in clip.mp4 gives "mp4"
        // and "video/mp4", so it plays in the in-app player. An unknown extension gives null and
        // falls through to the web view.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

        if (mimeType != null) {
            if (mimeType.startsWith("video/")) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return;
            } else if (mimeType.startsWith("audio/")) {
                // Audio goes to any app that can view it, with a normalized type. If no app can,
                // the URL is dropped, not sent to the web view.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // OK to ignore if no application can handle this
                }
                return;
            }
        }

        // Everything else opens inside FragmentContainerActivity as a WebLinkFragment tinted with
        // the feature colors.
        FeatureColors colors = _feature.getColors();
        startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground())));
    }

    /**
     * A missing or expired token skips the other checks and goes straight to the publish login
     * below. An unknown user ID triggers a "me" request that stores the ID and then calls this
     * method again; if that request fails, the action is dropped.
     */
    private void verifyPostPermissions(final Runnable onSuccess) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            // NOP
        } else if (_userFacebookId == null) {
            final GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
                    } else if (getActivity() != null) {
                        setUserFacebookId(object.optString("id"));
                        verifyPostPermissions(onSuccess);
                    }
                }
            });
            request.executeAsync();
            return;
        } else if (token.getPermissions().contains("publish_actions")) {
            onSuccess.run();
            return;
        }

        _onLoginRunnable = onSuccess;

        LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"));
    }

    private void setUserFacebookId(String userId) {
        // A new non-null ID is stored and triggers a comment reload; a repeated ID does neither.
        // The like line is recomputed on every call.
        if (userId != null && !userId.equals(_userFacebookId)) {
            _userFacebookId = userId;
            reloadComments();
        }

        // Example: the post has 5 likes, one of them from this user, and the modifier is 0. The
        // button shows as selected "unlike", and 5 − 1 = 4 gives the "4 people and you" plural.
        // With 1 like that is the user's own, 0 remains and the "you like" string is shown. With
        // no user like and 0 likes, the line is hidden.
        boolean likedByUser = _post.isLikedByUser(userId);
        if (likedByUser && _userLikeModifier > 0) {
            _userLikeModifier = 0;
        }

        int peopleLikes = _post.getNumLikes() + _userLikeModifier;
        if ((likedByUser && _userLikeModifier == 0) || _userLikeModifier > 0) {
            _likeButton.setSelected(true);
            _likeButton.setText(R.string.facebook_unlike);
            _likes.setVisibility(View.VISIBLE);
            --peopleLikes;
            if (peopleLikes == 0) {
                _likes.setText(R.string.facebook_you_like);
            } else {
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_people_and_you_likes, peopleLikes, peopleLikes)));
            }
        } else {
            _likeButton.setSelected(false);
            _likeButton.setText(R.string.facebook_like);
            if (peopleLikes > 0) {
                _likes.setVisibility(View.VISIBLE);
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_people_likes, peopleLikes, peopleLikes)));
            } else {
                _likes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests the from, message, created_time and can_remove fields of the post's comments. On
     * success the list is refilled in place and the views are rebuilt. JSON errors are logged, and
     * responses after detach are ignored.
     */
    private void reloadComments() {
        final Bundle parameters = new Bundle(1);
        parameters.putString("fields", "from,message,created_time,can_remove");
        AccessToken token = AccessToken.getCurrentAccessToken();
        new GraphRequest(token, "/" + _post.getId() + "/comments", parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();

                if (error != null) {
                    Log.e(TAG, "Error loading comments: " + error.getErrorMessage());
                } else if (getActivity() != null) {
                    try {
                        JSONObject json = response.getJSONObject();
                        JSONArray data = json.getJSONArray("data");
                        _comments.clear();
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject commentJson = data.getJSONObject(i);
                            _comments.add(new FacebookPost.Comment(commentJson));
                        }
                        // Uses an inflater from the activity's system service, since the inflater
                        // from onCreateView is not kept. The comment container serves as the
                        // parent for layout parameters.
                        addCommentViews((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), _commentContainer, _accessTokenString);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing comments: " + e.getMessage(), e);
                    }
                }
            }
        }).executeAsync();
    }

    /**
     * A non-empty list clears the container and adds one row per comment, with a divider, picture,
     * name, text and date. An empty list recolors the layout's single text view placeholder if
     * that is all the container holds, and otherwise clears it.
     */
    private void addCommentViews(LayoutInflater inflater, ViewGroup container, String accessToken) {
        FeatureColors colors = _feature.getColors();
        int foregroundColor = colors.getForeground();

        if (_comments.size() > 0) {
            int dividerColor = FeatureColors.createBorderColor(foregroundColor);
            _commentContainer.removeAllViews();
            ImageLoader imageLoader = _volleyProvider.getImageLoader();
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (FacebookPost.Comment comment : _comments) {
                // One handler per comment, shared by its picture and its name, so either one opens
                // the commenter's link.
                CommentClickHandler clickHandler = new CommentClickHandler(comment);
                View commentView = inflater.inflate(R.layout.facebook_comment_list_item, container, false);
                View divider = commentView.findViewById(R.id.facebookCommentDivider);
                divider.setBackgroundColor(dividerColor);

                NetworkImageView userImage = (NetworkImageView) commentView.findViewById(R.id.facebookCommentUserImage);
                userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, comment.userId, accessToken), imageLoader);
                userImage.setOnClickListener(clickHandler);

                ColorableImageButton removeButton = (ColorableImageButton) commentView.findViewById(R.id.facebookCommentRemoveButton);
                // The remove button is shown and wired only for comments flagged as removable;
                // otherwise it is hidden.
                if (comment.canRemove) {
                    removeButton.setColors(colors);
                    removeButton.setOnClickListener(new CommentRemoveClickHandler(comment));
                } else {
                    removeButton.setVisibility(View.GONE);
                }

                TextView textView = (TextView) commentView.findViewById(R.id.facebookCommentUserName);
                textView.setTextColor(foregroundColor);
                textView.setText(comment.userName);
                textView.setOnClickListener(clickHandler);

                textView = (TextView) commentView.findViewById(R.id.facebookCommentText);
                textView.setTextColor(foregroundColor);
                textView.setText(comment.message);

                textView = (TextView) commentView.findViewById(R.id.facebookCommentDate);
                textView.setTextColor(foregroundColor);
                textView.setText(DATE_FORMAT.format(comment.date));

                _commentContainer.addView(commentView, layoutParams);
            }
        } else if (_commentContainer.getChildCount() == 1 && _commentContainer.getChildAt(0) instanceof TextView) {
            TextView noCommentsText = (TextView) _commentContainer.getChildAt(0);
            noCommentsText.setTextColor(foregroundColor);
        } else {
            _commentContainer.removeAllViews();
        }
    }

    /**
     * Every view is looked up by ID here. The four content views route clicks to this fragment's
     * onClick, and each button routes to its own private handler.
     */
    private void initializeViews(View view) {
        _userImage = (NetworkImageView) view.findViewById(R.id.facebookPostUserImage);
        _title = (TextView) view.findViewById(R.id.facebookPostTitle);
        _date = (TextView) view.findViewById(R.id.facebookPostDate);
        _message = (TextView) view.findViewById(R.id.facebookPostMessage);
        _contentImage = (NetworkImageView) view.findViewById(R.id.facebookPostContentImage);
        _caption = (TextView) view.findViewById(R.id.facebookPostCaption);
        _contentContainer = view.findViewById(R.id.facebookPostContentContainer);
        _contentText = (TextView) view.findViewById(R.id.facebookPostContentText);
        _contentInfoButton = (TextView) view.findViewById(R.id.facebookPostContentLink);
        _likes = (TextView) view.findViewById(R.id.facebookPostPeopleLikes);
        _shares = (TextView) view.findViewById(R.id.facebookPostPeopleShares);
        _likeButton = (Button) view.findViewById(R.id.facebookPostLikeButton);
        _commentButton = (Button) view.findViewById(R.id.facebookPostCommentButton);
        _shareButton = (Button) view.findViewById(R.id.facebookPostShareButton);
        _commentContainer = (ViewGroup) view.findViewById(R.id.facebookPostCommentContainer);
        _commentField = (EditText) view.findViewById(R.id.facebookPostCommentField);
        _postButton = (Button) view.findViewById(R.id.facebookPostPostButton);

        _contentImage.setOnClickListener(this);
        _caption.setOnClickListener(this);
        _contentText.setOnClickListener(this);
        _contentInfoButton.setOnClickListener(this);

        _likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLikeButtonClick();
            }
        });
        _commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCommentButtonClick();
            }
        });
        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareButtonClick();
            }
        });
        _postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostButtonClick();
            }
        });
    }

    private static void setTextColor(int color, TextView... views) {
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }

    /**
     * The buttons are left unchanged when the colors object or its button text color list is null.
     * Otherwise each button gets the text colors and the feature's background drawable.
     */
    private static void setButtonColors(FeatureColors colors, Button... buttons) {
        ColorStateList color = null;
        if (colors != null) {
            color = colors.getButtonText();
        }
        if (color != null && buttons != null) {
            for (Button button : buttons) {
                button.setTextColor(color);
                button.setBackground(colors.getButtonBackgroundDrawable());
            }
        }
    }

    private static String normalizeMimeType(String type) {
        // Lowercases the type and drops any parameters, so "audio/MPEG; x=1" becomes "audio/mpeg".
        return Intent.normalizeMimeType(type);
    }

    /**
     * Ties one comment to a click so its picture or name starts onCommentUserClick.
     */
    private class CommentClickHandler implements View.OnClickListener {
        private final FacebookPost.Comment _comment;

        CommentClickHandler(FacebookPost.Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(View view) {
            onCommentUserClick(_comment);
        }
    }

    /**
     * Ties one comment to its remove button, which starts the confirm-then-delete flow.
     */
    private class CommentRemoveClickHandler implements View.OnClickListener {
        private final FacebookPost.Comment _comment;

        CommentRemoveClickHandler(FacebookPost.Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(View view) {
            onCommentRemoveClick(_comment);
        }
    }
}
