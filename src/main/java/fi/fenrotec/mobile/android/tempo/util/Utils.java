/*
 * Groups static helpers for one private preferences file, background HTTP form posts, dp/pixel
 * conversion and tutorial bubble dialogs that point at screen positions. Each preference helper
 * reads or writes one key in the same file, and many flags are stored as the strings "true" or
 * "false" and parsed back with Boolean.valueOf. httpPostForm runs the post on a new thread and
 * reports through fields and callbacks on the resulter it is given, so those callbacks run off the
 * UI thread. Most bubble methods turn a target view into a point and pass it to
 * showInfoBubbleAtHideArrow, or to its near twin showInfoBubbleAtHighLightSpecial. Those two pick
 * a layout by screen half, wait briefly on a worker thread, do all view work through
 * runOnUiThread, and draw with the shared strokeWidth that they set first.
 */
package fi.fenrotec.mobile.android.tempo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.fragment.InfoDialogFragment;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.service.TempoMusicService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils 
{
	public final static int OVER = 2, UNDER = 1;
	public static final String TAG = "Utils";
	
	public static void setMiles(Context context, boolean miles)
	{
		// All settings here live in one preferences file opened with MODE_PRIVATE, so
		// keys must be unique across it. commit writes synchronously.
		SharedPreferences settings =
						context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Read back by getMiles, which defaults to true when the key was never written, so miles
		// is the unit until something stores false.
		editor.putBoolean("usemiles", miles);
		editor.commit();
	}
	
	public static boolean getMiles(Context context)
	{
		SharedPreferences settings =
						context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		return settings.getBoolean("usemiles", true);
	}

	/**
	 * Returns at once, and each call gets its own thread and client, so every callback on resulter
	 * fires on that worker thread, not the UI thread. Callers that touch views from those
	 * callbacks must post back to the UI thread themselves.
	 */
	public static void httpPostForm(final String URL, final Vector<FormPair> pairs, final HttpResulter resulter)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doHttpPostForm(URL, pairs, resulter);
			}});
		thread.start();
	}
	
	/**
	 * Builds a form-encoded POST from pairs in Vector order, runs it with a fresh client and reads
	 * the whole body. It then fills resulter and fires its callbacks. A ClientProtocolException or
	 * IOException from encoding, executing or reading goes to networkError instead of the status
	 * callbacks.
	 */
	private static void doHttpPostForm(String url, Vector<FormPair> pairs, HttpResulter resulter)
	{
		int statusCode;
		HttpClient httpclient = new DefaultHttpClient();
		String result = null;
		StringBuilder builder = new StringBuilder();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

		try 
		{
			// Each FormPair becomes one name/value pair in order. Duplicate names are kept as
			// separate fields, and an empty Vector sends an empty body.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(pairs.size());
			for(int i=0; i < pairs.size(); i++)
			{
				nameValuePairs.add(new BasicNameValuePair(pairs.elementAt(i).getName(),pairs.elementAt(i).getValue()));
			}
		    // Names and values are percent-encoded as UTF-8, so a value a b&c is sent as a+b%26c.
		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// The reader uses the platform default charset, and readLine drops the line breaks. A
			// body split over the lines {, "ok":1 and } is therefore stored as the single string
			// {"ok":1}.
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			while((line = reader.readLine()) != null) 
			{
				builder.append(line);
			}
			result = builder.toString();
			try {
				// A body that is not a JSON object leaves resulter.json as it was and only prints
				// the stack trace. The raw text is still passed on in resulter.result.
				resulter.json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(result!= null)
				Log.d("TAG", "result "  +result);
			// result and statusCode are set before any callback runs, so the callbacks can read
			// them from the resulter.
			resulter.result = result;
			resulter.statusCode = statusCode;
			// Only 200 counts as success. A 201 or 204 goes to resultCodeError just like a 500.
			if(statusCode == 200)
			{
				resulter.resultCode200();
			} else
			{
				resulter.resultCodeError(statusCode);
			}
			// A 401 stops after resultCodeError(401), so resultLoaded is skipped for that status
			// only. Every other code, 200 included, ends with resultLoaded.
			if(statusCode == 401) return;
			resulter.resultLoaded(statusCode);
		} 
		catch (ClientProtocolException e) {
			 resulter.networkError("protocol exception ");
		} 
		catch (IOException e) {
			resulter.networkError("IOException exception ");
		}
		finally {
			// Runs on every exit, including the 401 early return and both network error paths, and
			// releases the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Shows a full-screen translucent dialog with the inputblocker layout right away and hands it
	 * back. It stays up until the caller dismisses it.
	 */
	public static Dialog createBlockerDialog(Activity activity)
	{
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.inputblocker);
        dialog.show();
        return dialog;
	}
	
	/**
	 * Removes the key instead of writing true, so readers get whatever default they pass.
	 * hideGuide is the counterpart that stores false explicitly.
	 */
	public static void resetShowGuide(Context context)
	{
		SharedPreferences settings =
						context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		settings.edit().remove("show_guide").commit();		
	}
	
	public static void hideGuide(Context context)
	{
		SharedPreferences settings =
						context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("show_guide", false);
		editor.commit();	
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline. At 480 dpi the factor is 3, so 60 dp gives
	 * 180 px; at 160 dpi dp and px are equal.
	 */
	public static float convertDpToPixel(float dp, Context context)
	{
		float px = 1.0f;
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * Inverse of convertDpToPixel with the same factor: 180 px at 480 dpi gives 60 dp.
	 */
	public static float convertPixelsToDp(float px, Context context)
	{
		float dp = 1.0f;
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	/**
	 * Places the target 60 dp in from the right edge and 50 dp down from the top of the display.
	 * On a screen 1080 px wide at 480 dpi that is x = 1080 - 180 = 900 and y = 150. That point
	 * lies in the top half, so the upward-arrow layout is chosen.
	 */
	public static void showInfoBubbleAtHighlightOptions(final String explanation, final String buttonText, final Activity activity, final BubbleClick click) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
        int width = size.x;
        int height = size.y;
     
        int xPos = (int) (width - convertDpToPixel(60,activity));
        int yPos = (int) convertDpToPixel(50,activity) ;
        showInfoBubbleAtHighLightSpecial(explanation, buttonText, 
        		xPos, yPos, activity, click);
	}

	/**
	 * Runs the same steps as showInfoBubbleAtHideArrow, with three differences. In the upper-half
	 * branch it builds new params that pin the big bubble to the parent's right edge below the
	 * arrow. No status bar height is subtracted. The arrow is never hidden in the lower-half case.
	 * x and y are used directly as the arrow's margins.
	 */
	public static void showInfoBubbleAtHighLightSpecial(final CharSequence explanation, final CharSequence buttonText, final int x, final int y, 
			final Activity activity, final BubbleClick retCB) {
		strokeWidth = convertDpToPixel(3,activity);
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        // Targets in the lower half of the display get the layout for a downward arrow. With a
        // display 1920 px tall, y = 1000 picks instruction_dialog_layout_downtarget and y = 960
        // picks the other layout.
        if (y > size.y/2) {
        	dialog.setContentView(R.layout.instruction_dialog_layout_downtarget);
        } else {
        	dialog.setContentView(R.layout.instruction_dialog_layout);
        }
        // Clearing the dim flag and using a black background at alpha 1 of 255 keeps the screen
        // behind visible while the translucent dialog still covers it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(1);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        // The 100 ms sleep runs on a worker thread, so the caller's thread is not blocked. Every
        // view change then goes back through runOnUiThread, because views may only be touched on
        // that thread.
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        
		            	final int tx = x;
		            	final int ty = y;
		                // Clicking the big text box calls the callback before dismissing, so retCB
		                // runs while the dialog is still showing.
		                dialog.findViewById(R.id.bigtextBox).setOnClickListener(new
		                	    OnClickListener() {

		                	        @Override
		                	        public void onClick(View v) {
		                	            retCB.clicked();
		                	        	dialog.dismiss();
		                	        }
		                	    });
		                
		                ((TextView)(dialog.findViewById(R.id.textViewExplanation))).setText(explanation);
		                ((TextView)(dialog.findViewById(R.id.textViewButtonMarker))).setText(""+buttonText);
		                dialog.findViewById(R.id.targetShower).clearAnimation();
		                TranslateAnimation trans = 
		                		new TranslateAnimation(0, 0, 0, Utils.convertDpToPixel(40, activity)); 
		                
		                trans.setStartOffset(500);
		                trans.setDuration(2000);
		                trans.setRepeatCount(40);
		                trans.setFillAfter(true);
		                trans.setInterpolator(new BounceInterpolator());
		                // arrowUp is set in every case first; the lower-half branch further down
		                // swaps it for arrowDown.
		                dialog.findViewById(R.id.targetShower).setBackground(arrowUp);
						Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/WaffleRegular.otf");
						((TextView)(dialog.findViewById(R.id.textViewButtonMarker))).setTypeface(tf, Typeface.BOLD);
						((TextView)(dialog.findViewById(R.id.textViewExplanation))).setTypeface(tf, Typeface.BOLD);
						
		                LayoutParams targetParams =  (LayoutParams)dialog.findViewById(R.id.targetShower).getLayoutParams();
		                // Top and left margins put the arrow's top-left corner at (tx, ty) inside
		                // the dialog's RelativeLayout.
		                targetParams.setMargins(tx,ty ,0 ,0);
		                System.out.println("target "+ tx + "   "+ ty);
		                // Not cancelable, so neither the back key nor a tap outside closes it.
		                // Only a click on the big text box dismisses it.
		                dialog.setCancelable(false);
		                dialog.show();
		                
		                Animation bounceBounce = AnimationUtils.loadAnimation(activity.getApplicationContext(),
		                        R.anim.bouncebounce);
		                
		                Animation fadeIn = AnimationUtils.loadAnimation(activity.getApplicationContext(),
		                        R.anim.fadein);
		                
		                dialog.findViewById(R.id.root).startAnimation(bounceBounce);
		                
		        		Point size = new Point();
		        		activity.getWindowManager().getDefaultDisplay().getSize(size);
		                int width = size.x;
		                final int height = size.y;
		                // A tx of 0 or less means no target: the arrow is hidden and the big
		                // bubble is centred. A positive tx posts the placement step as a separate
		                // UI message, which runs after the dialog.show() call above has returned.
		                if (tx > 0) {
		                	Thread thread = new Thread(new Runnable() {
								
								@Override
								public void run() {
					                activity.runOnUiThread(new Runnable() {				
										@Override
										public void run() {
									            // Compares ty against the display height read just
									            // above. Targets in the upper half keep the arrow at
									            // its top margin, with the bubble hung below it.
									            if (ty < height/2) {
										                System.out.println("bubble  "+ tx + " " + ty);
										                final View bigbubble = dialog.findViewById(R.id.bigtextBox);
										               	final View smallbubble =  dialog.findViewById(R.id.targetShower);
										               	float smallbubbleheight = convertDpToPixel(60,activity);
										               	int bigbubbleheight = bigbubble.getHeight();
										               	System.out.println("bubble h ty+(int)smallbubbleheight " + (ty + (int) smallbubbleheight));
										               	RelativeLayout.LayoutParams layoutParamsTarg =  (RelativeLayout.LayoutParams)smallbubble.getLayoutParams();
										               	layoutParamsTarg.setMargins(tx, ty, 0 ,0);
										               	smallbubble.setLayoutParams(layoutParamsTarg);
										               	// big bubble goes right-aligned below the arrow
										               	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
										               			LayoutParams.WRAP_CONTENT);
										               	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
										               	layoutParams.addRule(RelativeLayout.BELOW, smallbubble.getId());
										               	// Negative margins pull the bubble 4 dp up onto the
										               	// arrow and let it reach 20 dp past the parent's
										               	// right edge.
										               	layoutParams.setMargins(0, -(int) convertDpToPixel(4, activity),-(int) convertDpToPixel(20, activity), 0);
										               	bigbubble.setLayoutParams(layoutParams);
		                                        } else {
		                                        	System.out.println("bubble  "+ tx + " " + ty);
									                final View bigbubble = dialog.findViewById(R.id.bigtextBox);
									               	final View smallbubble =  dialog.findViewById(R.id.targetShower);
									               	float smallbubbleheight = convertDpToPixel(60,activity);
									               	int bigbubbleheight = bigbubble.getHeight();
									               	System.out.println("bubble h ty+(int)smallbubbleheight " + (ty + (int) smallbubbleheight));
									               	// For the lower half, the downward arrow is anchored
									               	// to the parent's bottom. A bottom margin of height
									               	// - ty makes the arrow's lower edge end at ty: with
									               	// height 1920 and ty 1500 the margin is 420 px.
									               	smallbubble.setBackground(arrowDown);
									               	RelativeLayout.LayoutParams layoutParamsTarg =  (RelativeLayout.LayoutParams)smallbubble.getLayoutParams();
									               	layoutParamsTarg.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									               	layoutParamsTarg.setMargins(tx, 0, 0, height-ty);
									               	smallbubble.setLayoutParams(layoutParamsTarg);
		                                        }
					                        
										}
										
									});
					                
								
								}
							});
		                	thread.start();
		                }
		                else {
		                	System.out.println("setting big bubble center ");
		                	dialog.findViewById(R.id.targetShower).setVisibility(View.GONE);
		                	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		            		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		            		dialog.findViewById(R.id.bigtextBox).setLayoutParams(layoutParams);
		                }
		            }
		        });
			}
		});
        thread.start();
	}
	
	/**
	 * Downward triangle for targets in the lower half: its top edge spans the full width and its
	 * tip sits at the bottom centre. The path uses only the width and height of the bounds and
	 * starts at the canvas origin.
	 */
	static Drawable arrowDown = new Drawable() {
		int OFFSET = 50;
		Paint whitePaint = new Paint();
		@Override
	    public void draw(Canvas canvas)
	    {
			Rect bounds = getBounds();
			RectF rect = new RectF(bounds);
			System.out.println("rect "+rect.height()+"  "+rect .width());
			Path path = new Path();
			path.moveTo(0, 0);
			path.lineTo(rect.width()/2, rect.height());
			path.lineTo(rect.width(), 0);
			path.close();
	         // Draw the arrow: white fill, black outline, white fill again
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, whitePaint);
			whitePaint.setStyle(Paint.Style.STROKE);
	        whitePaint.setStrokeWidth(strokeWidth);
	        whitePaint.setARGB(255, 0, 0, 0);
	    	canvas.drawPath(path, whitePaint);
	        // The stroke is centred on the path. This last fill paints over its inner half, so
	        // only the outer half of the black outline, strokeWidth / 2 wide, stays visible.
	        whitePaint.setColor(Color.WHITE);
	        whitePaint.setStyle(Paint.Style.FILL);
	        canvas.drawPath(path, whitePaint);
	    }
	    // Alpha and colour filter requests have no effect on how the arrow is drawn.
	    @Override
	    public void setAlpha(int alpha)
	    {
	    }
	    @Override
	    public void setColorFilter(ColorFilter cf)
	    {
	    }
	    @Override
	    public int getOpacity()
	    {
	        return PixelFormat.OPAQUE;
	    }
	};
	
	public static float offset = 30;
	
	/**
	 * Upward counterpart of arrowDown: the base runs along the bottom and the tip sits at the top
	 * centre, drawn with the same three passes. It is the arrow first set on every point bubble.
	 */
	static Drawable arrowUp = new Drawable() {
		int OFFSET = 50;
		Paint whitePaint = new Paint();
		@Override
	    public void draw(Canvas canvas)
	    {
			Rect bounds = getBounds();
			RectF rect = new RectF(bounds);
			System.out.println("rect "+rect.height()+"  "+rect .width());
			Path path = new Path();
			path.moveTo(0, rect.height());
			path.lineTo(rect.width()/2, 0);
			path.lineTo(rect.width(), rect.height());
			path.close();
	         // Draw the arrow: white fill, black outline, white fill again
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, whitePaint);
			whitePaint.setStyle(Paint.Style.STROKE);
	        whitePaint.setStrokeWidth(strokeWidth);
	        whitePaint.setARGB(255, 0, 0, 0);
	    	canvas.drawPath(path, whitePaint);
	        whitePaint.setColor(Color.WHITE);
	        whitePaint.setStyle(Paint.Style.FILL);
	        canvas.drawPath(path, whitePaint);
	    }
	    @Override
	    public void setAlpha(int alpha)
	    {
	    }
	    @Override
	    public void setColorFilter(ColorFilter cf)
	    {
	    }
	    @Override
	    public int getOpacity()
	    {
	        return PixelFormat.OPAQUE;
	    }
	};
	
	/**
	 * Read by both arrow drawables when they draw. The point bubble methods overwrite it with 3 dp
	 * in pixels (9 px at 480 dpi) before building a dialog, so the starting 30 applies only if an
	 * arrow draws before any of them runs.
	 */
	public static float strokeWidth = 30;
	
	/**
	 * Shows the fixed thumbs layout with no positioning or delay, so it must be called on the UI
	 * thread. Unlike the point bubbles, it dismisses before calling retCB.
	 */
	public static void showInfoThumbs(final Activity activity, final BubbleClick retCB) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.instruction_dialog_layout_with_thumbs);

        dialog.findViewById(R.id.bigtextBox).setOnClickListener(new
        	    OnClickListener() {

        	        @Override
        	        public void onClick(View v) {
        	        	dialog.dismiss();
        	            retCB.clicked();
        	        }
        	    });
        
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/WaffleRegular.otf");
        ((TextView)(dialog.findViewById(R.id.textViewExplanation13))).setTypeface(tf, Typeface.BOLD);
        ((TextView)(dialog.findViewById(R.id.textViewExplanation1))).setTypeface(tf, Typeface.BOLD);
        ((TextView)(dialog.findViewById(R.id.textViewExplanation))).setTypeface(tf, Typeface.BOLD);
        dialog.setCancelable(false);
        dialog.show();
	}

	/**
	 * Uses getLocationInWindow, while the PointUnder and PointOver variants use
	 * getLocationOnScreen. The two give different results when the window does not start at the
	 * screen's top-left corner.
	 */
	public static void showInfoBubbleAt(final CharSequence explanation, final CharSequence buttonText,final View target,int position, 
				final Activity activity, final BubbleClick retCB) {
		int initial_position[] = new int[2];
		target.getLocationInWindow(initial_position);
		final int x  = initial_position[0];
		final int y  = initial_position[1] ;
		strokeWidth = convertDpToPixel(3,activity);
		int sizeY = target.getHeight();
		int sizeX = target.getWidth();
		
		// This points at the target's centre. A target at (100, 200) sized 80 x 40 gives
		// (140, 220).
		showInfoBubbleAt(explanation, buttonText,x + sizeX/2, y + sizeY/2, activity, new BubbleClick() {
			
			@Override
			public void clicked() {
				// The wrapper stops any animation running on the target before passing the click
				// on.
				target.clearAnimation();
				retCB.clicked();
			}
		});
		
	}
	
	/**
	 * Aims 30 dp left of the target's horizontal centre, at its bottom edge. A target at (200,
	 * 400) sized 100 x 50 at 480 dpi gives x = 200 + 50 - 90 = 160 and y = 450.
	 */
	public static void showInfoBubbleAtPointUnder(final CharSequence explanation, final CharSequence buttonText,final View target,int position, 
			final Activity activity, final BubbleClick retCB) {
		int initial_position[] = new int[2];
		target.getLocationOnScreen(initial_position);
		final int x  = initial_position[0];
		final int y  = initial_position[1] ;
		strokeWidth = convertDpToPixel(3,activity);
		int sizeY = target.getHeight();
		int sizeX = target.getWidth();
		showInfoBubbleAt(explanation, buttonText,
			    	(int) (x + sizeX/2 - convertDpToPixel(30,activity.getApplicationContext())), 
			    	 y + sizeY , activity, 
			    	 new BubbleClick() {
						
						@Override
						public void clicked() {
							target.clearAnimation();
							retCB.clicked();
						}
					});
	}
	
	/**
	 * Computes the same point as showInfoBubbleAtPointOver, on the target's top edge, but goes
	 * through showInfoBubbleAtNoArrow. The arrow is therefore dropped only when that point lies in
	 * the lower half of the display.
	 */
	public static void showInfoBubbleAtPointOverNoArrow(final CharSequence explanation, final CharSequence buttonText,final View target,int position, 
			final Activity activity, final BubbleClick retCB) {
		int initial_position[] = new int[2];
		target.getLocationOnScreen(initial_position);
		final int x  = initial_position[0];
		final int y  = initial_position[1] ;
		strokeWidth = convertDpToPixel(3,activity);
		int sizeY = target.getHeight();
		int sizeX = target.getWidth();
		showInfoBubbleAtNoArrow(explanation, buttonText,
			    	(int) (x + sizeX/2 - convertDpToPixel(30,activity.getApplicationContext())), 
			    	 y + 0 , activity, 
			    	 new BubbleClick() {
						
						@Override
						public void clicked() {
							target.clearAnimation();
							retCB.clicked();
						}
					});
	}
	
	/**
	 * Aims at the target's top edge, 30 dp left of its horizontal centre, and keeps the arrow.
	 */
	public static void showInfoBubbleAtPointOver(final CharSequence explanation, final CharSequence buttonText,final View target,int position, 
			final Activity activity, final BubbleClick retCB) {
		int initial_position[] = new int[2];
		target.getLocationOnScreen(initial_position);
		final int x  = initial_position[0];
		final int y  = initial_position[1] ;
		strokeWidth = convertDpToPixel(3,activity);
		int sizeY = target.getHeight();
		int sizeX = target.getWidth();
		showInfoBubbleAt(explanation, buttonText,
			    	(int) (x + sizeX/2 - convertDpToPixel(30,activity.getApplicationContext())), 
			    	 y + 0 , activity, 
			    	 new BubbleClick() {
						
						@Override
						public void clicked() {
							target.clearAnimation();
							retCB.clicked();
						}
					});
	}
	
	/**
	 * Waits for the target to settle before measuring it. A single check about 100 ms in looks at
	 * whether its on-screen x has changed. If it has, the bubble appears right away; otherwise it
	 * appears when the one-second timeout runs out. In both cases the position is read fresh on
	 * the UI thread at that moment.
	 */
	public static void showInfoBubbleAtPointUnder60dp(final CharSequence explanation, final CharSequence buttonText,final View target,int position, 
			final Activity activity, final BubbleClick retCB) {
	  Log.d("TAG", "showInfoBubbleAtPointUnder60dp");

	  int initial_position[] = new int[2];
	  target.getLocationOnScreen(initial_position);
	  final int initial_x  = initial_position[0];
	  final int initial_y  = initial_position[1] ;

	  new Thread(new Runnable() {
	    @Override
	    public void run() {
	      // released once the target has moved away from its initial position
	      final Semaphore targetExists = new Semaphore(1);
	      try {
	        // This acquire takes the semaphore's only permit, so the second acquire below blocks
	        // this worker thread until the UI check releases it, or for at most a second. The
	        // bubble is shown only after that.
	        targetExists.acquire();
	      } catch (InterruptedException e1) {
	        e1.printStackTrace();
	      }
	      new Thread(new Runnable() {
	        @Override
	        public void run() {
	          try {
	            Thread.sleep(100);
	          } catch (InterruptedException e1) {
	            e1.printStackTrace();
	          }
	          activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	              int initial_position[] = new int[2];
	              target.getLocationOnScreen(initial_position);
	              final int x  = initial_position[0];
	              Log.d("TAG", "bub targ pos " + initial_position[0] + " " + initial_position[1]);
	              // Only horizontal movement counts: a target that moved only vertically does not
	              // release the permit, so the full second passes.
	              if (x != initial_x) {
	                targetExists.release();
	              }
	            }
	          });
	        }
	      }).start();

	      try {
	        // A timeout and a release both fall through to showing the bubble; they differ only in
	        // how long this worker waits.
	        targetExists.tryAcquire(1, TimeUnit.SECONDS);
	      } catch (InterruptedException e) {
	        e.printStackTrace();
	      }

	      activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	          int initial_position[] = new int[2];
	          target.getLocationOnScreen(initial_position);
	          final int x  = initial_position[0];
	          final int y  = initial_position[1] ;
	          strokeWidth = convertDpToPixel(3,activity);
	          int sizeY = target.getHeight();
	          int sizeX = target.getWidth();
	          // The point is 30 dp left of the centre and 60 dp below the target's top edge. At
	          // 480 dpi a target at (200, 400) sized 100 x 50 gives (160, 580).
	          int final_x = (int) (x + sizeX/2 - convertDpToPixel(30, activity.getApplicationContext()));
	          int final_y = (int) (y + convertDpToPixel(60, activity.getApplicationContext()));
	          Log.d("TAG", "showInfoBubbleAtPointUnder60dp " + final_x + " " + final_y);
	          showInfoBubbleAt(explanation, buttonText,
	              final_x,
	              final_y, activity,
	              new BubbleClick() {

	                @Override
	                public void clicked() {
	                  target.clearAnimation();
	                  retCB.clicked();
	                }
	              });

	        }
	      });
	    }
	  }).start();
	}

	/**
	 * Keeps the arrow. showInfoBubbleAtNoArrow differs only in the flag it passes.
	 */
	public static void showInfoBubbleAt(final CharSequence explanation, final CharSequence buttonText, final int x, final int y, 
				final Activity activity, final BubbleClick retCB) {
		showInfoBubbleAtHideArrow(explanation,buttonText, x, y, activity, retCB, false);
	}

	public static void showInfoBubbleAtNoArrow(final CharSequence explanation, final CharSequence buttonText, final int x, final int y, 
			final Activity activity, final BubbleClick retCB) {
		showInfoBubbleAtHideArrow(explanation,buttonText, x, y, activity, retCB, true);
	}

	/**
	 * Core routine for the point-based bubbles. It picks a layout by screen half and makes the
	 * dialog see-through. After a 100 ms delay on a worker thread, it fills in the text, font and
	 * click handling on the UI thread and shows the dialog. It then posts a second UI step that
	 * fixes where the arrow and the bubble sit. x and y become the arrow's margins.
	 */
	public static void showInfoBubbleAtHideArrow(final CharSequence explanation, final CharSequence buttonText, final int x, final int y, 
			final Activity activity, final BubbleClick retCB,final boolean no_arrow) {
		strokeWidth = convertDpToPixel(3,activity);
		// A new Dialog is made on every call, so showing two bubbles in a row stacks two dialogs
		// unless the first was dismissed.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        if (y > size.y/2) {
        	dialog.setContentView(R.layout.instruction_dialog_layout_downtarget);
        } else {
        	dialog.setContentView(R.layout.instruction_dialog_layout);
        }
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(1);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        
		            	final int tx = x;
		            	final int ty = y;
		                dialog.findViewById(R.id.bigtextBox).setOnClickListener(new
		                	    OnClickListener() {

		                	        @Override
		                	        public void onClick(View v) {
		                	            retCB.clicked();
		                	        	dialog.dismiss();
		                	        }
		                	    });
		                
		                ((TextView)(dialog.findViewById(R.id.textViewExplanation))).setText(explanation);
		                ((TextView)(dialog.findViewById(R.id.textViewButtonMarker))).setText(""+buttonText);
		                dialog.findViewById(R.id.targetShower).clearAnimation();
		                TranslateAnimation trans = 
		                		new TranslateAnimation(0, 0, 0, Utils.convertDpToPixel(40, activity)); 
		                
		                trans.setStartOffset(500);
		                trans.setDuration(2000);
		                trans.setRepeatCount(40);
		                trans.setFillAfter(true);
		                trans.setInterpolator(new BounceInterpolator());
		                dialog.findViewById(R.id.targetShower).setBackground(arrowUp);
						Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/WaffleRegular.otf");
						((TextView)(dialog.findViewById(R.id.textViewButtonMarker))).setTypeface(tf, Typeface.BOLD);
						((TextView)(dialog.findViewById(R.id.textViewExplanation))).setTypeface(tf, Typeface.BOLD);
						
		                LayoutParams targetParams =  (LayoutParams)dialog.findViewById(R.id.targetShower).getLayoutParams();
		                targetParams.setMargins(tx,ty ,0 ,0);
		                System.out.println("target "+ tx + "   "+ ty);
		                dialog.setCancelable(false);
		                dialog.show();
		                
		                Animation bounceBounce = AnimationUtils.loadAnimation(activity.getApplicationContext(),
		                        R.anim.bouncebounce);
		                
		                Animation fadeIn = AnimationUtils.loadAnimation(activity.getApplicationContext(),
		                        R.anim.fadein);
		                
		                dialog.findViewById(R.id.root).startAnimation(bounceBounce);
		                
		        		Point size = new Point();
		        		activity.getWindowManager().getDefaultDisplay().getSize(size);
		                int width = size.x;
		                final int height = size.y;
		                // A positive tx starts the placement pass. A tx of 0 or below hides the
		                // arrow and centres the bubble.
		                if (tx > 0) {
		                	Thread thread = new Thread(new Runnable() {
								
								@Override
								public void run() {
					                activity.runOnUiThread(new Runnable() {				
										@Override
										public void run() {
									            if (ty < height/2) {
										                System.out.println("bubble  "+ tx + " " + ty);
										                final View bigbubble = dialog.findViewById(R.id.bigtextBox);
										               	final View smallbubble =  dialog.findViewById(R.id.targetShower);
										               	float smallbubbleheight = convertDpToPixel(60,activity);
										               	int bigbubbleheight = bigbubble.getHeight();
										               	// status bar height
										               	final int final_y = ty - getStatusBarHeight(activity);
										               	System.out.println("bubble h ty+(int)smallbubbleheight " + (ty + (int) smallbubbleheight));
										               	RelativeLayout.LayoutParams layoutParamsTarg =  (RelativeLayout.LayoutParams)smallbubble.getLayoutParams();
										               	// Subtracting the status bar height turns ty into a
										               	// margin inside the dialog. With ty 300 and a 72 px
										               	// status bar the top margin becomes 228.
										               	// getStatusBarHeight returns 0 when an on-screen bar
										               	// is detected, which leaves ty unchanged.
										               	layoutParamsTarg.setMargins(tx, final_y, 0 ,0);
										               	smallbubble.setLayoutParams(layoutParamsTarg);
										               	// Edits the layout file's own params, so its
										               	// existing rules stay in place. Only the margins
										               	// change, pulling the bubble up by 4 dp.
										               	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigbubble.getLayoutParams();
										               	layoutParams.setMargins(0, -(int) convertDpToPixel(4, activity), 0, 0);
										               	bigbubble.setLayoutParams(layoutParams);
		                                        } else {
		                                        	System.out.println("bubble  "+ tx + " " + ty);
									                final View bigbubble = dialog.findViewById(R.id.bigtextBox);
									               	final View smallbubble =  dialog.findViewById(R.id.targetShower);
									               	float smallbubbleheight = convertDpToPixel(60,activity);
									               	int bigbubbleheight = bigbubble.getHeight();
									               	System.out.println("bubble h ty+(int)smallbubbleheight " + (ty + (int) smallbubbleheight));
									               	// no_arrow takes effect only in this branch. Targets
									               	// in the upper half keep arrowUp whatever the flag
									               	// says.
									               	smallbubble.setBackground(arrowDown);
									               	/// TARGET ARROW HIDDEN
									               	if (no_arrow)
									               	{
									               		smallbubble.setBackground(null);
									               	}
									               	RelativeLayout.LayoutParams layoutParamsTarg =  (RelativeLayout.LayoutParams)smallbubble.getLayoutParams();
									               	layoutParamsTarg.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									               	// The same bottom anchoring as in
									               	// showInfoBubbleAtHighLightSpecial: the arrow's
									               	// lower edge ends at ty.
									               	layoutParamsTarg.setMargins(tx, 0, 0, height-ty);
									               	smallbubble.setLayoutParams(layoutParamsTarg);
		                                        }
					                        
										}
										
									});
					                
								
								}
							});
		                	thread.start();
		                }
		                else {
		                	System.out.println("setting big bubble center ");
		                	dialog.findViewById(R.id.targetShower).setVisibility(View.GONE);
		                	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		            		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		            		dialog.findViewById(R.id.bigtextBox).setLayoutParams(layoutParams);
		                }
		            }
		        });
			}
		});
        thread.start();
	}
	
	/**
	 * Returns the system status_bar_height dimension in pixels. It returns 0 when
	 * hasOnScreenSystemBar reports a bar, or when getIdentifier finds no such resource and gives
	 * 0.
	 */
	public static int getStatusBarHeight(Activity activity) {
		int result = 0;
		if (!hasOnScreenSystemBar(activity)) {
		    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		    if (resourceId > 0) {
		        result = activity.getResources().getDimensionPixelSize(resourceId);
		    }
		}
		return result;
	 }
	
	/**
	 * Calls Display.getRawHeight by reflection and compares it with getHeight; a positive
	 * difference means part of the raw height is taken by system UI. If the reflective call
	 * throws, the raw height stays 0, the difference is not positive and the result is false.
	 */
	private static boolean hasOnScreenSystemBar(Activity activity) {
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    int rawDisplayHeight = 0;
	    try {
	        Method getRawH = Display.class.getMethod("getRawHeight");
	        rawDisplayHeight = (Integer) getRawH.invoke(display);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    int UiDisplayHeight = display.getHeight();
	    return rawDisplayHeight - UiDisplayHeight > 0;
	}
	
	/**
	 * Standalone bubble that always uses the upward layout and reads the target's position only
	 * after the 100 ms delay. A click on the bubble is passed to the target through performClick
	 * before the dialog is dismissed. It does not set strokeWidth, and the dialog keeps the
	 * default of being cancelable.
	 */
	public static void showInfoBubble(final String explanation,final String buttonText,final View target,final Activity activity)
	{
		int initial_position[] = new int[2];
		target.getLocationInWindow(initial_position);
		Log.d("TAG", "target loc  " + initial_position[0] + "  " + initial_position[1]);
		System.out.print(" target loc  " + initial_position[0] + "  " + initial_position[1] + "\n");
		target.getLocationOnScreen(initial_position);
		Log.d("TAG", "target2 loc  " + initial_position[0] + "  " + initial_position[1]);
		System.out.print(" target2 loc  " + initial_position[0] + "  " + initial_position[1] + "\n");
		
		System.out.println("target "+ target.getX() + "   "+ target.getY());
		
	    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.instruction_dialog_layout);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(1);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        
		            	// Reading the position here, after the delay, gets where the target is at
		            	// that moment rather than when showInfoBubble was called.
		            	int initial_position[] = new int[2];
		            	target.getLocationInWindow(initial_position);
		            	int x  = initial_position[0];
		            	int y  = initial_position[1] ;
		            	int targetHeight = target.getHeight();
		            	x = x + target.getWidth()/2;
		                dialog.findViewById(R.id.bigtextBox).setOnClickListener(new
		                	    OnClickListener() {

		                	        @Override
		                	        public void onClick(View v) {
		                	            target.performClick();
		                	            dialog.dismiss();
		                	        }
		                	    });
		                LayoutParams layoutParams =  (LayoutParams)dialog.findViewById(R.id.targetShower).getLayoutParams();
		                // The arrow sits under the target's bottom edge at its horizontal centre.
		                layoutParams.setMargins(x,y + targetHeight ,0 ,0);
		                Log.d("TAG", "target loc  " + initial_position[0] + "  " + initial_position[1]);
		        		System.out.print(" target loc  " + initial_position[0] + "  " + initial_position[1] + "\n");
		        		target.getLocationOnScreen(initial_position);
		        		Log.d("TAG", "target2 loc  " + initial_position[0] + "  " + initial_position[1]);
		        		System.out.print(" target2 loc  " + initial_position[0] + "  " + initial_position[1] + "\n");
		        		
		        		System.out.println("target "+ target.getX() + "   "+ target.getY());
		        		
		                dialog.show();
		            }
		        });
			}
		});
        thread.start();
	}
	
	
	/**
	 * True only when the age is non-zero and the gender is not the literal string "null". A Java
	 * null gender passes the second test, because "null".equals(null) is false.
	 */
	public static boolean isUserInfoFilled(Profile p) {
		return p.getAge() != 0 && (!("null").equals(p.getGender()));
	}
	
	/**
	 * Checks every running service the ActivityManager reports and returns true on the first whose
	 * class name equals TempoMusicService's fully qualified name.
	 */
	public static boolean isMusicServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TempoMusicService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * apply writes to disk asynchronously but updates the in-memory map at once, so getChosenYears
	 * sees the new value straight away. An unset key reads as an empty string.
	 */
	public static void saveChosenYears(String years, Context context) {
		  context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("chosenyears", years).apply();		
	}
	
	public static String getChosenYears(Context context) {
		  String years = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("chosenyears", "");
		  Log.d("tag", "tokotoko decades " + years);
		  return years;
	}
	
	public static void saveChosenArtistLanguages(String languages, Context context) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("chosenArtistLanguages", languages).apply();		
	}
	
	public static String getChosenArtistLanguages(Context context) {
		  return context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("chosenArtistLanguages", "");		
	}
	
	/**
	 * Stored under its own key, separate from the artist languages. Both default to an empty
	 * string when unset.
	 */
	public static void saveChosenGenreLanguages(String languages, Context context) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("chosengenreLanguages", languages).apply();		
	}
	
	public static String getChosenGenreLanguages(Context context) {
		  return context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("chosengenreLanguages", "");		
	}
	
	/**
	 * Stores the string "true" rather than a boolean. getDoNotShowWelcome parses it with
	 * Boolean.valueOf. setNotShowWelcomeDialog writes a different key, notshowdialog.
	 */
	public static void saveDoNotShowWelcome(Context context) {
		  context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("donotshow", String.valueOf(true)).apply();		
	}
	
	public static void saveDonotShowNPlDialog(Context context) {
		  context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("donotshownpl", String.valueOf(true)).apply();		
	}
	
	/**
	 * Boolean.valueOf is true only for "true", ignoring case. A missing key reads as "false", so
	 * the dialog shows until saveDonotShowNPlDialog has run.
	 */
	public static boolean getDoNotShowNplDialog(Context context)
	{
		return Boolean.valueOf(context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("donotshownpl", "false"));
	}
	
	public static boolean getDoNotShowWelcome(Context context)
	{
		boolean doNotShow = Boolean.valueOf(context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("donotshow", "false"));
		Log.d(TAG, "getToken: " + doNotShow);
		return doNotShow;
	}
	
	public static void saveIsPremium(Context context, boolean isPremium) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putBoolean("is_premium", isPremium).apply();	
	}
	
	/**
	 * Stored as a real boolean, unlike most flags here. It defaults to false when saveIsPremium
	 * has never run.
	 */
	public static boolean isPremium(Context context) {
		boolean isPremium = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getBoolean("is_premium", false);
		Log.d(TAG, "isPremium: " + isPremium);
		return isPremium;
	}
	
	/**
	 * Overwrites any earlier token. apply makes the new value visible to getAuthenticationToken
	 * immediately.
	 */
	public static void saveAuthenticationToken(Context context, String token) 
	{
		  SharedPreferences settings =
		  context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		  Log.d(TAG, "input token saved");
		  settings.edit().putString("token", token).apply();
	}
	
	/**
	 * Returns "n/a" when no token is stored, so callers test for that string rather than for null.
	 */
	public static String getAuthenticationToken(Context context)
	{
		String token = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("token", "n/a");
		Log.d(TAG, "getToken");
		return token;
	}
	
	/**
	 * commit writes synchronously, so the token is gone from the file before this returns.
	 */
	public static void deleteAuthenticationToken(Context context) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().remove("token").commit();
	}
	
	/**
	 * isShowDatawarn defaults to true, so the warning keeps showing until this stores false.
	 */
	public static void doNotShowDatawarn(Context context) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putBoolean("show_data_warn", false).apply();
	}
	
	public static boolean isShowDatawarn(Context context) {
		return context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getBoolean("show_data_warn", true);
	}
	
	/**
	 * Records the installed versionName for isNewVersion to compare against. A failed package
	 * lookup leaves the stored value unchanged.
	 */
	public static void saveVersion(Context context) {
		 SharedPreferences settings = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		 PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			settings.edit().putString("version", version).apply();
		
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the installed versionName differs from the stored one. That includes the first
	 * run, when the stored value is "", and any failed package lookup. It stays true until
	 * saveVersion runs.
	 */
	public static boolean isNewVersion(Context context) {
		 SharedPreferences settings = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		 String currentversion = settings.getString("version", "");
		 PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			boolean isNewVersion = !version.equals(currentversion);
			return isNewVersion;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Fills the title and message from string resources and shows the ProgressDialog passed in.
	 * The caller keeps the dialog and must dismiss it.
	 */
	public static void showLoadingDialog(ProgressDialog dialog) {
		dialog.setTitle(dialog.getContext().getResources().getString(R.string.dialog_loading));
		dialog.setMessage(dialog.getContext().getResources().getString(R.string.dialog_wait));
		dialog.show();  
	}
	
	/**
	 * Creates a full-screen InfoDialogFragment and adds it under the tag info_dialog through the
	 * activity's framework FragmentManager.
	 */
	public static void showInfoFragment(Activity activity ,String title, String body) {
		DialogFragment newFragment;
		FragmentManager fm = activity.getFragmentManager();
		newFragment = InfoDialogFragment.newInstance(title,body);
		newFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.full_screen_dialog);
 		newFragment.show(fm, "info_dialog");
 	}
	
	/**
	 * Runs the same steps with the same tag as showInfoFragment, so both give the same dialog for
	 * the same arguments.
	 */
	public static void showGenreInfoFragment(Activity activity ,String title, String body) {
		DialogFragment newFragment;
		FragmentManager fm = activity.getFragmentManager();
		newFragment = InfoDialogFragment.newInstance(title,body);
		newFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.full_screen_dialog);
 		newFragment.show(fm, "info_dialog");
 	}
	
	/**
	 * Only the exact string "expand" expands; any other value, "Expand" included, collapses.
	 * Expanding makes the view visible and slides it down from one view height above. Collapsing
	 * slides it up by its height and sets GONE when the animation ends, so its layout space is
	 * freed only then. The height is read when the call is made.
	 */
	public static void expandOrCollapse(final View view, String expand_collapse) {
		TranslateAnimation trans;
		if (expand_collapse.equals("expand")) {
			trans = new TranslateAnimation(0,0, -view.getHeight(),0);
			view.setVisibility(View.VISIBLE);
		} else {
			trans = new TranslateAnimation(0,0,0,-view.getHeight());
			trans.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}

		// Sets the colour drawn behind the view during the 300 ms slide.
		trans.setBackgroundColor(view.getResources().getColor(R.color.tempo_background_gray));
		trans.setDuration(300);
		trans.setInterpolator(new AccelerateInterpolator(0.5f));
		view.startAnimation(trans);
	}
	
	/**
	 * Stored as the string "true" or "false". getPlayingAtAll reads it back with a default of
	 * "false".
	 */
	public static void setPlayingAtAll(Context context, boolean playingAllowed)
	{
		SharedPreferences settings =
		            context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("playershouldbeactive", String.valueOf(playingAllowed));
		editor.apply();
	}
	
	public static boolean getPlayingAtAll(Context context)
	{
		SharedPreferences settings =context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		boolean playingallowed =Boolean.valueOf(settings.getString("playershouldbeactive", "false"));
		Log.d(TAG, "play mix : "+playingallowed);
		return playingallowed;
	}
	
	/**
	 * Same string encoding as setPlayingAtAll, under the key playmix, which getPlayingFromMix
	 * reads with a default of "false".
	 */
	public static void setPlayingFromMix(Context context, boolean doMixes) {
		SharedPreferences settings =
		           context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("playmix", String.valueOf(doMixes));
		editor.apply();
	}
	
	
	public static boolean getPlayingFromMix(Context context) {
		SharedPreferences settings =context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		boolean playingFromMix =Boolean.valueOf(settings.getString("playmix", "false"));
		Log.d(TAG, "play mix : "+playingFromMix);
		return playingFromMix;
	}
	
	/**
	 * Returns -1 until setMultiState stores a value, so -1 marks the unset case.
	 */
	public static int getMultiState(Context context) {
		SharedPreferences settings = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		return settings.getInt("multistate", -1);
	}
	
	public static void setMultiState(Context context, int state) {
		SharedPreferences settings = context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt("multistate", state);
		editor.apply();
		Log.d(TAG, "multistate set : " + state);
	}
	
	/**
	 * Returns true only when the whole-day distance to expiry is exactly 1. toDays truncates, so
	 * 36 hours left gives 1 and true, 23 hours gives 0 and false, and 48 hours gives 2 and false.
	 * A string that does not parse with the yyyy-MM-dd HH:mm:ss Z pattern returns false.
	 */
	public static boolean isExpiredAccount(String expiryDate) {
		Log.d(TAG, "_expire account date : " + expiryDate);
		Date expire = null;
		Date current = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		// The current time goes through format and parse, so both dates carry whole seconds only
		// and the milliseconds are dropped before subtracting.
		String currentDate = format.format(new Date());
		
		try {
			expire = format.parse(expiryDate);
			current = format.parse(currentDate);
			Log.d(TAG, "_expire expireDate : " + expire);
			Log.d(TAG, "_expire currentDate : " + current);
			long diff = expire.getTime() - current.getTime();
			long remain_day = TimeUnit.MILLISECONDS.toDays(diff);
			Log.d(TAG, "_expire remaining day : " + remain_day);
			if (remain_day == 1) {
				return true;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		return false;
	}
	
	/**
	 * True when the truncated day count is 0 or less. toDays truncates toward zero, so an expiry
	 * 23 hours ahead already counts, as does one 30 hours past, which gives -1. A string that
	 * fails to parse returns false.
	 */
	public static boolean isExpiredAlready(String expiryDate) {
		Log.d(TAG, "_expire_a account date : " + expiryDate);
		Date expire = null;
		Date current = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		String currentDate = format.format(new Date());
		
		try {
			expire = format.parse(expiryDate);
			current = format.parse(currentDate);
			Log.d(TAG, "_expire_a expireDate : " + expire);
			Log.d(TAG, "_expire_a currentDate : " + current);
			long diff = expire.getTime() - current.getTime();
			long remain_day = TimeUnit.MILLISECONDS.toDays(diff);
			Log.d(TAG, "_expire_a remaining day : " + remain_day);
			if (remain_day <= 0) {
				return true;
			}
				return false;
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
	}
	
	
	/**
	 * Stored as the string "true" or "false"; isNewUser defaults to false when the key is missing.
	 */
	public static void saveIsNewUser(Context context, boolean isNew) {
		context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("new_user", String.valueOf(isNew)).apply();
	}
	
	public static boolean isNewUser(Context context) {
		boolean isNewUser = Boolean.valueOf(context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("new_user", "false"));
		Log.d(TAG, "account is new user : "+isNewUser);
		return isNewUser;
	}
	
	/**
	 * The key is spelled remider_expires, and getReminderAccount reads the same spelling. Any
	 * other reader must match it exactly.
	 */
	public static void setReminderAccount(Context context, boolean doReminder) {
		SharedPreferences settings =
		           context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("remider_expires", String.valueOf(doReminder));
		editor.apply();
	}
	
	public static boolean getReminderAccount(Context context) {
		SharedPreferences settings =context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		boolean doReminder = Boolean.valueOf(settings.getString("remider_expires", "false"));
		Log.d(TAG, "account expires : "+doReminder);
		return doReminder;
	}
	
	/**
	 * Stored under premium_expires, separate from the remider_expires flag, and read back by
	 * getReminderExpired with a default of "false".
	 */
	public static void setReminderExpired(Context context, boolean doReminder) {
		SharedPreferences settings =
		           context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("premium_expires", String.valueOf(doReminder));
		editor.apply();
	}
	
	public static boolean getReminderExpired(Context context) {
		SharedPreferences settings =context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE);
		boolean doReminder = Boolean.valueOf(settings.getString("premium_expires", "false"));
		Log.d(TAG, "premium expires : "+doReminder);
		return doReminder;
	}
	
	/**
	 * Uses the key notshowdialog, which is independent of the donotshow key behind
	 * saveDoNotShowWelcome.
	 */
	public static void setNotShowWelcomeDialog(Context context) {
		  context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).edit().putString("notshowdialog", String.valueOf(true)).apply();		
	}
	
	public static boolean getNotShowWelcomeDialog(Context context) {
		return Boolean.valueOf(context.getSharedPreferences("fi.fenrotec.mobile.android.tempo", Context.MODE_PRIVATE).getString("notshowdialog", "false"));
	}
	
	/**
	 * First builds 48 random decimal digits: nextInt() % 10 lies in -9..9 and Math.abs maps it to
	 * 0..9. That string is returned only when ANDROID_ID is null. It is not stored, so in that
	 * case every call gives a new value.
	 */
	public static String getAuthUUID( Context context ) {
	    SecureRandom tRandom      = new SecureRandom();
	    String tNumber = "";    
	    for( int i=0; i<48; i++ )
	        tNumber = tNumber + Math.abs( tRandom.nextInt()%10 );

	    // Try to get android Id
	    String authUUID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

	    // If Android ID do not exist then give it random id
	    if( authUUID == null ) {
	        authUUID = tNumber;
	    }
	    return authUUID;
	}
	/**
	 * Single-method callback fired when the user taps a bubble's text box.
	 */
	public interface BubbleClick {
		public void clicked();
	}
	
	/**
	 * Returns false for every context; no preference is read.
	 */
	public static boolean showBubbles(Context context)
	{
		return false;
	}
}
