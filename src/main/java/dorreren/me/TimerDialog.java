/*
 * Shows a single-choice list of self-destruct timer options built from the timers string array. On
 * selection it passes the chosen value to the main activity's chat fragment. Each array entry is a
 * label;value pair, and the entry whose value equals the msg_lifetime argument is pre-checked.
 */
package dorreren.me;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class TimerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceSate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cancel, null);
        // The arguments bundle must be present; a missing msg_lifetime key reads as 0.
        int msg_lifetime = getArguments().getInt("msg_lifetime", 0);

        String[] timers = getResources().getStringArray(R.array.timers);
        String[] timerLabels = new String[timers.length];
        final int[] timerValues = new int[timers.length];
        // Stays -1, so nothing is pre-checked, when no entry's value matches msg_lifetime.
        int checkedItem = -1;
        for(int i = 0; i < timers.length; i++) {
            String tmp = timers[i];
            // Example: the entry "A;30" gives the label "A" and the value 30; an entry with no ';'
            // has no pair[1] and throws.
            String[] pair = tmp.split("\\;");
            timerLabels[i] = pair[0];
            timerValues[i] = Integer.parseInt(pair[1]);
            if (msg_lifetime == timerValues[i])
                checkedItem = i;
        }
        builder.setTitle(R.string.selfdestroyTimerDialogTitle);
        builder.setSingleChoiceItems(timerLabels,
                checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = ChatService.getMainActivity();
                        // With no registered main activity the choice is dropped, but the dialog
                        // still closes.
                        if (activity != null) {
                            ChatFragment chat = activity.getChatFragment();
                            chat.onLifeTimeChanged(timerValues[which]);
                        }
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
