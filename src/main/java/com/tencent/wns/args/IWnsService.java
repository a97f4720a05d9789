package com.tencent.wns.args;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote WNS service's binder interface (written by hand in the way of RemoteCallback).
 */
public interface IWnsService extends IInterface {
    String DESCRIPTOR = "com.tencent.wns.ipc.IWnsService";

    boolean ping() throws RemoteException;

    int setClientInfo(Bundle info) throws RemoteException;

    void setExtraParam(String key, String value) throws RemoteException;

    long getSessionId() throws RemoteException;

    Map<Long, String> getServiceMap() throws RemoteException;

    void sendBundle(int type, Bundle args, RemoteCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWnsService {
        static final int PING = 1, SET_CLIENT_INFO = 2, SET_EXTRA_PARAM = 3, GET_SESSION_ID = 4, GET_SERVICE_MAP = 5, SEND_BUNDLE = 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWnsService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWnsService ? (IWnsService) local : new Proxy(binder);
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
            if (code < PING || code > SEND_BUNDLE) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case PING:
                    reply.writeNoException();
                    reply.writeInt(ping() ? 1 : 0);
                    return true;
                case SET_CLIENT_INFO: {
                    int r = setClientInfo(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case SET_EXTRA_PARAM:
                    setExtraParam(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case GET_SESSION_ID: {
                    long r = getSessionId();
                    reply.writeNoException();
                    reply.writeLong(r);
                    return true;
                }
                case GET_SERVICE_MAP: {
                    Map<Long, String> r = getServiceMap();
                    reply.writeNoException();
                    reply.writeMap(r);
                    return true;
                }
                default: {
                    int type = data.readInt();
                    Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    IBinder cb = data.readStrongBinder();
                    sendBundle(type, args, cb == null ? null : RemoteCallback.RemoteCallbackStub.asInterface(cb));
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static final class Proxy implements IWnsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void writeBundle(Parcel p, Bundle b) {
                if (b == null) {
                    p.writeInt(0);
                } else {
                    p.writeInt(1);
                    b.writeToParcel(p, 0);
                }
            }

            @Override
            public boolean ping() throws RemoteException {
                Parcel r = call(PING, start());
                boolean v = r.readInt() != 0;
                r.recycle();
                return v;
            }

            @Override
            public int setClientInfo(Bundle info) throws RemoteException {
                Parcel data = start();
                writeBundle(data, info);
                Parcel r = call(SET_CLIENT_INFO, data);
                int v = r.readInt();
                r.recycle();
                return v;
            }

            @Override
            public void setExtraParam(String key, String value) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeString(value);
                call(SET_EXTRA_PARAM, data).recycle();
            }

            @Override
            public long getSessionId() throws RemoteException {
                Parcel r = call(GET_SESSION_ID, start());
                long v = r.readLong();
                r.recycle();
                return v;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Map<Long, String> getServiceMap() throws RemoteException {
                Parcel r = call(GET_SERVICE_MAP, start());
                HashMap<Long, String> v = r.readHashMap(getClass().getClassLoader());
                r.recycle();
                return v;
            }

            @Override
            public void sendBundle(int type, Bundle args, RemoteCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                writeBundle(data, args);
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(SEND_BUNDLE, data).recycle();
            }
        }
    }
}
