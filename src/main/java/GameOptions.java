import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Per-device configuration: screen profile, layout values and settings read in reinit().
 */
final class GameOptions {
	/* ## init'd in reinit() */
	private static boolean masterMute=true;

	public static String text="";
	public static boolean enabled=true;

	/* ## loaded from disk */
	public static int cleanupThreshold = 0;
	public static boolean purgeSplashScreens = false;
	public static boolean fullScreenForm = false;
	private static boolean unusedA = false;
	private static boolean unusedB = false;
	private static boolean unusedC = false;
	public static boolean ignoreBackKey = false;
	public static boolean extraFlag = false;
	public static boolean showBowties = false;
	public static boolean menuFont = true;
	/** Cleared on every reinit(). */
	public static boolean resetFlag = false;

	public static int screenMode = 0;
	private static int screenVariant = 0;
	/** search path for images when loading images from disk */
	private static String[] sizePrefixes = null;

	private static boolean qwerty = true;

	/* ## values init'd in reinit() */
	/* Layout sizing */
	public static int bandRows;
	public static int bandColumns;
	public static int guitarCount;

	public static String hotlineUrl = null;

	public static String moreSongsUrl = null;

	/** Opened by the platform when the MIDlet ends; set by the hotline, "more songs" and upsell screens. */
	public static String exitUrl = null;

	public static boolean spareFlag = false;

	/** Menu offsets, one row per screen mode */
	private static final int[][] menuOffsets={
		{0,-2, 0},
		{0,-3,-3},
		{0,-5, 0},
		{0,-3,-1},
		{0,-2, 0},
		{0,-2,-2}};
	
	/** Pause offsets, one row per screen mode */
	private static final int[][] pauseOffsets={
	    {0,-4,-4},
		{0,-4,-4},{0,-4,-4},{0,-4,-4},{0,-4,-4},{0,-4,-4}
	};  
		
	/** Score offsets, one row per screen mode */
	private static final int[][] scoreOffsets={
		{0,-10,-3}, 
		{0,-10,-3},  
		{0,-10,-3},  
		{0,-10,-3}, 
		{0,-10,-3},          {0,-10,-3}
	};  


	private GameOptions(){}; // hide Constructor

	public static boolean isMasterMute() {
		return masterMute;
	}

	/** Text for the given label slot. */
	public static String getLabel(int index) {
		switch (index) {
			case 0:
				return Strings.text(48);
			case 1:
			{
				String s = Strings.text(49);
				// shortened on the small subqcif screen
				if (screenMode == 3 && Strings.currentLanguage() == 2) {
					s = s.substring(0, 6) + ".";
				}
				return s;
			}
			default:
				return Strings.text(16);
		}
	}

	public static boolean isTestMode() {
    	return false;
    }

	/** startApp() */
	public static void reinit(MIDlet midlet, ScreenPainter gh) {
		MathUtil.log("GameOptions.reinit()");
		MathUtil.log("  gh.WIDTH:  "+gh.width);
		MathUtil.log("  gh.HEIGHT: "+gh.height);

		MathUtil.attach(midlet);

		resetFlag = false;

		masterMute =  MathUtil.getBoolean("Master-Mute", false);
		MathUtil.getBoolean("No-Mute-Foreground", false);

		MathUtil.getBoolean("Use-Sprint-Exit", false);

		// pick the screen profile and image prefixes from the display size
		if ((gh.width==208) && (gh.height==208)) {
			screenMode = 1;
			screenVariant = 0;
			sizePrefixes = new String[]{ "", "qcif_" };
		} else if ((gh.width==132)&&(gh.height==176)) {
			screenMode = 3;
			sizePrefixes = new String[]{ "", "subqcif_" };
		} else if ((gh.width>300)&&(gh.height<300)) { //qvga wide
			screenMode = 5;
			sizePrefixes = new String[]{ "", "qvga_wide_" };
			MathUtil.log("  SSC_QVGA_WIDE");

		}
		else if ((gh.width>=230)&&(gh.height<400)) {
			screenMode = 0;
			sizePrefixes = new String[]{ "", "qvga_" };
			MathUtil.log("  SSC_QVGA");

		}
		else if ((gh.width>=230)&&(gh.height>=400)) {
			 screenMode = 4;
             sizePrefixes = new String[]{ "", "instinct_" };
            MathUtil.log("  SSC_INSTINCT");
		}
		else if ((gh.height<165)&&(gh.width<150)) {
	    	screenMode = 3;
			sizePrefixes = new String[]{ "", "subqcif_" };
			MathUtil.log("  SSC_SUBQCIF");

	    	if (gh.height<132) screenVariant=1; /* === narrow === */
	    	else screenVariant=0; /* === regular === */
	    	}
		else if ((gh.width>200)&&(gh.height<200)) {
			screenMode = 2;

			sizePrefixes = new String[]{ "", "qcifwide_", "qcif_" };
			MathUtil.log("  SSC_QCIF_WIDE");

			if (gh.height < 160) {
				screenVariant=1; /* === narrow === */
			}
			else {
				screenVariant=0; /* === regular === */
			}
		}
		else { // ordinary qcif
			screenMode = 1;
			sizePrefixes = new String[]{ "", "qcif_" };
			MathUtil.log("  SSC_QCIF");

			if (gh.height<210) screenVariant=1; /* === narrow === */
			else screenVariant=0; /* === regular === */
		}


		guitarCount   =4;

		if (1==screenMode  || 2==screenMode || 4==screenMode) {
			bandRows = 7;
			bandColumns = ( 4==screenMode ) ? 3 : 1;
		}
		else {
			bandRows = 7;
			bandColumns = 3;
		}

		cleanupThreshold       =  MathUtil.getInt(    "Cleanup-Threshold",0);

		purgeSplashScreens     =  MathUtil.getBoolean( "Purge-Splash-Screens", false);
		MathUtil.getBoolean("Cache-Song-List", true);
		ignoreBackKey          =  MathUtil.getBoolean("Ignore-Back-Key", false);
		showBowties            =  MathUtil.getBoolean("Show-Bowties", false);
		qwerty                 =  MathUtil.getBoolean("QWERTY",qwerty);
		fullScreenForm         =  MathUtil.getBoolean("Full-Screen-Form", false);

		MathUtil.getBoolean("Enable-Debug", false);
		menuFont               = MathUtil.getBoolean("Menu-Font",menuFont);

		currentDevice=gh;
		keypressEnabled = !("single".equals(MathUtil.getProperty("keypress_support")));
		audioSyncOffset         = MathUtil.getInt("audio_sync_offset", 0);
		slowHandset = "slow".equals(MathUtil.getProperty("handset_capability"));
		MathUtil.getBoolean("enable_solo_song_list_cache", false);
		checkSmsPause = MathUtil.getBoolean("check_sms_pause_state", false);
	}


	/** Loads a PNG, trying each screen-size prefix in turn. */
	public static Image loadImage(String name) {
		String path;
		if (sizePrefixes==null) 
			return null;
		if (name==null){
			return null;
		}
		if (!name.endsWith(".png"))
		{
			name = name + ".png";
		}
		for(int x=0;x<sizePrefixes.length;x++){
			path = sizePrefixes[x]+name;
			Image img=MathUtil.loadImage(path);

			if(img!=null){
				return img;
			}
		}
		return null;
	}

	public static int getStatusBarHeight() {
		if (screenMode == 2)
			return 18;
		if (screenMode == 3)
		{
			if (screenVariant ==0)
				return 8;
			else if (screenVariant ==1)
				return 15;
		}

		return 0;
	}

	public static int getNoteSpacing() {
		if (screenMode==0) return 35; // qvga
		else if (screenMode==1) return 20; //qcif 
		else if (screenMode==2) { //qcif_wide
			if (screenVariant==1) return 14;
			else if (screenVariant==0) return 43;
			return 20;
		}
		else if (screenMode==3) {
			if (screenVariant==1) return 12; //subqcif
			return 20;
		}
		else if (4==screenMode) {
			return 59;
		}
		else if (5==screenMode) {
			return 15;
		}
		return 35;
	}

	public static int getCenterY(){
		int value;
    	if (screenMode == 0) // QVGA
    		value = 125;
   		else if (screenMode == 1) // regular QCIF
   			value = 90;
			else if (screenMode == 2) { // qcif wide
			if (screenVariant==1) value= 66;
			else if (screenVariant==0) value= 90; 
			else value= 68;
		} else if (screenMode == 3) { // subqcif
			if (screenVariant==1) value= 52;
			else value= 60;
		}
		else if (4==screenMode) {
			value = 166;
		}  
    	else
    		value = 95; // default for other devices

		return  currentDevice.height/2 - value;
	}

	public static int getHeaderOffset() {
		if (screenMode == 0) return 20;
		if (screenMode == 1) return 14;
		if (screenMode == 2) return 20;
		if (screenMode == 3) return 10;
		if (4 == screenMode) return 90;
		if (5 == screenMode) return 40;
		return 20;
	}
	
	public static int getFooterY () {
		int value;
		
		if (screenMode == 0) 
			value = 45;
		else if (screenMode == 1) 
			value = 30;
		else if (screenMode == 2) 
			value = 30;
		else if (screenMode == 3)
			value = 25;
		else if (4==screenMode) 
			value = 10;
		else
			value = 45; // default for other devices
		
		return currentDevice.height/2 - value; 
	}
	
	/* widgets */

	public static int getMenuOffset(int index) {
		return menuOffsets[screenMode][index];
	}

	public static int getPauseOffset(int index) {
		return pauseOffsets[screenMode][index];
	}

	public static int getScoreOffset(int index) {	
		return scoreOffsets[screenMode][index];
	}

	public static int getFocusOffsetX(){
		return screenMode==2?0:5;
	}

	public static int getFocusOffsetY(){
		return screenMode==1?0:2;
	}

	public static int getLaneWidth(){
		if (screenMode==0) return 220; //QVGA
		else if (screenMode==1) return 160; //qcif
		else if (screenMode==2) return 200; // qcif wide
		else if (screenMode==3) return 124; //subqcif
		else if (screenMode==4) return 280;
		else if (screenMode==5) return 280; //QVGA wide
		return 220;
	}


	/** Three values per screen mode and variant (two variants per mode). */
	private static int layout[] = {
		104,-44, 39,
		104,-53, 30,
		72,-30, 30,
		72,-30, 30,
		99,-18, 28,
		99,-15, 28,
		56,-25, 18,
		56,-19, 18,
		104,-71, 42,
		104,-71, 42,
		140,-35, 40,
		140,-35, 40,
	};
	private static int stride=3; 

	public static int getLayoutSecond() {
		return layout[1+stride*(screenMode*2+screenVariant)];
	}
	
	public static int getLayoutThird() {
		return layout[2+stride*(screenMode*2+screenVariant)];
	}
	
	public static int getLayoutFirst() {
		return layout[stride*(screenMode*2+screenVariant)];
	}

	// Device passed to reinit()
	private static ScreenPainter currentDevice;

	public static boolean keypressEnabled=true;

	public static int audioSyncOffset=0;

	public static boolean slowHandset=false;

	public static boolean checkSmsPause=false;
}
