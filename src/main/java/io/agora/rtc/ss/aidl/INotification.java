/*
 * Binder plumbing for one oneway call: the sender gets a Proxy from asInterface and calls onEvent,
 * which packs the descriptor and two ints into a Parcel; the receiver's Stub subclass unpacks them
 * in onTransact and runs its own onEvent.
 */
package io.agora.rtc.ss.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Java that INotification.aidl stands for: the screen sharing service tells its client of an
 * event (event id, error code). Oneway, as the service broadcasts it to every client.
 */
public interface INotification extends IInterface {
    void onEvent(int event, int error) throws RemoteException;

    abstract class Stub extends Binder implements INotification {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both ends must share this exact string.
         */
        private static final String DESCRIPTOR = "io.agora.rtc.ss.aidl.INotification";
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INotification asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this finds the Stub itself, so calls go straight to it without
            // any Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INotification) {
                return (INotification) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onEvent) {
                data.enforceInterface(DESCRIPTOR);
                // Reads event then error, the order Proxy writes them; changing one side alone
                // swaps the two values.
                onEvent(data.readInt(), data.readInt());
                return true;
            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INotification {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onEvent(int event, int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(event);
                    data.writeInt(error);
                    // FLAG_ONEWAY with a null reply parcel: transact returns without waiting for
                    // onEvent to run.
                    mRemote.transact(TRANSACTION_onEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // In finally so the Parcel is recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
