/*
 * Opens the system share chooser for a Shareable as plain text, using app string resources for the
 * message format and a fallback subject.
 */
package com.quavaren.wallaby.util;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {

    private final FragmentActivity _activity;

    public ShareUtil(FragmentActivity activity) {
        _activity = activity;
    }

    /**
     * The text format is filled with the app name, the full message and the link. When the item
     * has no subject, a subject formatted with the app name is used instead.
     */
    public void shareItem(Shareable shareable) {
        ShareCompat.IntentBuilder.from(_activity)
                .setChooserTitle(R.string.share_chooser)
                .setType("text/plain")
                .setText(_activity.getString(R.string.share_text_format,
                                             _activity.getString(R.string.app_name),
                                             shareable.getFullMessage(),
                                             shareable.getLink()))
                .setSubject(shareable.getSubject() != null ? shareable.getSubject() :
                                    _activity.getString(R.string.share_email_subject_format,
                                                        _activity.getString(R.string.app_name)))
                .startChooser();
    }
}
