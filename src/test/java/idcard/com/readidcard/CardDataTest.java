package idcard.com.readidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;

import idcard.com.readidcard.aideFile.CardInfoShow;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class CardDataTest extends AppTestSupport {

    /** DataUtil.getData's input: two header bytes, then the card record. */
    private static IdentityCard decode(byte[] record, String dir) {
        byte[] data = new byte[2 + record.length];
        System.arraycopy(record, 0, data, 2, record.length);
        return DataUtil.getData(data, dir, "");
    }

    @Test
    public void recordIsDecodedAndShownOnMainScreen() {
        launch(2);
        String dir = app.getFilesDir().getAbsolutePath() + "/";
        CardInfoShow cardInfo = new CardInfoShow(activity, activity.findViewById(R.id.center_content));
        IdentityCard card = decode(cardRecord("1", "01", " "), dir);
        cardInfo.setInfo(card);
        assertEquals("张三", text(R.id.person_name));
        assertEquals("男", text(R.id.person_gender));
        assertEquals("汉", text(R.id.person_nation));
        assertEquals("19900101", text(R.id.person_birth));
        assertEquals("北京市东城区东华门大街1号", text(R.id.person_address));
        assertEquals("110101199001011234", text(R.id.person_idCard));
        assertEquals("北京市公安局东城分局", text(R.id.person_authority));
        assertEquals("20200101-20300101", text(R.id.person_durationValidity));
        assertFalse(visible(R.id.person_passPortNumberTxt));
        // the photo decoder's licence is refused: no photo, the placeholder stays
        assertNull(card.getImage());
        assertNotNull(activity.findViewById(R.id.person_headImage).getBackground());

        cardInfo.setInfo(decode(cardRecord("1", "01", "J"), dir));
        assertTrue(visible(R.id.person_passPortNumberTxt));
        assertEquals("H12345678", text(R.id.person_passPortNumber));
        assertEquals("03", text(R.id.person_qianFa_count));
    }

    @Test
    public void sexAndNationCodes() {
        assertEquals("女", DataUtil.getSex("2"));
        assertEquals("未说明", DataUtil.getSex("9"));
        assertEquals("未知", DataUtil.getSex(""));
        assertEquals("未知", DataUtil.getSex("5"));
        assertEquals("穿青人", DataUtil.getNation("81"));
        assertEquals("未定义", DataUtil.getNation(""));
        assertEquals("未定义", DataUtil.getNation("00"));
    }

    @Test
    public void shortRecordGivesNoCard() {
        assertNull(DataUtil.getData(new byte[249], "/", ""));
    }

    @Test
    public void hexTextConversions() throws Exception {
        assertEquals("00A5FF", ByteUtil.printHexString(ByteUtil.hexStringToBytes("00a5ff")));
        byte[] error = new byte[4];
        ByteUtil.setByteValue(error);
        assertFalse(java.util.Arrays.equals(new byte[4], error));
        // the licence files the photo decoder reads are written from hex text
        File dir = new File(app.getFilesDir(), "wlt");
        DataUtil.initImagePath(dir.getAbsolutePath() + "/");
        assertEquals(32, Files.readAllBytes(new File(dir, "license.lic").toPath()).length);
        assertArrayEquals(new byte[] {0x1D, 0x5A}, java.util.Arrays.copyOf(Files.readAllBytes(new File(dir, "base.dat").toPath()), 2));
    }
}
