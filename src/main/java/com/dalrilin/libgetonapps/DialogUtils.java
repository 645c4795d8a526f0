/*
 * Shows an error dialog from either a string resource id or a ready-made text. Both overloads
 * build the same dialog: the shared error title, the given message and a single OK button. The
 * work is wrapped in a Runnable and posted to the given handler, so the dialog is created and
 * shown on that handler's thread rather than the caller's.
 */
package com.dalrilin.libgetonapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class DialogUtils {

	// -------------------------------------------------------------------------
	// Show an AlertBox with the given textid as message
	public static void ShowError(final Handler handler, final Activity activity, final int textid) {
		// Everything, including the resource lookups, happens inside the runnable, so it runs
		// later on the handler's thread and not during the call to ShowError.
		Runnable r = new Runnable() {
			public void run() {
				final AlertDialog dlg = new AlertDialog.Builder(activity).create();
				// Together with the next line, the back key and a tap outside also close the
				// dialog, so OK is not the only way out.
				dlg.setCancelable(true);
				dlg.setCanceledOnTouchOutside(true);
				// Add button
				String ok = activity.getResources().getString(R.string.txt_ok);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dlg.dismiss();
					}
				}); 
				
				// Set title and show error
				dlg.setTitle(R.string.txt_error_dialog_title);
				// textid must name a string resource; it is resolved only when the posted runnable
				// runs.
				dlg.setMessage(activity.getResources().getString(textid));
				dlg.show();
			}
		};
		handler.post(r);
	}

	// -------------------------------------------------------------------------
	// Show an AlertBox with the given text as message
	public static void ShowError(final Handler handler, final Activity activity, final String text) {
		Runnable r = new Runnable() {
			public void run() {
				final AlertDialog dlg = new AlertDialog.Builder(activity).create();
				dlg.setCancelable(true);
				dlg.setCanceledOnTouchOutside(true);
				// Add button
				String ok = activity.getResources().getString(R.string.txt_ok);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dlg.dismiss();
					}
				}); 
				
				// Set title and show error
				dlg.setTitle(R.string.txt_error_dialog_title);
				dlg.setMessage(text);
				dlg.show();
			}
		};
		// Same posting as the resource-id overload; the text is captured as given and shown
		// unchanged.
		handler.post(r);
	}
}
