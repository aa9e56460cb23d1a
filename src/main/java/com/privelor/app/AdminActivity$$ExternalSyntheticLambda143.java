/*
 * DialogInterface.OnShowListener that holds an AdminActivity, the AlertDialog, three EditText
 * fields, a CheckBox and a Novel, all set once in the constructor. When the dialog is shown, it
 * passes them together with the shown dialog to the static
 * AdminActivity.$r8$lambda$S_wYf4hcd05b2Pl_BJTF562RzTM.
 */
package com.privelor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.privelor.app.model.Novel;

public final class AdminActivity$$ExternalSyntheticLambda143 implements DialogInterface.OnShowListener {
    public final AdminActivity f$0;
    public final AlertDialog f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final CheckBox f$5;
    public final Novel f$6;

    public AdminActivity$$ExternalSyntheticLambda143(AdminActivity adminActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, CheckBox checkBox, Novel novel) {
        this.f$0 = adminActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = checkBox;
        this.f$6 = novel;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The arguments follow the constructor's parameter order, with the shown dialog last.
        AdminActivity.$r8$lambda$S_wYf4hcd05b2Pl_BJTF562RzTM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface);
    }
}
