/*
 * Wraps a service in a Binder so that a client in the same process, once bound, can reach the
 * service object through serviceReference.
 */
package quavonix.folk.radio.ws;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process clients: it hands them the service itself. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive; get() may return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
