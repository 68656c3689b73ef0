/*
 * Stand-in for the FingerPush SDK (the client of a push server that cannot be reached here):
 * reads a push's id, mode and label from its Bundle and answers the server calls from their
 * inputs. No campaign server is here: an in-app campaign comes only from a call of clickCampaign.
 */
package com.fingerpush.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fingerpush.android.interfaces.OnCampaignClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPushManager {
    private static FingerPushManager instance;
    private final Context context;
    private OnCampaignClickListener campaignClickListener;

    private FingerPushManager(Context context) {
        this.context = context;
    }

    public static synchronized FingerPushManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FingerPushManager(application);
        }
        return instance;
    }

    public static String getMessageId(Bundle bundle) {
        return bundle.getString("data.msgTag");
    }

    public static String getPushMode(Bundle bundle) {
        return bundle.getString("data.mode");
    }

    public static String getMessageLabel(Bundle bundle) {
        return bundle.getString("data.label");
    }

    public void setDevice(NetworkUtility.ObjectListener listener) {
        listener.onComplete("200", "device registered: " + context.getPackageName(), new JSONObject());
    }

    public void checkPush(String msgTag, String mode, String label, NetworkUtility.ObjectListener listener) {
        if (TextUtils.isEmpty(msgTag) || TextUtils.isEmpty(mode)) {
            listener.onError("400", "msgTag and mode are required");
            return;
        }
        try {
            JSONObject data = new JSONObject().put("msgTag", msgTag).put("mode", mode).put("label", label);
            listener.onComplete("200", "push opened: " + data, data);
        } catch (JSONException e) {
            listener.onError("500", e.getMessage());
        }
    }

    public void showInAppPush(OnCampaignClickListener listener) {
        campaignClickListener = listener;
    }

    /** Plays the user's click on an in-app campaign that the server would have sent. */
    public void clickCampaign(JSONObject campaign) {
        if (campaignClickListener != null) {
            campaignClickListener.onClick(campaign);
        }
    }
}
