/*
 * Sends two callback calls from one process to another over a Binder. A caller holding an IBinder
 * goes through asInterface, which returns the implementation itself when the binder lives in the
 * same process and otherwise a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, calls transact with the method's code and waits for the reply. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the implementation. The transaction codes and the argument order belong to both sides, so
 * they must change together.
 */
package com.fensafen.dcloud.baseapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback through which the D-Cloud app answers reqGetContentsData and the palette list
 * requests. Written like IDCloudService: the client implements Stub, the service calls a Proxy.
 */
public interface ICallbackInterface extends IInterface {
    /**
     * Image data of one content; null or empty data means the content could not be read.
     */
    public void onGetContentsData(String dcloudId, byte[] gif) throws RemoteException;

    /**
     * Progress (result 0, 1, 3) or outcome (result 2) of a palette list request.
     */
    public void onGetPaletteListMessage(int result, int index, int count, List<String> iconNameList, List<String> iconIdList, int[] drawOrderList, int[] typeList, int iconHeight, int iconWidth) throws RemoteException;

    /**
     * Receiving half: a subclass supplies the two callback methods and is handed out as an
     * IBinder. attachInterface in the constructor lets queryLocalInterface find the object again
     * in its own process.
     */
    public static abstract class Stub extends Binder implements ICallbackInterface {
        private static final String DESCRIPTOR = "com.fensafen.dcloud.baseapp.ICallbackInterface";

        /**
         * Codes sent with each transact; Stub and Proxy must use the same value for each method.
         */
        static final int TRANSACTION_onGetContentsData = 1;
        static final int TRANSACTION_onGetPaletteListMessage = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process gives the implementation itself, so
         * calls skip parcelling; any other binder gets a new Proxy.
         */
        public static ICallbackInterface asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ICallbackInterface))) {
                return ((ICallbackInterface)iin);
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
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGetContentsData: {
                    // Throws SecurityException when the parcel's token is not this descriptor,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String dcloudId = data.readString();
                    // Null when the sender wrote a null array, which the receiver takes as a
                    // content that could not be read.
                    byte[] gif = data.createByteArray();
                    this.onGetContentsData(dcloudId, gif);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetPaletteListMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    int index = data.readInt();
                    int count = data.readInt();
                    // The read order must equal the write order in Proxy.onGetPaletteListMessage:
                    // three ints, two string lists, two int arrays, then height and width.
                    List<String> iconNameList = data.createStringArrayList();
                    List<String> iconIdList = data.createStringArrayList();
                    int[] drawOrderList = data.createIntArray();
                    int[] typeList = data.createIntArray();
                    int iconHeight = data.readInt();
                    int iconWidth = data.readInt();
                    this.onGetPaletteListMessage(result, index, count, iconNameList, iconIdList, drawOrderList, typeList, iconHeight, iconWidth);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder.onTransact, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallbackInterface {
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
            public void onGetContentsData(String dcloudId, byte[] gif) throws RemoteException {
                // Both parcels come from the pool and go back to it in the finally block, also
                // when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dcloudId);
                    _data.writeByteArray(gif);
                    // Flags 0 make the call synchronous: it returns only after the remote method
                    // has run.
                    mRemote.transact(Stub.TRANSACTION_onGetContentsData, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply in place of
                    // writeNoException.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetPaletteListMessage(int result, int index, int count, List<String> iconNameList, List<String> iconIdList, int[] drawOrderList, int[] typeList, int iconHeight, int iconWidth) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    _data.writeInt(index);
                    _data.writeInt(count);
                    // A null list is written as a marker and arrives as null through
                    // createStringArrayList.
                    _data.writeStringList(iconNameList);
                    _data.writeStringList(iconIdList);
                    _data.writeIntArray(drawOrderList);
                    _data.writeIntArray(typeList);
                    _data.writeInt(iconHeight);
                    _data.writeInt(iconWidth);
                    mRemote.transact(Stub.TRANSACTION_onGetPaletteListMessage, _data, _reply, 0);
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
