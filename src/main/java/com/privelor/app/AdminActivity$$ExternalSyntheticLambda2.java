/*
 * DialogInterface.OnClickListener that holds an AdminActivity, two Spinners, an EditText and an
 * Api.AdminUser. On a dialog button click, it forwards them together with the dialog and the index
 * i that Android passes to the static AdminActivity.$r8$lambda$DMh_vMpAPN5GkgldEculTWhMG2M.
 */
package com.privelor.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.privelor.app.net.Api;

public final class AdminActivity$$ExternalSyntheticLambda2 implements DialogInterface.OnClickListener {
    public final AdminActivity f$0;
    public final Spinner f$1;
    public final Spinner f$2;
    public final EditText f$3;
    public final Api.AdminUser f$4;

    public AdminActivity$$ExternalSyntheticLambda2(AdminActivity adminActivity, Spinner spinner, Spinner spinner2, EditText editText, Api.AdminUser adminUser) {
        this.f$0 = adminActivity;
        this.f$1 = spinner;
        this.f$2 = spinner2;
        this.f$3 = editText;
        this.f$4 = adminUser;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and i go through unchanged, after the captured values.
        AdminActivity.$r8$lambda$DMh_vMpAPN5GkgldEculTWhMG2M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
