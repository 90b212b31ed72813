/*
 * Stand-in for the chat server behind wss://ws.chat.example:443, written from what the client
 * (dorreren.me.ChatService) sends and reads. One JSON object per text frame: the client names an
 * "action", the server answers with an "event" that echoes the request's "request_id", and pushes
 * the same event without it to the other devices and users concerned. Accounts, devices, chats,
 * messages (kept end-to-end encrypted, with each sender device's map of wrapped chat keys), chat
 * events, message events, receipts, reactions, PINs and sticker settings live in memory; nothing
 * is decrypted or verified here. All requests are handled one at a time under this object's lock.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public final class ChatHub {

    static final int PIN_ATTEMPTS = 5;
    /** Sticker packs served: id, English title, sticker count (images come from StubServer). */
    static final Object[][] PACKS = {{1, "Colours", 6}, {2, "Greys", 4}};
    /** Written into a map by obj() as an explicit JSON null. */
    static final Object NULL = new Object();

    private final JSON json = new JSON();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> logins = new HashMap<>();
    private final Map<Integer, Device> devices = new HashMap<>();
    private final Map<Integer, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, Item> items = new HashMap<>();
    // Users start above 18: the client treats user 1 as the system chat and 18 as support.
    private int nextUserId = 101, nextDeviceId = 1, nextChatId = 1001;
    private long nextItemId = 1, nextEventId = 1;
    private final long stickersUpdated = System.currentTimeMillis();

    static final class User {
        int id;
        String login, passkey, nickname, signingKey, pin, destructionPin;
        int pinAttempts = PIN_ATTEMPTS;
        boolean newDevicesAllowed = true;
        final List<Device> devices = new ArrayList<>();
        final Map<Integer, String> trust = new HashMap<>();
        List<Object> stickerPacks = new ArrayList<>(List.of(1L));
        long stickersConfigured = System.currentTimeMillis();
    }

    static final class Device {
        int id;
        User user;
        String guid, publicKey, signature, homeKey, sessionKey, name, description, locale, pushToken;
        boolean locked, offline;
        final Map<Long, Long> sent = new HashMap<>();
        long maxClientMessageId;
        Conn conn;
    }

    static final class Member {
        String status = "active", alias = "";
        boolean removed, gone, muted;
        long from, until = Long.MAX_VALUE;
    }

    static final class Chat {
        int id;
        boolean group;
        String name;
        int lifetime;
        long lastActive = System.currentTimeMillis();
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final Set<Integer> former = new LinkedHashSet<>();
        final List<Item> items = new ArrayList<>();
        final List<MsgEvent> events = new ArrayList<>();
        final Map<Integer, Map<String, Object>> keys = new HashMap<>();
    }

    /** A message, or a chat event when type is set; both share one id sequence. */
    static final class Item {
        long id, time, readTime;
        int chatId, from, lifetime;
        String type, text, signature, quoted;
        Map<String, Object> payload, keys;
        boolean deleted;
        final Map<Integer, String> status = new HashMap<>();
        final Map<Integer, Object[]> reactions = new LinkedHashMap<>();
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    /** An edit, deletion or history clear, in its own id sequence. */
    static final class MsgEvent {
        long id, messageId;
        String type, text, quoted;
        boolean quoteSet;
        Map<String, Object> keys;
        Integer onlyFor;
    }

    static final class Fail extends RuntimeException {
        final String type;
        final Integer attemptsLeft;

        Fail(String type) {
            this(type, null);
        }

        Fail(String type, Integer attemptsLeft) {
            super(type, null, false, false);
            this.type = type;
            this.attemptsLeft = attemptsLeft;
        }
    }

    /** One WebSocket connection; it becomes a user's device by sign_in/update_keys/authorize. */
    public final class Conn implements Session.Listener.AutoDemanding {
        Session session;
        User user;
        Device device;
        /** set_device_locale sent before the device exists (right after signed_up/signed_in). */
        String locale;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override
        public void onWebSocketText(String text) {
            handle(this, text);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            closed(this);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            closed(this);
        }
    }

    Conn newConnection() {
        return new Conn();
    }

    /** Whether the user counts as online, as their contacts are told. */
    synchronized boolean userOnline(int userId) {
        User u = users.get(userId);
        return u != null && userOnline(u);
    }

    // ---------------------------------------------------------------- dispatch

    synchronized void handle(Conn c, String text) {
        Map<String, Object> m;
        try {
            m = asMap(json.fromJSON(text));
        } catch (RuntimeException e) {
            m = null;
        }
        if (m == null) {
            send(c, obj("event", "error", "type", "malformed_request"));
            return;
        }
        Object rid = m.get("request_id");
        try {
            dispatch(c, String.valueOf(m.get("action")), m, rid);
        } catch (Fail f) {
            send(c, obj("event", "error", "type", f.type, "request_id", rid, "attempts_left", f.attemptsLeft));
        } catch (RuntimeException e) {
            // a field of the wrong type, or a slip here: answered, so the socket stays up
            e.printStackTrace();
            send(c, obj("event", "error", "type", "malformed_request", "request_id", rid));
        }
    }

    synchronized void closed(Conn c) {
        Device d = c.device;
        if (d != null && d.conn == c) {
            presence(d, () -> d.conn = null);
        }
        c.device = null;
        c.user = null;
    }

    private void dispatch(Conn c, String action, Map<String, Object> m, Object rid) {
        switch (action) {
            case "check_login_availability":
                reply(c, rid, "login_availability_checked", "available", !logins.containsKey(need(m, "login")));
                return;
            case "sign_up": signUp(c, m, rid); return;
            case "sign_in": signIn(c, m, rid); return;
            case "authorize": authorize(c, m, rid); return;
            case "update_keys": updateKeys(c, m, rid); return;
            case "log_out": logOut(c, rid); return;
            case "set_device_locale":
                if (c.user == null) break;
                c.locale = need(m, "locale");
                if (c.device != null) c.device.locale = c.locale;
                reply(c, rid, "device_locale_set", "locale", c.locale);
                return;
            default:
        }
        if (c.device == null) {
            throw new Fail("irrelevant_request.expected.sign_in");
        }
        User u = c.user;
        Device d = c.device;
        switch (action) {
            case "change_passkey":
                if (!need(m, "old_passkey").equals(u.passkey)) throw new Fail("malformed_request.old_passkey.invalid");
                u.passkey = need(m, "new_passkey");
                reply(c, rid, "passkey_changed");
                return;
            case "set_nickname":
                u.nickname = str(m, "nickname");
                toUser(u, null, rid, c, obj("event", "nickname_set", "nickname", u.nickname == null ? NULL : u.nickname));
                return;
            case "set_pin": setPin(c, m, rid, false); return;
            case "set_destruction_pin": setPin(c, m, rid, true); return;
            case "delete_pin":
                checkPasskey(u, m);
                u.pin = null;
                u.destructionPin = null;
                toUser(u, null, rid, c, obj("event", "pin_deleted"));
                return;
            case "delete_destruction_pin":
                checkPasskey(u, m);
                u.destructionPin = null;
                toUser(u, null, rid, c, obj("event", "destruction_pin_deleted"));
                return;
            case "validate_pin": validatePin(c, m, rid); return;
            case "add_push_token":
                d.pushToken = need(m, "token");
                reply(c, rid, "push_token_added");
                return;
            case "delete_push_token":
                if (String.valueOf(m.get("token")).equals(d.pushToken)) d.pushToken = null;
                reply(c, rid, "push_token_deleted");
                return;
            case "override_device_online_status":
                boolean online = bool(m, "online");
                presence(d, () -> d.offline = !online);
                reply(c, rid, "device_online_status_overridden", "online", online);
                return;
            case "get_contacts": getContacts(c, m, rid); return;
            case "search_users": searchUsers(c, m, rid); return;
            case "add_contact": addContact(c, m, rid); return;
            case "remove_contact": leaveChat(u, memberChat(u, m), c, rid); return;
            case "set_contact_name": {
                Chat ch = memberChat(u, m);
                String name = str(m, "name");
                ch.members.get(u.id).alias = name == null ? "" : name;
                toUser(u, null, rid, c, obj("event", "contact_name_set", "chat_id", ch.id, "name", ch.members.get(u.id).alias));
                return;
            }
            case "mute_contact":
            case "unmute_contact": {
                Chat ch = memberChat(u, m);
                ch.members.get(u.id).muted = action.equals("mute_contact");
                toUser(u, null, rid, c, obj("event", action.equals("mute_contact") ? "contact_muted" : "contact_unmuted", "chat_id", ch.id));
                return;
            }
            case "trust_user": {
                User t = user(m, "user_id");
                u.trust.put(t.id, need(m, "trust_signature"));
                toUser(u, null, rid, c, obj("event", "user_trusted", "user_id", t.id, "trust_signature", u.trust.get(t.id)));
                return;
            }
            case "create_group_chat": createGroup(c, m, rid); return;
            case "add_participants_to_group_chat": addParticipants(c, m, rid); return;
            case "remove_participants_from_group_chat": removeParticipants(c, m, rid); return;
            case "send_message": sendMessage(c, m, rid); return;
            case "edit_message": editMessage(c, m, rid); return;
            case "delete_messages": deleteMessages(c, m, rid); return;
            case "clear_history": clearHistory(c, m, rid); return;
            case "get_history": getHistory(c, m, rid); return;
            case "get_message_events": getMessageEvents(c, m, rid); return;
            case "get_messages_statuses": getStatuses(c, m, rid); return;
            case "set_messages_read": setStatus(c, m, rid, "read"); return;
            case "set_messages_delivered": setStatus(c, m, rid, "delivered"); return;
            case "set_messages_lifetime": setLifetime(c, m, rid); return;
            case "set_message_reaction": setReaction(c, m, rid); return;
            case "get_message_reactions": getReactions(c, m, rid); return;
            case "get_devices_list": {
                Map<String, Object> list = new LinkedHashMap<>();
                for (Device x : u.devices) {
                    list.put(String.valueOf(x.id), obj("public_key", x.publicKey, "name", x.name,
                            "description", x.description, "online", deviceOnline(x), "locked", x.locked));
                }
                reply(c, rid, "got_devices_list", "devices", list);
                return;
            }
            case "lock_device":
            case "unlock_device":
            case "log_device_out":
            case "delete_device": deviceAction(c, action, m, rid); return;
            case "allow_new_devices":
            case "disallow_new_devices":
                if (action.equals("disallow_new_devices")) checkPasskey(u, m);
                u.newDevicesAllowed = action.equals("allow_new_devices");
                toUser(u, null, rid, c, obj("event", u.newDevicesAllowed ? "new_devices_allowed" : "new_devices_disallowed"));
                return;
            case "get_stickers": getStickers(c, m, rid); return;
            case "configure_stickers": {
                List<Object> ids = new ArrayList<>();
                for (Object o : list(m, "enabled_pack_ids")) {
                    if (packIndex(num(o)) >= 0 && !ids.contains(num(o))) ids.add(num(o));
                }
                u.stickerPacks = ids;
                u.stickersConfigured = System.currentTimeMillis();
                toUser(u, null, rid, c, obj("event", "stickers_configured", "time", u.stickersConfigured, "enabled_pack_ids", ids));
                return;
            }
            default:
                throw new Fail("malformed_request.action_unknown");
        }
    }

    // ---------------------------------------------------------------- accounts

    private void signUp(Conn c, Map<String, Object> m, Object rid) {
        if (c.device != null) throw new Fail("irrelevant_request.expected.log_out");
        String login = need(m, "login");
        if (login.isBlank() || login.length() > 25) throw new Fail("malformed_request.login.invalid");
        if (logins.containsKey(login)) throw new Fail("malformed_request.login.unavailable");
        need(m, "guid");
        need(m, "public_key");
        User u = new User();
        u.id = nextUserId++;
        u.login = login;
        u.passkey = need(m, "passkey");
        u.nickname = str(m, "nickname");
        users.put(u.id, u);
        logins.put(login, u);
        c.user = u;
        reply(c, rid, "signed_up", "user_id", u.id);
    }

    private void signIn(Conn c, Map<String, Object> m, Object rid) {
        if (c.device != null) throw new Fail("irrelevant_request.expected.log_out");
        User u = logins.get(need(m, "login"));
        if (u == null) throw new Fail("malformed_request.login.invalid");
        if (!need(m, "passkey").equals(u.passkey)) throw new Fail("malformed_request.passkey.invalid");
        String guid = need(m, "guid");
        Device d = null;
        for (Device x : u.devices) {
            if (guid.equals(x.guid)) d = x;
        }
        if (d != null && d.locked) throw new Fail("malformed_request.guid.invalid.device_locked");
        if (u.pin != null && (m.get("pin") != null || bool(m, "require_pin"))) {
            checkPin(u, d, str(m, "pin"));
        }
        c.user = u;
        if (d != null) {
            d.sessionKey = hex(32);
            attach(c, d);
        }
        reply(c, rid, "signed_in", "user_id", u.id, "device_id", d == null ? null : d.id,
                "session_key", d == null ? null : d.sessionKey, "home_key", d == null ? null : d.homeKey,
                "client_message_id", d == null ? null : d.maxClientMessageId,
                "public_key_signed", d != null && d.signature != null, "device_locale", d == null ? null : d.locale,
                "time_difference", System.currentTimeMillis() - lng(m, "client_time", System.currentTimeMillis()),
                "account", account(u));
    }

    /** Fields signed_in and authorized share; reply() lifts them to the top level. */
    private static Map<String, Object> account(User u) {
        return obj("nickname", u.nickname, "new_devices_allowed", u.newDevicesAllowed, "pin_set", u.pin != null,
                "destruction_pin_set", u.destructionPin != null, "signing_key", u.signingKey, "signing_key_updated", true);
    }

    private void authorize(Conn c, Map<String, Object> m, Object rid) {
        if (c.device != null) throw new Fail("irrelevant_request.expected.log_out");
        Device d = devices.get((int) lng(m, "device_id", -1));
        if (d == null) throw new Fail("malformed_request.device_id.invalid");
        if (d.sessionKey == null || !d.sessionKey.equals(str(m, "session_key"))) {
            throw new Fail("malformed_request.session_key.invalid");
        }
        if (d.locked) throw new Fail("malformed_request.device_id.invalid.device_locked");
        User u = d.user;
        if (u.pin != null) checkPin(u, d, str(m, "pin"));
        attach(c, d);
        reply(c, rid, "authorized", "user_id", u.id, "device_id", d.id, "home_key", d.homeKey,
                "client_message_id", d.maxClientMessageId, "public_key_signed", d.signature != null,
                "device_locale", d.locale,
                "time_difference", System.currentTimeMillis() - lng(m, "client_time", System.currentTimeMillis()),
                "account", account(u));
    }

    /** A PIN check of sign_in/authorize: missing, destruction PIN, wrong (attempts counted), right. */
    private void checkPin(User u, Device d, String pin) {
        if (pin == null) throw new Fail("malformed_request.pin.missing");
        if (pin.equals(u.destructionPin)) {
            destroyAccount(u);
            throw new Fail("malformed_request.pin.invalid", 0);
        }
        if (!pin.equals(u.pin)) {
            int left = --u.pinAttempts;
            if (left <= 0) {
                u.pinAttempts = PIN_ATTEMPTS;
                if (d != null) logDeviceOut(d, null);
            }
            throw new Fail("malformed_request.pin.invalid", Math.max(left, 0));
        }
        u.pinAttempts = PIN_ATTEMPTS;
    }

    private void validatePin(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        if (u.pin == null) throw new Fail("irrelevant_request.expected.set_pin");
        String pin = need(m, "pin");
        if (pin.equals(u.destructionPin)) {
            destroyAccount(u);
            return;
        }
        boolean valid = pin.equals(u.pin);
        u.pinAttempts = valid ? PIN_ATTEMPTS : u.pinAttempts - 1;
        int left = Math.max(u.pinAttempts, 0);
        reply(c, rid, "got_pin_validation_result", "pin_valid", valid, "attempts_left", left);
        if (left == 0) {
            u.pinAttempts = PIN_ATTEMPTS;
            // the client logs out on its own only after sign_in/authorize; here it is told
            logDeviceOut(c.device, "device_logged_out");
        }
    }

    private void setPin(Conn c, Map<String, Object> m, Object rid, boolean destruction) {
        User u = c.user;
        checkPasskey(u, m);
        String field = destruction ? "destruction_pin" : "pin";
        String pin = need(m, field);
        if (!pin.matches("\\d{4}")) throw new Fail("malformed_request." + field + ".invalid");
        if (destruction) {
            if (u.pin == null) throw new Fail("irrelevant_request.expected.set_pin");
            if (pin.equals(u.pin)) throw new Fail("malformed_request.destruction_pin.invalid");
            u.destructionPin = pin;
        } else {
            if (pin.equals(u.destructionPin)) throw new Fail("malformed_request.pin.invalid");
            u.pin = pin;
            u.pinAttempts = PIN_ATTEMPTS;
        }
        toUser(u, null, rid, c, obj("event", destruction ? "destruction_pin_set" : "pin_set"));
    }

    private void checkPasskey(User u, Map<String, Object> m) {
        if (!String.valueOf(m.get("passkey")).equals(u.passkey)) throw new Fail("malformed_request.passkey.invalid");
    }

    private void updateKeys(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        if (u == null) throw new Fail("irrelevant_request.expected.sign_in");
        Device d = c.device;
        if (m.containsKey("public_key")) {
            String guid = need(m, "guid");
            d = null;
            for (Device x : u.devices) {
                if (guid.equals(x.guid)) d = x;
            }
            if (d == null) {
                if (!u.devices.isEmpty() && !u.newDevicesAllowed) {
                    throw new Fail("malformed_request.guid.invalid.new_devices_not_allowed");
                }
                d = new Device();
                d.id = nextDeviceId++;
                d.user = u;
                d.guid = guid;
                u.devices.add(d);
                devices.put(d.id, d);
            }
            d.publicKey = need(m, "public_key");
            d.signature = str(m, "public_key_signature");
            d.homeKey = need(m, "home_key");
            d.name = str(m, "device_name");
            d.description = str(m, "device_description");
            if (bool(m, "reset_client_message_id")) {
                d.sent.clear();
                d.maxClientMessageId = 0;
            }
            d.sessionKey = hex(32);
            setSigningKey(u, str(m, "signing_key"), d);
            // the user's other devices learn of the device and its name before they hear that it is online
            deviceUpdated(d);
            toUser(u, d.conn, null, null, obj("event", "device_info_set", "device_id", d.id, "name", d.name));
            attach(c, d);
            reply(c, rid, "keys_updated", "device_id", d.id, "session_key", d.sessionKey);
            return;
        }
        if (d == null) throw new Fail("irrelevant_request.expected.sign_in");
        if (m.containsKey("public_key_signatures")) {
            Map<String, Object> sigs = map(m, "public_key_signatures");
            for (Device x : u.devices) {
                if (sigs.get(String.valueOf(x.id)) != null) x.signature = String.valueOf(sigs.get(String.valueOf(x.id)));
            }
            d.signature = need(m, "public_key_signature");
            Map<String, Object> trust = map(m, "trust_signatures");
            if (trust != null) {
                for (Map.Entry<String, Object> e : trust.entrySet()) {
                    u.trust.put(Integer.parseInt(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            setSigningKey(u, need(m, "signing_key"), d);
            reply(c, rid, "keys_updated");
            for (Device x : u.devices) deviceUpdatedToContacts(x);
            return;
        }
        if (d.publicKey == null) throw new Fail("malformed_request.public_key.missing");
        d.signature = need(m, "public_key_signature");
        setSigningKey(u, str(m, "signing_key"), d);
        reply(c, rid, "keys_updated");
        deviceUpdated(d);
    }

    private void setSigningKey(User u, String key, Device by) {
        if (key == null || key.equals(u.signingKey)) return;
        boolean had = u.signingKey != null;
        u.signingKey = key;
        if (!had) return;
        Map<String, Object> ev = obj("event", "signing_key_updated", "user_id", u.id, "signing_key", key);
        toUser(u, by.conn, null, null, ev);
        for (User t : contacts(u)) toUser(t, null, null, null, ev);
    }

    /** A device's key or signature changed: its user's other devices and contacts re-key. */
    private void deviceUpdated(Device d) {
        toUser(d.user, d.conn, null, null, deviceUpdatedEvent(d));
        deviceUpdatedToContacts(d);
    }

    private void deviceUpdatedToContacts(Device d) {
        for (User t : contacts(d.user)) toUser(t, null, null, null, deviceUpdatedEvent(d));
    }

    private Map<String, Object> deviceUpdatedEvent(Device d) {
        return obj("event", "device_updated", "user_id", d.user.id, "device_id", d.id,
                "public_key", d.publicKey, "public_key_signature", d.signature);
    }

    private void logOut(Conn c, Object rid) {
        Device d = c.device;
        if (d != null) {
            d.sessionKey = null;
            presence(d, () -> d.conn = null);
        }
        c.device = null;
        c.user = null;
        reply(c, rid, "logged_out");
    }

    /** Ends a device's session; its connection, if any, is told why and detached. */
    private void logDeviceOut(Device d, String reason) {
        d.sessionKey = null;
        Conn old = d.conn;
        if (old != null) {
            presence(d, () -> d.conn = null);
            if (reason != null) send(old, obj("event", "logged_out", "reason", reason));
            old.device = null;
            old.user = null;
        }
    }

    private void attach(Conn c, Device d) {
        Conn old = d.conn;
        if (old != null && old != c) {
            send(old, obj("event", "logged_out", "reason", "authorized_from_another_location"));
            old.device = null;
            old.user = null;
        }
        c.device = d;
        c.user = d.user;
        if (c.locale != null) d.locale = c.locale;
        presence(d, () -> {
            d.conn = c;
            d.offline = false;
        });
    }

    private void destroyAccount(User u) {
        for (Chat ch : new ArrayList<>(chats.values())) {
            Member me = ch.members.get(u.id);
            if (me != null && !me.gone) leaveChat(u, ch, null, null);
            if (me != null && !ch.group) dropChat(ch);
        }
        toUser(u, null, null, null, obj("event", "account_destroyed", "user_id", u.id));
        for (Device d : u.devices) {
            logDeviceOut(d, null);
            devices.remove(d.id);
        }
        users.remove(u.id);
        logins.remove(u.login);
    }

    private void deviceAction(Conn c, String action, Map<String, Object> m, Object rid) {
        User u = c.user;
        Device d = devices.get((int) lng(m, "device_id", -1));
        if (d == null || d.user != u || d == c.device) throw new Fail("malformed_request.device_id.invalid");
        switch (action) {
            case "lock_device":
                checkPasskey(u, m);
                presence(d, () -> d.locked = true);
                logDeviceOut(d, "device_locked");
                toUser(u, null, rid, c, obj("event", "device_locked", "device_id", d.id));
                return;
            case "unlock_device":
                presence(d, () -> d.locked = false);
                toUser(u, null, rid, c, obj("event", "device_unlocked", "device_id", d.id));
                return;
            case "log_device_out":
                logDeviceOut(d, "device_logged_out");
                toUser(u, null, rid, c, obj("event", "device_logged_out", "device_id", d.id));
                return;
            default:
                checkPasskey(u, m);
                logDeviceOut(d, "device_deleted");
                u.devices.remove(d);
                devices.remove(d.id);
                Map<String, Object> ev = obj("event", "device_deleted", "user_id", u.id, "device_id", d.id);
                toUser(u, null, rid, c, ev);
                for (User t : contacts(u)) toUser(t, null, null, null, ev);
        }
    }

    /**
     * What the server keeps of a login's account, for a test to check what it got: whether new
     * devices are allowed, and its devices' ids and locales. Null for an unknown login.
     */
    synchronized Map<String, Object> account(String login) {
        User u = logins.get(login);
        if (u == null) return null;
        List<Object> list = new ArrayList<>();
        for (Device d : u.devices) list.add(obj("id", d.id, "locale", d.locale));
        return obj("new_devices_allowed", u.newDevicesAllowed, "devices", list);
    }

    // ---------------------------------------------------------------- presence

    private static boolean deviceOnline(Device d) {
        return d.conn != null && !d.offline && !d.locked;
    }

    private static boolean userOnline(User u) {
        for (Device d : u.devices) {
            if (deviceOnline(d)) return true;
        }
        return false;
    }

    /** Applies a change to a device and pushes device_online/offline and user_online/offline. */
    private void presence(Device d, Runnable change) {
        boolean device = deviceOnline(d), user = userOnline(d.user);
        change.run();
        if (device != deviceOnline(d)) {
            toUser(d.user, d.conn, null, null, obj("event", deviceOnline(d) ? "device_online" : "device_offline", "device_id", d.id));
        }
        if (user != userOnline(d.user)) {
            Map<String, Object> ev = obj("event", userOnline(d.user) ? "user_online" : "user_offline", "user_id", d.user.id);
            for (User t : contacts(d.user)) toUser(t, null, null, null, ev);
        }
    }

    /** Other users who share a chat with u. */
    private Set<User> contacts(User u) {
        Set<User> result = new LinkedHashSet<>();
        for (Chat ch : chats.values()) {
            Member me = ch.members.get(u.id);
            if (me == null || me.gone) continue;
            for (Map.Entry<Integer, Member> e : ch.members.entrySet()) {
                User t = users.get(e.getKey());
                if (t != null && t != u && !e.getValue().gone) result.add(t);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- contacts and chats

    private void getContacts(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        boolean forceOffline = bool(m, "force_offline");
        presence(c.device, () -> c.device.offline = forceOffline);
        Map<String, Object> contacts = new LinkedHashMap<>();
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(u.id);
        for (Chat ch : chats.values()) {
            Member me = ch.members.get(u.id);
            if (me == null || me.gone) continue;
            contacts.put(String.valueOf(ch.id), chatObj(ch, u, c.device));
            ids.addAll(ch.members.keySet());
            ids.addAll(ch.former);
        }
        reply(c, rid, "got_contacts", "contacts", contacts, "chat_participants", userObjs(ids, u));
    }

    private Map<String, Object> userObjs(Collection<Integer> ids, User viewer) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int id : ids) {
            User t = users.get(id);
            if (t == null) continue;
            Map<String, Object> keys = new LinkedHashMap<>(), sigs = new LinkedHashMap<>();
            for (Device d : t.devices) {
                if (d.publicKey != null) keys.put(String.valueOf(d.id), d.publicKey);
                if (d.publicKey != null && d.signature != null) sigs.put(String.valueOf(d.id), d.signature);
            }
            result.put(String.valueOf(id), obj("login", t.login, "nickname", t.nickname, "online", userOnline(t),
                    "public_keys", keys, "public_key_signatures", sigs, "signing_key", t.signingKey,
                    "trust_signature", viewer.trust.get(id)));
        }
        return result;
    }

    /** The chat as user u (on device d) sees it: fields of got_contacts and contact_added. */
    private Map<String, Object> chatObj(Chat ch, User u, Device d) {
        Member me = ch.members.get(u.id);
        List<Integer> participants = new ArrayList<>();
        for (Map.Entry<Integer, Member> e : ch.members.entrySet()) {
            if (e.getKey() != u.id && users.containsKey(e.getKey())
                    && (!ch.group || !e.getValue().removed && !e.getValue().gone)) participants.add(e.getKey());
        }
        Map<String, Object> o = obj("removed", me.removed, "name", me.alias, "is_group", ch.group,
                "status", ch.group ? "active" : me.status, "last_active", ch.lastActive, "muted", me.muted,
                "chat_participant_ids", participants, "messages_lifetime", ch.lifetime);
        if (ch.group) {
            List<Integer> former = new ArrayList<>(ch.former);
            former.retainAll(users.keySet());
            o.put("chat_former_participant_ids", former);
            if (ch.name != null && !ch.name.isEmpty()) o.put("chat_name", ch.name);
        }
        int unread = 0;
        boolean hadMessages = false;
        Item last = null;
        for (Item it : ch.items) {
            if (!visible(it, ch, u)) continue;
            last = it;
            if (it.type == null) {
                hadMessages = true;
                if (it.from != u.id && !"read".equals(it.status.get(u.id))) unread++;
            }
        }
        o.put("unread_messages", unread);
        o.put("had_messages", hadMessages);
        long lastEvent = -1;
        for (MsgEvent e : ch.events) {
            if (e.onlyFor == null || e.onlyFor == u.id) lastEvent = e.id;
        }
        if (lastEvent >= 0) o.put("last_message_event_id", lastEvent);
        if (last != null) {
            o.put("last_message_id", last.id);
            if (last.type == null) {
                o.put("last_message", obj("time", last.time, "from_id", last.from, "text", last.text,
                        "key", keyFor(last.keys, d), "status", statusFor(last, u), "lifetime", last.lifetime));
            } else {
                Map<String, Object> ev = new LinkedHashMap<>(last.payload);
                ev.put("time", last.time);
                ev.put("induced_by_id", last.from);
                o.put("last_chat_event", ev);
            }
        }
        return o;
    }

    private void searchUsers(Conn c, Map<String, Object> m, Object rid) {
        String q = need(m, "query").trim().toLowerCase();
        List<Object> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (User t : users.values()) {
                if (t == c.user) continue;
                if (t.login.toLowerCase().contains(q) || t.nickname != null && t.nickname.toLowerCase().contains(q)) {
                    found.add(obj("id", t.id, "login", t.login, "nickname", t.nickname, "online", userOnline(t)));
                }
                if (found.size() == 50) break;
            }
        }
        reply(c, rid, "got_users_search_results", "users", found);
    }

    private void addContact(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        User t = user(m, "user_id");
        Chat ch = null;
        for (Chat x : chats.values()) {
            if (!x.group && x.members.containsKey(u.id) && x.members.containsKey(t.id) && x.members.size() == (t == u ? 1 : 2)) ch = x;
        }
        Member me = ch == null ? null : ch.members.get(u.id);
        if (me != null && !me.gone && !me.removed && !"incoming_request".equals(me.status)) {
            reply(c, rid, "contact_added", chatAdded(ch, u, c.device, null, null)); // already there
            return;
        }
        if (me != null && "incoming_request".equals(me.status) && !me.gone) {
            me.status = "active";
            ch.members.get(t.id).status = "active";
        } else {
            if (ch == null) {
                ch = new Chat();
                ch.id = nextChatId++;
                chats.put(ch.id, ch);
            }
            Member mine = new Member(), theirs = t == u ? mine : new Member();
            mine.from = nextItemId - 1;
            mine.status = t == u ? "active" : "outgoing_request";
            ch.members.put(u.id, mine);
            if (t != u) {
                Member old = ch.members.get(t.id);
                theirs.status = "incoming_request";
                theirs.alias = old == null ? "" : old.alias;
                theirs.from = old == null || old.gone ? nextItemId - 1 : old.from;
                ch.members.put(t.id, theirs);
            }
            ch.lastActive = System.currentTimeMillis();
        }
        Chat fch = ch;
        toUserF(u, rid, c, x -> chatAdded(fch, u, x, null, null));
        if (t != u) toUserF(t, null, null, x -> chatAdded(fch, t, x, null, null));
    }

    /** contact_added for user u on device d: the chat's fields at top level plus its participants. */
    private Map<String, Object> chatAdded(Chat ch, User u, Device d, Long eventId, Integer addedBy) {
        Map<String, Object> ev = obj("event", "contact_added", "chat_id", ch.id, "chat_event_id", eventId, "added_by_id", addedBy);
        ev.putAll(chatObj(ch, u, d));
        Set<Integer> ids = new LinkedHashSet<>(ch.members.keySet());
        ids.addAll(ch.former);
        ids.add(u.id);
        ev.put("chat_participants", userObjs(ids, u));
        return ev;
    }

    /** remove_contact: a 1:1 chat goes from u's list and shows removed to the peer; u leaves a group. */
    private void leaveChat(User u, Chat ch, Conn c, Object rid) {
        Member me = ch.members.get(u.id);
        boolean wasActive = !me.removed;
        me.gone = true;
        me.removed = true;
        Map<String, Object> toMe = obj("event", "contact_removed", "chat_id", ch.id, "removed_by_id", u.id);
        if (ch.group && wasActive) {
            Item ev = chatEvent(ch, u, "participants_left", List.of(u.id), null);
            me.until = ev.id;
            ch.former.add(u.id);
            Map<String, Object> left = obj("event", "group_chat_participants_left", "chat_id", ch.id,
                    "chat_participant_ids", List.of(u.id), "removed_by_id", u.id, "chat_event_id", ev.id);
            for (User t : activeMembers(ch)) toUser(t, null, null, null, left);
        } else if (!ch.group) {
            for (Map.Entry<Integer, Member> e : ch.members.entrySet()) {
                User t = users.get(e.getKey());
                if (t == null || t == u || e.getValue().gone) continue;
                e.getValue().removed = true;
                e.getValue().gone = "incoming_request".equals(e.getValue().status);
                toUser(t, null, null, null, toMe);
            }
        }
        if (ch.members.values().stream().allMatch(x -> x.gone)) dropChat(ch);
        toUser(u, null, rid, c, toMe);
    }

    private void dropChat(Chat ch) {
        chats.remove(ch.id);
        for (Item it : ch.items) items.remove(it.id);
    }

    private void createGroup(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        String name = str(m, "name");
        if (name != null && name.length() > 100) throw new Fail("malformed_request.name.malformed");
        List<User> invited = users(m);
        Chat ch = new Chat();
        ch.id = nextChatId++;
        ch.group = true;
        ch.name = name;
        chats.put(ch.id, ch);
        Member mine = new Member();
        mine.from = nextItemId - 1;
        ch.members.put(u.id, mine);
        chatEvent(ch, u, "created", null, null);
        List<Integer> ids = new ArrayList<>();
        for (User t : invited) {
            if (t == u || ch.members.containsKey(t.id)) continue;
            Member mem = new Member();
            mem.from = mine.from;
            ch.members.put(t.id, mem);
            ids.add(t.id);
        }
        Item joined = chatEvent(ch, u, "participants_joined", ids, null);
        toUserF(u, rid, c, x -> chatAdded(ch, u, x, null, u.id));
        for (int id : ids) {
            User t = users.get(id);
            toUserF(t, null, null, x -> chatAdded(ch, t, x, joined.id, u.id));
        }
    }

    private void addParticipants(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = groupChat(u, m);
        List<User> added = new ArrayList<>();
        for (User t : users(m)) {
            Member mem = ch.members.get(t.id);
            if (mem == null || mem.removed || mem.gone) added.add(t);
        }
        if (added.isEmpty()) throw new Fail("malformed_request.participant_ids.invalid");
        List<Integer> ids = new ArrayList<>();
        for (User t : added) ids.add(t.id);
        List<User> before = activeMembers(ch);
        Item ev = chatEvent(ch, u, "participants_joined", ids, null);
        for (User t : added) {
            Member mem = new Member();
            Member old = ch.members.get(t.id);
            mem.alias = old == null ? "" : old.alias;
            mem.from = ev.id - 1;
            ch.members.put(t.id, mem);
            ch.former.remove(t.id);
        }
        Map<String, Object> joined = obj("event", "group_chat_participants_joined", "chat_id", ch.id,
                "chat_event_id", ev.id, "chat_participant_ids", ids, "added_by_id", u.id);
        for (User t : before) {
            Map<String, Object> e = new LinkedHashMap<>(joined);
            e.put("chat_participants", userObjs(ids, t));
            toUser(t, null, t == u ? rid : null, t == u ? c : null, e);
        }
        for (User t : added) toUserF(t, null, null, x -> chatAdded(ch, t, x, ev.id, u.id));
    }

    private void removeParticipants(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = groupChat(u, m);
        List<Integer> ids = new ArrayList<>();
        for (User t : users(m)) {
            Member mem = ch.members.get(t.id);
            if (mem != null && !mem.removed && !mem.gone && t != u) ids.add(t.id);
        }
        if (ids.isEmpty()) throw new Fail("malformed_request.participant_ids.invalid");
        Item ev = chatEvent(ch, u, "participants_left", ids, null);
        for (int id : ids) {
            Member mem = ch.members.get(id);
            mem.removed = true;
            mem.until = ev.id;
            ch.former.add(id);
            toUser(users.get(id), null, null, null, obj("event", "contact_removed", "chat_id", ch.id,
                    "chat_event_id", ev.id, "removed_by_id", u.id));
        }
        Map<String, Object> left = obj("event", "group_chat_participants_left", "chat_id", ch.id,
                "chat_participant_ids", ids, "removed_by_id", u.id, "chat_event_id", ev.id);
        for (User t : activeMembers(ch)) toUser(t, null, t == u ? rid : null, t == u ? c : null, left);
    }

    private void setLifetime(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = activeChat(u, m);
        ch.lifetime = m.get("messages_lifetime") == null ? 0 : (int) lng(m, "messages_lifetime", 0);
        Object value = ch.lifetime == 0 ? NULL : ch.lifetime;
        Item ev = chatEvent(ch, u, "messages_lifetime_updated", null, value);
        Map<String, Object> set = obj("event", "messages_lifetime_set", "chat_id", ch.id, "by_id", u.id,
                "chat_event_id", ev.id, "messages_lifetime", value);
        for (User t : activeMembers(ch)) toUser(t, null, t == u ? rid : null, t == u ? c : null, set);
    }

    private Item chatEvent(Chat ch, User by, String type, List<Integer> participants, Object lifetime) {
        Item it = newItem(ch, by);
        it.type = type;
        it.payload = obj("type", type, "participant_ids", participants, "messages_lifetime", lifetime);
        return it;
    }

    private Item newItem(Chat ch, User by) {
        Item it = new Item();
        it.id = nextItemId++;
        it.chatId = ch.id;
        it.from = by.id;
        it.time = System.currentTimeMillis();
        ch.items.add(it);
        items.put(it.id, it);
        ch.lastActive = it.time;
        return it;
    }

    // ---------------------------------------------------------------- messages

    private void sendMessage(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Device d = c.device;
        Chat ch = activeChat(u, m);
        long cmid = lng(m, "client_message_id", -1);
        if (d.sent.containsKey(cmid)) throw new Fail("malformed_request.client_message_id.invalid.message_already_sent");
        String text = need(m, "text");
        if (map(m, "keys") != null) ch.keys.put(d.id, map(m, "keys"));
        Item it = newItem(ch, u);
        it.text = text;
        it.signature = str(m, "signature");
        it.quoted = str(m, "quoted_message");
        it.keys = ch.keys.get(d.id);
        it.lifetime = ch.lifetime;
        for (User t : activeMembers(ch)) {
            if (t != u) it.status.put(t.id, "sent");
        }
        d.sent.put(cmid, it.id);
        d.maxClientMessageId = Math.max(d.maxClientMessageId, cmid);
        reply(c, rid, "message_sent", "id", it.id, "chat_id", ch.id, "from_id", u.id, "time", it.time, "lifetime", it.lifetime);
        for (User t : activeMembers(ch)) {
            toUserF(t, null, null, c, x -> obj("event", "message_sent", "id", it.id, "chat_id", ch.id, "from_id", u.id,
                    "time", it.time, "lifetime", it.lifetime, "text", it.text, "key", keyFor(it.keys, x),
                    "signature", it.signature, "quoted_message", it.quoted));
        }
    }

    private void editMessage(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Device d = c.device;
        Item it = items.get(lng(m, "id", -1));
        Chat ch = it == null ? null : chats.get(it.chatId);
        if (it == null || it.type != null || it.from != u.id || !visible(it, ch, u)) throw new Fail("malformed_request.id.invalid");
        activeMember(ch, u);
        if (map(m, "keys") != null) ch.keys.put(d.id, map(m, "keys"));
        MsgEvent e = newEvent(ch, "edited", it.id);
        it.text = e.text = need(m, "text");
        it.signature = str(m, "signature");
        it.keys = e.keys = ch.keys.get(d.id);
        if (m.containsKey("quoted_message")) {
            it.quoted = e.quoted = str(m, "quoted_message");
            e.quoteSet = true;
        }
        reply(c, rid, "message_edited", "chat_id", ch.id, "id", it.id, "message_event_id", e.id);
        for (User t : activeMembers(ch)) {
            toUserF(t, null, null, c, x -> obj("event", "message_edited", "chat_id", ch.id, "id", it.id,
                    "message_event_id", e.id, "text", e.text, "key", keyFor(e.keys, x), "signature", it.signature,
                    "quoted_message", e.quoteSet && e.quoted == null ? NULL : e.quoted));
        }
    }

    private void deleteMessages(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        boolean everyone = bool(m, "for_everyone");
        Map<Chat, List<Long>> byChat = new LinkedHashMap<>();
        for (Object o : list(m, "ids")) {
            Item it = items.get(num(o));
            Chat ch = it == null ? null : chats.get(it.chatId);
            if (it == null || it.type != null || !visible(it, ch, u)) continue;
            byChat.computeIfAbsent(ch, k -> new ArrayList<>()).add(it.id);
        }
        if (byChat.isEmpty()) throw new Fail("malformed_request.ids.invalid");
        for (Map.Entry<Chat, List<Long>> entry : byChat.entrySet()) {
            Chat ch = entry.getKey();
            MsgEvent last = null;
            for (long id : entry.getValue()) {
                Item it = items.get(id);
                if (everyone) it.deleted = true;
                else it.hiddenFor.add(u.id);
                last = newEvent(ch, "deleted", id);
                if (!everyone) last.onlyFor = u.id;
            }
            Map<String, Object> ev = obj("event", "messages_deleted", "chat_id", ch.id, "ids", entry.getValue(),
                    "message_event_id", last.id);
            if (everyone) {
                for (User t : activeMembers(ch)) toUser(t, null, t == u ? rid : null, t == u ? c : null, ev);
            } else {
                toUser(u, null, rid, c, ev);
            }
        }
    }

    private void clearHistory(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = activeChat(u, m);
        long upTo = lng(m, "up_to_id", Long.MAX_VALUE);
        for (Item it : ch.items) {
            if (it.id <= upTo) it.deleted = true;
        }
        MsgEvent e = newEvent(ch, "history_cleared_up_to", upTo);
        Map<String, Object> ev = obj("event", "history_cleared", "chat_id", ch.id, "up_to_id", upTo, "message_event_id", e.id);
        for (User t : activeMembers(ch)) toUser(t, null, t == u ? rid : null, t == u ? c : null, ev);
    }

    private MsgEvent newEvent(Chat ch, String type, long messageId) {
        MsgEvent e = new MsgEvent();
        e.id = nextEventId++;
        e.type = type;
        e.messageId = messageId;
        ch.events.add(e);
        return e;
    }

    private void getHistory(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = memberChat(u, m);
        List<Item> visible = new ArrayList<>();
        for (Item it : ch.items) {
            if (visible(it, ch, u)) visible.add(it);
        }
        List<Object> messages = new ArrayList<>(), events = new ArrayList<>();
        for (Item it : window(visible, x -> x.id, m)) {
            if (it.type != null) {
                Map<String, Object> ev = obj("id", it.id, "time", it.time, "induced_by_id", it.from);
                ev.putAll(it.payload);
                events.add(ev);
            } else {
                messages.add(messageObj(it, u, c.device, bool(m, "include_reactions")));
            }
        }
        reply(c, rid, "got_history", "chat_id", ch.id, "messages", messages, "chat_events", events);
    }

    private Map<String, Object> messageObj(Item it, User u, Device d, boolean reactions) {
        Map<String, Object> o = obj("id", it.id, "from_id", it.from, "time", it.time, "lifetime", it.lifetime,
                "status", statusFor(it, u), "text", it.text, "key", keyFor(it.keys, d), "signature", it.signature,
                "quoted_message", it.quoted);
        if (reactions) o.put("reactions", reactionList(it));
        return o;
    }

    private void getMessageEvents(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = memberChat(u, m);
        List<MsgEvent> visible = new ArrayList<>();
        for (MsgEvent e : ch.events) {
            if (e.onlyFor == null || e.onlyFor == u.id) visible.add(e);
        }
        List<Object> events = new ArrayList<>();
        for (MsgEvent e : window(visible, x -> x.id, m)) {
            Map<String, Object> o = obj("id", e.id, "type", e.type, "message_id", e.messageId, "text", e.text,
                    "key", keyFor(e.keys, c.device));
            if (e.quoteSet) o.put("quoted_message", e.quoted == null ? null : e.quoted);
            events.add(o);
        }
        reply(c, rid, "got_message_events", "chat_id", ch.id, "events", events);
    }

    private void getStatuses(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Map<String, Object> statuses = new LinkedHashMap<>(), lifetimes = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Object o : list(m, "ids")) {
            Item it = items.get(num(o));
            // the sender hears of a message whose lifetime ran out as read, with no lifetime left
            if (it == null || it.type != null || !(it.from == u.id ? kept(it, chats.get(it.chatId), u)
                    : visible(it, chats.get(it.chatId), u))) continue;
            statuses.put(String.valueOf(it.id), statusFor(it, u));
            if (it.lifetime > 0 && it.readTime > 0) {
                lifetimes.put(String.valueOf(it.id), Math.max(0, it.lifetime - (now - it.readTime) / 1000));
            }
        }
        reply(c, rid, "got_messages_statuses", "statuses", statuses, "lifetimes", lifetimes);
    }

    /** set_messages_read / set_messages_delivered: u's status rises; senders (and u, for read) hear. */
    private void setStatus(Conn c, Map<String, Object> m, Object rid, String status) {
        User u = c.user;
        Map<Chat, Map<Integer, List<Long>>> changed = new LinkedHashMap<>();
        for (Object o : list(m, "ids")) {
            Item it = items.get(num(o));
            if (it == null || it.type != null || it.from == u.id || !it.status.containsKey(u.id)) continue;
            Chat ch = chats.get(it.chatId);
            if (!visible(it, ch, u)) continue;
            if (rank(status) > rank(it.status.get(u.id))) {
                it.status.put(u.id, status);
                if (status.equals("read") && it.readTime == 0) it.readTime = System.currentTimeMillis();
            }
            changed.computeIfAbsent(ch, k -> new LinkedHashMap<>()).computeIfAbsent(it.from, k -> new ArrayList<>()).add(it.id);
        }
        for (Map.Entry<Chat, Map<Integer, List<Long>>> e : changed.entrySet()) {
            List<Long> all = new ArrayList<>();
            for (Map.Entry<Integer, List<Long>> bySender : e.getValue().entrySet()) {
                all.addAll(bySender.getValue());
                User sender = users.get(bySender.getKey());
                if (sender == null) continue;
                toUser(sender, null, null, null, status.equals("read")
                        ? obj("event", "messages_read", "chat_id", e.getKey().id, "by_id", u.id, "ids", bySender.getValue())
                        : obj("event", "messages_delivered", "chat_id", e.getKey().id, "ids", bySender.getValue()));
            }
            if (status.equals("read")) {
                toUser(u, null, rid, c, obj("event", "messages_read", "chat_id", e.getKey().id, "by_id", u.id, "ids", all));
            }
        }
    }

    private void setReaction(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Item it = items.get(lng(m, "message_id", -1));
        Chat ch = it == null ? null : chats.get(it.chatId);
        if (it == null || it.type != null || !visible(it, ch, u)) throw new Fail("malformed_request.message_id.invalid");
        activeMember(ch, u);
        String emoji = str(m, "emoji");
        long time = System.currentTimeMillis();
        if (emoji == null) it.reactions.remove(u.id);
        else it.reactions.put(u.id, new Object[]{emoji, time});
        Map<String, Object> ev = obj("event", "message_reaction_set", "chat_id", ch.id, "message_id", it.id,
                "user_id", u.id, "emoji", emoji == null ? NULL : emoji, "time", time);
        for (User t : activeMembers(ch)) toUser(t, null, t == u ? rid : null, t == u ? c : null, ev);
    }

    private void getReactions(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        Chat ch = memberChat(u, m);
        Map<String, Object> reactions = new LinkedHashMap<>();
        for (Object o : list(m, "message_ids")) {
            Item it = items.get(num(o));
            if (it != null && it.chatId == ch.id && visible(it, ch, u) && !it.reactions.isEmpty()) {
                reactions.put(String.valueOf(it.id), reactionList(it));
            }
        }
        reply(c, rid, "got_message_reactions", "chat_id", ch.id, "reactions", reactions);
    }

    private static List<Object> reactionList(Item it) {
        List<Object> result = new ArrayList<>();
        for (Map.Entry<Integer, Object[]> e : it.reactions.entrySet()) {
            result.add(obj("user_id", e.getKey(), "emoji", e.getValue()[0], "time", e.getValue()[1]));
        }
        return result;
    }

    // ---------------------------------------------------------------- stickers

    private void getStickers(Conn c, Map<String, Object> m, Object rid) {
        User u = c.user;
        long updatedSince = lng(m, "if_updated_since", -1), configuredSince = lng(m, "if_configured_since", -1);
        Map<String, Object> ev = obj("last_updated", stickersUpdated, "last_configured", u.stickersConfigured);
        if (updatedSince != stickersUpdated || configuredSince != u.stickersConfigured) {
            List<Object> packs = new ArrayList<>();
            List<Object> order = new ArrayList<>(u.stickerPacks);
            for (Object[] p : PACKS) {
                if (!order.contains(((Integer) p[0]).longValue())) order.add(((Integer) p[0]).longValue());
            }
            for (Object id : order) {
                Object[] p = PACKS[packIndex((Long) id)];
                packs.add(obj("pack_id", p[0], "title", obj("en", p[1]), "sticker_ids", "1-" + p[2],
                        "is_new", false, "enabled", u.stickerPacks.contains(id)));
            }
            ev.put("stickers", packs);
        }
        reply(c, rid, "got_stickers", ev);
    }

    static int packIndex(long packId) {
        for (int i = 0; i < PACKS.length; i++) {
            if ((Integer) PACKS[i][0] == packId) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- lookups

    private boolean visible(Item it, Chat ch, User u) {
        return kept(it, ch, u) && (it.lifetime == 0 || it.readTime == 0 || System.currentTimeMillis() < it.readTime + it.lifetime * 1000L);
    }

    /** In u's part of the chat and not deleted, whether or not its lifetime ran out. */
    private boolean kept(Item it, Chat ch, User u) {
        Member me = ch == null ? null : ch.members.get(u.id);
        return me != null && !it.deleted && !it.hiddenFor.contains(u.id) && it.id > me.from && it.id <= me.until;
    }

    private static int rank(String status) {
        return status == null ? 0 : List.of("sent", "delivered", "read").indexOf(status);
    }

    /** Own messages show the furthest recipient status; others' show this user's own. */
    private static String statusFor(Item it, User u) {
        if (it.from != u.id) return it.status.getOrDefault(u.id, "read");
        String best = it.status.isEmpty() ? "read" : "sent";
        for (String s : it.status.values()) {
            if (rank(s) > rank(best)) best = s;
        }
        return best;
    }

    private static String keyFor(Map<String, Object> keys, Device d) {
        Object k = keys == null || d == null ? null : keys.get(String.valueOf(d.id));
        return k == null ? null : k.toString();
    }

    private List<User> activeMembers(Chat ch) {
        List<User> result = new ArrayList<>();
        for (Map.Entry<Integer, Member> e : ch.members.entrySet()) {
            User t = users.get(e.getKey());
            if (t != null && !e.getValue().removed && !e.getValue().gone) result.add(t);
        }
        return result;
    }

    /** A chat u still lists (it may show removed). */
    private Chat memberChat(User u, Map<String, Object> m) {
        Chat ch = chats.get((int) lng(m, "chat_id", -1));
        Member me = ch == null ? null : ch.members.get(u.id);
        if (me == null || me.gone) throw new Fail("malformed_request.chat_id.invalid");
        return ch;
    }

    /** A chat u can write to. */
    private Chat activeChat(User u, Map<String, Object> m) {
        Chat ch = memberChat(u, m);
        activeMember(ch, u);
        return ch;
    }

    private static void activeMember(Chat ch, User u) {
        if (ch.members.get(u.id).removed) throw new Fail("malformed_request.chat_id.invalid");
    }

    private Chat groupChat(User u, Map<String, Object> m) {
        Chat ch = activeChat(u, m);
        if (!ch.group) throw new Fail("malformed_request.chat_id.invalid");
        return ch;
    }

    private User user(Map<String, Object> m, String field) {
        User t = users.get((int) lng(m, field, -1));
        if (t == null) throw new Fail("malformed_request." + field + ".invalid");
        return t;
    }

    private List<User> users(Map<String, Object> m) {
        List<User> result = new ArrayList<>();
        for (Object o : list(m, "participant_ids")) {
            User t = users.get((int) num(o));
            if (t == null) throw new Fail("malformed_request.participant_ids.invalid");
            result.add(t);
        }
        return result;
    }

    /** The page of a get_history / get_message_events request, in the order asked for. */
    private static <T> List<T> window(List<T> ascending, java.util.function.ToLongFunction<T> id, Map<String, Object> m) {
        long rel = lng(m, "relative_to", Long.MAX_VALUE);
        boolean inclusive = bool(m, "inclusive"), below = "below".equals(m.get("position"));
        long bound = lng(m, "bounded_by", below ? Long.MAX_VALUE : Long.MIN_VALUE);
        int amount = (int) Math.max(0, Math.min(1000, lng(m, "amount", 50)));
        List<T> page = new ArrayList<>();
        for (T t : ascending) {
            long i = id.applyAsLong(t);
            boolean in = below ? (i > rel || inclusive && i == rel) && i < bound : (i < rel || inclusive && i == rel) && i > bound;
            if (in) page.add(t);
        }
        page = below ? page.subList(0, Math.min(amount, page.size())) : page.subList(Math.max(0, page.size() - amount), page.size());
        page = new ArrayList<>(page);
        if ("newer_first".equals(m.get("order"))) java.util.Collections.reverse(page);
        return page;
    }

    // ---------------------------------------------------------------- sending

    private void send(Conn c, Map<String, Object> ev) {
        Session s = c == null ? null : c.session;
        if (s != null && s.isOpen()) s.sendText(json.toJSON(ev), Callback.NOOP);
    }

    private void reply(Conn c, Object rid, String event, Object... kv) {
        Map<String, Object> ev = obj(kv);
        Map<String, Object> account = asMap(ev.remove("account"));
        if (account != null) ev.putAll(account);
        reply(c, rid, event, ev);
    }

    private void reply(Conn c, Object rid, String event, Map<String, Object> ev) {
        ev.put("event", event);
        if (rid != null) ev.put("request_id", rid);
        send(c, ev);
    }

    /** Sends ev to every connected device of u but skip; the one on c gets it with rid echoed. */
    private void toUser(User u, Conn skip, Object rid, Conn c, Map<String, Object> ev) {
        toUserF(u, rid, c, skip, d -> ev);
    }

    private void toUserF(User u, Object rid, Conn c, Function<Device, Map<String, Object>> f) {
        toUserF(u, rid, c, null, f);
    }

    private void toUserF(User u, Object rid, Conn c, Conn skip, Function<Device, Map<String, Object>> f) {
        for (Device d : new ArrayList<>(u.devices)) {
            Conn to = d.conn;
            if (to == null || to == skip || to.device != d) continue;
            Map<String, Object> ev = new LinkedHashMap<>(f.apply(d));
            if (to == c && rid != null) ev.put("request_id", rid);
            send(to, ev);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A map of the given key/value pairs; null values are left out, NULL becomes JSON null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == NULL) m.put((String) kv[i], null);
            else if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static Map<String, Object> map(Map<String, Object> m, String k) {
        return asMap(m.get(k));
    }

    private static List<Object> list(Map<String, Object> m, String k) {
        Object o = m.get(k);
        if (o instanceof Object[]) return Arrays.asList((Object[]) o);
        if (o instanceof List) return new ArrayList<>((List<?>) o);
        throw new Fail("malformed_request." + k + ".missing");
    }

    private static String str(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o == null ? null : o.toString();
    }

    private static String need(Map<String, Object> m, String k) {
        String s = str(m, k);
        if (s == null) throw new Fail("malformed_request." + k + ".missing");
        return s;
    }

    private static boolean bool(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o instanceof Boolean ? (Boolean) o : "true".equals(o);
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long lng(Map<String, Object> m, String k, long def) {
        Object o = m.get(k);
        return o == null ? def : num(o);
    }
}
