/*
 * Drives the gateway-adding flow in Robolectric and checks each step. It signs in, goes through
 * the main screen's add button and the device chooser, and then walks the gateway screen from the
 * first guide page to the second and on to the settings page. A loopback UDP socket on the SSDP
 * port 1900 catches the NOTIFY packets that the settings page sends. Two packets in a row must
 * arrive more than 2.5 s apart. After the activity pauses and any queued packets are drained, no
 * packet may arrive for four seconds.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.click;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.next;
import static com.garmevik.smartlock.TestSupport.signIn;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garmevik.smartlock.activity.AddDeviceActivity;
import com.garmevik.smartlock.activity.AddGatewayActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.fragment.GatewayGuide1Fragment;
import com.garmevik.smartlock.fragment.GatewayGuide2Fragment;
import com.garmevik.smartlock.fragment.GatewaySettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /** J9: guide 1, guide 2, settings; from there an SSDP NOTIFY every 3 s until the screen pauses. */
    @Test
    public void guideStepsAndNotifyBroadcast() throws Exception {
        // Called before any account or sign-in step; this test does not keep its return value.
        TestSupport.server();
        newAccount("13400000009", "secret9");
        MainActivity main = signIn("13400000009", "secret9");
        click(main, R.id.fab);
        AddDeviceActivity chooser = next(main, AddDeviceActivity.class);
        click(chooser, R.id.btn_add_gateway);
        // In Robolectric the chooser's click only records the intent. The gateway activity is
        // built from it by hand, so the test holds its controller and can pause it later.
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AddGatewayActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddGatewayActivity> controller =
                Robolectric.buildActivity(AddGatewayActivity.class, intent).setup();
        AddGatewayActivity gateway = controller.get();
        // The toolbar's next item is read once and checked on each page: hidden on guide 1, shown
        // on guide 2.
        MenuItem nextItem = ((Toolbar) gateway.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_next);
        assertTrue(page(gateway) instanceof GatewayGuide1Fragment);
        assertFalse(nextItem.isVisible());

        // The socket is bound before the first click so that no NOTIFY can be sent with no one
        // listening. Try-with-resources closes it even when an assertion fails. If another process
        // holds port 1900, binding throws and the test fails.
        try (DatagramSocket listener = new DatagramSocket(1900, InetAddress.getByName("127.0.0.1"))) {
            click(gateway, R.id.btn_next);
            // The page change may happen after the click returns, so the test polls instead of
            // asserting at once.
            waitUntil(() -> page(gateway) instanceof GatewayGuide2Fragment);
            assertTrue(nextItem.isVisible());

            ((Toolbar) gateway.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_next, 0);
            // The toolbar's next action, not the page button, moves guide 2 on to the settings
            // page.
            waitUntil(() -> page(gateway) instanceof GatewaySettingFragment);

            // Five seconds covers one 3 s cycle with margin. If nothing arrives in time, receive
            // throws SocketTimeoutException and the test fails.
            listener.setSoTimeout(5000);
            long first = receiveNotify(listener);
            long second = receiveNotify(listener);
            // Times are taken on arrival, so a 3 s period gives a gap of about 3000 ms. The 2500
            // ms threshold allows for delay but still rejects bursts: two packets 10 ms apart
            // fail.
            assertTrue(second - first > 2500);

            controller.pause();
            // The short timeout drains packets already waiting in the socket buffer. The loop ends
            // at the first 100 ms with nothing received.
            listener.setSoTimeout(100);
            try {
                while (true) {
                    listener.receive(new DatagramPacket(new byte[1024], 1024)); // sent before the pause
                }
            } catch (SocketTimeoutException drained) {
                // Four seconds is longer than the 3 s period, so a broadcast still running would
                // deliver a packet inside this window.
                listener.setSoTimeout(4000);
            }
            try {
                listener.receive(new DatagramPacket(new byte[1024], 1024));
                fail("NOTIFY still sent after the pause");
            } catch (SocketTimeoutException expected) {
                // the broadcast stopped
            }
        }
    }

    /**
     * The current page is whichever fragment holds the content_main container, or null if none
     * does.
     */
    private static Fragment page(AddGatewayActivity gateway) {
        return gateway.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * The packet must start with the NOTIFY request line and contain the NT and NTS headers, each
     * bounded by CRLF. Only getLength bytes are decoded, so the unused tail of the 1024-byte
     * buffer is ignored. The method returns the wall-clock time of receipt in ms.
     */
    private static long receiveNotify(DatagramSocket listener) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        listener.receive(packet);
        String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        assertTrue(text.startsWith("NOTIFY * HTTP/1.1\r\n"));
        assertTrue(text.contains("\r\nNT:urn:schemas-upnp-org:device:FaceKey:1\r\n"));
        assertTrue(text.contains("\r\nNTS: ssdp:alive\r\n"));
        return new Date().getTime();
    }
}
