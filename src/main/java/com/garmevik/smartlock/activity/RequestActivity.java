/*
 * Shows every pending unlock request from DataHolder as one page of a ViewPager, and talks to the
 * lock server over a WebSocket so the user can see each lock's online state and send an unlock
 * command. onCreate builds one RequestFragment per ReqItem, sets up the pager and starts a
 * background thread that connects the socket. Socket callbacks and the connect thread never touch
 * views; they post what codes to MainMessageHandler, which runs on the main thread, writes
 * wsConntectState and each ReqItem.lock_state, and asks the fragments to redraw. Commands go out
 * as JSON objects holding an action code and a data object keyed by the lock's sn, and replies are
 * matched back to requests by that sn.
 */
package com.garmevik.smartlock.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.data.LogItem;
import com.garmevik.smartlock.data.ReqItem;
import com.garmevik.smartlock.fragment.RequestFragment;
import com.garmevik.smartlock.rest.RestApi;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketListener;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Base64;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "RequestActivity";
    /**
     * These codes are used both as Handler message what values and as ReqItem.lock_state values,
     * so they must stay distinct. Codes 0 to 2 describe the socket and codes 3 and 4 describe a
     * single lock.
     */
    public static final int WS_CONNECTED = 2; // 已连接
    public static final int WS_CONNECTTING = 1; // 连接中
    public static final int WS_DISCONNECTED = 0; // 未连接
    public static final int WS_OFFLINE = 3; // 锁离线
    public static final int WS_ONLINE = 4; // 锁在线
    public static final int REQ_VALID_TIMEOUT = 10;

    /**
     * Sent in the action field of outgoing JSON and read back from the action field of replies in
     * parseMessage.
     */
    public static final int WS_CMD_LOCKSTATE = 3;// 请求获取锁状态
    public static final int WS_CMD_UNLOCK = 1; // 请求开锁

    // main thread handler，consume main looper messages
    private MainMessageHandler mMainHandler = null;


    /**
     * The plain ws scheme on port 8080 means connectRunnable picks the default socket factory
     * rather than the TLS one.
     */
    String serverURL = String.format("ws://%s:8080", RestApi.getServerHost());

    /**
     * Only MainMessageHandler writes this, on the main thread; retryConnect and sendOpenCommand
     * read it to decide whether to connect or send.
     */
    private int wsConntectState = WS_DISCONNECTED;
    private WSSClient mWssClient = null;
    /**
     * Kept so retryConnect can join the previous connect attempt before starting another.
     */
    private Thread connectThread = null;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private MenuItem menuRetry;

    private ArrayList<ReqItem> mReqList;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        setupToolbar();

        // An empty list means there is nothing to answer, so the activity closes before any pager
        // or socket is set up.
        mReqList = DataHolder.getInstance().getVaildReqList();
        if (mReqList.size() <= 0) {
            finish();
            return;
        }

        // Init Dialog Title
        setTitle(1);

        // Create a fragment for each request.
        for (int i = 0; i < mReqList.size(); i++) {
            ReqItem req = mReqList.get(i);
            // Each fragment gets its list index when it is created; the adapter later hands these
            // stored fragments back from getItem.
            req.fragment = RequestFragment.newInstance(i);
        }

        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) this.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(this);


        // start main thread handler to handle messages from related thread such as websocket thread
        mMainHandler = new MainMessageHandler();
        // wsConntectState is still WS_DISCONNECTED here, so this launches the first connect
        // thread.
        retryConnect();
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
    }

    @Override
    public void setTitle(int idx) {
        // Example: with 3 requests and the second page selected, onPageSelected passes 2 and the
        // title reads the request label followed by (2/3).
        titleView.setText(String.format("%s(%d/%d)", getString(R.string.request), idx, mReqList.size()));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_request, menu);
        // Held so MainMessageHandler can show the retry item again after a disconnect or an
        // offline lock.
        menuRetry = menu.findItem(R.id.action_retry);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_retry) {
            retryConnect();
            // Hidden while retrying; MainMessageHandler makes it visible again on WS_DISCONNECTED
            // or WS_OFFLINE.
            item.setVisible(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the
        // fragments show request fields that changed while the activity was paused.
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    // 在已存在的开锁请求对话框中，再添加新的请求
    public void addFragment(ReqItem req) {
        // The new fragment's index is the list size taken before the request is added, which is
        // the position it takes if appended at the end.
        req.fragment = RequestFragment.newInstance(mReqList.size());
        DataHolder.getInstance().addReq(req);
        mSectionsPagerAdapter.notifyDataSetChanged();

        // Selects the page whose id equals the new request's id if that id is found in mReqList
        // after addReq; otherwise the current page is kept. With duplicate ids the last match
        // wins.
        int curIdx = mViewPager.getCurrentItem();
        for (int i = 0; i < mReqList.size(); i++) {
            if (mReqList.get(i).id == req.id) {
                curIdx = i;
            }
        }
        mViewPager.setCurrentItem(curIdx);
        // Either starts a connection or, if already connected, asks for the state of every lock
        // not yet online, which includes the new request's lock.
        retryConnect();
    }

    public void removeFragment(RequestFragment fragment) {
        // Removes the page currently shown from mReqList and refreshes the pager.
        mSectionsPagerAdapter.deletePage(mViewPager.getCurrentItem());

        if (mReqList.size() > 0) {
            // After the removal the current index points at the following page, or at the previous
            // one if the last page was removed; adding 1 gives the 1-based title.
            this.setTitle(mViewPager.getCurrentItem()+1);
        } else {
            // 退出Activity逻辑
            finish();
        }
    }

    public void notifyLog(LogItem log) {
        // Because of the break, only the first request for the log's lock_id is updated.
        for (ReqItem req : mReqList) {
            if (req.lock_id != log.lock_id) {
                continue;
            }

            req.log_received = true;
            req.log_success_info = log.success_info;
            req.log_image_url = log.image_url;
            req.log_create_at = log.created_at;
            req.unlock_start = false;
            // The counter is the lock's timeout times 100; for example, a timeout of 30 gives
            // 3000.
            req.unlock_counter = DataHolder.getInstance().getLock(req.lock_id).timeout * 100;
            break;
        }
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket here keeps the connection from outliving the activity.
        if (mWssClient != null) {
            mWssClient.close();
            mWssClient = null;
        }
    }

    //--------------------------------------------------------------------------------
    //
    // 1. 用于显示开锁请求，可以多个请求，用滑动方式显示
    // 2. WebSocket输出，输入信息
    //
    //--------------------------------------------------------------------------------
    private void retryConnect() {
        // 创建异步连接请求
        if (wsConntectState == WS_DISCONNECTED) {
            // wait point
            if (connectThread != null) {
                try {
                    // Blocks the calling main thread until the previous attempt has returned, so a
                    // new attempt does not start while the old one runs. If the join is
                    // interrupted, the new thread starts anyway.
                    connectThread.join();
                    connectThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached only in WS_DISCONNECTED. In WS_CONNECTTING neither branch runs, so repeated
            // calls during an attempt are ignored.
            connectThread = new Thread(connectRunnable);
            connectThread.start();
        } else if (wsConntectState == WS_CONNECTED) {
            // 如果已经连接,获一下锁的在线状态
            for (ReqItem req : mReqList) {
                // Locks already reported online are skipped; every other state is queried again.
                if (req.lock_state != WS_ONLINE) {
                    getLockState(DataHolder.getInstance().getLock(req.lock_id));
                }
            }
        }
    }


    //--------------------------------------------------------------------------------
    //
    // WebSocket建连Runnable
    //
    //--------------------------------------------------------------------------------
    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the connect thread, so state changes go through the handler rather than
                // straight to views.
                mMainHandler.sendEmptyMessage(WS_CONNECTTING);
                Map<String, String> cmap = new HashMap<>();
                cmap.put("MyHeader", "MyValue");
                URI uri = new URI(serverURL);
                // Draft_17 is the RFC 6455 handshake, and the last argument is the connect timeout
                // in milliseconds (10 seconds). The header map is sent with the opening handshake.
                mWssClient = new WSSClient(uri, new Draft_17(), cmap, 10000);

                SocketFactory factory;

                if (uri.getScheme().equals("wss") || uri.getScheme().equals("https")) {
                    factory = getSSLSocketFactory();
                } else {
                    factory = SocketFactory.getDefault();
                }

                // The socket must be set before connecting. connectBlocking then waits on this
                // thread until the handshake succeeds or fails, and isOpen tells the two outcomes
                // apart.
                mWssClient.setSocket(factory.createSocket());
                mWssClient.connectBlocking();
                if (mWssClient.isOpen()) {
                    Log.e(TAG, "connect to server success: " + uri);
                    mMainHandler.sendEmptyMessage(WS_CONNECTED);

                    // 连接成功后，询问所有Lock状态,当然如果没有开锁请求列表也没必要浪费这个资源
                    for (ReqItem req : mReqList) {
                        // The queries are sent from this thread straight after the open; their
                        // replies come back through onMessage.
                        getLockState(DataHolder.getInstance().getLock(req.lock_id));
                    }
                } else {
                    Log.e(TAG, "connect to server failed: " + uri);
                    mWssClient.close();
                    mMainHandler.sendEmptyMessage(WS_DISCONNECTED);
                }

            } catch (Exception e) {
                // Failures such as a bad URI or a socket error are only printed here.
                e.printStackTrace();
            }
        }
    };


    //--------------------------------------------------------------------------------
    //
    // WebSocket中自定义指令action：
    // 1. 查询目标锁所绑定的socket对象在线状态。
    // 2. 启动目标锁的开锁定时器
    //
    //--------------------------------------------------------------------------------
    public void getLockState(LockItem lock) {
        try {
            JSONObject data = new JSONObject();
            // Produces {"data":{"sn":...},"action":3}. The reply carries the same action and the
            // sn, so parseMessage can route it.
            data.put("sn",  lock.sn);

            JSONObject obj = new JSONObject();
            obj.put("data", data);
            obj.put("action", WS_CMD_LOCKSTATE);

            // Does not check wsConntectState; the callers in this class invoke it only once the
            // socket is open.
            mWssClient.send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 点击对话框中的ＯＫ后，因为还没有进入开锁阶段，所以这里不创建开锁记录,
    public int sendOpenCommand(LockItem lock) {
        // Returns -2 when the socket is not connected, -1 if the JSON could not be built, and 0
        // once the message has been handed to the client.
        if (wsConntectState != WS_CONNECTED) {
            return -2;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("ringtone",    lock.ringtone);
            data.put("volume",      lock.volume);
            data.put("timeout",     lock.timeout);
            // The raw hash bytes are Base64-encoded because JSON carries only text.
            data.put("hash",        Base64.encodeBytes(lock.hash));
            data.put("sn",          lock.sn);

            JSONObject obj = new JSONObject();
            obj.put("data", data);
            obj.put("action", WS_CMD_UNLOCK);

            // The outcome arrives later as an action 1 reply handled in parseMessage.
            mWssClient.send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(RequestActivity.this, "Unknown error", Toast.LENGTH_LONG).show();
            return -1;
        }

        return 0;
    }

    private void parseMessage(String message) {
        try {
            // Called on the WebSocket client thread. All four keys are required; a reply missing
            // any of them throws JSONException and is dropped.
            JSONObject obj = new JSONObject(message);
            int action    = obj.getInt("action");
            String result = obj.getString("result");
            String sn     = obj.getString("sn");
            String msg    = obj.getString("message");

            // 如果请求的是锁状态
            if (action == WS_CMD_LOCKSTATE) {
                if (result.equals("success")) { // 在线
                    // The sn travels in msg.obj so the handler can update only the requests for
                    // that lock. Any result other than "success" counts as offline.
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(WS_ONLINE, sn));
                } else {
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(WS_OFFLINE, sn));
                }
            } else if (action == WS_CMD_UNLOCK) {
                if (result.equals("failed")) {
                    // Toasts must be shown from the UI thread, hence runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RequestActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {

        // Use the platform's default trust managers to validate certificate chains
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return mReqList.get(position).fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation or a removed page the fragment manager hands back the fragment
            // that it holds for this position, and the request must point at the page shown.
            RequestFragment fragment = (RequestFragment) super.instantiateItem(container, position);
            mReqList.get(position).fragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mReqList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, so removed requests disappear and the rest are redrawn at
            // their new positions.
            return POSITION_NONE;
        }

        public void deletePage(int position) {
            // The pager position equals the list index, because pages are built in list order.
            mReqList.remove(position);
            notifyDataSetChanged();
        }
    }

    class MainMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Connection-level codes overwrite every request's lock_state, so each page shows the
            // socket state until its own online or offline reply arrives.
            if (msg.what == WS_DISCONNECTED || msg.what == WS_CONNECTED || msg.what == WS_CONNECTTING) {
                wsConntectState = msg.what;
                for (ReqItem req : mReqList) {
                    req.lock_state = msg.what;
                    req.fragment.showLockState();
                }
            } else if (msg.what == WS_ONLINE || msg.what == WS_OFFLINE) {
                for (ReqItem req : mReqList) {
                    // Requests whose lock has a different sn from the reply are left unchanged.
                    if (DataHolder.getInstance().getLock(req.lock_id).sn.equals(msg.obj)) {
                        req.lock_state = msg.what;
                        req.fragment.showLockState();
                    }
                }
            }

            if (msg.what == WS_DISCONNECTED || msg.what == WS_OFFLINE) {
                // The retry item reappears when the socket drops or any lock is offline.
                menuRetry.setVisible(true);
            }

        }
    }

    class WSSClient extends WebSocketClient implements WebSocketListener {
        public WSSClient(URI serverUri, Draft draft, Map<String, String> headers, int connecttimeout) {
            super(serverUri, draft, headers, connecttimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.e(TAG, "WS Connected");
        }

        @Override
        public void onMessage(String message) {
            Log.e(TAG, message);
            // onMessage runs on the library's socket thread; parseMessage keeps UI work off it.
            parseMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.e(TAG, "WS Disconnected");
            // onClose and onError both post WS_DISCONNECTED, so an error followed by a close posts
            // it twice; the handler just applies the same state again.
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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Page positions are 0-based and the title is 1-based.
        setTitle(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation first, because leaving drops all the remaining requests.
        new MaterialDialog.Builder(this)
                .title(R.string.warn_title)
                .content(R.string.confirm_all_disagree_open)
                .positiveText(R.string.ok)
                .positiveColor(Color.GRAY)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Empties mReqList and refreshes the pager before the activity finishes.
                        mReqList.clear(); // remove all reqs
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        finish();
                    }
                })
                .show();
    }

}
