package com.lanbero.gamesdk.common.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each action to every response registered under its name.
 */
public class ActionCenter {
    private static final ActionCenter instance = new ActionCenter();

    private final Map<String, List<ActionResponse>> responses = new HashMap<>();

    public static ActionCenter getInstance() {
        return instance;
    }

    public synchronized void addAction(String action, ActionResponse response) {
        List<ActionResponse> list = responses.get(action);
        if (list == null) {
            list = new ArrayList<>();
            responses.put(action, list);
        }
        if (!list.contains(response)) {
            list.add(response);
        }
    }

    // A copy is taken first: a response may rename the action or dispatch again while it runs.
    private synchronized List<ActionResponse> responsesOf(Action action) {
        List<ActionResponse> list = responses.get(action.action);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void dispatchAction(Action action) {
        for (ActionResponse response : responsesOf(action)) {
            response.onAction(action);
        }
    }

    public void dispatchActionToNativeResponses(Action action) {
        for (ActionResponse response : responsesOf(action)) {
            response.onNativeAction(action);
        }
    }
}
