/*
 * A settings entry whose title row shows a logo image instead of text, and which opens a web page
 * through an ACTION_VIEW intent when tapped. Each constructor calls init, which computes a 12 dp
 * padding and builds the inner drawable. That drawable renders its whole picture into a bitmap
 * once, in its constructor, and after that only copies the bitmap. On each bind the title is set
 * to a placeholder and the framework fills the row. The title view is then found by that
 * placeholder text, given the logo as its left compound drawable and emptied of text.
 */
package com.rentera.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class NewWavePreference extends Preference {
	
	//Strings
	private static final String TITLE = "  ";
	private static final String URL = "http://www.vendor.example/";

	//NWT Logo
	private Drawable mDrawable;
	/**
	 * Gap in pixels between the logo and the title view's text; set in init.
	 */
	private int mPadding;
	
	public NewWavePreference(Context context) {
		super(context);
		
		init(context);
	}
	
	public NewWavePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public NewWavePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	protected void init(Context context) {
		setTitle(TITLE);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 12 dp converted to pixels and truncated, e.g. 24 px at a density of 2.0.
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
		
		// Built once per preference and reused on every bind, so each rebinding shows the same
		// bitmap.
		mDrawable = new NwtLogoDrawable(context);
	}
	
	@Override
	protected void onBindView(View view) {
		// The placeholder is set again before super.onBindView because the search below can find
		// the title view only by that text.
		setTitle(TITLE);
		
		super.onBindView(view);
		
		// Locate the title view by its placeholder text and put the logo into it
		ArrayList<View> v = new ArrayList<View>();
		// findViewsWithText collects the descendants whose text matches the placeholder; only the
		// first hit is used, and it is cast to TextView.
		view.findViewsWithText(v, TITLE, View.FIND_VIEWS_WITH_TEXT);
		
		// When nothing matches, the row keeps the blank placeholder title and shows no logo.
		if (v.size() > 0) {
			TextView title = (TextView) v.get(0); 
			title.setCompoundDrawablesWithIntrinsicBounds(mDrawable, null, null, null);
			title.setCompoundDrawablePadding(mPadding);
			title.setGravity(Gravity.BOTTOM);
			
			// The title is fixed at two lines and 10 ems, and its content is aligned to the
			// bottom, whatever text it would otherwise hold.
			title.setLines(2);
			title.setEms(10);
			
			// Clearing the view's text leaves only the compound drawable visible. The preference's
			// own title still holds the placeholder, so the next bind can find this view again.
			title.setText("");
		}
	}
	
	@Override
	protected void onClick() {
		// Tapping the row hands the URL to whatever activity handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(URL));
		getContext().startActivity(i);
	}
	
	/**
	 * Replica of the company logo  
	 */
	private class NwtLogoDrawable extends Drawable {
		// three strokes, then "NEW WAVE" drawn with lines,
		// then "TECHNOLOGY" in small letters below
		
		private static final int TRANSPARENT = 0;
		/**
		 * ARGB half-transparent black (alpha 0x80), used for both the stroked letters and the
		 * small filled text.
		 */
		private static final int TEXT_COLOR = 0x80000000;
		private static final int BLUE_COLOR = 0xFF0192C5;
		private static final int GREEN_COLOR = 0xFF90C23E;
		private static final String TECHNOLOGY = "TECHNOLOGY";
		private final Bitmap mBitmap;
		
		private final Paint mPaint;
		private final Paint mBluePaint;
		private final Paint mGreenPaint;
		private final Paint mTextPaint;
		private final Paint mTextSmallPaint;
		private final RectF mSmallTextRect;
		
		/**
		 * Logo width in dp; the constructor converts it to pixels, and the height follows as 37
		 * percent of it.
		 */
		private static final int BASE_INTRINSIC_SIZE = 128;
		private final int mBitmapWidth, mBitmapHeight;

		public NwtLogoDrawable(Context context) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			mBitmapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BASE_INTRINSIC_SIZE, dm);
			// At density 1.0 this gives 128 by (int) 47.36 = 47 px; at density 2.0 it gives 256 by
			// 94 px, the same as the design grid used in createBitmap.
			mBitmapHeight = (int) (mBitmapWidth * 0.37);
			
			// Stroke widths are truncated to whole pixels: at 128 px wide, 0.055 gives 7 px for
			// the coloured strokes and 0.016 gives 2 px for the letter outlines.
			final float lineThickness = (int) (mBitmapWidth * 0.055);
			final float textMainThickness = (int) (mBitmapWidth * 0.016);
			// The small label size is in sp, so it follows the user's font scale; every other size
			// here follows density only.
			final float smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, dm);
			
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			
			mBluePaint = new Paint();
			mBluePaint.setColor(BLUE_COLOR);
			mBluePaint.setAntiAlias(true);
			mBluePaint.setStyle(Paint.Style.STROKE);
			mBluePaint.setStrokeJoin(Paint.Join.ROUND);
			mBluePaint.setStrokeCap(Paint.Cap.ROUND);
			mBluePaint.setStrokeWidth(lineThickness);
			
			mGreenPaint = new Paint();
			mGreenPaint.setColor(GREEN_COLOR);
			mGreenPaint.setAntiAlias(true);
			mGreenPaint.setStyle(Paint.Style.STROKE);
			mGreenPaint.setStrokeJoin(Paint.Join.ROUND);
			mGreenPaint.setStrokeCap(Paint.Cap.ROUND);
			mGreenPaint.setStrokeWidth(lineThickness);
			
			mTextPaint = new Paint();
			mTextPaint.setColor(TEXT_COLOR);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setStyle(Paint.Style.STROKE);
			mTextPaint.setStrokeJoin(Paint.Join.ROUND);
			mTextPaint.setStrokeCap(Paint.Cap.ROUND);
			mTextPaint.setStrokeWidth(textMainThickness);
			
			mTextSmallPaint = new Paint();
			mTextSmallPaint.setColor(TEXT_COLOR);
			mTextSmallPaint.setAntiAlias(true);
			mTextSmallPaint.setStyle(Paint.Style.FILL);
			mTextSmallPaint.setTextSize(smallTextSize);
			
			mSmallTextRect = new RectF();
			
			// Rendering happens here, so every paint must be configured before this call.
			mBitmap = createBitmap();			
		}
		
		private Bitmap createBitmap() {
			// Every coordinate below is on a 256 by 94 design grid and is multiplied by scale.
			final float width = 256;
			final float height = 94;
			
			final Rect bounds = new Rect(0, 0, mBitmapWidth, mBitmapHeight);
			// The smaller of the two axis ratios keeps the grid's aspect. For example, 128 by 47
			// px gives min(0.5, 0.5) = 0.5, so grid point (95, 13) lands at (47.5, 6.5).
			float scale = Math.min(bounds.width() / width, bounds.height() / height);
			
			// Box for the small label, 70 grid units wide; it is set here rather than in the
			// constructor because it depends on scale.
			mSmallTextRect.set(178 * scale, 84 * scale, 248 * scale, 88 * scale);
			
			final Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
			// Unpainted pixels stay fully transparent, so only the strokes and letters show over
			// the row background.
			bitmap.eraseColor(TRANSPARENT);
			
			Canvas canvas = new Canvas(bitmap);
			int saveCount = canvas.save();
			
			// Three coloured diagonal strokes in blue, green and blue, each rising from left to
			// right.
			canvas.drawLine(13 * scale, 66 * scale, 32 * scale, 47 * scale, mBluePaint);
			canvas.drawLine(45 * scale, 66 * scale, 95 * scale, 13 * scale, mGreenPaint);
			canvas.drawLine(107 * scale, 32 * scale, 126 * scale, 12 * scale, mBluePaint);
			
			// Each group of lines below outlines one letter with straight strokes in the text
			// paint.
			canvas.drawLine(77 * scale, 73 * scale, 77 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(77 * scale, 54 * scale, 92 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(92 * scale, 73 * scale, 92 * scale, 54 * scale, mTextPaint);
			
			canvas.drawLine(115 * scale, 54 * scale, 102 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(102 * scale, 54 * scale, 102 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(102 * scale, 73 * scale, 115 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(102 * scale, 63 * scale, 113 * scale, 63 * scale, mTextPaint);
			
			canvas.drawLine(120 * scale, 54 * scale, 126 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(126 * scale, 73 * scale, 132 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(132 * scale, 54 * scale, 139 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(139 * scale, 73 * scale, 145 * scale, 54 * scale, mTextPaint);
			
			canvas.drawLine(158 * scale, 54 * scale, 163 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(163 * scale, 73 * scale, 170 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(170 * scale, 54 * scale, 177 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(177 * scale, 73 * scale, 182 * scale, 54 * scale, mTextPaint);
			
			canvas.drawLine(188 * scale, 73 * scale, 195 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(195 * scale, 54 * scale, 196 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(196 * scale, 54 * scale, 204 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(192 * scale, 67 * scale, 200 * scale, 67 * scale, mTextPaint);
			
			canvas.drawLine(210 * scale, 54 * scale, 216 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(216 * scale, 73 * scale, 218 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(218 * scale, 73 * scale, 225 * scale, 54 * scale, mTextPaint);
			
			canvas.drawLine(246 * scale, 54 * scale, 233 * scale, 54 * scale, mTextPaint);
			canvas.drawLine(233 * scale, 54 * scale, 233 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(233 * scale, 73 * scale, 246 * scale, 73 * scale, mTextPaint);
			canvas.drawLine(233 * scale, 63 * scale, 244 * scale, 63 * scale, mTextPaint);
			
			// Letters are placed at fixed steps rather than by their measured widths: 70 grid
			// units over 10 characters gives 7 units each, which is 3.5 px at a scale of 0.5.
			final float letterWidth = mSmallTextRect.width() / TECHNOLOGY.length();
			float xPos = mSmallTextRect.left;
			// The box's top edge is passed as the text baseline, so the glyphs are drawn mostly
			// above it.
			final float yPos = mSmallTextRect.top;
			
			for (int i = 0; i < TECHNOLOGY.length(); i++) {
				final String letter = String.valueOf(TECHNOLOGY.charAt(i));
				canvas.drawText(letter, xPos, yPos, mTextSmallPaint);
				
				xPos += letterWidth;
			}

			canvas.restoreToCount(saveCount);
			
			return bitmap;
		}

		@Override
		public void draw(Canvas canvas) {
			if (mBitmap != null) {
				// The bitmap is positioned from the canvas clip rather than from getBounds; it is
				// aligned to the left edge and centred vertically.
				Rect bounds = canvas.getClipBounds();
				// The halving uses integer division before the float conversion: a clip height of
				// 60 and a bitmap height of 47 give 13 / 2 = 6, so y = top + 6.
				float y = bounds.top + (bounds.height() - mBitmap.getHeight()) / 2;
				canvas.drawBitmap(mBitmap, bounds.left, y, mPaint);
			}
		}
		
		@Override
		public void setAlpha(int alpha) {
			// Only mPaint is used after construction, so alpha changes to the other paints do not
			// alter the bitmap that was already rendered.
			mBluePaint.setAlpha(alpha);
			mGreenPaint.setAlpha(alpha);
			mTextPaint.setAlpha(alpha);
			mTextSmallPaint.setAlpha(alpha);
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) { }

		@Override
		public int getOpacity() {
			// TRANSLUCENT because the bitmap has a transparent background and partly transparent
			// text.
			return PixelFormat.TRANSLUCENT;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return mBitmapWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			// Reports half the bitmap's height, e.g. 23 for a 47 px bitmap, while draw still
			// paints the full bitmap centred in the clip.
			return (int) (mBitmapHeight * 0.5);
		}
	}

}
