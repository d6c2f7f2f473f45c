/*
 * A callback that consumes one object and may throw a checked IOException.
 */
package app.callbacks;

import java.io.IOException;

public interface ThrowingConsumer {
    void accept(Object obj) throws IOException;
}
