/*
 * A dialog offering three choices, each of which writes a "lookingFor" code into the "UserInfo"
 * shared preferences and then reports a localized label and the same code to the listener given at
 * construction. On creation, the code passed in picks which of the three check marks is visible.
 * The listener therefore always receives the value that was just stored.
 */
package com.lorrelio.sniper.personal;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.ResProvider;

public class ChooseSexDialog extends Dialog {
    private Context context;
    private OnSexChosenListener listener;
    private String selectedSex;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    protected ChooseSexDialog(@NonNull Context context, OnSexChosenListener listener, String selectedSex) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.selectedSex = selectedSex;
        prefs = ResProvider.sharePreferences("UserInfo");
        editor = prefs.edit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_sex);

        View rl_male = findViewById(R.id.rl_male);
        View rl_female = findViewById(R.id.rl_female);
        View rl_all = findViewById(R.id.rl_all);

        View iv_male = findViewById(R.id.iv_male);
        View iv_female = findViewById(R.id.iv_female);
        View iv_all = findViewById(R.id.iv_all);

        // selectedSex must be non-null because equals is called on it; any value other than "0" or
        // "1", such as "2" or "", falls to the female branch.
        if (selectedSex.equals("0")) {
            iv_male.setVisibility(View.INVISIBLE);
            iv_female.setVisibility(View.INVISIBLE);
            iv_all.setVisibility(View.VISIBLE);
        } else if (selectedSex.equals("1")) {
            iv_male.setVisibility(View.VISIBLE);
            iv_female.setVisibility(View.INVISIBLE);
            iv_all.setVisibility(View.INVISIBLE);
        } else {
            iv_male.setVisibility(View.INVISIBLE);
            iv_female.setVisibility(View.VISIBLE);
            iv_all.setVisibility(View.INVISIBLE);
        }

        rl_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("lookingFor", "1");
                // commit writes synchronously, so a listener that reads the preferences sees the
                // new value.
                editor.commit();
                dismiss();
                listener.onSexChosen(context.getResources().getString(R.string.male), "1");
            }
        });

        rl_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("lookingFor", "2");
                editor.commit();
                dismiss();
                listener.onSexChosen(context.getResources().getString(R.string.female), "2");
            }
        });

        rl_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("lookingFor", "0");
                editor.commit();
                // Unlike the other two rows, this one calls the listener before dismiss.
                listener.onSexChosen(context.getResources().getString(R.string.manwomen), "0");
                dismiss();
            }
        });

    }


    /**
     * Receives a display label and the code "0", "1" or "2" that was also stored under
     * "lookingFor".
     */
    public interface OnSexChosenListener {
        void onSexChosen(String label, String value);
    }
}
