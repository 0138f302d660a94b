/*
 * Calls TalgoHandoff's static helpers directly against a temporary directory, with no activity, to
 * pin their edge cases. These cover the launch-code format and length, when a sign-in redirect is
 * accepted, the size cap on reads, and the temp file left by private writes.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the handoff jobs rest on. */
public class TalgoHandoffTest {
	/**
	 * Each test gets a fresh directory, so pending files written in one test don't reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String name, String content) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fixes the directory to the temp root and the scheme and host to the app's own, so only the
	 * flags and the query values vary.
	 */
	private boolean accept(boolean singleValues, String code, String state, String error) {
		return TalgoHandoff.acceptAuth(folder.getRoot(), true, TalgoHandoff.SCHEME, TalgoHandoff.AUTH_HOST,
				singleValues, code, state, error);
	}

	@Test
	public void launchCodesAreRefused() {
		// "tlc_" plus 72 copies of a 7-character run plus "abcd" is 4 + 504 + 4 = 512 characters,
		// the longest accepted, and the last case below adds one more.
		String longest = "tlc_" + "a-_.~Z9".repeat(72) + "abcd";
		assertEquals("launch\n" + longest + "\n", TalgoHandoff.parseLaunch(true, longest, null, null, null));
		// Cases: a wrong prefix, nothing after the prefix, a slash, and 513 characters.
		for (String code : new String[] {"abc_x", "tlc_", "tlc_a/b", longest + "a"}) {
			assertNull(code, TalgoHandoff.parseLaunch(true, code, null, null, null));
		}
		assertFalse(TalgoHandoff.mayLaunch(true, true));
		assertFalse(TalgoHandoff.mayLaunch(false, false));
	}

	@Test
	public void signInRedirectsAreRefusedAndThePendingRequestKept() throws Exception {
		assertFalse(accept(true, "c0de", "s1", null));
		// Cases: no final newline, an extra line, a wrong first word, and an empty state.
		for (String pending : new String[] {"pending\ns1", "pending\ns1\nmore\n", "waiting\ns1\n", "pending\n\n"}) {
			write(TalgoHandoff.AUTH_PENDING_FILE, pending);
			assertFalse(pending, accept(true, "c0de", "s1", null));
		}
		write(TalgoHandoff.AUTH_PENDING_FILE, "pending\ns1\n");
		// With a well-formed pending file, the following are refused: a wrong state, an empty
		// state, singleValues false, a code together with an error, and an error outside the
		// accepted form.
		assertFalse(accept(true, "c0de", "s2", null));
		assertFalse(accept(true, "c0de", "", null));
		assertFalse(accept(false, "c0de", "s1", null));
		assertFalse(accept(true, "c0de", "s1", "access_denied"));
		assertFalse(accept(true, null, "s1", "Access-Denied"));
		// None of the refusals wrote a callback or removed the pending file, so the good redirect
		// still matches it.
		assertFalse(new File(folder.getRoot(), TalgoHandoff.AUTH_CALLBACK_FILE).exists());
		assertTrue(accept(true, "c0de", "s1", null));
		assertFalse(new File(folder.getRoot(), TalgoHandoff.AUTH_PENDING_FILE).exists());
	}

	@Test
	public void readSmallRefusesLargeFiles() throws Exception {
		// 512 characters is the cap, and at one more readSmall returns null.
		write("small", "x".repeat(512));
		write("large", "x".repeat(513));
		assertEquals(512, TalgoHandoff.readSmall(new File(folder.getRoot(), "small")).length());
		assertNull(TalgoHandoff.readSmall(new File(folder.getRoot(), "large")));
	}

	@Test
	public void writePrivateLeavesNoTempFile() throws Exception {
		// A stale temp file longer than the new content must neither leak its tail into the target
		// nor stay behind.
		write("name.tmp", "stale and longer");
		assertTrue(TalgoHandoff.writePrivate(folder.getRoot(), "name", "new"));
		assertEquals("new", new String(Files.readAllBytes(new File(folder.getRoot(), "name").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(folder.getRoot(), "name.tmp").exists());
	}
}
