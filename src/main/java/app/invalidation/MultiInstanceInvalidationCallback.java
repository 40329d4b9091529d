package app.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single one-way call that carries a string array. The interface token
 * written by the proxy must equal the one enforced in onTransact, or the call is rejected.
 */
public interface MultiInstanceInvalidationCallback extends IInterface {

    abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {
        private static class Proxy2 implements MultiInstanceInvalidationCallback {
            private IBinder remote;

            Proxy2(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onInvalidation(String[] strArr) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    parcelObtain.writeStringArray(strArr);
                    // The one-way flag means the caller does not block and no reply is read, which
                    // is why the reply parcel is null. Call code 1 must match the code dispatched
                    // in onTransact.
                    remote.transact(1, parcelObtain, null, Binder.FLAG_ONEWAY);
                } finally {
                    parcelObtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static MultiInstanceInvalidationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            // A caller in the same process gets the local object back directly. Any other caller
            // gets a proxy that marshals the call through the binder.
            return (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof MultiInstanceInvalidationCallback)) ? new Proxy2(iBinder) : (MultiInstanceInvalidationCallback) iInterfaceQueryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user call codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION arrive without one, so enforcing the token on them would fail.
            if (i >= 1 && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            }
            if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            }
            // The array is read back in the order the proxy wrote it. There is no reply for a
            // one-way call.
            onInvalidation(parcel.createStringArray());
            return true;
        }
    }

    void onInvalidation(String[] strArr) throws RemoteException;
}
