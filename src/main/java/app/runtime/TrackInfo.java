package app.runtime;

import java.io.Serializable;

/** The frames a file decode wrote. */
public final class TrackInfo implements Serializable {
    public long frames;
}
