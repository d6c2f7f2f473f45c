/*
 * Holds the saved locals and the resume label of a suspended match call. invokeSuspend records the
 * value it resumes with and re-enters match with this object.
 */
package app.audio2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.sytavio.shazamkit.internal.catalog.shazam.ShazamCatalog;
import signature.GeneratedSignature;

/**
 * Continuation of the suspending {@link ShazamPlugin#match} call.
 */
public final class RunContinuation extends ContinuationImpl{
    public byte[] savedBytes;
    public ShazamCatalog savedSession;
    public GeneratedSignature savedSignature;
    public int label;
	public Object result;

    public final ShazamPlugin owner;

    public RunContinuation(ShazamPlugin plugin,ContinuationImpl completion){
		super(completion);
		owner=plugin;
    }

    @Override
    public final Object invokeSuspend(Object result){
        this.result=result;
        // Sets the top bit of label, then re-enters match with null for the three other arguments
        // and this object as its continuation.
        label|=Integer.MIN_VALUE;
        return MatchCoroutineKt.match(owner,null,null,null,this)   ;
    }
}
