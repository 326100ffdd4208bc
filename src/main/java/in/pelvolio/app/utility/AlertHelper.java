/*
 * Shows a title-and-message alert dialog with one OK button; show() returns at once, and pressing
 * OK closes the dialog.
 */
package in.pelvolio.app.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import in.pelvolio.app.R;

public class AlertHelper {

    public void showAlert(Context context, String title, String message, Boolean isError) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Any non-null isError, true or false, adds the icon; only null leaves it off.
        if(isError != null) {
            alertDialog.setIcon(R.drawable.icon);
        }
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }
}
