/*
 * Checks the form-to-email feature of containers.json. A required field left empty raises an alert
 * and starts nothing, while a completed form starts a mail chooser that carries the recipient, the
 * subject and the answers.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class FormToEmailFragmentTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("containers.json");
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedAndAFilledFormSendsTheAnswers() {
        MainActivity activity = AppRunner.start();
        // Selected by feature type rather than by number; idling runs the transaction that shows
        // the form.
        AppRunner.feature(activity, Feature.FeatureType.FORM_TO_EMAIL).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        RecyclerView list = form.requireView().findViewById(R.id.list_form_to_email);
        // Row 1 holds the short name input, row 2 the long answer, and row 3 is the submit button
        // itself.
        TextView name = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.input_form_to_email_short_modern);
        TextView why = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.input_form_to_email_long_modern);
        TextView submit = (TextView) list.findViewHolderForAdapterPosition(3).itemView;

        // Only the second field is filled, so submitting must stop at the required name.
        why.setText("Because");
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal appears as a fragment tagged ALERT in the form's child manager, and no
        // activity starts.
        assertNotNull(form.getChildFragmentManager().findFragmentByTag("ALERT"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        name.setText("Al");
        submit.performClick();
        // The mail intent is wrapped in a chooser as its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"contest@radio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Entry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body puts each field's name and answer on its own line, in row order: name first,
        // then why.
        assertEquals("name: Al\nwhy: Because\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
