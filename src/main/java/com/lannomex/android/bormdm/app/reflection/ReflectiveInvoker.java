package com.lannomex.android.bormdm.app.reflection;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MethodParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls enterprise policy methods by name. The target is the object returned by the named getter
 * of the EnterpriseDeviceManager (system service "enterprise_policy"), or the manager itself for
 * an empty getter name. SecurityException and errors thrown by the policy pass through; any other
 * failure gives false or null.
 */
public class ReflectiveInvoker {

    private static final String TAG = "ReflectiveInvoker";
    private static final String MANAGER_CLASS = "android.app.enterprise.EnterpriseDeviceManager";

    private final Context context;
    private String policyGetter;
    private Object target;

    public ReflectiveInvoker(Context context, String policyGetter) {
        this.context = context;
        this.policyGetter = policyGetter;
    }

    /**
     * Targets another policy for the following calls.
     */
    public void selectPolicy(String policyGetter) {
        this.policyGetter = policyGetter;
        this.target = null;
    }

    /**
     * A Boolean result is returned as is; any other call that ran counts as true.
     */
    public boolean invoke(String method, Object... args) {
        Object[] result = call(getTarget(), method, args);
        if (result == null) {
            return false;
        }
        return !(result[0] instanceof Boolean) || (Boolean) result[0];
    }

    public boolean invokeForBoolean(String method, Object... args) {
        Object[] result = call(getTarget(), method, args);
        return result != null && Boolean.TRUE.equals(result[0]);
    }

    public boolean invokeBoolean(String method) {
        return invokeForBoolean(method);
    }

    public Object invokeForResult(String method, Object... args) {
        return fetch(method, args);
    }

    /**
     * The result wrapped as values[0]; null when the call failed.
     */
    public MethodParameter invokeForParameter(String method, Object... args) {
        Object[] result = call(getTarget(), method, args);
        return result == null ? null : new MethodParameter(result);
    }

    /**
     * True when the call ran, whatever it returned.
     */
    public boolean execute(String method, Object... args) {
        return call(getTarget(), method, args) != null;
    }

    public Object fetch(String method, Object... args) {
        Object[] result = call(getTarget(), method, args);
        return result == null ? null : result[0];
    }

    /**
     * Calls the EnterpriseDeviceManager itself, whatever policy is selected.
     */
    public Object fetchDirect(String method, Object... args) {
        Object[] result = call(getManager(), method, args);
        return result == null ? null : result[0];
    }

    private Object getTarget() {
        if (target == null) {
            Object manager = getManager();
            if (manager == null || policyGetter == null || policyGetter.isEmpty()) {
                target = manager;
            } else {
                Object[] policy = call(manager, policyGetter);
                target = policy == null ? null : policy[0];
            }
        }
        return target;
    }

    private Object getManager() {
        Object manager = context.getSystemService("enterprise_policy");
        if (manager == null) {
            try {
                manager = Class.forName(MANAGER_CLASS).getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                AppLogger.warn(TAG, "No enterprise device manager: " + e);
            }
        }
        return manager;
    }

    /**
     * Returns {result} when the method ran, null when it could not be called.
     */
    private Object[] call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        if (args == null) {
            args = new Object[0];
        }
        Method method = findMethod(target.getClass(), name, args);
        if (method == null) {
            AppLogger.warn(TAG, "No method " + name + " with " + args.length + " arguments on " + target.getClass().getName());
            return null;
        }
        try {
            return new Object[]{method.invoke(target, args)};
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SecurityException) {
                throw (SecurityException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            AppLogger.warn(TAG, "Call of " + name + " failed", cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            AppLogger.warn(TAG, "Cannot call " + name, e);
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        return Double.class;
    }
}
