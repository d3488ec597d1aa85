/*
 * Carries the two palette synchronisation events, start and then finish, across a Binder.
 * asInterface hands a caller either the local implementation or a Proxy. The Proxy writes the
 * token and arguments, transacts and waits for the reply. Stub.onTransact checks the token, reads
 * the arguments in the same order and calls the implementation. The two transaction codes and the
 * field order of finishedSynchronize belong to both sides.
 */
package com.fensafen.dcloud.baseapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Palette synchronisation events of the D-Cloud app (set with IDCloudService.setPaletteCallback).
 * Written like IDCloudService: the client implements Stub, the service calls a Proxy.
 */
public interface ICallbackPaletteInterface extends IInterface {
    /**
     * Sent with no arguments: the parcel holds only the interface token.
     */
    public void startSynchronize() throws RemoteException;

    /**
     * The lists arrive as ArrayLists (receivers cast them).
     */
    public void finishedSynchronize(boolean success, List<String> idList, List<String> nameList, int[] paletteTypeList, int[] publicList, int offset, int size) throws RemoteException;

    /**
     * Receiving half; the constructor registers it under DESCRIPTOR so queryLocalInterface finds
     * it in its own process.
     */
    public static abstract class Stub extends Binder implements ICallbackPaletteInterface {
        private static final String DESCRIPTOR = "com.fensafen.dcloud.baseapp.ICallbackPaletteInterface";

        /**
         * onTransact and the Proxy methods must agree on these codes, or calls reach the wrong
         * method.
         */
        static final int TRANSACTION_startSynchronize = 1;
        static final int TRANSACTION_finishedSynchronize = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives the implementation itself, and any other
         * binder gets a new Proxy.
         */
        public static ICallbackPaletteInterface asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ICallbackPaletteInterface))) {
                return ((ICallbackPaletteInterface)iin);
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
                // The framework's descriptor query, answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startSynchronize: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startSynchronize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finishedSynchronize: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true; the Proxy writes 1 or 0.
                    boolean success = (0!=data.readInt());
                    List<String> idList = data.createStringArrayList();
                    List<String> nameList = data.createStringArrayList();
                    // Null arrays written by the sender arrive as null, not as empty arrays.
                    int[] paletteTypeList = data.createIntArray();
                    int[] publicList = data.createIntArray();
                    // offset and size are the last two fields and are read after the four lists,
                    // matching the write order in the Proxy.
                    int offset = data.readInt();
                    int size = data.readInt();
                    this.finishedSynchronize(success, idList, nameList, paletteTypeList, publicList, offset, size);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallbackPaletteInterface {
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
            public void startSynchronize() throws RemoteException {
                // Parcels are recycled in the finally block, also when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startSynchronize, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finishedSynchronize(boolean success, List<String> idList, List<String> nameList, int[] paletteTypeList, int[] publicList, int offset, int size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag travels as the int 1 or 0, matching the read in onTransact.
                    _data.writeInt(((success)?(1):(0)));
                    _data.writeStringList(idList);
                    _data.writeStringList(nameList);
                    _data.writeIntArray(paletteTypeList);
                    _data.writeIntArray(publicList);
                    _data.writeInt(offset);
                    _data.writeInt(size);
                    // Blocks until the receiver's finishedSynchronize returns; readException then
                    // rethrows any exception it reported.
                    mRemote.transact(Stub.TRANSACTION_finishedSynchronize, _data, _reply, 0);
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
