package f3;

import app.platform.ImageData;
import app.platform.Pulse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Image checks for excerpt cards and gallery saves; the pulse table of haptic cues.
 */
public final class AppUtils {
  /** The largest image accepted for sharing or saving, 16 MiB like the book-source import cap. */
  public static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
  private static final int MAX_NAME_CHARS = 80;

  private AppUtils() {
  }

  /**
   * An excerpt card is shared as image/png, so only a PNG of at most 16 MiB with a non-empty IHDR
   * header passes.
   */
  public static boolean isValidImage(byte[] bytes) {
    return bytes != null && bytes.length <= MAX_IMAGE_BYTES && "image/png".equals(sniffMime(bytes));
  }

  /** Gallery saves take PNG, JPEG and WebP. */
  public static ImageData prepareGalleryImage(String name, byte[] bytes) {
    return prepare(name, bytes, false);
  }

  /** Book images (covers, illustrations) also come as GIF or BMP. */
  public static ImageData prepareBookImage(String name, byte[] bytes) {
    return prepare(name, bytes, true);
  }

  private static ImageData prepare(String name, byte[] bytes, boolean book) {
    if (bytes == null || bytes.length > MAX_IMAGE_BYTES) {
      throw new IllegalArgumentException("Image size");
    }
    final String mime = sniffMime(bytes);
    if (mime == null || (!book && (mime.equals("image/gif") || mime.equals("image/bmp")))) {
      throw new IllegalArgumentException("Image format");
    }
    return new ImageData(bytes, mime, safeName(name, mime));
  }

  /** The MIME type the leading bytes prove, or null. */
  static String sniffMime(byte[] b) {
    if (b.length >= 33 && startsWith(b, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)
        && startsWith(b, 12, 'I', 'H', 'D', 'R') && readInt(b, 16) > 0 && readInt(b, 20) > 0) {
      return "image/png";
    }
    if (b.length >= 4 && startsWith(b, 0, 0xFF, 0xD8, 0xFF)) {
      return "image/jpeg";
    }
    if (b.length >= 16 && startsWith(b, 0, 'R', 'I', 'F', 'F') && startsWith(b, 8, 'W', 'E', 'B', 'P')) {
      return "image/webp";
    }
    if (b.length >= 10 && (startsWith(b, 0, 'G', 'I', 'F', '8', '7', 'a')
        || startsWith(b, 0, 'G', 'I', 'F', '8', '9', 'a'))) {
      return "image/gif";
    }
    if (b.length >= 26 && startsWith(b, 0, 'B', 'M')) {
      return "image/bmp";
    }
    return null;
  }

  /**
   * The last path segment without control or reserved characters, leading dots or its own
   * extension, at most 80 chars, with the extension of the sniffed type.
   */
  static String safeName(String name, String mime) {
    String base = name == null ? "" : name;
    base = base.substring(Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')) + 1);
    base = base.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
    final int dot = base.lastIndexOf('.');
    if (dot > 0) {
      base = base.substring(0, dot);
    }
    base = base.replaceFirst("^[.\\s]+", "");
    if (base.length() > MAX_NAME_CHARS) {
      base = base.substring(0, MAX_NAME_CHARS);
    }
    if (base.isEmpty()) {
      base = "image-" + System.currentTimeMillis();
    }
    final String extension;
    switch (mime) {
      case "image/jpeg":
        extension = "jpg";
        break;
      case "image/webp":
        extension = "webp";
        break;
      case "image/gif":
        extension = "gif";
        break;
      case "image/bmp":
        extension = "bmp";
        break;
      default:
        extension = "png";
    }
    return base + "." + extension;
  }

  /**
   * The pulses of a haptic cue: each is a gap of delayMs before an 18 ms buzz whose amplitude is
   * the strength's base times scale. Every strength of a cue has the same pulses, so the player can
   * zip its timings with the amplitudes it takes from the standard list.
   */
  public static List<Pulse> pulses(String cue, String strength) {
    if (!"light".equals(strength) && !"standard".equals(strength) && !"strong".equals(strength)) {
      throw new IllegalArgumentException("Unknown haptic strength");
    }
    switch (cue) {
      case "selection":
        return Collections.singletonList(new Pulse(0.6f, 0));
      case "action":
        return Collections.singletonList(new Pulse(1.0f, 0));
      case "detent":
        return Collections.singletonList(new Pulse(0.8f, 0));
      case "pageTurn":
        return Collections.singletonList(new Pulse(0.7f, 0));
      case "shelfStep":
        return Collections.singletonList(new Pulse(0.5f, 0));
      case "longPress":
        return Collections.singletonList(new Pulse(1.2f, 0));
      case "success":
        return Arrays.asList(new Pulse(0.8f, 0), new Pulse(1.2f, 70));
      case "warning":
        return Arrays.asList(new Pulse(1.0f, 0), new Pulse(1.0f, 90));
      case "error":
        return Arrays.asList(new Pulse(1.5f, 0), new Pulse(1.0f, 60), new Pulse(1.5f, 60));
      case "boundary":
        return Collections.singletonList(new Pulse(1.5f, 0));
      default:
        throw new IllegalArgumentException("Unknown haptic cue");
    }
  }

  /** value held within min..max. */
  public static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private static boolean startsWith(byte[] b, int offset, int... expected) {
    for (int i = 0; i < expected.length; i++) {
      if ((b[offset + i] & 0xFF) != expected[i]) {
        return false;
      }
    }
    return true;
  }

  private static int readInt(byte[] b, int offset) {
    return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8
        | (b[offset + 3] & 0xFF);
  }
}
