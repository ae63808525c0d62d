/*
 * Shows a dialog that asks for a sender name and a message, checks their lengths when Send is
 * pressed, and hands both to the target fragment through onActivityResult. The Send handler is set
 * in onShow, not on the builder, so invalid input leaves the dialog open with a toast and the bad
 * field focused. Cancel keeps the builder's default behaviour and closes the dialog without
 * sending anything.
 */
package com.example.allockye.weather.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.allockye.weather.R;

public class FeedbackDialog extends DialogFragment {

    /**
     * Extra keys under which the target fragment reads the sender and message from the result
     * intent.
     */
    public static final String ARG_SENDER = "com.example.allockye.weather.sender";
    public static final String ARG_MESSAGE = "com.example.allockye.weather.message";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is given because the AlertDialog provides its own container for the view.
        View v = inflater.inflate(R.layout.fragment_feedback, null, false);

        final EditText senderEditText = v.findViewById(R.id.sender_edit_text);
        final EditText messageEditText = v.findViewById(R.id.message_edit_text);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feedback)
                .setView(v)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sender = senderEditText.getText().toString();
                        String message = messageEditText.getText().toString();

                        boolean readyToSend = true;
                        // The message is checked only when the sender passes, so at most one toast
                        // appears per press.
                        if (!checkSenderField(sender)) {
                            readyToSend = false;
                            senderEditText.requestFocus();
                        } else if (!checkMessageField(message)) {
                            readyToSend = false;
                            messageEditText.requestFocus();
                        }

                        if (readyToSend) {
                            sendResult(Activity.RESULT_OK, sender, message);
                            // The dialog closes only after both fields pass and the result has
                            // been passed on.
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    boolean checkSenderField(String sender) {
        boolean correct = true;

        // Accepts 2 to 32 characters inclusive: "Al" passes, "A" fails, and a 33-character name
        // fails.
        if (sender.length() < 2) {
            correct = false;
            Toast.makeText(getContext(), R.string.too_short_name, Toast.LENGTH_SHORT).show();
        } else if (sender.length() > 32) {
            correct = false;
            Toast.makeText(getContext(), R.string.too_long_name, Toast.LENGTH_SHORT).show();
        }

        return correct;
    }

    boolean checkMessageField(String message) {
        boolean correct = true;

        // Accepts 8 to 512 characters inclusive; a 7-character message shows the too-short toast.
        if (message.length() < 8) {
            correct = false;
            Toast.makeText(getContext(), R.string.too_short_message, Toast.LENGTH_SHORT).show();
        } else if (message.length() > 512) {
            correct = false;
            Toast.makeText(getContext(), R.string.too_long_message, Toast.LENGTH_SHORT).show();
        }

        return correct;
    }

    void sendResult(int resultCode, String sender, String message) {
        // Without a target fragment, nothing is delivered, yet the caller still dismisses the
        // dialog.
        if (getTargetFragment() == null) return;

        Intent i = new Intent();
        i.putExtra(ARG_SENDER, sender);
        i.putExtra(ARG_MESSAGE, message);

        // The result goes straight to the target fragment with its request code; the only caller
        // passes RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
