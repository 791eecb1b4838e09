/*
 * Builds a country list dialog from a string-array resource, filling two parallel lists in the
 * same loop. One holds CountryCode objects that carry only the dial code; the other holds display
 * labels for an ArrayAdapter. A row tap looks up the CountryCode at the same index and hands it to
 * the listener if one is set.
 */
package com.lorrelio.sniper.widget.countrypicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.CountryCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List of the countries in R.array.country_codes (entries "dialcode,REGION"), shown as "name
 * (+code)". A tap hands the country to the listener; the listener closes the dialog.
 */
public class CountryPickerDialog extends Dialog {

    private final List<CountryCode> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public CountryPickerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        List<String> labels = new ArrayList<>();
        for (String entry : context.getResources().getStringArray(R.array.country_codes)) {
            // Each entry needs a comma; without one, parts[1] throws and the dialog cannot be
            // built.
            String[] parts = entry.split(",");
            String dialCode = parts[0].trim();
            String region = parts[1].trim();
            CountryCode country = new CountryCode();
            country.setDial_code(dialCode);
            countries.add(country);
            // The region is used only for the label, named in the device's default language; for
            // example, "1,US" gives "United States (+1)" in English.
            labels.add(new Locale("", region).getDisplayCountry() + " (+" + dialCode + ")");
        }

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // countries and labels share indices, so the row position picks the matching
                    // country; with no listener set, the tap is ignored and the dialog stays open.
                    listener.onCountryPicked(countries.get(position));
                }
            }
        });
        setContentView(listView);
    }

    public static CountryPickerDialog create(Context context) {
        return new CountryPickerDialog(context);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }
}
