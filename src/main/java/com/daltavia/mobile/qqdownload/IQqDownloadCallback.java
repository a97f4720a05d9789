/*
 * Defines the cross-process callback that carries download events to a client, along with its
 * Binder plumbing. A holder of an IBinder calls CallbackStub.asInterface and gets either a local
 * implementation or a CallbackProxy. Each proxy method writes its arguments into a Parcel under a
 * numbered transaction code, and CallbackStub.onTransact reads them back in the same order and
 * calls the matching abstract method. The codes, the descriptor and the argument order are shared
 * by both sides and must change together.
 */
package com.daltavia.mobile.qqdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQqDownloadCallback extends IInterface {
	
	public abstract void onTaskMessage(int taskId, String message) throws RemoteException;

	public abstract void onTaskStatus(int taskId, long statusNo) throws RemoteException;

	public abstract void onTaskProgress(int taskId, int percent, int speed) throws RemoteException;

	public abstract void onTaskError(int taskId) throws RemoteException;
	
	public abstract void onTaskStarted(int taskId) throws RemoteException;
	
	public abstract void onTaskErrorInfo(int taskId, int errorCode, String errorInfo) throws RemoteException;
	
	public abstract void onTaskPaused(int taskId) throws RemoteException;
	
	public abstract void onTaskSize(int taskId, long taskSize) throws RemoteException;
	

	/**
	 * Receiving half: subclasses implement the eight callback methods, and onTransact turns
	 * incoming transactions into calls on them.
	 */
	static abstract class CallbackStub extends Binder implements IQqDownloadCallback {
		private static final String DESCRIPTOR = "com.daltavia.mobile.qqdownload.IHttpKernelServiceCallback";
		/**
		 * Codes are assigned consecutively in declaration order; a sender numbered differently
		 * would dispatch to the wrong method.
		 */
		static final int TRANSACTION_onTaskMessage = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onTaskStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onTaskProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onTaskError = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onTaskStarted = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onTaskErrorInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onTaskPaused = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onTaskSize = IBinder.FIRST_CALL_TRANSACTION + 7;

		/**
		 * Cast an IBinder object into an IHttpKernelServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IQqDownloadCallback asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy, so callers must check the result.
			if ((obj == null)) {
				return null;
			}
			// If the binder lives in this process and has a matching interface attached under
			// DESCRIPTOR, it is returned directly and calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IQqDownloadCallback))) {
				return ((IQqDownloadCallback) iin);
			}
			return new CallbackProxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with the same string the proxy writes as
			// its interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_onTaskMessage: {
				// Throws SecurityException when the caller's interface token does not match
				// DESCRIPTOR, so a parcel written for another interface is rejected before any
				// field is read.
				data.enforceInterface(DESCRIPTOR);
				// Fields are read in exactly the order the proxy wrote them: int id, then string.
				int taskId = data.readInt();
				String message = data.readString();
				this.onTaskMessage(taskId, message);
				// Writes an empty exception header so the proxy's readException returns normally;
				// it is skipped if the handler throws.
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onTaskStatus: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				long statusNo = data.readLong();
				this.onTaskStatus(taskId, statusNo);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onTaskProgress: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				int percent = data.readInt();
				int speed = data.readInt();
				this.onTaskProgress(taskId, percent, speed);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onTaskError: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				this.onTaskError(taskId);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_onTaskStarted: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				this.onTaskStarted(taskId);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_onTaskErrorInfo: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				// The error code precedes the string, and a null info string round-trips as null.
				int errCode = data.readInt();
				String info = data.readString();

				this.onTaskErrorInfo(taskId, errCode, info);

				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onTaskPaused: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				this.onTaskPaused(taskId);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_onTaskSize: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				long taskSize = data.readLong();
				this.onTaskSize(taskId, taskSize);
				reply.writeNoException();

				return true;
			}
			}
			// Unhandled codes go to Binder's default handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sending half, used when the callback object is in another process; it keeps only the
		 * remote binder and holds no other state.
		 */
		private static final class CallbackProxy implements IQqDownloadCallback {
			private IBinder remote;

			/*
			 * Constructor, should be called from static Stub.asInterface.
			 */
			CallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onTaskMessage(int taskId, String message) throws RemoteException {
				// Parcels come from the framework's pool and must be recycled once; the finally
				// block does this even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					// The interface token lets the receiver's enforceInterface confirm that the
					// parcel targets this descriptor.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);
					data.writeString(message);

					// Flags 0 makes this a blocking two-way call: the thread waits until the
					// receiver's handler returns and the reply is filled.
					remote.transact(TRANSACTION_onTaskMessage, data, reply, 0);

					// Rethrows any exception the receiver wrote into the reply, so remote failures
					// surface here as local exceptions.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTaskStatus(int taskId, long statusNo) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);
					data.writeLong(statusNo);

					remote.transact(TRANSACTION_onTaskStatus, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTaskProgress(int taskId, int percent, int speed) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);
					data.writeInt(percent);
					// The order id, percent, speed matches the three readInt calls on the
					// receiving side.
					data.writeInt(speed);

					remote.transact(TRANSACTION_onTaskProgress, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void onTaskError(int taskId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);

					remote.transact(TRANSACTION_onTaskError, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public void onTaskStarted(int taskId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);

					remote.transact(TRANSACTION_onTaskStarted, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTaskErrorInfo(int taskId, int errCode, String info) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);
					data.writeInt(errCode);
					data.writeString(info);

					remote.transact(TRANSACTION_onTaskErrorInfo, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}
			
			@Override
			public void onTaskPaused(int taskId) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);

					remote.transact(TRANSACTION_onTaskPaused, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public void onTaskSize(int taskId, long taskSize) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskId);
					// The size goes as a long to match readLong on the receiving side.
					data.writeLong(taskSize);

					remote.transact(TRANSACTION_onTaskSize, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

		}
	}
}
