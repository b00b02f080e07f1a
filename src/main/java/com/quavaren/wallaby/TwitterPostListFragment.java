/*
 * Shows a Twitter feed feature as a list of tweets that refreshes on swipe, either as a standalone
 * screen or as an adapter handed to a host scroller. Its inputs are the feature and the scroller
 * flag from the arguments, plus the API credentials and image loader from the hosting context, all
 * picked up in onAttach. Tweets are loaded by a TweetLoader in onActivityCreated and onRefresh,
 * then passed to TweetAdapter in onLoadFinished. getView renders each tweet with Holder and tags
 * every clickable view with a URL or a Status. Every click comes back to onClick, which builds a
 * URL that showWebsite opens either in an in-app fragment or in another app.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.loader.TweetLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.databinding.FragmentTwitterPostListBinding;
import com.quavaren.wallaby.databinding.TwitterStatusListItemBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils.CustomUrlSpan;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<List<Status>>,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        CustomUrlSpan.OnCustomUrlSpanClickListener, ListFeatureInterface {

    private static final String TAG = TwitterPostListFragment.class.getSimpleName();

    /**
     * The argument keys written here are read back in onAttach, so the two must stay in step.
     */
    public static TwitterPostListFragment newIntance(TwitterPosts feedData, boolean isInScroller) {
        TwitterPostListFragment fragment = new TwitterPostListFragment();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feedData);
        arguments.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(arguments);
        return fragment;
    }

    private TweetAdapter _adapter;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private boolean _isInScroller;
    private Twitter _twitter;
    private TwitterPosts _feature;
    /**
     * Tweet ids held locally as retweeted; getView reads this set, and each finished load clears
     * it.
     */
    private final HashSet<Long> _retweets = new HashSet<>();
    /**
     * Local favorite state by tweet id. In getView an entry overrides the tweet's own flag, so a
     * FALSE entry shows the tweet as not liked. Each finished load clears it.
     */
    private final HashMap<Long, Boolean> _favorites = new HashMap<>();
    /**
     * Profile URL built from the mention format with an empty screen name; the bird button on each
     * item opens it.
     */
    private String _twitterLink;
    /**
     * Labels for the handle chooser, in the same order as the feature's handles, so a chosen index
     * also indexes getHandles().
     */
    private String[] _handleChoices;
    private FeatureSupportInterface _featureSupport;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private VolleyProvider _volleyProvider;
    private FragmentTwitterPostListBinding binding;

    public TwitterPostListFragment() {
        super(R.layout.fragment_twitter_post_list);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host activity must supply both interfaces. A failed cast is rethrown with a
            // message that names the two required interfaces.
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + FeatureSupportInterface.class.getSimpleName()
                    + " and " + VolleyProvider.class.getSimpleName());
        }

        // This may be null. onActivityCreated then starts no loader, and the list stays empty.
        _twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);

        Bundle arguments = getArguments();

        if (arguments == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = arguments.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        _twitterLink = getString(R.string.twitter_mention_url_format, "");

        List<String> handles = _feature.getHandles();
        _handleChoices = new String[handles.size()];

        // A "#" entry is kept as is and any other entry gets an "@" prefix, so "news" becomes
        // "@news" and "#rain" stays "#rain".
        for (int which = 0; which < _handleChoices.length; ++which) {
            final String handle = handles.get(which);
            if (handle.startsWith("#")) {
                _handleChoices[which] = handle;
            } else {
                _handleChoices[which] = "@" + handle;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode the fragment has no view of its own. Its adapter reaches the host
        // through the ready listener, so every later use of the views checks _isInScroller first.
        if (_isInScroller) {
            return null;
        }

        View inner = super.onCreateView(inflater, container, savedInstanceState);
        if (inner == null) {
            return null;
        }

        binding = FragmentTwitterPostListBinding.bind(inner);

        // The listener consumes every touch on the list container and turns a finger lift into a
        // click, so touches never pass to views behind the fragment.
        inner.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        FeatureColors colors = _feature.getColors();
        int textColor = colors.getForeground();
        int bgColor = colors.getBackground();

        if (_feature.showTitle()) {
            binding.twitterPostsTitle.setBackgroundColor(colors.getTitleBackground());
            binding.twitterPostsTitle.setTextColor(colors.getTitleText());
            binding.twitterPostsTitle.setText(_feature.getName());
            int gravity = Gravity.CENTER_HORIZONTAL;
            if (_feature.titleAlignStart()) {
                gravity = Gravity.START;
            }
            // The horizontal choice, centered or start, is always combined with BOTTOM, so the
            // title text sits on the lower edge.
            binding.twitterPostsTitle.setGravity(gravity | Gravity.BOTTOM);
        } else {
            binding.twitterPostsTitle.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            binding.twitterPostsButton.setTextColor(textColor);

            // Index 0 of getCompoundDrawables is the left drawable, which is tinted by multiplying
            // it with the bird color.
            Drawable twitterLogo = binding.twitterPostsButton.getCompoundDrawables()[0];
            if (twitterLogo != null) {
                twitterLogo.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            binding.twitterPostsButton.setVisibility(View.GONE);
        }

        binding.twitterPostsButton.setOnClickListener(v -> onPostButtonClick());

        Resources res = getResources();

        ListView listview = inner.findViewById(android.R.id.list);
        listview.setDivider(FeatureColors.createDividerDrawable(res, textColor, FeatureColors.ImagePosition.NONE));
        listview.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        // The inner list view is wrapped in a swipe layout that only starts a refresh at the top
        // of the list. That wrapper is what the fragment returns as its root.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(inner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(bgColor);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                colors.getButtonPressed(), textColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here and not in onAttach, because its constructor needs
        // requireContext and string resources.
        setListAdapter(_adapter = new TweetAdapter());

        // Without API credentials no loader starts, so in standalone mode the list keeps its
        // default shown state and swipe stays enabled.
        if (_twitter != null) {
            if (!_isInScroller) {
                // Until the first result arrives, the list is hidden behind progress and swiping
                // is disabled, so a refresh can't overlap the initial load.
                setListShown(false);
                _swipeRefreshLayout.setEnabled(false);
            }
            // initLoader reuses a loader that already exists for id 0, so a recreated view gets
            // the cached result and does not fetch again.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @NonNull
    @Override
    public Loader<List<Status>> onCreateLoader(int id, Bundle args) {
        // The handles, credentials, replies flag and limit are fixed when the loader is created,
        // so changing them takes restartLoader, as update does.
        return new TweetLoader(getActivity(), _feature.getHandles(),
                _twitter.getConsumerKey(), _twitter.getConsumerSecret(),
                _feature.showReplies(), _feature.getLimit());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Status>> loader,
            List<Status> tweets) {
        // In scroller mode the host is told before the data changes, and again after it changes,
        // so it can rebuild its copy of the rows around the swap.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(this, _feature, _adapter);
        }

        // Local retweet and favorite marks are dropped on every reload, so the fresh flags from
        // the server decide the button states.
        _retweets.clear();
        _favorites.clear();
        _adapter.setData(tweets);

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // The list fades in only while the fragment is resumed; otherwise it appears at once,
            // without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Status>> loader) {
        // Keeps the current list of tweets.
    }

    @Override
    public void onRefresh() {
        // A swipe refresh passes false, so the list stays visible under the spinner. Only the
        // initial load hides it.
        update(false);
    }

    /**
     * Handles clicks on the Twitter button, replies, retweets, favorites
     * and links in items.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The reply, retweet and favorite buttons carry their Status as a tag, set in getView. The
        // image, name and date views carry a URL string and are handled by the last branch.
        if (id == R.id.twitterItemTwitterButton) {
            showWebsite(_twitterLink);
        } else if (id == R.id.twitterItemReplyButton) {
            doReply((Status) v.getTag());
        } else if (id == R.id.twitterItemRetweetButton) {
            // The Status tag is the unwrapped original of a retweet, so the id points at the
            // original tweet.
            doRetweet(((Status) v.getTag()).getId());
        } else if (id == R.id.twitterItemFavoriteButton) {
            doFavorite(((Status) v.getTag()).getId());
        } else if (v.getTag() instanceof String) {
            showWebsite((String) v.getTag());
        }
    }

    @Override
    public void onClick(View v, String url) {
        showWebsite(url);
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /** Called when the post button is clicked. */
    public void onPostButtonClick() {
        // With several handles, a chooser dialog opens. The chosen index maps straight into
        // getHandles() because _handleChoices was built in the same order.
        if (_handleChoices.length > 1) {
            ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.twitter_choose_handle, _handleChoices, true);
            fragment.setListDialogFragmentListener((fragment1, which) -> doPost(_feature.getHandles().get(which)));
            fragment.show(getChildFragmentManager(), "list");
        } else {
            doPost(_feature.getHandles().get(0));
        }
    }

    /**
     * Compose a Tweet for the handle in question.
     * @param handle Twitter handle (screenname). If it starts with #, compose a Tweet
     * with a hashtag, not at-tag.
     */
    private void doPost(String handle) {
        // For example, "#rain" becomes "...intent/tweet?hashtags=rain", and "news" becomes
        // "...intent/tweet?text=%40news", since Uri.encode escapes the "@".
        if (handle.startsWith("#")) {
            showWebsite("https://twitter.com/intent/tweet?hashtags=" + Uri.encode(handle.substring(1)));
        } else {
            showWebsite("https://twitter.com/intent/tweet?text=" + Uri.encode("@" + handle));
        }
    }

    /** Reloads the tweets, optionally hiding the list while loading. */
    private void update(boolean showProgress) {
        // Scroller mode has no list, swipe layout or progress of its own, so it skips all view
        // changes and only restarts the loader.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        // restartLoader drops the previous loader and its result, so the feed is always fetched
        // again.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /** Shows link in activity or WebView. */
    private void showWebsite(String url) {
        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        // The in-app view is used only when the feature doesn't ask for external display and the
        // URL is not a twitter.com link over http or https. A null URL also takes this branch.
        if (displayType != Feature.DetailDisplayType.EXTERNAL
                && (url == null || !url.startsWith("https://twitter.com/") && !url.startsWith("http://twitter.com/"))) {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        } else {
            // Twitter links and external display are opened by another app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles the URL, an alert is shown instead.
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void doReply(Status status) {
        showWebsite("https://twitter.com/intent/tweet?in_reply_to=" + status.getId());
    }

    private void doRetweet(long tweetId) {
        showWebsite("https://twitter.com/intent/retweet?tweet_id=" + tweetId);
    }

    private void doFavorite(long tweetId) {
        showWebsite("https://twitter.com/intent/like?tweet_id=" + tweetId);
    }

    /**
     * Tweets under a day old get a short age: a 90,000 ms difference gives "1m", and 5,000,000 ms
     * gives "1h", because each unit is cut down by integer division.
     */
    private static String getAgeString(Date tweetDate) {
        long diff = System.currentTimeMillis() - tweetDate.getTime();

        if (diff < 60000) {
            final long secs = diff / 1000;
            return String.format(Locale.getDefault(), "%ds", secs);
        } else if (diff < 60 * 60000) {
            final long mins = diff / 60000;
            return String.format(Locale.getDefault(), "%dm", mins);
        } else if (diff < 24 * 60 * 60000) {
            final long hours = diff / 3_600_000;
            return String.format(Locale.getDefault(), "%dh", hours);
        }

        // Older tweets show day and month, plus the year if it isn't the current one.
        DateFormat yyFormat = new SimpleDateFormat("yy", Locale.getDefault());
        // Years are compared as two-digit strings, so a date from exactly a century ago would
        // count as the current year.
        String year = yyFormat.format(tweetDate);

        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
        String dayMonth = format.format(tweetDate);
        String yearNow = yyFormat.format(new Date());
        String dateStr = dayMonth;

        if (!year.equals(yearNow)) {
            dateStr += " " + year;
        }

        return dateStr;
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // A direction of -1 asks whether the list can still scroll toward its top.
        return listView.canScrollVertically(-1);
    }

    /**
     * Lets the swipe-to-refresh gesture start only when the list is
     * scrolled to the top.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // While the list is hidden, for example behind the progress view, it counts as being
            // at the top, so the swipe gesture isn't blocked by it.
            final ListView listView = getListView();

            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

    private class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final String _mentionUrlFormat;
        private final String _hashtagUrlFormat;
        private final String _tweetUrlFormat;

        public TweetAdapter() {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the ArrayAdapter default.
            super(requireContext(), 0);
            _mentionUrlFormat = getString(R.string.twitter_mention_url_format);
            _hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
            _tweetUrlFormat = getString(R.string.twitter_tweet_url_format);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The adapter is always emptied first, so a null list leaves it empty. A limit of 0 means
         * no cap; with a limit of 5 and 8 tweets, only the first 5 are added.
         */
        public void setData(List<Status> tweets) {
            clear();
            if (tweets != null) {
                int limit = _feature.getLimit();

                if (limit == 0) {
                    addAll(tweets);
                } else {
                    for (int i = 0; i < tweets.size() && i < limit; ++i) {
                        add(tweets.get(i));
                    }
                }
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
            }

            Status tweet = getItem(position);
            // The holder is cached in the row view's tag, so a recycled row keeps its colors and
            // listeners, and only its contents are rebound below.
            Holder holder = Holder.get(view, _feature, TwitterPostListFragment.this);

            // For a retweet, the original tweet's author, text, entities and id are shown, not the
            // retweeting user's.
            if (tweet.isRetweet()) {
                tweet = tweet.getRetweetedStatus();
            }

            User user = tweet.getUser();
            // Locale.US keeps the tweet id in the URL in ASCII digits, whatever the device locale.
            String userUrl = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
            String tweetUrl = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), tweet.getId());

            String imageURL = user.getMiniProfileImageURL();
            holder.binding.twitterItemImage.setImageUrl(imageURL, _volleyProvider.getImageLoader());
            // Each of these tags is a URL string, so the fallback branch of onClick opens the
            // user's profile, or the tweet for the date.
            holder.binding.twitterItemImage.setTag(userUrl);
            holder.binding.twitterItemFullName.setText(user.getName());
            holder.binding.twitterItemFullName.setTag(userUrl);
            holder.binding.twitterItemScreenName.setText("@" + user.getScreenName());
            holder.binding.twitterItemScreenName.setTag(userUrl);
            holder.binding.twitterItemDate.setText(getAgeString(tweet.getCreatedAt()));
            holder.binding.twitterItemDate.setTag(tweetUrl);

            SpannableStringBuilder text = new SpannableStringBuilder(tweet.getText());
            // Entity end offsets are clamped to the current text length, so an offset past the end
            // can't make setSpan throw.
            int max = text.length();
            CustomUrlSpan cus;
            final UserMentionEntity[] userMentionEntities = tweet.getUserMentionEntities();

            for (UserMentionEntity userMentionEntity : userMentionEntities) {
                String text1 = String.format(Locale.US, _mentionUrlFormat, Uri.encode(userMentionEntity.getScreenName()));
                cus = new CustomUrlSpan(text1, TwitterPostListFragment.this);
                // Each mention is linked to its user's profile through the mention URL format.
                text.setSpan(cus, userMentionEntity.getStart(), Math.min(max,userMentionEntity.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            final HashtagEntity[] hashtagEntities = tweet.getHashtagEntities();

            for (HashtagEntity hashtagEntity : hashtagEntities) {
                String text2 = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(hashtagEntity.getText()));
                cus = new CustomUrlSpan(text2, TwitterPostListFragment.this);
                text.setSpan(cus, hashtagEntity.getStart(), Math.min(max,hashtagEntity.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Link photo / media to the photo.
            for (MediaEntity mediaEntity : tweet.getMediaEntities()) {
                cus = new CustomUrlSpan(mediaEntity.getMediaURL(), TwitterPostListFragment.this);
                text.setSpan(cus, mediaEntity.getStart(), Math.min(max, mediaEntity.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // URLs are replaced by their display form from last to first,
            // so the offsets of earlier ones stay valid.
            final URLEntity[] urlEntities = tweet.getURLEntities();

            for (int i = urlEntities.length - 1; i >= 0; --i) {
                URLEntity urlEntity = urlEntities[i];
                // entityEnd drops below getEnd() only when the entity runs past the text. That
                // case is logged for debugging before the text is replaced.
                int entityEnd = Math.min(max, urlEntity.getEnd());

                if (entityEnd < urlEntity.getEnd()) {
                    Log.d(TAG, "url entity from " + urlEntity.getStart() + " to " + urlEntity.getEnd() + " / " + max);
                    Log.d(TAG, "replacing \"" + text.subSequence(urlEntity.getStart(), entityEnd) + "\"  with \"" + urlEntity.getDisplayURL() + "\"");
                    Log.d(TAG, "original text: " + tweet.getText());
                }

                cus = new CustomUrlSpan(urlEntity.getURL(), TwitterPostListFragment.this);
                // The link span is attached to the original range before that range is swapped for
                // the shorter display form.
                text.setSpan(cus, urlEntity.getStart(), entityEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                text.replace(urlEntity.getStart(), entityEnd, urlEntity.getDisplayURL());

                // max is taken again after each replacement, because the text length has changed.
                max = text.length();
            }

            holder.binding.twitterItemStatus.setText(text);

            long twid = tweet.getId();

            holder.binding.twitterItemReplyButton.setTag(tweet);
            // The button shows as selected if the server reports the tweet as retweeted or it has
            // been marked locally.
            holder.binding.twitterItemRetweetButton.setSelected(tweet.isRetweeted() || _retweets.contains(twid));
            holder.binding.twitterItemRetweetButton.setTag(tweet);
            // A local entry, true or false, decides the state. Without one, the server's favorited
            // flag is used.
            holder.binding.twitterItemFavoriteButton.setSelected((!_favorites.containsKey(twid) && tweet.isFavorited()) || Boolean.TRUE.equals(_favorites.get(twid)));
            holder.binding.twitterItemFavoriteButton.setTag(tweet);

            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            Status tweet = getItem(position);
            // If there is no item, the current time is returned, so callers always get a date.
            return tweet != null ? tweet.getCreatedAt() : new Date();
        }
    }

    static class Holder {
        TwitterStatusListItemBinding binding;

        public static Holder get(View view, TwitterPosts feedData, View.OnClickListener listener) {
            // The holder is built only the first time a row view is seen; after that the view's
            // tag returns the same instance.
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feedData, listener);
            }
        }

        private Holder(View view, TwitterPosts feedData, View.OnClickListener listener) {
            binding = TwitterStatusListItemBinding.bind(view);

            FeatureColors colors = feedData.getColors();
            int textColor = colors.getForeground();

            // The bird icon is tinted by multiplying it with the feature's bird color, as on the
            // post button.
            binding.twitterItemTwitterButton.setColorFilter(feedData.getBirdColor(), PorterDuff.Mode.MULTIPLY);
            binding.twitterItemTwitterButton.setOnClickListener(listener);

            binding.twitterItemImage.setOnClickListener(listener);

            binding.twitterItemFullName.setTextColor(textColor);
            binding.twitterItemFullName.setOnClickListener(listener);

            binding.twitterItemScreenName.setTextColor(textColor);
            binding.twitterItemScreenName.setOnClickListener(listener);

            binding.twitterItemDate.setTextColor(textColor);
            binding.twitterItemDate.setOnClickListener(listener);

            binding.twitterItemStatus.setTextColor(textColor);
            binding.twitterItemStatus.setLinkTextColor(feedData.getLinkColor());
            // LinkMovementMethod makes the CustomUrlSpan links in the status text respond to taps.
            binding.twitterItemStatus.setMovementMethod(LinkMovementMethod.getInstance());

            binding.twitterItemReplyButton.setColors(colors);
            binding.twitterItemReplyButton.setOnClickListener(listener);

            binding.twitterItemRetweetButton.setColors(colors);
            binding.twitterItemRetweetButton.setOnClickListener(listener);

            binding.twitterItemFavoriteButton.setColors(colors);
            binding.twitterItemFavoriteButton.setOnClickListener(listener);

            // Storing the holder in the row's own tag is what lets get() reuse it for recycled
            // views.
            view.setTag(this);
        }
    }
}
