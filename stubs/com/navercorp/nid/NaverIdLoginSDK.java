/*
 * Stand-in for the Naver login SDK (a sign-in service, not rebuilt here): shows no login screen;
 * authenticate succeeds with a new access token once initialized with a client id, else errs.
 */
package com.navercorp.nid;

import android.content.Context;
import android.text.TextUtils;

import com.navercorp.nid.oauth.OAuthLoginCallback;

import java.util.UUID;

public final class NaverIdLoginSDK {
    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();
    private String clientId;
    private String accessToken;

    private NaverIdLoginSDK() {
    }

    public void setShowMarketLink(boolean show) {
    }

    public void setShowBottomTab(boolean show) {
    }

    public void initialize(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void authenticate(Context context, OAuthLoginCallback callback) {
        if (TextUtils.isEmpty(clientId)) {
            callback.onError(-1, "NaverIdLoginSDK is not initialized");
            return;
        }
        accessToken = UUID.randomUUID().toString();
        callback.onSuccess();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void logout() {
        accessToken = null;
    }
}
