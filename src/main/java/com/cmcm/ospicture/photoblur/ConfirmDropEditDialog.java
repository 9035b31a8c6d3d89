/*
 * Asks the user to confirm dropping the current edit result. OK posts a runnable to the UI thread
 * through ThreadUtils that calls onConfirmDrop(true) on the host activity. Cancel adds nothing
 * beyond the dismissal AlertDialog buttons already perform. Once the dialog is shown, both buttons
 * are tinted with the same color.
 */
package com.cmcm.ospicture.photoblur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.cmcm.ospicture.R;
import com.cmcm.ospicture.util.ThreadUtils;

public class ConfirmDropEditDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.confirm_drop_current_edit_result)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The call is posted with a 1 ms delay instead of being made inside
                        // onClick, and the activity is looked up when the runnable runs, not when
                        // the button is tapped.
                        ThreadUtils.postDelayed(ThreadUtils.THREAD_UI, new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                // Only a PhotoBlurAndContourEditorActivity host is told. A null
                                // activity (fragment detached) or any other host type gets no
                                // call.
                                if (activity instanceof PhotoBlurAndContourEditorActivity) {
                                    ((PhotoBlurAndContourEditorActivity) activity).onConfirmDrop(true);
                                }
                            }
                        }, 1L);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        final AlertDialog dialog = builder.create();
        // AlertDialog.getButton returns the buttons only once the dialog has been shown, so the
        // tinting has to happen in onShow and not right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Both buttons receive the same literal color, set on every show.
                btn.setTextColor(0xFF50C3FD);
                btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setTextColor(0xFF50C3FD);
            }
        });
        return dialog;
    }
}
