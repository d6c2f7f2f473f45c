package app.audio2;

import java.util.List;

/**
 * Once a Spotify call completes, hands a copy of the items back to the plugin for queueing.
 */
public final class ResultCallback implements p5.a_2{
    public final int index;

    @Override
    public final void onResult(Object resultRaw){
        // Both index values take the same path. resultRaw is never read; only the items given at
        // construction are queued.
        switch(index){
            case 0:
                List list=b7.h_2.k0(items);
                owner.queueUris(request,list,callback);
                break;
            default:
                list=b7.h_2.k0(items);
                owner.queueUris(request,list,callback);
        }
    }
		public final SpotifyRemotePlugin owner;
		public final l5.b_2 request;
		public final List items;
		public final r6.m_2 callback;
    public ResultCallback(SpotifyRemotePlugin owner,l5.b_2 request,List items,r6.m_2 callback,int i){
        this.owner=owner;
        this.request=request;
        this.items=items;
        this.callback=callback;
        index=i;
    }
}
