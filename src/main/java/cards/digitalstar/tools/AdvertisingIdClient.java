/*
 * Gets the advertising ID by binding to the Play services advertising-ID service and calling it
 * over its raw binder. getAdvertisingIdInfoAsync runs getAdvertisingIdInfo on a fresh thread. That
 * method binds, then waits on a latch that the connection callback releases after storing the
 * binder. readId then sends one transaction and parses the reply.
 */
package cards.digitalstar.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device's advertising ID from the Google Play services advertising-ID service. The
 * answer is null when there is no context, nothing binds, or the read fails.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    /**
     * Longest wait for onServiceConnected; after it the read gives null instead of blocking the
     * worker thread.
     */
    private static final long CONNECT_TIMEOUT_S = 10;

    public static class AdInfo {
        private final String m_id;

        AdInfo(String id){
            m_id = id;
        }

        public String getId(){
            return m_id;
        }
    }

    public interface GetAdvertisingIdInfoCallback {
        void onCompleted(AdInfo result);
    }

    /**
     * Binds and reads on a new thread, and calls back on that thread, because the service
     * connects on the main thread, which must not be waiting for it.
     */
    public static void getAdvertisingIdInfoAsync(final Context context, final GetAdvertisingIdInfoCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(getAdvertisingIdInfo(context));
            }
        }).start();
    }

    private static AdInfo getAdvertisingIdInfo(Context context){
        if(context == null)
            return null;
        // A one-element array lets the anonymous connection hand the binder out; the latch's
        // countDown before await makes that write visible to this thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            // Short-circuit order matters: await runs only when binding started, so an unbindable
            // action gives null at once instead of after ten seconds.
            if(!bound || !connected.await(CONNECT_TIMEOUT_S, TimeUnit.SECONDS) || binder[0] == null)
                return null;
            return new AdInfo(readId(binder[0]));
        }
        catch (Exception ex){
            return null;
        }
        finally {
            // Unbinds whenever bindService returned true, also after a timeout or a failed read.
            if(bound)
                context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first because the receiving side verifies it before reading
            // the call, as the test binder does with enforceInterface.
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, which getAdvertisingIdInfo
            // turns into null; otherwise the ID string follows.
            reply.readException();
            return reply.readString();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
