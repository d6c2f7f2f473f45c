/*
 * Bridges a Flutter app to the Spotify App Remote and auth libraries on Android. Calls arrive on
 * the method channel and are dispatched by name in onMethodCall. Player commands run against the
 * shared appRemote and answer their Result from callbacks. Player-state events flow out through
 * the event channel's sink. The connect call hands the plugin and its Result to a ConnectListener
 * and runs the connection attempt on a background executor. The authorize call launches a login
 * activity, parks its Result in pendingAuthResult and answers it later in onActivityResult;
 * onAttachedToEngine must run before any of this, and the activity-based calls also need an
 * attached activity.
 */
package app.audio2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.spotify.android.appremote.internal.ReleaseSpotifyLocator;
import com.spotify.protocol.types.PlaybackSpeed;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Uri;
import com.spotify.sdk.android.auth.LoginActivity;

import params.ConnectionParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.EventChannel;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import remote.SpotifyAppRemote;
import calls.CallResult;
import calls.PlayerStateSubscription;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import auth.AuthRequest;
import auth.AuthResponse;
import auth.CodeVerifier;
import auth.ResponseType;
import checks.Preconditions;
import logging.Logger;
import session.AuthSession;
import options.AuthOptions;
import connection.SpotifyConnection;
import kotlin.jvm.functions.Function1;
import errors.LocatorMissingException;
import reflect.ClassUtil;
import listeners.ConnectListener;
import connector.ConnectionBuilder;
import callbacks.ReplyCallback;
import callbacks.ConnectionCallback;
import tasks.ConnectTask;
import kotlin.text.Charsets;

public final class SpotifyRemotePlugin implements FlutterPlugin, ActivityAware, StreamHandler, MethodCallHandler, ActivityResultListener {
    /**
     * Tags the login activity launch so onActivityResult can pick out its own reply; replies with
     * any other request code are left to other listeners.
     */
    public static final int LOGIN_REQUEST_CODE = 21271;
    /**
     * Both channel fields are set in onAttachedToEngine and read without null checks in
     * onDetachedFromEngine, so attach must come first.
     */
    public EventChannel eventChannel;
    public MethodChannel channel;
    /**
     * Null whenever no activity is attached; isSpotifyInstalled, connect and authorize then answer
     * NO_ACTIVITY instead of proceeding.
     */
    public Activity activity;
    /**
     * Every player command checks this for null and answers NOT_CONNECTED when it is; disconnect
     * and engine detach tear it down and clear it.
     */
    public SpotifyAppRemote appRemote;
    /**
     * Kept so onCancel, disconnect and engine detach can unsubscribe; its cancelled flag stops a
     * second unsubscribe when more than one of them runs.
     */
    public PlayerStateSubscription playerStateSubscription;
    public EventSink eventSink;
    /**
     * Holds the authorize call's Result while the login activity is open; a second authorize
     * before the reply replaces the stored call.
     */
    public Result pendingAuthResult;

    /**
     * Queues the first URI of list and hands the whole list and result to a ResultCallback that
     * runs once the queue command succeeds. An empty list yields null from firstOrNull and ends
     * with success(null), with no command sent.
     */
    public final void wireQueueCallbacks(SpotifyAppRemote spotifyAppRemote, List<String> list, Result result) {
        String str = (String) CollectionsKt.firstOrNull(list);
        if (str == null) { result.success(null); return; }
        CallResult callResultSendCommand = spotifyAppRemote.connection.playerApi.sendCommand("com.spotify.queue_spotify_uri", new Uri(str));
        callResultSendCommand.setResultCallback(new ResultCallback(this, spotifyAppRemote, list, result, 1));
        // Error reply code 4 here differs from the code 1 that playUris uses for its play command.
        callResultSendCommand.setErrorCallback(new ReplyCallback(result, 4));
    }

    /**
     * Shared path for skipNext and seekToStart. remoteCall receives the live SpotifyConnection and
     * must return the CallResult to watch. Both the success and the error callback answer the same
     * result, with reply codes 2 and 3 as used by resume and pause.
     */
    public final void runOnPlayer(Result result, Function1 remoteCall) {
        SpotifyAppRemote spotifyAppRemote = this.appRemote;
        if (spotifyAppRemote == null) { result.error("NOT_CONNECTED", "App Remote is not connected", null); return; }
        CallResult callResult = (CallResult) remoteCall.invoke(spotifyAppRemote.connection);
        callResult.setResultCallback(new ReplyCallback(result, 2));
        callResult.setErrorCallback(new ReplyCallback(result, 3));
    }

    /**
     * Runs when Dart starts listening on the player-state stream. If no remote is connected, the
     * sink is stored but no subscription is made, so the field ends up null.
     */
    @Override
    public final void onListen(EventSink eventSink) {
        this.eventSink = eventSink;
        SpotifyAppRemote spotifyAppRemote = this.appRemote;
        PlayerStateSubscription playerStateSubscription = null;
        if (spotifyAppRemote != null) {
            PlayerStateSubscription playerStateSubscriptionSubscribe = spotifyAppRemote.connection.playerApi.subscribe(PlayerState.class, "com.spotify.player_state");
            if (playerStateSubscriptionSubscribe != null) {
                // The same PlayerStateListener type serves as both the state listener and the
                // error callback, each a separate instance bound to this plugin.
                playerStateSubscriptionSubscribe.listener = new PlayerStateListener(this);
                // Hand the latest state to the new listener if the subscription is already live
                if (playerStateSubscriptionSubscribe.subscription != null && playerStateSubscriptionSubscribe.subscription.isActive()) {
                    playerStateSubscriptionSubscribe.notifyListener();
                }
                playerStateSubscriptionSubscribe.setErrorCallback(new PlayerStateListener(this));
            }
            playerStateSubscription = playerStateSubscriptionSubscribe;
        }
        this.playerStateSubscription = playerStateSubscription;
    }

    /**
     * Registers this plugin for activity results so the login reply reaches onActivityResult.
     */
    @Override
    public final void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        ActivityPluginBinding activityBinding = activityPluginBinding;
        this.activity = activityBinding.getActivity();
        activityBinding.addActivityResultListener(this);
    }

    /**
     * The method channel and event channel names must match the ones the Dart side opens, or calls
     * and events never arrive.
     */
    @Override
    public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "spinjam/spotify_remote");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(binaryMessenger, "spinjam/spotify_remote/player_state");
        this.eventChannel = eventChannel;
        eventChannel.setStreamHandler(this);
    }

    /**
     * Stops the player-state subscription when Dart stops listening. The cancelled check keeps an
     * already cancelled subscription from being unsubscribed twice.
     */
    @Override
    public final void onCancel() {
        PlayerStateSubscription playerStateSubscription = this.playerStateSubscription;
        if (playerStateSubscription != null && !playerStateSubscription.cancelled) {
            playerStateSubscription.cancelled = true;
            playerStateSubscription.remoteClient.unsubscribe(playerStateSubscription);
        }
        this.playerStateSubscription = null;
        this.eventSink = null;
    }

    /**
     * Only the activity reference is dropped; the app remote and any pending auth Result stay as
     * they are.
     */
    @Override
    public final void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    /**
     * Full teardown: handlers are removed from both channels, the subscription is cancelled, and a
     * connected remote is marked disconnected before its connector and scheduler are shut down.
     * The connected check means an already disconnected remote is not shut down again.
     */
    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
        EventChannel eventChannel = this.eventChannel;
        eventChannel.setStreamHandler(null);
        PlayerStateSubscription playerStateSubscription = this.playerStateSubscription;
        if (playerStateSubscription != null && !playerStateSubscription.cancelled) {
            playerStateSubscription.cancelled = true;
            playerStateSubscription.remoteClient.unsubscribe(playerStateSubscription);
        }
        this.playerStateSubscription = null;
        SpotifyAppRemote spotifyAppRemote = this.appRemote;
        if (spotifyAppRemote != null) {
            if (spotifyAppRemote.connected) {
                spotifyAppRemote.connected = false;
                spotifyAppRemote.connector.disconnect();
                spotifyAppRemote.scheduler.shutdown();
            }
        }
        this.appRemote = null;
    }

    /**
     * Repeats the attach steps, which registers this plugin as an activity-result listener on the
     * new binding.
     */
    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    /**
     * Switches on the name's hashCode and then confirms with equals, so a different name sharing a
     * hash still reaches notImplemented. Each case either answers result or passes it on to a
     * callback that will.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, Result result) throws NoSuchAlgorithmException {
        String method = (String) methodCall.method;
        switch (method.hashCode()) {
            case -1143529686:
                if (method.equals("isSpotifyInstalled")) {
                    Activity currentActivity = this.activity;
                    // The error is sent here, and the following null check skips the lookup, so
                    // exactly one reply goes out.
                    if (currentActivity == null) {
                        result.error("NO_ACTIVITY", "No attached activity", null);
                    }
                    if (currentActivity != null) {
                        boolean installed;
                        try {
                            String packageName;
                            if (ClassUtil.findClass("com.spotify.android.appremote.internal.DebugSpotifyLocator") != null) {
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(currentActivity);
                            } else {
                                if (ClassUtil.findClass("com.spotify.android.appremote.internal.ReleaseSpotifyLocator") == null) {
                                    throw new LocatorMissingException();
                                }
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(currentActivity);
                            }
                            // A found package name means installed. LocatorMissingException,
                            // thrown when no locator class can be loaded, is reported as not
                            // installed rather than as an error.
                            installed = packageName != null;
                        } catch (LocatorMissingException e) {
                            installed = false;
                        }
                        result.success(installed);
                    }
                    return;
                }
                result.notImplemented();
                return;
            case -934426579:
                if (method.equals("resume")) {
                    SpotifyAppRemote spotifyAppRemote = this.appRemote;
                    if (spotifyAppRemote == null) {
                        result.error("NOT_CONNECTED", "App Remote is not connected", null);
                    } else {
                        // Resume sets playback speed 1; pause below sends speed 0 through the same
                        // callback pair.
                        CallResult callResultSetPlaybackSpeed = spotifyAppRemote.connection.setPlaybackSpeed(new PlaybackSpeed(1));
                        callResultSetPlaybackSpeed.setResultCallback(new ReplyCallback(result, 2));
                        callResultSetPlaybackSpeed.setErrorCallback(new ReplyCallback(result, 3));
                    }
                    return;
                }
                result.notImplemented();
                return;
            case 106440182:
                if (method.equals("pause")) {
                    SpotifyAppRemote spotifyAppRemote2 = this.appRemote;
                    if (spotifyAppRemote2 == null) {
                        result.error("NOT_CONNECTED", "App Remote is not connected", null);
                    } else {
                        CallResult callResultSetPlaybackSpeed2 = spotifyAppRemote2.connection.setPlaybackSpeed(new PlaybackSpeed(0));
                        callResultSetPlaybackSpeed2.setResultCallback(new ReplyCallback(result, 2));
                        callResultSetPlaybackSpeed2.setErrorCallback(new ReplyCallback(result, 3));
                    }
                    return;
                }
                result.notImplemented();
                return;
            case 530405532:
                // Runs the same teardown as engine detach, but the channels stay open. The call
                // always answers success(null), even when nothing was connected.
                if (method.equals("disconnect")) {
                    PlayerStateSubscription playerStateSubscription = this.playerStateSubscription;
                    if (playerStateSubscription != null && !playerStateSubscription.cancelled) {
                        playerStateSubscription.cancelled = true;
                        playerStateSubscription.remoteClient.unsubscribe(playerStateSubscription);
                    }
                    this.playerStateSubscription = null;
                    SpotifyAppRemote spotifyAppRemote3 = this.appRemote;
                    if (spotifyAppRemote3 != null) {
                        if (spotifyAppRemote3.connected) {
                            spotifyAppRemote3.connected = false;
                            spotifyAppRemote3.connector.disconnect();
                            spotifyAppRemote3.scheduler.shutdown();
                        }
                    }
                    this.appRemote = null;
                    result.success(null);
                    return;
                }
                result.notImplemented();
                return;
            case 951351530:
                if (method.equals("connect")) {
                    // The activity is only checked here; the connection itself is built with the
                    // application context taken from it below.
                    Context context = this.activity;
                    if (context == null) {
                        result.error("NO_ACTIVITY", "No attached activity", null);
                    }
                    if (context == null) {
                        return;
                    }
                    String clientId = (String) methodCall.argument("clientId");
                    String redirectUri = (String) methodCall.argument("redirectUri");
                    // Both arguments are required; a missing one answers BAD_ARGS before any
                    // lookup starts.
                    if (clientId == null || redirectUri == null) {
                        result.error("BAD_ARGS", "connect requires clientId/redirectUri", null);
                        return;
                    }
                    ConnectionParams connectionParams = new ConnectionParams(clientId, redirectUri);
                    Context applicationContext = context.getApplicationContext();
                    ConnectListener connectListener = new ConnectListener();
                    // The listener carries this plugin and the call's result, so the outcome of
                    // the background connect can be reported after onMethodCall has returned.
                    connectListener.plugin = this;
                    connectListener.result = result;
                    // Leaving this block means no Spotify app could be located
                    locate:
                    {
                        try {
                            String packageName;
                            if (ClassUtil.findClass("com.spotify.android.appremote.internal.DebugSpotifyLocator") != null) {
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(applicationContext);
                            } else {
                                if (ClassUtil.findClass("com.spotify.android.appremote.internal.ReleaseSpotifyLocator") == null) {
                                    throw new LocatorMissingException();
                                }
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(applicationContext);
                            }
                            // A null package name breaks to the failure below, the same way a
                            // missing locator class does.
                            if (packageName == null) {
                                break locate;
                            }
                        } catch (LocatorMissingException e) {
                            break locate;
                        }
                        // Looks the package up a second time and uses this result to build the
                        // connection. If the locator class is missing at this point, the failure
                        // goes straight to the listener with the caught exception.
                        try {
                            String packageName;
                            if (ClassUtil.findClass("com.spotify.android.appremote.internal.DebugSpotifyLocator") != null) {
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(applicationContext);
                            } else {
                                if (ClassUtil.findClass("com.spotify.android.appremote.internal.ReleaseSpotifyLocator") == null) {
                                    throw new LocatorMissingException();
                                }
                                packageName = ReleaseSpotifyLocator.findSpotifyPackage(applicationContext);
                            }
                            Preconditions.checkNotNull(applicationContext);
                            Preconditions.checkNotNull(packageName);
                            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
                            connectionBuilder.context = applicationContext;
                            connectionBuilder.packageName = packageName;
                            // The value 28 is passed to ConnectionCallback as it stands.
                            ConnectionCallback connectionCallback = new ConnectionCallback(connectionBuilder, 28, connectListener);
                            // The connect task runs on the shared AsyncTask thread pool, so this
                            // method returns at once and the result is answered later through
                            // connectListener.
                            new ConnectTask(connectionBuilder, connectionParams, connectionCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        } catch (LocatorMissingException e) {
                            connectListener.onFailure(e);
                            return;
                        }
                    }
                    // Reached only by breaking out of the locate block, and reported with a fresh
                    // LocatorMissingException.
                    connectListener.onFailure(new LocatorMissingException());
                    return;
                }
                result.notImplemented();
                return;
            case 1267772687:
                if (method.equals("seekToStart")) {
                    // The CallbackRouter is the remoteCall that runOnPlayer invokes on the
                    // connection; codes 3 here and 2 in skipNext select its behaviour.
                    runOnPlayer(result, new CallbackRouter(3));
                    return;
                }
                result.notImplemented();
                return;
            case 1475610601:
                if (method.equals("authorize")) {
                    Activity currentActivity = this.activity;
                    if (currentActivity == null) {
                        result.error("NO_ACTIVITY", "No attached activity", null);
                    }
                    if (currentActivity == null) {
                        return;
                    }
                    String clientId = (String) methodCall.argument("clientId");
                    String redirectUri = (String) methodCall.argument("redirectUri");
                    // A missing scopes argument becomes an empty list, and so an empty scopes
                    // array, rather than an error.
                    List<String> scopeList = (List) methodCall.argument("scopes");
                    String[] emptyScopes = new String[0];
                    if (scopeList == null) {
                        scopeList = EmptyList.INSTANCE;
                    }
                    Object[] array = scopeList.toArray(emptyScopes);
                    String[] scopes = (String[]) array;
                    if (clientId == null || redirectUri == null) {
                        result.error("BAD_ARGS", "authorize requires clientId/redirectUri", null);
                        return;
                    }
                    // Stored before the redirect check so that onActivityResult can find it; the
                    // empty-redirect branch below clears it again.
                    this.pendingAuthResult = result;
                    HashMap map = new HashMap();
                    if (redirectUri.length() > 0) {
                        // PKCE: random 128-char code verifier and its SHA-256 challenge
                        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
                        // The alphabet has 66 characters, so nextInt returns an index from 0 to
                        // 65. After 128 draws the verifier is always 128 characters long.
                        SecureRandom secureRandom = new SecureRandom();
                        StringBuilder sb = new StringBuilder();
                        for (int index = 0; index < 128; index++) {
                            sb.append(alphabet.charAt(secureRandom.nextInt(alphabet.length())));
                        }
                        String verifier = sb.toString();
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        byte[] bytes = verifier.getBytes(Charsets.UTF_8);
                        // SHA-256 gives 32 bytes. Base64 without padding turns these into 43
                        // characters, and the URL-safe alphabet keeps the challenge usable in a
                        // query string.
                        String challenge = Base64.encodeToString(messageDigest.digest(bytes), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        // Asks for response type code with the S256 method, pairing the plain
                        // verifier with its hashed challenge. The map passed here stays empty.
                        AuthRequest authRequest = new AuthRequest(clientId, "code", redirectUri, null, scopes, false, map, null, new CodeVerifier(verifier, challenge, "S256"));
                        // Auth state is checked and then cleared on the activity before the login
                        // screen opens.
                        AuthSession.checkAuth(currentActivity, new AuthOptions());
                        AuthSession.clearAuth(currentActivity);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("request", authRequest);
                        Intent loginIntent = new Intent(currentActivity, LoginActivity.class);
                        loginIntent.putExtra("EXTRA_AUTH_REQUEST", bundle);
                        // FLAG_ACTIVITY_CLEAR_TOP is added before launching; the reply comes back
                        // to onActivityResult under LOGIN_REQUEST_CODE.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        currentActivity.startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
                        return;
                    }
                    Logger.warn("Redirect URI cannot be empty");
                    // No login starts, so the stored call is answered here.
                    this.pendingAuthResult = null;
                    result.error("BAD_ARGS", "Redirect URI cannot be empty", null);
                    return;
                }
                result.notImplemented();
                return;
            case 1878797787:
                if (method.equals("playUris")) {
                    List<String> uris = EmptyList.INSTANCE;
                    SpotifyAppRemote spotifyAppRemote5 = this.appRemote;
                    if (spotifyAppRemote5 == null) {
                        result.error("NOT_CONNECTED", "App Remote is not connected", null);
                        return;
                    }
                    // A missing uris argument keeps the empty default and is answered as success
                    // below.
                    List<String> argumentUris = (List) methodCall.argument("uris");
                    if (argumentUris != null) {
                        uris = argumentUris;
                    }
                    if (uris.isEmpty()) {
                        result.success(null);
                        return;
                    }
                    SpotifyConnection connection = spotifyAppRemote5.connection;
                    // The first URI is sent to play here. The whole list goes to ResultCallback,
                    // which runs only after the play command succeeds and queues the rest in
                    // order. An empty string stands in if first yields null.
                    String uri = (String) CollectionsKt.firstOrNull(uris);
                    CallResult callResultSendCommand = connection.playerApi.sendCommand("com.spotify.play_spotify_uri", new Uri(uri != null ? uri : ""));
                    callResultSendCommand.setResultCallback(new ResultCallback(this, spotifyAppRemote5, uris, result, 0));
                    callResultSendCommand.setErrorCallback(new ReplyCallback(result, 1));
                    return;
                }
                result.notImplemented();
                return;
            case 2145258770:
                // Like seekToStart, this answers NOT_CONNECTED through runOnPlayer when no remote
                // is connected.
                if (method.equals("skipNext")) {
                    runOnPlayer(result, new CallbackRouter(2));
                    return;
                }
                result.notImplemented();
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        AuthResponse authResponse;
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        Result result = this.pendingAuthResult;
        if (result == null) return true;
        // Cleared before answering so a repeated reply for the same code finds nothing and returns
        // early.
        this.pendingAuthResult = null;
        ResponseType responseType = ResponseType.EMPTY;
        // Any other result code, or an OK without a parcelled response,
        // is treated as an EMPTY response and goes through the ordinal check below.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundleExtra;
            if (intent != null && (bundleExtra = intent.getBundleExtra("EXTRA_AUTH_RESPONSE")) != null) {
                authResponse = (AuthResponse) bundleExtra.getParcelable("response");
            } else {
                authResponse = null;
            }
            if (authResponse == null) {
                // An OK result whose intent lacks the auth bundle or the parcelled response is
                // turned into an empty response, so the reply still reaches Dart.
                authResponse = new AuthResponse(responseType, null, null, null, null, 0, null);
            }
        } else {
            authResponse = new AuthResponse(responseType, null, null, null, null, 0, null);
        }
        // Ordinal 1 carries tokens, ordinal 2 an error; anything else counts as cancelled
        int ordinal = authResponse.type.ordinal();
        if (ordinal == 1) {
            String accessToken = authResponse.accessToken;
            String refreshToken = authResponse.refreshToken;
            // Both tokens are required. For example, an access token with a null refresh token is
            // answered as AUTH_INCOMPLETE rather than as a partial map.
            if (accessToken == null || refreshToken == null) {
                result.error("AUTH_INCOMPLETE", "Response missing tokens", null);
            } else {
                // Answers a three-entry map. For example, tokens A and R with expiresIn 3600 give
                // accessToken A, refreshToken R and expiresIn 3600.
                result.success(MapsKt.mapOf(new Pair[]{new Pair("accessToken", accessToken), new Pair("refreshToken", refreshToken), new Pair("expiresIn", authResponse.expiresIn)}));
            }
        } else if (ordinal != 2) {
            result.error("AUTH_CANCELLED", "Spotify authorization was cancelled", null);
        } else {
            // The error text comes straight from the response and may be null.
            result.error("AUTH_ERROR", authResponse.error, null);
        }
        return true;
    }
}
