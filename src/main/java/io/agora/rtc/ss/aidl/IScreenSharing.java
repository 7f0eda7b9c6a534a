package io.agora.rtc.ss.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Java that IScreenSharing.aidl stands for: a client drives the screen sharing service
 * through it and registers an INotification for its events.
 */
public interface IScreenSharing extends IInterface {
    void registerCallback(INotification callback) throws RemoteException;

    void unregisterCallback(INotification callback) throws RemoteException;

    void startShare() throws RemoteException;

    void stopShare() throws RemoteException;

    void renewToken(String token) throws RemoteException;

    void enableScreenCapture(boolean enabled) throws RemoteException;

    void enableAudioCapture(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements IScreenSharing {
        private static final String DESCRIPTOR = "io.agora.rtc.ss.aidl.IScreenSharing";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startShare = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopShare = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_renewToken = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_enableScreenCapture = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_enableAudioCapture = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScreenSharing asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IScreenSharing) {
                return (IScreenSharing) iin;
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
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_enableAudioCapture) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    registerCallback(INotification.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(INotification.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startShare:
                    startShare();
                    break;
                case TRANSACTION_stopShare:
                    stopShare();
                    break;
                case TRANSACTION_renewToken:
                    renewToken(data.readString());
                    break;
                case TRANSACTION_enableScreenCapture:
                    enableScreenCapture(data.readInt() != 0);
                    break;
                default:
                    enableAudioCapture(data.readInt() != 0);
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IScreenSharing {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, INotification callback, String text, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code <= TRANSACTION_unregisterCallback) {
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    } else if (code == TRANSACTION_renewToken) {
                        data.writeString(text);
                    } else if (code >= TRANSACTION_enableScreenCapture) {
                        data.writeInt(value);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(INotification callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback, null, 0);
            }

            @Override
            public void unregisterCallback(INotification callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback, null, 0);
            }

            @Override
            public void startShare() throws RemoteException {
                call(TRANSACTION_startShare, null, null, 0);
            }

            @Override
            public void stopShare() throws RemoteException {
                call(TRANSACTION_stopShare, null, null, 0);
            }

            @Override
            public void renewToken(String token) throws RemoteException {
                call(TRANSACTION_renewToken, null, token, 0);
            }

            @Override
            public void enableScreenCapture(boolean enabled) throws RemoteException {
                call(TRANSACTION_enableScreenCapture, null, null, enabled ? 1 : 0);
            }

            @Override
            public void enableAudioCapture(boolean enabled) throws RemoteException {
                call(TRANSACTION_enableAudioCapture, null, null, enabled ? 1 : 0);
            }
        }
    }
}
