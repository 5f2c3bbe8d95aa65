/*
 * Base of the action modules. It keeps one instance per subclass in a static map, declares the
 * three handlers each module supplies, and builds replies. A reply is an Action whose meta holds
 * an error code and message; success is code 0 with StrUtils's message for 0. Page replies go
 * through SDKBridge.callJS. Native replies go through dispatchActionToNativeResponses to the
 * onNativeAction of the responses registered under the reply's name.
 */
package com.lanbero.gamesdk.common.action;

import com.lanbero.gamesdk.SDKBridge;
import com.lanbero.gamesdk.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A module that answers actions. Each subclass has one instance, made by getInstance.
 */
public abstract class ActionResponse {
    /**
     * Keyed by the concrete subclass, so each subclass has its own single slot.
     */
    private static final Map<Class<?>, ActionResponse> instances = new HashMap<>();

    public static class SingletonException extends Exception {
        public SingletonException(String message) {
            super(message);
        }
    }

    /**
     * Registration happens in the base constructor, so a second construction of the same subclass
     * throws, whichever way it is attempted.
     */
    protected ActionResponse() throws SingletonException {
        synchronized (instances) {
            if (instances.containsKey(getClass())) {
                throw new SingletonException(getClass().getName() + " already exists");
            }
            instances.put(getClass(), this);
        }
    }

    /**
     * Creation runs through reflection on the no-argument constructor, whose exceptions propagate;
     * the lock is held across it, so two callers get one instance, and the constructor's own
     * synchronized block re-enters the same monitor.
     */
    public static <T extends ActionResponse> T getInstance(Class<T> cls) throws Exception {
        synchronized (instances) {
            ActionResponse instance = instances.get(cls);
            // The constructor stores the new instance.
            return cls.cast(instance != null ? instance : cls.getDeclaredConstructor().newInstance());
        }
    }

    public abstract void onAction(Action action);

    public abstract void onNativeAction(Action action);

    public abstract void registerAction();

    private static Action build(String action, int tag, Map<String, Object> extra, int errCode, String errMsg) {
        Action reply = new Action(action, tag, extra);
        reply.meta = new Action.ActionMeta(errCode, errMsg);
        return reply;
    }

    public void replyActionSuccess(String action, int tag) {
        replyActionSuccess(action, tag, null);
    }

    public void replyActionSuccess(String action, int tag, Map<String, Object> extra) {
        // The success message is StrUtils.getString(0), the same text for every success.
        SDKBridge.callJS(build(action, tag, extra, 0, StrUtils.getString(0)));
    }

    public void replyActionError(String action, int tag, int errCode, String errMsg) {
        SDKBridge.callJS(build(action, tag, null, errCode, errMsg));
    }

    public void replyActionNativeSuccess(String action, int tag) {
        replyActionNativeSuccess(action, tag, null);
    }

    public void replyActionNativeSuccess(String action, int tag, Map<String, Object> extra) {
        replyActionToNative(build(action, tag, extra, 0, StrUtils.getString(0)));
    }

    public void replyActionErrorToNative(String action, int tag, int errCode, String errMsg) {
        replyActionToNative(build(action, tag, null, errCode, errMsg));
    }

    /**
     * Goes only to native responses registered under the action's name; nothing reaches the page.
     */
    public void replyActionToNative(Action action) {
        ActionCenter.getInstance().dispatchActionToNativeResponses(action);
    }

    /**
     * Same as replyActionNativeSuccess: the meta is code 0 with the success message.
     */
    public void replyActionToNative(String action, int tag, Map<String, Object> extra) {
        replyActionNativeSuccess(action, tag, extra);
    }
}
