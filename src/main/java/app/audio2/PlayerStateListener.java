/*
 * Turns each player-state event into a map holding the track uri, the playback position in
 * milliseconds and the paused flag, and turns each subscription failure into a SUBSCRIPTION_ERROR.
 * Both go to the owner's event sink, which is read on every call, so anything arriving while it is
 * null is dropped.
 */
package app.audio2;

import com.spotify.protocol.types.PlayerState;

/**
 * Forwards Spotify player state updates and subscription errors to the plugin's event sink.
 */
public final class PlayerStateListener implements calls.PlayerStateSubscription.EventCallback,calls.CallResult.ErrorCallback{
    public final SpotifyRemotePlugin owner;

    public PlayerStateListener(SpotifyRemotePlugin owner){
        this.owner=owner;
    }

	@Override
    public void onEvent(Object state){
        PlayerState playerState=(PlayerState)state;
		io.flutter.plugin.common.EventChannel.EventSink sink=owner.eventSink;
        if(sink==null )return;

        // A state without a track sends a null uri.
        var uri=playerState.track!=null ? playerState.track.uri : null;
        kotlin.Pair[] pairs=new kotlin.Pair[3];
        pairs[0]=new kotlin.Pair("uri",uri);
        pairs[1]=new kotlin.Pair("positionMs",playerState.playbackPosition);
        pairs[2]=new kotlin.Pair("isPaused",playerState.isPaused);
        sink.success(kotlin.collections.MapsKt.mapOf(pairs));
    }

    @Override
    public void onError(Throwable error){
		io.flutter.plugin.common.EventChannel.EventSink sink=owner.eventSink;
		if(sink==null )return;

        sink.error("SUBSCRIPTION_ERROR",error.getMessage(),null);
    }
}
