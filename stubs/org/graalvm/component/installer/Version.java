// Stand-in for the host installer's version: dot-separated numbers with an optional "-release".
package org.graalvm.component.installer;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {
    private static final Pattern VERSION = Pattern.compile("([0-9]+(?:\\.[0-9]+)*)(?:-(.+))?");

    private final String text;
    private final int[] numbers;
    private final String release;

    private Version(String text, int[] numbers, String release) {
        this.text = text;
        this.numbers = numbers;
        this.release = release;
    }

    public static Version fromString(String s) {
        Matcher m = VERSION.matcher(s == null ? "" : s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid version: " + s);
        }
        int[] nums = Arrays.stream(m.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
        return new Version(m.group(0), nums, m.group(2));
    }

    public Version onlyVersion() {
        return release == null ? this : fromString(numbersText(numbers));
    }

    public Version installVersion() {
        return fromString(numbersText(Arrays.copyOf(numbers, 3)));
    }

    private static String numbersText(int[] nums) {
        StringBuilder sb = new StringBuilder();
        for (int n : nums) {
            sb.append(sb.length() == 0 ? "" : ".").append(n);
        }
        return sb.toString();
    }

    public String displayString() {
        return text;
    }

    public Match match(Match.Type type) {
        return new Match(this, type);
    }

    @Override
    public String toString() {
        return text;
    }

    public static final class Match implements Predicate<Version> {
        public enum Type {
            INSTALLABLE
        }

        private final Version version;

        /**
         * The type is not kept, so every Match tests for equal first three numbers whatever type
         * was asked for, unlike the host Version, whose match rule depends on the type.
         */
        Match(Version version, Type type) {
            this.version = version;
        }

        @Override
        public boolean test(Version other) {
            return Arrays.equals(version.installVersion().numbers, other.installVersion().numbers);
        }
    }
}
