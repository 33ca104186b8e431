package com.lannomex.android.bormdm.app;

/**
 * The result of one reflective call; values[0] holds the returned value.
 */
public class MethodParameter {

    private final Object[] values;

    public MethodParameter(Object... values) {
        this.values = values != null ? values : new Object[0];
    }

    public Object[] getValues() {
        return values;
    }
}
