/*
 * Runs a step-by-step gateway setup wizard: the first guide fragment is added on creation, and
 * each call to nextStep advances a step counter that swaps in the second guide and then the
 * settings fragment. On reaching the settings step it starts a background thread that sends an
 * SSDP NOTIFY message every three seconds for as long as a shared volatile flag stays set. Pausing
 * the activity clears that flag and waits for the thread to end. The web socket client and
 * connection helpers report disconnection through the main handler.
 */
package com.garmevik.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.fragment.GatewayGuide1Fragment;
import com.garmevik.smartlock.fragment.GatewayGuide2Fragment;
import com.garmevik.smartlock.fragment.GatewaySettingFragment;
import com.garmevik.smartlock.ssdp.SSDPNotifyMsg;
import com.garmevik.smartlock.ssdp.SSDPSocket;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketListener;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AddGatewayActivity extends BaseActivity {

    private final static String TAG = "AddGatewayActivity";

    /**
     * Counts calls to nextStep: 0 shows the first guide, 1 the second guide, 2 the settings
     * screen, and any higher value changes nothing.
     */
    private int mStep = 0;
    /**
     * Hidden when the menu is built and shown only on reaching step 1, so the toolbar action
     * cannot make the first advance; nextStep dereferences it at step 1 and so needs the menu to
     * exist by then.
     */
    private MenuItem mNextItem;

    private MainMessageHandler mMainHandler = null;
    public final static int WS_DISCONNECTED = 0;
    public final static int WS_CONNECTTING = 1;
    public final static int WS_CONNECTED = 2;

    private int wsConntectState = WS_DISCONNECTED;
    private RequestActivity.WSSClient mWssClient = null;
    private Thread connectThread = null;
    /**
     * Volatile so that the write made in onPause on the UI thread is seen by the broadcast loop on
     * its own thread; 1 keeps the loop running and any other value ends it.
     */
    private volatile int mNotifyRunning = 0;
    private Thread mNotifyThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateway);

        setupToolbar();
        setTitle(getString(R.string.title_add_gateway));

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already shown, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new GatewayGuide1Fragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_main, fragment).commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next, menu);
        // The first item of menu_next is taken as the next action that onOptionsItemSelected
        // matches by id.
        mNextItem = menu.getItem(0);
        mNextItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            nextStep();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null until step 2 has been reached, so an earlier pause has nothing to stop. The join
        // blocks the UI thread until the loop next checks the flag, which can take up to one
        // three-second sleep plus a send.
        if (mNotifyThread != null) {
            mNotifyRunning = 0;

            try {
                mNotifyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void nextStep () {

        mStep++;

        if (mStep == 1) {
            mNextItem.setVisible(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            Fragment newFragment = new GatewayGuide2Fragment();
            // Both later steps replace whatever fills the container under the same tag, so only
            // one step fragment is present at a time.
            ft.replace(R.id.content_main, newFragment, "detailFragment");
            ft.commit();
        } else if (mStep == 2) {

            // mStep equals 2 only once, so only one broadcast thread is started per activity. The
            // flag is raised before the start, so a pause that comes first still stops the loop.
            mNotifyRunning = 1;
            mNotifyThread = new Thread(mNotifyRunnable);
            mNotifyThread.start();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            Fragment newFragment = new GatewaySettingFragment();
            ft.replace(R.id.content_main, newFragment, "detailFragment");
            ft.commit();
        }
    }

    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            // Built once and reused, so every broadcast in the loop sends the same text.
            SSDPNotifyMsg notifyMsg = new SSDPNotifyMsg("NT:urn:schemas-upnp-org:device:FaceKey:1");

            // The flag is read only at the top of each pass, so a stop takes effect after the
            // current send and sleep finish.
            while (mNotifyRunning == 1) {
                try {

                    // Broadcast
                    SSDPSocket sock = new SSDPSocket();
                    sock.send(notifyMsg.toString());
                    Log.e(TAG, "NOTIFY * HTTP/1.1");

                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private void connectGateway() {

        if (wsConntectState == WS_DISCONNECTED) {
            if (connectThread != null) {
                try {
                    connectThread.join();
                    connectThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            connectThread = new Thread(connectRunnable);
            connectThread.start();
        }
    }



    private void parseMessage(String recvMsg) {

    }


    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Use the platform's default trust managers
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * Logs each web socket event and hands received text to parseMessage; a close and an error
     * both post WS_DISCONNECTED to the main handler, so either way of losing the link is reported
     * the same way.
     */
    class WSSClient extends WebSocketClient implements WebSocketListener {

        public WSSClient(URI serverUri, Draft draft, Map<String, String> headers, int timeout) {
            super(serverUri, draft, headers, timeout);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.e(TAG, "WS Connected");
        }

        @Override
        public void onMessage(String message) {
            Log.e(TAG, message);
            parseMessage(message);
        }


        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.e(TAG, "WS Disconnected");
            mMainHandler.sendEmptyMessage(WS_DISCONNECTED);
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "WS Connection Error");
            ex.printStackTrace();
            mMainHandler.sendEmptyMessage(WS_DISCONNECTED);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            super.onWebsocketPong(conn, f);
        }
    }

    class MainMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
