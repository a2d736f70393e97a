package com.zenlavo.pollingsdk.rmodel;

/**
 * Answer set of a network-state survey.
 */
public class NAnswerSet extends RAnswerSet {
    public NAnswerSet(String context) {
        super(context);
    }
}
