/*
 * Runs the device side of a comma-separated text protocol with a server. Incoming commands arrive
 * by SMS or another channel, framed as <x=MAC,id,...>. Each is checked against a keyed 32-bit MAC
 * and a repeated-id test, then passed to a set, get or do handler that reads and writes Params
 * codes, updates the OBD dongle or starts a diagnostic service. Replies, events, alerts and
 * failure reports are all built as k=,... strings, signed by computeMac64AndInsertIt and handed to
 * MessagesDispatcher with a transmission-mode digit read from Params. One shared instance holds
 * the last accepted server id, the failure-report limit, per-event send times and the heartbeat
 * timer, and most entry points synchronize on it.
 */
package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import android.content.Intent;

import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.command.OBDCommandReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDEraseMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.event.Event;
import com.tordefen.mobile.cobraobdlibrary.event.EventDispatcher;
import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.models.Record;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.CobraServerMainService;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ComProtocol {

    public Record currentRecord;
    /**
     * Created lazily by getInstance. The constructor is private, so this is the only instance and
     * the per-instance state below is effectively global.
     */
    private static ComProtocol instance;
    /**
     * Counts failure reports sent since lastClearingOfFailureCounter. transmitFailureMsg stops
     * sending at 20 until more than a day has passed since that time.
     */
    private int failureCounter = 0;
    private long lastClearingOfFailureCounter = Utils.realDate().getTime();
    /**
     * Static so that each call of startHeartBeatTimer can cancel the timer started by the previous
     * call, keeping at most one heartbeat timer alive.
     */
    private static Timer heartBeatTimer;
    /**
     * The ge, gc and gg values of a set command are buffered here with their flags. They are
     * written with Params.setFromServer only after every code in the command has been applied, and
     * processSetCommand clears the flags at the start of each command.
     */
    private String enableEventsValue = "";
    private boolean updateEnableEventsValue = false;
    private String enableAlertsValue = "";
    private boolean updateEnableAlertsValue = false;
    private String enableFeaturesValue = "";
    private boolean updateEnableFeaturesValue = false;
    private boolean updateServerCallNumber = false;

    /**
     * -1 means not loaded yet; the first command that passes its MAC check loads the persisted
     * value from Params code YG. Only an id equal to this value is rejected, so any other id,
     * larger or smaller, is accepted and becomes the new value.
     */
    private int lastServerMessageId = -1;

    /**
     * The row index is the event number given to transmitEvent; it also selects the events bitmask
     * bit and the gh mode digit. Columns: 0 is the name sent, 1 the guard time in seconds, 2 the
     * last send time in milliseconds (rewritten at runtime), 3 the colon-separated device modes
     * allowed, 5 the default payload code list. Only ini allows modes 0 and 1; the rest allow mode
     * 1 only.
     */
    private String eventsMatrix[][] =
            {
                    {"ini", "0", "0", "0:1", "", ""},
                    {"triD", "0", "0", "1", "", ""},
                    {"triA", "0", "0", "1", "", ""},
                    {"trit", "0", "0", "1", "", ""},
                    {"cpd", "0", "0", "1", "", ""},
                    {"hbt", "0", "0", "1", "", ""},
                    {"mas", "0", "0", "1", "", ""},
                    {"syn", "0", "0", "1", "", ""},
                    {"jou", "0", "0", "1", "", ""},
                    {"hce", "0", "0", "1", "", ""},
                    {"erc", "0", "0", "1", "", ""}
            };

    /**
     * Same column layout as eventsMatrix, indexed by transmitAlert's alert number, which also
     * picks the alerts bitmask bit and the gi mode digit. Every alert here is allowed only in
     * device mode 1 and has a zero guard time.
     */
    private String alertsMatrix[][] =
            {
                    {"sab", "0", "0", "1", "", ""},
                    {"cpn", "0", "0", "1", "", ""},
                    {"spd", "0", "0", "1", "", ""},
                    {"zin", "0", "0", "1", "", ""},
                    {"zou", "0", "0", "1", "", ""},
                    {"vin", "0", "0", "1", "", ""}
            };

    private ComProtocol() {
    }

    /**
     * Synchronized on the class so two threads calling at once cannot each create an instance.
     */
    public synchronized static ComProtocol getInstance() {
        if (instance == null) {
            instance = new ComProtocol();
        }
        return instance;
    }

    /**
     * Entry point for commands received by SMS. The payload must contain
     * call:<number>,msg:<command>. The number is compared with Params gS only to log a warning,
     * and the command then goes through the same framing, MAC and id checks as
     * processServerCommand.
     */
    public synchronized void processIncomingSms(String smsPayload) {

        Logger.info("ComProtocol", "processIncomingSms() smsPayload=" + smsPayload);

        // Example: payload call:123,msg:<g=AbCd,Xy,YB,ak> gives callNumber 123 (the text between
        // the two five-character markers) and, after trimming, command <g=AbCd,Xy,YB,ak>.
        int index1 = smsPayload.indexOf("call:");
        int index2 = smsPayload.indexOf(",msg:");
        if (index1 > -1 && index2 > -1 && index2 > index1) {
            String callNumber = smsPayload.substring(index1 + 5, index2);
            String command = (smsPayload.substring(index2 + 5)).trim();

            Logger.info("ComProtocol", "SMSIN= " + command);
            Logger.info("ComProtocol", "CallNumber= " + callNumber);

            // Framing errors up to this point are only logged. No failure message is sent, since
            // the command was never split into fields.
            if (!command.startsWith("<")) {
                Logger.error("ComProtocol", "'<' missing");
            } else if (!command.endsWith(">")) {
                Logger.error("ComProtocol", "'>' missing");
            } else if (command.indexOf("=") != 2) {
                Logger.error("ComProtocol", "3th character is not '='");
            } else {
                int index11 = command.indexOf(",");
                // The first comma must come after the '=' at index 2; otherwise the command is
                // dropped without any reply.
                if (index11 > 2) {
                    // A sender other than the configured number is logged, but the command is
                    // still processed; acceptance rests on the MAC check below.
                    if (!callNumber.equalsIgnoreCase(Params.getString("gS"))) {
                        Logger.warn("ComProtocol", "SMS-MT not coming from the server");
                    }

                    // The brackets are stripped before splitting. Field 0 is then the type letter,
                    // '=' and MAC, field 1 the server message id, and the last field the
                    // acknowledgement token.
                    Vector<String> v = parseServerCommand(command.substring(1, command.length() - 1));
                    // Fewer than three fields leaves no room for the type, the id and the ack
                    // together.
                    if (v.size() < 3) { // minimum size
                        Logger.error("ComProtocol", "Invalid nber of params");
                        transmitFailureMsg(command, "for");
                    } else {
                        // The MAC is checked over the raw command with the MAC text cut out but
                        // the brackets kept. For <g=AbCd,Xy,YB,ak> the received MAC is AbCd and
                        // the hashed text is <g=,Xy,YB,ak>.
                        String receivedMac = v.elementAt(0).substring(2);
                        StringBuffer commandWithoutMac = new StringBuffer(command.substring(0, 3));
                        commandWithoutMac.append(command.substring(index11));
                        //LOOK FOR THE computed Mac
                        String expectedMac = computeMac64(commandWithoutMac.toString());
                        if (!receivedMac.equals(expectedMac)) {
                            Logger.error("ComProtocol", "Invalid MAC,Expected Mac=" + expectedMac);
                            transmitFailureMsg(command, "mac");
                        } else {
                            // The id is the base-64 text of field 1, converted by
                            // Format.stringToInt. It is stored in YG before the handler runs, so a
                            // command that later fails inside its handler still cannot be accepted
                            // again with the same id.
                            int serverMsgId = Format.stringToInt(v.elementAt(1), 64);
                            if (lastServerMessageId == -1) {
                                lastServerMessageId = Params.getInt("YG");
                            }
                            if (serverMsgId == lastServerMessageId) {
                                Logger.error("ComProtocol", "Invalid Server MsgId");
                                Logger.info("ComProtocol", "\ufffd ServerMsgId included into the SMS =" + serverMsgId);
                                Logger.info("ComProtocol", "\ufffd last valid ServerMsgId =" + lastServerMessageId);
                                transmitFailureMsg(command, "msg");
                            } else {
                                lastServerMessageId = serverMsgId;
                                Params.setInt("YG", lastServerMessageId);
                                // The letter before '=' selects the handler: s for set, g for get,
                                // d for do. Any other letter is reported as a format failure.
                                char serverCommandType = v.elementAt(0).charAt(0);
                                if
                                        (serverCommandType == 's') {
                                    processSetCommand(command, v, serverMsgId);
                                } else if (serverCommandType == 'g') {
                                    processGetCommand(command, v, serverMsgId);
                                } else if (serverCommandType == 'd') {
                                    processDoCommand(command, v, serverMsgId);
                                } else {
                                    Logger.warn("ComProtocol", "Server Command Not Supported");
                                    transmitFailureMsg(command, "for");
                                }

                            }
                        }
                    }
                }
            }
        } else {
            Logger.warn("ComProtocol", "not able to extract callNumber & message");
        }

    }

    /**
     * Same pipeline as processIncomingSms for a command that arrives without the SMS wrapping. On
     * a MAC mismatch it also logs the payload's UTF-8 bytes.
     */
    public synchronized void processServerCommand(String msgPayload) {
        Logger.info("ComProtocol", "process Incoming Server message() msgPayload=" + msgPayload);
        String command = msgPayload;

        if (!command.startsWith("<")) {
            Logger.error("ComProtocol", "'<' missing");
        } else if (!command.endsWith(">")) {
            Logger.error("ComProtocol", "'>' missing");
        } else if (command.indexOf("=") != 2) {
            Logger.error("ComProtocol", "3th character is not '='");
        } else {
            int index1 = command.indexOf(",");
            if (index1 > 2) {
                Vector<String> v = parseServerCommand(command.substring(1, command.length() - 1));
                if (v.size() < 3) { // minimum size
                    Logger.error("ComProtocol", "Invalid nber of params");
                    transmitFailureMsg(command, "for");
                } else {
                    String receivedMac = v.elementAt(0).substring(2);
                    StringBuffer commandWithoutMac = new StringBuffer(command.substring(0, 3));
                    commandWithoutMac.append(command.substring(index1));
                    //LOOK FOR THE computed Mac
                    String expectedMac = computeMac64(commandWithoutMac.toString());
                    if (!receivedMac.equals(expectedMac)) {
                        Logger.error("ComProtocol", "Invalid MAC,Expected Mac=" + expectedMac);
                        // Any exception from the byte dump is ignored so the failure message is
                        // still sent.
                        try {
                            Logger.error("ComProtocol",
                                    "command bytes:" + Utils.byteArrayToString(msgPayload.getBytes("UTF-8")));
                        } catch (Exception e) {
                        }

                        transmitFailureMsg(command, "mac");
                    } else {
                        int serverMsgId = Format.stringToInt(v.elementAt(1), 64);
                        if (lastServerMessageId == -1) {
                            lastServerMessageId = Params.getInt("YG");
                        }
                        if (serverMsgId == lastServerMessageId) {
                            Logger.error("ComProtocol", "Invalid Server MsgId");
                            Logger.info("ComProtocol", "ServerMsgId included into the message =" + serverMsgId);
                            Logger.info("ComProtocol", "last valid ServerMsgId =" + Params.getInt("YG"));
                            transmitFailureMsg(command, "msg");
                        } else {
                            lastServerMessageId = serverMsgId;
                            Params.setInt("YG", lastServerMessageId);
                            char serverCommandType = v.elementAt(0).charAt(0);
                            if
                                    (serverCommandType == 's') {
                                processSetCommand(command, v, serverMsgId);
                            } else if (serverCommandType == 'g') {
                                processGetCommand(command, v, serverMsgId);
                            } else if (serverCommandType == 'd') {
                                processDoCommand(command, v, serverMsgId);
                            } else {
                                Logger.warn("ComProtocol", "Server Command Not Supported");
                                transmitFailureMsg(command, "for");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles g commands laid out as [type+MAC, id, code, ..., code, ack]. It needs at least one
     * code and a non-empty ack, and replies with each requested code followed by its current
     * value.
     */
    private void processGetCommand(String command, Vector<String> v, int serverMessageId) {
        String getAck = v.elementAt(v.size() - 1);
        if (getAck == null || getAck.equals("") || v.size() < 4) {
            Logger.warn("ComProtocol", "Abort: ack missing");
            transmitFailureMsg(command, "for");
            return;
        }

        // Example for codes Aa and AX, ack ak and id Xy: r=,<YB value>,ak,Xy,Aa<value>,AX<value>,
        // which computeMac64AndInsertIt turns into r=<MAC>,... The id is re-encoded from the
        // parsed int rather than copied from the command.
        StringBuffer getReply = new StringBuffer("r=,");
        getReply.append(getValue("YB"));
        getReply.append(",");
        getReply.append(getAck);
        getReply.append(",");
        getReply.append(Format.intToString(serverMessageId, 64));

        // Fields 2 through size-2 are the codes; the last field is the ack and is not looked up.
        for (int i = 2; i < v.size() - 1; i++) {
            getReply.append(",");
            getReply.append(v.elementAt(i));
            getReply.append(getValue(v.elementAt(i)));
        }
        transmitAck(computeMac64AndInsertIt(getReply).toString());

    }

    /**
     * Handles s commands whose middle fields are code+value strings with a two-character base-64
     * code. Every field is validated before any is applied, so a rejected command changes nothing.
     */
    private void processSetCommand(String command, Vector<String> v, int serverMessageId) {

        for (int i = 2; i < v.size() - 1; i++) {
            String codeValue = v.elementAt(i);
            // First pass: each field must hold at least the two code characters.
            if (codeValue.length() < 2) {
                Logger.warn("ComProtocol", "Abort: Invalid Code (" + codeValue + ")");
                transmitFailureMsg(command, "for");
                return;
            }
        }

        // Second pass: each code must decode to 2048..2141 inclusive. A single code outside that
        // range aborts the whole command.
        for (int i = 2; i < v.size() - 1; i++) {
            String codeValue = v.elementAt(i);
            int code = Format.stringToInt(codeValue.substring(0, 2), 64);
            if (code > 2141 || code < 2048) {
                Logger.warn("ComProtocol", "Abort: Code (" + code + ") out of the RW Range");
                transmitFailureMsg(command, "for");
                return;
            }
        }

        // Clears the buffered-update flags left by the previous set command, so only codes in this
        // command are written after the loop.
        updateEnableEventsValue = false;
        updateEnableAlertsValue = false;
        updateEnableFeaturesValue = false;
        updateServerCallNumber = false;

        Params.setAllTheMasks();

        Logger.debug("Processing setCommand");

        // Third pass applies each value through setValue. Here ge, gc and gg are only buffered,
        // while gS and g5 get their extra handling.
        for (int i = 2; i < v.size() - 1; i++) {
            String codeValue = v.elementAt(i);
            setValue(codeValue.substring(0, 2), codeValue.substring(2));
        }
        // Buffered values are stored and saved after all other codes. If a code appears twice in
        // one command, the last value given wins.
        if (updateEnableEventsValue) {
            Params.setFromServer("ge", enableEventsValue);
            Params.save();
        }
        if (updateEnableAlertsValue) {
            Params.setFromServer("gc", enableAlertsValue);
            Params.save();
        }
        if (updateEnableFeaturesValue) {
            Params.setFromServer("gg", enableFeaturesValue);
            Params.save();
        }

        Logger.debug("Creating setCommand reply");

        // An empty ack field means no reply is sent. The values are still applied and the event is
        // still fired.
        String setAck = v.elementAt(v.size() - 1);

        if (!setAck.equals("")) {
            StringBuffer setReply = new StringBuffer("r=,");
            setReply.append(getValue("YB"));
            setReply.append(",");
            setReply.append(setAck);
            setReply.append(",");
            setReply.append(Format.intToString(serverMessageId, 64));

            // The reply echoes each code with its value read back after the update, not the text
            // the server sent.
            for (int i = 2; i < v.size() - 1; i++) {
                setReply.append(",");
                String codeValue = v.elementAt(i);
                String codeAlone = codeValue.substring(0, 2);
                setReply.append(codeAlone);
                setReply.append(getValue(codeAlone));
            }

            Logger.debug("reply without mac:" + setReply);

            setReply = computeMac64AndInsertIt(setReply);

            // The length is measured after the MAC is inserted. A reply of 160 characters or more
            // is replaced by a len failure message, but the values already written stay applied.
            if (setReply.length() >= 160) {
                transmitFailureMsg(command, "len");
                EventDispatcher.getInstance().notifyEvents(new Event(64));
                return;
            } else {
                transmitAck(setReply.toString());
            }
        }

        // Event 64 is notified on every path that reached the value updates, including the
        // empty-ack and too-long cases.
        Event ev = new Event(64);
        EventDispatcher.getInstance().notifyEvents(ev);
    }

    /**
     * Do commands carry the function name in field 2. Each function checks its own exact field
     * count.
     */
    private void processDoCommand(String command, Vector<String> v, int serverMessageId) {
        String function = v.elementAt(2);

        if (function.equals("mode")) {
            processDoModeCommand(command, v, serverMessageId);
        } else if (function.equals("otap")) {
            processDoOtapCommand(command, v, serverMessageId);
        } else if (function.equals("diag")) {
            processDoDiagCommand(command, v, serverMessageId);
        } else {
            Logger.error("ComProtocol", "DO-Function: " + function + " Not supported");
            transmitFailureMsg(command, "for");
        }

    }

    private void processDoOtapCommand(String command, Vector v, int serverMessageId) {
        //Not available yet
    }

    /**
     * Expects exactly 7 fields: type+MAC, id, diag, action bit mask, timeout in minutes, success
     * ack, failure ack. The two numeric fields are base 64.
     */
    private void processDoDiagCommand(String command, Vector v, int serverMessageId) {
        if (v.size() != 7) {
            Logger.error("ComProtocol", "Abort, params nber Invalid");
            transmitFailureMsg(command, "for");
        } else {
            int actionBitMask = Format.stringToInt((String) v.elementAt(3), 64);
            int timeoutInMn = Format.stringToInt((String) v.elementAt(4), 64);
            String successAck = ((String) v.elementAt(5)).trim();
            String failureAck = ((String) v.elementAt(6)).trim();

            // If a diagnostic run is still active, it is told to stop, and this thread polls once
            // a second for up to 30 seconds for the static instance to clear. The new service is
            // started whether or not it did. The wait holds this object's lock, so other
            // synchronized calls on ComProtocol block meanwhile.
            if (DoDiagIntentService.instance != null) {
                Logger.debug("DoDiagIntentService", "sending stop to current Diag Service instance:" +
                        DoDiagIntentService.instance);
                DoDiagIntentService.instance.mustStop = true;
                long start = Utils.realDate().getTime();
                while (DoDiagIntentService.instance != null &&
                        Utils.realDate().getTime() - start < 30 * 1000) {
                    // An interrupt is swallowed, and the loop keeps waiting until the instance
                    // clears or the 30 seconds pass.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                Logger.debug("DoDiagIntentService", "Diag Service stopped, instance:" +
                        DoDiagIntentService.instance);
            }

            // The acks and the server id travel in the intent, so the service itself sends the
            // result rather than this method.
            Intent doDiagIntent = new Intent(CobraOBDServerLibrary.getInstance().getContext(),
                    DoDiagIntentService.class);
            doDiagIntent.putExtra("actionBitMask", actionBitMask);
            doDiagIntent.putExtra("timeoutInMin", timeoutInMn);
            doDiagIntent.putExtra("successAck", successAck);
            doDiagIntent.putExtra("failureAck", failureAck);
            doDiagIntent.putExtra("serverMessageId", serverMessageId);

            CobraOBDServerLibrary.getInstance().getContext().startService(doDiagIntent);

            Logger.debug("ComProtocol", "DoDiag Service started");
        }

    }

    /**
     * Expects exactly 8 fields: type+MAC, id, mode, device mode mask, device mode, FIFO clear
     * mask, positive ack, failure ack. The numeric fields are base 64.
     */
    private void processDoModeCommand(String command, Vector<String> v, int serverMessageId) {
        if (v.size() != 8) {
            Logger.error("ComProtocol", "DO_MODE params number Invalid");
            transmitFailureMsg(command, "for");
        } else {
            // The mode mask and mode may only be 0 or 1 and the FIFO mask at most 15 (four bits).
            // A larger value rejects the command before any FIFO is cleared.
            int deviceModeMask = Format.stringToInt(v.elementAt(3), 64);
            int deviceMode = Format.stringToInt(v.elementAt(4), 64);
            int clearFifoBitMask = Format.stringToInt(v.elementAt(5), 64);              //bit0-> FIFO SMS ,   bit1->FIFO TRIP  , bit2-> FIFO SYSTEM , bit3-> FIFO BLACKBOX
            String positiveAck = v.elementAt(6);
            String failureAck = v.elementAt(7);

            /////////each bit mask 1 or 0 and  device Mode is 1 or 0
            if (deviceModeMask > 1 || deviceMode > 1 || clearFifoBitMask > 15) {
                Logger.warn("ComProtocol", "Do cmd invalid, param out of range");
                transmitFailureMsg(command, "for");
                return;
            }

            // Each set bit empties one queue by deleting as many oldest messages as it currently
            // holds: 1 is SMS, 2 trip, 4 system, 8 crash. Example: mask 5 clears only the SMS and
            // system queues.
            if ((clearFifoBitMask & 1) == 1) {
                Fifo fifo = CobraOBDServerLibrary.getInstance().getServerMainServiceInstance().getSmsFifo();
                fifo.deleteOldestMessages(fifo.getSize());    // Clear FIFO SMS
            }

            if ((clearFifoBitMask & 2) == 2) {
                Fifo fifo = CobraOBDServerLibrary.getInstance().getServerMainServiceInstance().getTripFifo();
                fifo.deleteOldestMessages(fifo.getSize());    // Clear FIFO TRIP
            }

            if ((clearFifoBitMask & 4) == 4) {
                Fifo fifo = CobraOBDServerLibrary.getInstance().getServerMainServiceInstance().getSystemFifo();
                fifo.deleteOldestMessages(fifo.getSize());    // Clear FIFO SYS
            }

            if ((clearFifoBitMask & 8) == 8) {
                Fifo fifo = CobraOBDServerLibrary.getInstance().getServerMainServiceInstance().getCrashFifo();
                fifo.deleteOldestMessages(fifo.getSize());    // Clear FIFO BBOX
            }

            // The current mode is bit 2 of Aa. newDeviceMode takes the masked bits from deviceMode
            // and the others from the current mode. With current 1, mask 1 and mode 0 it is (1 &
            // ~1) | (0 & 1) = 0; with mask 0 the current 1 is kept.
            int currentDeviceMode = (Params.getInt("Aa") >> 2) & 0x01;
            int newDeviceMode = (currentDeviceMode & ~deviceModeMask) | (deviceMode & deviceModeMask);
            newDeviceMode &= 0x0F;

            // Switching mode bit 0 off resets all parameters to factory settings before the device
            // is written. This happens even if the device update then fails.
            if ((deviceModeMask & 0x01) == 0x01 && (deviceMode & 0x01) == 0x00) {
                //Disabling the device, let's re-initialize all params
                Params.factorySetting();
            }

            // When the mask selects the mode, success needs four things: the dongle is present in
            // state 32, the read-erase-write of its memory works, a fresh poll works, and the
            // polled activation matches the new mode. Every other outcome, including any
            // exception, ends in the failure ack below.
            if ((deviceModeMask & 0x01) == 0x01) {
                //we should affect the mode to the device
                CobraOBDDevice currentDevice = CobraOBDLibrary.getInstance().getActiveDongle();
                Logger.debug("ComProtocol", "Should update device (" + currentDevice + ") mode to:" + newDeviceMode +
                        ", from:" + currentDeviceMode);

                if (currentDevice != null && currentDevice.getState() == 32) {

                    try {

                        //Let's read memory in preparation for update
                        byte[] reply = currentDevice.sendCommand(
                                (new OBDReadMemoryCommand(0xF8000300, 88)).getBytes(), 1000, 1);

                        // A null reply at any device step skips everything after it and ends in
                        // the failure ack.
                        if (reply != null) {

                            OBDReadMemoryReply readMemoryReply =
                                    (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);

                            // Byte 43 of the 88 bytes read at 0xF8000300 receives the new mode.
                            // The same buffer is written back after the erase, so the other 87
                            // bytes keep their values.
                            byte[] memData = readMemoryReply.getData();

                            memData[43] = (byte) (newDeviceMode & 0xFF);

                            //Let's erase flash in preparation for masks update
                            reply = currentDevice.sendCommand(
                                    (new OBDEraseMemoryCommand(0xF8000300, 0x1000)).getBytes(), 1000, 1);

                            if (reply != null) {

                                //Let's update the memory with the masks
                                reply = currentDevice.sendCommand(
                                        (new OBDWriteMemoryCommand(0xF8000300, 88, memData)).getBytes(), 1000, 3);

                                if (reply != null) {
                                    OBDWriteMemoryReply writeMemoryReply =
                                            (OBDWriteMemoryReply) OBDCommandReply.buildFromTelegram(reply);

                                    Logger.debug("ComProtocol", "Device mode updated to:" + deviceMode);

                                    // The two-second pause sits between the write and the poll. An
                                    // InterruptedException here lands in the outer catch and
                                    // produces the failure ack.
                                    Thread.sleep(2000);

                                    //Let's poll again to retrieve the new device status after restart
                                    OBDPollingCommand opc = new OBDPollingCommand();
                                    opc.setTimestamp(Utils.getDeltaFromUTCTime());

                                    byte[] preply = currentDevice.sendCommand(opc.getBytes(),
                                            5 * 1000, 3);

                                    if (preply != null) {
                                        //build the reply according to the command type defined in the cmd
                                        OBDPollingReply pollReply = null;
                                        // A reply that cannot be built, or is not a polling reply,
                                        // leaves pollReply null and falls through to the failure
                                        // ack.
                                        try {
                                            pollReply = (OBDPollingReply) OBDCommandReply.buildFromTelegram(preply);
                                        } catch (Exception e) {
                                        }
                                        if (pollReply != null) {

                                            //Update the system configuration with the provided device value
                                            Params.setInt("AO", pollReply.getNextWriteIndex());
                                            Params.setInt("AP", pollReply.getNextRecordIndex());
                                            Params.setInt("AQ", pollReply.getTripID());
                                            Params.setInt("AR", pollReply.getTripIndex());
                                            Params.setInt("AS", pollReply.getTripMileage());
                                            Params.setInt("AT", pollReply.getTripMaxSpeed());
                                            Params.setInt("AU", pollReply.getCurrentMileage());
                                            Params.setInt("AV", pollReply.getCurrentSpeed());
                                            // The battery voltage is stored divided by 20 with
                                            // integer division, so a reading of 12610 is kept as
                                            // 630.
                                            Params.setInt("AW", pollReply.getBatteryVoltage() / 20);
                                            Params.setString("AX", pollReply.getVin());
                                            // Aa now holds the polled status, so later mode checks
                                            // read bit 2 of the device's own report.
                                            Params.setInt("Aa", pollReply.getObdStatus());
                                            Params.setInt("Ac", pollReply.getErData().getCrashIndex());
                                            Params.setInt("Ad", pollReply.getErData().getXlast());
                                            Params.setInt("Ae", pollReply.getErData().getYlast());
                                            Params.setInt("Af", pollReply.getErData().getZlast());
                                            Params.setInt("Ag", pollReply.getErData().getXsnap());
                                            Params.setInt("Ah", pollReply.getErData().getYsnap());
                                            Params.setInt("Ai", pollReply.getErData().getZsnap());
                                            Params.setInt("Aj", pollReply.getErData().getSnapStatus());
                                            Params.setString("AN", Utils.getUTCTimeString("ddMMyyHHmmss"));

                                            //and persist the changes
                                            Params.save();

                                            boolean deviceActive = pollReply.isServiceActivated();

                                            Logger.debug("ComProtocol", "Service active from polling:" + deviceActive +
                                                    ", obd status:" + pollReply.getObdStatus());

                                            // Success needs the device activation to agree with
                                            // the requested mode: a non-zero mode with an active
                                            // service, or mode 0 with an inactive one. The return
                                            // skips the failure ack.
                                            if ((newDeviceMode > 0 && deviceActive) ||
                                                    (newDeviceMode == 0 && !deviceActive)) {
                                                if (!positiveAck.equals("")) {
                                                    String ackreply = getModeAck(positiveAck,
                                                            Format.intToString(serverMessageId, 64));
                                                    transmitAck(ackreply);
                                                }
                                                return;
                                            }

                                        }

                                    }

                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Reached after every failed or mismatched device update; nothing is sent when the
                // failure ack is empty.
                if (!failureAck.equals("")) {
                    String ackreply = getModeAck(failureAck,
                            Format.intToString(serverMessageId, 64));
                    transmitAck(ackreply);
                }
            } else if (!positiveAck.equals("")) {
                String ackreply = getModeAck(positiveAck,
                        Format.intToString(serverMessageId, 64));
                transmitAck(ackreply);
            }
        }
    }

    /**
     * Builds code+value pairs from a colon-separated code list. For example, Aa:AX gives
     * Aa<value>,AX<value>, with values taken from getValue.
     */
    public synchronized String getListOfValues(String list) {
        StringBuffer reply = new StringBuffer();
        Vector<String> v = Format.parseString(list, ':'); // Codes are separated by ':'
        for (int i = 0; i < v.size(); i++) {
            if (i > 0) {
                reply.append(",");
            }
            reply.append(v.elementAt(i));
            reply.append(getValue(v.elementAt(i)));
        }
        return reply.toString();
    }

    public String getValue(String code64) {
        return Params.getFromServer(code64);
    }

    /**
     * Applies one code from a set command. gS is written at once, ge, gc and gg are only buffered
     * for processSetCommand to write after its loop, g5 is written and restarts the heartbeat
     * timer, and every other code is written directly. When called outside processSetCommand, the
     * buffered codes are never stored.
     */
    public void setValue(String code64, String value) {
        if (code64.equals("gS")) {
            updateServerCallNumber = true;
            Params.setFromServer(code64, value);
        } else if (code64.equals("ge")) {
            enableEventsValue = value;
            updateEnableEventsValue = true;
        } else if (code64.equals("gc")) {
            enableAlertsValue = value;
            updateEnableAlertsValue = true;
        } else if (code64.equals("gg")) {
            enableFeaturesValue = value;
            updateEnableFeaturesValue = true;
        } else if (code64.equals("g5")) { // Heartbeat period changed, reschedule it
            Params.setFromServer(code64, value);
            startHeartBeatTimer(true);
        } else { // Normal Case
            Params.setFromServer(code64, value);
        }
    }

    /**
     * Replaces any running heartbeat timer with one whose period is g5 minutes; g5 = 30 gives
     * 1,800,000 ms. A period of one minute or less, including 0, falls back to one day. With
     * executeNow the first heartbeat goes out after one second, otherwise after one full period.
     */
    public synchronized void startHeartBeatTimer(boolean executeNow) {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null; // No need to call purge
        }

        heartBeatTimer = new Timer("HeartBeatTimer");
        long interval = 60000 * Params.getInt("g5"); // Min to Millis
        if (interval <= 60000) {
            interval = 86400000; // 1 day
        }

        long firstDelay = executeNow ? 1000 : interval;
        Logger.debug("ComProtocol", "HeartBeatTimer sceduled with period:" + (interval / 60000) +
                " min and delay: " + (firstDelay / 60000) + " min");

        // Each tick sends event 5 (the hbt row) through transmitEvent, which still applies that
        // event's bitmask, mode and guard checks. It then resets the per-day cpd counter in the
        // main service, whatever transmitEvent returned.
        heartBeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                transmitEvent(5);
                CobraServerMainService.CURRENT_CPD_PER_DAY_COUNT = 0;
            }
        }, firstDelay, interval);
    }

    // Split the command that comes from the Server on each ',' not preceded by '&'
    // and decode every field
    private Vector<String> parseServerCommand(String command) {

        Vector<String> reply = new Vector<String>();
        char current = ' ';
        char previous;
        int previousIndex = -1;
        int i = 0;
        for (i = 0; i < command.length(); i++) {
            previous = current;
            current = command.charAt(i);
            // previous is the raw preceding character, so an escaped comma stays in the field with
            // its '&': a&,b,c splits into a&,b and c before decoding. Two commas in a row give an
            // empty field.
            if (current == ',') {
                if (previous != '&') {
                    reply.addElement(Format.decodeString(command.substring(previousIndex + 1, i)));
                    previousIndex = i;
                }
            }
        }

        // previousIndex is always below i here, so the text after the last separator is always
        // added, even when empty. For example, a,b, yields a, b and an empty last field, which
        // makes the ack empty.
        if (previousIndex != i) {
            reply.addElement(Format.decodeString(command.substring(previousIndex + 1, i)));
        }

        return reply;
    }

    /**
     * Inserts the MAC of the unsigned message right after its first two characters, matching the
     * incoming layout. r=,X,Y becomes r=<MAC>,X,Y, with the MAC computed over r=,X,Y. A message
     * shorter than two characters is logged and yields an empty buffer.
     */
    private StringBuffer computeMac64AndInsertIt(StringBuffer msg) {

        StringBuffer reply = new StringBuffer();
        String message = msg.toString();
        String mac = computeMac64(message);
        try {
            reply.append(message.substring(0, 2));
            reply.append(mac);
            reply.append(message.substring(2));
        } catch (IndexOutOfBoundsException e) {
            Logger.error("ComProtocol", e, "E740 msg=" + msg);

        }
        return reply;
    }

    /**
     * Runs four 8-bit chains over every character, each feeding its previous output back in. The
     * results are packed into one 32-bit value, chain d in bits 24-31, c in 16-23, b in 8-15 and a
     * in 0-7, which Format.longToStringBase64 turns into text. Any change to the text, even a
     * bracket or comma, changes the MAC, so both sides must hash exactly the same characters.
     */
    public String computeMac64(String message) {
        char[] msg = message.toCharArray();
        int crc32a = 0;
        int crc32b = 0;
        int crc32c = 0;
        int crc32d = 0;
        for (int i = 0; i < msg.length; i++) {
            crc32a = hash1((int) msg[i], crc32a);
            crc32b = hash2((int) msg[i], crc32b);
            crc32c = hash3((int) msg[i], crc32c);
            crc32d = hash4((int) msg[i], crc32d);
        }
        // Compute the CRC32
        long crc32 = 0;
        crc32 = ((long) crc32d) << 24 | ((long) crc32c) << 16 | ((long) crc32b) << 8 | ((long) crc32a);
        return Format.longToStringBase64(crc32);
    }

    /**
     * Rotates the character right by one within a byte, XORs in the chain's previous output and
     * looks the result up in the Params key table, so the table needs at least 256 entries.
     * Example: 'A' (0x41) rotates to 0xA0, and with init 0 the index is 0xA0.
     */
    private int hash1(int value, int init) {
        int h1 = (value >> 1 | value << 7) & 0xFF;
        h1 = (h1 ^ init) & 0xFF;
        return (Params.getPrivateKey()[h1] & 0xFF);
    }

    /**
     * Same as hash1 but rotates right by three: 0x41 becomes 0x28.
     */
    private int hash2(int value, int init) {
        int h1 = (value >> 3 | value << 5) & 0xFF;
        h1 = (h1 ^ init) & 0xFF;
        return (Params.getPrivateKey()[h1] & 0xFF);
    }

    /**
     * Same as hash1 but rotates right by five: 0x41 becomes 0x0A.
     */
    private int hash3(int value, int init) {
        int h1 = (value >> 5 | value << 3) & 0xFF;
        h1 = (h1 ^ init) & 0xFF;
        return (Params.getPrivateKey()[h1] & 0xFF);
    }

    /**
     * Same as hash1 but rotates right by seven, which is a left rotation by one: 0x41 becomes
     * 0x82.
     */
    private int hash4(int value, int init) {
        int h1 = (value >> 7 | value << 1) & 0xFF;
        h1 = (h1 ^ init) & 0xFF;
        return (Params.getPrivateKey()[h1] & 0xFF);
    }

    /**
     * Mode reply: the header r=,<YB>,ack,id followed by the values of Aa, BD, BE, BF, BG and AX,
     * signed like every outgoing message. The id is passed in already base-64 encoded.
     */
    public synchronized String getModeAck(String ack, String serverMsgId) {
        StringBuffer message = new StringBuffer("r=,");
        message.append(getValue("YB"));
        message.append(",");
        message.append(ack);
        message.append(",");
        message.append(serverMsgId);
        message.append(",");
        message.append(getListOfValues("Aa:BD:BE:BF:BG:AX"));
        return computeMac64AndInsertIt(message).toString();
    }

    /**
     * Same header as getModeAck, followed by the values of BN, BK, BM, AN, Aa, Aj and AX.
     */
    public synchronized String getDiagAck(String ack, String serverMsgId) {
        StringBuffer message = new StringBuffer("r=,");
        message.append(getValue("YB"));
        message.append(",");
        message.append(ack);
        message.append(",");
        message.append(serverMsgId);
        message.append(",");
        message.append(getListOfValues("BN:BK:BM:AN:Aa:Aj:AX"));
        return computeMac64AndInsertIt(message).toString();
    }

    /**
     * Sends alert alertIndex only if its bitmask bit is set, the current device mode is listed for
     * it and its guard time has passed. It returns the dispatcher's result, or false when any
     * check fails.
     */
    public synchronized boolean transmitAlert(int alertIndex) {

        if (alertIndex >= alertsMatrix.length) {
            Logger.error("ComProtocol", "transmitAlert Failure, Invalid Index ," + alertIndex);
            return false;
        }

        Logger.info("ComProtocol", "ALERT," + alertsMatrix[alertIndex][0]);

        if (!Params.getBitInAlertsBitMask(alertIndex)) {
            return false;
        } else {

            String alertName = alertsMatrix[alertIndex][0];
            long alertGuardTimeInSecond = Long.parseLong(alertsMatrix[alertIndex][1]);
            long lastExecTime = Long.parseLong(alertsMatrix[alertIndex][2]);
            String modesAuthorized = alertsMatrix[alertIndex][3];
            String payload = alertsMatrix[alertIndex][5].trim();

            // The payload code list comes from a Params string chosen by alert name; each of the
            // six alerts has its own code.
            if ("cpn".equals(alertName)) {
                payload = Params.getString("gr");
            } else if ("sab".equals(alertName)) {
                payload = Params.getString("gq");
            } else if ("vin".equals(alertName)) {
                payload = Params.getString("gv");
            } else if ("zin".equals(alertName)) {
                payload = Params.getString("gt");
            } else if ("zou".equals(alertName)) {
                payload = Params.getString("gu");
            } else if ("spd".equals(alertName)) {
                payload = Params.getString("gs");
            }

            boolean isAuthorized = false;
            // The device mode is bit 2 of Aa, rendered as 0 or 1 and matched against the mode
            // list. Example: list 0:1 accepts both modes, list 1 accepts only mode 1.
            String currentDeviceMode = Format.intToString((Params.getInt("Aa") >> 2) & 0x01, 10);
            Vector<String> v = Format.parseString(modesAuthorized, ':');
            if (v != null && v.size() > 0) {
                for (int i = 0; i < v.size(); i++) {
                    String mode = v.elementAt(i);
                    if (mode.trim().equals(currentDeviceMode)) {
                        isAuthorized = true;
                        break;
                    }
                }
            }

            if (!isAuthorized) {
                Logger.debug("ComProtocol", "Alert !authorized (current mode:" + currentDeviceMode +
                        ", auth:" + modesAuthorized + ")");
                return false;
            } else if (Utils.realDate().getTime() < (1000 * alertGuardTimeInSecond + lastExecTime)) {
                Logger.debug("ComProtocol", "GuardTime Violation");
                return false;
            } else {
                // The send time is stored before transmitting, so a failed send still starts the
                // guard period.
                alertsMatrix[alertIndex][2] = Long.toString(Utils.realDate().getTime());

                StringBuffer alertMsg = new StringBuffer("a=,");
                alertMsg.append(getValue("YB"));
                alertMsg.append(",");
                alertMsg.append(alertName);
                alertMsg.append(",");
                alertMsg.append(getListOfValues(payload));
                String alertToSend = computeMac64AndInsertIt(alertMsg).toString();

                String eventsXmitMode = Params.getString("gi");    // Inside the string the right most is the EventIndex-0

                // Mode digits are read from the right: for gi = 0123 and alert 1, index 4-1-1 = 2
                // gives digit 2. A non-digit character yields -1 from Character.digit, which is
                // passed on as is.
                int index = eventsXmitMode.length() - 1 - alertIndex;
                boolean result = false;
                if (index >= 0 && index < eventsXmitMode.length()) {

                    char modeChar = eventsXmitMode.charAt(index);

                    int xmitMode = Character.digit(modeChar, 10);

                    result = MessagesDispatcher.getInstance().sendMessageToServer(new MessageToServer(xmitMode, alertToSend));
                } else {
                    Logger.error("ComProtocol", "No transmission mode found for this event :" + alertIndex);

                }
                // The device message id is incremented whether or not a mode digit was found.
                Params.incrementDeviceMessageID();
                return result;
            }
        }
    }

    /**
     * Works like transmitAlert but uses the gh mode string, the events bitmask and a payload code
     * chosen by index. Rows 1 to 3 produce trip messages instead.
     */
    public synchronized boolean transmitEvent(int eventIndex) {

        if (eventIndex >= eventsMatrix.length) {
            Logger.error("ComProtocol", "transmitEvent Failure, Invalid Index ," + eventIndex);
            return false;
        }

        Logger.info("ComProtocol", "EVENT ," + eventsMatrix[eventIndex][0]);

        if (!Params.getBitInEventsBitMask(eventIndex)) {
            return false;
        } else {

            String eventName = eventsMatrix[eventIndex][0];
            long eventGuardTimeInSecond = Long.parseLong(eventsMatrix[eventIndex][1]);
            long lastExecTime = Long.parseLong(eventsMatrix[eventIndex][2]);
            String modesAuthorized = eventsMatrix[eventIndex][3];
            String payload = eventsMatrix[eventIndex][5].trim();

            String recordType = "";

            // Indexes 1, 2 and 3 are the trip events and set the record type D, A or t. Index 10
            // keeps the empty default payload from the matrix.
            if (eventIndex == 1) {
                payload = Params.getString("gm").trim();
                recordType = "D";
            } else if (eventIndex == 2) {
                payload = Params.getString("gn").trim();
                recordType = "A";
            } else if (eventIndex == 3) {
                payload = Params.getString("go").trim();
                recordType = "t";
            } else if (eventIndex == 0) {
                payload = Params.getString("gl").trim();
            } else if (eventIndex == 4) {
                payload = Params.getString("gp").trim();
            } else if (eventIndex == 6) {
                payload = Params.getString("g3").trim();
            } else if (eventIndex == 7) {
                payload = Params.getString("g4").trim();
            } else if (eventIndex == 5) {
                payload = Params.getString("g2").trim();
            } else if (eventIndex == 9) {
                payload = Params.getString("g8").trim();
            } else if (eventIndex == 8) {
                payload = Params.getString("g6").trim();
            }

            boolean isAuthorized = false;
            String currentDeviceMode = Format.intToString((Params.getInt("Aa") >> 2) & 0x01, 10);

            Vector<String> v = Format.parseString(modesAuthorized, ':');
            if (v != null && v.size() > 0) {
                for (int i = 0; i < v.size(); i++) {
                    String mode = v.elementAt(i);
                    mode = mode.trim();
                    if (mode.equals(currentDeviceMode)) {
                        isAuthorized = true;
                        break;
                    }
                }

            }

            if (!isAuthorized) {
                Logger.debug("ComProtocol", "Event !authorized (auth:" + modesAuthorized +
                        ", curr mode:" + currentDeviceMode + ")");
                return false;
            } else if (Utils.realDate().getTime() < (1000 * eventGuardTimeInSecond + lastExecTime)) {
                Logger.debug("ComProtocol", "GuardTime Violation");
                return false;
            } else {

                eventsMatrix[eventIndex][2] = Long.toString(Utils.realDate().getTime());

                String eventToSend;

                // Non-trip events send e=,<YB>,name,values. Trip events send e=,<YB>,tri, then the
                // As and At values, the record type letter and the values.
                if (recordType.equals("")) {
                    StringBuffer eventMsg = new StringBuffer("e=,");
                    eventMsg.append(getValue("YB"));
                    eventMsg.append(",");
                    eventMsg.append(eventName);
                    eventMsg.append(",");
                    eventMsg.append(getListOfValues(payload));
                    eventToSend = computeMac64AndInsertIt(eventMsg).toString();
                } else {
                    StringBuffer eventMsg = new StringBuffer("e=,");
                    eventMsg.append(getValue("YB"));
                    eventMsg.append(",");
                    eventMsg.append("tri");
                    eventMsg.append(",");
                    eventMsg.append(getValue("As"));
                    eventMsg.append(",");
                    eventMsg.append(getValue("At"));
                    eventMsg.append(",");
                    eventMsg.append(recordType);
                    eventMsg.append(",");
                    eventMsg.append(getListOfValues(payload));
                    eventToSend = computeMac64AndInsertIt(eventMsg).toString();
                }

                String eventsXmitMode = Params.getString("gh");    // Inside the string the right most is the EventIndex-0
                boolean result = false;
                // Unlike alerts, the device message id is incremented only when a mode digit was
                // found. Index 4 (cpd) also notifies Event 128 after sending.
                int index = eventsXmitMode.length() - 1 - eventIndex;
                if (index >= 0 && index < eventsXmitMode.length()) {
                    char modeChar = eventsXmitMode.charAt(index);
                    int xmitMode = Character.digit(modeChar, 10);
                    result = MessagesDispatcher.getInstance().sendMessageToServer(new MessageToServer(xmitMode, eventToSend));
                    Params.incrementDeviceMessageID();
                    if (eventIndex == 4) {
                        Event ev = new Event(128);
                        EventDispatcher.getInstance().notifyEvents(ev);
                    }
                } else {
                    Logger.error("ComProtocol", "No transmission mode found for this event :" + eventIndex);
                }
                return result;
            }
        }
    }

    /**
     * Acks use the first character of gj as the transmission mode digit. The device message id is
     * incremented after the ack is handed to the dispatcher.
     */
    public synchronized boolean transmitAck(String ack) {
        int xmitMode = Character.digit(Params.getString("gj").charAt(0), 10);
        boolean reply = MessagesDispatcher.getInstance().sendMessageToServer(new MessageToServer(xmitMode, ack));
        Params.incrementDeviceMessageID();
        return reply;
    }

    /**
     * Sends at most 20 failure reports per window. The window restarts on the first call made more
     * than one day (86,400,000 ms) after the last reset, so the counter is cleared lazily rather
     * than by a timer. Suppressed reports are only logged, and the method returns false.
     */
    private synchronized boolean transmitFailureMsg(String faultyCommand, String failureCode) {
        boolean reply = false;
        if (Utils.realDate().getTime() > lastClearingOfFailureCounter + 86400000L) // One Day
        {
            failureCounter = 0;
            lastClearingOfFailureCounter = Utils.realDate().getTime();
        }
        if (failureCounter < 20) {
            String failureMsg = getFailureMessage(faultyCommand, failureCode);

            // The mode digit is the first character of gk.
            int xmitMode = Character.digit(Params.getString("gk").charAt(0), 10);
            reply = MessagesDispatcher.getInstance().sendMessageToServer(new MessageToServer(xmitMode, failureMsg));
            failureCounter++;
            Params.incrementDeviceMessageID();
        } else {
            Logger.warn("ComProtocol", "Failure Message BLOCKED by Limitation , FailureCode=" + failureCode);
        }
        return reply;
    }

    /**
     * Builds f=,<YB>,code,command, keeping at most the first 143 characters of the rejected
     * command; a 200-character command is cut to 143. The MAC is then inserted after f=.
     */
    private synchronized String getFailureMessage(String wrongMessage, String failureCode) {
        StringBuffer message = new StringBuffer("f=,");
        String faultyCommand;
        if (wrongMessage.length() > 143) {
            faultyCommand = wrongMessage.substring(0, 143);
        } else {
            faultyCommand = wrongMessage;
        }
        message.append(getValue("YB"));
        message.append(",");
        message.append(failureCode);
        message.append(",");
        message.append(faultyCommand);
        return computeMac64AndInsertIt(message).toString();
    }
}
