/*
 * Callback receiving a ping event with a login and a token.
 */
package dorreren.me;

public interface PingListener {
    void onPingEvent(String login, String token);
}
