package com.lannomex.android.bormdm.app.management.connectivity;

import android.os.SystemClock;

import com.lannomex.android.bormdm.app.AppLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A minimal SNTP client (RFC 4330): one unicast request over UDP port 123. After a successful
 * requestTime, getNtpTime() is the network time that was valid at getNtpReferenceTime(), a value
 * of SystemClock.elapsedRealtime().
 */
public class NtpClient {

    private static final String TAG = "NtpClient";

    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;
    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long ntpTime;
    private long ntpReferenceTime;

    public boolean requestTime(String host, int timeoutMs) {
        int port = NTP_PORT;
        // The setting "ntp.server" (host:port) points the request at another time server.
        String server = System.getProperty("ntp.server");
        if (server != null) {
            host = server.substring(0, server.lastIndexOf(':'));
            port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);

            byte[] buffer = new byte[PACKET_SIZE];
            // LI 0 (no warning), version 4, mode 3 (client).
            buffer[0] = (4 << 3) | 3;

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            if (response.getLength() < PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15) {
                AppLogger.warn(TAG, "Unusable reply from " + host + ": leap=" + leap + ", mode=" + mode + ", stratum=" + stratum);
                return false;
            }

            long originateTime = readTimestamp(buffer, ORIGINATE_OFFSET);
            long receiveTime = readTimestamp(buffer, RECEIVE_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_OFFSET);
            // The server echoes our transmit time as its originate time (rounded to whole ms here).
            if (transmitTime == 0 || Math.abs(originateTime - requestTime) > 1) {
                AppLogger.warn(TAG, "Reply from " + host + " does not match the request");
                return false;
            }

            // Clock offset per RFC 4330: ((T2 - T1) + (T3 - T4)) / 2.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpReferenceTime = responseTicks;
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Request to " + host + " failed: " + e);
            return false;
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpReferenceTime() {
        return ntpReferenceTime;
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds since 1900, 32-bit fraction) as Unix milliseconds.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000L + ((fraction * 1000L) >>> 32);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + SECONDS_1900_TO_1970;
        long fraction = ((millis % 1000L) << 32) / 1000L;
        writeUnsigned32(buffer, offset, seconds);
        writeUnsigned32(buffer, offset + 4, fraction);
    }

    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
