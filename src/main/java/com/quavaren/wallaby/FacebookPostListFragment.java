/*
 * Shows a feature's Facebook posts in a list and lets the user post a message to one of the
 * feature's handles. onActivityCreated picks an access token (the logged-in user's token, an "app
 * id|client token" pair, or one fetched from the Graph OAuth endpoint with the app credentials)
 * and then starts loader 0. onLoadFinished fills the adapter and builds the handle labels used for
 * posting. It then either reveals the list, or hands the adapter to the ready listener when the
 * fragment is embedded in a scroller. Posting needs a token with publish_actions; without one a
 * login starts, and its success reloads the posts and reopens the post flow once the reload
 * finishes.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, swipe listener, list feature and Facebook login
 * callback; the login callback is registered in onCreate.
 */
public class FacebookPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<ArrayList<FacebookPost>>,
        SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface, FacebookCallback<LoginResult> {
    private static final String TAG = FacebookPostListFragment.class.getSimpleName();

    /**
     * Shared by getAgeString only; the locale is fixed once when the class loads, not per call.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    private FacebookPosts _feature;
    /**
     * Embedded in every user image URL built by the adapter; it stays null if the token fetch
     * fails. The loader does not read it; it gets the current AccessToken instead.
     */
    private String _accessToken;
    private VolleyProvider _volleyProvider;
    private CallbackManager _facebookCallbackManager;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private FacebookPostAdapter _adapter;
    private boolean _isInScroller;
    private FeatureSupportInterface _featureSupport;
    private OnListFeatureReadyListener _readyListener;
    /**
     * Set only when the post button has to start a publish login; onSuccess consumes it and
     * onCancel/onError clear it.
     */
    private boolean _refreshOnFacebookLogin;
    /**
     * Display labels kept index-parallel to _feature.getHandles(); null until the first load
     * finishes, which keeps onPostButtonClick from doing anything.
     */
    private String[] _handleChoices;
    /**
     * Filled from the loader on each load, keyed by handle; doPost looks up name and canPost here.
     */
    private HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;
    /**
     * One-shot flag set after a successful publish login so that the next onLoadFinished reopens
     * the post flow.
     */
    private boolean _doPostOnLoad = false;

    TextView _postButton;
    TextView _title;

    /**
     * The argument keys written here must match those read back in onAttach.
     */
    public static FacebookPostListFragment newInstance(FacebookPosts feature, boolean isInScroller) {
        FacebookPostListFragment f = new FacebookPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        f.setArguments(args);
        return f;
    }

    public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must supply feature support and the Volley queue; the rethrow names
        // both interfaces in its message.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
        }

        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Login results reach this manager only through onActivityResult below, and registering
        // this fragment routes them to onSuccess, onCancel or onError.
        _facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @NonNull ViewGroup container, Bundle savedInstanceState) {
        // In a scroller no view is built, so _postButton, _title and _swipeRefreshLayout stay
        // null. The other methods guard their use with _isInScroller.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // Consume touches so they don't fall through to views underneath
        view.setOnTouchListener((v, event) -> {
            // Every touch is consumed; performClick on ACTION_UP keeps click handling and
            // accessibility events working.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        _postButton = view.findViewById(R.id.facebookPostsButton);
        _postButton.setOnClickListener(v -> onPostButtonClick());
        _title = view.findViewById(R.id.facebookPostsTitle);

        FeatureColors colors = _feature.getColors();
        final int foregroundColor = colors.getForeground();
        final int backgroundColor = colors.getBackground();
        if (_feature.showTitle()) {
            _title.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());

            // For example, titleAlignStart true gives START|BOTTOM, and false gives
            // CENTER_HORIZONTAL|BOTTOM.
            int gravity = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            gravity |= Gravity.BOTTOM;
            _title.setGravity(gravity);
        } else {
            _title.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            _postButton.setTextColor(foregroundColor);
            // Index 0 of getCompoundDrawables is the left drawable, tinted by multiplying with the
            // logo color.
            Drawable drawable = _postButton.getCompoundDrawables()[0];
            if (drawable != null) {
                drawable.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            _postButton.setVisibility(View.GONE);
        }

        final Resources resources = getResources();
        final ListView listView = view.findViewById(android.R.id.list);
        listView.setDivider(FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        // The inflated list view is wrapped in the swipe layout, and the wrapper becomes the
        // fragment's root view.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foregroundColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here rather than in onCreateView so that it also exists in
        // scroller mode, where no view is built.
        _adapter = new FacebookPostAdapter();
        setListAdapter(_adapter);
        // Without a Facebook API the method ends here and no loader is ever started.
        Facebook api = (Facebook) _featureSupport.getApiOfType(ApiType.FACEBOOK);
        if (api != null) {
            if (!_isInScroller) {
                // Shows the progress view and blocks pull-to-refresh until onLoadFinished
                // re-enables it.
                setListShown(false);
                _swipeRefreshLayout.setEnabled(false);
            }

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // An expired token is cleared, so the loader later receives null from
            // getCurrentAccessToken.
            if (accessToken == null || accessToken.isExpired()) {
                AccessToken.setCurrentAccessToken(null);
                // With no client token yet, an app token is requested with the app id and secret.
                // Otherwise one is formed from the SDK's app id and client token.
                if (FacebookSdk.getClientToken() == null) {
                    StringRequest request = new StringRequest(Request.Method.POST, "https://graph.facebook.com/oauth/access_token",
                            response -> {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // The full token is kept for image URLs. The client token
                                    // becomes the part after the first "|", so "123|abc" yields
                                    // "abc".
                                    String token = _accessToken = json.optString("access_token");
                                    FacebookSdk.setClientToken(token.split("\\|", 2)[1]);
                                    // Posts are loaded whether the token request succeeds, fails
                                    // to parse, or errors.
                                    loadPosts();
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error parsing client access token: " + response);
                                    loadPosts();
                                }
                            },
                            error -> {
                                Log.e(TAG, "Error getting client access token: " + error.getMessage(), error);
                                loadPosts();
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("client_id", api.getApplicationId());
                            params.put("client_secret", api.getApplicationSecret());
                            params.put("grant_type", "client_credentials");
                            return params;
                        }
                    };
                    // Tagging with the fragment lets onStop cancel this request.
                    request.setTag(this);
                    _volleyProvider.getRequestQueue().add(request);
                } else {
                    // Builds the same "app id|token" shape that the OAuth response returns.
                    _accessToken = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
                    loadPosts();
                }
            } else {
                _accessToken = accessToken.getToken();
                loadPosts();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling a pending token request also skips its loadPosts call.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the callback manager so that publish logins launched from onPostButtonClick
        // deliver their result.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the selected post in the feature's content area, using the display type the
        // feature configures.
        FacebookPost post = _adapter.getItem(position);
        Log.d(TAG, "onListItemClick: " + post.getId());
        _featureSupport.showFeatureContentFragment(this, _feature, _feature.getContentDisplayType(), FacebookPostFragment.newInstance(_feature, post));
    }

    @NonNull
    @Override
    public Loader<ArrayList<FacebookPost>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: " + _feature.getName());
        // The loader receives the current user token (possibly null) and the feature limit, not
        // _accessToken.
        return new FacebookPostLoader(getActivity(), _feature.getHandles(), AccessToken.getCurrentAccessToken(), _feature.getLimit());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<FacebookPost>> loader, ArrayList<FacebookPost> data) {
        // In scroller mode the listener hears about the reload before the adapter data changes,
        // then hears onListFeatureReady after.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(this, _feature, _adapter);
        }
        _adapter.setData(data);
        _handleInfoMap = ((FacebookPostLoader)loader).getHandleInfoMap();

        List<String> handles = _feature.getHandles();
        // Labels fall back to the raw handle when the loader has no info for it. For handles
        // ["a","b"] with info only for "a" named "A", the labels are ["A","b"].
        _handleChoices = new String[handles.size()];
        for (int i = 0; i < _handleChoices.length; i++) {
            FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handles.get(i));
            _handleChoices[i] = info != null ? info.name : handles.get(i);
        }

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list appears with animation only while resumed; otherwise it is shown without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            // The flag is cleared before the call so that a second login-free reload does not
            // reopen the post flow.
            if (_doPostOnLoad) {
                _doPostOnLoad = false;
                onPostButtonClick();
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<FacebookPost>> loader) {
        Log.d(TAG, "onLoaderReset: " + _feature.getName());
    }

    @Override
    public void onRefresh() {
        // false leaves the list visible while the swipe spinner shows the refresh.
        update(false);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onSuccess(@NonNull LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // Keeps the new user token for image URLs built after this point.
        if (accessToken != null) _accessToken = accessToken.getToken();
        if (_refreshOnFacebookLogin) {
            _refreshOnFacebookLogin = false;
            _doPostOnLoad = true;
            // The spinner is turned on by hand because this refresh is not started by a swipe
            // gesture.
            _swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onCancel() {
        _refreshOnFacebookLogin = false;
    }

    @Override
    public void onError(@NonNull FacebookException exception) {
        _refreshOnFacebookLogin = false;
        Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
    }

    private void onPostButtonClick() {
        // No choices means no load has finished yet, or the feature has no handles.
        if (_handleChoices == null || _handleChoices.length == 0) {
            return;
        }

        AccessToken oldAccessToken = AccessToken.getCurrentAccessToken();
        // A missing, expired or non-publishing token starts a publish login. onSuccess then
        // reloads and re-enters this method through _doPostOnLoad.
        if (oldAccessToken == null || oldAccessToken.isExpired() ||
                !oldAccessToken.getPermissions().contains("publish_actions")) {
            _refreshOnFacebookLogin = true;
            LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"));
            return;
        }

        // Since labels are parallel to the handles, the picked index "which" selects the handle at
        // the same position.
        if (_handleChoices.length > 1) {
            ListDialogFragment f = ListDialogFragment.newInstance(R.string.facebook_post_to, _handleChoices, true);
            f.setListDialogFragmentListener((f1, which) -> doPost(_feature.getHandles().get(which)));
            f.show(getChildFragmentManager(), "list");
            return;
        }

        doPost(_feature.getHandles().get(0));
    }

    private void loadPosts() {
        // initLoader reuses an existing loader 0 and its data, whereas update() uses restartLoader
        // to force a fresh load.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private void update(boolean adapterEmpty) {
        // The list is hidden only when adapterEmpty is true; onRefresh passes false.
        if (!_isInScroller && adapterEmpty) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
        }
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void doPost(String handle) {
        // A handle the loader returned no info for is ignored silently.
        FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handle);
        if (info == null) {
            return;
        }
        // Handles that allow posting get a text dialog; the others get an alert naming the page.
        if (info.canPost) {
            TextDialogFragment f = TextDialogFragment.newInstance(getString(R.string.facebook_post_to_format, info.name));
            f.setListener(new TextDialogFragment.TextDialogFragmentListener() {
                @Override
                public void onTextDialogComplete(TextDialogFragment fragment, String text) {
                    // Empty or null text is dropped without a request.
                    if (!TextUtils.isEmpty(text)) {
                        postMessageToFacebook(handle, text);
                    }
                }

                @Override
                public void onTextDialogCancelled(TextDialogFragment fragment) {

                }
            });
            f.show(getChildFragmentManager(), "input");
        } else {
            AlertDialogFragment f = AlertDialogFragment.newInstance(getString(R.string.facebook_does_not_allow_posts_format, info.name), false);
            f.show(getChildFragmentManager(), "alert");
        }
    }

    private void postMessageToFacebook(String handle, String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("message", text);
            // Posts {"message": text} to /<handle>/feed with the current token, which
            // onPostButtonClick checked for publish_actions.
            GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(),
                    "/" + handle + "/feed", json, response -> {
                        FacebookRequestError error;
                        int message;
                        if ((error = response.getError()) != null) {
                            Log.e(TAG, "Error posting: " + error.getErrorMessage());
                            message = R.string.facebook_post_failed;
                        } else {
                            message = R.string.facebook_post_posted;
                        }
                        // The callback may arrive after the fragment is detached or has saved
                        // state; showing a dialog then would throw, so the result is only logged.
                        if (!isAdded() || isStateSaved()) {
                            return;
                        }
                        AlertDialogFragment f = AlertDialogFragment.newInstance(message, false);
                        f.show(getChildFragmentManager(), "alert");
                    });
            request.executeAsync();
        } catch (JSONException e) {
            Log.e(TAG, "Exception creating JSON with Facebook message: " + e.getMessage(), e);
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // Direction -1 checks whether the list can scroll toward its top.
        return listView.canScrollVertically(-1);
    }

    private static String getAgeString(Date date) {
        // Under a minute, a minute, or a day gives whole seconds, minutes or hours: 90000 ms gives
        // "1m", and 3 hours gives "3h". A future date gives a negative diff and lands in the
        // seconds branch.
        long diff = System.currentTimeMillis() - date.getTime();
        long value;
        if (diff < 60 * 1000) {
            value = diff / 1000;
            return String.format(DEFAULT_LOCALE, "%ds", value);
        } else if (diff < 60 * 60 * 1000) {
            value = diff / (60 * 1000);
            return String.format(DEFAULT_LOCALE, "%dm", value);
        } else if (diff < 24 * 60 * 60 * 1000) {
            value = diff / (60 * 60 * 1000);
            return String.format(DEFAULT_LOCALE, "%dh", value);
        } else {
            // Older posts show day and short month, with the two-digit year appended only when it
            // differs from the current year.
            String year = YEAR_FORMAT.format(date);
            String month = DATE_FORMAT.format(date);
            String currentYear = YEAR_FORMAT.format(new Date());
            if (year.equals(currentYear)) {
                return month;
            } else {
                return month + ' ' + year;
            }
        }
    }

    private static class Holder {
        ColorableImageButton facebookButton;
        NetworkImageView userImage;
        NetworkImageView postImage;
        TextView userName;
        TextView date;
        TextView message;
        TextView likes;
        TextView comments;

        public static Holder get(View view, FacebookPosts feature) {
            // A recycled row already carries its Holder as the tag, so lookups and coloring run
            // once per inflated row.
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feature);
            }
        }

        private Holder(View view, FacebookPosts feature) {
            facebookButton = view.findViewById(R.id.facebookPostFacebookButton);
            // A focusable button inside a list row would keep the row itself from receiving item
            // clicks.
            facebookButton.setFocusable(false);
            userImage = view.findViewById(R.id.facebookPostUserImage);
            postImage = view.findViewById(R.id.facebookPostPostImage);
            userName = view.findViewById(R.id.facebookPostUserName);
            date = view.findViewById(R.id.facebookPostDate);
            message = view.findViewById(R.id.facebookPostStory);
            likes = view.findViewById(R.id.facebookPostLikes);
            comments = view.findViewById(R.id.facebookPostComments);

            final int defaultColor = feature.getColors().getForeground();
            facebookButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            userName.setTextColor(defaultColor);
            date.setTextColor(defaultColor);
            message.setTextColor(defaultColor);
            likes.setTextColor(defaultColor);
            comments.setTextColor(defaultColor);

            // Storing the holder as the tag is what lets Holder.get reuse it.
            view.setTag(this);
        }
    }

    private class FacebookPostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final String _userImageUrlFormat;

        FacebookPostAdapter() {
            // Resource id 0 is never inflated because getView is overridden. requireContext needs
            // the fragment attached, which holds in onActivityCreated.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        }

        public void setData(List<FacebookPost> data) {
            clear();
            if (data != null) {
                final int limit = _feature.getLimit();
                // A limit of 0 means no cap. With a limit of 5 and 8 posts, only the first 5 are
                // added.
                if (limit != 0 && data.size() > limit) {
                    for (int i = 0; i < limit; i++) {
                        add(data.get(i));
                    }
                } else {
                    addAll(data);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final FacebookPost post;
            final Holder holder;


            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.facebook_post_list_item, parent, false);
            }

            post = getItem(position);
            holder = Holder.get(convertView, _feature);

            // The format takes the user id and the access token; Locale.US keeps number formatting
            // independent of the device locale.
            holder.userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, post.getUserId(), _accessToken),
                _volleyProvider.getImageLoader());

            // Visibility is set on both branches because recycled rows may carry a previous post's
            // state.
            if (!TextUtils.isEmpty(post.getPicture())) {
                holder.postImage.setVisibility(View.VISIBLE);
                holder.postImage.setImageUrl(post.getPicture(),
                        _volleyProvider.getImageLoader());
            } else {
                holder.postImage.setVisibility(View.GONE);
            }

            holder.userName.setText(post.getUserName());
            holder.date.setText(getAgeString(post.getDate()));
            holder.message.setText(post.getMessage());

            final Resources resources = getResources();
            int numLikes = post.getNumLikes();
            if (numLikes == 0) {
                // INVISIBLE keeps the row layout stable when there are no likes; the plural string
                // receives the count twice, for quantity selection and formatting.
                holder.likes.setVisibility(View.INVISIBLE);
            } else {
                holder.likes.setVisibility(View.VISIBLE);
                holder.likes.setText(resources.getQuantityString(R.plurals.facebook_likes, numLikes, numLikes));
            }

            int numComments = post.getNumComments();
            if (numComments == 0) {
                holder.comments.setVisibility(View.INVISIBLE);
            } else {
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText(resources.getQuantityString(R.plurals.facebook_comments, numComments, numComments));
            }

            return convertView;
        }

        @Nullable
        @Override
        public Date getDateForItem(int position) {
            // Lets date-aware consumers of DateAdapterInterface read each post's timestamp by
            // position.
            return getItem(position).getDate();
        }
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // Pull-to-refresh triggers only when the list is visible and already scrolled to its
            // top; while the progress view shows, the list counts as unable to scroll.
            return listView.getVisibility() == View.VISIBLE && FacebookPostListFragment.canListViewScrollUp(listView);
        }
    }
}
