/*
 * Converts IPv4 addresses to and from unsigned 32-bit values held in longs, so that toCIDR can
 * split an address range into aligned CIDR blocks and CIDR can give back the first and last
 * address of a block from its address and prefix. Every method goes through the same two private
 * conversions, and all arithmetic keeps only the low 32 bits.
 */
package com.quavitec.privacy.utils.blocker;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/*
 * IPv4 range arithmetic for the tunnel routes: a range is split into the CIDR blocks that cover
 * it exactly, e.g. 0.0.0.0 ... 126.255.255.255 gives 0.0.0.0/2, 64.0.0.0/3, 96.0.0.0/4, ...
 */
public class IPUtil {

    public static List<CIDR> toCIDR(String start, String end) throws UnknownHostException {
        return toCIDR(InetAddress.getByName(start), InetAddress.getByName(end));
    }

    public static List<CIDR> toCIDR(InetAddress start, InetAddress end) {
        List<CIDR> listResult = new ArrayList<>();
        long from = inet2long(start);
        long to = inet2long(end);
        while (from <= to) {
            // Largest block aligned on from that does not pass to
            long size = (from == 0 ? 1L << 32 : from & -from);
            while (size > to - from + 1)
                size >>= 1;
            int prefix = 32 - Long.numberOfTrailingZeros(size);
            listResult.add(new CIDR(long2inet(from).getHostAddress(), prefix));
            from += size;
        }
        return listResult;
    }

    public static InetAddress minus1(InetAddress address) {
        return long2inet(inet2long(address) - 1);
    }

    public static InetAddress plus1(InetAddress address) {
        return long2inet(inet2long(address) + 1);
    }

    private static long inet2long(InetAddress address) {
        long result = 0;
        if (address != null)
            for (byte b : address.getAddress())
                result = (result << 8) | (b & 0xFF);
        return result;
    }

    private static InetAddress long2inet(long value) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException ignored) {
            // Four bytes are always a valid IPv4 address
            return null;
        }
    }

    public static class CIDR implements Comparable<CIDR> {
        public String address;
        public int prefix;

        public CIDR(String ip, int prefix) {
            this.address = ip;
            this.prefix = prefix;
        }

        public InetAddress getStart() {
            return long2inet(inet2long(getAddress()) & mask());
        }

        public InetAddress getEnd() {
            return long2inet((inet2long(getAddress()) & mask()) | (~mask() & 0xFFFFFFFFL));
        }

        private InetAddress getAddress() {
            try {
                return InetAddress.getByName(this.address);
            } catch (UnknownHostException ignored) {
                return null;
            }
        }

        private long mask() {
            return (0xFFFFFFFFL << (32 - this.prefix)) & 0xFFFFFFFFL;
        }

        @Override
        public int compareTo(@NonNull CIDR other) {
            // Blocks are ordered by start address alone, so two blocks with the same start but
            // different prefixes compare as equal.
            return Long.compare(inet2long(getStart()), inet2long(other.getStart()));
        }
    }
}
