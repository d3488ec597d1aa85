/*
 * Carries upload progress and the final outcome across a Binder. asInterface gives a caller the
 * local implementation when the binder is in its own process; otherwise it gives a Proxy that
 * writes the token and arguments, transacts and waits. Stub.onTransact checks the token, reads the
 * arguments in the order they were written and calls onProgress or onFinished on the
 * implementation.
 */
package com.fensafen.dcloud.baseapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress and outcome of a user upload (IDCloudService.userUploadProgress). Written like
 * IDCloudService: the client implements Stub, the service calls a Proxy.
 */
public interface ICallbackUserUploadInterface extends IInterface {
    /**
     * count of total items uploaded so far.
     */
    public void onProgress(int count, int total) throws RemoteException;

    /**
     * resultCode 0 = success; title and message are shown to the user.
     */
    public void onFinished(int resultCode, String title, String message) throws RemoteException;

    /**
     * Receiving half; attachInterface registers the object so a lookup in the same process returns
     * it directly.
     */
    public static abstract class Stub extends Binder implements ICallbackUserUploadInterface {
        private static final String DESCRIPTOR = "com.fensafen.dcloud.baseapp.ICallbackUserUploadInterface";

        /**
         * Codes shared with the Proxy; changing one side alone routes calls to the wrong method.
         */
        static final int TRANSACTION_onProgress = 1;
        static final int TRANSACTION_onFinished = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives the implementation, and any other binder
         * gets a new Proxy.
         */
        public static ICallbackUserUploadInterface asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ICallbackUserUploadInterface))) {
                return ((ICallbackUserUploadInterface)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Two ints, count first and then total, as the Proxy writes them.
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int count = data.readInt();
                    int total = data.readInt();
                    this.onProgress(count, total);
                    reply.writeNoException();
                    return true;
                }
                // resultCode comes before the two strings.
                case TRANSACTION_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    // A null title written by the sender arrives as null.
                    String title = data.readString();
                    String message = data.readString();
                    this.onFinished(resultCode, title, message);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending half: each call fills a pooled Parcel and recycles both parcels in the finally
         * block.
         */
        private static class Proxy implements ICallbackUserUploadInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onProgress(int count, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(count);
                    _data.writeInt(total);
                    // The transact is synchronous, so the sender waits until onProgress has run on
                    // the receiver.
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFinished(int resultCode, String title, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    // title and message are written after resultCode, the order in which
                    // onTransact reads them.
                    _data.writeString(title);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onFinished, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
