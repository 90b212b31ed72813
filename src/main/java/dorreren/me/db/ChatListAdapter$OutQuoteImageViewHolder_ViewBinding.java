package dorreren.me.db;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$OutQuoteImageViewHolder_ViewBinding extends ChatListAdapter$OutImageViewHolder_ViewBinding {
  private ChatListAdapter.OutQuoteImageViewHolder target;

  public ChatListAdapter$OutQuoteImageViewHolder_ViewBinding(ChatListAdapter.OutQuoteImageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutQuoteImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgText = null;

    super.unbind();
  }
}
