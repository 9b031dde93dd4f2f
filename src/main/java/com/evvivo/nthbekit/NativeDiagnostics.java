/*
 * Writes a diagnostics report file through the native library and reads process memory figures.
 * The shorter exportFile overloads pass null for the boot time file, section names and texts and
 * the cancellation, so every export goes through the last overload. That overload checks its
 * arguments, makes sure the directory exists and hands everything to native code with an optional
 * cancel handle. It turns a null file name into either a cancellation or an error carrying the
 * native code.
 */
package com.evvivo.nthbekit;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;

/**
 * JNI entry points for exporting the diagnostics report and reading process memory.
 */
public final class NativeDiagnostics {
	static {
		System.loadLibrary("nthbekit_jni");
	}

	public static long[] processMemory() {
		return nativeProcessMemory();
	}

	public static File exportFile(File directory,
			long environmentUid,
			int environmentGid,
			int environmentPid,
			String environmentTime,
			String runtimeTime,
			String librarySourceEpoch,
			String[] facts,
			String[] runtime) {
		return exportFile(
		    directory,
		    environmentUid,
		    environmentGid,
		    environmentPid,
		    environmentTime,
		    runtimeTime,
		    librarySourceEpoch,
		    facts,
		    runtime,
		    null);
	}

	public static File exportFile(File directory,
			long environmentUid,
			int environmentGid,
			int environmentPid,
			String environmentTime,
			String runtimeTime,
			String librarySourceEpoch,
			String[] facts,
			String[] runtime,
			File exactBootTime) {
		return exportFile(
		    directory,
		    environmentUid,
		    environmentGid,
		    environmentPid,
		    environmentTime,
		    runtimeTime,
		    librarySourceEpoch,
		    facts,
		    runtime,
		    exactBootTime,
		    null,
		    null,
		    null);
	}

	public static File exportFile(File directory,
			long environmentUid,
			int environmentGid,
			int environmentPid,
			String environmentTime,
			String runtimeTime,
			String librarySourceEpoch,
			String[] facts,
			String[] runtime,
			File exactBootTime,
			String[] authoredNames,
			String[] authoredTexts,
			ExportCancel cancellation) {
		Objects.requireNonNull(directory);
		// facts and runtime are paired by index, so they must have the same length. Section names
		// and texts must be either both null or both present with equal lengths, and one null with
		// the other present is rejected.
		if (facts.length != runtime.length)
			throw new IllegalArgumentException("Runtime keys and values differ");
		if ((authoredNames == null) != (authoredTexts == null)
		    || (authoredNames != null && authoredNames.length != authoredTexts.length))
			throw new IllegalArgumentException("Section names and texts differ");
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new DiagnosticsExportException(-9);
		// The handle acquired here is released in the finally block whether the export succeeds,
		// fails or is cancelled.
		final var cancelHandle = cancellation == null ? 0 : cancellation.acquire();
		try {
			final var error = new int[1];
			final var timeFile = exactBootTime == null ? null : exactBootTime.getAbsolutePath();
			final var name = nativeExportFile(
			    directory.getAbsolutePath(),
			    environmentUid,
			    environmentGid,
			    environmentPid,
			    environmentTime,
			    runtimeTime,
			    librarySourceEpoch,
			    facts,
			    runtime,
			    timeFile,
			    authoredNames,
			    authoredTexts,
			    cancelHandle,
			    error);
			// A null name is read as cancellation only if the token's released flag is set, read
			// under the token's lock; otherwise the code the native side wrote into error[0] is
			// thrown.
			if (name == null && cancellation != null) {
				final boolean cancelled;
				synchronized (cancellation) {
					cancelled = cancellation.released;
				}
				if (cancelled)
					throw new CancellationException(
					    "Diagnostics export cancelled");
			}
			if (name == null)
				throw new DiagnosticsExportException(error[0]);
			// The native side returns only a name, so the file is rebuilt relative to the given
			// directory.
			return new File(directory, name);
		} finally {
			if (cancellation != null)
				cancellation.release();
		}
	}

	private static native String nativeExportFile(String directory,
			long environmentUid,
			int environmentGid,
			int environmentPid,
			String environmentTime,
			String runtimeTime,
			String librarySourceEpoch,
			String[] facts,
			String[] runtime,
			String exactBootTime,
			String[] authoredNames,
			String[] authoredTexts,
			long cancelToken,
			int[] error);

	private static native long[] nativeProcessMemory();

	private NativeDiagnostics() {}
}
