/*
 * An Android camera screen that shows a live preview framed by two side bars of buttons, saves
 * photos as JPEG files and videos as MP4 files in a chosen folder, and doubles as a single-image
 * viewer. The viewer is used when it is started with a "Preview" extra, restored with a saved
 * "File", or opened by a VIEW intent. All timed work runs through one main-thread Handler: zoom
 * steps, the timed-shot countdown, the recording clock and the camera restart after each shot. The
 * fields video, delay, cameraBusy and continuous are shared by the touch handlers, the click
 * handlers and the picture callback to decide what may run next. init must build the layout before
 * any handler runs, because every handler finds its buttons by id in that layout.
 */
package fennenix.pix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import fennenix.lib.KBitmap;
import fennenix.lib.KDialog;
import fennenix.lib.KLayout;

/**
 * The activity is itself the listener for every button and for the camera's picture callback, and
 * each handler branches on the view id.
 */
public class MainActivity extends Activity implements OnClickListener,
											OnLongClickListener, OnTouchListener, PictureCallback {

	KLayout layout, layout2, leftBorder, rightBorder;
	Cam camera;
	PictView imageView;
	Handler handler = new Handler();
	Runnable timer;
	int runTime;
	String photoFolder;
	/**
	 * active is true only between onResume and onPause, and takePicture refuses to shoot when it
	 * is false. cameraBusy is set when a capture starts and cleared after the camera restarts.
	 */
	boolean active, cameraBusy;
	OrientationEventListener oel = null;
	/**
	 * deviceOrientation holds 0, 90, 180 or 270, or -1 to force the next orientation event to
	 * rotate the buttons. facing holds 'B' or 'F'.
	 */
	int deviceOrientation, facing;
	/**
	 * It is true only while the shutter is held in picture mode. Each finished picture starts the
	 * next one while it stays true.
	 */
	volatile boolean continuous = false;
	
	/**
	 * The magnitude is the number of seconds shown on the Timer button, and the sign tells whether
	 * the timer is armed. The starting value -10 shows "10" with the timer off.
	 */
	int delay = -10;		// timed picture shooting delay.  Value less than 0 is inactive; greater than 0 means waiting
	int video = 0;			// 0: picture; 1: ready to record; 'R': recording
	int zoom = 0;			// <0: zoom out; 0: stable; >0: zoom in
	boolean options = false;
	/**
	 * When this is non-null the activity is in viewer mode: no camera is opened, and settings
	 * neither reads nor writes the folder.
	 */
	String indirectFile = null;
	/**
	 * The last saved photo. The Preview thumbnail is shown only while this is set and the screen
	 * is in picture mode.
	 */
	String latestFile = null;

	public void dbt(String s) {
		KDialog.splash(this, s, 1.5, true);
	}
	
	private int ID(String s) {
		return KLayout.ID(s);
	}
	
	// Zoom+Zoom- button event handling.
	Runnable Zoom = new Runnable() {
		@Override
		public void run() {
			// Clamps the zoom to 0..max. For example, with a maximum of 30, a current zoom of 29
			// and a step of +3, it becomes min(30, 32) = 30. The runnable reposts itself every 100
			// ms until ACTION_UP removes it.
			camera.setZoom(Math.max(0, Math.min(camera.getMaxZoom(), camera.getZoom()+zoom)));
			handler.postDelayed(this, 100);
		}
	};
	
	// Video recording
	private void toggleVideoRecording() {
		final Button timerButton = (Button)layout.findViewById(ID("Timer"));
		if (video == 0) return;
		if (video == 1) {
			options = false;
			setOptions(false);
			// Any armed timed shot is cancelled so it cannot fire during the recording.
			killTimer();
			timerButton.setBackgroundColor(Color.GREEN);
			timerButton.setVisibility(View.VISIBLE);
			timerButton.setText("");
			// video is set to 'R' before the capture starts, so the recursive call on failure
			// takes the stop branch and returns the mode to 1.
			video = 'R';
			boolean focusFirst = true;
			if (camera.startVideoCapture(getNewFileName(".mp4"), focusFirst) == false) {
				toggleVideoRecording();
				dbt("Video Recording failed!");
			} else {
				runTime = 0;
				timer = new Runnable() {
					@Override
					public void run() {
						// The timer field is reused here as a clock that counts seconds upward on
						// the Timer button.
						timerButton.setText(String.format("%02d", runTime++));
						handler.postDelayed(this, 1000);
					}
				};
				// The first tick waits 2000 ms when focusing first, otherwise 200 ms.
				handler.postDelayed(timer, focusFirst? 2000: 200);
			}
			return;
		}
		if (video == 'R') {
			timerButton.setBackgroundColor(Color.LTGRAY);
			options = false;
			setOptions(false);
			video = 1;
			camera.stopVideoCapture();
			if (timer != null) {
				handler.removeCallbacks(timer);
				timer = null;
				// The button goes back to showing the timed-shot delay.
				timerButton.setText(String.format("%02d", Math.abs(delay)));
			}
		}
	}
	
	// Touch screen buttons for controls
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == ID("Shutter")) {
			// A press in picture mode starts a burst. cameraBusy is cleared so the first, focused
			// shot is always accepted. Later shots are chained from onPictureTaken without
			// focusing.
			if (event.getAction() == MotionEvent.ACTION_DOWN && video == 0) {
				continuous = true;
				cameraBusy = false;
				takePicture(true, true);
			}
			// In video mode each release toggles recording, so one tap starts it and the next tap
			// stops it.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (video == 0) {
					continuous = false;
				} else {
					toggleVideoRecording();
				}
			}
		}
		if (v.getId() == ID("Zoom+") || v.getId() == ID("Zoom-")) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The step is a tenth of the range per 100 ms tick, at least 1. With a maximum of 30
				// it is ±3, so the whole range takes about one second.
				zoom = Math.max(1, camera.getMaxZoom() / 10) * (v.getId()==ID("Zoom+")? 1: -1);
				// post runs the first zoom step at once rather than after 100 ms.
				handler.post(Zoom);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				handler.removeCallbacks(Zoom);
				camera.focus();
			}
		}
		// Every event is consumed, so the matching ACTION_UP is delivered to this view.
		return true;
	}

	// result from FolderActivity: the chosen photo folder
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			photoFolder = data.getStringExtra("Result");
			// The chosen folder is stored at once instead of waiting for onDestroy.
			settings("write");
		}
	}

	// handler for onClick events
	@Override
	public void onClick(View v) {
		if (v.getId() == ID("Timer")) {
			if (video != 'R') {
				// Flipping the sign arms or disarms the timer. timeDelayPicture then either
				// cancels the countdown or starts it from the shown value.
				delay = -delay;
				timeDelayPicture();
				((Button)v).setText(String.format("%02d", Math.abs(delay)));
			}
		} else if (v.getId() == ID("Video")) {
			// Switches between picture mode and ready-to-record, and changes the shutter icon to
			// match.
			video = (video==0)? 1: 0;
			((Button)findViewById(ID("Shutter"))).setBackgroundResource((video==0)? R.drawable.cam: R.drawable.video1);
			((Button)layout.findViewById(ID("Preview"))).setVisibility((video==0 && latestFile!=null)? View.VISIBLE: View.INVISIBLE);
			((Button)layout.findViewById(ID("PreviewFrame"))).setVisibility((video==0 && latestFile!=null)? View.VISIBLE: View.INVISIBLE);
		} else if (v.getId() == ID("Preview") || v.getId() == ID("PreviewFrame")) {
			if (latestFile != null) {
				File f = new File(latestFile);
				if (f.exists()) {
					// The preview opens a new instance of this activity, and onCreate recognises
					// the "Preview" extra and shows only the image.
					Intent m = new Intent(this, MainActivity.class);
					m.putExtra("Preview", latestFile);
					startActivity(m);
				} else {
					((Button)layout.findViewById(ID("Preview"))).setVisibility(View.INVISIBLE);
					((Button)layout.findViewById(ID("PreviewFrame"))).setVisibility(View.INVISIBLE);
					// If the file is gone, the thumbnail is hidden and forgotten.
					latestFile = null;
				}
			}
		} else if (v.getId() == ID("Selfie")) {
			// A selfie switch rebuilds the whole layout and the camera for the other side.
			init((facing=='B')? 'F': 'B');
		} else if (v.getId() == ID("Zoom")) {
			camera.restart();
			// Restarting the camera also clears cameraBusy, so the next shutter press is accepted.
			cameraBusy = false;
			camera.focus();
		} else if (v.getId() == ID("Flash")) {
			// Only 'X' and 'O' are set here. The icon choice also covers 'A'.
			camera.setFlash((camera.getFlash()=='X')? 'O': 'X');
			((Button)v).setBackgroundResource((camera.getFlash()=='A')? R.drawable.flash_auto:
											  (camera.getFlash()=='O')? R.drawable.flash_on:
											  									  R.drawable.flash_off);
		} else if (v.getId() == ID("Directory")) {
			Intent m = new Intent(this, FolderActivity.class);
			m.putExtra("CurrentPath", photoFolder);
			// The chosen folder comes back in onActivityResult.
			startActivityForResult(m, 0);
		} else if (v.getId() == ID("Options") && video != 'R') {
			// Option buttons cannot be toggled during a recording.
			options = !options;
			setOptions(options);
		}
	}

	// handler for onLongClick events
	@Override
	public boolean onLongClick(final View v) {
		if (v.getId() == ID("Timer")) {
			if (video != 'R') {
				final String s[] = new String[]{" 1 sec", " 2 sec", " 5 sec", "10 sec", "20 sec", "30 sec", "60 sec"};
				// This is a parallel array: the dialog entry at index id selects n[id] seconds.
				final int n[] = new int[]     { 1,         2,         5,         10,        20,        30,        60      };
				KDialog.dlg(this, null, "Set timer", s, true, new KDialog.OnClickListener() {
					@Override
					public void onClick(int id) {
						// Only a non-negative id picks an entry.
						if (id >= 0) {
							((Button)v).setText(String.format("%02d", delay = n[id]));
							timeDelayPicture();
						}
					}
				});
			}
		} else if (v.getId() == ID("Options")) {
			// A long press on Options acts like Back.
			onBackPressed();
		}
		return true;
	}

	// returns a new filename for new image file
	private String getNewFileName(String ext) {
		if (!ext.startsWith(".")) {
			ext = "." + ext;
		}
		// Names collide during bursts that take several shots in one second. A suffix is then
		// added: "…(HH.mm.ss)a.jpg", then "b", and so on.
		int xt = 'a';
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd (HH.mm.ss)");
		Date now = new Date();
		File b = new File(photoFolder+"/" + formatter.format(now) + ext);
		while (b.exists()) {
			b = new File(photoFolder+"/" + formatter.format(now) + (char)(xt++) + ext);
		}
		return b.getAbsolutePath();
	}

	// onPictureTaken event handler.  Write the photo to a file, and display a mini snapshot.
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		String filePathName = getNewFileName(".jpg");
		try {
			File f = new File(filePathName);
			// try-with-resources closes the stream even when the write fails.
			try (FileOutputStream of = new FileOutputStream(f)) {
				of.write(data);
			}
			
			final Button b = (Button)layout.findViewById(ID("Preview"));
			latestFile = filePathName;			
			// Loads a thumbnail scaled to 0.1 and turned upright for the Preview button.
			Bitmap bm = KBitmap.loadImageFile(filePathName, 0.1f, "autoRotate");
			b.setBackgroundDrawable(new BitmapDrawable(bm));
			((Button)layout.findViewById(ID("Preview"))).setVisibility(View.VISIBLE);
			((Button)layout.findViewById(ID("PreviewFrame"))).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// A failure in either writing the file or building the thumbnail shows "Error", and
			// the camera is still restarted below.
			dbt("Error");
		}
		// After 20 ms the camera restarts and cameraBusy is cleared, which unblocks timed shots.
		// While the shutter is still held, the next burst shot follows.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				camera.restart();
				cameraBusy = false;
				if (continuous) takePicture(true, false);
			}
		}, 20);
		layout.invalidate();
	}

	// show/hide option buttons
	private void setOptions(boolean onOff) {
		int fg = onOff? View.VISIBLE: View.INVISIBLE;
		((Button)layout.findViewById(ID("Flash"))).setVisibility(fg);
		((Button)layout.findViewById(ID("Timer"))).setVisibility(fg);
		((Button)layout.findViewById(ID("Video"))).setVisibility(fg);
		((Button)layout.findViewById(ID("Directory"))).setVisibility(fg);
		((Button)layout.findViewById(ID("Selfie"))).setVisibility(fg);
	}
	
	// handling of hardware key events
	@Override
	public boolean onKeyUp(int key, KeyEvent keyEvent) {
		// The menu key toggles options only in camera mode with the buttons built, which is
		// checked by the presence of Flash.
		if (key == KeyEvent.KEYCODE_MENU && video != 'R' && indirectFile==null && layout.findViewById(ID("Flash")) != null) {
			setOptions(options = !options);
		}
		return super.onKeyUp(key, keyEvent);
	}

	// Camera tear-down and set-up
	private boolean init(int where) {
		// facing is stored first, so onResume can reopen the same side.
		this.facing = where;
		killTimer();
		
		// -1 makes the next orientation event rotate the new buttons.
		deviceOrientation = -1;
		(layout=new KLayout(this)).setBackgroundColor(Color.BLACK);
		// The previous camera is closed before a new one is opened.
		if (camera != null) camera.close();
		camera = new Cam(this);

		// camera could not be opened
		if (!camera.open(facing)) {
			layout.addTextView(0, new int[]{13, 94},0, 0, "No Camera!").setTextColor(Color.RED);
			setContentView(layout);
			// Returning false lets onCreate try the other camera.
			return false;
		}
		camera.setFlash('X');
		
		Point screen = KLayout.getScreenSize(this);

		// side borders, so the photo fits inside the screen
		Point rawSize = camera.getPictureSize();
		// The width of each black bar fits the picture's aspect ratio into the screen height. For
		// example, a 1920x1080 screen and a 4000x3000 picture give 1080*4000/3000 = 1440, and
		// (1920-1440)/2 = 240 px per side.
		int xmargin = (screen.x - screen.y * rawSize.x / rawSize.y) / 2;

		// Preview takes up full screen without borders.
		layout.addView(camera.getPreviewView());
		
		// left and right borders.
		layout.addView(leftBorder = new KLayout(this),  new int[]{9,94,15,94}, xmargin, screen.y).setBackgroundColor(Color.BLACK);
		layout.addView(rightBorder = new KLayout(this), new int[]{11,94,15,94}, xmargin, screen.y).setBackgroundColor(Color.BLACK);

		Button b;
		b = rightBorder.addButton(ID("Shutter"), new int[]{14,94,15,94}, 36,36,""); b.setBackgroundResource((video==0)? R.drawable.cam: R.drawable.video1); b.setOnTouchListener(this);
		b = rightBorder.addButton(ID("Selfie"), new int[]{14,94,10,94}, 36,36,""); b.setBackgroundResource(R.drawable.arrow); b.setOnClickListener(this);
			// Dividers 100 to 102 serve only as anchors for the buttons placed after them.
			rightBorder.addDivider(100, new int[]{14,94,3,ID("Selfie")}, 36,6);
		b = rightBorder.addButton(ID("Preview"), new int[]{14,94,3,100}, 36,36,""); b.setBackgroundColor(Color.BLACK); b.setOnClickListener(this); b.setVisibility(View.INVISIBLE);
		// PreviewFrame sits at the same place as Preview and draws the frame over the thumbnail.
		b = rightBorder.addButton(ID("PreviewFrame"), new int[]{14,94,3,100}, 36,36,""); b.setBackgroundResource(R.drawable.frame); b.setOnClickListener(this); b.setVisibility(View.INVISIBLE);
			b = rightBorder.addButton(ID("Timer"), new int[]{14,94,12,94}, 36,36,String.format("%02d", Math.abs(delay))); b.setTextSize(12.f); b.setGravity(Gravity.CENTER); b.setBackgroundColor(Color.LTGRAY); b.setTextColor(Color.BLACK); b.setOnClickListener(this); b.setOnLongClickListener(this);
		rightBorder.addDivider(101, new int[]{14,94,2,ID("Timer")}, 36,6);
			b = rightBorder.addButton(ID("Video"), new int[]{14,94,2,101}, 36,36,""); b.setBackgroundResource(R.drawable.video); b.setOnClickListener(this);
		
		b = leftBorder.addButton(ID("Directory"), new int[]{14,94,12,94}, 36,36,""); b.setBackgroundResource(R.drawable.folder); b.setOnClickListener(this);
			b = leftBorder.addButton(ID("Options"), new int[]{14,94,10,94}, 36,36,""); b.setBackgroundResource(R.drawable.options); b.setOnClickListener(this); b.setOnLongClickListener(this);
		leftBorder.addDivider(102, new int[]{14,94,3,ID("Options")}, 36,6);
			b = leftBorder.addButton(ID("Flash"), new int[]{14,94,3,102}, 36,36,""); b.setBackgroundResource(R.drawable.flash_off); b.setOnClickListener(this);
		b = leftBorder.addButton(ID("Zoom"), new int[]{14,94,15,94}, 36,36,""); b.setBackgroundResource(R.drawable.mag); b.setOnClickListener(this);
			b = leftBorder.addButton(ID("Zoom+"), new int[]{14,94,2,ID("Zoom")}, 36,36,""); b.setBackgroundResource(R.drawable.plus); b.setOnTouchListener(this);
			b = leftBorder.addButton(ID("Zoom-"), new int[]{14,94,3,ID("Zoom")}, 36,36,""); b.setBackgroundResource(R.drawable.minus); b.setOnTouchListener(this);
		
		setContentView (layout);
		// Reapplies the current options visibility to the new buttons.
		setOptions(options);
		return true;
	}

	// save status
	@Override
	public void onSaveInstanceState (Bundle outState) {
		if (indirectFile != null) {
			// Only viewer mode saves state, so a recreated viewer shows the same image.
			outState.putString("File", indirectFile);
		}
	}

	// return from the secondary layout, or leave the app
	@Override
	public void onBackPressed() {
		if (layout2 != null) {
			setContentView(layout);
			layout2 = null;
		} else {
			// Pending zoom, timer and restart callbacks are dropped before the app exits.
			if (handler != null) handler.removeCallbacksAndMessages(null);
			super.onBackPressed();
			KLayout.exitApp(this);
		}
	}
	
	// Displays a single image file.
	private KLayout configurePictViewer(String pictFile) {
		if (pictFile==null)
			return null;
		
		Point screen = KLayout.getScreenSize(this);
		KLayout l = new KLayout(this);
		l.setBackgroundColor(Color.BLACK);
		imageView = new PictView(this, new File(pictFile));
		// The image view covers the whole screen.
		l.addView(imageView, new int[]{13,94}, screen.x, screen.y);
		
		return l;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KLayout.setScreenStyle(this, "Fullscreen Titleless");
		
		// Preview?
		indirectFile = getIntent().getStringExtra("Preview");
		// Sources are tried in order: the "Preview" extra, then saved state, then the data path of
		// a VIEW intent.
		if (indirectFile == null && savedInstanceState != null) indirectFile = savedInstanceState.getString("File");
		if (indirectFile == null && getIntent().getAction().equals(Intent.ACTION_VIEW)) indirectFile = getIntent().getData().getPath();
		if (indirectFile != null) {
			// The viewer follows the sensor, while camera mode keeps its orientation and rotates
			// its buttons instead.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setContentView(layout = configurePictViewer(indirectFile));
		} else {
			
			// init
			((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		    settings("read");
			 	
		    // setup orientation event
			oel = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged (int orientation) {
					if (orientation != ORIENTATION_UNKNOWN) {
						// Rounds to the nearest quarter turn. For example, 50 gives 95/90*90 = 90,
						// and 320 gives 365/90*90 = 360, which %360 turns into 0.
						int newOrientation = ((orientation + 45) / 90 * 90)%360;
						// Without a camera the layout holds no buttons to turn.
						if (newOrientation != deviceOrientation && layout.findViewById(ID("Shutter")) != null) {
							deviceOrientation = newOrientation;
							if (camera != null) camera.setRotation(deviceOrientation); 
							((Button)layout.findViewById(ID("Directory"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Shutter"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Flash"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Selfie"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Zoom"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Zoom+"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Zoom-"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Preview"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Timer"))).setRotation(-deviceOrientation-90);
							((Button)layout.findViewById(ID("Video"))).setRotation(-deviceOrientation-90);
						}
					}
				}
			};
			
			// try the back camera first, then the front camera
			if ((Cam.getCameraIdx(this, 'B') >= 0 && init('B')) ||
				(Cam.getCameraIdx(this, 'F') >= 0 && init('F')));
			else {
				layout = new KLayout(this);
				layout.setBackgroundColor(Color.BLACK);
				layout.addTextView(0, new int[]{13,94}, 0, 0, "No Camera!").setTextColor(Color.RED);
				setContentView(layout);
			}
		}
	}
	
	@Override
	public void onPause() {
		// The listener is disabled while paused.
		if (oel != null) oel.disable();
		// The camera is released for other apps while paused, except during a recording.
		if (camera != null && video != 'R') camera.close();
		active = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (oel != null) oel.enable();
		active = true;
		// A camera released in onPause is opened again, and an armed timer restarts.
		if (camera != null && camera.getPreviewView() == null) {
			// The armed state is read before init, because init's killTimer makes delay negative.
			// onClick then flips it back and restarts the countdown.
			boolean armed = delay > 0;
			if (init(facing) && armed) onClick(layout.findViewById(ID("Timer")));
		}
		super.onResume();
	}
	
	// save preference values
	@Override
	public void onDestroy() {
		// Cancels the timer and all callbacks, releases the camera and stores the folder.
		killTimer();
		if (handler != null) handler.removeCallbacksAndMessages(null);		
		if (camera != null) camera.close();
		camera = null;
	    settings("write");
		super.onDestroy();
	}
	
	// read or write settings
	void settings(String s) {
		if (indirectFile == null) {
			if (s.equalsIgnoreCase("read")) {
		    	// The stored folder, or "" when there is none, is passed with the photo_dir
		    	// resource to verifyFolder, and the result becomes photoFolder.
		    	photoFolder = FolderActivity.verifyFolder(getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getString("folder",""), getString(R.string.photo_dir));
		    }
		    if (s.equalsIgnoreCase("write")) {
		    	SharedPreferences.Editor ed = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit();
		    	ed.putString("folder", photoFolder);
		    	// commit writes synchronously.
		    	ed.commit();
		    }
		}
	}
	
	// called by init, toggleVideoRecording and onDestroy
	void killTimer() {
		// Only an armed timer is disarmed. The sign flip makes timeDelayPicture stop it and grey
		// the button.
		if (delay > 0) {
			delay = -delay;
			timeDelayPicture();
		}
	}
	
	// takePicture:  shooting routine
	boolean takePicture(boolean sound, boolean focus) {
		// Refuses while a capture is pending or the activity is paused, and the caller gets false.
		if (cameraBusy || !active) return false;
		cameraBusy = true;
		camera.takePicture(sound, focus);
		return true;
	}
	
	// this is complicated.  the 'timer' object is a Runnable that is periodically (once per second) invoked by the handler,
	// if a time-delayed picture is pending.  Otherwise, timer is null.
	void timeDelayPicture() {
		final Button b = (Button)layout.findViewById(ID("Timer"));
		// Any running countdown is always cancelled first.
		if (timer != null) {
			handler.removeCallbacks(timer);
			timer = null;
			b.setText(String.format("%02d", Math.abs(delay)));
			// A non-positive delay means disarm. Otherwise execution falls through and a fresh
			// countdown starts.
			if (delay <= 0) {
				b.setBackgroundColor(Color.LTGRAY);
				return;
			}
		}
		b.setBackgroundColor(Color.GREEN);
		timer = new Runnable() {
			@Override
			public void run() {
				if (delay > 0) {
					// The countdown state lives in the button text. For a delay of 5, it shows 04,
					// 03, 02, 01, then shoots and shows 05 again. It repeats every 5 seconds until
					// disarmed.
					int i = Integer.parseInt(b.getText().toString());
					if (i > 0) i--;
					if (i == 0) {
						// Focusing happens only when the delay is longer than one second.
						takePicture(true, delay > 1);
						i = delay;
					}
					if (delay > 0) {
						b.setText(String.format("%02d", i));
						handler.postDelayed(this, 1000);
					}
				}
			}
		};
		handler.postDelayed(timer, 1000);
	}
}
