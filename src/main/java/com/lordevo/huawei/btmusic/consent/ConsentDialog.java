package com.lordevo.huawei.btmusic.consent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;
import com.lordevo.huawei.btmusic.R;

import java.util.List;

/**
 *  Asks the user for ad consent: shows the consent text and the ad providers' names, and records
 *  personalized or non-personalized consent before closing.
 */
public class ConsentDialog extends Dialog {
    /**
     * Providers named in the dialog; may be empty
     */
    private final List<AdProvider> adProviders;

    /**
     *  Creates the dialog.
     *
     * @param context -  context the dialog is shown in
     * @param adProviders -  ad providers to name, empty for none
     */
    public ConsentDialog(Context context, List<AdProvider> adProviders) {
        super(context);
        this.adProviders = adProviders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.consent_title);
        setContentView(R.layout.consent_dialog);

        TextView providersView = findViewById(R.id.consent_dialog_providers);
        String names = getProviderNames();
        if (names.isEmpty()) {
            // Nothing to list, so the line is left out.
            providersView.setVisibility(View.GONE);
        } else {
            providersView.setText(getContext().getString(R.string.consent_providers, names));
        }

        Button personalized = findViewById(R.id.consent_dialog_personalized);
        personalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordChoice(ConsentStatus.PERSONALIZED);
            }
        });
        Button nonPersonalized = findViewById(R.id.consent_dialog_non_personalized);
        nonPersonalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordChoice(ConsentStatus.NON_PERSONALIZED);
            }
        });
    }

    /**
     *  Joins the providers' names, one per line.
     *
     * @return the names, or an empty string when there are none
     */
    private String getProviderNames() {
        StringBuilder names = new StringBuilder();
        for (AdProvider provider : adProviders) {
            if (names.length() > 0) {
                names.append('\n');
            }
            names.append(provider.getName());
        }
        return names.toString();
    }

    /**
     *  Records the user's choice and closes the dialog.
     *
     * @param status -  consent chosen by the user
     */
    private void recordChoice(ConsentStatus status) {
        Consent.getInstance(getContext()).setConsentStatus(status);
        dismiss();
    }
}
