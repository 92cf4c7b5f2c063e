/*
 * Holds two name strings and the service and characteristic UUIDs used for the BLE link. It also
 * has helpers that turn hex-string fields of a split packet into integers, epoch seconds, or a
 * header check. The hex helpers take bytes in wire order and treat the last argument as most
 * significant.
 */
package org.lanvalix.trackerlib.protocol2;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

final public class BleProtocolConstants {
    static public String primaryName = "TaoTao";
    static public String secondaryName = "RedAnt";

    public static final UUID customServiceUuid = UUID.fromString("a899ffc0-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID customWriteUuid = UUID.fromString("a899ffc1-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID customNotifyUuid = UUID.fromString("a899ffc2-b5a3-f393-e0a9-e50e24dcca9e");

    public static final UUID serviceUuid = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID characteristicUuidFfe9 = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB");
    public static final UUID characteristicUuidFfe4 = UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB");

    /**
     * Concatenates high byte first, so parseHexPair("34", "12") returns 0x1234, which is 4660.
     */
    public static int parseHexPair(String s1, String s0) {
        return Integer.parseInt(s0 + s1, 16);
    }

    public static int parseHexQuad(String s3, String s2, String s1, String s0) {
        // Any value above 0x7FFFFFFF, such as s0 "80", makes parseInt throw NumberFormatException.
        return Integer.parseInt(s0 + s1 + s2 + s3, 16);
    }

    public static long toEpochSeconds(String year, String month, String day, String hour, String minute, String second) {
        String str;
        long lg = 0;
        str = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        // Parses in the JVM default time zone, and the lenient default rolls out-of-range fields
        // over, so month "13" becomes January of the next year.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = df.parse(str);
            lg = date.getTime() / 1000;
        }catch (ParseException e) {
            // A parse failure only prints the stack trace, so the method returns 0.
            e.printStackTrace();
        }

        return lg;
    }

    public static boolean matchesKidsHeader(String[] header) {
        boolean blEqual = true;
        byte[] bytes;
        List<String> al = new ArrayList<>();
        String[] s_bytes;

        bytes = "KIDSBRACELET".getBytes(Charset.forName("US-ASCII"));
        for (byte b: bytes) {
            // Produces lowercase two-digit hex, and equals is case-sensitive, so uppercase header
            // fields never match.
            al.add(String.format("%02x", b));
        }
        s_bytes = al.toArray(new String[0]);

        // header[0] is skipped. A header of length 0 or 1 returns true, and one longer than 13
        // elements throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < header.length; i++) {
            if (!header[i].equals(s_bytes[i - 1])) {
                blEqual = false;
            }
        }

        return blEqual;
    }
}
