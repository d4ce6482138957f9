/*
 * Int codes shared by implementing classes; the mode_ values 1 to 3 are the read modes
 * LeftViewOperation stores.
 */
package idcard.com.readidcard.aideFile;

public interface ConstantList {

    int showLOG = 0x00;
    int deleteLOG = 0x01;
    int showResultLOG = 0x02;
    int deleteResultLOG = 0x03;
    int serverSetting = 0x04;
    int shareLog = 0x05;

    int mode_bt = 0x01;
    int mode_nfc = 0x02;
    int mode_otg = 0x03;

}
