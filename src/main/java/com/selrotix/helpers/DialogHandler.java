/*
 * Shows error, info and OK/Cancel alert dialogs and plain toasts, allowing one dialog at a time
 * across the app. Each dialog method checks dialogIsShown and shownDialog under the class lock. It
 * sets the flag before building, stores the dialog once shown, and wraps its button listeners in
 * WrappingListener so a click clears both fields. A call made while a dialog is up returns without
 * showing anything or queuing the message.
 */
package com.selrotix.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Toast;

import com.selrotix.tr.R;

/**
 * At most one dialog is shown at a time across the app. dialogIsShown is cleared by a button
 * click through WrappingListener or by a BadTokenException; a dialog whose window went without a
 * click, as when its activity is destroyed, no longer counts as shown.
 */
public class DialogHandler {
	public final static String LOG = "DialogHandler";
	
	private static Activity overridingContext = null;
    /**
     * Set before a dialog is built and cleared by a button click or a BadTokenException; it is
     * read only together with shownDialog.
     */
    private static boolean dialogIsShown = false;
    /**
     * Null while a dialog is being built, so dialogIsUp counts a dialog in progress as shown.
     */
    private static AlertDialog shownDialog = null;
	
	public static void overrideContext(Activity _overridingContext) {
		overridingContext = _overridingContext;
	}
	
	public static void handleError(Context context, String msg, DialogInterface.OnClickListener ocl) {
		ZLog.i(LOG, "DialogHandler.handleError#1, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
    	
        // Check and set happen under one lock, so two callers on different threads cannot both get
        // past the check.
        synchronized(DialogHandler.class) {
            if (dialogIsUp())
    	    	return;
            dialogIsShown = true;
            // Drops the previous dialog, whose window may be gone, so dialogIsUp treats this
            // dialog as shown until the builder returns.
            shownDialog = null;
        }
    	
		// The caller's listener runs first, then the wrapper clears the shown state.
		ocl = new WrappingListener(ocl);

		try {
			// Not cancelable, so the dialog closes through its button, which clears the flag, or
			// goes with its activity's window.
			shownDialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.error_occured))
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", ocl)
				.show();
		} catch (WindowManager.BadTokenException e) {
			// Thrown when the context's window token is no longer valid, as for a finished
			// activity. Clearing the flag keeps later dialogs from being refused.
			ZLog.e(LOG, "b\u0142\u0105d - BadTokenException");
            dialogIsShown = false;
			ZLog.printStackTrace(e);
		} catch (Exception e) {
			ZLog.e(LOG, "inny b\u0142\u0105d - " + e.getMessage());
			ZLog.printStackTrace(e);
		}
	}
	
	/**
	 * The default listener only dismisses the dialog.
	 */
	public static void handleError(Context context, String msg) {
		ZLog.i(LOG, "DialogHandler.handleError#2, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
    	
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {            
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		handleError(context, msg, ocl);
	}
	
	public static void handleInfo(Context context, String msg, DialogInterface.OnClickListener ocl) {
		ZLog.i(LOG, "DialogHandler.handleInfo#1, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
    	
        synchronized(DialogHandler.class) {
            if (dialogIsUp())
    	    	return;
            dialogIsShown = true;
            shownDialog = null;
        }
		
		// Wrapped like handleError, so the click clears the shown state after the caller's
		// listener.
		ocl = new WrappingListener(ocl);
		
		try {
			shownDialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.info_occured))
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", ocl)
				.show();
		} catch (WindowManager.BadTokenException e) {
			ZLog.e(LOG, "b\u0142\u0105d - BadTokenException");
            dialogIsShown = false;
			ZLog.printStackTrace(e);
		} catch (Exception e) {
			ZLog.e(LOG, "inny b\u0142\u0105d - " + e.getMessage());
			ZLog.printStackTrace(e);
		}
	}
	
	public static void handleInfo(Context context, String msg) {
		ZLog.i(LOG, "DialogHandler.handleInfo#2, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
    	
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {            
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		handleInfo(context, msg, ocl);
	}
    
    public static void handleOkCancel(Context context, String title, String msg,
            DialogInterface.OnClickListener ocl) {
        ZLog.i(LOG, "DialogHandler.handleInfo#1, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
       
        // Uses the same check-and-set as the other dialog methods, so this dialog is also refused
        // while another is up.
        synchronized(DialogHandler.class) {
            if (dialogIsUp())
                return;
            dialogIsShown = true;
            shownDialog = null;
        }
       
        ocl = new WrappingListener(ocl);
        
        // Cancel only dismisses; the caller's listener runs only for OK. Both buttons are wrapped,
        // so either click clears the shown state.
        DialogInterface.OnClickListener ccl = new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        ccl = new WrappingListener(ccl);
       
        try {
            shownDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.OK), ocl)
                    .setNegativeButton(context.getString(R.string.Cancel), ccl)
                    .show();
        } catch (WindowManager.BadTokenException e) {
            ZLog.e(LOG, "b\u0142\u0105d - BadTokenException");
            dialogIsShown = false;
            ZLog.printStackTrace(e);
        } catch (Exception e) {
            ZLog.e(LOG, "inny b\u0142\u0105d - " + e.getMessage());
            ZLog.printStackTrace(e);
        }
    }
	
	/**
	 * The flag set and the dialog's window still in place; while the dialog is being built there is
	 * no dialog yet and it counts as shown. Called under the class lock.
	 */
	private static boolean dialogIsUp() {
		return dialogIsShown && (shownDialog == null || shownDialog.getWindow().getDecorView().getParent() != null);
	}

	/**
	 * Toasts bypass the one-dialog rule and touch no shared state.
	 */
	public static void serveToast(Context context, String msg) {
		ZLog.i(LOG, "DialogHandler.serveToast, context: " + context.getClass().getSimpleName() + "  msg: " + msg);
    	
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/* listener wrapping */
    static class WrappingListener implements DialogInterface.OnClickListener {
        private DialogInterface.OnClickListener ocl;

        public WrappingListener(DialogInterface.OnClickListener ocl) {
            this.ocl = ocl;
        }

        public void onClick(DialogInterface dialog, int which) {
            // The shown state is cleared only after the caller's listener returns. A dialog
            // requested from inside that listener is refused while this dialog's window is still
            // attached.
            ocl.onClick(dialog, which);        
            synchronized(DialogHandler.class) {
                dialogIsShown = false;
                shownDialog = null;
            }
        }
    }

}
