package com.prisato.gametest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.prisato.util.PathDebug;

import net.minecraft.client.main.Host;
import net.minecraft.gametest.framework.GameTestRunner;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * The mod's @GameTest methods (PathingTests), run by the host's game-test runner in a booted world:
 * one JUnit test per game test and run (all are run twice in a row), failing with the runner's reason.
 */
class PathingGameTests {
    /**
     * Runs the game tests in a booted host and turns each result line into a dynamic test, so
     * every game test passes or fails by name.
     */
    @TestFactory
    Stream<DynamicTest> pathingGameTests() {
        // Saved before the boot so the finally block can put path logging back as it was.
        boolean debug = PathDebug.enabled;
        Host host = Host.boot();
        List<String> results = new ArrayList<>();
        try {
            // Two runs in a row start at two different ticks: a game test must not pass at one only.
            results.addAll(GameTestRunner.runAll(host.level(), PathingTests.class));
            results.addAll(GameTestRunner.runAll(host.level(), PathingTests.class));
        } finally {
            host.stop();
            // The game tests switch path logging on for good; later tests in this JVM get it back as it was.
            PathDebug.enabled = debug;
        }
        List<DynamicTest> tests = new ArrayList<>();
        for (String line : results) {
            // Lines come as "name: result", and a line without ": " throws here. The first 7 are
            // the first run and the rest the second, so this rests on PathingTests holding 7 game
            // tests.
            String name = line.substring(0, line.indexOf(": ")) + (tests.size() < 7 ? "" : " (second run)");
            String result = line.substring(line.indexOf(": ") + 2);
            // The check sits inside the dynamic test, so one failing game test does not hide the
            // others.
            tests.add(DynamicTest.dynamicTest(name, () -> Assertions.assertEquals("passed", result, name)));
        }
        // 7 game tests times 2 runs. A missing or extra test fails the factory, and the message
        // lists every raw line.
        Assertions.assertEquals(14, tests.size(), "game tests found: " + results);
        return tests.stream();
    }
}
