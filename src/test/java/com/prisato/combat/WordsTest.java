package com.prisato.combat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WordsTest {

    @Test
    void readsCountAndShapeWithTheLaterShapeWinning() {
        // Case and extra spaces are ignored; "tight" gives spacing 0.
        Words.Options o = Words.parse("  30   Wedge tight area ");
        assertEquals(30, o.count());
        assertEquals(Formation.Type.WEDGE, o.shape());
        assertEquals(0, o.spacing());
        assertTrue(o.area());
        assertNull(o.error());

        // "all" means a count of 0; a later shape word (here a synonym) replaces an earlier one.
        Words.Options later = Words.parse("12 line all ring");
        assertEquals(0, later.count());
        assertEquals(Formation.Type.CIRCLE, later.shape());

        // Nothing said: every field keeps its default, with no error.
        assertEquals(new Words.Options(0, null, 1, 1, false, false, -1, -1, -1, null), Words.parse(""));
    }

    @Test
    void setsEachOptionItsWordNames() {
        // These words set spacing 2, width 2, mode 1, reach 3 and style 1, plus cancel.
        Words.Options o = Words.parse("spread wide posts far strip cancel");
        assertEquals(2, o.spacing());
        assertEquals(2, o.width());
        assertEquals(1, o.mode());
        assertEquals(3, o.reach());
        assertEquals(1, o.style());
        assertTrue(o.cancel());
        assertFalse(o.area(), "\"posts\" sets the posts mode, not area");

        Words.Options p = Words.parse("post patrol near seek narrow");
        assertTrue(p.area(), "\"post\" sets area");
        assertEquals(2, p.mode());
        assertEquals(1, p.reach());
        assertEquals(0, p.style());
        assertEquals(0, p.width());

        // "normal" puts spacing and width back to their middle values.
        Words.Options n = Words.parse("tight thin normal");
        assertEquals(1, n.spacing());
        assertEquals(1, n.width());
    }

    @Test
    void anUnknownWordRejectsTheWholeOrderNamingIt() {
        Words.Options o = Words.parse("30 wedge Banana area");
        // Comparing against the defaults with the error copied in shows that only the error
        // differs.
        assertEquals(new Words.Options(0, null, 1, 1, false, false, -1, -1, -1, o.error()), o,
                "no partial order survives an unknown word");
        assertNotNull(o.error());
        assertTrue(o.error().contains("\"Banana\""), o.error());
        // The error lists every known word.
        assertTrue(o.error().contains(Words.ALL_WORDS), o.error());

        // A count has at most four digits; a longer number is not understood.
        Words.Options big = Words.parse("12345 line");
        assertTrue(big.error() != null && big.error().contains("\"12345\""), String.valueOf(big.error()));
        // The rejected number leaves the count at its default of 0.
        assertEquals(0, big.count());
    }
}
