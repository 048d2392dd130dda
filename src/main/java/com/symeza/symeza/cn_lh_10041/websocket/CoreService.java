/*
 * Keeps one socket.io connection to the server for the logged-in user, sends a login packet once
 * connected, and turns server pushes into status-bar notifications, sounds, vibration, in-app
 * broadcasts and activity launches. connectSocket opens the socket while holding a partial wake
 * lock. onConnect sends the login packet, and the loginCallBack reply sets isLogined or schedules
 * a resend. Every other event goes through serverPushMessageToMe to showNotification or
 * progressNewDispatchEvent. The connection flags and socket are public static, so they can be read
 * without binding. One Notification object is reused for every notification id, and MediaPlayers
 * are created on first use and released in onDestroy.
 */
package com.symeza.symeza.cn_lh_10041.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_lh_10041.SymeZa;
import com.symeza.symeza.cn_lh_10041.SymeZaUtil;
import com.symeza.symeza.cn_lh_10041.R;
import com.symeza.symeza.cn_lh_10041.StringUtil;
import com.symeza.symeza.cn_lh_10041.base.EmptyService;
import com.symeza.symeza.cn_lh_10041.main.Content;
import com.symeza.symeza.cn_lh_10041.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_lh_10041.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_lh_10041.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_lh_10041.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IOCallback makes this service the receiver of the socket's connect, disconnect,
 * error and event callbacks, because connectSocket passes this to SocketIO.connect. The two
 * MediaPlayer listener interfaces are implemented with empty bodies.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IOCallback {
    private static final String TAG = CoreService.class.getSimpleName();
    /**
     * Holds the current socket, or null when no socket exists. connectSocket replaces it on each
     * attempt, and onError and onDisconnect set it back to null.
     */
    public static SocketIO socketStatic = null;// Socket to server
    /** is start init info to server */
    public static boolean isLogining = false;
    /** has logined to server, can send and receive message */
    public static boolean isLogined = false;

    /**
     * Broadcast action that makes ReconnectSocketListener call connectSocket. The receiver is
     * registered in onCreate with a permission, so only senders holding that permission reach it.
     */
    public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_lh_10041.reconnectsocket";
    /**
     * Delay in milliseconds (2000) before the login packet is resent after the server asks for a
     * retry in loginCallBack.
     */
    private static final int RECONNECT_TIMEOUT = 2 * 1000;
    /**
     * Window in milliseconds (7000) after a connect attempt starts. An error or disconnect inside
     * it can switch the server URL. For example, a failure 3000 ms after connecting switches, and
     * one after 9000 ms does not.
     */
    private static final double CONNECT_DISCONNECT_GAP_TIME = 7*1000;
    /**
     * Set true by changeSocketUrl after it first runs for an attempt, so an error followed by a
     * disconnect for the same attempt switches the URL at most once. Reset by connectSocket and
     * onConnect.
     */
    private boolean mSocketIsDisConnected;
    /** 是否是可用的socketurl */
    private boolean mCanConnect;
    /**
     * Millisecond timestamp taken when a connect attempt starts and again in onConnect.
     * changeSocketUrl subtracts it from the current time.
     */
    private long mConnectTime;
    /**
     * Formats the current time as month-day and hours:minutes:seconds. The result is used as the
     * second text line of every notification this service posts.
     */
    private static SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * True from onCreate or onStartCommand until onDestroy. It is public static, so its state can
     * be checked without binding.
     */
    public static boolean CoreServiceIsAlive = false;
    /**
     * Obtained in onCreate. Every path that posts a notification cancels and then notifies a fixed
     * integer id through it.
     */
    public NotificationManager notificationManager; // 用于更新Notification
    @SuppressWarnings("deprecation")
    public Notification notification; // Notification
    private static final int ID_NOTIFICATION = 1;
    /**
     * Static timestamps such as this one outlive a single service instance as long as the process
     * lives. playSound compares the current time with this one against SOUND_PLAY_GAP.
     */
    private static long last_sound_play_time = 0;
    /**
     * 30 000 ms. playSound uses it against last_sound_play_time, and alertLocationUpdateError uses
     * it against StaticUtil.lastTimeForUpdateLocationError.
     */
    private static final long SOUND_PLAY_GAP = 30 * 1000;
    /**
     * Shared by the NEW_REAL_TIME_TAXI, NEW_REAL_TIME_DRIVER and NEW_REAL_TIME_RIDER branches. A
     * refresh broadcast from any one of them blocks all three for GET_ARROUND_PERSON_GAP.
     */
    private static long last_get_arround_person_time = 0;
    private static final long GET_ARROUND_PERSON_GAP = 30 * 1000;
    /**
     * Shared by NEW_RESERVE, RESERVE_TASK_CREATED and RESERVE_TASK_CANCELED. Only one of their
     * refresh broadcasts goes out per GET_ORDER_TAXI_GAP.
     */
    private static long last_get_order_taxi_time = 0;
    private static final long GET_ORDER_TAXI_GAP = 30 * 1000;
    
    /**
     * showNotification and progressDeliveryTaskAcceptedEvent switch on these three values. A
     * CONTENT_STATUS from progressStatus() that matches none of them leaves the notification's
     * content intent null.
     */
    public static final int STATUS_ON_PROGRESS = 0;//在处理
    public static final int STATUS_BACKGROUND = 1;//后台
    public static final int STATUS_FRONT = 2;//前台
    
    /**
     * 注册广播。
     */
    private ReconnectSocketListener mReconnectListener;

    /**
     * Calls connectSocket for the reconnect action and ignores other actions and null intents.
     * connectSocket itself does nothing while a connect or login is in progress.
     */
    private class ReconnectSocketListener extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "receieve reconnect socket broadcast");
            }
            if (intent != null) {
                final String action = intent.getAction();
                if (CoreService.RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
                    // do start connect socket
                    connectSocket();
                }
            }
        }
    }

    /**
     * Called from onCreate. It connects only when there is no socket or the user has not finished
     * logging in, so an already logged-in connection is left alone.
     */
    public void startService() {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService startService");
        }
        if (socketStatic == null || !isLogined) {
            connectSocket();
        }
    }

    /**
     * Starts a new connection attempt: it drops any old socket, builds a new one for
     * SymeZaUtil.socketUrl and connects with this service as the callback. The outcome arrives
     * later through onConnect, onError or onDisconnect.
     */
    public void connectSocket() {
        // Without a user key there is nothing to log in with, so it returns before touching any
        // flag or the wake lock.
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
            return;
        }

        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "connectSocket");
        }
        // isLogining acts as the busy flag. Repeated calls are ignored until onError,
        // onDisconnect, a failing catch below, or a non-retry loginCallBack reply sets it false
        // again.
        if (!isLogining) {
            // The previous lock is released first so that only one partial wake lock is held. The
            // new one keeps the CPU running while the connection is made and is released in
            // onError, onDisconnect or onDestroy.
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();

            // Set before the socket is created, so a second call that arrives while the socket is
            // being set up is ignored.
            isLogining = true;
            try {
                // The old socket is disconnected and dropped before the replacement is made, so
                // there is never more than one live socket referenced here.
                if (socketStatic != null) {
                    socketStatic.disconnect();
                    socketStatic = null;
                }
                socketStatic = new SocketIO(SymeZaUtil.socketUrl);
            } catch (final Exception e) {
                // If the constructor throws, socketStatic is left null (it was null or was just
                // cleared), so the connect block below is skipped and a later call may try again.
                isLogining = false;
                Log.e(TAG, "create socket error : " + e.getMessage());
            }
            if (socketStatic != null) {
                try {
                    // The start time and both URL-switch flags are reset before connect, so
                    // changeSocketUrl measures the 7 s window from this attempt and not from an
                    // earlier one.
                    mConnectTime = new Date().getTime();
                    mSocketIsDisConnected = false;
                    mCanConnect = false;
                    socketStatic.connect(this);
                } catch (final Exception e) {
                    isLogining = false;
                    Log.e(TAG, "socket connect error : " + e.getMessage() + ", socket : " + socketStatic);
                }
            }
        }
    }

    /**
     * Plain JSON messages are only logged. The server's events reach this class through on().
     */
    public void onMessage(final JSONObject json, final IOAcknowledge ack) {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + json.toString());
        }
    }

    /**
     * Plain string messages are only logged, like the JSON overload above.
     */
    public void onMessage(final String data, final IOAcknowledge ack) {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + data);
        }
    }

    /**
     * Clears every connection flag and the socket, releases the connect wake lock, then lets
     * changeSocketUrl decide whether to try another server address.
     */
    public void onError(final SocketIOException socketIOException) {
        Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
        isLogined = false;
        socketStatic = null;
        isLogining = false;
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        changeSocketUrl();
    }

    /**
     * Performs the same reset as onError. Afterwards a new connection comes only from
     * changeSocketUrl, startService or the reconnect broadcast.
     */
    public void onDisconnect() {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "Socket disconnect!!!");
        }
        isLogining = false;
        isLogined = false;
        socketStatic = null;
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        // socket意外掉线,很短时间内切换服务器地址
        changeSocketUrl();
    }

    /**
     * Acts only when this attempt has not already been handled and onConnect never ran
     * (mCanConnect false), so a connection that did succeed never causes a URL change. It then
     * requires the failure to fall within 7 s of mConnectTime.
     */
    private void changeSocketUrl() {
        if (!mSocketIsDisConnected && !mCanConnect) {
            mSocketIsDisConnected = true;
            // For example, with mConnectTime at 0 and a failure at 4000 ms, 4000 < 7000 and
            // SymeZaUtil.couldChangeSocketUrl() is consulted. If that returns true, the URL is
            // rotated and connectSocket runs at once. Otherwise no reconnect starts here.
            if (new Date().getTime() - mConnectTime < CONNECT_DISCONNECT_GAP_TIME) {
                if (SymeZaUtil.couldChangeSocketUrl()) {
                    SymeZaUtil.changeSocketUrl();
                    connectSocket();
                }
            }
        }
    }

    /**
     * Marks the current URL as usable (mCanConnect), so later disconnects on this attempt no
     * longer switch URLs. isLogining stays true until the login reply arrives, and the login
     * packet goes out immediately.
     */
    public void onConnect() {
        isLogining = true;
        mSocketIsDisConnected = false;
        mCanConnect = true;
        mConnectTime = new Date().getTime();
        sendLoginPackage();
    }

    /**
     * Only the first argument of an event is used, and events without arguments are dropped. Any
     * exception from handling, such as a non-string payload or bad JSON, is caught and logged here
     * so it does not escape into the socket library.
     */
    public void on(final String event, final IOAcknowledge ack, final Object... args) {
        if (SymeZaUtil.isDebug && args != null && args.length > 0) {
            Log.e(TAG, "on:" + args[0].toString());
        }
        if (args != null && args.length > 0) {
            try {
                serverPushMessageToMe(event, args[0]);
            } catch (final Exception e) {
                Log.e(TAG, "string to json error : " + e.getMessage());
            }
        }
    }

    /**
     * Emits only on a connected socket. Otherwise the message is dropped silently, with no
     * queueing or retry.
     */
    public void sendMessage(final String event, final JSONObject json) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(event, json);
        }
    }

    /**
     * Static twin of sendMessage, usable without a bound instance. It has the same
     * drop-when-disconnected rule.
     */
    public static void sendMessageStatic(final String event, final JSONObject json) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(event, json);
        }
    }

    /**
     * 发送登陆包
     */
    public void sendLoginPackage() {
        // Requires a user key, like connectSocket. It sets isLogining true and isLogined false
        // until loginCallBack answers. The payload is {"key": user key, "signType": user type as a
        // decimal string}. accumulate on a new object acts like put, because each key is added
        // once.
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
            return;
        }

        isLogining = true;
        isLogined = false;
        JSONObject loginJson = new JSONObject();
        try {
            loginJson.accumulate("key", SymeZaUtil.userModel.getKey());
            loginJson.accumulate("signType", String.valueOf(SymeZaUtil.userModel.getUserType()));
            socketStatic.emit("login", loginJson);
        } catch (final JSONException e) {
            Log.e(TAG, "socket connect error : " + e.getMessage());
            // A JSON build failure closes the socket instead of leaving it connected but not
            // logged in.
            socketStatic.disconnect();
        }
    }

    /**
     * Dispatches on the event name. loginCallBack handles login replies, UUL_CB handles
     * location-update replies, and every other event is treated as a JSON array of pushed
     * messages.
     */
    private void serverPushMessageToMe(final String event, final Object object) {
        if ("loginCallBack".equals(event)) {
            // The payload must be a String. Anything else throws ClassCastException, which on()
            // catches and logs.
            final String loginResult = (String) object;
            // indexOf(...) > 0 matches only when the marker text appears after the first
            // character. A reply that starts with it fails this test and falls through to the JSON
            // parsing below.
            if (!StringUtil.isEmpty(loginResult) && loginResult.indexOf("global.socket.exception") > 0) {
                // 2s后重发登陆包
                try {
                    // The sleep blocks whichever thread delivered this event for 2 s before the
                    // login packet is resent.
                    Thread.sleep(RECONNECT_TIMEOUT);
                    sendLoginPackage();
                } catch (final Exception e) {
                    Log.e(TAG, "get login result json error : " + e.getMessage());
                }
            } else {
                // Any reply not caught by the retry test above ends the in-progress state before
                // parsing. isLogined stays false unless the result is global.success.
                isLogining = false;
                try {
                    final JSONObject json = new JSONObject(loginResult);
                    // When both keys are present, "message" wins over "msg". With neither key the
                    // result stays empty.
                    if (json.has("msg") || json.has("message")) {
                        try {
                            String result = "";
                            if (json.has("message")) {
                                result = json.getString("message");
                            } else if (json.has("msg")) {
                                result = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, result);
                            }
                            // The result decides the outcome. global.success sets isLogined. "0"
                            // or global.socket.exception waits 2 s and resends the login packet,
                            // which sets isLogining true again. unlogon or key.invalid drops the
                            // stored key. Any other value leaves the user not logged in with no
                            // retry.
                            if ("global.success".equals(result)) {
                                if (SymeZaUtil.isDebug) {
                                    Log.e(TAG, "socket login success!!!");
                                }
                                isLogined = true;
                            } else if ("0".equals(result)) {
                                // 2s后重发登陆包
                                Thread.sleep(RECONNECT_TIMEOUT);
                                sendLoginPackage();
                            } else if ("global.socket.exception".equals(result)) {
                                // 2s后重发登陆包
                                Thread.sleep(RECONNECT_TIMEOUT);
                                sendLoginPackage();
                            } else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
                                // The key is emptied on the model object before the static
                                // reference is cleared, so any other reference still pointing at
                                // that same object also sees an empty key.
                                SymeZaUtil.userModel.setKey("");
                                SymeZaUtil.userModel = null;

                                final Intent intent = new Intent();
                                intent.setAction("com.symeza.symeza.cn_lh_10041.socket_logout");
                                // FLAG_ACTIVITY_NEW_TASK is added only when the SDK level is above
                                // ECLAIR_MR1. The same guard is repeated for every broadcast in
                                // this class.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                // The second argument is a receiver permission, so only receivers
                                // holding it get the logout broadcast. Every broadcast in this
                                // class uses the same permission string.
                                CoreService.this.sendBroadcast(intent, "com.symeza.symeza.cn_lh_10041.socketevent");
                            }
                        } catch (final Exception e) {
                            Log.e(TAG, "get login result json error : " + e.getMessage());
                        }
                    } else if (json.has("messageType")) {
                        try {
                            String result = "";
                            if (json.has("message")) {
                                result = json.getString("message");
                            } else if (json.has("msg")) {
                                result = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, result);
                            }
                            if ("mobileapp.user.unlogon".equals(result)) {
                                isLogined = false;
                                socketStatic.disconnect();
                                SymeZaUtil.userModel.setKey("");
                            }
                        } catch (final Exception e) {
                            Log.e(TAG, "get login result json error : " + e.getMessage());
                        }
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "string to json erro : " + e.getMessage());
                }
            }
        } else if ("UUL_CB".equals(event)) {
            // 更新位置回调
            try {
                // The reply string must parse as a JSON object. Otherwise the exception is logged
                // and updateLocationPush is not called.
                final JSONObject json = new JSONObject((String) object);
                updateLocationPush(json);
            } catch (final Exception e) {
                Log.e(TAG, "string to json erro : " + e.getMessage());
            }
        } else if ("UUL_CB".equals(event)) {
            try {
                final JSONObject json = new JSONObject((String) object);
                updateLocationPush(json);
            } catch (final Exception e) {
                Log.e(TAG, "string to json erro : " + e.getMessage());
            }
        } else {
            try {
                // The payload must be a JSON array string. A parse failure is logged and nothing
                // is shown or vibrated.
                final JSONArray array = new JSONArray((String) object);
                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "serverPushMessageToMe : " + array.toString());
                }
                if (array != null && array.length() > 0) {
                    // 从最后一条消息开始处理
                    int i = array.length() - 1;

                    // Vibration happens once per non-empty array, before any item is looked at and
                    // whatever the item types are. The pattern starts with a 100 ms pause, then
                    // 1000 ms on, 200 off, 1000 on, 300 off and 1000 on, which is 3600 ms in all.
                    final Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    long pattern[] = { 100, 1000, 200, 1000, 300, 1000 };// 停止与震动交替
                    vibrator.vibrate(pattern, -1);// 不重复振动
                    for (; i >= 0; i--) {
                        // An element that is not a JSON object throws here. The outer catch then
                        // ends the loop, and the remaining lower-index elements are skipped.
                        final JSONObject json = (JSONObject) array.get(i);
                        // Items with both type and msg become notifications. Items with only a
                        // type are acted on only for NEW_DELIVERY_TASK. All other items are
                        // ignored.
                        if (json.has("type") && json.has("msg")) {
                            showNotification(json.getString("type"), json.getString("msg"), json);
                        } else if (json.has("type")) {
                            if ("NEW_DELIVERY_TASK".equals(json.getString("type"))) {
                                progressNewDispatchEvent(json);
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                Log.e(TAG, "string to json array : " + e.getMessage());
            }
        }
    }

    /**
     * Reads the result with "message" taking priority over "msg". "1" counts as success. unlogon
     * or key.invalid empties the key and broadcasts logout. Any other result, or a reply with
     * neither key, plays the location-failed alert.
     */
    private void updateLocationPush(final JSONObject json) {
        if (json.has("msg") || json.has("message")) {
            try {
                String result = "";
                if (json.has("message")) {
                    result = json.getString("message");
                } else if (json.has("msg")) {
                    result = json.getString("msg");
                }
                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "updateLocationPush result : " + result);
                }
                if ("1".equals(result)) {
                    updateLocationSuccess();
                } else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
                    // Unlike the login path, userModel itself is kept here and only its key is
                    // emptied.
                    SymeZaUtil.userModel.setKey("");

                    final Intent intent = new Intent();
                    intent.setAction("com.symeza.symeza.cn_lh_10041.socket_logout");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    CoreService.this.sendBroadcast(intent, "com.symeza.symeza.cn_lh_10041.socketevent");
                } else {
                    alertLocationUpdateError();
                }
            } catch (final Exception e) {
                Log.e(TAG, "update location error : " + e.getMessage());
            }
        } else {
            alertLocationUpdateError();
        }
    }

    /**
     * Copies the current coordinates into the old-coordinate fields and stamps the shared error
     * timestamp. Because alertLocationUpdateError measures its 30 s gap from that stamp, a failure
     * within 30 s of a success plays no sound.
     */
    private void updateLocationSuccess() {
        SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
        SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());
        StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();

        updateLastTimeNotify();
    }

    private void updateLastTimeNotify() {
    }

    /**
     * Plays the location-failed sound at most once per SOUND_PLAY_GAP, counted from the last alert
     * or the last successful update.
     */
    private void alertLocationUpdateError() {
        if (locationUpdateFailedSound == null) {
            // Created once and reused. If create fails and returns null, the alert is skipped, and
            // creation is tried again on the next failure.
            locationUpdateFailedSound = MediaPlayer.create(this, R.raw.location_update_failed);
        }
        if (locationUpdateFailedSound != null) {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // In silent ringer mode nothing plays and the timestamp is not updated, so the next
            // failure outside silent mode can sound at once.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                if (SymeZaUtil.isDebug) {
                    Log.e(TAG, "not play location update failed sound, is RINGER_MODE_SILENT");
                }
            } else if (new Date().getTime() - StaticUtil.lastTimeForUpdateLocationError >= SOUND_PLAY_GAP) {
                try {
                    // Sets the device's music stream volume to 80 % of its maximum, truncated. A
                    // maximum of 15 gives 12 and a maximum of 7 gives 5 (5.6 truncated). The
                    // change stays on the device after the sound ends.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
                    locationUpdateFailedSound.start();
                    StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
                    // Counts how many times an alert sound played. progressNewDispatchEvent also
                    // increments this counter.
                    StaticUtil.update_location_error_sound_played_count++;
                    if (SymeZaUtil.isDebug) {
                        Log.e(TAG, "play location update failed sound");
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "play location update failed sound erro : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Wakes the screen, fills the shared notification, plays the per-type sound, works out a
     * status with progressStatus, then branches on type. Each branch cancels and re-posts a fixed
     * id: 100 NEW_RESERVE, 101 RESERVE_TASK_CANCELED, 103 NEW_RIDE_CALL, 104 rider, 105 driver,
     * 106 taxi, 107 RESERVE_TASK_CREATED, 108 task lifecycle, 109 NEW_EVENT and 110 system.
     * Task-lifecycle types are handed to the progress* helpers.
     */
    private void showNotification(final String type, final String msg, final JSONObject json) {

        try {
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired. The lock is
            // released right after the keyguard is disabled, and the keyguard is not re-enabled in
            // this method.
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire();

            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
            keyguardLock.disableKeyguard();
            wakeLock.release();
        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // The formatted time becomes the notification's content text, and msg becomes its title
        // and ticker.
        final String time = dateformat.format(new Date());
        // 补充剩余的通知参数
        notification.tickerText = msg;// 提示文字
        // defaults is 0, so the system adds no default sound, vibration or lights. Sound comes
        // only from playSound and the helper methods.
        notification.defaults = 0;
        notification.when = new Date().getTime();

        // Runs for every type. playSound decides by itself whether and what to play.
        playSound(type);

        // progressStatus() returns a CONTENT_STATUS value taken from another class. The switches
        // below compare it with the three STATUS_* constants.
        final int progressStatus = progressStatus(type);
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "progressStatus : " + progressStatus);
        }
        // System messages ignore the status and build their own notification in
        // processSystemMessage.
        if ("SYSTEM_NOTIFY".equals(type)) {
            processSystemMessage(json);
        } else if ("NEW_REAL_TIME_TAXI".equals(type)) {
            PendingIntent contentIntent = null;
            // ON_PROGRESS opens SymeZa. BACKGROUND opens Content with FLAG_NO_CREATE, which
            // returns null when no matching PendingIntent already exists, leaving the notification
            // without a tap action. FRONT points at EmptyService and may also send a refresh
            // broadcast.
            switch (progressStatus) {
            case CoreService.STATUS_ON_PROGRESS:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
                break;
            case CoreService.STATUS_BACKGROUND:
                final Intent intent = new Intent(CoreService.this, Content.class);
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_NO_CREATE);
                break;
            case CoreService.STATUS_FRONT:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
                // Throttle example: a taxi refresh at t=0 sets the shared stamp, then a driver
                // event at t=10 s gives 10000 > 30000, which is false, so no broadcast is sent.
                // The first broadcast of the three types after t=30 s goes through.
                if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                    final Intent intent_update_arround = new Intent("com.symeza.symeza.cn_lh_10041.newrealtimetaxi");
                    intent_update_arround.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreService.this.sendBroadcast(intent_update_arround, "com.symeza.symeza.cn_lh_10041.socketevent");
                    last_get_arround_person_time = new Date().getTime();
                }
                break;
            }

            // Cancelling first and then notifying under the same id replaces any earlier
            // notification of this type, and the new tap action comes with it.
            notificationManager.cancel(106);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(106, notification);
        } else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
            PendingIntent contentIntent = null;
            switch (progressStatus) {
            case CoreService.STATUS_ON_PROGRESS:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
                break;
            case CoreService.STATUS_BACKGROUND:
                final Intent intent = new Intent(CoreService.this, Content.class);
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_NO_CREATE);
                break;
            case CoreService.STATUS_FRONT:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
                if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                    final Intent intent_update_arround = new Intent("com.symeza.symeza.cn_lh_10041.newrealtimedriver");
                    intent_update_arround.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreService.this.sendBroadcast(intent_update_arround, "com.symeza.symeza.cn_lh_10041.socketevent");
                    last_get_arround_person_time = new Date().getTime();
                }
                break;
            }
            // Same pattern as the taxi branch, with id 105 and the driver refresh action, and
            // throttled by the same shared timestamp.
            notificationManager.cancel(105);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(105, notification);
        } else if ("NEW_REAL_TIME_RIDER".equals(type)) {
            PendingIntent contentIntent = null;
            switch (progressStatus) {
            case CoreService.STATUS_ON_PROGRESS:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
                break;
            case CoreService.STATUS_BACKGROUND:
                final Intent intent = new Intent(CoreService.this, Content.class);
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_NO_CREATE);
                break;
            case CoreService.STATUS_FRONT:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
                if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                    final Intent intent_update_arround = new Intent("com.symeza.symeza.cn_lh_10041.newrealtimerider");
                    intent_update_arround.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreService.this.sendBroadcast(intent_update_arround, "com.symeza.symeza.cn_lh_10041.socketevent");
                    last_get_arround_person_time = new Date().getTime();
                }
                break;
            }
            // Same pattern again, with id 104 and the rider refresh action.
            notificationManager.cancel(104);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(104, notification);
        } else if ("NEW_RIDE_CALL".equals(type)) {
            PendingIntent contentIntent = null;
            switch (progressStatus) {
            case CoreService.STATUS_ON_PROGRESS:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
                break;
            case CoreService.STATUS_BACKGROUND:
                // Unlike the real-time branches, BACKGROUND here uses FLAG_UPDATE_CURRENT, which
                // always yields a PendingIntent. The FRONT case below broadcasts on every call
                // without a throttle.
                final Intent intent = new Intent(getApplicationContext(), Content.class);
                intent.setAction(Intent.ACTION_MAIN);
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case CoreService.STATUS_FRONT:
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
                final Intent intent_update_orderTaxi = new Intent("com.symeza.symeza.cn_lh_10041.newridecall");
                intent_update_orderTaxi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CoreService.this.sendBroadcast(intent_update_orderTaxi, "com.symeza.symeza.cn_lh_10041.socketevent");
                break;
            }

            notificationManager.cancel(103);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(103, notification);
        } else if ("NEW_RESERVE".equals(type)) {
            // The tap action always points at EmptyService. The refresh broadcast is limited to
            // once per 30 s through the timestamp shared with the other reserve types.
            final PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this,
                    EmptyService.class), 0);
            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                // 发送广播更新界面
                final Intent intent_update_orderTaxi = new Intent("com.symeza.symeza.cn_lh_10041.ridercreateorder");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent_update_orderTaxi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                CoreService.this.sendBroadcast(intent_update_orderTaxi, "com.symeza.symeza.cn_lh_10041.socketevent");
                last_get_order_taxi_time = new Date().getTime();
            }

            notificationManager.cancel(100);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(100, notification);
        } else if ("RESERVE_TASK_CREATED".equals(type)) {
            // FLAG_NO_CREATE can return null here, in which case the notification has no tap
            // action.
            final PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this,
                    EmptyService.class), PendingIntent.FLAG_NO_CREATE);

            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                // 发送广播更新界面
                final Intent intent_update_orderTaxi = new Intent("com.symeza.symeza.cn_lh_10041.drivergradorder");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent_update_orderTaxi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                CoreService.this.sendBroadcast(intent_update_orderTaxi, "com.symeza.symeza.cn_lh_10041.socketevent");
                last_get_order_taxi_time = new Date().getTime();
            }

            notificationManager.cancel(107);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(107, notification);
        }

        else if ("RESERVE_TASK_CANCELED".equals(type)) {
            // User type 2 gets the ridercancelorder refresh and every other type gets
            // drivercancelorder. Both count against the same 30 s reserve timestamp.
            PendingIntent contentIntent = null;
            // 刷新界面
            if (2 == SymeZaUtil.userModel.getUserType()) {
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class),
                        0);
                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                    // 发送广播更新界面
                    final Intent intent_update_orderTaxi = new Intent("com.symeza.symeza.cn_lh_10041.ridercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        intent_update_orderTaxi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    CoreService.this.sendBroadcast(intent_update_orderTaxi, "com.symeza.symeza.cn_lh_10041.socketevent");
                    last_get_order_taxi_time = new Date().getTime();
                }
            } else {
                contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class),
                        0);
                // 发送广播更新界面
                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                    final Intent intent_update_recevied_driver = new Intent("com.symeza.symeza.cn_lh_10041.drivercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        intent_update_recevied_driver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    CoreService.this.sendBroadcast(intent_update_recevied_driver, "com.symeza.symeza.cn_lh_10041.socketevent");
                    last_get_order_taxi_time = new Date().getTime();
                }
            }
            notificationManager.cancel(101);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(101, notification);
        } else if ("DELIVERY_TASK_ACCEPTED".equals(type)) {
            // 司机同意打车
            progressDeliveryTaskAcceptedEvent(progressStatus, msg, time);
        } else if ("DELIVERY_TASK_ROBBED".equals(type)) {
            // 我抢单的任务又被人抢走了
            progressTaskGrabedByOtherEvent(progressStatus, msg, time, json);
        } else if ("TASK_CANCELED".equals(type)) {
            // 取消叫车
            progressTaskCanceledEvent(progressStatus, msg, time);
        } else if ("TASK_FINISHED".equals(type)) {
            // 任务已完成
            progressTaskFinishedEvent(progressStatus, msg, time, json);
        } else if ("TASK_ARRIVED_START_POINT".equals(type)) {
            // 司机已到达约定地点
            progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg, time, json);
        } else if ("TASK_STARTED".equals(type)) {
            // 司机点了乘客已上车
            progressTaskRiderOnCar(progressStatus, msg, time, json);
        } else if ("TASK_RESUME_WAITING_RIDER".equals(type)) {
            // 司机有错误逻辑,点错乘客已上车然后恢复用户为等待乘客上车
            progressTaskDriverWrongPressRiderOnCar(progressStatus, msg, time, json);
        } else if ("NEW_EVENT".equals(type)) {
            progressNewEvent(progressStatus, msg, time, json);
        }

    }

    private void processSystemMessage(final JSONObject json) {
        // Needs a non-empty "msg". It re-reads msg from json and posts it under id 110, with a tap
        // action for EmptyService using ACTION_MAIN and FLAG_UPDATE_CURRENT.
        if (json == null || !json.has("msg")) {
            return;
        }
        try {
            final String msg = json.getString("msg");
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            final Intent intent = new Intent(getApplicationContext(), EmptyService.class);
            intent.setAction(Intent.ACTION_MAIN);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final String time = dateformat.format(new Date());

            notificationManager.cancel(110);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(110, notification);
        } catch (final Exception e) {
            Log.e(TAG, "get system notification message error : " + e.getMessage());
        }
    }

    /**
     * 司机有错误逻辑,恢复用户为等待用户上车
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param json
     */
    private void progressTaskDriverWrongPressRiderOnCar(final int progressStatus, final String msg, final String time, final JSONObject json) {
        // Sets the stored V2 task status back to "0", broadcasts v2_task_resume, and posts id 108
        // with a tap action that opens RealTimeRiderWaittingDriverMapActivity. Id 108 is shared by
        // every task-lifecycle event, so each one replaces the one before.
        if (json == null) {
            return;
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            SymeZaUtil.userModel.setV2TaskStatus("0");

            final Intent intent_task_resume = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_resume");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                intent_task_resume.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            CoreService.this.sendBroadcast(intent_task_resume, "com.symeza.symeza.cn_lh_10041.socketevent");

            notificationManager.cancel(108);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(108, notification);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 司机点了乘客已上车
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param json
     */
    private void progressTaskRiderOnCar(final int progressStatus, final String msg, final String time, final JSONObject json) {
        // Same shape as the resume handler, but it stores status "1" and broadcasts v2_task_start.
        if (json == null) {
            return;
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            SymeZaUtil.userModel.setV2TaskStatus("1");

            final Intent intent_task_start = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_start");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                intent_task_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            CoreService.this.sendBroadcast(intent_task_start, "com.symeza.symeza.cn_lh_10041.socketevent");

            notificationManager.cancel(108);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(108, notification);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 司机已到达约定地点
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param json
     */
    private void progressTaskDriverAtRiderFromPlaceEvent(final int progressStatus, final String msg, final String time, final JSONObject json) {
        // Leaves the stored task status unchanged. It only broadcasts v2_task_arrived_start_point
        // and posts id 108 for the waiting-driver map.
        if (json == null) {
            return;
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Intent intent_task_arrived_start_point = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_arrived_start_point");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                intent_task_arrived_start_point.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            CoreService.this.sendBroadcast(intent_task_arrived_start_point, "com.symeza.symeza.cn_lh_10041.socketevent");

            notificationManager.cancel(108);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(108, notification);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Posts no notification. getString throws when associateID is missing, which is logged. A
     * present but empty id sends nothing. Otherwise the id goes out as extra "requirementID" on
     * the newdispatchgrabedbyother broadcast.
     */
    private void progressTaskGrabedByOtherEvent(final int progressStatus, final String msg, final String time, final JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            final String requirementID = json.getString("associateID");
            if (!StringUtil.isEmpty(requirementID)) {
                final Intent intent = new Intent("com.symeza.symeza.cn_lh_10041.newdispatchgrabedbyother");
                intent.putExtra("requirementID", requirementID);
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                CoreService.this.sendBroadcast(intent, "com.symeza.symeza.cn_lh_10041.socketevent");
            }
        } catch (final Exception e) {
            Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
        }
    }

    /**
     * When associateID is present and non-empty, it is stored as the V2 task id with type "1" and
     * status "5". If reading it fails, the error is logged, and the broadcast and the id-108
     * notification, which opens RealTimeRiderRateForDriverActivity, still go out.
     */
    private void progressTaskFinishedEvent(final int progressStatus, final String msg, final String time, final JSONObject json) {
        try {
            if (json.has("associateID")) {
                final String taskId = json.getString("associateID");
                if (!StringUtil.isEmpty(taskId)) {
                    SymeZaUtil.userModel.setV2TaskID(taskId);
                    SymeZaUtil.userModel.setV2TaskType("1");
                    SymeZaUtil.userModel.setV2TaskStatus("5");
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
        final Intent intent = new Intent(getApplicationContext(), RealTimeRiderRateForDriverActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent intent_task_finished = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_finished");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent_task_finished.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CoreService.this.sendBroadcast(intent_task_finished, "com.symeza.symeza.cn_lh_10041.socketevent");

        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, contentIntent);
        notificationManager.notify(108, notification);
    }

    private void progressTaskCanceledEvent(final int progressStatus, final String msg, final String time) {
        // This cancel sound plays without the ringer-mode check and the 30 s throttle used in
        // playSound. Stored V2 state is cleared before the v2_task_canceled broadcast.
        if (mTaskCanceledSound == null) {
            mTaskCanceledSound = MediaPlayer.create(this, R.raw.v2_real_time_cancel);
        }
        if (mTaskCanceledSound != null) {
            mTaskCanceledSound.start();
        }
        SymeZaUtil.userModel.clearV2Status();
        final PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);

        final Intent intent_task_canceled = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_canceled");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent_task_canceled.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CoreService.this.sendBroadcast(intent_task_canceled, "com.symeza.symeza.cn_lh_10041.socketevent");

        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, contentIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * Refers to the most recent dispatch screen lock. A timer clears it after 10 s, but only when
     * no newer dispatch has replaced it.
     */
    private PowerManager.WakeLock mNewDispatchWL;// 保持屏幕不锁屏
    /**
     * Created on first use and reused for each dispatch. onDestroy releases it.
     */
    private MediaPlayer mV2NewDispatchSound;

    /**
     * Reached only for pushed items of type NEW_DELIVERY_TASK that have no "msg". It wakes the
     * screen for 10 s, checks tip, amount and deliveryTaskID, plays the dispatch sound, and starts
     * RealTimeTaxiNewDispatchActivity with the task details as extras.
     */
    private void progressNewDispatchEvent(final JSONObject json) {
        // A sound still playing from an earlier dispatch is stopped first.
        if (mV2NewDispatchSound != null) {
            if (mV2NewDispatchSound.isPlaying()) {
                mV2NewDispatchSound.stop();
            }
        }
        try {
            // 保持屏幕不锁屏
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Keeps the screen on for 10 s. Each call starts its own Timer, whose task releases the
            // lock that this call took and then ends the Timer.
            final PowerManager.WakeLock newDispatchWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            mNewDispatchWL = newDispatchWL;
            mNewDispatchWL.acquire();

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
            // The keyguard is disabled here and is not re-enabled when the timer fires.
            keyguardLock.disableKeyguard();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    newDispatchWL.release();
                    // Example: call A at t=0 and call B at t=4 s make the field point to B. A's
                    // task at t=10 s releases A and leaves the field alone, and B's task at t=14 s
                    // releases B and sets the field to null.
                    if (mNewDispatchWL == newDispatchWL) {
                        mNewDispatchWL = null;
                    }
                    timer.cancel();
                }
            }, 1000 * 10);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        try {
            // getString throws if any of these keys is missing. That skips both the sound and the
            // activity launch, and the error is logged.
            final String tip = json.getString("tip");
            final String amount = json.getString("amount");
            final String deliveryTaskID = json.getString("deliveryTaskID");
            if (!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount) && !StringUtil.isEmpty(deliveryTaskID)) {
                // 播放声音
                if (mV2NewDispatchSound == null) {
                    mV2NewDispatchSound = MediaPlayer.create(this, R.raw.v2_new_dispatch_sound);
                }
                if (mV2NewDispatchSound != null) {
                    if (!mV2NewDispatchSound.isPlaying()) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
                            }
                        } else {
                            try {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
                                mV2NewDispatchSound.start();
                                // These lines update the same timestamp and counter as the
                                // location-failed alert, so a dispatch sound also holds back the
                                // next location-failed sound for 30 s.
                                StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
                                StaticUtil.update_location_error_sound_played_count++;
                                if (SymeZaUtil.isDebug) {
                                    Log.e(TAG, "play new dispatch sound");
                                }
                            } catch (final Exception e) {
                                Log.e(TAG, "play new dispatch sound erro : " + e.getMessage());
                            }
                        }
                    }
                }

                // An empty commission becomes "0". A missing commission key throws and aborts the
                // launch, because this runs before startActivity.
                String commissionValue = json.getString("commission");
                if (StringUtil.isEmpty(commissionValue)) {
                    commissionValue = "0";
                }

                final Intent intent = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
                // CLEAR_TOP brings an existing instance of the dispatch screen to the top instead
                // of stacking a new one above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // JSON keys are renamed for the extras: fromAddress becomes "fromaddress" and
                // toAddress becomes "gotoaddress". A missing requirementID, currency, latitude or
                // longitude throws, and the activity is not started.
                intent.putExtra("amount", json.getString("amount"));
                intent.putExtra("deliveryTaskID", json.getString("deliveryTaskID"));
                intent.putExtra("requirementID", json.getString("requirementID"));
                intent.putExtra("fromaddress", json.getString("fromAddress"));
                intent.putExtra("gotoaddress", json.getString("toAddress"));
                intent.putExtra("tip", json.getString("tip"));
                intent.putExtra("currency", json.getString("currency"));
                intent.putExtra("latitude", json.getString("latitude"));
                intent.putExtra("longitude", json.getString("longitude"));
                intent.putExtra("commission", commissionValue);

                final String starScore = json.getString("avgRiderStar");
                int avgRiderStar = 0;
                try {
                    // The star average is doubled and truncated, so "4.3" gives 8.6 and then 8. If
                    // the conversion throws, the credit stays 0.
                    avgRiderStar = (int) (SymeZaUtil.stringToDouble(starScore) * 2);
                } catch (Exception e) {
                    Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
                }
                intent.putExtra("credit", avgRiderStar);

                final String callTaxiRateString = json.getString("callTaxiRate");
                double callTaxiRate = 0;
                try {
                    // The call rate is scaled to a percentage and truncated below, so "0.857"
                    // gives 85.7 and then 85 in "callsuccess". If the conversion throws, it stays
                    // 0.
                    callTaxiRate = SymeZaUtil.stringToDouble(callTaxiRateString) * 100;
                } catch (Exception e) {
                    Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
                }
                intent.putExtra("callsuccess", (int) callTaxiRate);

                startActivity(intent);
            } else {
                Log.e(TAG, "progressNewDispatchEvent have field null : " + String.format("%s, %s, %s", tip, amount, deliveryTaskID));
            }
        } catch (final Exception e) {
            Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
        }
    }

    private void progressDeliveryTaskAcceptedEvent(final int progressStatus, final String msg, final String time) {
        // For ON_PROGRESS and BACKGROUND, a tap opens RealTimeRiderWaitingGrabedMapActivity. FRONT
        // points at EmptyService. The delivery_task_accepted broadcast and the id-108 notification
        // are sent in every case.
        final Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaitingGrabedMapActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = null;
        switch (progressStatus) {
        case CoreService.STATUS_ON_PROGRESS:
            contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            break;
        case CoreService.STATUS_BACKGROUND:
            contentIntent = PendingIntent.getActivity(CoreService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            break;
        case CoreService.STATUS_FRONT:
            contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
            break;
        }

        final Intent intent_delivery_task_accepted = new Intent("com.symeza.symeza.cn_lh_10041.delivery_task_accepted");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent_delivery_task_accepted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CoreService.this.sendBroadcast(intent_delivery_task_accepted, "com.symeza.symeza.cn_lh_10041.socketevent");

        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, contentIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * Resets the V2 status to "0" and broadcasts v2_task_resume first. Then it posts id 109 and
     * finally broadcasts new_event, so receivers see the resume before the new event.
     */
    private void progressNewEvent(final int progressStatus, final String msg, final String time, final JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), EmptyService.class);
            intent.setAction(Intent.ACTION_MAIN);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            SymeZaUtil.userModel.setV2TaskStatus("0");// 将V2恢复等待状态

            final Intent intent_task_resume = new Intent("com.symeza.symeza.cn_lh_10041.v2_task_resume");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                intent_task_resume.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            CoreService.this.sendBroadcast(intent_task_resume, "com.symeza.symeza.cn_lh_10041.socketevent");

            notificationManager.cancel(109);
            notification.setLatestEventInfo(this, msg, time, contentIntent);
            notificationManager.notify(109, notification);

            final Intent intent_new_event = new Intent("com.symeza.symeza.cn_lh_10041.new_event");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                intent_new_event.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            CoreService.this.sendBroadcast(intent_new_event, "com.symeza.symeza.cn_lh_10041.socketevent");
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The four real-time types, and any type not listed below, get Content.CONTENT_STATUS.
     * RESERVE_TASK_CANCELED depends on the user type: type 2 gets the driver order list's status
     * and any other type gets AppointCallCarActivity's.
     */
    private int progressStatus(final String type) {
        int progressStatus = Content.CONTENT_STATUS;
        if (!"NEW_REAL_TIME_DRIVER".equals(type) && !"NEW_REAL_TIME_RIDER".equals(type) && !"NEW_REAL_TIME_TAXI".equals(type)
                && !"NEW_RIDE_CALL".equals(type)) {
            if ("NEW_RESERVE".equals(type)) {
                progressStatus = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
            } else if ("RESERVE_TASK_CREATED".equals(type)) {
                progressStatus = AppointCallCarActivity.CONTENT_STATUS;
            } else if ("RESERVE_TASK_CANCELED".equals(type)) {
                if (2 == SymeZaUtil.userModel.getUserType()) {
                    progressStatus = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
                } else {
                    progressStatus = AppointCallCarActivity.CONTENT_STATUS;
                }
            } else if ("DELIVERY_TASK_ACCEPTED".equals(type)) {
                // 司机同意了我的打车通知
                progressStatus = RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
            }
        }
        return progressStatus;
    }

    private void playSound(final String type) {
        // Sound is allowed only when the stored voice setting equals "novoice", which is also the
        // default when the key is absent. Any other stored value turns these sounds off.
        boolean canPlaySound = true;
        SharedPreferences sp = CoreService.this.getSharedPreferences("systemsettingvoicefile", MODE_PRIVATE);
        if (sp != null) {
            final String voice = sp.getString("systemsettingvoicekey", "novoice");
            if (!"novoice".equals(voice)) {
                canPlaySound = false;
            }
        }
        if (canPlaySound) {
            // 响声
            if (new Date().getTime() - last_sound_play_time < CoreService.SOUND_PLAY_GAP) {
                canPlaySound = false;
            }
        }
        if (canPlaySound) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // In silent mode nothing plays and the timestamp is not moved. Outside silent mode the
            // timestamp is set before the type is checked, so a type with no sound here, such as
            // SYSTEM_NOTIFY, still starts the 30 s quiet period.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
                CoreService.last_sound_play_time = new Date().getTime();
                if ("NEW_RIDE_CALL".equals(type)) {
                    // 主叫,被叫声音不同
                    if (2 == SymeZaUtil.userModel.getUserType()) {
                        if (newCallSoundForDriver == null) {
                            newCallSoundForDriver = MediaPlayer.create(CoreService.this, R.raw.real_tim_rider_call);
                        }
                        if (newCallSoundForDriver != null) {
                            newCallSoundForDriver.start();
                        }
                    } else {
                        if (newCallSoundForRider == null) {
                            newCallSoundForRider = MediaPlayer.create(CoreService.this, R.raw.real_tim_driver_call);
                        }
                        if (newCallSoundForRider != null) {
                            newCallSoundForRider.start();
                        }
                    }
                } else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
                    if (newDriverSound == null) {
                        newDriverSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_driver);
                    }
                    if (newDriverSound != null) {
                        newDriverSound.start();
                    }
                } else if ("NEW_REAL_TIME_TAXI".equals(type)) {
                    if (newTaxiSound == null) {
                        newTaxiSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_taxi);
                    }
                    if (newTaxiSound != null) {
                        newTaxiSound.start();
                    }
                } else if ("NEW_REAL_TIME_RIDER".equals(type)) {
                    if (newRiderSound == null) {
                        newRiderSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_rider);
                    }
                    if (newRiderSound != null) {
                        newRiderSound.start();
                    }
                } else if ("NEW_RESERVE".equals(type)) {
                    if (riderCreateOrderTaxiSound == null) {
                        riderCreateOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.new_reserve);
                    }
                    if (riderCreateOrderTaxiSound != null) {
                        riderCreateOrderTaxiSound.start();
                    }
                } else if ("RESERVE_TASK_CREATED".equals(type)) {
                    if (driverGrabOrderSound == null) {
                        driverGrabOrderSound = MediaPlayer.create(CoreService.this, R.raw.driver_grab_order);
                    }
                    if (driverGrabOrderSound != null) {
                        driverGrabOrderSound.start();
                    }
                } else if ("RESERVE_TASK_CANCELED".equals(type)) {
                    // User type 2 hears the rider_cancel_order clip and other user types hear
                    // driver_cancel_order, matching the broadcast chosen for the same type in
                    // showNotification.
                    if (2 == SymeZaUtil.userModel.getUserType()) {
                        if (riderCancelOrderTaxiSound == null) {
                            riderCancelOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.rider_cancel_order);
                        }
                        if (riderCancelOrderTaxiSound != null) {
                            riderCancelOrderTaxiSound.start();
                        }
                    } else {
                        if (driverCancelOrderTaxiSound == null) {
                            driverCancelOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.driver_cancel_order);
                        }
                        if (driverCancelOrderTaxiSound != null) {
                            driverCancelOrderTaxiSound.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * onBind returns this binder, and getService hands bound clients this service instance.
     */
    private final IBinder mBinder = new CoreServiceBinder();
    /**
     * Partial wake lock taken in connectSocket. onError, onDisconnect, the next connectSocket or
     * onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Each player is created on the first event that needs it, reused afterwards, and released in
     * onDestroy.
     */
    private MediaPlayer locationUpdateFailedSound = null;
    private MediaPlayer newCallSoundForDriver = null;
    private MediaPlayer newCallSoundForRider = null;
    private MediaPlayer newDriverSound = null;
    private MediaPlayer newTaxiSound = null;
    private MediaPlayer newRiderSound = null;
    private MediaPlayer riderCreateOrderTaxiSound = null;
    private MediaPlayer driverGrabOrderSound = null;
    private MediaPlayer riderCancelOrderTaxiSound = null;
    private MediaPlayer driverCancelOrderTaxiSound = null;
    private MediaPlayer mTaskCanceledSound = null;

    /**
     * Disconnects the socket and clears isLogined. socketStatic and isLogining are left as they
     * are here.
     */
    public void endService() {
        if (socketStatic != null) {
            socketStatic.disconnect();
        }
        isLogined = false;
    }

    /**
     * 创建
     */
    public void onCreate() {
        // Registers the reconnect receiver once, protected by the socket-event permission. It then
        // builds the shared notification with its icon and FLAG_AUTO_CANCEL, so a tap removes it,
        // before startService connects, so that the notification exists before any server event
        // arrives.
        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Started.");
        }
        CoreServiceIsAlive = true;
        if (mReconnectListener == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
            mReconnectListener = new ReconnectSocketListener();
            registerReceiver(mReconnectListener, intentFilter, "com.symeza.symeza.cn_lh_10041.socketevent", null);
        }

        // 状态栏消息
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.icon_notification;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        startService();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService onStartCommand");
        }
        CoreServiceIsAlive = true;
        return START_STICKY;
    }

    /**
     * Tears down in this order: the receiver, the alive flag, the socket, the connect wake lock,
     * then every MediaPlayer, including the dispatch sound.
     */
    public void onDestroy() {
        if (mReconnectListener != null) {
            unregisterReceiver(mReconnectListener);
            mReconnectListener = null;
        }
        CoreServiceIsAlive = false;
        endService();
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // Null entries are players that were never created and are skipped.
        for (final MediaPlayer player : new MediaPlayer[] { locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider,
                newDriverSound, newTaxiSound, newRiderSound, riderCreateOrderTaxiSound, driverGrabOrderSound, riderCancelOrderTaxiSound,
                driverCancelOrderTaxiSound, mTaskCanceledSound, mV2NewDispatchSound }) {
            if (player != null) {
                player.release();
            }
        }
        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Ended.");
        }
    }

    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * Lets a bound client call the service's public methods, such as sendMessage or connectSocket,
     * directly.
     */
    public class CoreServiceBinder extends Binder {

        public CoreService getService() {
            return CoreService.this;
        }

    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
    }

    /**
     * Returning false reports the MediaPlayer error as not handled.
     */
    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        return false;
    }
}
