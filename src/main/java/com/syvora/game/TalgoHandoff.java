package com.syvora.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Validates launch and sign-in intents and hands them to the game through private files in the
 * app's files directory.
 */
final class TalgoHandoff {
	static final String AUTH_CALLBACK_FILE = "talgo_auth_callback";
	static final String AUTH_HOST = "auth";
	static final String AUTH_PENDING_FILE = "talgo_auth_pending";
	static final String EXTRA_LAUNCH_CODE = "talgo_launch_code";
	private static final int ERROR_MAX_LENGTH = 64;
	private static final int CODE_MAX_LENGTH = 512;
	static final String HANDOFF_FILE = "talgo_handoff";
	static final String LAUNCH_HOST = "launch";
	/** Prefix shape only. */
	private static final String LAUNCH_PREFIX = "tlc_";
	private static final int PENDING_MAX_BYTES = 512;
	static final String SCHEME = "bluewealth";
	private static final int STATE_MAX_LENGTH = 128;

	private TalgoHandoff() {}

	/**
	 * Returns the private file content to write, or null when no acceptable launch code is present.
	 */
	static String parseLaunch(boolean allowed, String intentLaunchCode, String scheme, String authority, String schemeLaunchCode) {
		if (!allowed) {
			return null;
		}
		if (isLaunchCode(intentLaunchCode)) {
			return LAUNCH_HOST + "\n" + intentLaunchCode + "\n";
		}
		if (SCHEME.equals(scheme) && LAUNCH_HOST.equals(authority) && isLaunchCode(schemeLaunchCode)) {
			return LAUNCH_HOST + "\n" + schemeLaunchCode + "\n";
		}
		return null;
	}

	/**
	 * Returns the authorization <code>state</code> held in a pending file, or null if the
	 * content is not a well-formed request.
	 */
	static String pendingState(String content) {
		if (content == null) {
			return null;
		}
		// Expects "pending\n<state>\n".
		String[] parts = content.split("\n", -1);
		// The -1 limit keeps the trailing empty part, so "pending\nabc\n" splits into ["pending",
		// "abc", ""]. A missing final newline or an extra line gives a length other than 3.
		if (parts.length != 3 || !"pending".equals(parts[0]) || !parts[2].isEmpty() || !isValue(parts[1], STATE_MAX_LENGTH)) {
			return null;
		}
		return parts[1];
	}

	static String parseAuth(
			boolean actionView,
			String pending,
			String scheme,
			String authority,
			boolean singleValues,
			String code,
			String state,
			String oauthError) {
		if (!actionView || !singleValues || !SCHEME.equals(scheme) || !AUTH_HOST.equals(authority)) {
			return null;
		}
		String expectedState = pendingState(pending);
		// The returned state is compared through sameSecret, and an empty expected state never
		// matches.
		if (expectedState == null || !isValue(state, STATE_MAX_LENGTH) || !sameSecret(expectedState, state)) {
			return null;
		}
		// Code and error exclude each other. If both are present, or neither is valid, the
		// redirect yields null.
		if (code != null && oauthError == null && isValue(code, CODE_MAX_LENGTH)) {
			return AUTH_HOST + "\n" + state + "\n" + code + "\n";
		}
		if (code == null && isError(oauthError)) {
			return "auth_error\n" + state + "\n" + oauthError + "\n";
		}
		return null;
	}

	/**
	 * Consumes the pending request exactly once, then atomically replaces any unread callback. The
	 * pending file's successful delete is the only ownership gate, so concurrent entry points cannot
	 * both accept the same consent grant.
	 */
	static boolean acceptAuth(
			File directory,
			boolean actionView,
			String scheme,
			String authority,
			boolean singleValues,
			String code,
			String state,
			String oauthError) {
		File pending = new File(directory, AUTH_PENDING_FILE);
		String content = parseAuth(actionView, readSmall(pending), scheme, authority, singleValues, code, state, oauthError);
		// Deletion comes only after validation, so a mismatched redirect leaves the pending
		// request in place. Only the caller whose delete succeeds goes on to write.
		if (content == null || !pending.delete()) {
			return false;
		}
		return writePrivate(directory, AUTH_CALLBACK_FILE, content);
	}

	static boolean writePrivate(File directory, String name, String content) {
		File file = new File(directory, name);
		File temp = new File(directory, name + ".tmp");
		// Removes a stale temp file so the stream starts from an empty file.
		temp.delete();
		try (FileOutputStream stream = new FileOutputStream(temp)) {
			// Access is cleared for everyone, then granted to the owner only, before any content
			// is written. Any failed change aborts the write.
			if (
					!temp.setReadable(false, false)
					|| !temp.setReadable(true, true)
					|| !temp.setWritable(false, false)
					|| !temp.setWritable(true, true)
					|| !temp.setExecutable(false, false)
			) {
				throw new IOException("permissions");
			}
			stream.write(content.getBytes(StandardCharsets.UTF_8));
			// Synced before the rename so the final name never points at partly written content.
			stream.getFD().sync();
		} catch (IOException exception) {
			temp.delete();
			return false;
		}
		// On failure the previous file, if any, is left as it was.
		if (!temp.renameTo(file)) {
			temp.delete();
			return false;
		}
		return true;
	}

	/** Reads a file of at most PENDING_MAX_BYTES; a larger or unreadable file yields null. */
	static String readSmall(File file) {
		if (!file.isFile() || file.length() > PENDING_MAX_BYTES) {
			return null;
		}
		// One byte larger than the limit, so a file that grew after the length check is read to
		// 513 bytes and rejected.
		byte[] bytes = new byte[PENDING_MAX_BYTES + 1];
		int size = 0;
		try (FileInputStream stream = new FileInputStream(file)) {
			while (size < bytes.length) {
				int read = stream.read(bytes, size, bytes.length - size);
				if (read <= 0) {
					break;
				}
				size += read;
			}
		} catch (IOException exception) {
			return null;
		}
		return size > PENDING_MAX_BYTES ? null : new String(bytes, 0, size, StandardCharsets.UTF_8);
	}

	static boolean sameSecret(String expected, String actual) {
		if (expected == null || actual == null || expected.isEmpty()) {
			return false;
		}
		return MessageDigest.isEqual(
				expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isError(String value) {
		// Allows only lowercase letters, digits and underscores, e.g. "access_denied".
		if (value == null || value.isEmpty() || value.length() > ERROR_MAX_LENGTH) {
			return false;
		}
		for (int index = 0; index < value.length(); index += 1) {
			char character = value.charAt(index);
			if (
					(character < 'a' || character > 'z')
					&& (character < '0' || character > '9')
					&& character != '_'
			) {
				return false;
			}
		}
		return true;
	}

	private static boolean isLaunchCode(String value) {
		return isValue(value, CODE_MAX_LENGTH)
				&& value.startsWith(LAUNCH_PREFIX)
				&& value.length() > LAUNCH_PREFIX.length();
	}

	private static boolean isValue(String value, int maxLength) {
		if (value == null || value.isEmpty() || value.length() > maxLength) {
			return false;
		}
		for (int index = 0; index < value.length(); index += 1) {
			char character = value.charAt(index);
			// Letters, digits and "-_.~" only. A newline can never enter the newline-separated
			// file formats.
			if (
					(character < 'a' || character > 'z')
					&& (character < 'A' || character > 'Z')
					&& (character < '0' || character > '9')
					&& character != '-' && character != '_' && character != '.' && character != '~'
			) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A launch request is accepted only from a VIEW intent that is not browsable.
	 */
	static boolean mayLaunch(boolean actionView, boolean browsable) {
		return actionView && !browsable;
	}

}
