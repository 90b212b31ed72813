/*
 * Callback through which an implementer receives the selected Chat.
 */
package dorreren.me;

import dorreren.me.db.Chat;

public interface ContactSelectedListener {
    void onContactSelected(Chat chat);
}
