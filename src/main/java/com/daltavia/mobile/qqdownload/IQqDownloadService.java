/*
 * Server side of the download-service Binder interface. QqDownloadServiceStub registers itself
 * under DESCRIPTOR, decodes each incoming transaction, calls the matching abstract method and
 * writes its result into the reply. Callbacks arrive as binders and are wrapped with
 * CallbackStub.asInterface before registration.
 */
package com.daltavia.mobile.qqdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IQqDownloadService extends IInterface {
	public void registerCallback(IQqDownloadCallback callback) throws RemoteException;

	public void unregisterCallback(IQqDownloadCallback callback) throws RemoteException;

	public boolean isAvailable() throws RemoteException;

	public abstract int addTask(QTASKINFO task) throws RemoteException;

	public int removeTasks(String taskID, List<String> files, boolean cancel) throws android.os.RemoteException;

	public boolean isRunning() throws android.os.RemoteException;

	public int getStatus() throws RemoteException;
	
	static abstract class QqDownloadServiceStub extends Binder implements IQqDownloadService {
		private static final String DESCRIPTOR = "com.daltavia.mobile.qqdownload.IHttpKernelService";

		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isAvailable = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_addTask = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_removeTasks = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 6;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public QqDownloadServiceStub() {
			// Attaching the interface makes queryLocalInterface on this binder return the stub
			// itself, so in-process callers skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// A null binder in the parcel reaches registerCallback as null, since asInterface
				// maps null to null.
				this.registerCallback(IQqDownloadCallback.CallbackStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IQqDownloadCallback.CallbackStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case TRANSACTION_isAvailable: {
				data.enforceInterface(DESCRIPTOR);
				boolean available = this.isAvailable();
				reply.writeNoException();
				// Booleans travel as ints: 1 for true, 0 for false.
				reply.writeInt((available ? 1 : 0));
				break;
			}
			case TRANSACTION_addTask: {
				data.enforceInterface(DESCRIPTOR);
				QTASKINFO task;
				// A leading int flag tells whether a QTASKINFO follows; 0 means the caller sent
				// null, and addTask then receives null.
				if (0 != data.readInt()) {
					task = QTASKINFO.CREATOR.createFromParcel(data);
				} else {
					task = null;
				}
				int ret = this.addTask(task);
				reply.writeNoException();
				reply.writeInt(ret);
				break;
			}
			case TRANSACTION_removeTasks: {
				data.enforceInterface(DESCRIPTOR);

				String taskID_ = data.readString();
				// Reads a string, then a string list, then an int flag, where any nonzero value
				// means cancel.
				List<String> files_ = data.createStringArrayList();
				boolean cancel_ = (0 != data.readInt()) ? true : false;

				int result = this.removeTasks(taskID_, files_, cancel_);

				reply.writeNoException();
				reply.writeInt(result);

				break;
			}
			case TRANSACTION_isRunning: {
				data.enforceInterface(DESCRIPTOR);
				// The method runs for its side effects, but its result is discarded.
				isRunning();
				reply.writeNoException();
				// 始终返回 0
				reply.writeInt(0);
				break;
			}
			case TRANSACTION_getStatus: {
				data.enforceInterface(DESCRIPTOR);
				int ret = this.getStatus();
				reply.writeNoException();
				reply.writeInt(ret);
				break;
			}
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
			// Cases that are handled break out here and report the transaction as consumed.
			return true;
		}
	}
}
