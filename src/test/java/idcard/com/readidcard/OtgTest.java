/*
 * Checks reading an ID card through a USB (OTG) reader in read mode 3. attachReader registers a
 * permitted USB device with a vendor-specific interface and passes a SamReaderDevice holding the
 * card record, or null for no card, to ShadowSamUsbDeviceConnection. Each test then starts a read
 * and checks the status line and card fields, or the toast when no reader is attached.
 */
package idcard.com.readidcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import idcard.com.readidcard.standin.SamReaderDevice;
import idcard.com.readidcard.standin.ShadowSamUsbDeviceConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OtgTest extends AppTestSupport {

    /** Attaches a USB card reader (bulk IN and OUT endpoints) with the given card on it, permitted. */
    private void attachReader(byte[] card) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "SAM", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // The endpoint addresses set the directions: 0x81 is IN endpoint 1 (bit 7 set) and 0x02 is
        // OUT endpoint 2, both bulk with 64-byte packets.
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "SAM", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0,
                "reader", "SAM reader", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The true flag grants the app permission for the device, so no permission prompt is
        // involved.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        ShadowSamUsbDeviceConnection.attach(new SamReaderDevice(card));
    }

    @Test
    public void readCardFromUsbReader() throws Exception {
        attachReader(cardRecord("2", "05", "J"));
        launch(3);
        readAndWait();
        assertEquals("读卡成功！", text(R.id.main_tvContent_show));
        assertEquals("女", text(R.id.person_gender));
        assertEquals("维吾尔", text(R.id.person_nation));
        assertEquals("H12345678", text(R.id.person_passPortNumber));
    }

    @Test
    public void noCardOnUsbReader() throws Exception {
        // With a null card the reader answers the find command with an error status instead of 9F,
        // which the app reports as no ID card found.
        attachReader(null);
        launch(3);
        readAndWait();
        assertEquals("读卡失败：未找到身份证", text(R.id.main_tvContent_show));
    }

    @Test
    public void noUsbReaderAttached() throws Exception {
        // With no device attached the USB setup fails with a toast, and the read button stays
        // visible for another try.
        launch(3);
        readAndWait();
        assertEquals("OTG初始化失败", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.btReadcard_btn));
    }
}
