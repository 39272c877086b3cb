/*
 * Shows a form that collects birthday and gender, and also name, phone and mail on later openings,
 * and submits them through UserSegmentApi for the shop id passed in the arguments. onCreateDialog
 * fills the widgets from values stored in SharedData. The OK handler copies the widgets back into
 * the instance fields and builds the request parameters from them. result() reports success,
 * writes those same fields back to SharedData and closes the dialog, so the fields must still hold
 * the submitted values when it runs. The Volley queue created here is cancelled and stopped in
 * onDestroy.
 */
package com.prilaria.couponland.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.api.UserSegmentApi;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.ta00140.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountDialogFragment extends DialogFragment {

    private static final String PARAM_NAME = "name";
    private static final String PARAM_TEL = "tel";
    private static final String PARAM_MAIL = "mail";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_GENDER = "gender";

    /**
     * Created once per fragment instance. cancelAll(this) in onDestroy drops only requests tagged
     * with this fragment.
     */
    private RequestQueue rq = null;
    /**
     * These five fields hold the stored values when the dialog opens and the submitted values
     * after OK. result() persists whatever they hold at that moment.
     */
    private String birthday = null;
    private String genderIndex = null;
    private String name = null;
    private String tel = null;
    private String mail = null;
    private DatePicker birthDate = null;
    private Spinner gender = null;
    private TextView nameText = null;
    private TextView telText = null;
    private TextView mailText = null;
    private Button okBtn = null;
    private String shopId =null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (rq == null) {
            rq = Volley.newRequestQueue(getActivity());
        }

        // Requires arguments with a "shopId" entry; if no arguments bundle was set, this throws
        // NullPointerException.
        shopId = this.getArguments().getString("shopId");

        final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Holo_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard closed when the dialog opens.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.account);

        birthDate = (DatePicker) dialog.findViewById(R.id.birthdate_datePicker);

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
        okBtn = (Button) dialog.findViewById(R.id.create_button);

        gender = (Spinner)dialog.findViewById(R.id.gender_spinner);
        // Position 1 is the default, and it is submitted as gender "2".
        gender.setSelection(1);

        // Default birthday. Calendar months start at 0, so updateDate receives (1990, 0, 1).
        Calendar cal = stringToCalendar("1990-01-01", "yyyy-MM-dd");
        birthDate.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));

        name  = SharedData.getName(getActivity());
        tel   = SharedData.getTel(getActivity());
        mail  = SharedData.getMail(getActivity());
        genderIndex = SharedData.getGender(getActivity());
        birthday  = SharedData.getBirthDay(getActivity());

        dialog.setTitle(R.string.user_insert);

        // On the first opening, the name/phone/mail block is hidden and nameText, telText and
        // mailText stay null. The OK handler therefore skips them, and name, tel and mail keep
        // their SharedData values.
        if(SharedData.isFirstSegment(getActivity())){ //初回セグメントのとき
            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.update_colum_layout);
            ll.setVisibility(View.GONE);

        }else{
            //セットされたときは先に保持している値をセットする。
            if(birthday != null && birthday.length() != 0){
                // The stored birthday must be in yyyy-MM-dd form; otherwise stringToCalendar
                // throws and building the dialog fails.
                cal = stringToCalendar(birthday, "yyyy-MM-dd");
                birthDate.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
            }


            if(genderIndex != null){
                // This local variable shadows the field but finds the same spinner view.
                Spinner gender = (Spinner) dialog.findViewById(R.id.gender_spinner);

                // Stored "1" selects position 0; empty or "2" selects position 1, as on submit.
                if(!genderIndex.equals("") && !genderIndex.equals("2")) {
                    gender.setSelection(0);
                }else {
                    gender.setSelection(1);
                }
            }

            nameText = (TextView)dialog.findViewById(R.id.nameText);
            nameText.setText(name);

            telText = (TextView)dialog.findViewById(R.id.telText);
            telText.setText(tel);

            mailText = (TextView)dialog.findViewById(R.id.mailText);
            mailText.setText(mail);

            cancelBtn.setText(R.string.button_cancel);
        }

        // Cleared on every opening, even if the user then cancels, so the next opening shows the
        // full form.
        SharedData.setFirstSegment(getActivity(),false); //初回セグメント済みにする

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled to block repeat submissions while the request is running; it is
                // re-enabled on the future-date path and when the request fails.
                okBtn.setEnabled(false);

                // DatePicker and Calendar both count months from 0, so a picker showing (2000, 4,
                // 9) becomes "2000-05-09".
                birthday = dateStringFormat(birthDate.getYear(), birthDate.getMonth(),
                        birthDate.getDayOfMonth());

                Calendar todayCal = Calendar.getInstance();
                Calendar inputCal = stringToCalendar(
                        birthday,
                        "yyyy-MM-dd");

                // inputCal is midnight of the chosen day and todayCal is the current moment.
                // Today's date therefore passes, and any later date is rejected.
                if(todayCal.compareTo(inputCal) < 0) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.msg_not_future_date),
                            Toast.LENGTH_LONG).show();
                    okBtn.setEnabled(true);
                    return;
                }

                // Spinner position 0 maps to "1" and any other position maps to "2", the same
                // mapping used when the form is filled.
                gender = (Spinner) dialog.findViewById(R.id.gender_spinner);
                if(gender.getSelectedItemPosition() == 0) {
                    genderIndex = "1";
                }else {
                    genderIndex = "2";
                }


                // Text fields are read only when the form showed them; surrounding spaces are
                // trimmed.
                if(nameText != null){
                    name = nameText.getText().toString().trim();
                }

                if(telText != null){
                    tel = telText.getText().toString().trim();
                }

                if(mailText != null){
                    mail = mailText.getText().toString().trim();
                }


                // A parameter is added only when its value is non-null. birthday and genderIndex
                // are always set by this point, so they are always sent; name, tel and mail are
                // left out when SharedData returned null for them.
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                if(name != null){
                    params.add(new BasicNameValuePair(
                            PARAM_NAME, name));
                }

                if(tel != null){
                    params.add(new BasicNameValuePair(
                            PARAM_TEL, tel));
                }

                if(mail != null){
                    params.add(new BasicNameValuePair(
                            PARAM_MAIL, mail));
                }

                if(birthday != null){
                    params.add(new BasicNameValuePair(
                            PARAM_BIRTHDAY, birthday));
                }

                if(genderIndex != null){
                    params.add(new BasicNameValuePair(
                            PARAM_GENDER, genderIndex));
                }





                // A new API object is made for each click and shares this fragment's request
                // queue.
                UserSegmentApi api = new UserSegmentApi(AccountDialogFragment.this, rq,shopId);
                api.setParam(params);
                api.load();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        return dialog;
    }

    // An answer still on its way is dropped with the dialog.
    @Override
    public void onDestroy() {
        super.onDestroy();
        rq.cancelAll(this);
        rq.stop();
    }

    /**
     * Shows the completion toast, saves the submitted values and closes the dialog.
     */
    public void result() {
        Toast.makeText(
                getActivity(),
                getString(R.string.msg_regist_complete),
                Toast.LENGTH_SHORT).show();



        SharedData.setName(getActivity(),name);
        SharedData.setTel(getActivity(),tel);
        SharedData.setMail(getActivity(),mail);
        SharedData.setBirthDay(getActivity(), birthday);
        SharedData.setGender(getActivity(), String.valueOf(genderIndex));

        dismiss();
    }

    // java.util.Calendar型の変数に変換
    public Calendar stringToCalendar(String date, String datePattern) {
        // Parses with a Locale.JAPAN formatter set to the given pattern. A ParseException is
        // rethrown unchecked, so the caller gets a RuntimeException instead of null.
        SimpleDateFormat sdf =
                (SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.MEDIUM,
                        Locale.JAPAN);
        sdf.applyPattern(datePattern);

        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(parsedDate);
        return cal;
    }

    // 画面の年、月、日にちから yyyy-MM-ddの形に変換
     public String dateStringFormat(int year, int month, int day) {
        // カレンダーを取得
        Calendar cal = Calendar.getInstance();
        // Starts from the current time and overwrites year, month and day, so the time of day is
        // kept. For example, (1990, 0, 1) formats to "1990-01-01".
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);

        // 日付のフォーマットを作成
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
                .getDateInstance(DateFormat.MEDIUM,
                        Locale.JAPAN);
        sdf.applyPattern("yyyy-MM-dd");
        String date = sdf.format(cal.getTime());
        return date;
    }
}
