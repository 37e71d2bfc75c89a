/*
 * Joins an app-side IRemoteDialogCallback stub and a service-side IRemoteDialogController stub,
 * each wrapped in a ProcessBoundary so that every call crosses a Parcel. The service first gets
 * the callback by writing a RemoteDialogCallback into a Parcel and reading it back. It then calls
 * onShow with its wrapped controller, and the app reads the title, changes it and pushes it back.
 * onClick makes the app call dismiss, and the service answers that with onDismiss to the app.
 * onShow must run before onClick, because onClick uses the controller that onShow stored.
 */
package com.xiaomi.account.remoteui;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: plays both the app and the account service, and prints what each side
 * received. Run it with {@code mvn -q test -Dtest=RemoteDialogExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDialogExample {

    /**
     * The host's part, a stand-in for the process boundary: forwards each transaction to the real
     * stub and hides the local object, so that asInterface gives the Proxy and every call goes
     * Proxy, Parcel, Stub.onTransact, as between two apps.
     */
    static class ProcessBoundary extends Binder {
        private final IBinder target;

        ProcessBoundary(IInterface stub) {
            // Holds the stub's own binder, so forwarded transactions reach that stub's onTransact.
            this.target = stub.asBinder();
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // With no local object to find, asInterface builds a Proxy instead of returning the
            // stub itself.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Passes the Parcels through unchanged and returns the target's answer as its own.
            return this.target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void run() throws RemoteException {
        // The app: its callback, handed to the service as a RemoteDialogCallback in a Parcel.
        IRemoteDialogCallback.Stub app = new IRemoteDialogCallback.Stub() {
            // Stays null until onShow runs, so an onClick delivered first would fail when it calls
            // dismiss.
            private IRemoteDialogController controller;

            @Override
            public void onShow(IRemoteDialogController controller) throws RemoteException {
                this.controller = controller;
                Bundle uiValues = controller.getUIValues();
                System.out.println("app: onShow, controller " + controller.getClass().getSimpleName()
                        + ", title \"" + uiValues.getString("title") + "\"");
                // Changes reach the service only through the updateUIValues call on the next line.
                uiValues.putString("title", "Sign in to continue");
                controller.updateUIValues(uiValues);
            }

            @Override
            public void onClick(String action, Bundle uiValues) throws RemoteException {
                System.out.println("app: onClick \"" + action + "\", title \"" + uiValues.getString("title") + "\"");
                this.controller.dismiss();
            }

            @Override
            public void onDismiss() {
                System.out.println("app: onDismiss");
            }
        };
        Parcel parcel = Parcel.obtain();
        // Wraps the proxied callback, not the bare stub, so the object read back is a Proxy and
        // not the app object.
        new RemoteDialogCallback(IRemoteDialogCallback.Stub.asInterface(new ProcessBoundary(app))).writeToParcel(parcel, 0);
        // Rewinds to the start; without this createFromParcel would read from where writing ended.
        parcel.setDataPosition(0);
        final IRemoteDialogCallback callback = RemoteDialogCallback.CREATOR.createFromParcel(parcel).callback;
        parcel.recycle();
        System.out.println("service: received callback " + callback.getClass().getSimpleName());

        // The service: its controller holds the dialog's ui values.
        final Bundle dialog = new Bundle();
        // onShow prints this "Sign in" and then replaces it with "Sign in to continue".
        dialog.putString("title", "Sign in");
        IRemoteDialogController.Stub service = new IRemoteDialogController.Stub() {
            @Override
            public void dismiss() throws RemoteException {
                System.out.println("service: dismiss");
                // The app's own dismiss call thus ends in the app receiving onDismiss, through the
                // callback Proxy.
                callback.onDismiss();
            }

            @Override
            public Bundle getUIValues() {
                System.out.println("service: getUIValues");
                return dialog;
            }

            @Override
            public void updateUIValues(Bundle uiValues) {
                System.out.println("service: updateUIValues, title \"" + uiValues.getString("title") + "\"");
                // putAll merges the incoming keys into the held Bundle, so keys the app leaves out
                // are kept.
                dialog.putAll(uiValues);
            }
        };
        // This one call prints, in order, getUIValues, the app's onShow and the service's
        // updateUIValues.
        callback.onShow(IRemoteDialogController.Stub.asInterface(new ProcessBoundary(service)));
        // By now the title in dialog reads "Sign in to continue", which the app's onClick prints
        // before it dismisses.
        callback.onClick("ok", dialog);
    }
}
