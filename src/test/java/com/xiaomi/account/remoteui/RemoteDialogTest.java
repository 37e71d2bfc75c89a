/*
 * Tests the remote dialog interfaces through ProcessBoundary wrappers, so each call passes through
 * a generated Proxy and a Parcel rather than reaching the stub directly. App and Service record
 * every call they receive in plain fields, and the assertions read those fields. The first three
 * tests cover the callback methods, the controller methods and a RemoteDialogCallback sent through
 * a Parcel. The remaining tests pin down the edge rules: a null Bundle in each direction, what
 * asInterface returns for null and for a local stub, and the descriptor answer to
 * INTERFACE_TRANSACTION.
 */
package com.xiaomi.account.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.account.remoteui.RemoteDialogExample.ProcessBoundary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three jobs through the Proxies, as between two apps, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDialogTest {

    /** The app's side: records what the service called. */
    static class App extends IRemoteDialogCallback.Stub {
        IRemoteDialogController controller;
        String action;
        Bundle uiValues;
        /**
         * Counts onDismiss calls, so a call delivered twice would show as 2 instead of 1.
         */
        int dismissed;

        @Override
        public void onShow(IRemoteDialogController controller) {
            this.controller = controller;
        }

        @Override
        public void onDismiss() {
            this.dismissed++;
        }

        @Override
        public void onClick(String action, Bundle uiValues) {
            this.action = action;
            this.uiValues = uiValues;
        }
    }

    /** The service's side: holds the dialog's ui values and records the app's calls. */
    static class Service extends IRemoteDialogController.Stub {
        /**
         * Returned unchanged by getUIValues and null until a test sets it.
         */
        Bundle uiValues;
        /**
         * Counts every updateUIValues call, including one with a null Bundle.
         */
        int updated;
        int dismissed;

        @Override
        public void dismiss() {
            this.dismissed++;
        }

        @Override
        public Bundle getUIValues() {
            return this.uiValues;
        }

        @Override
        public void updateUIValues(Bundle uiValues) {
            // Replaces the Bundle outright instead of merging it, so updateUIValues(null) leaves
            // the field null.
            this.uiValues = uiValues;
            this.updated++;
        }
    }

    private static IRemoteDialogCallback remote(App app) {
        // Both remote helpers return the Proxy view of a local stub, the same path the example
        // uses.
        return IRemoteDialogCallback.Stub.asInterface(new ProcessBoundary(app));
    }

    private static IRemoteDialogController remote(Service service) {
        return IRemoteDialogController.Stub.asInterface(new ProcessBoundary(service));
    }

    private static Bundle title(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        return bundle;
    }

    @Test
    public void callbackReachesTheAppThroughTheProxy() throws RemoteException {
        App app = new App();
        Service service = new Service();
        service.uiValues = title("Sign in");
        IRemoteDialogCallback callback = remote(app);

        callback.onShow(remote(service));
        // The app receives a Proxy for the controller, not the Service object itself.
        assertNotSame(service, app.controller);
        // This getUIValues call travels back across the boundary to the Service.
        assertEquals("Sign in", app.controller.getUIValues().getString("title"));

        callback.onClick("ok", title("Done"));
        assertEquals("ok", app.action);
        assertEquals("Done", app.uiValues.getString("title"));

        callback.onDismiss();
        assertEquals(1, app.dismissed);
    }

    @Test
    public void controllerReachesTheServiceThroughTheProxy() throws RemoteException {
        Service service = new Service();
        service.uiValues = title("Sign in");
        IRemoteDialogController controller = remote(service);

        assertEquals("Sign in", controller.getUIValues().getString("title"));
        controller.updateUIValues(title("Signed in"));
        assertEquals("Signed in", service.uiValues.getString("title"));
        controller.dismiss();
        assertEquals(1, service.dismissed);
    }

    @Test
    public void remoteDialogCallbackSurvivesAParcel() throws RemoteException {
        App app = new App();
        // A bare stub comes back from the Parcel as the same object. A ProcessBoundary-wrapped one
        // comes back as a different object that still reaches app.
        assertSame(app, throughParcel(new RemoteDialogCallback(app)).callback);

        IRemoteDialogCallback received = throughParcel(new RemoteDialogCallback(remote(app))).callback;
        assertNotSame(app, received);
        // The null Bundle shows that a call with no ui values still gets through.
        received.onClick("ok", null);
        assertEquals("ok", app.action);
    }

    private static RemoteDialogCallback throughParcel(RemoteDialogCallback sent) {
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Reading starts at position 0, after the write.
            return RemoteDialogCallback.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the Parcel even when createFromParcel throws.
            parcel.recycle();
        }
    }

    @Test
    public void nullBundleRoundTripsAsNullInEachDirection() throws RemoteException {
        App app = new App();
        // Presetting a value makes the later assertNull prove that onClick overwrote it with null,
        // not that the field was never set.
        app.uiValues = title("stale");
        remote(app).onClick("cancel", null);
        assertEquals("cancel", app.action);
        assertNull(app.uiValues);

        Service service = new Service();
        IRemoteDialogController controller = remote(service);
        // Service.uiValues is still null here, so the reply carries a null Bundle.
        assertNull(controller.getUIValues());
        service.uiValues = title("stale");
        controller.updateUIValues(null);
        // The count proves the null update arrived, not that it was dropped on the way.
        assertEquals(1, service.updated);
        assertNull(service.uiValues);
    }

    @Test
    public void asInterfaceMapsNullToNullAndALocalStubToItself() {
        assertNull(IRemoteDialogCallback.Stub.asInterface(null));
        assertNull(IRemoteDialogController.Stub.asInterface(null));
        App app = new App();
        Service service = new Service();
        // A local stub's queryLocalInterface finds itself, which is why ProcessBoundary returns
        // null there to force a Proxy.
        assertSame(app, IRemoteDialogCallback.Stub.asInterface(app));
        assertSame(service, IRemoteDialogController.Stub.asInterface(service));
    }

    @Test
    public void interfaceTransactionAnswersTheDescriptor() throws RemoteException {
        assertEquals(IRemoteDialogCallback.DESCRIPTOR, descriptorOf(new App()));
        assertEquals(IRemoteDialogController.DESCRIPTOR, descriptorOf(new Service()));
    }

    private static String descriptorOf(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The stub answers INTERFACE_TRANSACTION by writing its descriptor into reply, and no
            // request data is needed. A true return means it handled the code.
            assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
            return reply.readString();
        } finally {
            // Both Parcels are recycled even when the assertion above fails.
            reply.recycle();
            data.recycle();
        }
    }
}
