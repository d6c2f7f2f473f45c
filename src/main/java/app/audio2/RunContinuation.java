package app.audio2;

/**
 * Continuation of the suspending {@link ShazamPlugin#match} call.
 */
public final class RunContinuation extends g7.c_2{
    public byte[] savedBytes;
    public k5.p_2 savedSession;
    public k5.v_2 savedSignature;
    public int label;
	public Object result;

    public final ShazamPlugin owner;

    public RunContinuation(ShazamPlugin plugin,g7.c_2 completion){
		super(completion);
		owner=plugin;
    }

    @Override
    public final Object invokeSuspend(Object result){
        this.result=result;
        // The top bit of label is set before re-entering match with null arguments. The saved
        // fields carry the state instead.
        label|=Integer.MIN_VALUE;
        return ShazamPlugin.match(owner,null,null,null,this)   ;
    }
}
