package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import com.tordefen.mobile.cobraobdlibrary.sequencer.NextState;
import com.tordefen.mobile.cobraobdlibrary.sequencer.Sequencer;

public class MQTTManager extends Sequencer { 

    @Override
    public void sequencerIsStarting() { // invoked before the state machine starts
    }

    @Override
    public void sequencerIsStopping() {  // invoked before the state machine stops
    }

    @Override
    public NextState processState(int state) {
        return null;
    }
    
}
