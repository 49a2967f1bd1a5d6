package com.dorrolor.combination.lock;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugUtils {

	public static Typeface primaryFont = null;

	public static Typeface secondaryFont = null;

	public static float letterSpacing = 0.0f;

	public static float fontScale = 1.0f;

	public static String featurePattern = "( - )|( )|(,)|( Feat )|( Feat. )|( Feat)|( Feat.)|( feat )|( feat. )|( feat)|( feat.)|( Ft )|( Ft. )|( Ft)|( Ft.)|( ft )|( ft. )|( ft)|( ft.)";

	/**
	 * False whenever ComboLockService.verifier is null.
	 */
	public static boolean isDebugAccountActive() {
		if (ComboLockService.verifier != null) {
			boolean hasDebugAccount = ComboLockService.verifier
					.checkDebugAccount(ComboLockService.verifier.androidId);
			return hasDebugAccount;
		}
		return false;
	}

	public static class HelpContentExtractor {

		/**
		 * Copies the help_content.jar asset byte for byte to destination and returns the new file.
		 * Returns null if the asset cannot be opened or the copy throws an IOException.
		 */
		public static File copyHelpContentZip(Context context, String destination) {

			InputStream inputstream = null;
			try {
				inputstream = context.getAssets().open("help_content.jar");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			try {
				File myFile = new File(destination);
				OutputStream myOutput = new FileOutputStream(myFile);

				byte[] buffer = new byte[1024];
				int length;
				// read() returns -1 at end of stream, which ends the loop. Each chunk is at most
				// 1024 bytes.
				while ((length = inputstream.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.close();
				inputstream.close();

				return myFile;
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return null;
		}

		public static void extractHelpContent(Context context,
				String destination) {
			try {

				if (destination == null || destination.length() == 0) {
					destination = DebugUtils.getMiscDirectory().getAbsolutePath();
					SVG.svgZipDirectory = destination;
				}

				int numExtractedZip = 0;

				// The count comes from SVG.svgZipDirectory, so the copy of help_content.zip placed
				// in destination counts as one entry once it is there.
				File extractedHelpIcons = new File(SVG.svgZipDirectory);

				if (extractedHelpIcons != null && extractedHelpIcons.exists()) {
					numExtractedZip = extractedHelpIcons.list().length;
				}

				// Extract zips if not done already...
				if (numExtractedZip < 41) {
					DebugLog.logDebug("UI Engine", "Extract Zips.", false, true);

					// Copy zip from assets to storage.
					File temp_zip = copyHelpContentZip(context,
							destination + "/help_content.zip");

					// Unzip archive in the destination directory
					HelpContentExtractor.unzipTo(temp_zip, destination);
				} else {
					DebugLog.logDebug("UI Engine", numExtractedZip
							+ " Zips already extracted", false, true);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Creates destDir first so extractAll has a target. A null fZip, or a file that is not an
		 * archive, fails inside net.lingala.zip4j.core.ZipFile.
		 */
		public static void unzipTo(File fZip, String destDir)
				throws CloneNotSupportedException {

			ensureDirectory(destDir, "");

			try {
				// Initiate the ZipFile
				net.lingala.zip4j.core.ZipFile zip = null;
				zip = new net.lingala.zip4j.core.ZipFile(fZip);

				if (zip.isEncrypted()) {
					zip.setPassword("ZIP_PASSWORD");
				}

				// Extract the zip file into the destination
				// directory.
				zip.extractAll(destDir);
			} catch (net.lingala.zip4j.exception.ZipException e) {
				e.printStackTrace();
			}
		}

		/**
		 * root_dir and dir_name are joined with no separator, so dir_name must carry its own
		 * leading slash if one is needed. A failed mkdirs is only logged.
		 */
		private static void ensureDirectory(final String root_dir,
				String dir_name) {

			File folder = new File(root_dir + dir_name);
			if (!folder.isDirectory()) {
				if (!folder.mkdirs()) {
					DebugLog.logVerbose("Boom-Decompressor",
							"Failed to create folder " + folder.getName(),
							false, true);
				}
			}
		}
	}

	/**
	 * Both fonts are loaded and cached on first call, whichever type is asked for. fontType 0
	 * returns the primary font and any other value returns the secondary.
	 */
	public static final Typeface getFont(Context context, int fontType) {

		// Load Custom Fonts
		if (DebugUtils.primaryFont == null) {
			DebugUtils.primaryFont = Typeface.createFromAsset(
					context.getAssets(), "fonts/liquid_crystal_normal.otf");
		}

		if (DebugUtils.secondaryFont == null) {
			DebugUtils.secondaryFont = Typeface.createFromAsset(
					context.getAssets(), "fonts/Gravity-Book.ttf");
		}

		if (fontType == 0) {
			return DebugUtils.primaryFont;
		}
		return DebugUtils.secondaryFont;
	}

	/**
	 * Walks the view tree depth first. Every TextView, including Buttons because Button extends
	 * TextView, gets the typeface and the theme text color, so the Button branch is never reached.
	 */
	public static void applyTypeface(ViewGroup viewGroup, Typeface typeface) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				applyTypeface((ViewGroup) v, typeface);
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(typeface);
				try {
					((TextView) v)
							.setTextColor(SvgCache
									.getThemeTextColor(AppHelper.appContext));
				} catch (Exception tex) {

				}
			} else if (v instanceof Button) {
				((Button) v).setTypeface(typeface);
			}
		}
	}

	/**
	 * Returns null if the directory does not exist and cannot be created, so callers that
	 * dereference the result need it to exist.
	 */
	public static File getMiscDirectory() {
		File miscDirectory = new File(ComboLockService.appContext.getFilesDir()
				+ "/Misc/", "zip");
		if (!miscDirectory.exists()) {
			if (!miscDirectory.mkdirs()) {
				return null;
			}
		}
		return miscDirectory;
	}

	/**
	 * In every method, a message with enableDebug set, sent while the verifier library is loaded,
	 * is printed only for a debug account and never falls through to the enableRelease branch.
	 */
	public static class DebugLog {
		/**
		 * Debug log method.
		 * 
		 * @param tag
		 * @param message
		 * @param enableDebug
		 *            {@code true} to print logs only for a debug account while
		 *            the verifier library is loaded
		 * @param enableRelease
		 *            {@code true} to print logs otherwise
		 */
		public static void logDebug(String tag, String message,
				boolean enableDebug, boolean enableRelease) {
			try {
				if (Verifier.libraryLoaded == true && enableDebug == true) {
					if (DebugUtils.isDebugAccountActive() == true) {
						Log.d(tag, message);
					}
				} else if (enableRelease == true) {
					Log.d(tag, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Verbose log method.
		 * 
		 * @param tag
		 * @param message
		 * @param enableDebug
		 *            {@code true} to print logs only for a debug account while
		 *            the verifier library is loaded
		 * @param enableRelease
		 *            {@code true} to print logs otherwise
		 */
		public static void logVerbose(String tag, String message,
				boolean enableDebug, boolean enableRelease) {
			try {
				if (Verifier.libraryLoaded == true && enableDebug == true) {
					if (DebugUtils.isDebugAccountActive() == true) {
						Log.v(tag, message);
					}
				} else if (enableRelease == true) {
					Log.v(tag, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Error log method.
		 * 
		 * @param tag
		 * @param message
		 * @param enableDebug
		 *            {@code true} to print logs only for a debug account while
		 *            the verifier library is loaded
		 * @param enableRelease
		 *            {@code true} to print logs otherwise
		 */
		public static void logError(String tag, String message,
				boolean enableDebug, boolean enableRelease) {
			try {
				if (Verifier.libraryLoaded == true && enableDebug == true) {
					if (DebugUtils.isDebugAccountActive() == true) {
						Log.e(tag, message);
					}
				} else if (enableRelease == true) {
					Log.e(tag, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Warning log method.
		 * 
		 * @param tag
		 * @param message
		 * @param enableDebug
		 *            {@code true} to print logs only for a debug account while
		 *            the verifier library is loaded
		 * @param enableRelease
		 *            {@code true} to print logs otherwise
		 */
		public static void logWarning(String tag, String message,
				boolean enableDebug, boolean enableRelease) {
			try {
				if (Verifier.libraryLoaded == true && enableDebug == true) {
					if (DebugUtils.isDebugAccountActive() == true) {
						Log.w(tag, message);
					}
				} else if (enableRelease == true) {
					Log.w(tag, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Info log method.
		 * 
		 * @param tag
		 * @param message
		 * @param enableDebug
		 *            {@code true} to print logs only for a debug account while
		 *            the verifier library is loaded
		 * @param enableRelease
		 *            {@code true} to print logs otherwise
		 */
		public static void logInfo(String tag, String message,
				boolean enableDebug, boolean enableRelease) {
			try {
				if (Verifier.libraryLoaded == true && enableDebug == true) {
					if (DebugUtils.isDebugAccountActive() == true) {
						Log.i(tag, message);
					}
				} else if (enableRelease == true) {
					Log.i(tag, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
