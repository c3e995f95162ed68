/*
 * Carries the init and addImage calls over Android's binder. The proxy writes the interface token,
 * then the arguments in a fixed order, and blocks on transact. The Stub's onTransact checks the
 * token, reads the arguments in the same order, calls the service's implementation and writes an
 * empty reply. The writes in call and the reads in onTransact must stay matched, and both sides
 * must share DESCRIPTOR and the transaction codes.
 */
package com.android.wondershare.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The merge service's binder interface: a client names the merge method and style, then adds the
 * images by number. Stub is the service side; asInterface gives a client the same calls (in the
 * same process, the Stub itself; across processes, a proxy over the binder).
 */
public interface ImageMergeAidl extends IInterface {
	void init(String method, String style) throws RemoteException;

	void addImage(String path, int num) throws RemoteException;

	abstract class Stub extends Binder implements ImageMergeAidl {
		private static final String DESCRIPTOR = "com.android.wondershare.aidl.ImageMergeAidl";
		/**
		 * The codes count up from FIRST_CALL_TRANSACTION, and the proxy and onTransact must use
		 * the same numbers.
		 */
		static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_addImage = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ImageMergeAidl asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// In the service's own process the binder hands back the Stub itself, so calls run
			// directly without parcels.
			if (local instanceof ImageMergeAidl) {
				return (ImageMergeAidl) local;
			}
			return new ImageMergeAidl() {
				public void init(String method, String style) throws RemoteException {
					call(TRANSACTION_init, method, style, 0);
				}

				public void addImage(String path, int num) throws RemoteException {
					call(TRANSACTION_addImage, path, null, num);
				}

				private void call(int code, String a, String b, int n) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeString(a);
						// init writes two strings; addImage writes the path and then num, the same
						// order onTransact reads them.
						if (code == TRANSACTION_init) {
							data.writeString(b);
						} else {
							data.writeInt(n);
						}
						binder.transact(code, data, reply, 0);
						// Rethrows on the calling side any exception the service wrote into the
						// reply.
						reply.readException();
					} finally {
						data.recycle();
						reply.recycle();
					}
				}

				public IBinder asBinder() {
					return binder;
				}
			};
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_init || code == TRANSACTION_addImage) {
				data.enforceInterface(DESCRIPTOR);
				if (code == TRANSACTION_init) {
					init(data.readString(), data.readString());
				} else {
					addImage(data.readString(), data.readInt());
				}
				reply.writeNoException();
				return true;
			}
			// Any other code, such as the platform's interface-descriptor query, gets Binder's
			// default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
