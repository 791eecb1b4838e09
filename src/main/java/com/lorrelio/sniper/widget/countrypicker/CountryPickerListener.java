/*
 * Callback through which CountryPickerDialog hands over the tapped country.
 */
package com.lorrelio.sniper.widget.countrypicker;

import com.lorrelio.sniper.model.CountryCode;

public interface CountryPickerListener {
    void onCountryPicked(CountryCode countryCode);
}
