/*
 * Keeps one shared instance that unpacks a bundled "php" asset tree into the app's private data
 * directory, runs its stop and start shell scripts, and then reads the port and ua values those
 * scripts leave in files. instance must be called first so that context is set. initPHPEnv then
 * fills app_dir, port and ua, which the getters return and which stay null unless set.
 * copyFileOrDir and copyFile report failure only through the shared copyFailed flag, which
 * initPHPEnv resets before copying and checks afterwards.
 */
package com.evvivo.nthbe.android.application;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.calrito.lib.kit.network.utils.Utils;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NthbeServiceManager {

	private static final Logger log = Logger
			.getLogger(NthbeServiceManager.class.getName());

	/**
	 * Created lazily by instance and reused for every later call, so a context passed on a later
	 * call is ignored.
	 */
	private static NthbeServiceManager singleton = null;

	private Context context;

	private String app_dir;
	private String port;
	private String ua;
	/**
	 * Set by either copy method when an asset fails to copy; it means something only between its
	 * reset and its check in initPHPEnv.
	 */
	private boolean copyFailed;

	private NthbeServiceManager() {
	}

	// Synchronized
	public static NthbeServiceManager instance(final Context context) {
		// The null check and the creation run under one lock, so two threads cannot both build an
		// instance; a failure in construction or init is rethrown unchecked.
		synchronized(NthbeDataManager.class) {
			if (singleton == null) {
				try {
					singleton = new NthbeServiceManager();
					singleton.init(context);
				} catch (Exception e) {
					log.log(Level.WARNING, "exception in test case", e);
					throw new RuntimeException(e);
				}
			}
			return singleton;
		}
	}

	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine drops line terminators and none are added back, so a file holding "8080\n"
		// yields "8080"; content with several lines is joined with no separators.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}

	private void copyFile(String filename, String app_dir) {
		AssetManager assetManager = this.context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			String newFileName = app_dir + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1; only the count actually read is
			// written, so the last partial chunk is not padded.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
			PZLogger.info("NthbeServiceManager Copied File filename="
					+ filename);
		} catch (Exception e) {
			// The failure is not rethrown; it only sets copyFailed so initPHPEnv can remove the
			// partly copied tree.
			PZLogger.info("NthbeServiceManager Copied File error %s", e);
			copyFailed = true;
		} finally {
			Utils.closeQuietly(in);
			Utils.closeQuietly(out);
		}

	}

	private void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		// Children are deleted first because a directory must be empty before delete succeeds;
		// listFiles returns null for a plain file, which ends the recursion.
		f.delete();
	}

	private void copyFileOrDir(String path, String app_dir) {
		AssetManager assetManager = this.context.getAssets();

		String assets[] = null;
		try {
			assets = assetManager.list(path);
			// An asset path with no listed entries is treated as a file. For example "php" lists
			// "bin", so app_dir/php is created and "php/bin" is recursed into; its entries, such
			// as "php/bin/start.sh", are then copied to app_dir/php/bin/start.sh.
			if (assets.length == 0) {
				copyFile(path, app_dir);
			} else {
				String fullPath = app_dir + "/" + path;
				File dir = new File(fullPath);
				// mkdir creates only the last level; the parent already exists because the
				// recursion creates directories top-down.
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					copyFileOrDir(path + "/" + assets[i], app_dir);
				}
			}
		} catch (Exception e) {
			PZLogger.info("NthbeServiceManager copyFileOrDir error %s", e);
			copyFailed = true;
		}
	}

	private String getStringFromFile(String filePath) throws IOException {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	private void init(final Context context) {

		this.context = context;

	}

	public String getApp_dir() {
		return app_dir;
	}

	public String getPort() {
		return port;
	}

	public String getUa() {
		return ua;
	}

	public void initPHPEnv() {

		String sdcard = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Derived from the package name, so package a.b gives /data/data/a.b.
		app_dir = "/data/data/" + context.getPackageName();
		
		File outdir = new File(app_dir + "/php/");
		// Assets are unpacked only when the php directory is missing; after a failed copy the
		// partial tree is deleted so that the next call retries the whole copy.
		if(!outdir.exists() ){
			copyFailed = false;
			copyFileOrDir("php", app_dir);
			if (copyFailed) {
				deleteRecursive(outdir);
			}
		}

		// exec shell
		Process process;
		try {
			// Makes stop.sh and start.sh executable, then runs stop.sh and then start.sh from
			// php/bin; with &&, a failed step skips the rest. start.sh also gets the external
			// storage path.
			process = Runtime.getRuntime().exec(
					new String[] {
							"/system/bin/sh",
							"-c",
							"cd " + app_dir
									+ "/php/bin && chmod 700 ./stop.sh"
									+ " && chmod 700 ./start.sh"
									+ " && ./stop.sh " + app_dir
									+ " && ./start.sh " + app_dir + " "
									+ sdcard });
			// Blocks until the shell exits, so the port and ua files are read only after start.sh
			// has finished.
			process.waitFor();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Read port
		port = null;
		try {
			// If the file cannot be read, the exception is only printed and port stays null; the
			// same holds for ua below.
			port = getStringFromFile(app_dir + "/php/bin/port");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Read ua
		ua = null;
		try {
			ua = getStringFromFile(app_dir + "/php/bin/ua");
		} catch (Exception e) {
			e.printStackTrace();
		}

		PZLogger.info("NthbeServiceManager PHP ENV init success");
	}

	public void setApp_dir(String app_dir) {
		this.app_dir = app_dir;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUa(String ua) {
		this.ua = ua;
	}

}
