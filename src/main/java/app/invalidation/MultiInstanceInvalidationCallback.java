/*
 * Defines a one-method Binder interface that carries an array of table names across processes.
 * Stub is the receiving side: a subclass implements onInvalidation, and onTransact unpacks
 * incoming calls into it. Proxy is the sending side: it packs the names under the same interface
 * token and sends a one-way transaction. asInterface picks between them, returning the local
 * object when the binder lives in the same process and a Proxy otherwise.
 */
package app.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {

    abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {
        private static class Proxy implements MultiInstanceInvalidationCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onInvalidation(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(tables);
                    // One-way with a null reply, so the caller does not block and no result or
                    // remote exception comes back.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the token so the local lookup in asInterface finds it
            // in-process.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        /**
         * A null binder gives null; a local object of another interface type still gets wrapped in
         * a Proxy.
         */
        public static MultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            return (local == null || !(local instanceof MultiInstanceInvalidationCallback)) ? new Proxy(binder) : (MultiInstanceInvalidationCallback) local;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must carry the matching token, and enforceInterface throws
            // SecurityException otherwise.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            }
            // Only the first call code is handled here; other codes go to Binder's default
            // handling.
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            onInvalidation(data.createStringArray());
            return true;
        }
    }

    void onInvalidation(String[] tables) throws RemoteException;
}
