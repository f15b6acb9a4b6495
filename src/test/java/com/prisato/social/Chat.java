package com.prisato.social;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assertions;

/** What the players are shown while a piece of a test runs: chat and action-bar lines go to stdout. */
public final class Chat {
    private Chat() {
    }

    public static String seen(Runnable steps) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            steps.run();
        } finally {
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** Fails unless every part was shown. */
    public static void shows(String text, String... parts) {
        for (String part : parts) Assertions.assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
    }
}
