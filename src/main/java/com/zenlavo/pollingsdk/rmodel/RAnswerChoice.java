package com.zenlavo.pollingsdk.rmodel;

import com.zenlavo.pollingsdk.model.Choice;

/**
 * What was answered for one choice: selected or not, and the value given (text, number, Date, ImageRef).
 */
public class RAnswerChoice {

    public enum ANSWER_STATE {SELECTED, UNSELECTED}

    private final Choice.choiceTypeEnum choiceType;
    private ANSWER_STATE state;
    private Object value;

    public RAnswerChoice(Choice.choiceTypeEnum choiceType) {
        this.choiceType = choiceType;
    }

    public Choice.choiceTypeEnum getChoiceType() {
        return choiceType;
    }

    public ANSWER_STATE getState() {
        return state;
    }

    public void setState(ANSWER_STATE state) {
        this.state = state;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
