/*
 * Binds the fields of one IdentityCard to the text and image views of a layout that the caller has
 * already inflated. The constructor looks up every view once, so the view passed in must contain
 * every id used in init, or later setText calls would hit null references. setInfo fills the views
 * from a card and shows or hides the passport row and the issue-count view depending on isH_M_T.
 * clearData blanks the text and restores the placeholder head image.
 */
package idcard.com.readidcard.aideFile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivsign.android.IDCReader.IdentityCard;

import idcard.com.readidcard.R;

public class CardInfoShow {

    private Context context;
    private View view;

    private TextView personIDCard;
    private TextView personName;
    private TextView personGender;
    private TextView personNation;
    private TextView personBirth;
    private TextView personAddress;
    private TextView personAuthority;
    private TextView personValidityDuration;
    private ImageView personHeadImage;
    private TextView personPassportNumber;
    /**
     * This is the container row for the passport number, and visibility is toggled on it rather
     * than on personPassportNumber, so everything inside the row appears or disappears together.
     */
    private LinearLayout personPassportNumberTxt;
    private TextView personQianfaCount;

    public CardInfoShow(Context context,View view){
        Log.i("Info","enter CardInfoShow");
        this.context = context;
        this.view = view;
        init();
    }

    private void init(){
        personIDCard = view.findViewById(R.id.person_idCard);
        personName = view.findViewById(R.id.person_name);
        personGender = view.findViewById(R.id.person_gender);
        personNation = view.findViewById(R.id.person_nation);
        personBirth = view.findViewById(R.id.person_birth);
        personAddress = view.findViewById(R.id.person_address);
        personAuthority = view.findViewById(R.id.person_authority);
        personValidityDuration = view.findViewById(R.id.person_durationValidity);
        personHeadImage = view.findViewById(R.id.person_headImage);

        //护照号码
        personPassportNumber = view.findViewById(R.id.person_passPortNumber);
        personPassportNumberTxt = view.findViewById(R.id.person_passPortNumberTxt);
        //签发次数
        personQianfaCount = view.findViewById(R.id.person_qianFa_count);
    }

    public void setInfo(IdentityCard identityCard){
        personIDCard.setText(identityCard.getNumberText());
        personName.setText(identityCard.getNameText());
        personGender.setText(identityCard.getSexText());
        personNation.setText(identityCard.getMingZuText());
        personBirth.setText(identityCard.getBirthdayText());
        personAddress.setText(identityCard.getAddressText());
        personAuthority.setText(identityCard.getQianfaText());
        personValidityDuration.setText(identityCard.getEffectiveDate());
        // When getImage returns null, the image view keeps whatever bitmap it already held; only
        // clearData resets it.
        Bitmap bitmap = identityCard.getImage();
        if (bitmap != null) {
            // Removes the placeholder background that clearData sets, so that background does not
            // show behind the card photo; without a photo the placeholder stays.
            personHeadImage.setBackground(null);
            personHeadImage.setImageBitmap(bitmap);
        }
        //护照
        if (identityCard.isH_M_T()) {
            personPassportNumberTxt.setVisibility(View.VISIBLE);
            personQianfaCount.setVisibility(View.VISIBLE);
            personPassportNumber.setText(identityCard.getPassPortNumber());
            personQianfaCount.setText(identityCard.getQianfaCounts());
        } else {
            personPassportNumberTxt.setVisibility(View.GONE);
            personQianfaCount.setVisibility(View.GONE);
        }
    }


    /**
     * Visibility is left unchanged, so after a card with isH_M_T the passport row stays visible
     * with empty text until the next setInfo.
     */
    public void clearData(){
        personName.setText("");
        personGender.setText("");
        personNation.setText("");
        personBirth.setText("");
        personAddress.setText("");
        personIDCard.setText("");
        personAuthority.setText("");
        personValidityDuration.setText("");
        personHeadImage.setImageBitmap(null);
        // The bitmap is cleared first so that the placeholder set as background is what shows;
        // setInfo removes that background again.
        personHeadImage.setBackgroundResource(R.mipmap.userimage);
        personPassportNumber.setText("");
        personQianfaCount.setText("");
    }

}
