/*
 * Loads tweets for a list of handles: entries starting with '#' run as searches and the others as
 * user timelines, and the merged list is returned in reverse of Status's natural order.
 * Authentication is chosen from saved preferences. A stored user token and secret are used first;
 * otherwise application-only auth runs with a cached bearer token, or with a newly fetched one
 * that is then cached. A TwitterException stops further requests, but whatever was gathered so far
 * is still returned.
 */
package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Class used to load Tweets for a list of handles.
 *
 *  Uses SharedPreferences: "twitter_share_settings"
 */
public class TweetLoader extends CompleteAsyncTaskLoader<List<twitter4j.Status>> {
    private static final String TAG = TweetLoader.class.getSimpleName();

    private final List<String> _handles;
    private final String _consumerKey;
    private final String _consumerSecret;
    private final boolean _includeReplies;
    private final int _limit;

    private final SharedPreferences _preferences;
    /**
     * Set to true when a stored user token is applied, and back to false when a TwitterException
     * is caught.
     */
    private boolean _isLoggedIn = false;

    public TweetLoader(Context context, List<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
        super(context);
        _handles = handles;
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
        _includeReplies = includeReplies;
        // Zero falls back to 20; the value is the page size for each timeline or search, not a cap
        // on the merged list.
        _limit = (limit == 0) ? 20 : limit;

        _preferences = context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
    }

    @Override
    public List<twitter4j.Status> loadInBackground() {
        List<twitter4j.Status> list = new ArrayList<>();

        String token = _preferences.getString("token", null);
        String secret = _preferences.getString("secret", null);

        // A missing or empty token or secret means no user login, so application-only auth is
        // enabled in the configuration before the Twitter instance is built from it.
        final boolean shouldAuthorize = TextUtils.isEmpty(token) || TextUtils.isEmpty(secret);
        ConfigurationBuilder builder = new ConfigurationBuilder();
        if (shouldAuthorize) {
            builder.setApplicationOnlyAuthEnabled(true);
        }
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
        twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
        try {
            if (!shouldAuthorize) {
                Log.d(TAG, "Using user access token.");
                twitter.setOAuthAccessToken(new AccessToken(token, secret));
                _isLoggedIn = true;
            }
            else {
                String bearerType = _preferences.getString("bearer_type", null);
                String bearerToken = _preferences.getString("bearer_token", null);
                if (!TextUtils.isEmpty(bearerType) && !TextUtils.isEmpty(bearerToken)) {
                    Log.d(TAG, "Using cached application only authentication.");
                    twitter.setOAuth2Token(new OAuth2Token(bearerType, bearerToken));
                }
                else {
                    Log.d(TAG, "Using application only authentication.");
                    // Requests a bearer token from the service; a non-null result is saved so
                    // later loads take the cached branch above.
                    OAuth2Token auth2Token = twitter.getOAuth2Token();
                    if (auth2Token != null) {
                        _preferences.edit()
                                .putString("bearer_type", auth2Token.getTokenType())
                                .putString("bearer_token", auth2Token.getAccessToken())
                                .apply();
                    }
                }
            }

            Paging paging = new Paging();
            // One Paging object is reused for every timeline request, and each request asks for up
            // to _limit tweets.
            paging.setCount(_limit);

            for (String handle : _handles) {
                if (handle.startsWith("#")) {
                    Query query = new Query(handle);
                    query.setCount(_limit);
                    QueryResult result = twitter.search(query);
                    list.addAll(result.getTweets());
                }
                else {
                    ResponseList<twitter4j.Status> statuses = twitter.getUserTimeline(handle, paging);
                    for (twitter4j.Status status : statuses) {
                        // Replies are dropped unless they are enabled. A status counts as a reply
                        // only if it has a reply-to screen name and is not a retweet.
                        if (_includeReplies || TextUtils.isEmpty(status.getInReplyToScreenName()) || status.isRetweet()) {
                            list.add(status);
                        }
                    }
                }
            }

        } catch (TwitterException e) {
            // Statuses added before the failure stay in the list and are still sorted and
            // returned.
            Log.e(TAG, "TwitterException: " + e.getMessage(), e);
            _isLoggedIn = false;
        }

        Collections.sort(list, Collections.reverseOrder());

        return list;
    }
}
