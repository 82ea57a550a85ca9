/*
 * Wires PersonEditorActivity's view fields to the views in its layout and clears them again.
 * bind() first lets the base binder fill inherited fields. Then, for each field, it finds the view
 * by resource id with findRequiredView and casts it to the field's widget type with castView.
 * unbind() reverses this after the base unbind. Every field must exist in the target, be reachable
 * from this package and have the listed widget type, and every id must be present in the inflated
 * layout.
 */
package com.cyrarex.Buildium.people;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumActivity$$ViewBinder;
import com.cyrarex.Buildium.R;

/**
 * T is bounded by PersonEditorActivity so its fields can be assigned directly without reflection.
 */
public class PersonEditorActivity$$ViewBinder<T extends PersonEditorActivity> extends BuildiumActivity$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Base fields are bound first; the assignments below use the same finder and source.
        super.bind(finder, target, source);

        // One temporary is reused for every lookup; only the cast result is kept on the target.
        View view;
        // findRequiredView fails when the id is absent, and the quoted text names the field in
        // that failure message, so it follows the field's name as written, e.g. 'mLabelFirstName'.
        view = finder.findRequiredView(source, R.id.text_label_first_name, "field 'mLabelFirstName'");
        // castView fails with the same description when the found view is not a TextView, so a
        // change of widget type in the layout breaks binding here rather than later.
        target.mLabelFirstName = (TextView) finder.castView(view, R.id.text_label_first_name, "field 'mLabelFirstName'");
        view = finder.findRequiredView(source, R.id.text_label_company_name, "field 'mLabelCompanyName'");
        target.mLabelCompanyName = (TextView) finder.castView(view, R.id.text_label_company_name, "field 'mLabelCompanyName'");
        // CheckBox fields are cast the same way; a view of another type at this id would fail the
        // cast.
        view = finder.findRequiredView(source, R.id.checkbox_is_company, "field 'mChbkCompany'");
        target.mChbkCompany = (CheckBox) finder.castView(view, R.id.checkbox_is_company, "field 'mChbkCompany'");
        view = finder.findRequiredView(source, R.id.edit_first_name, "field 'mEditFirstName'");
        target.mEditFirstName = (EditText) finder.castView(view, R.id.edit_first_name, "field 'mEditFirstName'");
        view = finder.findRequiredView(source, R.id.edit_last_name, "field 'mEditLastName'");
        target.mEditLastName = (EditText) finder.castView(view, R.id.edit_last_name, "field 'mEditLastName'");
        view = finder.findRequiredView(source, R.id.edit_company_name, "field 'mEditCompanyName'");
        target.mEditCompanyName = (EditText) finder.castView(view, R.id.edit_company_name, "field 'mEditCompanyName'");
        view = finder.findRequiredView(source, R.id.edit_phone_work, "field 'mEditPhoneWork'");
        target.mEditPhoneWork = (EditText) finder.castView(view, R.id.edit_phone_work, "field 'mEditPhoneWork'");
        view = finder.findRequiredView(source, R.id.edit_phone_home, "field 'mEditPhoneHome'");
        target.mEditPhoneHome = (EditText) finder.castView(view, R.id.edit_phone_home, "field 'mEditPhoneHome'");
        view = finder.findRequiredView(source, R.id.edit_phone_mobile, "field 'mEditPhoneMobile'");
        target.mEditPhoneMobile = (EditText) finder.castView(view, R.id.edit_phone_mobile, "field 'mEditPhoneMobile'");
        view = finder.findRequiredView(source, R.id.edit_phone_fax, "field 'mEditPhoneFax'");
        target.mEditPhoneFax = (EditText) finder.castView(view, R.id.edit_phone_fax, "field 'mEditPhoneFax'");
        view = finder.findRequiredView(source, R.id.text_label_email, "field 'mLabelEmail'");
        target.mLabelEmail = (TextView) finder.castView(view, R.id.text_label_email, "field 'mLabelEmail'");
        view = finder.findRequiredView(source, R.id.edit_email, "field 'mEditEmail'");
        target.mEditEmail = (EditText) finder.castView(view, R.id.edit_email, "field 'mEditEmail'");
        view = finder.findRequiredView(source, R.id.edit_email_alt, "field 'mEditEmailAlt'");
        target.mEditEmailAlt = (EditText) finder.castView(view, R.id.edit_email_alt, "field 'mEditEmailAlt'");
        view = finder.findRequiredView(source, R.id.checkbox_use_main_address, "field 'mChbkUseMainAddr'");
        target.mChbkUseMainAddr = (CheckBox) finder.castView(view, R.id.checkbox_use_main_address, "field 'mChbkUseMainAddr'");
        view = finder.findRequiredView(source, R.id.edit_website, "field 'mEditWebsite'");
        target.mEditWebsite = (EditText) finder.castView(view, R.id.edit_website, "field 'mEditWebsite'");
        view = finder.findRequiredView(source, R.id.edit_account_number, "field 'mEditAccountNumber'");
        target.mEditAccountNumber = (EditText) finder.castView(view, R.id.edit_account_number, "field 'mEditAccountNumber'");
        view = finder.findRequiredView(source, R.id.edit_emergency_name, "field 'mEditEmergencyName'");
        target.mEditEmergencyName = (EditText) finder.castView(view, R.id.edit_emergency_name, "field 'mEditEmergencyName'");
        view = finder.findRequiredView(source, R.id.edit_emergency_number, "field 'mEditEmergencyPhone'");
        target.mEditEmergencyPhone = (EditText) finder.castView(view, R.id.edit_emergency_number, "field 'mEditEmergencyPhone'");
        view = finder.findRequiredView(source, R.id.checkbox_does_not_occupy, "field 'mChbkDoesntOccupy'");
        target.mChbkDoesntOccupy = (CheckBox) finder.castView(view, R.id.checkbox_does_not_occupy, "field 'mChbkDoesntOccupy'");
        view = finder.findRequiredView(source, R.id.checkbox_board_member, "field 'mChbkBoardMember'");
        target.mChbkBoardMember = (CheckBox) finder.castView(view, R.id.checkbox_board_member, "field 'mChbkBoardMember'");
        // Buttons for birthday, ownership and access are bound as plain views; no click handlers
        // are attached here.
        view = finder.findRequiredView(source, R.id.button_birthday, "field 'mButtonBirthday'");
        target.mButtonBirthday = (Button) finder.castView(view, R.id.button_birthday, "field 'mButtonBirthday'");
        // The field is named mSpinnerCateory and the description repeats that spelling, so both
        // must change together with the activity field.
        view = finder.findRequiredView(source, R.id.spinner_property_vendor_category, "field 'mSpinnerCateory'");
        target.mSpinnerCateory = (Spinner) finder.castView(view, R.id.spinner_property_vendor_category, "field 'mSpinnerCateory'");
        view = finder.findRequiredView(source, R.id.spinner_property_expense_acct, "field 'mSpinnerExpenseAcct'");
        target.mSpinnerExpenseAcct = (Spinner) finder.castView(view, R.id.spinner_property_expense_acct, "field 'mSpinnerExpenseAcct'");
        view = finder.findRequiredView(source, R.id.edit_tax_id, "field 'mEditTaxID'");
        target.mEditTaxID = (EditText) finder.castView(view, R.id.edit_tax_id, "field 'mEditTaxID'");
        view = finder.findRequiredView(source, R.id.checkbox_1099_eligible, "field 'mChbxEligible1099'");
        target.mChbxEligible1099 = (CheckBox) finder.castView(view, R.id.checkbox_1099_eligible, "field 'mChbxEligible1099'");
        view = finder.findRequiredView(source, R.id.button_property_ownership, "field 'mButtonOwnership'");
        target.mButtonOwnership = (Button) finder.castView(view, R.id.button_property_ownership, "field 'mButtonOwnership'");
        view = finder.findRequiredView(source, R.id.spinner_property_staff_role, "field 'mSpinnerRole'");
        target.mSpinnerRole = (Spinner) finder.castView(view, R.id.spinner_property_staff_role, "field 'mSpinnerRole'");
        view = finder.findRequiredView(source, R.id.button_property_access, "field 'mButtonAccess'");
        target.mButtonAccess = (Button) finder.castView(view, R.id.button_property_access, "field 'mButtonAccess'");
        // Last required view; any field added to the activity needs a matching find-and-cast pair
        // here and a null assignment in unbind.
        view = finder.findRequiredView(source, R.id.edit_comments, "field 'mEditComments'");
        target.mEditComments = (EditText) finder.castView(view, R.id.edit_comments, "field 'mEditComments'");
    }

    /**
     * Called when the views are released; after this the fields must not be used.
     */
    @Override
    public void unbind(T target) {
        // Base fields are cleared first, mirroring the order in bind.
        super.unbind(target);

        // Every field set in bind is set to null so the activity no longer holds its views.
        target.mLabelFirstName = null;
        target.mLabelCompanyName = null;
        target.mChbkCompany = null;
        target.mEditFirstName = null;
        target.mEditLastName = null;
        target.mEditCompanyName = null;
        target.mEditPhoneWork = null;
        target.mEditPhoneHome = null;
        target.mEditPhoneMobile = null;
        target.mEditPhoneFax = null;
        target.mLabelEmail = null;
        target.mEditEmail = null;
        target.mEditEmailAlt = null;
        target.mChbkUseMainAddr = null;
        target.mEditWebsite = null;
        target.mEditAccountNumber = null;
        target.mEditEmergencyName = null;
        target.mEditEmergencyPhone = null;
        target.mChbkDoesntOccupy = null;
        target.mChbkBoardMember = null;
        target.mButtonBirthday = null;
        target.mSpinnerCateory = null;
        target.mSpinnerExpenseAcct = null;
        target.mEditTaxID = null;
        target.mChbxEligible1099 = null;
        target.mButtonOwnership = null;
        target.mSpinnerRole = null;
        target.mButtonAccess = null;
        // This list must stay in step with bind; a field left out here would keep its view
        // referenced.
        target.mEditComments = null;
    }
}
