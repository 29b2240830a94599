/*
 * Shows a form step over a shared CalcoloPensione model: read-only personal details, editable
 * address, tax code and contact fields, and two consent radio groups. onCreateView builds the
 * editable AxaInputField rows in code and places them in four section layouts. onViewCreated wires
 * the listeners and styled text, and onStart copies model values into the views. onNextPressed
 * validates and, on success, writes the consent flags, a compilation date and every editable field
 * back into the same model, under the same keys onStart reads. onPrevPressed returns without
 * storing anything.
 */
package it.axa.previsio.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.util.Formatter;
import it.axa.previsio.util.Utils;

import java.util.Date;

import roboguice.inject.InjectView;

public class CalcoloPensioneResultFragment extends CalcoloPensioneFragment {

    @InjectView(R.id.calcolo_pensione_intro_text)
    private TextView introText;

    @InjectView(R.id.calcolo_pensione_result_name_text)
    private EditText nomeText;

    @InjectView(R.id.calcolo_pensione_result_cognome_text)
    private EditText cognomeText;

    @InjectView(R.id.calcolo_pensione_result_data_text)
    private EditText dataText;

    @InjectView(R.id.calcolo_pensione_result_sesso_text)
    private EditText sessoText;

    /**
     * Built in onCreateView, not injected, so it and the other AxaInputField fields below are null
     * until that method has run.
     */
    private AxaInputField mComuneNascita;

    /**
     * The next four containers come from the inflated layout and receive the AxaInputField views.
     * Each is assigned in onCreateView before any addView call on it.
     */
    private ViewGroup datiPersonaliFieldsLayout;

    private ViewGroup datiDomicilioFieldsLayout;

    private ViewGroup datiFiscaliFieldsLayout;

    private ViewGroup datiContattoFieldsLayout;

    private AxaInputField mIndirizzo;

    private AxaInputField mCivico;

    private AxaInputField mCap;

    private AxaInputField mComune;

    private AxaInputField mProvincia;

    private AxaInputField mTelefono;

    private AxaInputField mMail;

    private AxaInputField mCodiceFiscale;

    @InjectView(R.id.calcolo_pensione_result_privacy)
    private RadioGroup privacyRadioGroup;

    @InjectView(R.id.calcolo_pensione_result_commerciale)
    private RadioGroup commercialeRadioGroup;

    @InjectView(R.id.calcolo_pensione_result_privacy_accetto)
    private RadioButton privacyRadioAccetto;

    @InjectView(R.id.calcolo_pensione_result_privacy_rifiuto)
    private RadioButton privacyRadioRifiuto;

    @InjectView(R.id.calcolo_pensione_result_commerciale_accetto)
    private RadioButton commercialeRadioAccetto;

    /**
     * Gets a styled text with a tappable region that opens the info dialog, set up in initView.
     */
    @InjectView(R.id.calcolo_pensione_result_trattamento)
    private TextView trattamento1;

    @InjectView(R.id.textView5)
    private TextView trattamento2;

    @InjectView(R.id.calcolo_pensione_invia_prospetto)
    private Button inviaProspetto;

    @InjectView(R.id.calcolo_pensione_result_commerciale_rifiuto)
    private RadioButton commercialeRadioRifiuto;

    @InjectView(R.id.calcolo_pensione_result_commerciale_rifiuto)
    private RadioButton commercialeRifiutoRadio;

    @InjectView(R.id.calcolo_pensione_result_commerciale_accetto)
    private RadioButton commercialeAccettoRadio;

    /**
     * Only the model travels in the arguments Bundle, under a fixed key. The listener is handed to
     * the instance directly, so it is not part of what the arguments hold.
     */
    public static CalcoloPensioneResultFragment newInstance(CalcoloPensione calcoloPensione,
            OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener) {
        CalcoloPensioneResultFragment calcoloPensioneFragment = new CalcoloPensioneResultFragment();
        calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(onCalcoloPensioneFragmentListener);

        Bundle args = new Bundle();
        args.putSerializable("it.axa.previsio.calcolo_pensione", calcoloPensione);

        calcoloPensioneFragment.setArguments(args);
        return calcoloPensioneFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart runs every time the fragment becomes visible. The fields are filled from
        // mCalcoloPensione only on the first start of a new view, so edits not yet stored by
        // onNextPressed survive a later start. It relies on onCreateView having built the
        // AxaInputField objects first.
        super.onStart();

        ((CalcoloPensioneActivity) getActivity()).onEventStart("ui_action", "on_start", "FinaleCalcolo");
        if (!campiDaRiempire())
            return;

        // These four EditText views are injected and take the model value as is, with no "NaN"
        // substitution, unlike the fields below.
        nomeText.setText(mCalcoloPensione.getValue("NOME"));
        cognomeText.setText(mCalcoloPensione.getValue("COGNOME"));
        dataText.setText(mCalcoloPensione.getValue("DATANASC"));
        sessoText.setText(mCalcoloPensione.getValue("SESSO"));

        // When the stored value is the literal string "NaN", the field shows empty instead. Every
        // AxaInputField below follows the same rule, each with its own key.
        if (!mCalcoloPensione.getValue("COMUNENASCITA").equals("NaN"))
            mComuneNascita.setValue(mCalcoloPensione.getValue("COMUNENASCITA"));
        else
            mComuneNascita.setValue("");
        
        if (!mCalcoloPensione.getValue("Indirizzo").equals("NaN"))
            mIndirizzo.setValue(mCalcoloPensione.getValue("Indirizzo"));
        else 
            mIndirizzo.setValue("");
        
        if (!mCalcoloPensione.getValue("N_Civico").equals("NaN"))
            mCivico.setValue(mCalcoloPensione.getValue("N_Civico"));
        else
            mCivico.setValue("");
        
        if (!mCalcoloPensione.getValue("CAP").equals("NaN"))
            mCap.setValue(mCalcoloPensione.getValue("CAP"));
        else
            mCap.setValue("");
        
        if (!mCalcoloPensione.getValue("Comune_Res").equals("NaN"))
            mComune.setValue(mCalcoloPensione.getValue("Comune_Res"));
        else 
            mComune.setValue("");
        
        if (!mCalcoloPensione.getValue("Provincia_Res").equals("NaN"))
            mProvincia.setValue(mCalcoloPensione.getValue("Provincia_Res"));
        else
            mProvincia.setValue("");
        
        if (!mCalcoloPensione.getValue("CODICEFISCALE").equals("NaN"))
            mCodiceFiscale.setValue(mCalcoloPensione.getValue("CODICEFISCALE"));
        else
            mCodiceFiscale.setValue("");
        
        if (!mCalcoloPensione.getValue("MODCONTATTOTEL").equals("NaN"))
            mTelefono.setValue(mCalcoloPensione.getValue("MODCONTATTOTEL"));
        else
            mTelefono.setValue("");
        
        if (!mCalcoloPensione.getValue("MODCONTATTOMAIL").equals("NaN"))
            mMail.setValue(mCalcoloPensione.getValue("MODCONTATTOMAIL"));
        else
            mMail.setValue("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params declared on the XML root are not
        // resolved against a container.
        View mRoot = inflater.inflate(R.layout.calcolo_pensione_result_fragment_layout, null);

        // Touches that reach the root hide the soft keyboard. Returning false leaves the event
        // unconsumed, so the root's normal touch handling still runs.
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (!(v instanceof EditText)) {
                    Utils.hideInputKeyboard(getActivity());
                }
                return false;
            }
        });

        datiPersonaliFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_result_dati_personali_fields_layout);
        datiDomicilioFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_result_dati_domicilio_fields_layout);
        datiFiscaliFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_result_dati_fiscali_fields_layout);
        datiContattoFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_result_dati_contatto_fields_layout);

        // The second argument is the input name. onNextPressed uses getInputName() as the model
        // key, so it must match the key onStart reads, for example "Indirizzo" both ways.
        mComuneNascita = AxaInputField.inflateInputEditText(getActivity(), "COMUNENASCITA", getString(R.string.comune_nacita), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(50));
        mIndirizzo = AxaInputField.inflateInputEditText(getActivity(), "Indirizzo", getString(R.string.indirizzo), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(50));
        mCivico = AxaInputField.inflateInputEditText(getActivity(), "N_Civico", getString(R.string.civico), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(20));
        mCap = AxaInputField.inflateInputEditText(getActivity(), "CAP", getString(R.string.cap), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(5));
        mComune = AxaInputField.inflateInputEditText(getActivity(), "Comune_Res", getString(R.string.comune), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(50));
        mProvincia = AxaInputField.inflateInputEditText(getActivity(), "Provincia_Res", getString(R.string.provincia), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(2));
        mCodiceFiscale = AxaInputField.inflateInputEditText(getActivity(), "CODICEFISCALE", getString(R.string.cod_fiscale), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(16));
        mTelefono = AxaInputField.inflateInputEditText(getActivity(), "MODCONTATTOTEL", getString(R.string.telefono), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(0));
        mMail = AxaInputField.inflateInputEditText(getActivity(), "MODCONTATTOMAIL", getString(R.string.mail), null, null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(0));

        // The order of the addView calls sets the on-screen order of the rows within each section.
        datiPersonaliFieldsLayout.addView(mComuneNascita.getView());
        datiDomicilioFieldsLayout.addView(mIndirizzo.getView());
        datiDomicilioFieldsLayout.addView(mCivico.getView());
        datiDomicilioFieldsLayout.addView(mCap.getView());
        datiDomicilioFieldsLayout.addView(mComune.getView());
        datiDomicilioFieldsLayout.addView(mProvincia.getView());
        datiFiscaliFieldsLayout.addView(mCodiceFiscale.getView());
        datiContattoFieldsLayout.addView(mTelefono.getView());
        datiContattoFieldsLayout.addView(mMail.getView());
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs after super.onViewCreated, so the injected views are available when initView uses
        // them.
        initView();
    }

    private void initView() {
        // prevButton, infoButton and openInfoDialog belong to the base fragment.
        prevButton.setVisibility(View.VISIBLE);

        infoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openInfoDialog(getString(R.string.la_tua_pensione_dialog_title),
                        getString(R.string.la_tua_pensione_dialog_text), null, null);
            }
        });

        // Clicks are routed to the fragment itself, acting as the View.OnClickListener.
        inviaProspetto.setOnClickListener(this);

        SpannableString intro = new SpannableString(getActivity().getResources().getString(
                R.string.calcolo_pensione_result_intro));

        // Makes characters at indices 5 to 33 bold, because the end index 34 is exclusive. The
        // resource string must be at least 34 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        intro.setSpan(new StyleSpan(Typeface.BOLD), 5, 34, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        introText.setText(intro);

        // The commercial choices start disabled and are enabled only by the privacy listener
        // below.
        commercialeRadioRifiuto.setEnabled(false);
        commercialeRadioRifiuto.setEnabled(false);
        commercialeAccettoRadio.setEnabled(false);

        // commercial consent can be chosen only once privacy consent is accepted
        privacyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Accepting privacy enables both commercial choices but selects neither of
                    // them.
                    case R.id.calcolo_pensione_result_privacy_accetto: {
                        commercialeRadioRifiuto.setEnabled(true);
                        commercialeRadioRifiuto.setEnabled(true);
                        commercialeAccettoRadio.setEnabled(true);
                    }
                        ;
                        break;
                    // This covers refusal and also a cleared group (checkedId -1). A commercial
                    // choice made earlier is cleared too, so it is not stored as consent.
                    default: {
                        commercialeRadioRifiuto.setEnabled(false);
                        commercialeRadioRifiuto.setEnabled(false);
                        commercialeAccettoRadio.setEnabled(false);
                        commercialeRadioGroup.clearCheck();
                    }
                }
            }
        });

        // The font is loaded from the app assets each time initView runs and is applied to the
        // four consent radio buttons.
        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");

        privacyRadioAccetto.setTypeface(roboto);
        privacyRadioRifiuto.setTypeface(roboto);
        commercialeAccettoRadio.setTypeface(roboto);
        commercialeRadioRifiuto.setTypeface(roboto);

        // A tap on privacy "accept" opens the info dialog on every click, while the radio group
        // still records the selection and fires its own listener.
        privacyRadioAccetto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoNotaDialogFragment newFragment = InfoNotaDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "infoNotaDialog");
            }
        });

        // Same dialog on a tap of commercial "accept". That button stays disabled, and so cannot
        // be tapped, until privacy is accepted.
        commercialeRadioAccetto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoNotaDialogFragment newFragment = InfoNotaDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "infoNotaDialog");
            }
        });

        SpannableString s1 = new SpannableString(getActivity().getResources().getString(
                R.string.trattamento_dati_personali_text));
        // The clickable, coloured and bold spans all cover characters 604 to 619. They rely on the
        // resource text being at least 620 characters long and on that range being the intended
        // link text.
        s1.setSpan(new ClickableSpan() {
            public void onClick(View v) {
                InfoNotaDialogFragment newFragment = InfoNotaDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "infoNotaDialog");
            }
        }, 604, 620, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        s1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.header_checked)), 604, 620,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s1.setSpan(new StyleSpan(Typeface.BOLD), 604, 620, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        trattamento1.setText(s1);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan, so the
        // dialog would never open.
        trattamento1.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString s2 = new SpannableString(getActivity().getResources().getString(
                R.string.dati_commerciali));
        // Same pattern as s1, over characters 9 to 24 of the second text.
        s2.setSpan(new ClickableSpan() {
            public void onClick(View v) {
                InfoNotaDialogFragment newFragment = InfoNotaDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "infoNotaDialog");
            }
        }, 9, 25, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.header_checked)), 9, 25,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s2.setSpan(new StyleSpan(Typeface.BOLD), 9, 25, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        trattamento2.setText(s2);

        trattamento2.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
        // Stores the reference, not a copy, so onStart reads from, and onNextPressed writes into,
        // the object the caller holds.
        mCalcoloPensione = calcolaPensione;

    }

    @Override
    public boolean onNextPressed() {
        boolean success = true;

        if (validateFields()) {
            success = true;

            // An unchecked group returns -1, which maps to "N". Because the privacy listener
            // clears the commercial group on refusal, FLAGCONTATTOCOMM is "N" whenever privacy is
            // not accepted.
            mCalcoloPensione.putValue("FLAGPRIVACY", privacyRadioGroup.getCheckedRadioButtonId() == R.id.calcolo_pensione_result_privacy_accetto ? "S" : "N");
            mCalcoloPensione.putValue("FLAGCONTATTOCOMM", commercialeRadioGroup.getCheckedRadioButtonId() == R.id.calcolo_pensione_result_commerciale_accetto ? "S" : "N");
            // The compilation date is taken from the device clock at the moment the user presses
            // next, not when the screen opened.
            mCalcoloPensione.putValue("DATACOMPILAZIONE", Formatter.getFormatDate(new Date()));
            mCalcoloPensione.putValue(mComuneNascita.getInputName(),
                    mComuneNascita.getValue());

            mCalcoloPensione.putValue(mIndirizzo.getInputName(),
                    mIndirizzo.getValue());

            mCalcoloPensione.putValue(mCivico.getInputName(),
                    mCivico.getValue());

            mCalcoloPensione.putValue(mCap.getInputName(),
                    mCap.getValue());

            mCalcoloPensione.putValue(mComune.getInputName(),
                    mComune.getValue());

            mCalcoloPensione.putValue(mProvincia.getInputName(),
                    mProvincia.getValue());

            mCalcoloPensione.putValue(mTelefono.getInputName(),
                    mTelefono.getValue());

            mCalcoloPensione.putValue(mMail.getInputName(),
                    mMail.getValue());

            mCalcoloPensione.putValue(mCodiceFiscale.getInputName(),
                    mCodiceFiscale.getValue());

        } else {
            success = false;
        }

        return success;
    }

    @Override
    public boolean onPrevPressed() {
        return true;
    }

    /**
     * Checks run only when privacy is accepted. With privacy refused or unanswered the method
     * returns true untouched, and onNextPressed then stores the fields whatever they contain.
     */
    public boolean validateFields() {
        boolean success = true;

        if (privacyRadioGroup.getCheckedRadioButtonId() == R.id.calcolo_pensione_result_privacy_accetto) {
            // The && chain stops at the first failing field, so checkContentContraints, and any
            // error it shows, is never called on the fields after it. Phone and mail are joined by
            // ||, so mail is checked only when phone fails. At least one of the two must pass.
            if (!(mComuneNascita.checkContentContraints(getString(R.string.field_error))
                    && mIndirizzo.checkContentContraints(getString(R.string.field_error))
                    && mCivico.checkContentContraints(getString(R.string.field_error))
                    && mCap.checkContentContraints(getString(R.string.field_error))
                    && mComune.checkContentContraints(getString(R.string.field_error))
                    && mProvincia.checkContentContraints(getString(R.string.field_error))
                    && mCodiceFiscale.checkContentContraints(getString(R.string.field_error))
                    && (mTelefono.checkContentContraints(getString(R.string.field_error))
                    || mMail.checkContentContraints(getString(R.string.field_error))))) {
                success = false;
            }

            // An empty tax code passes this check. A non-empty one must be exactly 16 characters,
            // so 15 fails and shows the toast, independently of the chain above.
            if (mCodiceFiscale.getValue().length() > 0 && mCodiceFiscale.getValue().length() != 16) {
                success = false;
                Toast t = Toast.makeText(getActivity(), "Il codice fiscale deve avere 16 caratteri", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }

            // Only the presence of "@" is tested: "a@" passes, "abc" fails, and an empty value
            // passes.
            if (mMail.getValue().length() > 0 && mMail.getValue().indexOf("@") == -1) {
                success = false;
                Toast t = Toast.makeText(getActivity(), "Inserire un indirizzo email valido", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                // The phone field's resetError is called only when the mail has no "@".
                mTelefono.resetError();
            }
        }
        return success;
    }

}
