package com.tordefen.mobile.cobraobdserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tordefen.mobile.cobraobdlibrary.ObdTestSupport;
import com.tordefen.mobile.cobraobdlibrary.PairedDongleApp;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.dongle.ShadowDongleDevice;
import stubs.dongle.ShadowDongleSocket;

/** Job 4: a command for the dongle queued on the back-end is fetched, carried out and marked delivered (the dongle of the second of two OBD contracts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedDongleApp.class, shadows = {ShadowDongleDevice.class, ShadowDongleSocket.class})
public class DongleCommandTest {

    private final ObdTestSupport obd = new ObdTestSupport();

    @After
    public void tearDown() {
        obd.stop();
    }

    @Test
    public void queuedSetCommandIsFetchedCarriedOutAndDelivered() throws Exception {
        obd.start("duo", "Du0!obd2").runStartedServices();
        ObdTestSupport.waitFor("the ready state", 20000, () -> ObdTestSupport.SERIAL.equals(Params.getString("AF")));

        // set 5 messages per post (g9), answer with ack "k1"
        String id = obd.server.queueObdCommand(ObdTestSupport.DEVICE, "<s=,,g95,k1>");
        Bundle push = new Bundle();
        push.putString("evt_code", "new_command");
        FirebaseMessaging.deliver("backend", push);

        ObdTestSupport.waitFor("the command delivered", 15000, () -> obd.server.deviceCommandDelivered(id));
        ObdTestSupport.waitFor("the answer", 20000, () -> answer("k1") != null);
        assertEquals(5, Params.getInt("g9"));
        assertTrue(answer("k1"), answer("k1").matches("r=[^,]+,[^,]+,k1,[^,]+,g95"));

        // a mode command that clears the trip FIFO (C) and leaves the device mode (mask A): positive ack "k2"
        obd.server.queueObdCommand(ObdTestSupport.DEVICE, "<d=,,mode,A,A,C,k2,k3>");
        FirebaseMessaging.deliver("backend", push);
        ObdTestSupport.waitFor("the mode command's answer", 20000, () -> answer("k2") != null);
    }

    private String answer(String ack) {
        List<String> messages = obd.server.obdMessages(ObdTestSupport.SERIAL);
        for (String m : messages) if (m.startsWith("r=") && m.contains("," + ack + ",")) return m;
        return null;
    }
}
