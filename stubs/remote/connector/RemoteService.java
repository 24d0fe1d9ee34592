// Stand-in for remote.connector.RemoteService, the binder interface of another app's connector
// service (outside code). The app only obtains the interface and calls no method on it, so this
// declares none.
package remote.connector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the remote connector service.
 */
public interface RemoteService extends IInterface {

    /**
     * Local side of the interface, and the entry point that wraps a received binder.
     */
    abstract class Stub extends Binder implements RemoteService {
        public static final String DESCRIPTOR = "remote.connector.RemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a proxy over
         * the binder; null for a null binder.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Remote side: holds the binder; there are no methods to transact.
         */
        private static class Proxy implements RemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
