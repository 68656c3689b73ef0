/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed accessors
 * for login data, the device token, a sid, coordinates, a confirm date and the last push web link.
 * Private nullable properties read each key with its own default and write through one shared
 * editor using apply, so writes are asynchronous. The public properties turn null reads into empty
 * or zero strings.
 */
package com.alnono.parking.pref

import android.content.Context
import android.content.SharedPreferences
import com.alnono.parking.ArsparkingApplication

class PrefMgr {

    private val sharedPreferences: SharedPreferences by lazy {
        val application = ArsparkingApplication.instance ?: throw IllegalStateException("Application instance is null")
        application.getSharedPreferences("${ArsparkingApplication.instance?.packageName}-preference", Context.MODE_PRIVATE)
    }

    /**
     * Initialising the editor here forces the lazy preferences at construction, so creating a
     * PrefMgr throws IllegalStateException when the application instance is null.
     */
    private val editor = sharedPreferences.edit()

    private var _spMemberId: String?
        get() = sharedPreferences.getString(SP_MEMBER_ID, "")
        set(value) = editor.putString(SP_MEMBER_ID, value).apply()

    private var _spMemberPw: String?
        get() = sharedPreferences.getString(SP_MEMBER_PW, "")
        set(value) = editor.putString(SP_MEMBER_PW, value).apply()

    private var _spLoginType: String?
        get() = sharedPreferences.getString(SP_LOGIN_TYPE, "")
        set(value) = editor.putString(SP_LOGIN_TYPE, value).apply()

    private var _spToken: String?
        get() = sharedPreferences.getString(SP_TOKEN, "")
        set(value) = editor.putString(SP_TOKEN, value).apply()

    /**
     * Sid, latitude and longitude read as the text 0 until they are first written.
     */
    private var _spSid: String?
        get() = sharedPreferences.getString(SP_SID, "0")
        set(value) = editor.putString(SP_SID, value).apply()

    private var _spLat: String?
        get() = sharedPreferences.getString(SP_LAT, "0")
        set(value) = editor.putString(SP_LAT, value).apply()

    private var _spLng: String?
        get() = sharedPreferences.getString(SP_LNG, "0")
        set(value) = editor.putString(SP_LNG, value).apply()

    private var _spServiceConfirmDate: String?
        get() = sharedPreferences.getString(SP_SERVICE_CONFIRM_DATE, "")
        set(value) = editor.putString(SP_SERVICE_CONFIRM_DATE, value).apply()

    /**
     * Holds the weblink saved from FingerPush notifications, or EMPTY_URL when that push had none.
     */
    private var _lastPushWebLink: String?
        get() = sharedPreferences.getString(SP_FINGER_PUSH_WEBLINK, "")
        set(value) = editor.putString(SP_FINGER_PUSH_WEBLINK, value).apply()

    // --------- Accessors ---------

    var spMemberId: String
        get() = _spMemberId ?: ""
        set(value) { _spMemberId = value }

    var spMemberPw: String
        get() = _spMemberPw ?: ""
        set(value) { _spMemberPw = value }

    var spLoginType: String
        get() = _spLoginType ?: ""
        set(value) { _spLoginType = value }

    var token: String
        get() = _spToken ?: ""
        set(value) { _spToken = value }

    /**
     * A null sid is stored as an empty string, and spSid then returns that empty string rather
     * than 0, because the key now exists; the lat and lng setters store 0 instead.
     */
    fun setSid(sid: String?) {
        _spSid = sid ?: ""
    }
    val spSid: String
        get() = _spSid ?: "0"

    val spLat: String
        get() = _spLat ?: "0"

    fun setSpLat(lat: String?) {
        _spLat = lat ?: "0"
    }

    val spLng: String
        get() = _spLng ?: "0"

    fun setSpLng(lng: String?) {
        _spLng = lng ?: "0"
    }

    var spServiceConfirmDate: String
        get() = _spServiceConfirmDate ?: ""
        set(value) { _spServiceConfirmDate = value }

    var lastPushWebLink: String
        get() = _lastPushWebLink ?: ""
        set(value) { _lastPushWebLink = value }

    /**
     * Removing the key makes lastPushWebLink read back as an empty string, unlike storing
     * EMPTY_URL.
     */
    fun removeLastPushWebLink() {
        editor.remove(SP_FINGER_PUSH_WEBLINK).apply()
    }

    companion object {
        // ---------- Keys for SharedPreferences ----------
        private const val SP_MEMBER_ID = "ID"
        private const val SP_MEMBER_PW = "PW"
        private const val SP_LOGIN_TYPE = "TYPE"
        private const val SP_TOKEN = "sp_dev_token"
        private const val SP_SID = "sp_sid"
        private const val SP_LOT_TYPE = "sp_lot_type"

        private const val SP_SERVICE_CONFIRM_DATE = "sp_service_confirm_date"
        private const val SP_LAT = "sp_lat"
        private const val SP_LNG = "sp_lng"

        private const val SP_FINGER_PUSH_WEBLINK = "sp_finger_push_weblink"

    }
}
