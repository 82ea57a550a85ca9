/*
 * Edits an existing person handed over as JSON in the Intent, and sends the edited fields back
 * through the data sync manager. onCreate parses the person, checks edit permission and fills the
 * form. It also seeds the two property ID lists, which ChoosePropertiesDialog results replace
 * through onPropertiesChosen. It then hides controls according to the person's primary user type
 * and role, and that visibility later decides what validateInput checks and what onSave sends.
 * onSave validates, writes the widgets back into the same Person object and builds a separate
 * key/value map for savePerson. PERSON load events show the progress dialog, and a completion with
 * an id finishes the activity.
 */
package com.cyrarex.Buildium.people;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.AddressFragment;
import com.cyrarex.Buildium.BuildiumActivity;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Address;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.JsonConvertible;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.PersonPropertyRelation;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.ActionBarButtons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing ChoosePropertiesListener routes dialog results to onPropertiesChosen, and
 * implementing ActionBarListener lets the edit action bar call onSave.
 */
public class PersonEditorActivity extends BuildiumActivity implements ChoosePropertiesDialog.ChoosePropertiesListener,
		ActionBarButtons.ActionBarListener {
	/**
	 * Set only in onCreate; if it stays null the activity finishes before any view is filled, so
	 * the later methods can use it without a null check.
	 */
	private Person person = null;
	
	/**
	 * Primary user type, compared against 1, 16, 2 and 4 to pick which controls are hidden. Type 2
	 * also makes the email field required in validateInput.
	 */
	private long personType;
	
	/**
	 * Final so the click listeners and onPropertiesChosen all work on the same list; it is cleared
	 * and refilled rather than reassigned.
	 */
	private final ArrayList<Long> accessPropertyIds = new ArrayList<>();
	
	private final ArrayList<Long> ownedPropertyIds = new ArrayList<>();
	
	/**
	 * False until the person has a birth year after 1900 or a date is picked in the dialog; onSave
	 * sends dateOfBirth only when this is true.
	 */
	private boolean hasBirthday = false;
	
	/**
	 * Always in GMT. It holds either the loaded birth date or the current time, so the date picker
	 * opens on a sensible day when no birthday exists.
	 */
	private Calendar birthdayCalendar;
	
	/**
	 * Both fragments are looked up from the layout in onCreate, and both are read again in
	 * validateInput and onSave.
	 */
	AddressFragment addressFragment;
	AddressFragment altAddressFragment;
	
	@Bind(R.id.edit_first_name)
	EditText mEditFirstName;
	
	@Bind(R.id.text_label_first_name)
	TextView mLabelFirstName;
	
	@Bind(R.id.edit_last_name)
	EditText mEditLastName;
	
	@Bind(R.id.checkbox_is_company)
	CheckBox mChbkCompany;
	
	@Bind(R.id.text_label_company_name)
	TextView mLabelCompanyName;
	
	@Bind(R.id.edit_company_name)
	EditText mEditCompanyName;
	
	@Bind(R.id.edit_phone_work)
	EditText mEditPhoneWork;
	
	@Bind(R.id.edit_phone_home)
	EditText mEditPhoneHome;
	
	@Bind(R.id.edit_phone_mobile)
	EditText mEditPhoneMobile;
	
	@Bind(R.id.edit_phone_fax)
	EditText mEditPhoneFax;
	
	@Bind(R.id.edit_email)
	EditText mEditEmail;
	
	@Bind(R.id.text_label_email)
	TextView mLabelEmail;
	
	@Bind(R.id.edit_email_alt)
	EditText mEditEmailAlt;
	
	@Bind(R.id.button_birthday)
	Button mButtonBirthday;
	
	@Bind(R.id.edit_tax_id)
	EditText mEditTaxID;
	
	@Bind(R.id.checkbox_1099_eligible)
	CheckBox mChbxEligible1099;
	
	@Bind(R.id.edit_comments)
	EditText mEditComments;
	
	@Bind(R.id.edit_emergency_name)
	EditText mEditEmergencyName;
	
	@Bind(R.id.edit_emergency_number)
	EditText mEditEmergencyPhone;
	
	@Bind(R.id.checkbox_use_main_address)
	CheckBox mChbkUseMainAddr;
	
	@Bind(R.id.spinner_property_vendor_category)
	Spinner mSpinnerCateory;
	
	@Bind(R.id.spinner_property_expense_acct)
	Spinner mSpinnerExpenseAcct;
	
	@Bind(R.id.edit_account_number)
	EditText mEditAccountNumber;
	
	@Bind(R.id.edit_website)
	EditText mEditWebsite;
	
	@Bind(R.id.checkbox_board_member)
	CheckBox mChbkBoardMember;
	
	@Bind(R.id.checkbox_does_not_occupy)
	CheckBox mChbkDoesntOccupy;
	
	@Bind(R.id.spinner_property_staff_role)
	Spinner mSpinnerRole;
	
	@Bind(R.id.button_property_ownership)
	Button mButtonOwnership;
	
	@Bind(R.id.button_property_access)
	Button mButtonAccess;
	
	/**
	 * Passes the person as a JSON string under "extra_person", the same key onCreate reads; JSON
	 * that Person.parse cannot read makes the editor toast an error and close.
	 */
	public static void start(Context context, JsonConvertible person) {
		Intent intent = new Intent(context, PersonEditorActivity.class);
		intent.putExtra("extra_person", person.toJson().toString());
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarButtons.setupEditActionBar(this);
		setContentView(R.layout.activity_person_edit);
		// Binding has to follow setContentView, or the @Bind fields would find no views.
		ButterKnife.bind(this);
		
		final LookupStore lookupStore = new LookupStore(this);
		
		// Any failure here, including a missing extra or malformed JSON, is swallowed and leaves
		// person null, which the next check handles.
		try {
			person = Person.parse(new JSONObject(getIntent().getStringExtra("extra_person")));
		} catch (Exception e) {
			// Ignore
		}
		
		if (person == null) {
			Toast.makeText(getApplicationContext(), "Error loading person", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		final PermissionLevels level = SignInPrefs.getPermissionMap();
		
		final boolean isAssociationOwner = person.isAssociationOwner();
		
		personType = person.getPrimaryUserType();
		
		// The permission check runs before any listener or view setup; on failure the early return
		// keeps the rest of onCreate from running on a person that cannot be edited.
		if (PersonRoles.hasEditPermission(level, person)) {
			((TextView) findViewById(android.R.id.title)).setText(PersonRoles.getEditTitle(person));
		} else {
			Toast.makeText(getApplicationContext(), "You don't have permission to edit this person", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// A person without an owned-relations collection throws here, and the list is left empty
		// instead of failing the screen.
		try {
			final List<PersonPropertyRelation> relations = person.getPropertyIdsOwned().getItems();
			this.ownedPropertyIds.addAll(PersonPropertyRelation.toPropertyIds(relations));
		} catch (NullPointerException e) {
			// ignore
		}
		
		try {
			final List<PersonPropertyRelation> relations = person.getPropertyIdsAuthorized().getItems();
			this.accessPropertyIds.addAll(PersonPropertyRelation.toPropertyIds(relations));
		} catch (NullPointerException e) {
			// ignore
		}
		
		// Moves the "required" marker between company name and first name, matching validateInput,
		// which requires the company name when checked and the first name otherwise.
		// CompoundButton fires this only on a state change, so during populate it runs only for a
		// company.
		mChbkCompany.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mLabelCompanyName.setText(R.string.text_edit_person_company_name_required);
					mLabelFirstName.setText(R.string.text_edit_person_first_name);
					mEditCompanyName.requestFocus();
				} else {
					mLabelCompanyName.setText(R.string.text_edit_person_company_name);
					mLabelFirstName.setText(R.string.text_edit_person_first_name_required);
					mEditFirstName.requestFocus();
				}
			}
		});
		
		// The watchers are attached before the populate step, so numbers loaded with setText are
		// formatted as well as typed ones.
		mEditPhoneWork.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mEditPhoneHome.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mEditPhoneMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mEditPhoneFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		addressFragment = (AddressFragment) (getFragmentManager().findFragmentById(R.id.fragment_address));
		altAddressFragment = (AddressFragment) getFragmentManager().findFragmentById(R.id.fragment_address_alt);
		
		// IdSpinnerAdapter maps stored ids to list positions through getPositionForId, which the
		// populate step uses to preselect each spinner.
		final IdSpinnerAdapter categoryAdapter = new IdSpinnerAdapter<>(this, lookupStore.getTypeIdTexts(LookupStore.LookupType.VENDOR_CATS));
		mSpinnerCateory.setAdapter(categoryAdapter);
		
		final IdSpinnerAdapter expenseAcctAdapter = new IdSpinnerAdapter<>(this, lookupStore.getLookups(LookupStore.LookupType.EXPENSE_ACCOUNTS));
		mSpinnerExpenseAcct.setAdapter(expenseAcctAdapter);
		
		// The count is passed twice: once to choose the plural form and once as the format
		// argument. For example, 3 owned properties picks the plural form and shows 3.
		mButtonOwnership.setText(getResources().getQuantityString(R.plurals.text_property_ownership, this.ownedPropertyIds.size(), this
				.ownedPropertyIds.size()));
		// The dialog takes a primitive long[], so the boxed list is copied. Dialog type 0 comes
		// back in onPropertiesChosen to mean ownership.
		mButtonOwnership.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocus();
				final long[] ids = new long[ownedPropertyIds.size()];
				for (int i = 0; i < ownedPropertyIds.size(); i++) {
					ids[i] = ownedPropertyIds.get(i);
				}
				ChoosePropertiesDialog.newInstance(0, ids, true).show(getFragmentManager(), "props");
			}
		});
		
		final IdSpinnerAdapter roleAdapter = new IdSpinnerAdapter<>(this, lookupStore.getTypeIdTexts(LookupStore.LookupType.USER_ROLES));
		mSpinnerRole.setAdapter(roleAdapter);
		
		mButtonAccess.setText(getResources().getQuantityString(R.plurals.text_property_access, this.accessPropertyIds.size(), this
				.accessPropertyIds.size()));
		// Same as ownership but with dialog type 1, which onPropertiesChosen routes to the access
		// list.
		mButtonAccess.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocus();
				final long[] ids = new long[accessPropertyIds.size()];
				for (int i = 0; i < accessPropertyIds.size(); i++) {
					ids[i] = accessPropertyIds.get(i);
				}
				ChoosePropertiesDialog.newInstance(1, ids).show(getFragmentManager(), "props");
			}
		});
		
		// Populate
		mChbkCompany.setChecked(person.isCompany());
		mEditFirstName.setText(person.getFirstName());
		mEditLastName.setText(person.getLastName());
		mEditCompanyName.setText(person.getCompanyName());
		mEditPhoneWork.setText(person.getWorkPhone());
		mEditPhoneHome.setText(person.getHomePhone());
		mEditPhoneMobile.setText(person.getMobilePhone());
		mEditPhoneFax.setText(person.getFax());
		mEditEmail.setText(person.getEmail());
		mEditEmailAlt.setText(person.getAlternateEmailAddress());
		addressFragment.setAddress(person.getAddress());
		altAddressFragment.setAddress(person.getAlternateAddress());
		mChbkUseMainAddr.setChecked(person.isMainAddressPreferred());
		mEditWebsite.setText(person.getVendorUrl());
		mEditAccountNumber.setText(person.getVendorAccountNumber());
		mEditEmergencyName.setText(person.getEmergencyContactName());
		mEditEmergencyPhone.setText(person.getEmergencyPhone());
		// The checkbox is the inverse of the stored flag: checked means not occupied, and onSave
		// inverts it back.
		mChbkDoesntOccupy.setChecked(!person.isHomeOwnerOccupied());
		mChbkBoardMember.setChecked(person.isBoardMember());
		
		final BDate birthday = person.getDateOfBirth();
		
		birthdayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Date.getYear() counts from 1900, so any birth date in 1900 or earlier (getYear() <= 0)
		// is shown as no birthday, leaving the hint in place and hasBirthday false.
		if ((birthday == null) || (new Date(person.getDateOfBirth().getTimeMillis()).getYear() <= 0)) {
			mButtonBirthday.setText(null);
			mButtonBirthday.setHint("Select Birthday...");
			hasBirthday = false;
		} else {
			// Shifts the stored instant by the session's time-zone offset before reading fields in
			// GMT. For example, an offset of 300 subtracts 300 × 60000 = 18,000,000 ms, which is
			// five hours.
			UserSession session = SignInPrefs.getLogin();
			birthdayCalendar.setTimeInMillis(person.getDateOfBirth().getTimeMillis()- 
						(session.getTimeZoneOffsetInMinutes() * 60000));
			mButtonBirthday.setText(BuildiumApplication.getDateFormat(3).format(
					birthdayCalendar.getTime()));
			hasBirthday = true;
		}
		
		mButtonBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens on birthdayCalendar's fields. set(year, month, day) keeps the
				// calendar's time of day, and the picker's zero-based month matches
				// Calendar.MONTH.
				final DatePickerDialog dialog = new DatePickerDialog(PersonEditorActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						birthdayCalendar.set(year,monthOfYear,dayOfMonth);
						mButtonBirthday.setText(BuildiumApplication.getDateFormat(3).format(
							birthdayCalendar.getTime()));
							hasBirthday = true;
					}
				},birthdayCalendar.get(Calendar.YEAR),birthdayCalendar.get(Calendar.MONTH),birthdayCalendar.get(Calendar.DAY_OF_MONTH));
				
				dialog.show();
			}
		});
		
		// The expense account id is stored as a string. A null or non-numeric value makes
		// Long.valueOf throw, leaving -1 as the lookup id.
		mSpinnerCateory.setSelection(categoryAdapter.getPositionForId(person.getVendorCategory().getId()));
		long expenseAcctId = -1L;
		try {
			expenseAcctId = Long.valueOf(person.getVendorExpenseAccountId());
		} catch (Exception e) {
			// ignore, fall through
		}
		mSpinnerExpenseAcct.setSelection(expenseAcctAdapter.getPositionForId(expenseAcctId));
		
		mEditTaxID.setText(person.getTaxId());
		mChbxEligible1099.setChecked(person.isEligibleFor1099Misc());
		mSpinnerRole.setSelection(roleAdapter.getPositionForId(person.getRole().getId()));
		mEditComments.setText(person.getComments());
		
		// Non-editable and non-applicable fields, by primary user type
		if (personType == 1L) {
			// Type 1 loses the company, website, vendor, tax, ownership, role and access controls.
			// The occupancy and board-member boxes stay only for association owners. Hidden
			// spinners and buttons are later left out of the save map.
			mChbkCompany.setVisibility(View.GONE);
			findViewById(R.id.text_label_company_name).setVisibility(View.GONE);
			mEditCompanyName.setVisibility(View.GONE);
			findViewById(R.id.text_label_website).setVisibility(View.GONE);
			mEditWebsite.setVisibility(View.GONE);
			mChbkDoesntOccupy.setVisibility(isAssociationOwner ? View.VISIBLE : View.GONE);
			mChbkBoardMember.setVisibility(isAssociationOwner ? View.VISIBLE : View.GONE);
			findViewById(R.id.text_label_vendor_category).setVisibility(View.GONE);
			mSpinnerCateory.setVisibility(View.GONE);
			findViewById(R.id.text_label_vendor_expense_acct).setVisibility(View.GONE);
			mSpinnerExpenseAcct.setVisibility(View.GONE);
			findViewById(R.id.text_label_account_number).setVisibility(View.GONE);
			mEditAccountNumber.setVisibility(View.GONE);
			findViewById(R.id.text_label_taxpayer_id).setVisibility(View.GONE);
			mEditTaxID.setVisibility(View.GONE);
			mChbxEligible1099.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_ownership).setVisibility(View.GONE);
			mButtonOwnership.setVisibility(View.GONE);
			findViewById(R.id.text_label_staff_role).setVisibility(View.GONE);
			mSpinnerRole.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_access).setVisibility(View.GONE);
			mButtonAccess.setVisibility(View.GONE);
		}else if(personType == 16L){
			// Non-editable and non-applicable fields
			findViewById(R.id.text_label_address_alt).setVisibility(View.GONE);
			// A fragment is hidden through a transaction rather than setVisibility, because it is
			// not a single view; validateInput checks isHidden() on the main address fragment.
			getFragmentManager().beginTransaction().hide(altAddressFragment).commit();
			mChbkUseMainAddr.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_contact).setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_name).setVisibility(View.GONE);
			mEditEmergencyName.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_number).setVisibility(View.GONE);
			mEditEmergencyPhone.setVisibility(View.GONE);
			mChbkDoesntOccupy.setVisibility(View.GONE);
			mChbkBoardMember.setVisibility(View.GONE);
			findViewById(R.id.text_label_birthday).setVisibility(View.GONE);
			mButtonBirthday.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_ownership).setVisibility(View.GONE);
			mButtonOwnership.setVisibility(View.GONE);
			findViewById(R.id.text_label_staff_role).setVisibility(View.GONE);
			mSpinnerRole.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_access).setVisibility(View.GONE);
			mButtonAccess.setVisibility(View.GONE);
		}else if(personType == 2L){
			// Only this type relabels the email as required, in step with the personType == 2
			// check in validateInput.
			mLabelEmail.setText(R.string.text_edit_person_email_username_required);
			findViewById(R.id.text_label_email_alt).setVisibility(View.GONE);
			mEditEmailAlt.setVisibility(View.GONE);
			findViewById(R.id.text_label_address).setVisibility(View.GONE);
			// With the main address hidden, validateInput skips address validation for this type.
			getFragmentManager().beginTransaction().hide(addressFragment).commit();
			// Non-editable and non-applicable fields
			findViewById(R.id.text_label_address_alt).setVisibility(View.GONE);
			getFragmentManager().beginTransaction().hide(altAddressFragment).commit();
			mChbkUseMainAddr.setVisibility(View.GONE);
			findViewById(R.id.text_label_website).setVisibility(View.GONE);
			mEditWebsite.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_contact).setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_name).setVisibility(View.GONE);
			mEditEmergencyName.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_number).setVisibility(View.GONE);
			mEditEmergencyPhone.setVisibility(View.GONE);
			mChbkDoesntOccupy.setVisibility(View.GONE);
			mChbkBoardMember.setVisibility(View.GONE);
			findViewById(R.id.text_label_birthday).setVisibility(View.GONE);
			mButtonBirthday.setVisibility(View.GONE);
			findViewById(R.id.text_label_vendor_category).setVisibility(View.GONE);
			mSpinnerCateory.setVisibility(View.GONE);
			findViewById(R.id.text_label_vendor_expense_acct).setVisibility(View.GONE);
			mSpinnerExpenseAcct.setVisibility(View.GONE);
			findViewById(R.id.text_label_account_number).setVisibility(View.GONE);
			mEditAccountNumber.setVisibility(View.GONE);
			findViewById(R.id.text_label_taxpayer_id).setVisibility(View.GONE);
			mEditTaxID.setVisibility(View.GONE);
			mChbxEligible1099.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_ownership).setVisibility(View.GONE);
			mButtonOwnership.setVisibility(View.GONE);
			
			findViewById(R.id.text_label_details).setVisibility(View.GONE);
			findViewById(R.id.text_label_comments).setVisibility(View.GONE);
			mEditComments.setVisibility(View.GONE);
			
			findViewById(R.id.text_label_staff_role).setVisibility(View.GONE);
			mSpinnerRole.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_access).setVisibility(View.GONE);
			mButtonAccess.setVisibility(View.GONE);
		}else if(personType == 4L){
			// Type 4 keeps birthday, tax fields and property ownership, but hides the vendor
			// controls, staff role and property access.
			findViewById(R.id.text_label_address_alt).setVisibility(View.GONE);
			getFragmentManager().beginTransaction().hide(altAddressFragment).commit();
			mChbkUseMainAddr.setVisibility(View.GONE);
			findViewById(R.id.text_label_website).setVisibility(View.GONE);
			mEditWebsite.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_contact).setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_name).setVisibility(View.GONE);
			mEditEmergencyName.setVisibility(View.GONE);
			findViewById(R.id.text_label_emergency_number).setVisibility(View.GONE);
			mEditEmergencyPhone.setVisibility(View.GONE);
			mChbkDoesntOccupy.setVisibility(View.GONE);
			mChbkBoardMember.setVisibility(View.GONE);
			findViewById(R.id.text_label_vendor_category).setVisibility(View.GONE);
			mSpinnerCateory.setVisibility(View.GONE);
			findViewById(R.id.text_label_vendor_expense_acct).setVisibility(View.GONE);
			mSpinnerExpenseAcct.setVisibility(View.GONE);
			findViewById(R.id.text_label_account_number).setVisibility(View.GONE);
			mEditAccountNumber.setVisibility(View.GONE);
			findViewById(R.id.text_label_staff_role).setVisibility(View.GONE);
			mSpinnerRole.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_access).setVisibility(View.GONE);
			mButtonAccess.setVisibility(View.GONE);
		}
		// This runs after the type branches, so role 1 hides ownership and access whatever the
		// type. As a result, onSave leaves both lists out of the map and validateInput skips the
		// zero-properties check.
		final boolean isAssociationStaff = person.getRole().getId() == 1;
		
		// Property ownership and access do not apply to role 1
		if (isAssociationStaff) {
			findViewById(R.id.text_label_property_ownership).setVisibility(View.GONE);
			mButtonOwnership.setVisibility(View.GONE);
			findViewById(R.id.text_label_property_access).setVisibility(View.GONE);
			mButtonAccess.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar home button behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPropertiesChosen(int dialogType, long[] ids) {
		if (dialogType == 1) {
			accessPropertyIds.clear();
			for (long id : ids) {
				accessPropertyIds.add(id);
			}
		} else if (dialogType == 0) {
			ownedPropertyIds.clear();
			for (long id : ids) {
				ownedPropertyIds.add(id);
			}
		}
		
		mButtonAccess.setText(getResources().getQuantityString(R.plurals.text_property_access, accessPropertyIds.size(), this.accessPropertyIds
				.size()));
		
		mButtonOwnership.setText(getResources().getQuantityString(R.plurals.text_property_ownership, ownedPropertyIds.size(), this.ownedPropertyIds
				.size()));
	}
	
	@Override
	public void onSave() {
		// Nothing is written back to the person unless every visible check passes.
		if (!validateInput()) {
			return;
		}
		BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UpdatePerson, "");
		// Put changed fields back from UI
		final Person updatePerson = this.person;
		updatePerson.setCompany(mChbkCompany.isChecked());
		updatePerson.setFirstName(mEditFirstName.getText().toString());
		updatePerson.setLastName(mEditLastName.getText().toString());
		updatePerson.setCompanyName(mEditCompanyName.getText().toString());
		updatePerson.setHomePhone(mEditPhoneHome.getText().toString());
		updatePerson.setWorkPhone(mEditPhoneWork.getText().toString());
		updatePerson.setMobilePhone(mEditPhoneMobile.getText().toString());
		updatePerson.setFax(mEditPhoneFax.getText().toString());
		updatePerson.setEmailAddress(mEditEmail.getText().toString());
		updatePerson.setAlternateEmailAddress(mEditEmailAlt.getText().toString());
		final Address address = addressFragment.getAddress();
		// An invalid address is not written back, so the person keeps its previous address instead
		// of a partly filled one.
		if (address.isValid()) {
			updatePerson.setAddress(address);
		}
		final Address altAddress = altAddressFragment.getAddress();
		if (altAddress.isValid()) {
			updatePerson.setAlternateAddress(altAddress);
		}
		updatePerson.setMainAddressPreferred(mChbkUseMainAddr.isChecked());
		updatePerson.setVendorUrl(mEditWebsite.getText().toString());
		updatePerson.setEmergencyContactName(mEditEmergencyName.getText().toString());
		updatePerson.setEmergencyPhone(mEditEmergencyPhone.getText().toString());
		updatePerson.setHomeOwnerOccupied(!mChbkDoesntOccupy.isChecked());
		updatePerson.setBoardMember(mChbkBoardMember.isChecked());
		
		// The person's existing TypeIdText is changed in place with the spinner's selected id and
		// then set back; the same is done for the role below.
		final TypeIdText vendorCategory = updatePerson.getVendorCategory();
		vendorCategory.setId(mSpinnerCateory.getSelectedItemId());
		updatePerson.setVendorCategory(vendorCategory);
		
		// getSelectedItemId returns a long, and it is stored as a string to match how it was read
		// in onCreate.
		updatePerson.setVendorExpenseAccountId(String.valueOf(mSpinnerExpenseAcct.getSelectedItemId()));
		updatePerson.setTaxId(mEditTaxID.getText().toString());
		updatePerson.setEligibleFor1099Misc(mChbxEligible1099.isChecked());
		
		final TypeIdText role = updatePerson.getRole();
		role.setId(mSpinnerRole.getSelectedItemId());
		updatePerson.setRole(role);
		
		updatePerson.setComments(mEditComments.getText().toString());
		
		// Start saving
		final HashMap<String, Object> props = new HashMap<>(20);
		props.put("personId", updatePerson.getId());
		props.put("firstName", mEditFirstName.getText().toString());
		props.put("lastName", mEditLastName.getText().toString());
		props.put("isCompany", mChbkCompany.isChecked());
		props.put("companyName", mEditCompanyName.getText().toString());
		props.put("homePhone", mEditPhoneHome.getText().toString());
		props.put("workPhone", mEditPhoneWork.getText().toString());
		props.put("mobilePhone", mEditPhoneMobile.getText().toString());
		props.put("fax", mEditPhoneFax.getText().toString());
		props.put("emailAddress", mEditEmail.getText().toString());
		props.put("alternateEmailAddress", mEditEmailAlt.getText().toString());
		final Address updateAddress = addressFragment.getAddress();
		// Address keys are sent only for a valid address, so an invalid one omits all seven keys
		// instead of sending partial values.
		if (updateAddress.isValid()) {
			props.put("addressLine1", updateAddress.getLine1());
			props.put("addressLine2", updateAddress.getLine2());
			props.put("addressLine3", updateAddress.getLine3());
			props.put("city", updateAddress.getCity());
			props.put("state", updateAddress.getState());
			props.put("postalCode", updateAddress.getPostalCode());
			props.put("countryId", updateAddress.getCountryId());
		}
		final Address updateAltAddress = altAddressFragment.getAddress();
		if (updateAltAddress.isValid()) {
			props.put("alternateAddressLine1", updateAltAddress.getLine1());
			props.put("alternateAddressLine2", updateAltAddress.getLine2());
			props.put("alternateAddressLine3", updateAltAddress.getLine3());
			props.put("alternateCity", updateAltAddress.getCity());
			props.put("alternateState", updateAltAddress.getState());
			props.put("alternatePostalCode", updateAltAddress.getPostalCode());
			props.put("alternateCountryId", updateAltAddress.getCountryId());
		}
		props.put("taxId", mEditTaxID.getText().toString());
		props.put("eligibleFor1099Misc", mChbxEligible1099.isChecked());
		// The birth date is sent only when the button is visible and a date exists. The format
		// pads the fields and adds 1 to the zero-based month, so year 1985, MONTH 6 and day 4
		// becomes "1985-07-04"; Locale.US keeps the digits ASCII.
		if(mButtonBirthday.getVisibility()==View.VISIBLE&&hasBirthday){
			// The copy uses the same GMT zone, so its fields match what the button displays.
			Calendar dobCal = Calendar.getInstance(birthdayCalendar.getTimeZone());
			dobCal.setTime(birthdayCalendar.getTime());
			props.put("dateOfBirth", String.format(Locale.US, "%04d-%02d-%02d", dobCal.get(Calendar.YEAR), dobCal.get(Calendar.MONTH) + 1, dobCal.get(Calendar.DAY_OF_MONTH)));
		}
		props.put("comments", mEditComments.getText().toString());
		props.put("emergencyContactName", mEditEmergencyName.getText().toString());
		props.put("emergencyContactPhone", mEditEmergencyPhone.getText().toString());
		props.put("isMainAddressPreferred", mChbkUseMainAddr.isChecked());
		// Hidden spinners are left out entirely, so the save map carries no category, expense
		// account or role for types that do not show them.
		if (mSpinnerCateory.getVisibility() == View.VISIBLE) {
			props.put("vendorCategoryId", mSpinnerCateory.getSelectedItemId());
		}
		props.put("vendorAccountNumber", mEditAccountNumber.getText().toString());
		if (mSpinnerExpenseAcct.getVisibility() == View.VISIBLE) {
			props.put("vendorExpenseAccountId", mSpinnerExpenseAcct.getSelectedItemId());
		}
		props.put("vendorUrl", mEditWebsite.getText().toString());
		props.put("isBoardMember", mChbkBoardMember.isChecked());
		props.put("isHomeOwnerOccupied", !mChbkDoesntOccupy.isChecked());
		if (mSpinnerRole.getVisibility() == View.VISIBLE) {
			props.put("roleId", mSpinnerRole.getSelectedItemId());
		}
		if (mButtonOwnership.getVisibility() == View.VISIBLE) {
			// An empty owned list is put as null, while an empty access list below is sent as an
			// empty JSON array.
			props.put("propertyIdsOwned", (ownedPropertyIds.size() > 0) ? new JSONArray(ownedPropertyIds) : null);
		}
		if (mButtonAccess.getVisibility() == View.VISIBLE) {
			props.put("propertyIdsAuthorized", new JSONArray(accessPropertyIds));
		}
		// The save result comes back through the handleStart, handleComplete and handleError
		// events below.
		BuildiumApplication.getDataSyncManager().savePerson(props);
	}
	
	/**
	 * Returns true only when no field failed. Errors from an earlier attempt are cleared first,
	 * and the first failing field in check order becomes focusView and receives focus.
	 */
	private boolean validateInput() {
		View focusView = null;
		mEditFirstName.setError(null);
		mEditEmail.setError(null);
		mEditEmailAlt.setError(null);
		mButtonOwnership.setError(null);
		
		if (mChbkCompany.isChecked()) {
			if (mEditCompanyName.getText().toString().isEmpty()) {
				mEditCompanyName.setError(getString(R.string.error_edit_person_company_empty));
				if (focusView == null) {
					focusView = mEditCompanyName;
				}
			}
		} else {
			if (mEditFirstName.getText().toString().isEmpty()) {
				mEditFirstName.setError(getString(R.string.error_edit_person_name_empty));
				if (focusView == null) {
					focusView = mEditFirstName;
				}
			}
		}
		
		// An empty email is an error only for type 2; for other types an empty email passes, and
		// only its format is checked below.
		if (personType == 2L && mEditEmail.getText().toString().isEmpty()) {
			mEditEmail.setError(getString(R.string.error_edit_person_email));
			if (focusView == null) {
				focusView = mEditEmail;
			}
		}

		// The format checks run only for visible fields with text in them, so hidden or empty
		// email fields never fail here.
		if (mEditEmail.getVisibility() == View.VISIBLE) {
			final String email = mEditEmail.getText().toString();
			if (!email.isEmpty() && !TextHelper.isValidEmail((CharSequence) email)) {
				mEditEmail.setError(getString(R.string.error_edit_person_email));
				if (focusView == null) {
					focusView = mEditEmail;
				}
			}
		}
		if (mEditEmailAlt.getVisibility() == View.VISIBLE) {
			final String emailAlt = mEditEmailAlt.getText().toString();
			if (!emailAlt.isEmpty() && !TextHelper.isValidEmail((CharSequence) emailAlt)) {
				mEditEmailAlt.setError(getString(R.string.error_edit_person_email));
				if (focusView == null) {
					focusView = mEditEmailAlt;
				}
			}
		}
		// The address is checked only when the fragment is shown, the type is not 16 and the
		// person is a company. The fragment gets the current focus candidate and returns the one
		// to keep.
		if (!addressFragment.isHidden()&&personType != 16L && mChbkCompany.isChecked()){
			focusView = addressFragment.validate(focusView);
		}
		// A visible ownership button with no properties chosen fails the save; when role or type
		// hides the button, an empty list is allowed.
		if (mButtonOwnership.getVisibility() == View.VISIBLE && ownedPropertyIds.size() == 0) {
			mButtonOwnership.setError(getString(R.string.error_edit_person_zero_properties));
			if (focusView == null) {
				focusView = mButtonOwnership;
			}
		}
		
		// A Spinner is also opened with performClick so its choices appear right away.
		if (focusView != null) {
			focusView.requestFocusFromTouch();
			if (focusView instanceof Spinner) {
				((Spinner) focusView).performClick();
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("PersonEditorActivity", "onStart()");
		BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PersonEditScreen);
	}
	
	@Override
	protected void onStop() {
		Log.d("PersonEditorActivity", "onStop()");
		super.onStop();
	}
	
	/**
	 * Created when a PERSON save starts and dismissed by the completion or error handlers.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void handleStart(LoadStartedEvent start) {
		if (start.getType() == LoadType.PERSON) {
			// Indeterminate and not cancelable (the last two arguments), so the user cannot leave
			// the screen while the save runs.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_saving_person), true, false);
		}
	}
	
	@Override
	public void handleComplete(LoadCompleteEvent loadCompleteEvent) {
		// Only PERSON events with an id end the editor. Events of other load types are ignored, so
		// unrelated loads cannot close this screen.
		if ((loadCompleteEvent.getType() == LoadType.PERSON) && (loadCompleteEvent.getId() != null)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finish();
		}
	}
	
	@Override
	public void handleError(LoadErrorEvent error) {
		// On error only the dialog is dismissed; the activity stays open with the form intact so
		// the save can be tried again.
		if ((error.getType() == LoadType.PERSON) && (error.getId() != null)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
