/*
 * Builds outgoing frames for the tracker and turns received bytes into two-digit hex strings.
 * buildFrame lays out a fixed first byte, the opcode, a flag, the total length, the payload and an
 * XOR checksum. buildAddressFrame fills a 12-byte payload from a colon-separated address.
 * toHexStrings feeds received and written values to the protocol handlers. wrapFrame puts one
 * fixed byte in front of any data.
 */
package org.lanvalix.trackerlib.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE 封包編解碼工具。
 */
public final class PacketCodec {

    private static byte computeChecksum(String h0, String h1, boolean xorAll, String[] payloadHex) {
        // XORs the parsed hex values. For example, "0f" ^ "f0" = 0xff, which becomes the byte -1.
        // When xorAll is false, payloadHex may be null.
        int v = Integer.parseInt(h0, 16) ^ Integer.parseInt(h1, 16);
        if (xorAll) {
            for (String s : payloadHex) {
                v ^= Integer.parseInt(s, 16);
            }
        }
        return (byte) v;
    }

    public static byte[] buildFrame(byte opCode, byte[] payload) {
        // Five bytes are added to the payload: first byte, opcode, flag, length and checksum. For
        // example, a 12-byte payload gives a total of 17 (0x11) with flag 00. Only a 15-byte
        // payload makes the total 20 and sets flag 01.
        final int total = payload.length + 5;
        ByteBuffer bb = ByteBuffer.allocate(total);
        String headerHi = String.format("%02x", (byte) 0xC0);
        String opcodeHex = String.format("%02x", opCode);
        String flag = (total == 20) ? "01" : "00";
        String lenHex = String.format("%02x", total);
        List<String> bodyHex = new ArrayList<>();
        bodyHex.add(flag);
        bodyHex.add(lenHex);
        for (byte b : payload) {
            bodyHex.add(String.format("%02x", b));
        }
        // "CA" is folded into the checksum but is not written into the frame.
        bodyHex.add("CA");
        String[] bodyArr = bodyHex.toArray(new String[0]);
        byte lengthByte = (byte) Integer.parseInt(lenHex, 16);
        byte checksum = computeChecksum(headerHi, opcodeHex, true, bodyArr);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0xC0);
        bb.put(opCode);
        bb.put(flag.equals("01") ? (byte) 1 : (byte) 0);
        bb.put(lengthByte);
        bb.put(payload);
        bb.put(checksum);
        return bb.array();
    }

    public static byte[] buildAddressFrame(String target) {
        // The address needs at least six colon-separated parts, or the indexing below throws
        // ArrayIndexOutOfBoundsException. Each part is parsed as hex.
        String[] pieces = target.split(":");
        byte opcode = (byte) 0xA0;
        // Each of the twelve values is XORed with 0x8A. For example, the part "1F" gives 0x1F ^
        // 0x8A = 0x95.
        byte[] base = {
            computeChecksum("68", "8A", false, null),
            computeChecksum("64", "8A", false, null),
            computeChecksum("6B", "8A", false, null),
            computeChecksum(pieces[0], "8A", false, null),
            computeChecksum(pieces[1], "8A", false, null),
            computeChecksum(pieces[2], "8A", false, null),
            computeChecksum(pieces[3], "8A", false, null),
            computeChecksum(pieces[4], "8A", false, null),
            computeChecksum(pieces[5], "8A", false, null),
            computeChecksum("6D", "8A", false, null),
            computeChecksum("61", "8A", false, null),
            computeChecksum("63", "8A", false, null)
        };
        return buildFrame(opcode, base);
    }

    public static String[] toHexStrings(byte[] value) {
        List<String> hex = new ArrayList<>();
        for (byte b : value) {
            // Bytes are formatted as unsigned lower-case hex. For example, {0x0A, (byte) 0xC0}
            // gives ["0a", "c0"].
            hex.add(String.format("%02x", b));
        }
        return hex.toArray(new String[0]);
    }

    public static byte[] wrapFrame(byte[] data) {
        // The result is one byte longer than data, and data follows the fixed byte unchanged.
        ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x16);
        bb.put(data);
        return bb.array();
    }
}
