/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMChatManager (the chat service can't be had), written from
 * the app's calls: sign-in (login, logout, createAccountOnServer, getCurrentUser, updateCurrentUserNick), the
 * signed-in user's conversations (getAllConversations, getConversation, deleteConversation, getMessage),
 * sendMessage, importMessage, and the event and connection listeners.
 * The SDK's local side lives in the app's process. Sign-in is a plain stand-in: it records who is signed in (no
 * password check). Each user keeps his own conversations, as the SDK keeps one database per user.
 * Delivery goes through the chat service, here the stand-in server's /chat routes (ChatServer): sendMessage stores
 * the message in its conversation and hands it to the service on a background thread (a group message with the
 * members this device knows of the group); the message is then marked sent or failed and its callback called on
 * the main thread. CMD messages are neither stored nor delivered. While a user is signed in, a background loop
 * fetches the messages waiting for him every POLL_MILLIS and imports them on the main thread.
 * A received message that enters through importMessage is the new message of EventNewMessage for the listeners
 * registered for it; events wait until EMChat.setAppInited() has been called.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final int ERROR_NOT_LOGGED_IN = -1;
    private static final int ERROR_NO_RECEIVER = -2;
    private static final int ERROR_SEND_FAILED = -3;
    private static final long POLL_MILLIS = 500;

    private static volatile EMChatManager instance;

    private String currentUser;
    private String currentUserNick;
    private final Set<String> accounts = new HashSet<String>();
    private final Map<String, Hashtable<String, EMConversation>> conversationsByUser = new HashMap<String, Hashtable<String, EMConversation>>();
    private final Map<EMEventListener, Set<EMNotifierEvent.Event>> eventListeners = new LinkedHashMap<EMEventListener, Set<EMNotifierEvent.Event>>();
    private final List<EMNotifierEvent> pendingEvents = new ArrayList<EMNotifierEvent>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Counts sign-ins and sign-outs: a receiving loop runs for the sign-in that started it only. */
    private int session;

    private EMChatManager() {
    }

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    /**
     * Accounts are kept only in this process's memory and login never checks them, unlike the
     * Easemob SDK, which registers the account with its server.
     */
    public void createAccountOnServer(String username, String password) throws EaseMobException {
        if (username == null || username.trim().length() == 0) {
            throw new EaseMobException("invalid user name");
        }
        synchronized (this) {
            if (!accounts.add(username)) {
                throw new EaseMobException("user " + username + " already exists");
            }
        }
    }

    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0) {
            callback.onError(ERROR_NOT_LOGGED_IN, "invalid user name");
            return;
        }
        int mine;
        synchronized (this) {
            currentUser = username;
            currentUserNick = null;
            mine = ++session;
        }
        EMGroupManager.getInstance().loadJoinedGroups(username);
        startReceiving(username, mine);
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    public void logout(EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
            currentUserNick = null;
            session++;
        }
        EMGroupManager.getInstance().loadJoinedGroups(null);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (currentUser == null) {
            return false;
        }
        currentUserNick = nick;
        return true;
    }

    /** The signed-in user's conversations by user name / group id (the live table). */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        String user = currentUser == null ? "" : currentUser;
        Hashtable<String, EMConversation> conversations = conversationsByUser.get(user);
        if (conversations == null) {
            conversations = new Hashtable<String, EMConversation>();
            conversationsByUser.put(user, conversations);
        }
        return conversations;
    }

    /** The conversation with a user or group, made empty if there is none yet. */
    public synchronized EMConversation getConversation(String username) {
        Hashtable<String, EMConversation> conversations = getAllConversations();
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username, EMGroupManager.getInstance().getGroup(username) != null);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public synchronized boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        EMConversation conversation = getAllConversations().remove(username);
        if (conversation == null) {
            return false;
        }
        if (deleteMessages) {
            conversation.clear();
        }
        return true;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            for (EMMessage message : conversation.getAllMessages()) {
                if (message.getMsgId().equals(msgId)) {
                    return message;
                }
            }
        }
        return null;
    }

    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.direct = EMMessage.Direct.SEND;
        message.status = EMMessage.Status.INPROGRESS;
        String user = getCurrentUser();
        if (user == null) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        String to = message.getTo();
        if (to == null || to.length() == 0) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(ERROR_NO_RECEIVER, "no receiver");
            return;
        }
        if (message.getFrom() == null) {
            message.setFrom(user);
        }
        if (message.getType() == EMMessage.Type.CMD) {
            message.status = EMMessage.Status.SUCCESS;
            callback.onSuccess();
            return;
        }
        getConversation(to).addMessage(message);
        final JSONObject json;
        try {
            json = message.toJson();
            EMGroup group = message.getChatType() == EMMessage.ChatType.GroupChat
                    ? EMGroupManager.getInstance().getGroup(to) : null;
            if (group != null) {
                json.put("members", new JSONArray(group.getMembers()));
            }
        } catch (JSONException e) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(ERROR_SEND_FAILED, String.valueOf(e.getMessage()));
            return;
        }
        new Thread("EMChatManager-send") {
            @Override
            public void run() {
                String error = null;
                try {
                    ChatServer.send(json);
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final String failure = error;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (failure == null) {
                            message.status = EMMessage.Status.SUCCESS;
                            callback.onSuccess();
                        } else {
                            message.status = EMMessage.Status.FAIL;
                            callback.onError(ERROR_SEND_FAILED, failure);
                        }
                    }
                });
            }
        }.start();
    }

    /** While the sign-in lasts, fetches the messages waiting for the user and imports them on the main thread. */
    private void startReceiving(final String user, final int mine) {
        Thread loop = new Thread("EMChatManager-receive") {
            @Override
            public void run() {
                while (receiving(mine)) {
                    try {
                        JSONArray list = ChatServer.receive(user);
                        for (int i = 0; i < list.length(); i++) {
                            final EMMessage message = EMMessage.fromJson(list.getJSONObject(i));
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    if (receiving(mine)) {
                                        importMessage(message, true);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // the chat service can't be reached now: try again next round
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        loop.setDaemon(true);
        loop.start();
    }

    private synchronized boolean receiving(int mine) {
        return instance == this && session == mine;
    }

    /**
     * Puts a message into its conversation. A received message is a new message for the listeners of
     * EventNewMessage.
     */
    public void importMessage(EMMessage message, boolean addToConversation) {
        if (addToConversation) {
            getConversation(message.conversationId()).addMessage(message);
        }
        if (message.direct == EMMessage.Direct.RECEIVE) {
            postEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
        }
    }

    /** Registers (or re-registers) a listener for the given kinds of event. */
    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        synchronized (eventListeners) {
            eventListeners.put(listener, EnumSet.copyOf(Arrays.asList(events)));
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    /** As in the SDK, a listener added while signed in hears onConnected at once. */
    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
        if (getCurrentUser() != null) {
            listener.onConnected();
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    private void postEvent(EMNotifierEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        if (EMChat.getInstance().isAppInited()) {
            deliverPendingEvents();
        }
    }

    /** Hands the waiting events to the listeners registered for them. */
    void deliverPendingEvents() {
        List<EMNotifierEvent> events;
        synchronized (pendingEvents) {
            events = new ArrayList<EMNotifierEvent>(pendingEvents);
            pendingEvents.clear();
        }
        for (EMNotifierEvent event : events) {
            List<EMEventListener> listeners = new ArrayList<EMEventListener>();
            synchronized (eventListeners) {
                for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> entry : eventListeners.entrySet()) {
                    if (entry.getValue().contains(event.getEvent())) {
                        listeners.add(entry.getKey());
                    }
                }
            }
            for (EMEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }
}
