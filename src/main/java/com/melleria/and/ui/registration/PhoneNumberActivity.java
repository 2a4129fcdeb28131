/*
 * Collects a phone number for sign-up. A country spinner is filled off the main thread with every
 * region the phone number library supports, and the chosen region is used to format and validate
 * the number as it is typed. Both a country change and a text edit rebuild the formatted text and
 * enable or disable Next by validity, so both depend on mFormatter and mSelectedCountry coming
 * from the spinner. On Next, the number is turned into international form, stored in mPhoneNumber
 * and sent to the sign-up service. The response is kept in mSignupResponse and handed, with the
 * number, to PhoneCodeActivity before this screen finishes.
 */
package com.melleria.and.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.melleria.and.R;
import com.melleria.and.common.BaseAppCompatActivity;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.SignupResponse;
import com.melleria.and.ui.registration.adapter.CountryAdapter;
import com.melleria.and.ui.registration.models.Countries;
import com.melleria.and.ui.registration.models.Country;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PhoneNumberActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final int RECEIVE_SMS_PERMISSION_REQUEST = 222;

    private static final String PHONE_NUMBER_EXTRA = "phone_number_extra";

    private EditText mPhoneText;
    private Spinner mSpinnerCountry;
    private CountryAdapter mAdapter;
    /**
     * Set by the spinner listener. Until the country list arrives and a selection fires it stays
     * null, and every number counts as invalid.
     */
    private Country mSelectedCountry;
    private PhoneNumberUtil mNumberUtils;
    /**
     * Rebuilt for each selected country. While it is null, the text watcher skips formatting and
     * validation.
     */
    private AsYouTypeFormatter mFormatter;
    private View mNextButton;
    private ProgressBar mProgressBar;
    /**
     * International form of the number, set in onNextClicked just before sendPhoneNumber reads it.
     */
    private String mPhoneNumber;
    private SignupResponse mSignupResponse;
    /**
     * Kept so onDestroy can pass it to releaseSubscription.
     */
    private Subscription mSubscription;
    private Subscription mCountrySubscription;

    public static void start(Context context, String phoneNumber) {
        Intent intent = new Intent(context, PhoneNumberActivity.class);
        // An empty or null number adds no extra, so the field starts blank.
        if(!(TextUtils.isEmpty(phoneNumber))){
            intent.putExtra(PHONE_NUMBER_EXTRA, phoneNumber);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        mPhoneText = findViewById(R.id.phone_number);
        mSpinnerCountry = findViewById(R.id.country);

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        mProgressBar = findViewById(R.id.progress_bar);
        // Hidden by transparency rather than visibility, so setLoading can fade it in and out.
        mProgressBar.setAlpha(0);

        mNumberUtils = PhoneNumberUtil.getInstance();

        // The spinner is set up first so mAdapter exists before the country load fills it. The
        // prefill in setUpPhoneEditText runs before any country is selected, so it shows
        // unformatted until the first selection reformats it.
        setUpSpinner();
        setUpPhoneEditText();

        getCountries();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result for this request code, granted or denied, goes on to the sign-up call with
        // the number already stored in mPhoneNumber.
        if (requestCode == RECEIVE_SMS_PERMISSION_REQUEST) {
            sendPhoneNumber();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setUpSpinner() {
        mAdapter = new CountryAdapter(this);
        mSpinnerCountry.setAdapter(mAdapter);

        mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new formatter is made per country, and the current text is reformatted and
                // revalidated against the new region, so switching country alone can enable or
                // disable Next.
                mSelectedCountry = mAdapter.getItem(i);
                if(mSelectedCountry!=null){
                    mFormatter = mNumberUtils.getAsYouTypeFormatter(mSelectedCountry.getCountryCode());
                    if(mFormatter!=null){
                        formatPhoneNumber();
                        mNextButton.setEnabled(isValidPhoneNumber(mPhoneText.getText().toString()));
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private Countries buildCountriesList() {
        ArrayList<Country> countryList = new ArrayList<>();
        // One entry per supported region: its region code, its name in the device language taken
        // from a country-only Locale, and its calling code.
        for (String regionCode : mNumberUtils.getSupportedRegions()) {
            Locale locale = new Locale("", regionCode);
            Country country = new Country(regionCode,
                    locale.getDisplayCountry(), mNumberUtils.getCountryCodeForRegion(regionCode));
            countryList.add(country);
        }
        // PRIMARY strength ignores case and accents, so accented names sort beside their plain
        // letters.
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(countryList, (country, t1) -> collator.compare(country.getCountryName(), t1.getCountryName()));

        // Uses the device locale's country as the default. For a locale of de_DE, the index of
        // region DE after sorting is chosen; a locale with no country gives an empty string that
        // matches nothing, leaving index 0.
        String currentIso = Locale.getDefault().getCountry();
        int selection = 0;
        for (int i = 0; i < countryList.size(); i++) {
            if(currentIso.equalsIgnoreCase(countryList.get(i).getCountryCode())) {
                selection = i;
                break;
            }
        }

        return new Countries(countryList,selection);
    }

    private void getCountries() {
        // The list covers every supported region, so it is built on an IO thread; the result
        // arrives on the main thread, where the adapter and spinner are touched.
        mCountrySubscription = Observable.<Countries>create(subscriber -> {
            try {
                Countries result = buildCountriesList();
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Countries>() {
                    @Override
                    public void onCompleted() {
                        RetrofitRx.releaseSubscription(mCountrySubscription);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(Countries result) {
                        mAdapter.clear();
                        mAdapter.addAll(result.getCountries());
                        // Setting the selection fires onItemSelected, which creates the first
                        // formatter.
                        mSpinnerCountry.setSelection(result.getDefaultSelectedIndex());
                    }
                });
    }

    private void setUpPhoneEditText() {
        mPhoneText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Skipped until a country is selected. formatPhoneNumber may call setText, which
                // re-enters this method; the second pass finds the text already formatted and
                // stops.
                if(mFormatter!=null){
                    formatPhoneNumber();
                    mNextButton.setEnabled(isValidPhoneNumber(s.toString()));
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
        // A number passed to start() is shown in national form. getNationalPhoneNumber parses with
        // no default region, so only numbers given with a leading '+' parse; anything else yields
        // null and leaves the field empty.
        String number = getIntent().getStringExtra(PHONE_NUMBER_EXTRA);
        if(!TextUtils.isEmpty(number)){
            mPhoneText.setText(getNationalPhoneNumber(number));
        }
    }

    /**
     * Parses against the selected country so national input is accepted. Empty text, no selected
     * country or a parse failure all count as invalid.
     */
    private boolean isValidPhoneNumber(String phone) {

        if(!(TextUtils.isEmpty(phone)) && mSelectedCountry!=null){
            try {
                Phonenumber.PhoneNumber number = mNumberUtils.parseAndKeepRawInput(phone, mSelectedCountry.getCountryCode());
                return mNumberUtils.isValidNumber(number);
            } catch (NumberParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Rebuilds the formatting from scratch: the formatter is cleared, then each '+' and digit of
     * the current text is fed in. Spaces, dashes and brackets from an earlier pass are therefore
     * dropped, and only the last output counts. The text is replaced, with the cursor moved to its
     * end, only when it differs after trimming, which ends the re-entry from the text watcher.
     */
    private void formatPhoneNumber() {
        Editable s = mPhoneText.getText();
        if (mFormatter != null && s.length() > 0) {
            mFormatter.clear();
            String formatted = null;
            for (int i = 0; i < s.length(); i++) {
                char c = s.toString().charAt(i);
                if (c == '+' || Character.isDigit(c)) {
                    formatted = mFormatter.inputDigit(c);
                }
            }
            if(formatted!=null){
                if (!(mPhoneText.getText().toString()).trim().equals(formatted.trim())) {
                    mPhoneText.setText(formatted);
                    mPhoneText.setSelection(formatted.length());
                }
            }

        }
    }

    private String getNationalPhoneNumber(String phone) {
        try {
            Phonenumber.PhoneNumber number = mNumberUtils.parseAndKeepRawInput(phone, null);
            return mNumberUtils.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private String getFormattedNumber(String phone) {
        try {
            // Only reached after isValidPhoneNumber passed, which needs a selected country.
            // INTERNATIONAL form starts with '+' and the calling code, so the stored number no
            // longer depends on the spinner.
            Phonenumber.PhoneNumber number = mNumberUtils.parseAndKeepRawInput(phone, mSelectedCountry.getCountryCode());
            return mNumberUtils.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void onNextClicked() {
        String number = mPhoneText.getText().toString();
        if (!isValidPhoneNumber(number)) {
            return;
        }
        number = getFormattedNumber(number);
        if (number != null) {
            mPhoneNumber = number;
            // Click handlers already run on the main thread, so sendPhoneNumber runs right away.
            runOnUiThread(PhoneNumberActivity.this::sendPhoneNumber);
        }
    }

    /**
     * Locks the number, country and Next button while a request runs. Unlocking re-enables Next
     * without rechecking the number.
     */
    private void setLoading(boolean active) {
        if (active) {
            mPhoneText.setEnabled(false);
            mSpinnerCountry.setEnabled(false);
            mNextButton.setEnabled(false);
            mProgressBar.animate().alpha(1);
        } else {
            mPhoneText.setEnabled(true);
            mSpinnerCountry.setEnabled(true);
            mNextButton.setEnabled(true);
            mProgressBar.animate().alpha(0);
        }
    }

    private void sendPhoneNumber() {
        // The form stays locked until the call completes or fails. On success the response is kept
        // and the next screen is opened; on error the shared error handler is called and the form
        // is unlocked.
        setLoading(true);
        mSubscription = ApiManager.getYonFirebaseService()
                .signUp(PhoneNumberActivity.this, mPhoneNumber)
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(new Subscriber<SignupResponse>() {
                    @Override
                    public void onCompleted() {
                        RetrofitRx.releaseSubscription(mSubscription);
                        setLoading(false);
                    }

                    @Override
                    public void onError(Throwable error) {
                        unknownError(error);
                        setLoading(false);
                    }

                    @Override
                    public void onNext(SignupResponse responseBody) {
                        mSignupResponse = responseBody;
                        runOnUiThread(PhoneNumberActivity.this::onGoNextActivity);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:
                onNextClicked();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending sign-up or country list goes on while the screen is in the background; it is
        // dropped only with the screen.
        RetrofitRx.releaseSubscription(mSubscription);
        RetrofitRx.releaseSubscription(mCountrySubscription);
    }

    private void onGoNextActivity() {
        // All stored preferences are wiped before the code screen starts, so no earlier stored
        // values carry into that step.
        SharedPreferencesHelper.clearAll(this);
        PhoneCodeActivity.start(this, mPhoneNumber, mSignupResponse);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        // finish() removes this screen, so going back from the code screen does not return here.
        finish();
    }
}
