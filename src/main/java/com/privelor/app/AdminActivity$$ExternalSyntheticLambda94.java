/*
 * View.OnClickListener that holds an AdminActivity, two EditTexts, two Spinners and a TextView,
 * all fixed when it is constructed. On each click, it forwards them together with the clicked view
 * to the static AdminActivity.$r8$lambda$JAx5CnIR0NcLka9Yvh73SJU1AfE.
 */
package com.privelor.app;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public final class AdminActivity$$ExternalSyntheticLambda94 implements View.OnClickListener {
    public final AdminActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final Spinner f$3;
    public final Spinner f$4;
    public final TextView f$5;

    public AdminActivity$$ExternalSyntheticLambda94(AdminActivity adminActivity, EditText editText, EditText editText2, Spinner spinner, Spinner spinner2, TextView textView) {
        this.f$0 = adminActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = spinner;
        this.f$4 = spinner2;
        this.f$5 = textView;
    }

    @Override
    public final void onClick(View view) {
        // The arguments keep the constructor's order, with the clicked view last.
        AdminActivity.$r8$lambda$JAx5CnIR0NcLka9Yvh73SJU1AfE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
