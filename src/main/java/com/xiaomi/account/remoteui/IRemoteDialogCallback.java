/*
 * Defines a Binder interface through which a dialog shown in another process reports back to the
 * client when it is shown, dismissed or clicked. Stub is the receiving side: onTransact checks the
 * interface token, reads the arguments in the same order the Proxy wrote them, and calls the
 * abstract methods. Proxy is the sending side: it packs arguments into a Parcel, makes a blocking
 * transact call, and rethrows any exception the receiver recorded in the reply. onShow passes an
 * IRemoteDialogController binder so the receiver can drive the dialog. ParcelHelper sends a Bundle
 * that may be null as an int presence flag followed by its body.
 */
package com.xiaomi.account.remoteui;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback from the remote dialog.
 */
public interface IRemoteDialogCallback extends IInterface {
    /**
     * Written first into every call's data Parcel and checked again by onTransact, so both ends
     * must use exactly this string or enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "com.xiaomi.account.remoteui.IRemoteDialogCallback";

    public static abstract class Stub extends Binder implements IRemoteDialogCallback {
        /**
         * The Proxy and onTransact must agree on these codes, so renumbering or reordering them
         * breaks peers built against the current numbering.
         */
        static final int TRANSACTION_onShow = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDismiss = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onClick = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // asInterface skips the Proxy when caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when the binder lives in this process,
         * and otherwise a new Proxy that forwards each call through transact.
         */
        public static IRemoteDialogCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IRemoteDialogCallback)) {
                return ((IRemoteDialogCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the call range carry an interface token, so system codes such as
            // INTERFACE_TRANSACTION are answered without the check.
            if ((IBinder.FIRST_CALL_TRANSACTION <= code) && (code <= (IBinder.LAST_CALL_TRANSACTION))) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case (IBinder.INTERFACE_TRANSACTION):
                    reply.writeString(DESCRIPTOR);
                    return true;
                case (TRANSACTION_onShow):
                    // A null binder written by the sender comes back from asInterface as a null
                    // controller, so onShow implementations may receive null.
                    IRemoteDialogController controller = IRemoteDialogController.Stub.asInterface(data.readStrongBinder());
                    this.onShow(controller);
                    reply.writeNoException();
                    return true;
                case (TRANSACTION_onDismiss):
                    this.onDismiss();
                    reply.writeNoException();
                    return true;
                case (TRANSACTION_onClick):
                    String action = data.readString();
                    // The action must be read before the Bundle because Proxy.onClick writes them
                    // in that order; the Bundle is null when the sender wrote a 0 flag.
                    Bundle uiValues = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                    this.onClick(action, uiValues);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here, including unknown ones, fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteDialogCallback {
            private IBinder remote;

            Proxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onShow(IRemoteDialogController controller) throws RemoteException {
                // Starting both Parcels at null lets the finally block recycle only the ones that
                // were obtained, even when transact or readException throws.
                Parcel data = null;
                Parcel reply = null;
                try {
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(controller);
                    // Flags 0 makes this a blocking call that returns only after the remote
                    // onTransact has written the reply.
                    this.remote.transact(TRANSACTION_onShow, data, reply, 0);
                    // Throws here if the receiver recorded an exception in the reply instead of
                    // calling writeNoException.
                    reply.readException();
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                    if (data != null) {
                        data.recycle();
                    }
                }
            }

            @Override
            public void onDismiss() throws RemoteException {
                Parcel data = null;
                Parcel reply = null;
                try {
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onDismiss, data, reply, 0);
                    reply.readException();
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                    if (data != null) {
                        data.recycle();
                    }
                }
            }

            @Override
            public void onClick(String action, Bundle uiValues) throws RemoteException {
                Parcel data = null;
                Parcel reply = null;
                try {
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    // Writes 1 and then the Bundle, or just 0 when uiValues is null, which is how
                    // a null Bundle reaches the receiver as null.
                    ParcelHelper.writeParcelable(data, uiValues, 0);
                    this.remote.transact(TRANSACTION_onClick, data, reply, 0);
                    reply.readException();
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                    if (data != null) {
                        data.recycle();
                    }
                }
            }
        }
    }

    /**
     * This method will be called when the dialog window is shown.
     * <p>
     * @param controller see {@link IRemoteDialogController}
     * @throws RemoteException
     */
    public void onShow(IRemoteDialogController controller) throws RemoteException;

    /**
     * This method will be called when the dialog window is dismissed or cancelled.
     * <p>
     * @throws RemoteException
     */
    public void onDismiss() throws RemoteException;

    /**
     * This method will be called when a button of the dialog window is clicked.
     * <p>
     * @throws RemoteException
     */
    public void onClick(String action, Bundle uiValues) throws RemoteException;

    /**
     * Default implementation for remote interface of IRemoteDialogCallback.
     */
    public class Default implements IRemoteDialogCallback {

        @Override
        public IBinder asBinder() {
            // No binder backs this implementation, so asBinder has nothing to return.
            return null;
        }

        @Override
        public void onShow(IRemoteDialogController controller) {
            // no-op
        }

        @Override
        public void onDismiss() {
            // no-op
        }

        @Override
        public void onClick(String action, Bundle uiValues) {
            // no-op
        }
    }

    /**
     * Parcel helper.
     */
    public static class ParcelHelper {

        /**
         * Reads the flag written by writeParcelable: any nonzero value means a body follows and
         * the creator builds it; zero yields null without reading more. For example, a null Bundle
         * is sent as a single 0 and read back as null.
         */
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Always writes the int flag before the body so the reader knows whether to call the
         * creator; a null object costs only that one int.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T t, int flags) {
            if (t != null) {
                out.writeInt(1);
                t.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
