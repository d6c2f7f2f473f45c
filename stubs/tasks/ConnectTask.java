// Stand-in for the Spotify App Remote SDK's connect task (outside code): in the background it
// reaches the Spotify app of the builder's package; the outcome goes to the callback.
package tasks;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import callbacks.ConnectionCallback;
import connector.ConnectionBuilder;
import params.ConnectionParams;

public final class ConnectTask extends AsyncTask<Void, Void, Throwable> {
    private final ConnectionBuilder builder;
    private final ConnectionParams params;
    private final ConnectionCallback callback;

    public ConnectTask(ConnectionBuilder builder, ConnectionParams params, ConnectionCallback callback) {
        this.builder = builder;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected Throwable doInBackground(Void... unused) {
        try {
            builder.context.getPackageManager().getPackageInfo(builder.packageName, 0);
            return params.clientId.isEmpty() ? new IllegalArgumentException("Client id is empty") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        callback.onResult(error);
    }
}
