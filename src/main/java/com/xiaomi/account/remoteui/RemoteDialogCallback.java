/*
 * Wraps an IRemoteDialogCallback so that it can be put into a Parcel, writing only the callback's
 * binder. On the reading side the binder is turned back into the interface through
 * Stub.asInterface, so calls on the rebuilt callback go to the object that was written.
 */
package com.xiaomi.account.remoteui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteDialogCallback represents the client callback of the remote dialog.
 */
public class RemoteDialogCallback implements Parcelable {
    /**
     * The wrapped {@link IRemoteDialogCallback}.
     */
    public final IRemoteDialogCallback callback;

    /**
     * Construction.
     *
     * @param callback {@link IRemoteDialogCallback}
     */
    public RemoteDialogCallback(IRemoteDialogCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // asBinder is called on callback, so callback must be non-null here; for a Stub this
        // writes the object itself.
        out.writeStrongBinder(this.callback.asBinder());
    }

    protected RemoteDialogCallback(Parcel in) {
        // Yields the local Stub when read in the same process, otherwise a Proxy whose calls are
        // sent back to the process that wrote it.
        this.callback = IRemoteDialogCallback.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Required by Parcelable so that readers can rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RemoteDialogCallback> CREATOR = new Parcelable.Creator<RemoteDialogCallback>() {
        @Override
        public RemoteDialogCallback createFromParcel(Parcel in) {
            return new RemoteDialogCallback(in);
        }

        @Override
        public RemoteDialogCallback[] newArray(int size) {
            return new RemoteDialogCallback[size];
        }
    };
}
