package com.pelnenix.bearing.net.httpclient;

/** A hub answer handed on to a model's sync callback; getResult().getObject() is the parsed body. */
public class CompassHttpResult {

    private final Result result;

    public CompassHttpResult(Object object) {
        this.result = new Result(object);
    }

    public Result getResult() {
        return result;
    }

    public static class Result {

        private final Object object;

        Result(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }
    }
}
