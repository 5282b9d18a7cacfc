// Stand-in for the QuickBlox SDK's QBChatService: the chat connection (login, logout, isLoggedIn)
// against the in-process server, and the chat settings given at start (kept only).
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    /**
     * The debug flag, configuration builder, reply timeout and stream management flag are stored
     * but never read here, unlike the SDK, which applies them to its XMPP chat connection.
     */
    private static boolean debugEnabled;
    private static ConfigurationBuilder configurationBuilder;
    private static int defaultPacketReplyTimeout;
    private boolean useStreamManagement;

    public static QBChatService getInstance() {
        return instance;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
        configurationBuilder = builder;
    }

    public static void setDefaultPacketReplyTimeout(int timeout) {
        defaultPacketReplyTimeout = timeout;
    }

    public void setUseStreamManagement(boolean useStreamManagement) {
        this.useStreamManagement = useStreamManagement;
    }

    public boolean isLoggedIn() {
        return InProcessServer.isChatLoggedIn();
    }

    /** The user logged in to chat (without password), or null. */
    public QBUser getUser() {
        return InProcessServer.getChatUser();
    }

    /**
     * Logs in by login (or id) and password: 401 when they do not match an account, an error when
     * another user is logged in; logging in again as the same user succeeds.
     */
    public void login(final QBUser user, QBEntityCallback<Void> callback) {
        // No connection is opened; the in-process server checks the credentials when the performer
        // runs.
        new Performer<Void>(() -> {
            InProcessServer.chatLogin(user);
            return null;
        }).performAsync(callback);
    }

    /** Succeeds also when nobody is logged in. */
    public void logout(QBEntityCallback<Void> callback) {
        new Performer<Void>(() -> {
            InProcessServer.chatLogout();
            return null;
        }).performAsync(callback);
    }

    /** Logs out of chat at once and drops every dialog message listener. */
    public void destroy() {
        InProcessServer.chatLogout();
        InProcessServer.removeAllMessageListeners();
    }

    /** The chat connection settings (kept only). */
    public static class ConfigurationBuilder {
        private int socketTimeout;
        private boolean keepAlive;
        private boolean useTls;
        private boolean autojoinEnabled;
        private boolean autoMarkDelivered;
        private boolean reconnectionAllowed;
        private boolean allowListenNetwork;
        private int port;

        public ConfigurationBuilder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public ConfigurationBuilder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public ConfigurationBuilder setUseTls(boolean useTls) {
            this.useTls = useTls;
            return this;
        }

        public ConfigurationBuilder setAutojoinEnabled(boolean autojoinEnabled) {
            this.autojoinEnabled = autojoinEnabled;
            return this;
        }

        public ConfigurationBuilder setAutoMarkDelivered(boolean autoMarkDelivered) {
            this.autoMarkDelivered = autoMarkDelivered;
            return this;
        }

        public ConfigurationBuilder setReconnectionAllowed(boolean reconnectionAllowed) {
            this.reconnectionAllowed = reconnectionAllowed;
            return this;
        }

        public ConfigurationBuilder setAllowListenNetwork(boolean allowListenNetwork) {
            this.allowListenNetwork = allowListenNetwork;
            return this;
        }

        public ConfigurationBuilder setPort(int port) {
            this.port = port;
            return this;
        }
    }
}
