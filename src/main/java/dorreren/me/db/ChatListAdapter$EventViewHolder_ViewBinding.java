/*
 * Adds the event row's text and icon to the base row binding. The base constructor binds the
 * shared views first, then this class binds its own two.
 */
package dorreren.me.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$EventViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  /**
   * A field of the subtype, since the base class's target is private. Both fields point to the
   * same holder.
   */
  private ChatListAdapter.EventViewHolder target;

  public ChatListAdapter$EventViewHolder_ViewBinding(ChatListAdapter.EventViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.EventViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgText = null;
    target.icon = null;

    // The base unbind runs last, after this class's own cleared check, so a repeated call fails
    // here before reaching it.
    super.unbind();
  }
}
