/*
 * Shows a scrolling sports-score ticker whose entries come from a Volley feed request built by the
 * feature. onAttach reads the feature and cached strings, onCreateView styles the views, and
 * onResume starts a load when there is nothing to show. A successful response stores the list,
 * resets the index and turns on continuous scrolling; each finished scroll then calls
 * showNextItem, which requests a fresh feed on wrap-around. _feedRequest is shared state: onPause
 * cancels it, callbacks clear it, and loadFeed issues a new one only when none is pending.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ScrollingTextView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;

import java.util.List;
import java.util.Locale;

public class SportsTickerFragment extends Fragment implements Response.Listener<List<SportsScore>>, Response.ErrorListener,
        ScrollingTextView.ScrollingTextViewListener {

    private static final String TAG = SportsTickerFragment.class.getSimpleName();

    /**
     * The feature supplies colors, the feed request and the winner color; it is read from the
     * arguments in onAttach.
     */
    private SportsTicker _feature;
    private VolleyProvider _volleyProvider;

    private String _pregameFormat;
    private String _finalString;
    private int _winnerColor;

    private TextView _title;
    private ScrollingTextView _text;

    /**
     * The request currently queued. It is null when nothing is pending, and loadFeed uses it to
     * avoid queuing a second request.
     */
    private Request<?> _feedRequest;
    private List<SportsScore> _items;
    /**
     * Index of the next score to show; showNextItem post-increments it and resets it to 0 on
     * wrap-around.
     */
    private int _currentIndex;

    public static SportsTickerFragment newInstance(@NonNull SportsTicker feature) {
        SportsTickerFragment fragment = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement VolleyProvider; any other host makes this cast throw
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        // newInstance is the way to supply this argument, so a null here means the fragment was
        // created without it.
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _pregameFormat = getString(R.string.feature_sports_ticker_pregame_format);
        _finalString = getString(R.string.feature_sports_ticker_final);
        _winnerColor = _feature.getWinnerColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.fragment_sports_ticker, container, false);

        _title = view.findViewById(R.id.sportsTickerTitle);
        _text = view.findViewById(R.id.sportsTickerText);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        _title.setTextColor(_feature.getSportColor());
        _text.setTextColor(colors.getForeground());

        // Set the ticker to be at least the width of the screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _text.setMinimumWidth(metrics.widthPixels);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list that already has items is kept across pause and resume, so only a missing or
        // empty list triggers a load here.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the request keeps its callbacks from touching the views while paused, and
        // clearing the field lets the next onResume or wrap-around issue a new request.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        // The wrapper's cause is unwrapped so that the log shows the underlying failure.
        if (error instanceof VolleyErrorWithCachedResponse) {
            error = (VolleyError) error.getCause();
        }

        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        _title.setText("");
        // Detaching the listener ends the onScrollFinished to showNextItem cycle, so the cleared
        // ticker stays blank.
        _text.setListener(null);
        _text.setContinuousScrolling(false);
        _text.setText("");
    }

    @Override
    public void onResponse(List<SportsScore> response) {
        _items = response;
        _currentIndex = 0;
        // The listener and continuous scrolling are turned back on here because an earlier error
        // may have switched them off.
        _text.setListener(this);
        _text.setContinuousScrolling(true);
        showNextItem();
    }

    @Override
    public void onScrollFinished(ScrollingTextView scrollingTextView) {
        showNextItem();
    }

    @SuppressLint("SetTextI18n")
    private void showNextItem() {
        // With no items there is nothing to scroll, so the cycle stops until a new response
        // arrives.
        if (_items == null || _items.size() <= 0) return;

        // On wrap-around the old list is replayed from index 0 while the new feed loads;
        // onResponse later replaces _items and resets the index. For example, with 3 items, the
        // call made when _currentIndex is 3 shows item 0 again.
        if (_currentIndex >= _items.size()) {
            loadFeed();
            _currentIndex = 0;
        }

        SportsScore score = _items.get(_currentIndex++);
        _title.setText(score.getSportName());

        if (score.isPregame()) {
            _text.setText(String.format(Locale.US, _pregameFormat,
                    score.getAwayTeamName(), score.getHomeTeamName(),
                    score.getGameTime(), score.getGameDate()));
        } else if (score.isFinal()) {
            // If either score does not parse, the home team is treated as the winner. For 7 home
            // against 3 away this is true; a 3-3 tie gives false, so the away side is colored.
            boolean homeWinning = true;
            try {
                homeWinning = Integer.parseInt(score.getHomeTeamScore()) > Integer.parseInt(score.getAwayTeamScore());
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException comparing team scores: " + e.getMessage(), e);
            }
            SpannableStringBuilder string = new SpannableStringBuilder();
            // With a home win, the home name, its score and the final marker share one
            // winner-colored span. With an away win, the away name and score are colored, and the
            // final marker gets its own colored span.
            if (homeWinning) {
                string.append(score.getAwayTeamName())
                        .append(" ")
                        .append(score.getAwayTeamScore())
                        .append(" ")
                        .append(makeWinnerColor(score.getHomeTeamName()+ " " + score.getHomeTeamScore() + " " + _finalString));
            } else {
                string.append(makeWinnerColor(score.getAwayTeamName() + " " + score.getAwayTeamScore()))
                        .append(" ")
                        .append(score.getHomeTeamName())
                        .append(" ")
                        .append(score.getHomeTeamScore())
                        .append(" ")
                        .append(makeWinnerColor(_finalString));
            }
            _text.setText(string);
        } else {
            // A game that is neither pregame nor final is shown as plain text with the current
            // game time.
            _text.setText(score.getAwayTeamName() + " " + score.getAwayTeamScore() + " "
                    + score.getHomeTeamName() + " " + score.getHomeTeamScore() + " "
                    + score.getGameTime());
        }
    }

    private void loadFeed() {
        // A request that has not yet delivered a response is reused rather than duplicated.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    private Spanned makeWinnerColor(@NonNull String text) {
        Spannable s = new SpannableString(text);
        // The span covers the whole string, from 0 to its length, so all of the text takes the
        // winner color.
        s.setSpan(new ForegroundColorSpan(_winnerColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
