/*
 * Parses a MAC address string into a long holding its 48 bits. Ordering, equality and hashing all
 * compare that long, and toString emits one hexDigits entry per nibble, most significant first.
 */
package app.network;

/**
 * Holds a 6 byte MAC address as 12 hex digits.
 */
public final class MacAddress implements Comparable<MacAddress> {

  public static final String[] MESSAGES = new String[] {
      decode(""),
      decode(""),};

  public static int guard;
  public long value;

  /**
   * Input that is not 12 characters long keeps only its hex digits. For example,
   * "00:1A:2B:3C:4D:5E" (17 characters) becomes "001A2B3C4D5E". The cleaned form is used only if
   * it has exactly 12 digits; otherwise the original length goes into the exception.
   */
  public MacAddress(String mac) {
    int flag = guard;
    if (mac.length() != 12) {
      StringBuilder sb = new StringBuilder(12);
      for (int i = 0; i < mac.length(); i++) {
        char c = mac.charAt(i);
        if ((c >= '0') && (c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
          sb.append(c);
        }
        if (flag != 0) {
          break;
        }
      }
      if (sb.length() == 12) {
        mac = sb.toString();
      }
    }

    if (mac.length() != 12) {
      throw new IllegalArgumentException(mac.length() + MESSAGES[1]);
    }
    // A 12-character input skips the filtering, so parseLong may see a sign. "-0000000001A" parses
    // to -26, which is rejected below. Other non-hex characters make parseLong throw
    // NumberFormatException.
    value = Long.parseLong(mac, 16);
    if (value < 0) {
      throw new IllegalArgumentException(MESSAGES[0]);
    }
  }

  @Override
  public int compareTo(MacAddress o) {
    return this.value < o.value ? -1 : (o.value < this.value ? 1 : 0);
  }

  public long getValue() {
    return value;
  }

  @Override
  public boolean equals(Object other) {
    // Any object that is not a MacAddress makes the cast throw, and the catch turns that into
    // false.
    if (other == null) return false;
    try {
      return value == ((MacAddress) other).value;
    } catch (ClassCastException e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits, so addresses that differ only in their top 16 bits share a hash.
    // That is still consistent with equals.
    return (int) value;
  }

  /** @return mac address representation as 12 hex digits */
  @Override
  public String toString() {
    int flag = guard;
    StringBuilder sb = new StringBuilder(12);
    for (int i = 11; i >= 0; i--) {
      // For the value 0x001A2B3C4D5E, i = 11 takes bits 44–47 (0) and i = 0 takes the lowest
      // nibble (0xE).
      int t = (int) ((value >> (4 * i)) & 0x0F);
      sb.append(hexDigits[t]);
      if (flag != 0) {
        break;
      }
    }
    return sb.toString();
  }

  public static final char[] hexDigits = new char[] {};

  /**
   * Uses the same cyclic five-key XOR scheme as the other decoders, with its own key values.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 33;
          break;
        case 1:
          key = 96;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 43;
          break;
        default:
          key = 14;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
}
