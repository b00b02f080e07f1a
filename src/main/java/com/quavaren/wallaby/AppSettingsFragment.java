/*
 * Adds push tag subscriptions, backed by the UrbanAirship API, to the common app settings screen.
 * initializePush looks up that API and loads its tags. showPushSubscriptions lists the tags in a
 * multi-choice dialog with this fragment as listener. When the dialog returns, onListItemsSelected
 * sets each tag's subscription from its position in the dialog and applies all tags in one call.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.talvetix.view.ListDialogFragment;

import java.util.List;

public class AppSettingsFragment extends AppSettingsCommonFragment {
    private UrbanAirship _urbanAirship;
    private List<UrbanAirship.Tag> _pushTags;

    public static AppSettingsFragment newInstance(AppSettings feature) {
        return AppSettingsCommonFragment.newInstance(new AppSettingsFragment(), feature);
    }

    @Override
    protected boolean initializePush() {
        _urbanAirship = (UrbanAirship) _featureSupport.getApiOfType(ApiType.URBAN_AIRSHIP);
        if (_urbanAirship != null) {
            _pushTags = _urbanAirship.getTags(_sharedPreferences);
        }
        return false;
    }

    @Override
    protected void showPushSubscriptions() {
        // Names and checked flags are built in tag iteration order, so dialog position i is tag i;
        // onListItemsSelected depends on that same order.
        String[] names = new String[_pushTags.size()];
        boolean[] checked = new boolean[_pushTags.size()];
        int i = 0;
        for (UrbanAirship.Tag tag : _pushTags) {
            names[i] = tag.getDisplay();
            checked[i] = tag.isSubscribed();
            i++;
        }

        ListDialogFragment dialogFragment = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions,
                names, checked, true);
        dialogFragment.setListDialogFragmentMultiChoiceListener(this);
        dialogFragment.show(getChildFragmentManager(), "list");
    }

    @Override
    public void onListItemsSelected(ListDialogFragment dialogFragment, List<Integer> checked) {
        int i = 0;
        // Every tag is written, not just the changed ones. With three tags and checked [0, 2], tag
        // 1 is unsubscribed and tags 0 and 2 are subscribed, then applyTags runs once.
        for (UrbanAirship.Tag tag : _pushTags) {
            tag.setSubscribed(_sharedPreferences, checked.contains(i));
            i++;
        }
        _urbanAirship.applyTags(_sharedPreferences);
    }

    @Override
    protected boolean canShowPushSubscriptions() {
        return true;
    }
}
