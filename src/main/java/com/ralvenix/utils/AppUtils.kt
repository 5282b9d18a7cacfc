/*
 * Gathers stateless helpers for a single app: reading and writing values in the device's default
 * SharedPreferences, launching share, browser, store and email intents, formatting and parsing
 * dates, checking network and permissions, and loading QuickBlox users asynchronously. Its largest
 * part prepares WebRTC calls: configureCallSettings always applies audio preferences, then either
 * applies video preferences (resolution through applyResolutionIndex, plus bitrate, codec and
 * frame rate) or a fixed group format. All of these write into the SDK's static QBRTCMediaConfig,
 * so values persist between calls and whatever ran last wins. configRtcTimers separately copies
 * timer preferences into QBRTCConfig.
 */
package com.ralvenix.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import com.NL4Better.R
import com.google.gson.Gson
import com.ralvenix.objects.LoginRes
import com.quickblox.chat.model.QBAttachment
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser

import com.quickblox.videochat.webrtc.QBRTCConfig
import com.quickblox.videochat.webrtc.QBRTCMediaConfig

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import okhttp3.Request
import okio.Buffer

object AppUtils {

    /**
     * Writes one value under pref in the androidx default SharedPreferences, choosing the typed
     * setter from the runtime type of value.
     */
    fun savePreference(context: Context, pref: String, value: Any) {
        val settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()

        if (value is String)
            editor.putString(pref, value)
        else if (value is Int)
            editor.putInt(pref, value)
        else if (value is Long)
            editor.putLong(pref, value)
        else if (value is Boolean)
            editor.putBoolean(pref, value)

        // apply() runs even when no setter matched, so a value of any other type, such as a Float,
        // is dropped and nothing is stored.
        editor.apply()
    }

    /**
     * Maps null to the empty string and returns any non-null text unchanged.
     */
    fun nullToEmpty(text: String?): String {
        return text ?: ""
    }

    fun loadUsersByIds(usersIDs: Collection<Int>, callback: QBEntityCallback<ArrayList<QBUser>>) {
        // Returns at once; the user list, or the error, reaches callback later through
        // performAsync.
        QBUsers.getUsersByIDs(usersIDs, null).performAsync(callback)
    }

    fun openPlayStore(context: Context) {
        try {
            // Tries the store app's market: scheme first.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
        } catch (anfe: ActivityNotFoundException) {
            // Reached only when no activity handles the market: URI; the https address is tried
            // instead, and an ActivityNotFoundException from this second start is not caught.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
        }

    }

    fun shareText(context: Context, text: String?) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        // A null text is sent as an empty string rather than omitting the extra.
        share.putExtra(Intent.EXTRA_TEXT, nullToEmpty(text))

        // Starts the send intent directly, with no chooser.
        context.startActivity(share)
    }

    fun loadUsersByRequest(callback: QBEntityCallback<ArrayList<QBUser>>, requestBuilder: QBPagedRequestBuilder) {
        QBUsers.getUsers(requestBuilder).performAsync(callback)
    }

    /**
     * Throws ActivityNotFoundException when no installed app handles the parsed URI.
     */
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun formatDate(timestamp: Long, pattern: String): String {
        // A new formatter is built on each call with the default locale and time zone, so the same
        // timestamp can print differently on other devices.
        val sdtDate = SimpleDateFormat(pattern, Locale.getDefault())
        return sdtDate.format(Date(timestamp))
    }

    fun parseDate(time: String, pattern: String): Date {
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        val date: Date
        try {
            // The text must match pattern in the default locale and time zone.
            date = format.parse(time)
        } catch (e: ParseException) {
            logException(e)
            // On a parse failure the current time is returned rather than an error, so callers
            // can't tell a bad string from a real date.
            return Date()
        }

        return date
    }

    fun logRequestBody(name: String, request: Request) {
        try {
            // Builds a request from the original with newBuilder; its body is written out below.
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            // A request without a body writes nothing, so an empty string is logged.
            copy.body()?.writeTo(buffer)
            DebugLog.log(name, buffer.readUtf8())
        } catch (e: Exception) {
            logException(e)
        }

    }

    fun sendEmail(context: Context, email: String, subject: String) {
        // The mailto URI carries the recipient; the chooser title comes from the send_email string
        // resource.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)))
    }

    fun logException(e: Exception) {
        e.printStackTrace()
        // Falls back to toString() when the exception has no localized message.
        DebugLog.log("Project Exception", e.localizedMessage ?: e.toString())
    }

    /**
     * Returns the age in whole years as a string, read from the default calendar and time zone; a
     * birth date after today gives a negative number.
     */
    fun calculateAge(date: Date): String {
        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()
        dob.timeInMillis = date.time
        var year = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        // The year difference drops by one while today's month, then day of month, is still before
        // the birthday's. Born on 2000-07-18, checked on 2024-05-29, this gives 23.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
            today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            year--
        }
        return year.toString()
    }

    fun getAppVersionCode(context: Context): Int {
        var verCod = 0
        try {
            // The long version code is narrowed with toInt(), so only its low 32 bits are kept.
            verCod = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
        } catch (e: Exception) {
            AppUtils.logException(e)
        }

        // Returns 0 when the package info can't be read.
        return verCod
    }

    /**
     * Packs the date into a number made of the digits day, month, year: 29 May 2024 gives
     * 29052024, and 5 January 2024 gives "05012024" and so 5012024, since the leading zero is
     * lost.
     */
    fun dateToDdMMyyyy(timeStamp: Long): Long {
        val sdtDate = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
        val dateString = sdtDate.format(Date(timeStamp))
        // The numbers follow day-first order, so comparing two results does not compare the dates.
        return java.lang.Long.parseLong(dateString)
    }

    fun getUserId(context: Context): String {
        return context.getStringPref("userId")
    }

    /**
     * Returns the current display height in pixels; 800 is returned only when reading the metrics
     * throws.
     */
    fun getScreenHeight(context: Context): Int {
        var height = 800
        try {
            height = context.resources.displayMetrics.heightPixels
        } catch (e: Exception) {
            AppUtils.logException(e)
        }

        return height
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        var deviceId = "Not Found"
        try {
            // Reads the device's ANDROID_ID; "Not Found" is kept only when the lookup throws.
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            AppUtils.logException(e)
        }

        return deviceId
    }

    /**
     * Same approach as getScreenHeight, with 480 as the width returned when the metrics can't be
     * read.
     */
    fun getScreenWidth(context: Context): Int {
        var width = 480
        try {
            width = context.resources.displayMetrics.widthPixels
        } catch (e: Exception) {
            AppUtils.logException(e)
        }

        return width
    }

    fun getInterest(context: Context, pos: Int): String {
        val interests = context.resources.getStringArray(R.array.interests)
        // pos must lie within the interests array, or an ArrayIndexOutOfBoundsException is thrown.
        return interests[pos]
    }

    /**
     * Returns the stored login response only when it exists and its success field equals 1; an
     * empty entry or any other success value gives null.
     */
    fun getLoginInfo(context: Context): LoginRes? {
        val json = context.getStringPref("login_info")
        if (!TextUtils.isEmpty(json)) {
            val loginRes = Gson().fromJson(json, LoginRes::class.java)
            if (loginRes.success == 1) {
                return loginRes
            }
        }
        return null
    }

    fun getMimeType(url: String): String {
        var type: String = ""
        val dotIndex = url.lastIndexOf('.')
        // dotIndex > 0 skips a dot in the first position: ".png" gives no extension, while
        // "dir/photo.jpg" gives "jpg". Everything after the last dot is taken as is, so
        // "a.png?x=1" yields "png?x=1".
        val extension = if (dotIndex > 0) url.substring(dotIndex + 1) else ""
        if (extension.length > 0) {
            // An extension the map doesn't know gives an empty string, which is also the result
            // when no extension is found.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""

        }
        DebugLog.log("mimeType", type)
        return type
    }

    /**
     * Both key and defVal are string resource ids; the default string must hold an integer, or
     * parseInt throws NumberFormatException.
     */
    fun getIntPref(sharedPref: SharedPreferences, context: Context, key: Int, defVal: Int): Int {
        val pref = context.getString(key)
        val def = Integer.parseInt(context.getString(defVal))

        return sharedPref.getInt(pref, def)
    }

    private fun getBooleanPref(sharedPref: SharedPreferences, context: Context, key: Int, defVal: Int): Boolean {
        val pref = context.getString(key)
        // Boolean.valueOf yields true only for the text "true" in any letter case; every other
        // default string becomes false.
        val def = java.lang.Boolean.valueOf(context.getString(defVal))

        return sharedPref.getBoolean(pref, def)
    }

    private fun getStringPref(sharedPref: SharedPreferences, context: Context, key: Int, defVal: Int): String {
        val def = context.getString(defVal)

        // A null from getString is replaced by the resource default, so the result is never null.
        return sharedPref.getString(context.getString(key), def) ?: def
    }

    /**
     * Unlike getStringPref, the default is a literal and the result may be null.
     */
    private fun getStringPrefWithDefault(sharedPref: SharedPreferences, context: Context, key: Int, defVal: String): String? {
        return sharedPref.getString(context.getString(key), defVal)
    }

    fun getQbUser(context: Context): QBUser? {
        return try {
            val json = context.getStringPref("qb_user_info")
            if (!TextUtils.isEmpty(json)) {
                val user = Gson().fromJson(json, QBUser::class.java)
                // The id is taken from the separately stored qb_user_id, and the password is set
                // to the app_name string, not to anything in the stored JSON.
                user.id = getQbUserId(context)
                user.password = context.getString(R.string.app_name)
                user
            } else {
                null
            }

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    fun getQbUserId(context: Context): Int {
        // Returns 0 when no id has been stored.
        return context.getIntPref("qb_user_id", 0)
    }

    fun createFadeLayoutAnimation(context: Context): LayoutAnimationController {
        val fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in) as AlphaAnimation
        // The 0.3 delay is a fraction of the fade's duration, so each child starts its fade 30% of
        // a fade later than the one before it.
        return LayoutAnimationController(fadeInAnimation, 0.3f)
    }

    // The entry is '#'-separated; the field taken depends on whether the first one is the current user's id
    fun getUserPhoto(context: Context, photo: String): String {
        // With the current user id 12, "12#a.jpg#34#b.jpg" returns field 3, "b.jpg", while id 34
        // returns field 1, "a.jpg". The entry needs at least two fields, or four when the first is
        // the current user's id, or split throws IndexOutOfBoundsException.
        return if (photo.split("#")[0] != getQbUserId(context).toString()) photo.split("#")[1] else photo.split("#")[3]
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also for an empty
     * array; otherwise it stops at the first permission not granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    fun hideKeyboard(context: Context, v: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token, so v must be attached to a window for the keyboard to be
        // hidden.
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * An attachment is valid only when it is non-null and both its name and its type are
     * non-empty.
     */
    fun isAttachmentValid(attachment: QBAttachment?): Boolean {
        if (attachment == null) return false
        val name = attachment.name
        if (name == null || name.isEmpty()) return false
        val type = attachment.type
        return type.isNotEmpty()
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm == null)
                return false
            // Only the transport type of the active network is checked, so Wi-Fi, cellular or
            // Ethernet counts even if that network has no working internet connection.
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            if (cm == null)
                return false
            // On releases before API 23, only Wi-Fi and mobile network types count; any other
            // type, Ethernet included, reports no network.
            val activeNetwork = cm.activeNetworkInfo ?: return false
            return activeNetwork.type == ConnectivityManager.TYPE_WIFI ||
                    activeNetwork.type == ConnectivityManager.TYPE_MOBILE
        }
    }

    fun isPlusUser(context: Context): Boolean {
        // Defaults to false when the flag has never been stored, as isSubscribed does too.
        return context.getBooleanPref("is_plus", false)
    }

    fun isSubscribed(context: Context): Boolean {
        return context.getBooleanPref("is_subscribed", false)
    }

    fun hasUserId(context: Context): Boolean {
        // True when the stored user id is a non-empty string.
        return !TextUtils.isEmpty(getUserId(context))
    }

    /**
     * Sets only width and height; codec and hardware acceleration keep their earlier values.
     */
    private fun applyVgaVideo() {
        QBRTCMediaConfig.setVideoWidth(QBRTCMediaConfig.VideoQuality.VGA_VIDEO.width)
        QBRTCMediaConfig.setVideoHeight(QBRTCMediaConfig.VideoQuality.VGA_VIDEO.height)
    }

    /**
     * Calls with up to four participants get VGA and leave codec and acceleration unchanged. With
     * five or more, the QBGA size is used, hardware acceleration is turned off and the codec is
     * cleared to null.
     */
    private fun applyGroupVideoFormat(userIds: List<Int>) {
        if (userIds.size <= 4) {
            applyVgaVideo()
        } else {
            QBRTCMediaConfig.setVideoWidth(QBRTCMediaConfig.VideoQuality.QBGA_VIDEO.width)
            QBRTCMediaConfig.setVideoHeight(QBRTCMediaConfig.VideoQuality.QBGA_VIDEO.height)
            QBRTCMediaConfig.setVideoHWAcceleration(false)
            QBRTCMediaConfig.setVideoCodec(null)
        }
    }

    private fun applyAudioSettings(sharedPref: SharedPreferences, context: Context) {
        // Missing or unknown codec preferences fall back to the pref_audiocodec_def string
        // resource.
        val audioCodecDescription = getStringPref(sharedPref, context, R.string.pref_audiocodec_key, R.string.pref_audiocodec_def)

        // Only an exact match with the ISAC description selects ISAC; every other stored value,
        // including an empty one, selects OPUS.
        val audioCodec = if (QBRTCMediaConfig.AudioCodec.ISAC.description == audioCodecDescription)
            QBRTCMediaConfig.AudioCodec.ISAC
        else
            QBRTCMediaConfig.AudioCodec.OPUS

        DebugLog.log("setCommonSettings", "audioCodec =: " + audioCodec.description)
        QBRTCMediaConfig.setAudioCodec(audioCodec)
        DebugLog.log("setCommonSettings", "audioCodec = " + QBRTCMediaConfig.getAudioCodec())

        // The preference stores whether to disable the built-in echo canceller, so it is negated
        // before being applied; the audio processing preference below is inverted the same way.
        val setUseBuildInAEC = !getBooleanPref(sharedPref, context, R.string.pref_disable_built_in_aec_key, R.string.pref_disable_built_in_aec_default)
        QBRTCMediaConfig.setUseBuildInAEC(setUseBuildInAEC)
        DebugLog.log("setCommonSettings", "setUseBuildInAEC = " + QBRTCMediaConfig.isUseBuildInAEC())

        val isAudioProcessingEnabled = !getBooleanPref(sharedPref, context, R.string.pref_noaudioprocessing_key, R.string.pref_noaudioprocessing_default)
        QBRTCMediaConfig.setAudioProcessingEnabled(isAudioProcessingEnabled)
        DebugLog.log("setCommonSettings", "isAudioProcessingEnabled = " + QBRTCMediaConfig.isAudioProcessingEnabled())

        // The OpenSL ES flag is applied as stored, with no inversion.
        val isOpenSlesEnabled = getBooleanPref(sharedPref, context, R.string.pref_opensles_key, R.string.pref_opensles_default)
        QBRTCMediaConfig.setUseOpenSLES(isOpenSlesEnabled)
        DebugLog.log("setCommonSettings", "isUseOpenSLES = " + QBRTCMediaConfig.isUseOpenSLES())
    }

    private fun applyVideoSettings(sharedPref: SharedPreferences, context: Context) {
        val prefHardwareKey = context.getString(R.string.pref_hwcodec_key)
        val prefHardwareDefault = java.lang.Boolean.valueOf(context.getString(R.string.pref_hwcodec_default))
        QBRTCMediaConfig.setVideoHWAcceleration(sharedPref.getBoolean(prefHardwareKey, prefHardwareDefault))

        // The resolution index is stored as text; a missing entry gives 0, and any non-numeric
        // text makes parseInt throw.
        val resolutionItem = Integer.parseInt(sharedPref.getString(context.getString(R.string.pref_resolution_key), "0") ?: "0")

        DebugLog.log("setSettings", "resolutionItem =: $resolutionItem")

        // An index of -1 selects VGA; any other index is matched against VideoQuality ordinals.
        applyResolutionIndex(resolutionItem)

        DebugLog.log("setSettings", "resolution = " + QBRTCMediaConfig.getVideoHeight() + "x" + QBRTCMediaConfig.getVideoWidth())

        // The bitrate and frame rate defaults come from string resources that must hold integers.
        val videoStartBitrate = getIntPref(sharedPref, context, R.string.pref_startbitratevalue_key, R.string.pref_startbitratevalue_default)
        DebugLog.log("setSettings", "videoStartBitrate =: $videoStartBitrate")
        QBRTCMediaConfig.setVideoStartBitrate(videoStartBitrate)
        DebugLog.log("setSettings", "videoStartBitrate = " + QBRTCMediaConfig.getVideoStartBitrate())

        val videoCodecItem = Integer.parseInt(getStringPrefWithDefault(sharedPref, context, R.string.pref_videocodec_key, "0") ?: "0")

        // The stored index is compared with each codec's ordinal; if none matches, the codec set
        // before this call stays in effect.
        for (videoCodecEnum in QBRTCMediaConfig.VideoCodec.values()) {
            if (videoCodecEnum.ordinal == videoCodecItem) {
                DebugLog.log("setSettings", "videoCodecItem =: " + videoCodecEnum.description)
                QBRTCMediaConfig.setVideoCodec(videoCodecEnum)
                DebugLog.log("setSettings", "videoCodecItem = " + QBRTCMediaConfig.getVideoCodec())
                break
            }
        }

        val cameraFPS = getIntPref(sharedPref, context, R.string.pref_frame_rate_key, R.string.pref_frame_rate_default)
        DebugLog.log("setSettings", "cameraFps = $cameraFPS")
        QBRTCMediaConfig.setVideoFps(cameraFPS)
        DebugLog.log("setSettings", "cameraFps = " + QBRTCMediaConfig.getVideoFps())
    }

    private fun applyVideoResolution(indexResolution: Int) {
        // Ordinals are unique, so at most one entry matches; an index that matches none leaves the
        // earlier resolution in place.
        for (resolutionEnum in QBRTCMediaConfig.VideoQuality.values()) {
            if (resolutionEnum.ordinal == indexResolution) {
                DebugLog.log("setVideoFromLibrary", "resolution =: " + resolutionEnum.height + ":" + resolutionEnum.width)
                QBRTCMediaConfig.setVideoHeight(resolutionEnum.height)
                QBRTCMediaConfig.setVideoWidth(resolutionEnum.width)
            }
        }
    }

    fun configRtcTimers(context: Context) {
        // Reads from the framework's default SharedPreferences, not through the androidx class
        // used by savePreference.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // The answer and dialing intervals are converted to Long for their setters, while the
        // disconnect time stays an Int.
        val timeInterval = getIntPref(sharedPref, context, R.string.pref_answer_time_interval_key,
                R.string.pref_answer_time_interval_default_value).toLong()

        QBRTCConfig.setAnswerTimeInterval(timeInterval)

        DebugLog.log("configRTCTimers", "answerTimeInterval = $timeInterval")

        val disconnectTimeInterval = getIntPref(sharedPref, context,
                R.string.pref_disconnect_time_interval_key,
                R.string.pref_disconnect_time_interval_default_value)

        QBRTCConfig.setDisconnectTime(disconnectTimeInterval)

        DebugLog.log("configRTCTimers", "disconnectTimeInterval = $disconnectTimeInterval")

        val dialingTimeInterval = getIntPref(sharedPref, context,
                R.string.pref_dialing_time_interval_key,
                R.string.pref_dialing_time_interval_default_value).toLong()

        QBRTCConfig.setDialingTimeInterval(dialingTimeInterval)

        DebugLog.log("configRTCTimers", "dialingTimeInterval = $dialingTimeInterval")
    }

    private fun applyResolutionIndex(indexResolution: Int) {
        // -1 is the only value that leads to VGA here; every other value, even one that matches no
        // ordinal, goes to applyVideoResolution.
        if (indexResolution != -1) {
            applyVideoResolution(indexResolution)
        } else {
            applyVgaVideo()
        }
    }

    /**
     * users holds the other participants' ids. Audio settings are applied every time, before any
     * video settings.
     */
    fun configureCallSettings(users: List<Int>, sharedPref: SharedPreferences, context: Context) {

        applyAudioSettings(sharedPref, context)

        if (users.size == 1) {
            // Apply pref settings only in 1x1 call
            applyVideoSettings(sharedPref, context)
        } else {
            // An empty list also ends up here and, having at most four entries, gets VGA video.
            applyGroupVideoFormat(users)
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        // Empty text is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    fun isValidPassword(password: String): Boolean {
        //6 to 15 characters with at least one uppercase letter, one lowercase letter, one digit and one of !@#$&*
        val passwordPattern = Pattern.compile("^(?=.*[A-Z])(?=.*[!@#$&*])(?=.*[0-9])(?=.*[a-z]).{6,15}$")
        return passwordPattern.matcher(password).matches()
    }

    fun parseCommaSeparated(str: String): ArrayList<String> {
        // Whitespace is removed only where it touches a comma, and trailing empty entries are
        // dropped: " a , b,, c," gives [" a", "b", "", "c"], and an empty string gives an empty
        // list.
        return ArrayList(Arrays.asList(*str.split("\\s*,\\s*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
    }

    /**
     * Removes the listed session, location, screen-state, subscription and intro keys; any key not
     * named here stays stored.
     */
    fun clearUserPrefs(context: Context) {
        context.removePref("userId")
        context.removePref("sessionId")
        context.removePref("login_info")
        context.removePref("qb_user_info")
        context.removePref("qb_user_id")
        context.removePref("lat")
        context.removePref("longi")
        context.removePref("is_push_notification_enabled")
        context.removePref("is_main_screen_opened")
        context.removePref("is_chat_screen_opened")
        context.removePref("is_chat_screen_opened2")
        context.removePref("is_plus")
        context.removePref("is_subscribed")
        context.removePref("is_right_swipe_intro_completed")
        context.removePref("is_left_swipe_intro_completed")
        context.removePref("is_right_swipe_intro_completed_button")
        context.removePref("is_left_swipe_intro_completed_button")
        context.removePref("is_rewind_intro_completed")
        context.removePref("verification_code")
    }

}
