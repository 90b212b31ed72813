package dorreren.me.db;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import rm.com.audiowave.AudioWaveView;

import dorreren.me.R;

public class ChatListAdapter$VoiceMessageBase_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.VoiceMessageBase target;

  public ChatListAdapter$VoiceMessageBase_ViewBinding(ChatListAdapter.VoiceMessageBase target, View source) {
    super(target, source);

    this.target = target;

    target.speed = Utils.findRequiredViewAsType(source, R.id.speed, "field 'speed'", TextView.class);
    target.wave = Utils.findRequiredViewAsType(source, R.id.wave, "field 'wave'", AudioWaveView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.VoiceMessageBase target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.speed = null;
    target.wave = null;

    super.unbind();
  }
}
