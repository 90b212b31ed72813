package dorreren.me.db;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$InVoiceMessageViewHolder_ViewBinding extends ChatListAdapter$VoiceMessageBase_ViewBinding {
  private ChatListAdapter.InVoiceMessageViewHolder target;

  public ChatListAdapter$InVoiceMessageViewHolder_ViewBinding(ChatListAdapter.InVoiceMessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.voiceTime = Utils.findRequiredViewAsType(source, R.id.voiceTime, "field 'voiceTime'", TextView.class);
    target.fileBody = Utils.findRequiredViewAsType(source, R.id.fileBody, "field 'fileBody'", ViewGroup.class);
    target.playButton = Utils.findRequiredViewAsType(source, R.id.playButton, "field 'playButton'", ImageView.class);
    target.progress2 = Utils.findRequiredViewAsType(source, R.id.progress2, "field 'progress2'", ProgressBar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.InVoiceMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.voiceTime = null;
    target.fileBody = null;
    target.playButton = null;
    target.progress2 = null;
    target.progress = null;
    target.userName = null;

    super.unbind();
  }
}
