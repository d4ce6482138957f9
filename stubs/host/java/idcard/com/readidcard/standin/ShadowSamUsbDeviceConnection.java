/*
 * Robolectric shadow of UsbDeviceConnection for the USB card reader: the stock shadow never
 * returns data on bulk IN, so this one hands each bulk OUT frame to the attached SAM reader device
 * stand-in and serves its replies on bulk IN. Registered in robolectric.properties.
 */
package idcard.com.readidcard.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowSamUsbDeviceConnection extends ShadowUsbDeviceConnection {

    private static SamReaderDevice device;
    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** The device behind every USB connection from now on (null: nothing answers). */
    public static synchronized void attach(SamReaderDevice samReaderDevice) {
        device = samReaderDevice;
        pending.reset();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (ShadowSamUsbDeviceConnection.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (device != null) {
                    pending.writeBytes(device.answer(Arrays.copyOfRange(buffer, offset, offset + length)));
                }
                return length;
            }
            byte[] waiting = pending.toByteArray();
            if (waiting.length == 0) {
                return -1; // nothing to read: a timeout
            }
            int n = Math.min(length, waiting.length);
            System.arraycopy(waiting, 0, buffer, offset, n);
            pending.reset();
            pending.write(waiting, n, waiting.length - n);
            return n;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
