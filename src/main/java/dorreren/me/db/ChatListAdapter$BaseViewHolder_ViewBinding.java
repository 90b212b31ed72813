/*
 * Fills the row views that ChatListAdapter.BaseViewHolder shares, looking them up in source in the
 * constructor, and empties them again in unbind. Subclass bindings call this constructor first and
 * this unbind last.
 */
package dorreren.me.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dorreren.me.MessageReactionsView;
import dorreren.me.R;

/**
 * Binds the views every chat row has. reactions is optional: rows that take no reactions (events)
 * need not carry it.
 */
public class ChatListAdapter$BaseViewHolder_ViewBinding implements Unbinder {
  private ChatListAdapter.BaseViewHolder target;

  public ChatListAdapter$BaseViewHolder_ViewBinding(ChatListAdapter.BaseViewHolder target, View source) {
    this.target = target;

    // Each required lookup throws if the row layout lacks the id or the view has another class.
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.edit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'edit'", ImageView.class);
    target.msgId = Utils.findRequiredViewAsType(source, R.id.msgId, "field 'msgId'", TextView.class);
    target.signError = Utils.findRequiredViewAsType(source, R.id.signError, "field 'signError'", ImageView.class);
    // The field is null when the layout has no reactions view.
    target.reactions = Utils.findOptionalViewAsType(source, R.id.reactions, "field 'reactions'", MessageReactionsView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.BaseViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a second unbind throw.
    this.target = null;

    target.date = null;
    target.edit = null;
    target.msgId = null;
    target.signError = null;
    target.reactions = null;
  }
}
