package app.audio2;

import com.spotify.protocol.types.PlayerState;

/**
 * Forwards Spotify player state updates and subscription errors to the plugin's event sink.
 */
public final class PlayerStateListener implements p5.m_2,p5.g_2{
    public final SpotifyRemotePlugin owner;

    public PlayerStateListener(SpotifyRemotePlugin owner){
        this.owner=owner;
    }

	@Override
    public void a(Object state){
        PlayerState playerState=(PlayerState)state;
		s6.h_2 sink=owner.eventSink;
        // With no listener attached, the update is dropped.
        if(sink==null )return;

        // When no track is playing, uri is sent as null.
        var uri=playerState.track!=null ? playerState.track.uri : null;
        a7.e_2[] pairs=new a7.e_2[3];
        pairs[0]=new a7.e_2("uri",uri);
        pairs[1]=new a7.e_2("positionMs",playerState.playbackPosition);
        pairs[2]=new a7.e_2("isPaused",playerState.isPaused);
        sink.c(b7.t_2.R(pairs));
    }

    @Override
    public void onError(Throwable error){
		s6.h_2 sink=owner.eventSink;
		if(sink==null )return;

        // Subscription failures reach the listener as SUBSCRIPTION_ERROR events.
        sink.b("SUBSCRIPTION_ERROR",error.getMessage(),null);
    }
}
