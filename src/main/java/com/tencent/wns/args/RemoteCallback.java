/*
 * Hand-written Binder plumbing for a one-method callback that carries a Bundle between processes.
 * A caller wraps any IBinder with asInterface. In the same process it gets the stub itself; across
 * processes it gets a proxy that marshals the Bundle into a Parcel and sends transaction 1. The
 * stub's onTransact unpacks that Parcel and calls the subclass's deliver. Both sides must use the
 * same descriptor string and codes.
 */
package com.tencent.wns.args;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 用于进程间通信的回调Listener
 */
public interface RemoteCallback extends IInterface {

    public void deliver(Bundle variabled) throws RemoteException;

    public static abstract class RemoteCallbackStub extends Binder implements RemoteCallback {

        private static final class RemoteCallbackProxy implements RemoteCallback {
            private IBinder remote;

            RemoteCallbackProxy(IBinder remoteBinder) {
                remote = remoteBinder;
            }

            public final IBinder asBinder() {
                return remote;
            }

            public final void deliver(Bundle res) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {

                    // The descriptor must match the one the stub checks with enforceInterface, or
                    // the call is rejected.
                    _data.writeInterfaceToken("com.tencent.wns.ipc.IRemoteCallback");

                    // The leading int is a null marker: 1 means a Bundle follows, 0 means the
                    // receiver gets null.
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 means not one-way, so the caller blocks until the remote deliver has
                    // returned.
                    remote.transact(1, _data, _reply, 0);

                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static RemoteCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("com.tencent.wns.ipc.IRemoteCallback");
            // A binder from this process already holds the stub, so calls go to it directly
            // without marshalling.
            return local instanceof RemoteCallback ? (RemoteCallback) local : new RemoteCallbackProxy(binder);
        }

        public RemoteCallbackStub() {
            // Registering the descriptor lets queryLocalInterface find this object in asInterface.
            attachInterface(this, "com.tencent.wns.ipc.IRemoteCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.tencent.wns.ipc.IRemoteCallback");
                    Bundle res = null;
                    if (data.readInt() != 0) {
                        res = Bundle.CREATOR.createFromParcel(data);
                    }
                    deliver(res);
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query without touching the subclass.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.tencent.wns.ipc.IRemoteCallback");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

    }
}
