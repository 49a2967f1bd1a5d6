/*
 * Renders the lock screen's themed images from SVG assets and icon fonts into Android bitmaps, and
 * keeps parsed documents, textures, typefaces and shaders in static fields for reuse. Theme
 * choices come from shared preferences: a value such as "simple_c1_c2_c3_rotation" is parsed by
 * applyLinearThemeGradient or applyRadialThemeGradient and written into a named gradient of a
 * loaded document before it is drawn. svgGlobal is one shared, mutable document:
 * applyBackgroundGradient copies the chosen background gradient into its "current_gradient"
 * element, and copyLinearGradientStops and copyRadialGradientStops later read those stops for knob
 * and thumb images. Images inside a document are supplied at render time by one of three
 * resolvers, which read the texture name and caches that the render methods set just before
 * drawing.
 */
package com.dorrolor.combination.lock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.caverock.androidsvg.SerializableMatrix;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * All members are static. decodeIcon, renderThemedSvgBitmap, renderMiscBackgroundBitmap,
 * applyLinearThemeGradient and scaleBitmap are synchronized on the class object; the other methods
 * take no lock.
 */
public final class SvgCache {
	
	/**
	 * Target size that knobBezelResolver compares with the decoded bezel texture and writes to the
	 * log.
	 */
	public static int centerTextureWidth = 0;
	public static int centerTextureHeight = 0;
	public static Bitmap bitmapR;
	public static Bitmap bitmapS;
	/**
	 * Gradient shaders for icon glyphs; decodeIcon sets both to null on each call, so
	 * applyIconShaders builds them again from the current theme preferences and text size.
	 */
	private static Shader blueIconShader;
	private static Shader whiteIconShader;
	/**
	 * Size of the last bitmap made by decodeIcon's font branch, before any downscale; the drawable
	 * branch uses a local of the same name and leaves these alone.
	 */
	private static int iconWidth;
	private static int iconHeight;	
	
	/**
	 * Surface texture decoded once by surfaceTextureResolver, turned a quarter turn, and returned
	 * for every later image request while it stays non-null.
	 */
	public static Bitmap textureBackground = null;
	/**
	 * Bezel texture decoded once by knobBezelResolver, turned -90 degrees, and reused while it
	 * stays non-null.
	 */
	public static Bitmap knobBezelTexture = null;
	public static Bitmap bitmapA = null;

	public static boolean textureFlagC = true;
	
	private static final Random random = new Random();
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	
	private static Typeface typefaceS = null;
	/**
	 * Icon typefaces are created from their assets on the first font-icon call to decodeIcon and
	 * kept in these fields from then on.
	 */
	private static Typeface fontAwesomeTypeface = null;

	/**
	 * Button documents cached by renderButtonBitmap: the first file loaded for the normal or the
	 * pressed state is reused for every later call of that kind, together with any gradient
	 * changes made to it.
	 */
	public static SVG svgNormal;
	public static SVG svgPressed;
	public static SVG svgExtra;
	/**
	 * Shared background document, loaded on first use by whichever method needs it first. Its
	 * element tree is edited in place (gradient stops, texture visibility, registered resolver),
	 * so each render sees whatever the previous call left in it.
	 */
	public static SVG svgGlobal;
	
	/**
	 * Points at the "current_gradient" element of svgGlobal; copyLinearGradientStops and
	 * copyRadialGradientStops read their source stops from it.
	 */
	public static SVG.SvgLinearGradient svgCurrentBackgroundGradient;

	/**
	 * Matched by substring against gradient ids in applyBackgroundGradient. A value containing
	 * "none" turns off the background copy and the lookups of current_gradient, and one containing
	 * "current" skips the id search in the surface texture path.
	 */
	public static String gradientIDString = "dark_arc_90degrees_gradient";
	
	private static String TAG = "Utils_Images";
	
	private static final Paint antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * White stroke paint; a stroke width of 0 is the Android hairline, drawn one device pixel wide
	 * at any canvas scale.
	 */
	private static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		strokePaint.setStrokeWidth(0);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFFFFFFFF);
	};
	
	public static boolean boolTextureSwitcherB = false;
	
	/**
	 * Colours for the default white icon gradient; applyIconShaders pairs them with the positions
	 * 0.6, 0.8 and 1.0.
	 */
	public static int[] getWhiteGradientColors(Context c) {
		
    	Resources resources = c.getResources();
    	return resources.getIntArray(R.array.colors_gradient_white);
    }
	
	/**
	 * Each theme entry has the form colour_offset; only the part before the first underscore is
	 * kept, and the last entry is dropped, so four entries give three colours. A colour that
	 * Color.parseColor cannot read throws out of this method.
	 */
	public static int[] getThemeColorInts(Context c) {

        String[] sTemp = getThemeColorStrings(c);
        
        int split = 0;

        int[] colors = new int[sTemp.length-1];

        while(split<colors.length){
        	colors[split] = Color.parseColor(sTemp[split].split("_")[0]);
        	split += 1;
        }
        
        return colors;
    }
	
	/**
	 * Reads the offset after the first underscore of each entry, for example an entry ending in
	 * "_0.5" gives 0.5. The last entry is skipped the same way as in getThemeColorInts, so both
	 * arrays have equal length and can be passed together to LinearGradient.
	 */
	public static float[] getThemeColorOffsets(Context c) {

        String[] sTemp = getThemeColorStrings(c);
        
        int split = 0; 

        float[] offsets = new float[sTemp.length-1];

        while(split<offsets.length){
        	String color = sTemp[split].split("_")[0];
        	offsets[split] = Float.parseFloat(sTemp[split].split("_")[1]);
        	split += 1;
        }
        
        return offsets;
    }
	
	/**
	 * Picks the theme array by preference flags in fixed priority: pink, then turquoise, then
	 * gold, with blue when none is set; if two flags are on, the earlier one in this order wins.
	 */
	public static String[] getThemeColorResources(Context c) {

        int res = R.array.theme_blue_colors_svg;
        
        if(AppHelper.prefs.getBoolean("enable_pink_theme", false)){
			res = R.array.theme_pink_colors_svg;
		}
		else if(AppHelper.prefs.getBoolean("enable_turquoise_theme", false)){
			res = R.array.theme_turquoise_colors_svg;
		}
		else if(AppHelper.prefs.getBoolean("enable_gold_theme", false)){
			res = R.array.theme_gold_colors_svg;
		}
        
        return c.getResources().getStringArray(res);
    }
	
	/**
	 * Same selection as getThemeColorResources; getThemeColorInts and getThemeColorOffsets read
	 * their entries through this method.
	 */
	public static String[] getThemeColorStrings(Context c) {

        int res = R.array.theme_blue_colors_svg;
        
        if(AppHelper.prefs.getBoolean("enable_pink_theme", false)){
			res = R.array.theme_pink_colors_svg;
		}
		else if(AppHelper.prefs.getBoolean("enable_turquoise_theme", false)){
			res = R.array.theme_turquoise_colors_svg;
		}
		else if(AppHelper.prefs.getBoolean("enable_gold_theme", false)){
			res = R.array.theme_gold_colors_svg;
		}
        
        return c.getResources().getStringArray(res);
    }
	
	/**
	 * Returns the first colour of the "theme_text_whites" preference, whose value is split on
	 * underscores with colours in segments 1 to 3. A value of 10 characters or fewer, too few
	 * segments or an unreadable colour falls back to R.color.boom_white.
	 */
	public static int getThemeTextColor(Context c) {

		int resColor = 0;
		
		if (AppHelper.prefs.getString("theme_text_whites", "").length() > 10) {

			try {
				
				String strTheme = null;

				final String prefsColorTheme = AppHelper.prefs.getString("theme_text_whites", strTheme);			

				// Only segment 1 is used below; the suffixes _0, _0.5 and _1 follow the shape of
				// the other theme parsers and are split off again at once.
				String[] stringArray = {prefsColorTheme.split("_")[1]+"_0", prefsColorTheme.split("_")[2]+"_0.5", prefsColorTheme.split("_")[3]+"_1"};

				DebugUtils.DebugLog.logDebug(TAG, "Text simple color change): " + stringArray[0], false, true);

				int color = SvgCache.parseColorString(stringArray[0].split("_")[0]);
				
				resColor = color;
				
			} catch (Exception e1) {
				
				e1.printStackTrace();
				resColor = c.getResources().getColor(R.color.boom_white);
			}

		} else {
			
			resColor = c.getResources().getColor(R.color.boom_white);
		}

		return resColor;
	}
	
	/**
	 * Returns every linear gradient in svgGlobal, loading the document first when it is still
	 * null, or null when loading or the lookup throws.
	 */
	public static List<SVG.SvgObject> getGradientElements(Context c) {

		try {

			String res = "drawables/background_gradients_lite.svg";

			// The file choice matters only while svgGlobal is null; once loaded, the same document
			// is used whatever defaultButtonSize becomes later.
			if (AppHelper.defaultButtonSize >= 60) {

				res = "drawables/lock_misc_bg.svg";
			}

			if (svgGlobal == null) {
				
				svgGlobal = SVG.getFromAsset(c.getAssets(), res);

				DebugUtils.DebugLog.logDebug(TAG, "svgGlobal has been reloaded", false, true);
			}

			List<SVG.SvgObject> listSvgObjects = svgGlobal.getElementsByTagName(SVG.SvgLinearGradient.class);

			return listSvgObjects;
			

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Draws svgGlobal into a preview bitmap after copying the gradient whose id is reference into
	 * its "current_gradient" element and hiding the texture group. Because svgGlobal is shared,
	 * the copied stops and the hidden texture remain in the document for later renders.
	 */
	public static Bitmap createBackgroundGradientBitmap(Context c, String reference, boolean isChangeGradient) {

		try {
			
			Bitmap bitmap = null;

			String res = "drawables/background_gradients_lite.svg";

			if (AppHelper.defaultButtonSize >= 60) {

				res = "drawables/lock_misc_bg.svg";
			}

			if (svgGlobal == null) {
				
				svgGlobal = SVG.getFromAsset(c.getAssets(), res);

				DebugUtils.DebugLog.logDebug(TAG, "svgGlobal has been reloaded", false, true);
			}

			// Fits the view box inside 300 by 220 pixels keeping its aspect: a 600 by 300 view box
			// gives ratios 0.73 and 0.5, the smaller 0.5 wins, and the bitmap is 300 by 150.
			float scale = (float) 220 / svgGlobal.getDocumentViewBox().height();

			float scaleX = (float) 300 / svgGlobal.getDocumentViewBox().width();

			scale = Math.min(scaleX, scale);

			int w = (int) (svgGlobal.getDocumentViewBox().width() * scale);
			int h = (int) (svgGlobal.getDocumentViewBox().height() * scale);

			Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);

			SVG.SvgLinearGradient gradientToChange = (SVG.SvgLinearGradient) svgGlobal.getElementById("current_gradient");
			SVG.SvgLinearGradient gradientToCopy = (SVG.SvgLinearGradient) svgGlobal.getElementById(reference);
			SVG.Group grp = (SVG.Group) svgGlobal.getElementById("theme_texture");

			// Emptying the list in place removes the stops of earlier calls; without it the new
			// stops would be appended after the old ones.
			if (gradientToChange != null) {

				List<SVG.SvgObject> listofOld = gradientToChange.children;
				listofOld.clear();
				gradientToChange.children = listofOld;
				
				DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient cleared", false, true);
			}
			else {
				
				DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient null", false, true);
			}
			
			// A document without a "theme_texture" group throws here; the exception is printed and
			// drawing continues.
			try {
				
				grp.style = new SVG.Style();
				grp.style.setDisplay(false);
				
				DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - enableGrainyTextures false", false, true);
				
			} catch (Exception e) {

				e.printStackTrace();
			}

			// If either gradient id is missing, the exception lands in the catch below and the
			// document is drawn with whatever stops current_gradient has.
			try {

				gradientToChange.x1 = gradientToCopy.x1;
				gradientToChange.x2 = gradientToCopy.x2;
				gradientToChange.y1 = gradientToCopy.y1;
				gradientToChange.y2 = gradientToCopy.y2;
				
				int gradientCount = gradientToCopy.children.size();

				int i = 0;

				// the last stop of the source gradient is not copied
				while (i < gradientCount - 1) {

					try {

						// The source Stop objects themselves are added, so current_gradient and
						// the source gradient share them.
						gradientToChange.children.add(gradientToCopy.children.get(i));
						
						DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - Gradient children added: " + i, false, true);
						
						i += 1;

					} catch (Exception e) {

						e.printStackTrace();
						break;
					}
				}


			} catch (Exception e) {

				e.printStackTrace();
			}

			// Render DPI lets androidsvg convert lengths given in physical units such as mm or pt
			// into pixels for this device.
			svgGlobal.setRenderDPI(c.getResources().getDisplayMetrics().densityDpi);

			svgGlobal.renderToCanvas(canvas);
			
			bitmap = newBitmap;

			return bitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Draws svgGlobal at the same preview size with the texture group shown, its image supplied by
	 * textureImageResolver, which decodes the drawable named by reference.
	 */
	public static Bitmap createThemeTextureBitmap(Context c, String reference, boolean isChangeGradient) {

		try {
			
			Bitmap bitmap = null;

			String res = "drawables/background_gradients_lite.svg";

			if (AppHelper.defaultButtonSize >= 60) {

				res = "drawables/lock_misc_bg.svg";
			}

			if (svgGlobal == null) {
				
				svgGlobal = SVG.getFromAsset(c.getAssets(), res);

				DebugUtils.DebugLog.logDebug(TAG, "svgGlobal has been reloaded", false, true);
			}

			float scale = (float) 220 / svgGlobal.getDocumentViewBox().height();

			float scaleX = (float) 300 / svgGlobal.getDocumentViewBox().width();

			scale = Math.min(scaleX, scale);

			int w = (int) (svgGlobal.getDocumentViewBox().width() * scale);
			int h = (int) (svgGlobal.getDocumentViewBox().height() * scale);

			Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);

			SVG.Group grp = (SVG.Group) svgGlobal.getElementById("theme_texture");
			
			grp.style = new SVG.Style();
			grp.style.setDisplay(true);
			
			// These statics must be set before renderToCanvas, since textureImageResolver reads
			// them when the document requests its image; they stay set after return until
			// renderMiscBackgroundBitmap or the knob texture branch of renderSvgBitmap change
			// them.
			useProvidedTextureName = true;
			providedTextureName = reference;
			
			// The registration stays on svgGlobal after this call, so later renders of the shared
			// document use this resolver until another one is registered.
			svgGlobal.registerExternalFileResolver(textureImageResolver);

			svgGlobal.setRenderDPI(c.getResources().getDisplayMetrics().densityDpi);

			svgGlobal.renderToCanvas(canvas);
			
			bitmap = newBitmap;

			return bitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	public static Map<String, Bitmap> bitmapCache = null;
	/** The rendered theme images, shared by every screen; null until first rendered or after a theme change. */
	public static Bitmap numberScreenBitmap, miscBackgroundBitmap, miscBackgroundCopy, centerBackgroundBitmap, lockBaseBitmap,
			knobBitmap, smallKnobBitmap, infoDisplayBitmap, glassEffectBitmap, buttonDefaultBitmap, buttonPressedBitmap,
			upArrowBitmap, downArrowBitmap, groupHeaderBitmap, quickAccessHeaderBitmap, actionBarBackground,
			screenGlare, infoGlare, buttonSurface, buttonOutline;
	public static int miscRenderWidth, miscRenderHeight, knobRenderWidth, knobRenderHeight;

	/** Empties a thumbnail cache, recycling its bitmaps when asked. */
	public static void releaseCache(Map<String, Bitmap> cache, boolean recycle) {
		if (cache == null) return;
		// Recycling frees each bitmap's pixels, so it is only right when nothing still draws them;
		// the map is cleared either way.
		if (recycle) {
			for (Bitmap bitmap : cache.values()) {
				if (bitmap != null) bitmap.recycle();
			}
		}
		cache.clear();
	}
	
	public static Bitmap bitmapF = null;
	public static Bitmap bitmapG = null;
	public static Bitmap bitmapH = null;
	public static Bitmap bitmapI = null;
	public static Bitmap bitmapJ = null;
	public static Bitmap bitmapM = null;
	public static Bitmap bitmapN = null;
	public static Bitmap bitmapO = null;
	public static Bitmap bitmapP = null;
	public static Bitmap bitmapQ = null;
	public static Bitmap bitmapT = null;
	public static Bitmap bitmapU = null;
	public static Bitmap bitmapV = null;
	public static Bitmap bitmapW = null;
	public static Bitmap bitmapX = null;

	public static Bitmap bitmapY = null;

	public static int mainTextureWidth = 0;
	public static int mainTextureHeight = 0;
	
	private static Typeface typefaceU = null;
	private static Typeface fontelloTypeface = null;
	
	private static Typeface typiconsTypeface = null;

	public static int spareCount = 10;

	/**
	 * Builds an icon bitmap either from a drawable resource named rawIconResource or, when
	 * isFontIconArray is set, by drawing the glyph string rawIconResource in an icon font chosen
	 * from fontIconName. When defaultButtonSize is below 50 and useMemory is true it returns null
	 * without drawing. The method is synchronized, so two calls do not interleave on the shared
	 * shader fields it resets.
	 */
	public synchronized static Bitmap decodeIcon(Context context, String rawIconResource, String fontIconName, BitmapFactory.Options options, boolean isFakeBoldText, boolean isFontIconArray, float textSize, int defaultIconHeight, boolean isBlueIcon, boolean useMemory) {
		
		// Raises the calling thread's priority to foreground; the change stays on that thread
		// after the method returns.
		Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
		
		boolean recycleIcons = true;
		
		if(AppHelper.defaultButtonSize < 50 && useMemory == true){
			
			recycleIcons = false;
		}
		
		try {

			// Looks up a caller's method name from the stack for the log only; any failure is
			// printed and ignored.
			String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();

			DebugUtils.DebugLog.logDebug(TAG, "Decode Icon: " + fontIconName + " (Called from: " + methodName + ")", false, true);

		} catch (Exception e) {

			e.printStackTrace();
		}

		if(recycleIcons){
	
			Bitmap bitmapFinal = null;
			
			Resources res = context.getResources();
	
			// Cleared so applyIconShaders builds fresh shaders for this call's text size and
			// theme.
			blueIconShader = null;
	        whiteIconShader = null;
	                
			if (!isFontIconArray) {
	
				// inScaled false keeps the drawable at its stored pixel size instead of scaling it
				// to the screen density.
				options.inScaled = false;
	
				bitmapFinal = BitmapFactory.decodeResource(res, AppHelper.appContext.getResources().getIdentifier(rawIconResource, "drawable", AppHelper.appContext.getPackageName()), options);
	
				int iconWidth = res.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
	
				DebugUtils.DebugLog.logDebug(TAG, "Icon Container: width (" + iconWidth + "), height (" + defaultIconHeight + ")", false, true);
				DebugUtils.DebugLog.logDebug(TAG, "Icon before scaling: width (" + bitmapFinal.getWidth() + "), height (" + bitmapFinal.getHeight() + ")", false, true);
	
				
				// Shrinks only, keeping aspect, by the smaller of the height and width ratios: a
				// 96 by 96 drawable with defaultIconHeight 48 and a 64 px width limit gives
				// min(0.5, 0.67) = 0.5, so 48 by 48.
				if(bitmapFinal.getHeight()>defaultIconHeight){
					
					float scaleWidth = (float) defaultIconHeight / bitmapFinal.getHeight();
		            float scaleHeight = (float) iconWidth / bitmapFinal.getWidth();
		            
		            scaleWidth = Math.min(scaleHeight, scaleWidth);
		            
		            bitmapFinal = scaleBitmap(bitmapFinal, scaleWidth, scaleWidth);
				}
				
				DebugUtils.DebugLog.logDebug(TAG, "Icon after scaling: width (" + bitmapFinal.getWidth() + "), height (" + bitmapFinal.getHeight() + ")", false, true);
	
			} else {
				
				DebugUtils.DebugLog.logDebug(TAG, "Icon Fontsize: " + textSize, false, true);
	
				Paint paintType = new Paint();
	
				paintType.setAntiAlias(true);
				paintType.setDither(true);
				
				// This one glyph is filled and stroked; below it also gets the theme text colour
				// and fake bold instead of a shader.
				if(fontIconName.contains("ftel_icon_left_open_big")){
					
					paintType.setStyle(Paint.Style.FILL_AND_STROKE);
				}
				else {
				
					paintType.setStyle(Paint.Style.FILL);
				}
				
				paintType.setDither(true);
				paintType.setFilterBitmap(true);
				paintType.setAntiAlias(true);
				
				paintType.setTextAlign(Paint.Align.CENTER);
				
				if(fontAwesomeTypeface == null){
					
					fontAwesomeTypeface  = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
				}
				
				if(fontelloTypeface == null){
					
					fontelloTypeface  = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
				}
				
				if(typiconsTypeface == null){
					
					typiconsTypeface  = Typeface.createFromAsset(context.getAssets(), "fonts/typicons.ttf");
				}
	
				// The substrings are checked in this order and the first match picks the font; a
				// name containing none of them keeps the paint's default typeface.
				if (fontIconName.contains("fa_")) {
	
					paintType.setTypeface(fontAwesomeTypeface);
	
				}  else if (fontIconName.contains("ftel_")) {
	
					paintType.setTypeface(fontelloTypeface);
	
				}  else if (fontIconName.contains("ty_")) {
	
					paintType.setTypeface(typiconsTypeface);
				}
				
				paintType.setTextSize(textSize);
				
				Rect bounds = new Rect();
	
				// calculate the rect for the icon font
				paintType.getTextBounds(rawIconResource, 0, rawIconResource.length(), bounds);
	
				int tryTxtSize = (int) textSize;
				
				// The height ratio uses integer division. For example, defaultIconHeight 48 with
				// bounds height 20 gives 2, so the size becomes 2 × textSize. A glyph taller than
				// the target, or with empty bounds, keeps the size.
				if(textSize < defaultIconHeight && bounds.height() > 0){
					
					tryTxtSize = (int) (Math.max(1, defaultIconHeight / bounds.height()) * textSize);
				}
				
				paintType.setTextSize(tryTxtSize);
				// Bounds are measured again at the new size; the bitmap height and the baseline
				// below use these values.
				paintType.getTextBounds(rawIconResource, 0, rawIconResource.length(), bounds);
				
				// Fraction of the glyph height used when placing the baseline; names containing
				// "gift" use the full height.
				float iconResHeight = 0.9f;
				
				if(fontIconName.contains("gift")){
					
					iconResHeight = 1.0f;
				}
				
				// The bitmap is 1.18 times the measured text width and 1.18 times the glyph
				// height, or 2.35 times the height for fake bold text: a glyph 40 px tall gives a
				// 47 px bitmap, or 94 px when bold.
				float staticHValue = 1.18f;
				float staticWValue = 1.18f;
				
				if(isFakeBoldText){
					
					if(fontIconName.contains("media_icon")){
						
						staticHValue = 2.35f;
						
						iconResHeight = 0.75f;
					}
					else {
						
						staticHValue = 2.35f;
					}
				}
				
				float maxTextSize = bounds.height() * staticHValue;
				
				int defaultButtonHeightSize = res.getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
				
				// When the target height equals the action button's minimum height, the bitmap
				// height becomes twice the glyph height for either icon colour, replacing the
				// factor chosen above.
				if(defaultIconHeight == defaultButtonHeightSize){
					
					if(isBlueIcon){

						maxTextSize = bounds.height() * 2;
					}
					else {

						maxTextSize = bounds.height() * 2;
					}
				}
			
				// The casts truncate; a glyph whose bounds have zero height or width gives a zero
				// dimension, and Bitmap.createBitmap throws for that.
				bitmapFinal = Bitmap.createBitmap((int) (staticWValue*paintType.measureText(rawIconResource)), (int) (maxTextSize), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapFinal);
	
				int iW = bitmapFinal.getWidth();
				int iH = bitmapFinal.getHeight();
	
				// Stores the unscaled size in the static fields; the downscale further down does
				// not update them.
				iconWidth = iW;
				iconHeight = iH;
	
				// Builds a shader only where the field is still null, which it is after the reset
				// at the top of this call.
				applyIconShaders(context, rawIconResource, paintType, bounds, isBlueIcon);
	
				if(fontIconName.contains("ftel_icon_left_open_big")){
					
					paintType.setTextSize(tryTxtSize);
					paintType.setColor(getThemeTextColor(AppHelper.appContext));
										
					paintType.setFakeBoldText(true);
				}
				else {
					
					paintType.setTextSize(tryTxtSize);
					// Where a shader is set it replaces this colour; with a null shader the glyph
					// is drawn black.
					paintType.setColor(0xFF000000);
	
					if (isBlueIcon) {
	
						paintType.setShader(blueIconShader);
	
					} else {
	
						paintType.setShader(whiteIconShader);
					}
				}
				
				// Shadow offset 2.5 px right and 1 px down with blur radius 0.5; the stroke width
				// only affects the glyph drawn with FILL_AND_STROKE.
				if(isFakeBoldText || fontIconName.contains("ftel_icon_left_open_big")){
					
					paintType.setShadowLayer(0.5f, 2.5f, 1.0f, 0xFF000000);
					paintType.setStrokeWidth(10);
				}

	
				float iconW = paintType.measureText(rawIconResource);
	
				float iconH = bounds.height();
	
				// Align.CENTER centres the text on iW / 2, and the baseline y = (iH + glyph height
				// × iconResHeight) / 2; for iH 47 and a 40 px glyph at 0.9 that is (47 + 36) / 2 =
				// 41.5.
				canvas.drawText(rawIconResource, iW / 2.0f, (iH + (bounds.height() * iconResHeight)) / 2.0f, paintType);
				
				int defaultIconWidth = res.getDimensionPixelSize(R.dimen.actionbar_icon_size);
				
				// On small button sizes the result is shrunk the same way as the drawable branch,
				// with the action bar icon size as the width limit.
				if(AppHelper.defaultButtonSize <= 50) {
					
					if(bitmapFinal.getHeight()>defaultIconHeight){
						
						float scaleWidth = (float) defaultIconHeight / bitmapFinal.getHeight();
			            float scaleHeight = (float) defaultIconWidth / bitmapFinal.getWidth();
			            
			            scaleWidth = Math.min(scaleHeight, scaleWidth);
			            
			            bitmapFinal = scaleBitmap(bitmapFinal, scaleWidth, scaleWidth);
					}
				}
	
				try {
	
					DebugUtils.DebugLog.logDebug(TAG, "decodeIcon - Icon Container: width (" + defaultIconWidth + "), height (" + defaultIconHeight + ")", false, true);
	
					// Logging only: a side above 700 px is reported as an error, but the bitmap is
					// returned unchanged.
					if ((bitmapFinal.getWidth() > 700) || (bitmapFinal.getHeight() > 700)) {
	
						DebugUtils.DebugLog.logError(TAG, "decodeIcon - Final Bitmap: width (" + bitmapFinal.getWidth() + "), height (" + bitmapFinal.getHeight() + ")", false, true);
						DebugUtils.DebugLog.logError(TAG, "decodeIcon - rawIconResource: " + fontIconName, false, true);
	
					} else {
	
						DebugUtils.DebugLog.logInfo(TAG, "decodeIcon - Final Bitmap: width (" + bitmapFinal.getWidth() + "), height (" + bitmapFinal.getHeight() + ")", false, true);
					}
	
				} catch (Exception e) {
	
					e.printStackTrace();
				}
			}
	
			return bitmapFinal;
			
		}
		
		return null;
	}

	public static boolean textureFlagB = true;

	/**
	 * Drawable name passed by textureImageResolver and knobBezelResolver; decodeSurfaceTexture
	 * uses it only when useProvidedTextureName is true.
	 */
	public static String providedTextureName = "";
	
	/**
	 * Supplies the image for svgGlobal's texture group once renderMiscBackgroundBitmap registers
	 * it. Fonts are created from the asset named family plus ".ttf", and Typeface.createFromAsset
	 * throws when that asset is missing.
	 */
	public static SVGExternalFileResolver surfaceTextureResolver = new SVGExternalFileResolver() {
		@Override
		public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {

			return Typeface.createFromAsset(AppHelper.appContext.getAssets(), fontFamily + ".ttf");
		}

		@Override
		public Bitmap resolveImage(String filename) {

			Bitmap rawTextureBG = null;

			try {
				
				BitmapFactory.Options options = BitmapHelper.createDecodeOptions();

				options.inScaled = false;

				String textureName = AppHelper.prefs.getString("current_surface_texture", "wall_silver");

				if (textureBackground == null) {

					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: textureName (rawTextureBG null): " + textureName, false, true);

				} else {

					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: textureName (rawTextureBG not null): " + textureName, false, true);

				}

				// the decoded texture is kept for later renders
				if (textureBackground == null) {

					textureName = AppHelper.prefs.getString("current_surface_texture", "wall_silver");

					// The preference name is passed either way, so useProvidedTextureName does not
					// change which drawable is decoded here.
					textureBackground = SvgCache.decodeSurfaceTexture(options, AppHelper.appContext.getApplicationContext(), 0, textureName, useProvidedTextureName);
					
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: textureName after decodeTexture: " + textureName, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: rawTextureBG Width: " + textureBackground.getWidth(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: rawTextureBG Height: " + textureBackground.getHeight(), false, true);
					
					// Turned a quarter turn right after decoding, so the width and height read
					// below are swapped from the drawable's own.
					textureBackground = BitmapHelper.rotateBitmap(textureBackground, 90.0f);

					float scaleWidth = (float) mainTextureHeight / textureBackground.getHeight();
					float scaleHeight = (float) mainTextureWidth / textureBackground.getWidth();

					scaleWidth = Math.min(scaleHeight, scaleWidth);
					
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: rawTextureBG Final Width: " + textureBackground.getWidth(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: rawTextureBG Final Height: " + textureBackground.getHeight(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: mainTextureWidth: " + mainTextureWidth, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: mainTextureHeight: " + mainTextureHeight, false, true);
				}

				rawTextureBG = textureBackground;

				return rawTextureBG;

			} catch (Exception e) {
				
				return rawTextureBG;
			}
		}
	};
	
	/**
	 * Decodes a fresh texture on every request, with no cache, from providedTextureName when
	 * useProvidedTextureName is true and from the current_surface_texture preference otherwise.
	 */
	public static SVGExternalFileResolver textureImageResolver = new SVGExternalFileResolver() {
		@Override
		public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {

			return Typeface.createFromAsset(AppHelper.appContext.getAssets(), fontFamily + ".ttf");
		}

		@Override
		public Bitmap resolveImage(String filename) {

			Bitmap rawTextureBG = null;

			try {
				
				BitmapFactory.Options options = BitmapHelper.createDecodeOptions();

				options.inScaled = false;
				
				// inSampleSize 4 keeps every fourth pixel in each direction, so a 1024 by 1024
				// drawable decodes to 256 by 256, a sixteenth of the memory.
				options.inSampleSize = 4;
				
				rawTextureBG = BitmapHelper.rotateBitmap(SvgCache.decodeSurfaceTexture(options, AppHelper.appContext.getApplicationContext(), 0, providedTextureName, useProvidedTextureName), 90.0f);

			} catch (Exception e) {
				
				return rawTextureBG;
			}
			
			return rawTextureBG;
		}
	};
	
	/**
	 * When true, decodeSurfaceTexture takes its name from the caller instead of the preference;
	 * createThemeTextureBitmap sets it, while renderMiscBackgroundBitmap and the knob texture
	 * branch of renderSvgBitmap set it back to false.
	 */
	public static boolean useProvidedTextureName = false;
	
	/**
	 * Supplies the bezel image for lock_base documents in renderSvgBitmap. It decodes at full size
	 * without sampling, turns the result -90 degrees and caches it in knobBezelTexture, so the
	 * texture chosen on the first request is returned while that field stays non-null.
	 */
	public static SVGExternalFileResolver knobBezelResolver = new SVGExternalFileResolver() {
		@Override
		public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {

			return Typeface.createFromAsset(AppHelper.appContext.getAssets(), fontFamily + ".ttf");
		}

		@Override
		public Bitmap resolveImage(String filename) {

			Bitmap rawTextureBG = null;

			try {
				
				BitmapFactory.Options options = BitmapHelper.createDecodeOptions();

				if (knobBezelTexture == null) {

					// renderSvgBitmap sets useProvidedTextureName to false before registering this
					// resolver, so the name comes from the current_surface_texture preference, not
					// from providedTextureName.
					knobBezelTexture = SvgCache.decodeSurfaceTexture(options, AppHelper.appContext.getApplicationContext(), 0, providedTextureName, useProvidedTextureName);
					
					float scaleWidth = (float) centerTextureHeight / knobBezelTexture.getHeight();
					float scaleHeight = (float) centerTextureWidth / knobBezelTexture.getWidth();

					scaleWidth = Math.max(scaleHeight, scaleWidth);
					
					knobBezelTexture = BitmapHelper.rotateBitmap(knobBezelTexture, -90.0f);
					
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: knobBezelTextureBG Width: " + knobBezelTexture.getWidth(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: knobBezelTextureBG Height: " + knobBezelTexture.getHeight(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: centerTextureWidth: " + centerTextureWidth, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: centerTextureHeight: " + centerTextureHeight, false, true);
				}

				return knobBezelTexture;

			} catch (Exception e) {
				
				return rawTextureBG;
			}
		}
	};
	
	/**
	 * decodeType 0 reads the current_surface_texture preference and 1 reads
	 * current_background_texture; any other value returns null. ignoreDefault replaces the stored
	 * name with preferenceTextureType, but only when the preference key exists; with no key the
	 * wall_silver drawable is decoded in either case.
	 */
	public static Bitmap decodeSurfaceTexture(BitmapFactory.Options options, Context context, int decodeType, String preferenceTextureType, boolean ignoreDefault) {
		
		Bitmap textureBG = null;

		if (decodeType == 0) {

			if (AppHelper.prefs.contains("current_surface_texture")) {

				String textureName = AppHelper.prefs.getString("current_surface_texture", "wall_silver");
				
				if (ignoreDefault) {

					textureName = preferenceTextureType;
				}
				
				try {

					// The name is looked up as a drawable of this package; a name with no drawable
					// yields identifier 0, no bitmap is decoded and null is returned, so callers
					// have to handle null.
					textureBG = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(textureName, "drawable", context.getPackageName()), options);

				} catch (Exception e) {

					e.printStackTrace();
				}


			} else {

				try {

					textureBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_silver, options);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		} else if (decodeType == 1) {

			if (AppHelper.prefs.contains("current_background_texture")) {

				String textureName = AppHelper.prefs.getString("current_background_texture", "wall_silver");

				if (ignoreDefault) {
					
					textureName = preferenceTextureType;
				}
				
				try {

					textureBG = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(textureName, "drawable", context.getPackageName()), options);

				} catch (Exception e) {

					e.printStackTrace();
				}

			} else {

				try {

					textureBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_silver, options);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		
		return textureBG;
	}

	/**
	 * Parses fileName afresh, sizes a bitmap for it, themes the knob gradients of lock_base and
	 * knob files, and draws the document; other files are drawn as stored. A thrown exception,
	 * such as from a null gradientReference, is printed and null is returned.
	 */
	public static Bitmap renderSvgBitmap(Context c, String fileName, String gradientReference, int reqWidth, int reqHeight) {
		try {

			String prefsKey;
			Bitmap resultBitmap;

			SVG svgSample = SVG.getFromAsset(c.getAssets(), fileName);

			// With reqHeight above 0 the document fits inside reqWidth by reqHeight; otherwise the
			// height ratio is 0 or less and max picks the width ratio. For a 200 by 100 view box,
			// 100 by 100 gives min(1, 0.5) = 0.5 and 100 by 0 gives max(0.5, 0) = 0.5, both 100 by
			// 50.
			float scale = reqHeight / svgSample.getDocumentViewBox().height();
			float scaleX = reqWidth / svgSample.getDocumentViewBox().width();

			if (reqHeight > 0) {
				scale = Math.min(scaleX, scale);
			} else {
				scale = Math.max(scaleX, scale);
			}

			int w = (int) (svgSample.getDocumentViewBox().width() * scale);
			int h = (int) (svgSample.getDocumentViewBox().height() * scale);
			
			// On small button sizes, images without "thumb" in gradientReference use RGB_565, two
			// bytes per pixel and no alpha, so areas the SVG leaves transparent stay black.
			if (AppHelper.defaultButtonSize <= 50) {
				
				if (gradientReference.toLowerCase().contains("thumb")) {
					
					resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				}
				else {
					
					resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				}
				
			}
			else {
				
				resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			
			Canvas canvas = new Canvas(resultBitmap);
			
			canvas.setDensity(c.getResources().getDisplayMetrics().densityDpi);

			if (fileName.toLowerCase().contains("lock_base")) {

				// The image texture branch positions the bezel using svgGlobal's view box, so
				// svgGlobal must already be loaded; when it is null the exception ends the call
				// with null.
				if (AppHelper.prefs.getBoolean("use_image_knob_texture", false)) {

					SVG.Group grp = (SVG.Group) svgSample.getElementById("theme_texture");
					SVG.Image svgKnobTexture = (SVG.Image) grp.getChildren().get(0);

					SerializableMatrix textureTransform = new SerializableMatrix();

					float scaleFactor = 0.35372636f;

					// the texture image is centered on the global background document
					float svgX = ((svgGlobal.getDocumentViewBox().width() - (svgKnobTexture.width.floatValue() * scaleFactor)) / 2) + svgGlobal.getDocumentViewBox().left;
					float svgY = ((svgGlobal.getDocumentViewBox().height() - (svgKnobTexture.height.floatValue() * scaleFactor)) / 2) + svgGlobal.getDocumentViewBox().top;

					// The image is scaled by the fixed factor above, centred, then moved up and
					// left by 10 dp: at density 2 that is 20 px, so the translation is svgX - 20
					// and svgY - 20.
					float textureBleed = 10f;

					textureBleed = textureBleed * c.getResources().getDisplayMetrics().density;

					textureTransform.setScale(scaleFactor, scaleFactor);
					textureTransform.postTranslate(svgX - textureBleed, svgY - textureBleed);

					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgX Knob: " + svgX, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgY Knob: " + svgY, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: scaleFactor Knob: " + scaleFactor, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: device density Knob: " + c.getResources().getDisplayMetrics().density, false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgKnobTexture PreWidth: " + svgKnobTexture.width.toString(), false, true);
					DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgKnobTexture PreHeight: " + svgKnobTexture.height.toString(), false, true);

					grp.style = new SVG.Style();
					grp.style.setDisplay(true);
					svgKnobTexture.setTransform(textureTransform);

					// Set so knobBezelResolver decodes the texture named by
					// current_surface_texture; providedTextureName is not read while the flag is
					// false.
					useProvidedTextureName = false;
					providedTextureName = "wall_black_stone";

					svgSample.registerExternalFileResolver(knobBezelResolver);

				} else {

					// Without the image texture the texture group is hidden and the radial
					// gradient is themed from preferences or copied from the current background
					// gradient.
					SVG.Group grp = (SVG.Group) svgSample.getElementById("theme_texture");
					grp.style = new SVG.Style();
					grp.style.setDisplay(false);

					SVG.SvgRadialGradient rg = (SVG.SvgRadialGradient) svgSample.getElementById("theme_target_gradient");

					String sTemp = AppHelper.prefs.getString("theme_seekbars_thumb_background_gradient", "");

					// A preference longer than 5 characters counts as set; keepStops false makes
					// applyRadialThemeGradient rebuild the stops instead of recolouring them.
					if (sTemp.length() > 5) {

						SvgCache.applyRadialThemeGradient("theme_seekbars_thumb_background_gradient", fileName, rg, false);				

					} else {

						// Copies all stops but the last from svgCurrentBackgroundGradient; while
						// that is still null, the gradient keeps the stops from the file.
						copyRadialGradientStops(rg, false);
					}
				}
			} else if (fileName.toLowerCase().contains("lock_spinner_knob_alt") || fileName.toLowerCase().contains("lock_spinner_small_knob_")) {

				SVG.SvgLinearGradient lg = (SVG.SvgLinearGradient) svgSample.getElementById(gradientReference);

				String sTemp = AppHelper.prefs.getString("theme_seekbars_thumb_surface_gradient", "");

				if (sTemp.length() > 5) {

					prefsKey = "theme_seekbars_thumb_surface_gradient";
					applyLinearThemeGradient(prefsKey, fileName, lg);				

				} else {
					
					try {
					
						if(c.getResources().getDisplayMetrics() != null){
						
							// At 240 dpi or below only the first background stop is copied, giving
							// a single-colour knob surface.
							if(c.getResources().getDisplayMetrics().densityDpi <= 240){
								
								copyLinearGradientStops(lg, true);
							}
							else {
								
								copyLinearGradientStops(lg, false);
							}
						}
						else { 
							
							copyLinearGradientStops(lg, false);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The number guide gradient is themed separately from the surface, from
				// theme_knob_number_guides or else from the background stops.
				lg = (SVG.SvgLinearGradient) svgSample.getElementById("theme_text_gradient");

				String sTemp2 = AppHelper.prefs.getString("theme_knob_number_guides", "");

				if (sTemp2.length() > 5) {

					applyLinearThemeGradient("theme_knob_number_guides", fileName, lg);				

				} else {

					copyLinearGradientStops(lg, false);
				}
			}

			svgSample.setRenderDPI(c.getResources().getDisplayMetrics().densityDpi);
			svgSample.renderToCanvas(canvas);

			return resultBitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Draws a media button of buttonWidthDP by buttonHeightDP, converted to pixels, from the
	 * cached normal or pressed document; the cache is chosen by whether fileName contains
	 * "pressed".
	 */
	public static Bitmap renderButtonBitmap(Context context, String fileName, String uniqueStringID, float buttonWidthDP, float buttonHeightDP, String directionAndSize) {

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();

			float widthValue = 0.0f;
			float heightValue = 0.0f;

			// Dp to pixels, truncated: 48 dp at density 2.625 is 126 px.
			int imageHeightInt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonHeightDP, context.getResources().getDisplayMetrics());
			int imageWidthInt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonWidthDP, context.getResources().getDisplayMetrics());

			if (directionAndSize != null && directionAndSize != "") {

				try {

					try {

						widthValue = Integer.parseInt(directionAndSize.split(" ")[0]);

					} catch (NumberFormatException nfe) {

						nfe.printStackTrace();
					}

					try {

						heightValue = Integer.parseInt(directionAndSize.split(" ")[1]);

					} catch (NumberFormatException nfe) {

						nfe.printStackTrace();
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			}

			SVG svgResult = null;

			// Once a document of a kind is cached, fileName is not read again for that kind, so a
			// different file name still draws the first document.
			if (!fileName.toLowerCase().contains("pressed")) {

				if (svgNormal == null) {

					svgNormal = SVG.getFromAsset(context.getAssets(), fileName);
				}

				svgResult = svgNormal;

			} else {

				if (svgPressed == null) {

					svgPressed = SVG.getFromAsset(context.getAssets(), fileName);
				}

				svgResult = svgPressed;
			}

			Bitmap newBitmap = Bitmap.createBitmap(imageWidthInt, imageHeightInt, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			
			canvas.setDensity(context.getResources().getDisplayMetrics().densityDpi);

			SVG.SvgLinearGradient lg = (SVG.SvgLinearGradient) svgResult.getElementById("theme_target_gradient");

			String sTemp = AppHelper.prefs.getString("theme_media_buttons_surface_gradient", "");

			// Without the preference the gradient keeps whatever stops the cached document last
			// had, which may come from an earlier themed call.
			if (sTemp.length() > 5) {

				applyLinearThemeGradient("theme_media_buttons_surface_gradient", fileName, lg);				

			}

			svgResult.setRenderDPI(context.getResources().getDisplayMetrics().densityDpi);

			svgResult.renderToCanvas(canvas);

			return newBitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parses fileName afresh, picks the gradient to theme from the file name and
	 * gradientReference, recolours it from preferences or the theme resources, and draws the
	 * result. A gradientReference containing "no_gradient_change" skips recolouring for every file
	 * except preference headers. Failures are printed and return null.
	 */
	public synchronized static Bitmap renderThemedSvgBitmap(Context c, String fileName, String gradientReference, int reqWidth, int reqHeight, boolean isChangeGradient) {
		try {

			String prefsKey;
			Bitmap resultBitmap;

			SVG svgSample = SVG.getFromAsset(c.getAssets(), fileName);
			
			float scale = reqHeight / svgSample.getDocumentViewBox().height();
			float scaleX = reqWidth / svgSample.getDocumentViewBox().width();
			
			if (reqHeight > 0) {
				scale = Math.min(scaleX, scale);
			} else {
				scale = Math.max(scaleX, scale);
			}

			float w = svgSample.getDocumentViewBox().width() * scale;
			float h = svgSample.getDocumentViewBox().height() * scale;
			
			// on small heaps the scale is reduced, but the bitmap keeps the size computed above
			if (AppHelper.defaultButtonSize <= 50) {
				
				boolean heapCompatibilityMode = false;
				
				// Above 2.5 the scale drops by 2.2, and the new scale is used only if a side
				// exceeds 700: a 300 wide view box at scale 3 is 900 px, so it is resized at 0.8
				// to 240 px. At scale 2.5 or below the size stays even when over 700.
				if(scale > 2.5f){
					
					scale = scale - 2.2f;
				}
				
				if (w > 700) {

					w = svgSample.getDocumentViewBox().width() * scale;
					h = svgSample.getDocumentViewBox().height() * scale;
					
					heapCompatibilityMode = true;
					
				} else if (h > 700) {
					
					w = svgSample.getDocumentViewBox().width() * scale;
					h = svgSample.getDocumentViewBox().height() * scale;
					
					heapCompatibilityMode = true;
				}
				
				if (heapCompatibilityMode) {
				
					DebugUtils.DebugLog.logDebug(TAG, "heapCompatibilityMode: dimension changes for - " + fileName , false, true);
				}
			}

			resultBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);

			if (fileName.contains("preference_header")) {

				String sTemp2;
				prefsKey = "theme_info_display_gradient";

				// The header keeps its file colours only for the default blue theme with
				// theme_currently_active "Default"; any colour flag or another active theme turns
				// recolouring on.
				boolean changeHeaderGradient = true;

				if (!AppHelper.prefs.getBoolean("enable_pink_theme", false)) {
					
					if (!AppHelper.prefs.getBoolean("enable_turquoise_theme", false)) {
						
						if (!AppHelper.prefs.getBoolean("enable_gold_theme", false)) {
							
							if("Default".equals(AppHelper.prefs.getString("theme_currently_active", "Default"))) {
					
								changeHeaderGradient = false;
							}
						}
					}
				}


				DebugUtils.DebugLog.logDebug(TAG, "SVG: isChangeGradient = " + changeHeaderGradient, false, true);
				
				SVG.SvgLinearGradient lg = findBlackGradient(svgSample);

				// findBlackGradient gives null for documents with fewer than two linear gradients,
				// and then nothing is recoloured.
				if (lg != null && changeHeaderGradient) {

					// Colours come from the first set preference of info display and visual
					// display, else from the theme resource array. applyLinearStopColors recolours
					// the existing stops in order and neither adds nor removes any.
					if (AppHelper.prefs.getString(prefsKey, "").length() > 5) {

						sTemp2 = AppHelper.prefs.getString(prefsKey, null);
						String[] stringArray = null;

						// A type that is neither simple nor gradient leaves stringArray null;
						// applyLinearStopColors then stops at its first stop and the colours stay
						// as in the file.
						String themeTypeName = sTemp2.split("_")[0];

						if (themeTypeName.toLowerCase().contains("simple")) {

							stringArray = new String[]{sTemp2.split("_")[1]+"_0", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};

						} else if (themeTypeName.toLowerCase().contains("gradient")) {

							stringArray = new String[]{sTemp2.split("_")[1]+"_0", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};
						}

						applyLinearStopColors(lg, stringArray);

					} else if (AppHelper.prefs.getString("theme_visual_display_gradient", "").length() > 5) {

						sTemp2 = AppHelper.prefs.getString("theme_visual_display_gradient", null);
						String[] stringArray = null;

						String themeTypeName = sTemp2.split("_")[0];

						if (themeTypeName.toLowerCase().contains("simple")) {

							stringArray = new String[]{sTemp2.split("_")[1]+"_0", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};

						} else if (themeTypeName.toLowerCase().contains("gradient")) {

							stringArray = new String[]{sTemp2.split("_")[1]+"_0.1", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};
						}

						applyLinearStopColors(lg, stringArray);

					} else {

						applyLinearStopColors(lg, getThemeColorResources(c));
					}
				}

			}
			else if (!gradientReference.contains("no_gradient_change")) {

				// Number screen: visual display preference first, then info display, then the
				// theme resource array rebuilt as new stops.
				if (fileName.contains("lock_number_screen_bg")) {

					SVG.SvgObject svgObject = svgSample.getElementById("theme_target_gradient");

					if (svgObject != null) {

						if (svgObject instanceof SVG.SvgLinearGradient) {

							SVG.SvgLinearGradient svgGradient = (SVG.SvgLinearGradient) svgObject;

							String sTemp = AppHelper.prefs.getString("theme_visual_display_gradient", "");

							if (sTemp.length() > 5) {

								applyLinearThemeGradient("theme_visual_display_gradient", fileName, svgGradient);				

							} else {

								String sTemp2 = AppHelper.prefs.getString("theme_info_display_gradient", "");

								if (sTemp2.length() > 5) {

									applyLinearThemeGradient("theme_info_display_gradient", fileName, svgGradient);				

								} else {

									buildLinearStops(svgGradient, getThemeColorResources(c), fileName);
								}
							}
						}

					}
				}
				else if (fileName.contains("lock_spinner_info_display")) {

					SVG.SvgObject svgObject = svgSample.getElementById("theme_target_gradient");

					if (svgObject != null) {

						// The info display uses a radial gradient; keepStops true keeps the file's
						// stops and offsets and changes only their colours.
						if (svgObject instanceof SVG.SvgRadialGradient) {

							SVG.SvgRadialGradient svgGradient = (SVG.SvgRadialGradient) svgObject;

							String sTemp = AppHelper.prefs.getString("theme_info_display_gradient", "");

							if (sTemp.length() > 5) {

								applyRadialThemeGradient("theme_info_display_gradient", fileName, svgGradient, true);				

							} else {

								sTemp = AppHelper.prefs.getString("theme_visual_display_gradient", "");

								if (sTemp.length() > 5) {

									applyRadialThemeGradient("theme_visual_display_gradient", fileName, svgGradient, true);				

								} else {

									buildRadialStops(svgGradient, getThemeColorResources(c), fileName);
								}

							}

						}
					}
				}
				else if (fileName.contains("background_gradient")) {

					String sTemp;

					SVG.SvgObject svgObject = svgSample.getElementById(gradientReference);

					if (svgObject != null) {

						if (svgObject instanceof SVG.SvgLinearGradient) {

							SVG.SvgLinearGradient svgGradient = (SVG.SvgLinearGradient) svgObject;

							sTemp = AppHelper.prefs.getString("theme_center_background_gradient", "");

							if (sTemp.length() > 5) {

								applyLinearThemeGradient("theme_center_background_gradient", fileName, svgGradient);				

							}
						}

					}
				}
				else if (gradientReference.contains("menu_bg")) {

					String sTemp;

					SVG.SvgLinearGradient svgGradient = findBlackGradient(svgSample);

					if (svgGradient != null) {

						sTemp = AppHelper.prefs.getString("theme_menu_bg_gradient", "");

						if (sTemp.length() > 5) {

							applyLinearThemeGradient("theme_menu_bg_gradient", fileName, svgGradient);				

						} else {

							sTemp = AppHelper.prefs.getString("theme_info_display_gradient", "");

							if (sTemp.length() > 5) {

								applyLinearThemeGradient("theme_info_display_gradient", fileName, svgGradient);				

							} else {

								sTemp = AppHelper.prefs.getString("theme_visual_display_gradient", "");

								if (sTemp.length() > 5) {

									applyLinearThemeGradient("theme_visual_display_gradient", fileName, svgGradient);				

								} else {

									buildLinearStops(svgGradient, getThemeColorResources(c), fileName);


								}
							}
						}
					}
				}
				else {

					SVG.SvgLinearGradient lg = findBlackGradient(svgSample);

					if (lg != null) {

						String sTemp;

						sTemp = AppHelper.prefs.getString("theme_info_display_gradient", "");

						if (sTemp.length() > 5) {							

							prefsKey = "theme_info_display_gradient";
							applyLinearThemeGradient(prefsKey, fileName, lg);				

						} else {

							sTemp = AppHelper.prefs.getString("theme_visual_display_gradient", "");

							if (sTemp.length() > 5) {

								prefsKey = "theme_visual_display_gradient";
								applyLinearThemeGradient(prefsKey, fileName, lg);				

							} else {

								buildLinearStops(lg, getThemeColorResources(c), fileName);
							}
						}
					}
				}
			}

			svgSample.setRenderDPI(c.getResources().getDisplayMetrics().densityDpi);

			svgSample.renderToCanvas(canvas);

			return resultBitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	public static Bitmap bitmapZ = null;
	
	/**
	 * Draws the shared svgGlobal as the main background, either as a plain gradient or with the
	 * texture image, depending on use_background_surface_texture. It loads lock_misc_bg.svg only
	 * when svgGlobal is null, so a document loaded earlier by another method is used as it is.
	 */
	public synchronized static Bitmap renderMiscBackgroundBitmap(Context c, String fileName, String gradientReference, int reqWidth, int reqHeight, boolean isChangeGradient) {
		
		try {

			Bitmap resultBitmap;

			if (AppHelper.defaultButtonSize >= 60) {
			}

			if (svgGlobal == null) {

				svgGlobal = SVG.getFromAsset(c.getAssets(), "drawables/lock_misc_bg.svg");

				DebugUtils.DebugLog.logDebug(TAG, "svgGlobal has been reloaded", false, true);
			}

			// Same fit rule as renderSvgBitmap: fit inside when reqHeight is positive, otherwise
			// follow the width.
			float scale = reqHeight / svgGlobal.getDocumentViewBox().height();
			float scaleX = reqWidth / svgGlobal.getDocumentViewBox().width();

			boolean doHeapCompatibilityMode = false;

			if (reqHeight > 0) {
				scale = Math.min(scaleX, scale);
			} else {
				scale = Math.max(scaleX, scale);
			}

			float w = svgGlobal.getDocumentViewBox().width() * scale;
			float h = svgGlobal.getDocumentViewBox().height() * scale;

			// The RGB_565 bitmap is created before the scale reduction below, so its size keeps
			// the first w and h; the reduced values only reach the log lines further down.
			if (AppHelper.defaultButtonSize <= 50) {

				resultBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.RGB_565);
				
				if(scale > 2.5f){
					
					scale = scale - 2.2f;
				}
				
				if (w > 700) {

					w = svgGlobal.getDocumentViewBox().width() * scale;
					h = svgGlobal.getDocumentViewBox().height() * scale;

					doHeapCompatibilityMode = true;

				} else if (h > 700) {

					w = svgGlobal.getDocumentViewBox().width() * scale;
					h = svgGlobal.getDocumentViewBox().height() * scale;

					doHeapCompatibilityMode = true;
				}

				if (doHeapCompatibilityMode) {

					DebugUtils.DebugLog.logDebug(TAG, "heapCompatibilityMode: dimension changes for - " + "drawables/lock_misc_bg.svg" , false, true);
				}

			} else {

				resultBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(resultBitmap);
			
			if (!AppHelper.prefs.getBoolean("use_background_surface_texture", false)) {
				
				SVG.Group grp = (SVG.Group) svgGlobal.getElementById("theme_texture");
				
				grp.style = new SVG.Style();
				grp.style.setDisplay(false);

				// The background gradient is copied into current_gradient only when
				// gradientReference names theme_target_gradient or useLighterGradient; the flag
				// passed is true for useLighterGradient.
				if (gradientReference.contains("theme_target_gradient") || gradientReference.contains("useLighterGradient")) {

					if (gradientReference.contains("useLighterGradient")) {
						
						SvgCache.applyBackgroundGradient(svgGlobal, true);
					}
					else {
						
						SvgCache.applyBackgroundGradient(svgGlobal, false);
					}
				}
				
				// Removes any resolver an earlier call registered on the shared document.
				svgGlobal.registerExternalFileResolver(null);
			}
			else {
				
				if (gradientReference.contains("theme_target_gradient") || gradientReference.contains("useLighterGradient")) {

					if (gradientReference.contains("useLighterGradient")) {
						
						SvgCache.applyBackgroundGradient(svgGlobal, true);
					}
					else {
						
						SvgCache.applyBackgroundGradient(svgGlobal, false);
					}
				}

				SVG.Group grp = (SVG.Group) svgGlobal.getElementById("theme_texture");
				SVG.Image svgTextureImage = (SVG.Image) grp.getChildren().get(0);

				SerializableMatrix textureTransform = new SerializableMatrix();

				// Texture scale from density: at density 2, 1/2 = 0.5 becomes 0.7; at 3 it is
				// about 0.53; at exactly 1 it stays 1 and no scale is set below. Densities under 1
				// are capped at 1.
				float scaleFactor = ((1.0f / c.getResources().getDisplayMetrics().density));
				
				if (scaleFactor > 1.0f) {
					
					scaleFactor = 1.0f;
				}
				else if (scaleFactor < 1.0f) {
					
					scaleFactor = scaleFactor + 0.2f;
				}

				// The x offset is measured from 0 and the y offset from the view box top; the
				// image is then moved up and left by 25 dp, which is 50 px at density 2.
				float svgX = (svgGlobal.getDocumentViewBox().width() - (svgTextureImage.width.floatValue() * scaleFactor))/2;
				float svgY = ((svgGlobal.getDocumentViewBox().height() - (svgTextureImage.height.floatValue() * scaleFactor))/2) + svgGlobal.getDocumentViewBox().top;

				float textureBleed = 25f;
				
				textureBleed = textureBleed * c.getResources().getDisplayMetrics().density;

				if (scaleFactor < 1.0f) {

					textureTransform.setScale(scaleFactor, scaleFactor);
				}

				textureTransform.postTranslate(svgX - textureBleed, svgY - textureBleed);

				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgX: " + svgX, false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgY: " + svgY, false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: scaleFactor: " + scaleFactor, false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: device density: " + c.getResources().getDisplayMetrics().density, false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgTexture PreWidth: " + svgTextureImage.width.toString(), false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgTexture PreHeight: " + svgTextureImage.height.toString(), false, true);

				grp.style = new SVG.Style();
				grp.style.setDisplay(true);
				svgTextureImage.setTransform(textureTransform);
				
				
				// surfaceTextureResolver stays registered on svgGlobal after this call and keeps
				// returning its cached texture for later renders.
				svgGlobal.registerExternalFileResolver(surfaceTextureResolver);

				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgTexture finalWidth: " + svgTextureImage.width.toString(), false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage: svgTexture finalHeight: " + svgTextureImage.height.toString(), false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage finalWidth: " + w, false, true);
				DebugUtils.DebugLog.logDebug("UI Images", "svg resolveImage finalHeight: " + h, false, true);
			}
			
			// Reset after every draw, so textureImageResolver and knobBezelResolver use preference
			// names until createThemeTextureBitmap sets these again.
			useProvidedTextureName = false;
			providedTextureName = "wall_black_stone";

			svgGlobal.setRenderDPI(c.getResources().getDisplayMetrics().densityDpi);

			svgGlobal.renderToCanvas(canvas);

			return resultBitmap;

		} catch (SVGParseException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Replaces the stops of a radial gradient with those of svgCurrentBackgroundGradient, fetching
	 * it from svgGlobal on first use unless gradientIDString contains "none". All stops but the
	 * last are added as the same Stop objects; with hasOnlyOneColor a single stop is added
	 * instead. If no source gradient is found, the target keeps its stops.
	 */
	private static void copyRadialGradientStops(SVG.SvgRadialGradient gradientToChange, boolean hasOnlyOneColor) {

		if (svgCurrentBackgroundGradient == null) {

			if (svgGlobal != null) {

				if (!gradientIDString.contains("none")) {

					svgCurrentBackgroundGradient = (SVG.SvgLinearGradient) svgGlobal.getElementById("current_gradient");
				}

			}

		}

		if (svgCurrentBackgroundGradient != null) {

			if (gradientToChange != null) {

				if (gradientToChange.children != null) {

					if (gradientToChange.children.size() > 0) {

						List<SVG.SvgObject> listofOld = gradientToChange.children;
						listofOld.clear();
						gradientToChange.children = listofOld;
						DebugUtils.DebugLog.logDebug(TAG, "svgGradientToChange - children cleared: " , false, true);
					}
				}

			}

			int gradientCount = svgCurrentBackgroundGradient.children.size();

			int i = 0;

			// The single stop is at index count / 2, so stop 2 for both 4 and 5 stops; a source
			// with only one stop adds nothing because the loop never runs.
			while (i < gradientCount - 1) {

				try {

					if (hasOnlyOneColor) {

						// only the middle stop of the main gradient is used
						int subStart = gradientCount / 2;

						SVG.SvgObject svgObject = svgCurrentBackgroundGradient.children.get(subStart);

						gradientToChange.children.add((SVG.Stop) svgObject);
						DebugUtils.DebugLog.logDebug(TAG, "svg_copyFromMainGradient - Gradient stop copied: " + i, false, true);

						return;

					} else {					

						SVG.SvgObject svgObject = svgCurrentBackgroundGradient.children.get(i);

						gradientToChange.children.add(svgObject);
						DebugUtils.DebugLog.logDebug(TAG, "svg_copyFromMainGradient - Gradient stop copied: " + i, false, true);

						i += 1;
					}
				} catch (Exception e) {

					e.printStackTrace();
					break;
				}
			}

		}
	}

	/**
	 * Linear counterpart of copyRadialGradientStops with two differences: every stop is copied
	 * including the last, and single-colour mode takes stop 0 instead of the middle one.
	 */
	private static void copyLinearGradientStops(SVG.SvgLinearGradient gradientToChange, boolean hasOnlyOneColor) {

		if (svgCurrentBackgroundGradient == null) {

			if (svgGlobal != null) {

				if (!gradientIDString.contains("none")) {

					svgCurrentBackgroundGradient = (SVG.SvgLinearGradient) svgGlobal.getElementById("current_gradient");
				}

			}

		}

		if (svgCurrentBackgroundGradient != null) {

			if (gradientToChange != null) {

				if (gradientToChange.children != null) {

					if (gradientToChange.children.size() > 0) {

						List<SVG.SvgObject> listofOld = gradientToChange.children;
						listofOld.clear();
						gradientToChange.children = listofOld;
						DebugUtils.DebugLog.logDebug(TAG, "svgGradientToChange - children cleared: " , false, true);
					}
				}

			}

			int gradientCount = svgCurrentBackgroundGradient.children.size();

			int i = 0;

			while (i < gradientCount) {

				try {

					if (hasOnlyOneColor) {

						int subStart = gradientCount / 2;

						SVG.SvgObject svgObject = svgCurrentBackgroundGradient.children.get(0);

						gradientToChange.children.add((SVG.Stop) svgObject);
						DebugUtils.DebugLog.logDebug(TAG, "svg_copyFromMainGradient - Gradient stop copied: " + i, false, true);

						return;

					} else {
						
						SVG.Stop svgObject = (SVG.Stop) svgCurrentBackgroundGradient.children.get(i);
						
						// each stop is copied so the main gradient stays untouched
						SVG.SvgObject svgObject2 = new SVG.Stop();
						((SVG.Stop)svgObject2).style = (SVG.Style) svgObject.style.clone();
						((SVG.Stop)svgObject2).offset = (Float) svgObject.offset;
						((SVG.Stop)svgObject2).id = svgObject.id;
						
						gradientToChange.children.add((SVG.Stop) svgObject2);
						
						SVG.Colour cString = (SVG.Colour) ((SVG.Stop)svgObject2).style.getStopColor();
						
						cString.toString();
						
						DebugUtils.DebugLog.logDebug(TAG, "svg_copyFromMainGradient - Gradient stop copied: " + i, false, true);
						
						i += 1;
					}
				} catch (Exception e) {

					e.printStackTrace();
					break;
				}
			}

		}
	}

	/**
	 * Points svgCurrentBackgroundGradient at the current_gradient of svgGradient, sets the texture
	 * group's visibility from use_background_surface_texture, and fills current_gradient with the
	 * coordinates and stops of the first gradient whose id contains gradientIDString. When
	 * theme_surface_texture is set, the colours are then replaced from that preference.
	 */
	public static void applyBackgroundGradient(SVG svgGradient, boolean enableTexture) {

		try {

			List<SVG.SvgObject> listSvgObjects = svgGradient.getElementsByTagName(SVG.SvgLinearGradient.class);

			// With no linear gradients, or gradientIDString containing "none",
			// svgCurrentBackgroundGradient keeps its previous value.
			if (listSvgObjects.size() > 0 && !gradientIDString.contains("none")) {

				SVG.Group grp = (SVG.Group) svgGradient.getElementById("theme_texture");
				svgCurrentBackgroundGradient = (SVG.SvgLinearGradient) svgGradient.getElementById("current_gradient");

				try {

					// On small button sizes the texture image is hidden for good in this document.
					if (AppHelper.defaultButtonSize <= 50) {

						((SVG.Image) grp.children.get(0)).style = new SVG.Style();
						((SVG.Image) grp.children.get(0)).style.setDisplay(false);
					}

					if (AppHelper.prefs.getBoolean("use_background_surface_texture", false)) {

						grp.style = new SVG.Style();
						grp.style.setDisplay(true);

						DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - enableGrainyTextures true", false, true);

					} else {

						grp.style = new SVG.Style();
						grp.style.setDisplay(false);

						DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - enableGrainyTextures false", false, true);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}


			AppHelper.logMethodTrace("Svg__Setbackground");

			// With theme_surface_texture set, the copy goes into this document's current_gradient,
			// applyLinearThemeGradient then rebuilds or copies its stops from the preference, and
			// the method returns before the plain copy below.
			if (AppHelper.prefs.getString("theme_surface_texture", "").length() > 5) {

				SVG.SvgLinearGradient gradientToChange = (SVG.SvgLinearGradient) svgGradient.getElementById("current_gradient");

				if (!gradientIDString.contains("current")) {

					// Both searches stop before the last gradient in document order and take the
					// first id containing gradientIDString as a substring, so a longer id that
					// contains it and comes earlier is chosen first.
					for (int i = 0; i<listSvgObjects.size()-1; i += 1) {

						SVG.SvgLinearGradient gradientToCopy = (SVG.SvgLinearGradient) listSvgObjects.get(i);

						if (gradientToCopy.id != null) {

							if (gradientToCopy.id.contains(gradientIDString)) {

								try {

									DebugUtils.DebugLog.logDebug(TAG, "svgCurrentBackgroundGradient theme_surface_texture_id: " + gradientIDString, false, true);

									if (gradientToChange != null) {

										List<SVG.SvgObject> listofOld = gradientToChange.children;
										listofOld.clear();
										gradientToChange.children = listofOld;
										DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient cleared", false, true);
									}
									else {
										
										DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient null", false, true);
									}
									
									DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - copy gradient from: " + gradientToCopy.id, false, true);

									DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - gradientIDString found " + gradientIDString, false, true);

									gradientToChange.x1 = gradientToCopy.x1;
									gradientToChange.x2 = gradientToCopy.x2;
									gradientToChange.y1 = gradientToCopy.y1;
									gradientToChange.y2 = gradientToCopy.y2;

									int j = 0;

									// Stops are shared with the source, not copied, and the
									// source's last stop is left out.
									while (j < gradientToCopy.children.size() - 1) {

										try {

											gradientToChange.children.add(gradientToCopy.children.get(j));
											
											DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - Gradient children added: " + j, false, true);
											
											j += 1;

										} catch (Exception e) {

											e.printStackTrace();
											break;
										}
									}

								} catch (Exception e) {

									e.printStackTrace();
								}

								break;
							}
						}

					}

				}

				// Runs whether or not an id matched above, with an empty file name, so no menu_bg
				// skipping applies.
				applyLinearThemeGradient("theme_surface_texture", "", gradientToChange);
				
				return;
			}

			// Plain path: copies into svgCurrentBackgroundGradient, which is this document's
			// current_gradient only when the first block set it.
			for (int i = 0; i<listSvgObjects.size()-1; i += 1) {

				SVG.SvgLinearGradient gradientToCopy = (SVG.SvgLinearGradient) listSvgObjects.get(i);

				if (gradientToCopy.id != null) {

					if (gradientToCopy.id.contains(gradientIDString)) {

						try {

							DebugUtils.DebugLog.logDebug(TAG, "svgCurrentBackgroundGradient theme_surface_texture_id: " + gradientIDString, false, true);

							if (svgCurrentBackgroundGradient != null) {

								List<SVG.SvgObject> listofOld = svgCurrentBackgroundGradient.children;
								listofOld.clear();
								svgCurrentBackgroundGradient.children = listofOld;
								DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient cleared", false, true);
							}
							else {
								
								DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - svgCurrentBackgroundGradient null", false, true);

							}
							
							DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - copy gradient from: " + gradientToCopy.id, false, true);
							DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - gradientIDString found " + gradientIDString, false, true);

							svgCurrentBackgroundGradient.x1 = gradientToCopy.x1;
							svgCurrentBackgroundGradient.x2 = gradientToCopy.x2;
							svgCurrentBackgroundGradient.y1 = gradientToCopy.y1;
							svgCurrentBackgroundGradient.y2 = gradientToCopy.y2;

							int j = 0;

							while (j < gradientToCopy.children.size() - 1) {

								try {

									svgCurrentBackgroundGradient.children.add(gradientToCopy.children.get(j));
									
									DebugUtils.DebugLog.logDebug(TAG, "setBackgroundGradient - Gradient children added: " + j, false, true);
									
									j += 1;

								} catch (Exception e) {

									e.printStackTrace();
									break;
								}
							}

						} catch (Exception e) {

							e.printStackTrace();
						}

						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the linear gradients of svgGradient, assigning each to lg except the last in document
	 * order; the value returned is the gradient assigned on the final pass, and null when the
	 * document has fewer than two linear gradients.
	 */
	private static SVG.SvgLinearGradient findBlackGradient(SVG svgGradient) {

		SVG.SvgLinearGradient lg = null;
		List<SVG.SvgObject> listSvgObjects = svgGradient.getElementsByTagName(SVG.SvgLinearGradient.class);

		int i = 0;

		while (i<listSvgObjects.size()-1) {

			try {

				lg = (SVG.SvgLinearGradient) listSvgObjects.get(i);

				int i2 = 0;

				while (i2 < lg.children.size()-1) {

					try {

						if (((SVG.Stop) lg.children.get(0)).style.getStopColor() != new SVG.Colour(0xff000000)) {

							break;
						}

						i2 += 1;

					} catch (Exception e) {

						e.printStackTrace();
						break;
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			i += 1;
		}

		return lg;
	}


	/**
	 * Sets the colour of existing stops in order from values, where each entry is colour_offset
	 * and only the colour is read; offsets and opacity stay as in the file. The last stop is never
	 * changed, and the first error, such as running out of values, ends the loop. Four stops and
	 * three values change stops 0 to 2. Always returns true.
	 */
	private static boolean applyLinearStopColors(SVG.SvgLinearGradient gradientToChange, String[] values) {

		int i = 0;

		while (i < gradientToChange.children.size()-1) {

			try {

				SVG.Stop gradientChild = (SVG.Stop) gradientToChange.children.get(i);

				String colorString = values[i].split("_")[0];
				int value = parseColorString(colorString);

				SVG.Colour newColor = new SVG.Colour(value);
				gradientChild.style.setStopColor(newColor);

				i = i + 1;

			} catch (Exception e) {

				e.printStackTrace();
				break;
			}
		}

		return true;
	}

	/**
	 * Recolours all stops but the last; when stops outnumber values the last value repeats, so
	 * five stops and three values give colours 0, 1, 2, 2 on stops 0 to 3. Returns false on any
	 * exception, such as an empty values array.
	 */
	private static boolean applyRadialStopColors(SVG.SvgRadialGradient gradientToChange, String[] values) {

		int i = 0;
		int j = 0;
		int endJ = gradientToChange.children.size()-1;

		while (i<endJ) {

			try {

				// stops beyond the given colours reuse the last colour
				if (j>values.length-1) {
					j = values.length-1;
				}

				String colorString = values[j].split("_")[0];
				SVG.Stop gradientChild = (SVG.Stop) gradientToChange.children.get(i);
				SVG.Colour newColor = new SVG.Colour(parseColorString(colorString));
				gradientChild.style.setStopColor(newColor);
				j = j+1;

				String log = "New Radial Colours: No " + j + colorString;

				DebugUtils.DebugLog.logDebug(TAG, log, false, true);

				i = i+1;

			} catch (Exception e) {

				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Clears the radial gradient and adds a new stop for each entry except the last, reading
	 * colour and offset from colour_offset; three entries therefore give two stops.
	 */
	private static boolean buildRadialStops(SVG.SvgRadialGradient gradientToChange, String[] values, String c) {

		List<SVG.SvgObject> gradients = gradientToChange.children;

		gradients.clear();

		gradientToChange.children = gradients;

		int j = 0;

		while (j<values.length-1) {

			try {

				SVG.Stop gradientChild = new SVG.Stop();

				String colorString = values[j].split("_")[0];
				String offsetString = values[j].split("_")[1];

				if (c.contains("menu_bg")) {

					if (values.length > 6) {

						// count grows with the array: more than 10 entries gives 4, more than 8
						// gives 3, otherwise 2. For 8 entries midFloor = 4 - 2 = 2 and midCeil = 8
						// - 2 = 6, so entries 2 to 5 are skipped.
						int count = 1;

						if (values.length > 10) {

							count = 4;

						} else if (values.length > 8) {

							count = 3;

						} else if (values.length > 6) {

							count = 2;
						}

						// the middle colours are left out for menu backgrounds
						int midLength = values.length / 2;
						int midFloor = midLength - count;
						int midCeil = values.length - midFloor;

						if (j >= midFloor && j < midCeil) {

							j = j + 1;
							continue;
						}

					}

				}

				int value = parseColorString(colorString);

				SVG.Colour newColor = new SVG.Colour(value);

				int gradValue = Color.alpha(value);

				gradientChild.style = new SVG.Style();
				// The alpha channel as a fraction: 255 is fully opaque.
				gradientChild.style.setStopOpacity(gradValue/255f);

				gradientChild.style.setStopColor(newColor);
				gradientChild.offset = Float.parseFloat(offsetString);

				gradients.add(gradientChild);

				j = j+1;

			} catch (Exception e) {

				e.printStackTrace();
				// A bad entry ends the build with the stops added so far and returns false.
				return false;
			}
		}

		return true;
	}

	/**
	 * Same as buildRadialStops except that every entry becomes a stop, including the last, so
	 * three entries give three stops; with 12 menu_bg entries count is 4, midFloor 2 and midCeil
	 * 10, keeping entries 0, 1, 10 and 11.
	 */
	private static boolean buildLinearStops(SVG.SvgLinearGradient gradientToChange, String[] values, String c) {

		List<SVG.SvgObject> gradients = gradientToChange.children;
		try {

			gradients.clear();

		} catch (Exception e) {

			e.printStackTrace();
		}

		int j = 0;

		while (j<values.length) {

			try {

				SVG.Stop gradientChild = new SVG.Stop();

				String colorString = values[j].split("_")[0];
				String offsetString = values[j].split("_")[1];

				if (c.contains("menu_bg")) {

					if (values.length > 6) {

						int count = 1;

						if (values.length > 10) {

							count = 4;

						} else if (values.length > 8) {

							count = 3;

						} else if (values.length > 6) {

							count = 2;
						}

						// the middle colours are left out for menu backgrounds
						int midLength = values.length / 2;
						int midFloor = midLength - count;
						int midCeil = values.length - midFloor;

						if (j >= midFloor && j < midCeil) {

							j = j + 1;
							continue;
						}

					}

				}

				int value = parseColorString(colorString);

				SVG.Colour newColor = new SVG.Colour(value);

				// Opacity is the alpha channel as a fraction: alpha 128 gives 128 / 255, about
				// 0.50.
				int gradValue = Color.alpha(value);

				gradientChild.style = new SVG.Style();
				gradientChild.style.setStopOpacity(gradValue/255f);

				gradientChild.style.setStopColor(newColor);
				gradientChild.offset = Float.parseFloat(offsetString);

				gradients.add(gradientChild);

				j = j+1;

			} catch (Exception e) {

				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the shared icon shaders, each only while its field is null. With neither icon
	 * preference set, blue icons take the theme resource colours and offsets and white icons the
	 * white resource colours. Otherwise the colored preference feeds blueIconShader and the white
	 * preference feeds whiteIconShader, and an icon whose own preference is missing gets no shader
	 * here.
	 */
	public static void applyIconShaders(Context context, String rawIconResource, Paint paintType, Rect bounds, boolean isBlueIcon) {

		context.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
		context.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);

		if (AppHelper.prefs.getString("theme_colored_icons_gradient", "").length() <= 5 && AppHelper.prefs.getString("theme_white_icons_gradient", "").length() <= 5) {

			if (isBlueIcon) {

				if (blueIconShader == null) {

					// The gradient runs diagonally from (0, 0) to (s, s), where s is the width of
					// "****" at the paint's current text size, so larger glyphs get a longer
					// gradient; CLAMP holds the end colours beyond it.
					blueIconShader = new LinearGradient(0.0f, 0.0f, paintType.measureText("****"), paintType.measureText("****"), getThemeColorInts(context), getThemeColorOffsets(context), Shader.TileMode.CLAMP);
				}

			} else if (whiteIconShader == null) {

				whiteIconShader = new LinearGradient(0.0f, 0.0f, paintType.measureText("****"), paintType.measureText("****"), getWhiteGradientColors(context), new float[]{0.6f, 0.8f, 1.0f}, Shader.TileMode.CLAMP);
			}

		} else {

			if (AppHelper.prefs.getString("theme_colored_icons_gradient", "").length() > 5) {

				DebugUtils.DebugLog.logDebug(TAG, "theme_icons_gradient: colored not null", false, true);

				String prefsColorTheme = AppHelper.prefs.getString("theme_colored_icons_gradient", null);
				String themeTypeName = prefsColorTheme.split("_")[0];
				String[] stringArray;

				if (themeTypeName.toLowerCase().contains("simple")) {

					// Only the colour parts are read below; the _0.3, _0.7 and _1 suffixes are
					// discarded and the positions come from the fixed array.
					stringArray = new String[]{prefsColorTheme.split("_")[1]+"_0.3", prefsColorTheme.split("_")[2]+"_0.7", prefsColorTheme.split("_")[3]+"_1"};

				} else if (themeTypeName.toLowerCase().contains("gradient")) {

					stringArray = new String[]{prefsColorTheme.split("_")[1]+"_0.3", prefsColorTheme.split("_")[2]+"_0.7", prefsColorTheme.split("_")[3]+"_1"};

				} else {

					// other types take the colours of the display gradients
					try {

						// These display preferences must exceed 10 characters, a stricter test
						// than the 5 used for the icon keys.
						if (AppHelper.prefs.getString("theme_info_display_gradient", "").length() > 10) {

							String sTemp2 = AppHelper.prefs.getString("theme_info_display_gradient", null);
							stringArray = new String[]{sTemp2.split("_")[1]+"_0", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};

						} else if (AppHelper.prefs.getString("theme_visual_display_gradient", "").length() > 10) {

							String sTemp2 = AppHelper.prefs.getString("theme_visual_display_gradient", null);
							stringArray = new String[]{sTemp2.split("_")[1]+"_0", sTemp2.split("_")[2]+"_0.5", sTemp2.split("_")[3]+"_1"};

						} else {

							stringArray = null;
						}

					} catch (Exception e) {

						e.printStackTrace();
						stringArray = null;
					}
				}

				int[] colors;
				float[] positions;

				if (stringArray != null) {

					colors = new int[stringArray.length];
					// Three fixed positions pair with the three parsed colours; LinearGradient
					// throws when the colour and position arrays differ in length.
					positions = new float[]{0.1f, 0.5f, 0.8f};

					for (int i = 0; i < stringArray.length; i++) {

						colors[i] = parseColorString(stringArray[i].split("_")[0]);
					}

				} else {

					// Both fallback arrays come from the same theme entries with the last one
					// dropped, so their lengths agree.
					colors = getThemeColorInts(context);
					positions = getThemeColorOffsets(context);
				}

				if (isBlueIcon) {

					DebugUtils.DebugLog.logDebug(TAG, "isBlueIcon: true", false, true);

					if (blueIconShader == null) {

						blueIconShader = new LinearGradient(0.0f, 0.0f, paintType.measureText("****"), paintType.measureText("****"), colors, positions, Shader.TileMode.CLAMP);
					}
				}
			}

			if (AppHelper.prefs.getString("theme_white_icons_gradient", "").length() > 5) {

				DebugUtils.DebugLog.logDebug(TAG, "theme_icons_gradient: white not null", false, true);

				String prefsColorTheme = AppHelper.prefs.getString("theme_white_icons_gradient", null);
				String themeTypeName = prefsColorTheme.split("_")[0];
				String[] stringArray = null;

				if (themeTypeName.toLowerCase().contains("simple")) {

					stringArray = new String[]{prefsColorTheme.split("_")[1]+"_0.3", prefsColorTheme.split("_")[2]+"_0.7", prefsColorTheme.split("_")[3]+"_1"};

				} else if (themeTypeName.toLowerCase().contains("gradient")) {

					stringArray = new String[]{prefsColorTheme.split("_")[1]+"_0.3", prefsColorTheme.split("_")[2]+"_0.7", prefsColorTheme.split("_")[3]+"_1"};
				}

				int[] colors;
				float[] positions;

				if (stringArray != null) {

					colors = new int[stringArray.length];
					positions = new float[]{0.1f, 0.5f, 1.0f};

					for (int i = 0; i < stringArray.length; i++) {

						colors[i] = parseColorString(stringArray[i].split("_")[0]);
					}

				} else {

					colors = getWhiteGradientColors(context);
					positions = new float[]{0.6f, 0.8f, 1.0f};
				}

				if (!isBlueIcon) {

					DebugUtils.DebugLog.logDebug(TAG, "isBlueIcon: false", false, true);

					if (whiteIconShader == null) {

						whiteIconShader = new LinearGradient(0.0f, 0.0f, paintType.measureText("****"), paintType.measureText("****"), colors, positions, Shader.TileMode.CLAMP);
					}
				}
			}
		}
	}

	/**
	 * Reads a preference shaped "type_c1_c2_c3_rotation" for simple and gradient types, or
	 * "type_rotation" for copy and other types, and writes colours, rotation and reversal into a
	 * radial gradient. The preference must exist, since a null value throws on split. keepStops
	 * true recolours the existing stops; false rebuilds them through buildRadialStops, which skips
	 * its last entry, so two of the three colours remain.
	 */
	public static void applyRadialThemeGradient(String prefsKey, String fileName, SVG.SvgRadialGradient gradientToChange, boolean keepStops) {

		String prefsColorTheme = AppHelper.prefs.getString(prefsKey, null);
		String themeTypeName = prefsColorTheme.split("_")[0];
		float rotation;

		// Simple offsets are 0, 0.5 and 1; the gradient type starts at 0.1 instead.
		if (themeTypeName.toLowerCase().contains("simple")) {

			String[] stringArray = {prefsColorTheme.split("_")[1]+"_0", prefsColorTheme.split("_")[2]+"_0.5", prefsColorTheme.split("_")[3]+"_1"};

			DebugUtils.DebugLog.logDebug(TAG, "Theme simple color change): " + stringArray[0] + ", " + stringArray[1], false, true);

			if (!keepStops) {

				buildRadialStops(gradientToChange, stringArray, fileName);

			} else {

				applyRadialStopColors(gradientToChange, stringArray);
			}

			try {

				// The value needs a fifth segment here; a non-numeric one falls back to 0.
				rotation = Float.parseFloat(prefsColorTheme.split("_")[4]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else if (themeTypeName.toLowerCase().contains("gradient")) {

			String[] stringArray = {prefsColorTheme.split("_")[1]+"_0.1", prefsColorTheme.split("_")[2]+"_0.5", prefsColorTheme.split("_")[3]+"_1"};

			DebugUtils.DebugLog.logDebug(TAG, "Theme gradient change): " + stringArray[0] + ", " + stringArray[1], false, true);

			if (!keepStops) {

				buildRadialStops(gradientToChange, stringArray, fileName);

			} else {

				applyRadialStopColors(gradientToChange, stringArray);
			}

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[4]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else if (themeTypeName.toLowerCase().contains("copy")) {

			// Copy type takes the middle stop of the current background gradient as the only stop,
			// then reads the rotation from segment 1.
			copyRadialGradientStops(gradientToChange, true);

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[1]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else {

			// Any other type leaves the stops alone and only reads a rotation.
			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[1]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}
		}

		try {

			// Keys containing "thumb" skip the rotation step, so their transform stays as in the
			// file.
			if (!prefsKey.toLowerCase().contains("thumb")) {

				// A positive rotation replaces the transform with a rotation in degrees about the
				// origin, so "simple_a_b_c_45" gives 45 degrees; zero or a negative value clears
				// an existing transform and leaves a missing one null.
				if (gradientToChange.gradientTransform != null && rotation > 0.0f) {

					gradientToChange.gradientTransform.reset();
					Matrix matrix = new Matrix();
					matrix.preRotate(rotation);
					gradientToChange.gradientTransform = matrix;

					DebugUtils.DebugLog.logDebug(TAG, "Theme gradient transform values: " + gradientToChange.gradientTransform.toShortString(), false, true);

				} else if (gradientToChange.gradientTransform != null && rotation <= 0.0f) {

					gradientToChange.gradientTransform.reset();

					DebugUtils.DebugLog.logDebug(TAG, "Theme gradient transform values (reset): " + gradientToChange.gradientTransform.toShortString(), false, true);

				} else if (gradientToChange.gradientTransform == null && rotation > 0.0f) {

					Matrix matrix = new Matrix();
					matrix.preRotate(rotation);
					gradientToChange.gradientTransform = matrix;
				}
			}

			DebugUtils.DebugLog.logDebug(TAG, "Theme rotatation: " + rotation, false, true);

		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			// reversed gradients swap centre and focus point
			if (AppHelper.prefs.getBoolean(AppHelper.prefs.getString("theme_currently_active", "Default") + prefsKey + "_use_reverse", false)) {

				// The reverse flag is read under the active theme name, then prefsKey, then
				// "_use_reverse", for example "Default" + "theme_info_display_gradient" +
				// "_use_reverse".
				SVG.Length cx = gradientToChange.cx;
				SVG.Length cy = gradientToChange.cy;
				SVG.Length fx = gradientToChange.fx;
				SVG.Length fy = gradientToChange.fy;

				gradientToChange.cx = fx;
				gradientToChange.cy = fy;
				gradientToChange.fx = cx;
				gradientToChange.fy = cy;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Linear counterpart of applyRadialThemeGradient: simple and gradient types rebuild all three
	 * stops, copy types take every stop of the current background gradient, and rotation applies
	 * to every key, thumbs included. The preference must exist, since a null value throws on
	 * split.
	 */
	public static synchronized void applyLinearThemeGradient(String prefsKey, String fileName, SVG.SvgLinearGradient gradientToChange) {

		String prefsColorTheme = AppHelper.prefs.getString(prefsKey, null);
		String themeTypeName = prefsColorTheme.split("_")[0];
		float rotation;

		if (themeTypeName.toLowerCase().contains("simple")) {

			String[] stringArray = {prefsColorTheme.split("_")[1]+"_0", prefsColorTheme.split("_")[2]+"_0.5", prefsColorTheme.split("_")[3]+"_1"};

			DebugUtils.DebugLog.logDebug(TAG, "Theme simple color change): " + stringArray[0] + ", " + stringArray[1], false, true);

			if (prefsKey.toLowerCase().contains("theme_media_buttons_background_gradient")) {

				DebugUtils.DebugLog.logDebug(TAG, "theme_media_buttons_background_gradient color change: " + stringArray[0] + ", " + stringArray[1] + ", " + stringArray[2], false, true);
			}

			buildLinearStops(gradientToChange, stringArray, fileName);

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[4]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else if (themeTypeName.toLowerCase().contains("gradient")) {

			// Gradient type offsets are 0.0, 0.5 and 1, the same as simple; "gradient_c1_c2_c3_90"
			// gives three stops and a 90 degree rotation.
			String[] stringArray = {prefsColorTheme.split("_")[1]+"_0.0", prefsColorTheme.split("_")[2]+"_0.5", prefsColorTheme.split("_")[3]+"_1"};

			DebugUtils.DebugLog.logDebug(TAG, "Theme gradient change: " + stringArray[0] + ", " + stringArray[1], false, true);

			if (prefsKey.toLowerCase().contains("theme_surface_texture")) {

				// For the surface texture key the three colours are parsed and logged before the
				// build; an unreadable colour throws here.
				int value = parseColorString(stringArray[0].split("_")[0]);
				SVG.Colour colour = new SVG.Colour(value);
				int value1 = parseColorString(stringArray[1].split("_")[0]);
				SVG.Colour colour1 = new SVG.Colour(value1);
				int value2 = parseColorString(stringArray[2].split("_")[0]);
				SVG.Colour colour2 = new SVG.Colour(value2);

				DebugUtils.DebugLog.logDebug(TAG, "theme_surface_texture_methodTrail colour 1: " + colour, false, true);
				DebugUtils.DebugLog.logDebug(TAG, "theme_surface_texture_methodTrail colour 2: " + colour1, false, true);
				DebugUtils.DebugLog.logDebug(TAG, "theme_surface_texture_methodTrail colour 3: " + colour2, false, true);
			}

			buildLinearStops(gradientToChange, stringArray, fileName);

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[4]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else if (themeTypeName.toLowerCase().contains("copy")) {

			// Each branch here copies all stops of the current background gradient; the tests only
			// decide which log lines appear.
			if (prefsKey.toLowerCase().contains("theme_seekbars_thumb_surface_gradient") && gradientIDString != null && gradientIDString.toLowerCase().contains("widget")) {

				DebugUtils.DebugLog.logDebug(TAG, "Shiny Knob Surface prevention: " + gradientIDString, false, true);

				if (AppHelper.displayMetrics != null && AppHelper.displayMetrics.densityDpi <= 240) {

					copyLinearGradientStops(gradientToChange, false);

					DebugUtils.DebugLog.logDebug(TAG, "Shiny Knob Surface prevention: use default gradient", false, true);

				} else {

					copyLinearGradientStops(gradientToChange, false);
				}

			} else {

				copyLinearGradientStops(gradientToChange, false);
			}

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[1]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}

		} else {

			try {

				rotation = Float.parseFloat(prefsColorTheme.split("_")[1]);

			} catch (NumberFormatException e) {

				e.printStackTrace();
				rotation = 0.0f;
			}
		}

		try {

			if (gradientToChange.gradientTransform != null && rotation > 0.0f) {

				gradientToChange.gradientTransform.reset();
				Matrix matrix = new Matrix();
				matrix.preRotate(rotation);
				gradientToChange.gradientTransform = matrix;

				DebugUtils.DebugLog.logDebug(TAG, "Theme gradient transform values: " + gradientToChange.gradientTransform.toShortString(), false, true);

			} else if (gradientToChange.gradientTransform != null && rotation <= 0.0f) {

				gradientToChange.gradientTransform.reset();

				DebugUtils.DebugLog.logDebug(TAG, "Theme gradient transform values (reset): " + gradientToChange.gradientTransform.toShortString(), false, true);

			} else if (gradientToChange.gradientTransform == null && rotation > 0.0f) {

				Matrix matrix = new Matrix();
				matrix.preRotate(rotation);
				gradientToChange.gradientTransform = matrix;
			}

			DebugUtils.DebugLog.logDebug(TAG, "Theme rotatation: " + rotation, false, true);

		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			// reversed gradients swap the x and y coordinates
			if (AppHelper.prefs.getBoolean(AppHelper.prefs.getString("theme_currently_active", "Default") + prefsKey + "_use_reverse", false)) {

				// Swapping turns a horizontal gradient (x1 0, x2 1, y1 0, y2 0) into a vertical
				// one (x1 0, x2 0, y1 0, y2 1).
				SVG.Length x1 = gradientToChange.x1;
				SVG.Length x2 = gradientToChange.x2;
				SVG.Length y1 = gradientToChange.y1;
				SVG.Length y2 = gradientToChange.y2;

				gradientToChange.x1 = y1;
				gradientToChange.x2 = y2;
				gradientToChange.y1 = x1;
				gradientToChange.y2 = x2;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Returns a new filtered bitmap scaled by the matrix, or the input itself when both scales are
	 * 1 or both are 0; for example 0.5 and 0.5 on 96 by 96 gives 48 by 48. The input is not
	 * recycled, so the caller still owns it, and any exception returns null.
	 */
	public synchronized static Bitmap scaleBitmap(Bitmap inBitmap, float xScale, float yScale) {

		if((xScale != 1 || yScale != 1) && (xScale != 0 || yScale != 0))
		{
			try {

			    Matrix m = new Matrix();
			    m.setScale(xScale, yScale);

			    Bitmap scaledBitmap = Bitmap.createBitmap(inBitmap,
			                                         0,
			                                         0,
			                                         inBitmap.getWidth(),
			                                         inBitmap.getHeight(),
			                                         m,
			                                         true);

			    // Bitmap.createBitmap can hand back its source unchanged; a collection is
			    // requested only when a new bitmap was made.
			    if (scaledBitmap != inBitmap) {

			    	System.gc();
			    }

			    inBitmap = scaledBitmap;

			} catch (Exception e) {

				e.printStackTrace();
				inBitmap = null;
			}
		}
			
	    return inBitmap;
	}
	
	/**
	 * Accepts the forms Color.parseColor reads, such as #RRGGBB, #AARRGGBB or a colour name, and
	 * otherwise a signed decimal int such as "-16777216", which is 0xFF000000, opaque black. If
	 * both fail, the NumberFormatException from parseInt is thrown.
	 */
	public static int parseColorString(String mString) {

		int colorCode;

		try {
			
			// Get color by hex value
			colorCode = Color.parseColor(mString);

		} catch (Exception e) {
			
			colorCode = Integer.parseInt(mString);
		}

		return colorCode;
	}
}
