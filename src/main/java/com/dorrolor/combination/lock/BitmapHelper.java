/*
 * Builds and adjusts the bitmaps a lock screen draws. It decodes surface, background, centre and
 * shadow textures chosen by name in AppHelper.prefs, and falls back to the bundled wall_silver or
 * shadow drawable when no name is stored. It renders the day, date and time onto a copy of a
 * texture beneath an overlay, paints a slanted sheen image, and rotates, scales and re-alphas
 * bitmaps and colours. createDecodeOptions supplies options for the loaders that decode textures
 * unscaled, mutable and ARGB_8888. The static Paint objects are shared by every caller, and
 * drawTimeText is synchronized on the class so only one thread renders text at a time.
 */
package com.dorrolor.combination.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

final class BitmapHelper {

	private static final Random random = new Random();

	private static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Configured once in the static block below as a white stroke paint shared by all callers.
	 */
	private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	static {
		// Stroke width 0 is a hairline, drawn one pixel wide whatever the canvas scale.
		outlinePaint.setStrokeWidth(0);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(Color.WHITE);
	}
	
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	
	/**
	 * surface picks the preference key: 0 reads current_surface_texture, 1 reads
	 * current_background_texture, and 2 and 3 both read current_center_surface_texture. Any other
	 * value returns null without decoding. The stored string is looked up as a drawable name in
	 * this package, and getIdentifier gives 0 when no drawable has that name. Any exception during
	 * decoding is printed and leaves the result null, so callers must handle null.
	 */
	public static Bitmap loadTexture(BitmapFactory.Options options, Context context, int surface) {
		Bitmap surfaceBitmap = null;
		if(surface == 0) {
			// The getString default is not reached here because contains has already confirmed the
			// key. When the key is absent, the bundled wall_silver drawable is decoded directly
			// instead.
			if(AppHelper.prefs.contains("current_surface_texture")) {
				String currentTexture = AppHelper.prefs.getString("current_surface_texture", "wall_silver");
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							context.getResources().getIdentifier(currentTexture, "drawable", context.getPackageName()), options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			} else {
				
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wall_silver, options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			}
		} else if(surface == 1) {

			if(AppHelper.prefs.contains("current_background_texture")) {
				String currentTexture = AppHelper.prefs.getString("current_background_texture", "wall_silver");
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							context.getResources().getIdentifier(currentTexture, "drawable", context.getPackageName()), options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			} else {
				
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wall_silver, options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			}
		} else if(surface == 2) {
			
			if(AppHelper.prefs.contains("current_center_surface_texture")) {
				String currentTexture = AppHelper.prefs.getString("current_center_surface_texture", "wall_silver");
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							context.getResources().getIdentifier(currentTexture, "drawable", context.getPackageName()), options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			} else {
				
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wall_silver, options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			}
		} else if(surface == 3) {
			
			if(AppHelper.prefs.contains("current_center_surface_texture")) {
				String currentTexture = AppHelper.prefs.getString("current_center_surface_texture", "wall_silver");
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							context.getResources().getIdentifier(currentTexture, "drawable", context.getPackageName()), options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			} else {
				
				try {
					surfaceBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wall_silver, options);
				} catch(Exception err) {
					err.printStackTrace();
				}
			}
		}
		return surfaceBitmap;
	}
	
	/**
	 * Returns a drawable resource id, not a bitmap. With current_button_texture set, the id comes
	 * from getIdentifier and is 0 for an unknown name. Otherwise the id is
	 * button_default_stateful, not the button_stateful name used as getString's default.
	 */
	public static int getButtonTexture(Context context) {
		int buttonTexture;
		if(AppHelper.prefs.contains("current_button_texture")) {
			String currentTexture = AppHelper.prefs.getString("current_button_texture", "button_stateful");
			buttonTexture = context.getResources().getIdentifier(currentTexture, "drawable", context.getPackageName());
		} else {
			buttonTexture = R.drawable.button_default_stateful;

		}
		return buttonTexture;
	}
	
	/**
	 * Uses the same lookup as loadTexture but with the single key current_shadow, falling back to
	 * the bundled shadow drawable. Failures print the exception and return null.
	 */
	public static Bitmap loadShadow(BitmapFactory.Options options, Context context) {
		Bitmap shadowBitmap = null;
		if(AppHelper.prefs.contains("current_shadow")) {
			String currentShadow = AppHelper.prefs.getString("current_shadow", "shadow");
			try {
				shadowBitmap = BitmapFactory.decodeResource(
						context.getResources(),
						context.getResources().getIdentifier(currentShadow, "drawable", context.getPackageName()), options);
			} catch(Exception err) {
				err.printStackTrace();
			}
		} else {
			
			try {
				shadowBitmap = BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.shadow, options);
			} catch(Exception err) {
				err.printStackTrace();
			}
		}
		return shadowBitmap;
	}
	
	/**
	 * Returns a new bitmap with the size and config of bitmap: the input drawn at the origin, then
	 * the text, then overlayBitmap on top. The input is only read, never modified. When
	 * toggle_time_view is false nothing is drawn at all, and the returned bitmap stays blank.
	 */
	public synchronized static Bitmap drawTimeText(Bitmap bitmap, Bitmap overlayBitmap, Context context) {
	    
	    Bitmap newBitmap = Bitmap.createBitmap (bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	    // Defaults to showing the time when the preference has never been set.
	    boolean showTime = AppHelper.prefs.getBoolean("toggle_time_view", true);
	    
	    if(showTime) {
			Canvas newCanvas = new Canvas(newBitmap);
		    newCanvas.setDensity(bitmap.getDensity());
		    
		    Paint backgroundPaint = new Paint();
		    newCanvas.drawBitmap(bitmap, 0, 0, backgroundPaint);
		
		    // Half width and height; text x is (2*halfWidth - textWidth)/2, so a 200-pixel-wide line
		    // on a 1000-pixel bitmap starts at 400, centred.
		    float halfWidth = newBitmap.getWidth() / 2f;
		    float halfHeight = newBitmap.getHeight() / 2f;
		
		    Paint timerText = new Paint();
		    timerText.setAntiAlias(true);
		    timerText.setDither(true);
		    timerText.setShader(null);
		    
		    Typeface faceTypeFace = DebugUtils.primaryFont;
		    int color = SvgCache.getThemeTextColor(context);
		    timerText.setColor(color);
		    timerText.setTypeface(faceTypeFace);
		    timerText.setStyle(Paint.Style.FILL);
		    timerText.setDither(true);
		    timerText.setLinearText(true);
		    timerText.setFakeBoldText(true);
		    timerText.setFilterBitmap(true);
		    timerText.setAntiAlias(true);
		    timerText.setTextScaleX(1.3f);
		    
		    // Text size is the dimension resource converted to whole pixels for the current
		    // display.
		    timerText.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.digital_info_text_size));
		    
		    // Only a LockScreen context gets live values. Any other context gets the placeholder
		    // labels alone.
		    if(context instanceof LockScreen) {
			    boolean showTimeOnly = AppHelper.prefs.getBoolean("toggle_time_only", false);
			    if(!showTimeOnly) {
			    	
		    		long time = System.currentTimeMillis();
				    Calendar cal = Calendar.getInstance();
				    cal.setTimeInMillis(time);
				    
				    // faint placeholder text behind the live date and time
				    timerText.setAlpha(30);
					   
				    String text = "Day";
				    text = text.toUpperCase();
				    // Baselines sit at 0.75, 1 and 1.25 of half the height, which is 37.5%, 50%
				    // and 62.5% of the bitmap. On an 800-pixel-tall bitmap the three rows fall at
				    // 300, 400 and 500.
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 0.75f), timerText);
				    
				    text = "dd:mm:yyyy";
				    text = text.toUpperCase();
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1f), timerText);
				    
				    text = "00:00:00 00";
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1.25f), timerText);
				   
				    if(!AppHelper.prefs.contains("lock_text_display_color")) {
				    	timerText.setAlpha(150);
				    }
				    timerText.setColor(color);

				    // The live strings use the default locale and are drawn over the placeholders
				    // at the same three baselines, in the same order: day name, date, then time.
				    text = new SimpleDateFormat("EEEE").format(cal.getTime());
				    text = text.toUpperCase();
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 0.75f), timerText);
				    
				    text = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
				    text = text.toUpperCase();
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1f), timerText);
				    
				    // The time uses a 12-hour clock with the AM/PM marker, so 14:05:09 renders as
				    // 02:05:09 PM after upper-casing.
				    text = new SimpleDateFormat("hh:mm:ss a").format(cal.getTime());
				    text = text.toUpperCase();
				    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1.25f), timerText);
			    } else {
			    	
		    		long time = System.currentTimeMillis();
				    Calendar cal = Calendar.getInstance();
				    cal.setTimeInMillis(time);
				   
				    timerText.setAlpha(30);
				    // Time-only mode draws a single centred row at mid-height: first a faint
				    // placeholder, then the live time.
				    String timeString = "00:00:00";
				    newCanvas.drawText(timeString, ( (2f * halfWidth) - timerText.measureText(timeString)) / 2f, (halfHeight * 1f), timerText);

				    if(!AppHelper.prefs.contains("lock_text_display_color")) {
				    	timerText.setAlpha(150);
				    }
				    timerText.setColor(color);

				    // The format has no AM/PM marker, so 14:05:09 shows as 02:05:09.
				    timeString = new SimpleDateFormat("hh:mm:ss").format(cal.getTime());
				    timeString = timeString.toUpperCase();	
				    
					newCanvas.drawText(timeString, ((2f * halfWidth) - timerText.measureText(timeString)) / 2f, (halfHeight * 1f), timerText);
			    
			    }
		    } else {
		    	if(!AppHelper.prefs.contains("lock_text_display_color")) {
			    	timerText.setAlpha(80);
			    }
			    
			    timerText.setColor(color);
			    
		    	// Outside LockScreen only these fixed labels are drawn, with no current day, date
		    	// or time.
		    	String text = "Day";
			    text = text.toUpperCase();
			    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 0.75f), timerText);
			    
			    text = "dd:mm:yyyy";
			    text = text.toUpperCase();
			    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1f), timerText);
			    
			    text = "00:00:00 00";
			    newCanvas.drawText(text, ( (2f * halfWidth) - timerText.measureText(text)) / 2f, (halfHeight * 1.25f), timerText);
			    
		    }

		    Paint backgroundPaint2 = new Paint();
		    backgroundPaint2.setAntiAlias(true);
		    backgroundPaint2.setDither(true);
		    backgroundPaint2.setShader(null);
		    // The overlay goes on last at the origin, so wherever it is opaque it covers both the
		    // texture and the text.
		    newCanvas.drawBitmap(overlayBitmap, 0, 0, backgroundPaint2);
	    }
	    
	    return newBitmap;
	}
	
	/**
	 * Uses only the width, height and density of bitmap; its pixels are never drawn. The result is
	 * a transparent ARGB_8888 image of the same size, holding a dark 5-pixel outline and a white
	 * four-sided sheen on its left side.
	 */
	public static Bitmap createSlantedShadow(Bitmap bitmap)
	{
	    Bitmap.Config config = Bitmap.Config.ARGB_8888;
	    Bitmap bitmap2 = Bitmap.createBitmap(
	            bitmap.getWidth(),
	            bitmap.getHeight(),
	            config);
	
	    Bitmap newBitmap = Bitmap.createBitmap (bitmap2.getWidth(), bitmap2.getHeight(), bitmap2.getConfig());
	    Canvas newCanvas = new Canvas(newBitmap);
	    newCanvas.setDensity(bitmap.getDensity());
	    
	    // bitmap2 was just created and is blank, so this draw leaves newBitmap fully transparent.
	    newCanvas.drawBitmap(bitmap2, new Matrix(), null);

	    // The top corners sit at y 1 rather than 0, so the outline's top edge starts one pixel
	    // down.
	    Point topLeftPoint = new Point(0, 1);
	    Point bottomLeftPoint = new Point(0, bitmap2.getHeight());
	    Point bottomRightPoint = new Point(bitmap2.getWidth(), bitmap2.getHeight());
	    Point topRightPoint = new Point(bitmap2.getWidth(), 1);

	    Path path = new Path();  
        path.setFillType(Path.FillType.EVEN_ODD);  
        path.moveTo(topLeftPoint.x, topLeftPoint.y);
        path.lineTo(bottomLeftPoint.x, bottomLeftPoint.y);
        path.lineTo(bottomRightPoint.x, bottomRightPoint.y);
        path.lineTo(topRightPoint.x, topRightPoint.y);
        path.close();
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(null);
        
        
        Path pathLine = new Path();  
        pathLine.setFillType(Path.FillType.EVEN_ODD);  
        pathLine.moveTo(topLeftPoint.x, topLeftPoint.y);
        pathLine.lineTo(bottomLeftPoint.x, bottomLeftPoint.y);
        pathLine.lineTo(bottomRightPoint.x, bottomRightPoint.y);
        pathLine.lineTo(topRightPoint.x, topRightPoint.y);
        pathLine.close();
        // applyAlpha scales black's alpha of 255 by 0.3, which gives round(76.5) = 77.
        paint.setColor(applyAlpha(Color.BLACK, 0.3f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        newCanvas.drawPath(pathLine, paint);

        // light slant: right edge pulled in to form a sheen
        Path pathLight = new Path();  
        pathLight.setFillType(Path.FillType.EVEN_ODD);  
        pathLight.moveTo(topLeftPoint.x, topLeftPoint.y);
        pathLight.lineTo(bottomLeftPoint.x, bottomLeftPoint.y);
        // The sheen's bottom edge ends at width/2.1 and its top edge at width/1.7, so its right
        // side leans. On a 420-pixel-wide bitmap the bottom ends at 200 and the top at about 247.
        pathLight.lineTo(bottomRightPoint.x / 2.1f, bottomRightPoint.y);
        pathLight.lineTo(topRightPoint.x / 1.7f, topRightPoint.y);
        pathLight.close();

        paint.setStyle(Paint.Style.FILL);
        // White at alpha round(255 × 0.55) = 140.
        paint.setColor(applyAlpha(Color.WHITE, 0.55f));
        newCanvas.drawPath(pathLight, paint);
	    
	    return newBitmap;
	}
	
	
	
	
	
	/**
	 * Rebuilds the colour with the same red, green and blue but alpha forced to 255, so 0x80FF0000
	 * becomes 0xFFFF0000.
	 */
	static int stripAlpha(int rgba) {
		return Color.rgb(Color.red(rgba), Color.green(rgba), Color.blue(rgba));
	}


	/**
	 * Multiplies the existing alpha rather than replacing it. Alpha 128 with ratio 0.5 becomes 64,
	 * and an opaque colour with ratio 0.3 becomes 77.
	 */
	public static int applyAlpha(int rgba, float ratio) {
		return Color.argb(Math.round(Color.alpha(rgba) * ratio), Color.red(rgba), Color.green(rgba), Color.blue(rgba));
	}

	
	
	/**
	 * Rotates about the origin, and createBitmap fits the result to the rotated bounds with
	 * filtering. For example, 90 degrees turns a 100x50 bitmap into 50x100.
	 */
	public static Bitmap rotateBitmap(Bitmap bmpOriginal,float degree) {
	    Matrix mtx = new Matrix();
	    mtx.postRotate(degree);
	
	    return Bitmap.createBitmap(bmpOriginal,0,0,bmpOriginal.getWidth(), bmpOriginal.getHeight(),mtx,true);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float mScaleX, float mScaleY) {
		// Scaling is skipped, and the same bitmap returned, when both factors are 1 or both are 0.
		// Otherwise the matrix scales from the top-left corner, so 0.5 and 0.5 turn 200x100 into
		// 100x50. If createBitmap throws, the exception is printed and the original bitmap is
		// returned.
		if ((mScaleX != 1f || mScaleY != 1f) && (mScaleX != 0f || mScaleY != 0f)) {
			try{
				Matrix matrix = new Matrix();
				matrix.preScale(mScaleX, mScaleY, 0f, 0f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * inScaled false decodes drawables at their stored pixel size instead of scaling them for
	 * screen density. inMutable, available from API 11, lets a Canvas draw on the decoded bitmap
	 * directly. ARGB_8888 keeps full colour with alpha.
	 */
	public static BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inDither = true;
		decodeOptions.inScaled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			decodeOptions.inMutable = true;
		}
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return decodeOptions;
	}
}
