/*
 * Gives the sendExternalContents callback a Binder identity: an implementation extends Stub and is
 * passed as an IBinder, and asInterface turns a received binder back into either that local object
 * or a Proxy.
 */
package com.fensafen.dcloud.baseapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback of IDCloudService.sendExternalContents. Its progress calls are not used by this
 * client, so the interface carries only the binder plumbing.
 */
public interface ICallbackProgressInterface extends IInterface {

    /**
     * There is no onTransact override, so every incoming code goes to Binder.onTransact.
     */
    public static abstract class Stub extends Binder implements ICallbackProgressInterface {
        private static final String DESCRIPTOR = "com.fensafen.dcloud.baseapp.ICallbackProgressInterface";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallbackProgressInterface asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ICallbackProgressInterface))) {
                return ((ICallbackProgressInterface)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Holds only the remote binder; it has no calls to send.
         */
        private static class Proxy implements ICallbackProgressInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
