/*
 * Stand-in for the card record class of the licensed ID-card photo SDK (com.ivsign), which cannot
 * be had: only the fields and accessors that DataUtil, CardInfoShow and MainActivity call.
 */
package com.ivsign.android.IDCReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IdentityCard {

    private String nameText = "";
    private String sexText = "";
    private String mingZuText = "";
    private String birthdayText = "";
    private String numberText = "";
    private String addressText = "";
    private String qianfaText = "";
    private String startText = "";
    private String endText = "";
    private String decodeText = "";
    private byte[] recvImgByByte = new byte[0];
    private boolean hMT;
    private String passPortNumber = "";
    private String qianfaCounts = "";

    public String getNameText() { return nameText; }
    public void setNameText(String nameText) { this.nameText = nameText; }
    public String getSexText() { return sexText; }
    public void setSexText(String sexText) { this.sexText = sexText; }
    public String getMingZuText() { return mingZuText; }
    public void setMingZuText(String mingZuText) { this.mingZuText = mingZuText; }
    public String getBirthdayText() { return birthdayText; }
    public void setBirthdayText(String birthdayText) { this.birthdayText = birthdayText; }
    public String getNumberText() { return numberText; }
    public void setNumberText(String numberText) { this.numberText = numberText; }
    public String getAddressText() { return addressText; }
    public void setAddressText(String addressText) { this.addressText = addressText; }
    public String getQianfaText() { return qianfaText; }
    public void setQianfaText(String qianfaText) { this.qianfaText = qianfaText; }
    public void setStartText(String startText) { this.startText = startText; }
    public void setEndText(String endText) { this.endText = endText; }
    public void setDecodeText(String decodeText) { this.decodeText = decodeText; }
    public void setRecvImgByByte(byte[] recvImgByByte) { this.recvImgByByte = recvImgByByte; }
    public boolean isH_M_T() { return hMT; }
    public void setH_M_T(boolean hMT) { this.hMT = hMT; }
    public String getPassPortNumber() { return passPortNumber; }
    public void setPassPortNumber(String passPortNumber) { this.passPortNumber = passPortNumber; }
    public String getQianfaCounts() { return qianfaCounts; }
    public void setQianfaCounts(String qianfaCounts) { this.qianfaCounts = qianfaCounts; }

    /** The validity period: start and end date joined, e.g. "20200101-20300101". */
    public String getEffectiveDate() {
        return startText + "-" + endText;
    }

    /** The decoded photo bitmap, or null when there are no photo bytes or they do not decode. */
    public Bitmap getImage() {
        if (recvImgByByte == null || recvImgByByte.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(recvImgByByte, 0, recvImgByByte.length);
    }
}
