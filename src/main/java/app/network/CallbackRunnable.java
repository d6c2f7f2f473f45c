package app.network;

import kotlin.jvm.functions.Function0;

/** Work handed to an executor: kind 10 runs an import task's Function0. */
public final class CallbackRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public CallbackRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                ((Function0<?>) target).invoke();
                break;
        }
    }
}
