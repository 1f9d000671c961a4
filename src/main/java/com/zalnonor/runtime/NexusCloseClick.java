/*
 * Click handler that closes the dialog it was given, ignoring any error from dismiss.
 */
package com.zalnonor.runtime;

import android.app.Dialog;
import android.view.View;

public class NexusCloseClick implements View.OnClickListener {
    public Dialog dlg;
    public NexusCloseClick(Dialog d) { this.dlg=d; }
    @Override public void onClick(View v) { try { dlg.dismiss(); } catch (Throwable ignored) {} }
}
