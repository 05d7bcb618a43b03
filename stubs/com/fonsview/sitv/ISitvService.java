/*
 * Stand-in for the set-top box's system service (package com.fonsview.sitv), which only the box
 * itself provides. It keeps the shape of that service's AIDL interface with the members this app
 * calls; the box's own service, or a test, hands in an implementation through Stub.
 */
package com.fonsview.sitv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISitvService extends IInterface {

    String getBoxModel() throws RemoteException;

    String getBoxMac() throws RemoteException;

    /** The box's language: 1 zh_CN, 2 zh_TW, 3 ja_JP, 4 ko_KR, 5 en_GB. */
    int getBoxLanague() throws RemoteException;

    abstract class Stub extends Binder implements ISitvService {
        private static final String DESCRIPTOR = "com.fonsview.sitv.ISitvService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when the binder holds none. */
        public static ISitvService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ISitvService) ? (ISitvService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
