package net.dalmedex.installer.common;

import java.util.Arrays;

/**
 * A dotted version such as an ICE link version (1.57.0.3) or a catalog version (2015.03.07rc),
 * with a build number. Versions compare part by part on each part's leading digits, a missing part
 * counting as 0, so 1.57 equals 1.57.0.0 and 1.57.0.10 comes after 1.57.0.9; the build number
 * is compared last.
 */
public class Version implements Comparable<Version> {
	private final String text;
	private final long[] parts;
	private final int build;

	public Version(String text, int build) {
		this.text = (text == null) ? "" : text.trim();
		this.build = build;
		String[] tokens = this.text.isEmpty() ? new String[0] : this.text.split("\\.");
		long[] values = new long[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			String digits = tokens[i].trim().replaceAll("^(\\d*).*$", "$1");
			values[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
		}
		int length = values.length;
		while (length > 0 && values[length - 1] == 0) {
			length--;
		}
		this.parts = Arrays.copyOf(values, length);
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			long part = (i < parts.length) ? parts[i] : 0;
			long otherPart = (i < other.parts.length) ? other.parts[i] : 0;
			if (part != otherPart) {
				return Long.compare(part, otherPart);
			}
		}
		return Integer.compare(build, other.build);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Version) && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(parts) + build;
	}

	@Override
	public String toString() {
		return text;
	}
}
