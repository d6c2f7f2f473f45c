/*
 * Ignores the returned value and asks the owner to wire queue callbacks again, for the same remote
 * and channel result, with the first item removed. Each completed call thus advances through items
 * one element at a time.
 */
package app.audio2;

import java.util.List;

/**
 * Once a Spotify call completes, hands a copy of the items back to the plugin for queueing.
 */
public final class ResultCallback implements calls.CallResult.ResultCallback{
    public final int index;

    @Override
    public final void onResult(Object resultRaw){
        // Every index value takes the same step. drop returns a new list, and an empty items list
        // stays empty.
        switch(index){
            case 0:
                List list=kotlin.collections.CollectionsKt.drop(items,1);
                owner.wireQueueCallbacks(appRemote,list,callback);
                break;
            default:
                list=kotlin.collections.CollectionsKt.drop(items,1);
                owner.wireQueueCallbacks(appRemote,list,callback);
        }
    }
		public final SpotifyRemotePlugin owner;
		public final remote.SpotifyAppRemote appRemote;
		public final List items;
		public final io.flutter.plugin.common.MethodChannel.Result callback;
    public ResultCallback(SpotifyRemotePlugin owner,remote.SpotifyAppRemote appRemote,List items,io.flutter.plugin.common.MethodChannel.Result callback,int i){
        this.owner=owner;
        this.appRemote=appRemote;
        this.items=items;
        this.callback=callback;
        index=i;
    }
}
