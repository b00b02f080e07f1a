// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.AirshipConfigOptions (not served on Maven
// Central): the default properties are read from the app's assets/airshipconfig.properties (appKey, appSecret);
// validate() refuses a config without them, as the app treats that as "no push".
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    private final String _appKey;
    private final String _appSecret;

    private AirshipConfigOptions(Builder builder) {
        _appKey = builder._appKey;
        _appSecret = builder._appSecret;
    }

    public void validate() {
        if (_appKey == null || _appKey.isEmpty() || _appSecret == null || _appSecret.isEmpty()) {
            throw new IllegalArgumentException("Missing appKey or appSecret in airshipconfig.properties");
        }
    }

    public static class Builder {
        private String _appKey;
        private String _appSecret;

        public Builder applyDefaultProperties(Context context) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
                properties.load(in);
            } catch (IOException e) {
                // No properties file: the options stay empty
            }
            _appKey = properties.getProperty("appKey");
            _appSecret = properties.getProperty("appSecret");
            return this;
        }

        public Builder setUrlAllowListScopeOpenUrl(String[] urlAllowListScopeOpenUrl) {
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
