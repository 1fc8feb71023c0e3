/*
 * Defines a two-method Binder interface and the hand-written Stub and Proxy pair that carries it
 * between processes. A client passes a binder to asInterface. If the binder belongs to the same
 * process, asInterface returns the implementation itself; otherwise it wraps the binder in a
 * Proxy. Each Proxy method writes the interface token and one string into a Parcel, sends it under
 * a transaction code, then reads an exception header and the result. Stub.onTransact reads the
 * same fields in the same order, calls the concrete implementation and writes the result back, so
 * both sides must change together.
 */
package android.weldavia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainService extends IInterface
{
    int isUrlAllowed(String url) throws RemoteException;

    String getCustomBadwords(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IMainService {
        /**
         * The proxy writes this as the interface token and the receiving side checks it with
         * enforceInterface, so both ends must use exactly this string.
         */
        private static final String DESCRIPTOR = "android.weldavia.IMainService";
        /**
         * These codes are part of the wire contract: the Proxy sends them and onTransact switches
         * on them, so renumbering only one side routes calls to the wrong method.
         */
        static final int TRANSACTION_getCustomBadwords = 2;
        static final int TRANSACTION_isUrlAllowed = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, not a proxy. queryLocalInterface finds the object attached in
         * the Stub constructor, so a same-process caller reaches the implementation directly with
         * no parceling.
         */
        public static IMainService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMainService)
                return (IMainService) local;
            else
                return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String packageName;
            // Only getCustomBadwords breaks out to the shared tail below. Every other path
            // returns, so packageName is always assigned when it is read.
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);

                // Answers the standard interface query by writing the descriptor, so the other
                // side can identify which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_isUrlAllowed:
                    // enforceInterface throws SecurityException if the parcel's leading token is
                    // not DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    int allowed = isUrlAllowed(url);
                    // The exception header has to come before the result, because the Proxy calls
                    // readException before readInt or readString.
                    reply.writeNoException();
                    reply.writeInt(allowed);
                    return true;

                case TRANSACTION_getCustomBadwords:
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    break;
            }
            String badwords = getCustomBadwords(packageName);
            reply.writeNoException();
            reply.writeString(badwords);
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMainService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int isUrlAllowed(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    // Flag 0 makes the call synchronous: transact blocks until the remote
                    // onTransact has filled reply.
                    mRemote.transact(TRANSACTION_isUrlAllowed, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels come from the pool via obtain. They go back in finally, even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCustomBadwords(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getCustomBadwords, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Not declared by IMainService; it returns the same token the proxy writes into every
             * request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }
    }

}
