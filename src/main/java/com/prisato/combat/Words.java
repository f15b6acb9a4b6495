package com.prisato.combat;

import java.util.Locale;

/**
 * Reads a squad order from words. No Minecraft, so it is unit-testable.
 */
public final class Words {

  /** The shape words, as listed to the player. */
  public static final String SHAPES = "line, column, wedge, square (box), circle, loose";

  public static final String ALL_WORDS =
      "a number or all, a shape (" + SHAPES + "), tight or spread, narrow or wide, "
      + "area, cancel, posts or patrol, short or far, strip or seek";

  private Words() {}

  /** The formation a shape word names, or null if it names none. */
  public static Formation.Type shape(String w) {
    return switch (w.toLowerCase(Locale.ROOT)) {
      case "line", "ranks" -> Formation.Type.LINE;
      case "column", "file" -> Formation.Type.COLUMN;
      case "wedge", "arrow" -> Formation.Type.WEDGE;
      case "box", "square" -> Formation.Type.BOX;
      case "circle", "ring" -> Formation.Type.CIRCLE;
      case "loose", "skirmish" -> Formation.Type.LOOSE;
      default -> null;
    };
  }

  /** A parsed order with {@code error} null, or defaults with {@code error} naming the first
      word that was not understood. */
  public record Options(int count, Formation.Type shape, int spacing, int width,
                        boolean area, boolean cancel,
                        /** -1 not named, 0 seek, 1 strip. */
                        int style,
                        /** -1 not named, 1 posts, 2 patrol. */
                        int mode,
                        /** -1 not named, 1 short, 3 far. */
                        int reach,
                        String error) {}

  /**
   * Reads an order sentence such as "30 wedge tight area". A count of 0 means all.
   */
  public static Options parse(String text) {
    int n = 0;
    Formation.Type shape = null;
    int spacing = 1;
    int width = 1;
    boolean area = false;
    boolean cancel = false;
    int style = -1;
    int mode = -1;
    int reach = -1;
    // One unknown word rejects the whole order, naming that word.
    for (String t : text.trim().split("\\s+")) {
      if (t.isEmpty()) continue;
      String w = t.toLowerCase(Locale.ROOT);
      // Shape words are tried first, so a later shape replaces an earlier one.
      Formation.Type asShape = shape(w);
      if (asShape != null) {
        shape = asShape;
        continue;
      } else if (w.matches("\\d{1,4}")) {
        n = Integer.parseInt(w);
        continue;
      }
      switch (w) {
        case "all", "everyone" -> n = 0;
        // "post" sets area, while "posts" sets the posts mode.
        case "area", "post" -> area = true;
        case "cancel", "off", "stop" -> cancel = true;
        case "posts" -> mode = 1;
        case "patrol" -> mode = 2;
        case "short", "near" -> reach = 1;
        case "far" -> reach = 3;
        case "strip" -> style = 1;
        case "seek" -> style = 0;
        case "tight", "close", "tightly" -> spacing = 0;
        case "spread", "apart" -> spacing = 2;
        case "narrow", "thin" -> width = 0;
        case "wide" -> width = 2;
        case "normal" -> {
          spacing = 1;
          width = 1;
        }
        default -> {
          // On an error every field is a default, so no partial order is acted on.
          return new Options(0, null, 1, 1, false, false, -1, -1, -1,
              "I do not know \"" + t + "\". Use " + ALL_WORDS + ".");
        }
      }
    }
    return new Options(n, shape, spacing, width, area, cancel, style, mode, reach, null);
  }
}
