/*
 * Builds an address form whose three lower fields are relabelled and reordered according to the
 * selected country. Each of those fields carries a tag object naming the address part it currently
 * holds, and fieldValues keeps the latest text for each tag. On a country change, each field's
 * text is saved under its old tag, the tags and hints are swapped, and the text is reloaded by the
 * new tag. setAddress stages an Address in pendingAddress, and the spinner's selection callback
 * finishes applying it. getAddress reads values back by tag, and validate checks required fields
 * and country-specific postal formats.
 */
package com.cyrarex.Buildium;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrarex.Buildium.data.Address;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.InstantAutoComplete;

import java.util.HashMap;

public class AddressFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Tag objects that mark which address part a field currently holds. Fields are matched by
     * equals on these tags, not by which view they are.
     */
    private static final Object STATE_TAG = "tag_state";
    private static final Object CITY_TAG = "tag_city";
    private static final Object POST_CODE_TAG = "tag_post_code";
    /**
     * Last known text for each tag. It outlives tag swaps, so a value typed into one view can
     * reappear in another after the country changes.
     */
    private final HashMap<Object, String> fieldValues = new HashMap<>();
    private IdSpinnerAdapter<TypeIdText> countryAdapter;
    private Spinner countrySpinner;
    private EditText line1Field;
    private EditText line2Field;
    private EditText line3Field;
    private EditText cityField;
    private InstantAutoComplete stateField;
    private EditText zipField;
    private StateArrayAdapter stateAdapter;
    /**
     * Address staged by setAddress. The next onItemSelected consumes it and sets it back to null,
     * re-applying its lines after the field layout for its country is in place.
     */
    private volatile Address pendingAddress = null;

    /**
     * Sets the keyboard input type from the field's current tag rather than its position, so it
     * must run after the tags are reassigned. A field with none of the three tags keeps its
     * existing type.
     */
    private void applyInputType(EditText editText) {
        Object tag = editText.getTag();
        if (CITY_TAG.equals(tag)) {
            editText.setInputType(8193);
        }
        if (STATE_TAG.equals(tag)) {
            editText.setInputType(4097);
        }
        if (POST_CODE_TAG.equals(tag)) {
            editText.setInputType(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_address, null);
    }

    /**
     * First stores each field's current text under its current tag, then reads the map by logical
     * tag. For example, with the tags swapped for country 111, the text in stateField becomes the
     * city. Lines, city and state are passed to TextHelper with a limit of 100, and the postal
     * code with 50. The country is the spinner's selected item id.
     */
    public Address getAddress() {
        Address address = new Address();
        address.setLine1(TextHelper.ellipsize(this.line1Field, 100));
        address.setLine2(TextHelper.ellipsize(this.line2Field, 100));
        address.setLine3(TextHelper.ellipsize(this.line3Field, 100));
        address.setCountryId(this.countrySpinner.getSelectedItemId());
        this.fieldValues.put(this.cityField.getTag(), this.cityField.getText().toString());
        this.fieldValues.put(this.stateField.getTag(), this.stateField.getText().toString());
        this.fieldValues.put(this.zipField.getTag(), this.zipField.getText().toString());
        address.setState(TextHelper.truncate(this.fieldValues.get(STATE_TAG), 100));
        address.setCity(TextHelper.truncate(this.fieldValues.get(CITY_TAG), 100));
        address.setPostalCode(TextHelper.truncate(this.fieldValues.get(POST_CODE_TAG), 50));
        return address;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long countryId) {
        // Saving under the old tags before updateFieldsForCountry swaps them is what lets each
        // value follow its meaning into whichever view now carries its tag.
        this.fieldValues.put(this.cityField.getTag(), this.cityField.getText().toString());
        this.fieldValues.put(this.stateField.getTag(), this.stateField.getText().toString());
        this.fieldValues.put(this.zipField.getTag(), this.zipField.getText().toString());
        // The state is wiped unless this selection matches a staged address's country. A user who
        // switches countries loses the state text, while setAddress for the same country keeps it.
        if (this.pendingAddress == null || this.pendingAddress.getCountryId() != countryId) {
            this.fieldValues.put(STATE_TAG, "");
        }
        updateFieldsForCountry(countryId);
        // Re-applies the staged lines and reloads the three fields from the map. It then drops the
        // staged address so later selections behave as user changes.
        if (this.pendingAddress != null) {
            this.line1Field.setText(this.pendingAddress.getLine1());
            this.line2Field.setText(this.pendingAddress.getLine2());
            this.line3Field.setText(this.pendingAddress.getLine3());
            this.cityField.setText(this.fieldValues.get(this.cityField.getTag()));
            this.stateField.setText(this.fieldValues.get(this.stateField.getTag()));
            this.zipField.setText(this.fieldValues.get(this.zipField.getTag()));
            this.pendingAddress = null;
        }
        // Keeps the state suggestions open when the list was just replaced while the field has
        // focus.
        if (this.stateField.hasFocus()) {
            this.stateField.showDropDown();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.countrySpinner = (Spinner) view.findViewById(R.id.spinner_address_country);
        this.line1Field = (EditText) view.findViewById(R.id.edit_address_line1);
        this.line2Field = (EditText) view.findViewById(R.id.edit_address_line2);
        this.line3Field = (EditText) view.findViewById(R.id.edit_address_line3);
        this.cityField = (EditText) view.findViewById(R.id.edit_address_state_1);
        this.stateField = (InstantAutoComplete) view.findViewById(R.id.edit_address_state_2);
        this.zipField = (EditText) view.findViewById(R.id.edit_address_state_3);
        this.cityField.setTag(CITY_TAG);
        this.stateField.setTag(STATE_TAG);
        this.zipField.setTag(POST_CODE_TAG);
        this.stateAdapter = new StateArrayAdapter(getActivity());
        this.stateField.setAdapter(this.stateAdapter);
        this.stateField.setThreshold(0);
        this.stateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AddressFragment.this.stateField.showDropDown();
                }
            }
        });
        LookupStore lookupStore = new LookupStore(getActivity());
        // Countries come from the lookup store. The spinner's item id is the country id used
        // everywhere else in this fragment.
        this.countryAdapter = new IdSpinnerAdapter<>(getActivity(), lookupStore.getTypeIdTexts(LookupStore.LookupType.COUNTRIES));
        this.countrySpinner.setAdapter(this.countryAdapter);
        Subscriber subscriber = SignInPrefs.getSubscriber();
        // The listener is attached before the subscriber's country is selected, so that selection
        // can reach onItemSelected and set up the hints, tags and state list.
        this.countrySpinner.setOnItemSelectedListener(this);
        selectCountry(subscriber.getCountryId());
    }

    /**
     * Requires onViewCreated to have run, since it writes straight to the views. Fields are filled
     * using the current tags, then selectCountry lets onItemSelected rearrange them for the
     * address's country and clear pendingAddress.
     */
    public void setAddress(Address address) {
        this.pendingAddress = address;
        this.line1Field.setText(this.pendingAddress.getLine1());
        this.line2Field.setText(this.pendingAddress.getLine2());
        this.line3Field.setText(this.pendingAddress.getLine3());
        this.fieldValues.put(CITY_TAG, address.getCity());
        this.fieldValues.put(STATE_TAG, address.getState());
        this.fieldValues.put(POST_CODE_TAG, address.getPostalCode());
        this.cityField.setText(this.fieldValues.get(this.cityField.getTag()));
        this.stateField.setText(this.fieldValues.get(this.stateField.getTag()));
        this.zipField.setText(this.fieldValues.get(this.zipField.getTag()));
        selectCountry(address.getCountryId());
    }

    private void selectCountry(long countryId) {
        // 244 (United States) is used when no country is set
        if (countryId == 0) {
            countryId = 244;
        }
        // Maps the country id to a spinner position through the adapter's id lookup.
        this.countrySpinner.setSelection(this.countryAdapter.getPositionForId(countryId));
    }

    /**
     * Clears the state suggestions, then picks hints and tags by country id. 244 keeps the default
     * order and loads states_us. 111 and 169 swap the first two fields, so the top one holds the
     * state. 154 puts the postal code first, the city second and the province last. 43 loads
     * states_canada with a province hint. Any other id keeps the default order with a post code
     * hint. Only 244 and 43 get suggestions.
     */
    private void updateFieldsForCountry(long countryId) {
        this.stateAdapter.clear();
        if (countryId == 244) {
            this.cityField.setHint(R.string.hint_edit_city);
            this.stateField.setHint(R.string.hint_edit_state);
            this.zipField.setHint(R.string.hint_edit_zip);
            this.cityField.setTag(CITY_TAG);
            this.stateField.setTag(STATE_TAG);
            this.zipField.setTag(POST_CODE_TAG);
            this.stateAdapter.setStates(R.array.states_us);
        } else if (countryId == 111 || countryId == 169) {
            this.cityField.setHint(R.string.hint_edit_state);
            this.stateField.setHint(R.string.hint_edit_city);
            this.zipField.setHint(R.string.hint_edit_post_code);
            this.cityField.setTag(STATE_TAG);
            this.stateField.setTag(CITY_TAG);
            this.zipField.setTag(POST_CODE_TAG);
        } else if (countryId == 154) {
            this.cityField.setHint(R.string.hint_edit_post_code);
            this.stateField.setHint(R.string.hint_edit_city);
            this.zipField.setHint(R.string.hint_edit_province);
            this.cityField.setTag(POST_CODE_TAG);
            this.stateField.setTag(CITY_TAG);
            this.zipField.setTag(STATE_TAG);
        } else if (countryId == 43) {
            this.cityField.setHint(R.string.hint_edit_city);
            this.stateField.setHint(R.string.hint_edit_province);
            this.zipField.setHint(R.string.hint_edit_post_code);
            this.cityField.setTag(CITY_TAG);
            this.stateField.setTag(STATE_TAG);
            this.zipField.setTag(POST_CODE_TAG);
            this.stateAdapter.setStates(R.array.states_canada);
        } else if (countryId == 15 || countryId == 243 || countryId == 213) {
            this.cityField.setHint(R.string.hint_edit_city);
            this.stateField.setHint(R.string.hint_edit_state);
            this.zipField.setHint(R.string.hint_edit_post_code);
            this.cityField.setTag(CITY_TAG);
            this.stateField.setTag(STATE_TAG);
            this.zipField.setTag(POST_CODE_TAG);
        } else {
            this.cityField.setHint(R.string.hint_edit_city);
            this.stateField.setHint(R.string.hint_edit_state);
            this.zipField.setHint(R.string.hint_edit_post_code);
            this.cityField.setTag(CITY_TAG);
            this.stateField.setTag(STATE_TAG);
            this.zipField.setTag(POST_CODE_TAG);
        }
        // Must follow the tag assignments above. Reading by the new tags is what moves values
        // between views.
        this.cityField.setText(this.fieldValues.get(this.cityField.getTag()));
        this.stateField.setText(this.fieldValues.get(this.stateField.getTag()));
        this.zipField.setText(this.fieldValues.get(this.zipField.getTag()));
        // Reapplied after every tag change, because the input type follows the tag.
        applyInputType(this.cityField);
        applyInputType(this.stateField);
        applyInputType(this.zipField);
    }

    public View validate(View view) {
        String toString;
        int i;
        this.line1Field.setError(null);
        this.line2Field.setError(null);
        this.line3Field.setError(null);
        this.cityField.setError(null);
        this.stateField.setError(null);
        this.zipField.setError(null);
        if (this.line1Field.getText().toString().isEmpty()) {
            this.line1Field.setError(getString(R.string.error_edit_address_empty));
            if (view == null) {
                view = this.line1Field;
            }
        }
        if (this.cityField.getText().toString().isEmpty()) {
            this.cityField.setError(getString(R.string.error_edit_empty));
            if (view == null) {
                view = this.cityField;
            }
        }
        if (this.stateField.getText().toString().isEmpty()) {
            this.stateField.setError(getString(R.string.error_edit_empty));
            if (view == null) {
                view = this.stateField;
            }
        }
        if (this.zipField.getText().toString().isEmpty()) {
            this.zipField.setError(getString(R.string.error_edit_empty));
            if (view == null) {
                view = this.zipField;
            }
        }
        // The 244 zip check runs only if nothing has failed so far, including the view passed in.
        // It needs exactly five characters, each from '0' to '9': "02134" passes, while "0213A"
        // and "2134" fail.
        if (this.countrySpinner.getSelectedItemId() == 244 && view == null) {
            toString = this.zipField.getText().toString();
            if (toString.length() != 5) {
                this.zipField.setError("Invalid zip code");
                if (view == null) {
                    view = this.zipField;
                }
            } else {
                for (i = 0; i < 5; i++) {
                    char charAt = toString.charAt(i);
                    if (charAt > '9' || charAt < '0') {
                        this.zipField.setError("Invalid zip code");
                        if (view == null) {
                            view = this.zipField;
                        }
                    }
                }
            }
        }
        // For country 43 the postal code only needs a length of 6, and the characters are not
        // checked: "abc123" passes, while "12345" fails.
        if (this.countrySpinner.getSelectedItemId() == 43 && view == null && this.zipField.getText().toString().length() != 6) {
            this.zipField.setError("Invalid postal code");
            if (view == null) {
                view = this.zipField;
            }
        }
        return view;
    }

    /**
     * Suggestion list for the state field, rendered with the platform's one-line dropdown layout.
     */
    protected static class StateArrayAdapter extends ArrayAdapter<String> {
        public StateArrayAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        }

        /**
         * Replaces the whole list with the strings of the given array resource.
         */
        public void setStates(int arrayRes) {
            clear();
            addAll(getContext().getResources().getStringArray(arrayRes));
        }
    }
}
