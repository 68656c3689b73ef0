/* Stand-in for the FingerPush SDK (the client of a push server that cannot be reached here). */
package com.fingerpush.android.interfaces;

import org.json.JSONObject;

public interface OnCampaignClickListener {
    void onClick(JSONObject json);

    void onFailed(String code, String message);

    void onNotToday(JSONObject json);

    void onClose(JSONObject json);
}
