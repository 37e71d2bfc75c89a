/*
 * Defines a Binder interface that lets another process control an open dialog: dismiss it, read
 * its current UI values as a Bundle, and push new values into it. Stub receives calls, checks the
 * interface token and dispatches by transaction code; Proxy packs arguments into a Parcel and
 * makes blocking transact calls. getUIValues is the only call with a result: the Stub writes the
 * no-exception marker first and the Bundle second, and the Proxy reads them back in that same
 * order. A dialog host hands one of these to the client through IRemoteDialogCallback.onShow.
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
 * Remote dialog controller to manage the dialog.
 */
public interface IRemoteDialogController extends IInterface {
    /**
     * Checked by enforceInterface on every call transaction, so the sending and receiving sides
     * must use the same string.
     */
    public static final String DESCRIPTOR = "com.xiaomi.account.remoteui.IRemoteDialogController";

    public static abstract class Stub extends Binder implements IRemoteDialogController {
        /**
         * These codes are shared between Proxy and onTransact; changing them breaks peers that use
         * the current values.
         */
        static final int TRANSACTION_dismiss = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getUIValues = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateUIValues = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub(){
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Yields null for a null binder, the in-process Stub when queryLocalInterface finds it, or
         * a Proxy that forwards each call over transact.
         */
        public static IRemoteDialogController asInterface(IBinder obj){
            if(obj == null){
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin != null && iin instanceof IRemoteDialogController){
                return (IRemoteDialogController)iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            // Only user call codes carry the interface token; system transactions such as
            // INTERFACE_TRANSACTION skip the check.
            if(IBinder.FIRST_CALL_TRANSACTION <= code && code <= IBinder.LAST_CALL_TRANSACTION){
                data.enforceInterface(DESCRIPTOR);
            }
            switch(code){
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_dismiss:
                this.dismiss();
                reply.writeNoException();
                return true;
            case TRANSACTION_getUIValues:
                Bundle uiValues = this.getUIValues();
                // The no-exception marker must come before the result, because Proxy.getUIValues
                // calls readException before it reads the Bundle.
                reply.writeNoException();
                // Writes 1 and then the Bundle, or 0 when getUIValues returned null;
                // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value.
                ParcelHelper.writeParcelable(reply, uiValues, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            case TRANSACTION_updateUIValues:
                // Reuses the uiValues variable declared in the previous case, because all cases of
                // a switch share one scope.
                uiValues = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                this.updateUIValues(uiValues);
                reply.writeNoException();
                return true;
            }
            // Unhandled codes are passed on to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteDialogController{
            private IBinder remote;

            Proxy(IBinder obj){
                this.remote = obj;
            }

            @Override
            public IBinder asBinder(){
                return this.remote;
            }

            @Override
            public void dismiss() throws RemoteException{
                Parcel data = null;
                Parcel reply = null;
                try{
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A blocking call (flags 0) that returns only after the remote dismiss has
                    // finished or recorded an exception.
                    this.remote.transact(TRANSACTION_dismiss, data, reply, 0);
                    reply.readException();
                }finally{
                    if(reply != null){
                        reply.recycle();
                    }
                    if(data != null){
                        data.recycle();
                    }
                }
            }

            @Override
            public Bundle getUIValues() throws RemoteException{
                Parcel data = null;
                Parcel reply = null;
                // Stays null if readException throws, in which case the exception propagates after
                // the finally block recycles both Parcels.
                Bundle uiValues = null;
                try{
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getUIValues, data, reply, 0);
                    reply.readException();
                    // Read only after readException has confirmed that no exception was recorded;
                    // a 0 presence flag gives back null.
                    uiValues = ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                }finally{
                    if(reply != null){
                        reply.recycle();
                    }
                    if(data != null){
                        data.recycle();
                    }
                }
                return uiValues;
            }

            @Override
            public void updateUIValues(Bundle uiValues) throws RemoteException{
                Parcel data = null;
                Parcel reply = null;
                try{
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null uiValues is sent as a single 0, and the Stub passes it on as null to
                    // updateUIValues.
                    ParcelHelper.writeParcelable(data, uiValues, 0);
                    this.remote.transact(TRANSACTION_updateUIValues, data, reply, 0);
                    reply.readException();
                }finally{
                    if(reply != null){
                        reply.recycle();
                    }
                    if(data != null){
                        data.recycle();
                    }
                }

            }
        }
    }

    /**
     * Dismiss dialog.
     */
    public void dismiss() throws RemoteException;

    /**
     * Get the ui values of the dialog.
     * <p>
     * @return bundle which be parceled.
     * <p>
     * @throws RemoteException
     */
    public Bundle getUIValues() throws RemoteException;

    /**
     * Update dialog ui.
     * <p>
     * @param uiValues the ui values to update.
     * @throws RemoteException
     */
    public void updateUIValues(Bundle uiValues) throws RemoteException;

    /**
     * Default implementation for remote interface of IRemoteDialogController.
     */
    public class Default implements IRemoteDialogController{
        @Override
        public IBinder asBinder(){
            return null;
        }
        @Override
        public void dismiss(){
            // no-op
        }
        @Override
        public Bundle getUIValues() {
            // Returns null, which callers see the same way as a remote side that has no values.
            return null;
        }
        @Override
        public void updateUIValues(Bundle uiValues){
            // no-op
        }
    }

    /**
     * Parcel helper.
     */
    public static class ParcelHelper {

        /**
         * Reads the presence int: nonzero means the creator builds the object from the following
         * bytes, zero means null and nothing more is read.
         */
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 followed by the object's own data, or 0 for null, matching what readParcelable
         * expects.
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
