/*
 * Stand-in for the SAM (security module) ID-card reader device behind the Bluetooth and USB
 * readers. It answers the SAM frames from the card record it holds (256 bytes of card text, then
 * 1024 photo bytes), or with an error status when no card lies on it:
 *   command  AA AA AA 96 69 | LEN(2) | CMD(2) | data | XOR checksum
 *   reply    AA AA AA 96 69 | LEN(2) | SW1 SW2 SW3 | data | XOR checksum
 * 20 01 finds the card (SW3 9F), 20 02 selects it (90), 30 01 reads text and photo (90, data = text
 * length, photo length, text, photo). The checksum covers LEN through data.
 */
package idcard.com.readidcard.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SamReaderDevice {

    static final int TEXT_LENGTH = 256;
    static final int PHOTO_LENGTH = 1024;

    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private final byte[] cardRecord;
    private volatile boolean stopped;

    /** @param cardRecord the card on the reader (text then photo), or null for none */
    public SamReaderDevice(byte[] cardRecord) {
        this.cardRecord = cardRecord;
    }

    /** Answers one command frame with one reply frame. */
    public byte[] answer(byte[] frame) {
        int length = frame.length < 7 ? -1 : ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
        if (length < 3 || frame.length != 7 + length || !Arrays.equals(Arrays.copyOf(frame, 5), PREAMBLE)
                || checksum(frame, 5, frame.length - 1) != frame[frame.length - 1]) {
            return reply(0x10, new byte[0]); // frame error
        }
        int command = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        switch (command) {
            case 0x2001:
                return cardRecord == null ? reply(0x80, new byte[0]) : reply(0x9F, new byte[4]);
            case 0x2002:
                return cardRecord == null ? reply(0x81, new byte[0]) : reply(0x90, new byte[8]);
            case 0x3001: {
                if (cardRecord == null) {
                    return reply(0x41, new byte[0]);
                }
                byte[] data = new byte[4 + cardRecord.length];
                data[0] = (byte) (TEXT_LENGTH >> 8);
                data[1] = (byte) TEXT_LENGTH;
                data[2] = (byte) (PHOTO_LENGTH >> 8);
                data[3] = (byte) PHOTO_LENGTH;
                System.arraycopy(cardRecord, 0, data, 4, cardRecord.length);
                return reply(0x90, data);
            }
            default:
                return reply(0x21, new byte[0]); // unknown command
        }
    }

    /**
     * Talks over a stream pair (the Bluetooth socket) on its own thread until stop(): reads each
     * command frame from {@code commands} and writes the reply to {@code replies}.
     */
    public void serve(InputStream commands, OutputStream replies) {
        Thread thread = new Thread(() -> {
            DataInputStream in = new DataInputStream(commands);
            while (!stopped) {
                byte[] reply;
                try {
                    byte[] head = new byte[7];
                    in.readFully(head);
                    byte[] frame = Arrays.copyOf(head, 7 + (((head[5] & 0xFF) << 8) | (head[6] & 0xFF)));
                    in.readFully(frame, 7, frame.length - 7);
                    reply = answer(frame);
                } catch (IOException e) {
                    continue; // the app's writing thread ended between two reads; wait for the next one
                }
                while (!stopped) {
                    try {
                        replies.write(reply);
                        replies.flush();
                        break;
                    } catch (IOException e) {
                        // the app's reading thread has not started yet: keep the reply, try again
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
            }
        }, "sam-reader-device");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    private static byte[] reply(int sw3, byte[] data) {
        int length = 3 + data.length + 1;
        byte[] frame = new byte[7 + length];
        System.arraycopy(PREAMBLE, 0, frame, 0, 5);
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[9] = (byte) sw3;
        System.arraycopy(data, 0, frame, 10, data.length);
        frame[frame.length - 1] = checksum(frame, 5, frame.length - 1);
        return frame;
    }

    private static byte checksum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
