package com.zenlavo.pollingsdk.rmodel;

import java.util.UUID;

/**
 * Network state of one answer: how the survey server took the version it was last sent.
 */
public class NAnswer extends RAnswer {

    public enum NETWORK_STATE {ANSWERED, ACKNOWLEDGED, FATAL_FAILED}

    private NETWORK_STATE state = NETWORK_STATE.ANSWERED;

    public NAnswer(UUID answerId) {
        super(answerId);
    }

    public NETWORK_STATE getState() {
        return state;
    }

    public void setState(NETWORK_STATE state) {
        this.state = state;
    }
}
