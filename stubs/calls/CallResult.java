// Stand-in for the Spotify App Remote SDK's CallResult (outside code): the pending answer of one
// remote call. The app's answer comes on the main thread, after the caller has set its callbacks.
package calls;

public class CallResult {
    private ResultCallback resultCallback;
    private ErrorCallback errorCallback;

    public CallResult setResultCallback(ResultCallback callback) {
        resultCallback = callback;
        return this;
    }

    public CallResult setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }

    /** The app's answer: done (null) or the error. */
    public void answer(Throwable error) {
        if (error == null && resultCallback != null) resultCallback.onResult(null);
        if (error != null && errorCallback != null) errorCallback.onError(error);
    }

    public interface ResultCallback {
        void onResult(Object data);
    }

    public interface ErrorCallback {
        void onError(Throwable error);
    }
}
