// Stand-in for the Spotify App Remote SDK's connection builder (outside code): where to connect.
package connector;

import android.content.Context;

public final class ConnectionBuilder {
    public Context context;
    public String packageName;
}
