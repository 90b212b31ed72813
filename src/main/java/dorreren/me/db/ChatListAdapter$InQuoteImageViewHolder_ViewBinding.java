package dorreren.me.db;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$InQuoteImageViewHolder_ViewBinding extends ChatListAdapter$InImageViewHolder_ViewBinding {
  private ChatListAdapter.InQuoteImageViewHolder target;

  public ChatListAdapter$InQuoteImageViewHolder_ViewBinding(ChatListAdapter.InQuoteImageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.InQuoteImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgText = null;

    super.unbind();
  }
}
