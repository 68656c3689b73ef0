/* Stand-in for the Naver login SDK (a sign-in service, not rebuilt here). */
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
