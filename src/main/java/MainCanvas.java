/*
 * Drives a fixed 320x240 game canvas of menus and songs. Two threads run this same Runnable: one
 * advances the frame timer roughly every 25 ms, and the other drains a queue of KeyedNode
 * commands, expires timed screens and repaints. Key presses, platform commands, screen timeouts
 * and menu links all become commands appended to that queue. handleCommand then pushes, replaces
 * or pops MenuList screens built by createScreen (a stack linked through parent), or changes
 * settings, ends songs and exits. Song screens 148 and 163 hand play to a GameScene built from a
 * .dat chart and an audio resource of a type the device supports, and paint holds screenLock, the
 * same object handed to the sprite cache's purge and to clearActiveScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both worker threads' Runnable and the command listener. Static fields let fonts
 * and wait sprites outlive the instance and let other classes reach the canvas through
 * getInstance.
 */
final class MainCanvas extends Canvas implements Runnable, CommandListener {
  public static String[] characters = { "axel", "judy" };
  /**
   * Turned on by keyPressed once the whole key sequence has been typed; paint then draws a banner
   * in the top-left corner. Nothing in this class turns it off again.
   */
  public static boolean cheatEnabled = false;
  /**
   * Decimal key codes typed so far, concatenated and compared against the sequence string's first
   * 2 * cheatIndex characters, so each accepted key must have a two-digit code.
   */
  private String cheatBuffer = "";

  /**
   * One more than the number of keys matched so far; reset to 1, together with the buffer, on the
   * first mismatch.
   */
  private int cheatIndex = 1;
  private static MainCanvas instance = null;
  /**
   * Font layers are static and created only while still null, so a later canvas reuses the ones
   * already loaded; menuLayer may be the very same object as songLayer.
   */
  private static WrappedText titleLayer = null;
  private static WrappedText songLayer = null;
  private static WrappedText menuLayer = null;
  /**
   * The font a song scene is built with; createPlayerFromStreams and the song screens reset its
   * font index to 0 before use.
   */
  private static WrappedText currentLayer = null;
  private WrappedText layer = null;
  private static int menuLineHeight = 0;
  /**
   * Horizontal room reserved beside menu items: 8 pixels plus the wider of the '<' and '>' glyphs,
   * handed to every layoutItems and screen paint call.
   */
  private final int menuMargin;
  private Realio midlet;
  /**
   * Both threads run this object, and run tells them apart by comparing Thread.currentThread()
   * with secondaryThread, so these two field identities matter.
   */
  private final Thread heartbeatThread = new Thread( this );

  private final Thread secondaryThread = new Thread( this );

  private ScreenPainter screenBuffer;

  /**
   * Advanced only by the secondary thread; keyPressed and keyReleased read its song time to stamp
   * key events during songs.
   */
  private FrameTimer heartbeat = new FrameTimer();
  /**
   * Incoming key codes are compared with this map's leftSoftKey, rightSoftKey, secondaryKey and
   * fireKey fields, and during songs timed key events are queued into it.
   */
  private KeyEventQueue keyMap;
  public static final AchievementTracker achievements = new AchievementTracker();
  /**
   * Indexed by splash number. Both arrays have three entries, so showSplash accepts splash numbers
   * 0 to 2 and treats anything larger as the end of the splash sequence.
   */
  private final int[] splashImages = { 3, 4, 5 };
  private final int[] backgroundColors = { 0x000000, 0xFFFFFF, 0xFFFFFF };
  private FrameSet picksImage = null;
  private FrameSet softkeysImage = null;
  private FrameSet starOffImage = null;
  private FrameSet starOnImage = null;
  private AnimatedSprite softkeysSprite = null;
  private static AnimatedSprite waitSprite = null;
  private static AnimatedSprite loadingSprite = null;
  private AnimatedSprite[] pickSprites = null;
  private AssetCache spriteCache;
  private EmptyHolder textStyle;
  private static boolean paused = false;
  private static String lastMessage = null;
  private static boolean allowBack = false;
  /**
   * Set when a song screen is built and cleared by paint once an active scene exists, or by
   * showErrorScreen. While it, transitioning or showError is set, key presses are ignored.
   */
  public static boolean blankScreen = false;

  public static boolean transitioning = false;

  /**
   * Set when the splash sequence runs out and cleared by paint once screen 5, 6 or 8 is current,
   * so it covers only the hand-over between those screens.
   */
  private static boolean showError = false;
  /**
   * Set when a song is being quit rather than finished. Opcode 17 then shows quit menu 242 instead
   * of recording a score, and pauseSong will not queue a second quit.
   */
  public static boolean exitPending = false;
  /**
   * Cleared by showNotify; showSplash polls it and sleeps in 100 ms steps while it is true.
   */
  boolean hidden = false;
  private static boolean waitVisible = false;
  private boolean loadingTrack = false;
  private static boolean busy = false;

  private int unusedCounterA = 0;
  private int unusedCounterB = 0;
  private int unusedCounterC = 0;

  private long lastTickMillis = 0L;
  private int frameSkip = 0;
  private int frameCounter = 0;
  private int paintCounter = 0;
  private int animTick = 0;


  /**
   * Top of the screen stack; each MenuList reaches the one beneath it through parent. Null means
   * no screen at all, which processQueue fills with root screen 3.
   */
  private MenuList currentScreen = null;
  /**
   * Focus position on root screen 3, saved by focus moves there and restored whenever screen 3 is
   * rebuilt.
   */
  private int selectedIndex = 0;
  /**
   * Set by opcodes 71 and 72. The next pushed or replaced screen then triggers ensureRootScreen,
   * which drops song screens and makes sure root screen 3 lies under the stack.
   */
  private boolean needsRebuild = false;
  /**
   * Held by paint while drawing, and handed to purgeAll and clearActiveScreen.
   */
  private Object screenLock = new Object();

  /**
   * Guards both queues, since key callbacks enqueue on the UI thread while the worker thread
   * dequeues.
   */
  private final Object queueLock = new Object();

  /**
   * FIFO of pending commands linked through right; head and tail are both null when the queue is
   * empty.
   */
  private KeyedNode queueHead = null;
  private KeyedNode queueTail = null;

  /**
   * Read only when the primary queue is empty and the current screen is marked dirty; dequeueing
   * from it leaves the node's right link in place.
   */
  private KeyedNode secondaryQueue = null;

  /**
   * Maps an audio MIME type to the extension appended to a track id when createPlayer looks for
   * that track's audio resource.
   */
  private static final Hashtable mimeExtensions = new Hashtable();

  static {
    mimeExtensions.put( "audio/x-wav", ".wav" );
    mimeExtensions.put( "audio/amr", ".amr" );
    mimeExtensions.put( "audio/qcelp", ".qcp" );
    mimeExtensions.put( "audio/pmd", ".pmd" );
    mimeExtensions.put( "audio/midi", ".mid" );
    mimeExtensions.put( "audio/mpeg", ".mp3" );
  }

  /**
   * Passing null asks the media Manager for the content types it supports over every protocol;
   * fixed once, when the class loads.
   */
  private static final String[] supportedMimeTypes = Manager
      .getSupportedContentTypes( (String) null );

  /**
   * Preference order for audio: createPlayer takes the first type here that the device lists and
   * whose resource opens.
   */
  private static final String[] mimeTypes = { "audio/x-wav", "audio/mpeg",
      "audio/amr", "audio/qcelp", "audio/pmd", "audio/midi" };
  public static RecordStore settingsStore = null;

  /**
   * Time after which the next paint triggers a garbage collection; 0 until the first paint with
   * cleanup enabled.
   */
  private long lastFrameTime = 0L;

  private boolean loadingFlag = false;
  private boolean allowHttpDownloads = true;
  /**
   * Section and entry of the track last started, so the track menu can mark that track's first row
   * with flag 4096.
   */
  private int selectedSong = -1;
  private int selectedPos = -1;
  /**
   * Per-song scratch fields, all reset after a finished song in opcode 17.
   */
  private byte[] trackBuffer = null;
  private int trackOffset = 0;
  private int trackLength = 0;
  private byte[] trackData = null;
  private int trackIndex = 0;
  private int trackFlags = 0;
  private String trackName = null;
  private ResourceTable trackList = null;
  private int pendingIndex = -1;
  private int pendingState = -1;
  /**
   * Resume point stored by opcode 68 when setting 14 is on, then replayed and cleared by opcode
   * 69.
   */
  private ResourceTable savedTrackList = null;
  private int savedIndex = -1;
  private int savedPos = -1;

  /**
   * While orientationWarning is set, paint draws only warningText on black, until sizeChanged
   * clears the flag.
   */
  private static String warningText = null;
  private static boolean orientationWarning = false;
  private static Font warningFont = Font.getFont( Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /**
   * Six foreground and background colour pairs handed to each WrappedText font.
   */
  private int[][] palette = { { 0x000000, 0xFFFFFF }, { 0xFFFFFF, 0x000000 },
      { 0xFFFFFF, 0xFF0000 }, { 0x000000, 0xFF0000 }, { 0x777777, 0x000000 },
      { 0xE06919, 0xFFFFFF } };

  /**
   * Label for the hotline link. menuEnabled and exitEnabled come from the HO-BuySetup property in
   * setLanguage and decide whether hotline links and the choice on screen 98 appear.
   */
  private static String hotlineLabel = "";
  private static boolean exitEnabled = false;
  private static boolean menuEnabled = false;

  /**
   * Showing the wait animation is refused until the constructor has created waitSprite, so the
   * flag stays false before then.
   */
  public static void setWaitVisible( boolean enabled ) {
    if( waitSprite != null ) {
      waitVisible = enabled;
    } else {
      waitVisible = false;
    }
  }

  /**
   * Clears loadingTrack, which is the flag that makes paint's purge path draw the loading sprite.
   */
  private void resetLoadingTrack( boolean visible ) {
    loadingTrack = false;
  }

  /**
   * Loop body for both threads. Each pass does one tick and then sleeps what is left of its period
   * plus 15 ms, or 5 ms plus 15 ms if the tick overran; for example, a 3 ms main tick sleeps 17 +
   * 15 = 32 ms. Only an interrupt during sleep ends the thread; any other Throwable goes to the
   * midlet's alert and the loop starts again.
   */
  public final void run() {
    // 1 on the secondary thread, which only advances the frame timer; 0 on the heartbeat thread,
    // which handles commands and screens.
    int mode = ( ( secondaryThread == Thread.currentThread() ) ? 1 : 0 );
    while( true ) {
      try {
        while( true ) {
          long now = System.currentTimeMillis();
          long delayMs;
          if( mode != 0 ) {
            try {
              this.heartbeat.update( now );
            } catch( Throwable error ) {
              MathUtil.log( "tl.heartbeatTick() EXCEPTION: " + error );
              error.printStackTrace();
            }
            delayMs = 10L;
          } else {
            try {
              this.frameCounter++;
              // Commands queued by key handlers since the last tick run before the screen is
              // inspected.
              processQueue();
              if( this.currentScreen != null ) {
                // An expiry of -1 means no timeout. It is reset to -1 before the default command
                // is queued, so that command fires only once, and the queue is drained again so it
                // takes effect in the same tick.
                if( -1L != this.currentScreen.getExpiry()
                      && now > this.currentScreen.getExpiry() ) {
                  this.currentScreen.setTimeout( -1L );
                  enqueueCommand( this.currentScreen.defaultCommand );
                  processQueue();
                }
                // State 1 is the state given to song screens 148 and 163. There the active scene
                // turns queued key events into commands, and the canvas repaints every tick.
                if( this.currentScreen.state == 1 ) {
                  GameScene scene = MenuList.activeScreen;
                  KeyedNode command;
                  if( scene != null
                        && ( command = scene.pollInput( this.keyMap ) ) != null ) {
                    enqueueCommand( command );
                  }
                  repaint();
                } else if( 0 == this.currentScreen.state
                             && this.currentScreen.isInteractive( 1 ) ) {
                  this.currentScreen.updateItems( this.spriteCache );
                  KeyedNode buttonNode = this.currentScreen.backCommand;
                  if( buttonNode != null && 16 == buttonNode.opcode ) {
                    int eventType = buttonNode.arg;
                    Integer spriteIdObj = (Integer) buttonNode.getValue( 8 );
                    KeyedNode pending = (KeyedNode) buttonNode.getValue( 21 );
                    AnimatedSprite sprite = this.spriteCache
                        .getSprite( spriteIdObj );
                    if( sprite != null && sprite.hasFlag( eventType ) ) {
                      enqueueCommand( pending );
                    }
                  }
                  repaint();
                  this.animTick %= 10;
                }
              }
            } catch( Throwable error ) {
              MathUtil.log( "heartbeatTick() EXCEPTION: " + error );
              error.printStackTrace();
            }
            delayMs = 20L;
          }
          long elapsed = System.currentTimeMillis() - now;
          long sleepMs;
          if( elapsed < delayMs ) {
            sleepMs = delayMs - elapsed;
          } else {
            sleepMs = 5L;
          }
          try {
            Thread.sleep( sleepMs + 15L );
            Thread.yield();
          } catch( InterruptedException error ) {
            return;
          }
        }
      } catch( Throwable error ) {
        this.midlet.alert( error.toString() );
      }
    }
  }

  /**
   * Appends a command and everything chained to it through left, all under queueLock; null is
   * ignored.
   */
  private void enqueueCommand( KeyedNode command ) {
    if( command == null ) {
      return;
    }


    synchronized( this.queueLock ) {
      boolean shouldSkip = false;
      // a 243 request is dropped while a 5/148 command is still queued
      if( ( command.opcode == 3 || command.opcode == 5 )
            && command.arg == 243 ) {
        int code = 148;
        int opcode = 5;
        for( KeyedNode node = this.queueHead; node != null; node = node.right ) {
          if( node.opcode == opcode && node.arg == code ) {
            shouldSkip = true;
            break;
          }
        }
      }

      if( shouldSkip ) {
        return;
      }


      // With an empty queue the command becomes the head; otherwise it is linked after the current
      // tail.
      if( this.queueTail == null ) {
        this.queueHead = command;
      } else {
        this.queueTail.right = command;
      }
      this.queueTail = command;


      // chained follow-up commands are appended behind the command
      while( this.queueTail.left != null ) {
        // Walks the left chain, copying each left link into the right link. For example, A.left =
        // B and B.left = C leave A, B, C queued in that order with C as the new tail, so a
        // command's follow-ups run right after it.
        KeyedNode last = this.queueTail;
        this.queueTail = last.left;
        last.right = last.left;
      }
    }
  }

  /**
   * Takes the head and clears its right link so it no longer points into the queue; the tail is
   * reset when the queue becomes empty.
   */
  private KeyedNode dequeueCommand() {
    synchronized( this.queueLock ) {
      if( this.queueHead == null ) {
        return null;
      }
      KeyedNode result = this.queueHead;
      this.queueHead = this.queueHead.right;
      if( this.queueHead == null ) {
        this.queueTail = null;
      }
      result.right = null;
      return result;
    }
  }

  private KeyedNode dequeueSecondaryCommand() {
    synchronized( this.queueLock ) {
      if( this.secondaryQueue == null ) {
        return null;
      }
      KeyedNode result = this.secondaryQueue;
      this.secondaryQueue = this.secondaryQueue.right;
      return result;
    }
  }


  /**
   * Wires the shared statics first, then opens the record store and loads settings or writes
   * defaults. It then builds fonts, the sprite cache and the menu margin, starts both threads and
   * queues command (3, 1), which opens splash screen 1.
   */
  public MainCanvas( Realio midlet, int width, int height ) {
    this.midlet = midlet;
    instance = this;
    MathUtil.owner = this;
    GameScene.canvas = this;
    MathUtil.attach( this.midlet );
    // Language 0 is selected before settings load; loadSettings replaces it with the stored
    // language when a valid record exists.
    setLanguage( 0 );
    this.keyMap = new KeyEventQueue( -6, -7, -8, -5, -3, -4 );
    // Settings 2 and 4 get 0 before loading, because screens 87 and 88 unbox setting 4 directly
    // and createPlayerFromStreams passes both to the scene.
    GameSettings.setValue( 2, new Integer( 0 ) );
    GameSettings.setValue( 4, new Integer( 0 ) );

    // The record store is created if it is missing; failing to open it aborts construction with an
    // Error.
    try {
      settingsStore = RecordStore.openRecordStore( "GH4", true );
    } catch( Exception e ) {
      throw new Error();
    }

    // With no valid record yet, the defaults are written right away.
    if( !loadSettings() ) {
      saveProgress();
    }

    setFullScreenMode( true );

    System.out.println( "" + 320 + "x" + 240 );
    this.screenBuffer = new ScreenPainter( 320, 240 );
    GameOptions.reinit( this.midlet, this.screenBuffer );

    Runtime runtime = Runtime.getRuntime();
    try {
      // The menu font is loaded only when GameOptions asks for it; otherwise menuLayer is the song
      // font. Each font is created once per class, since the fields are static.
      if( GameOptions.menuFont && menuLayer == null ) {
        menuLayer = new WrappedText( "fmenu", this.palette );
      }
      if( titleLayer == null ) {
        titleLayer = new WrappedText( "ftitle", this.palette );
      }
      runtime.gc();
      if( songLayer == null ) {
        songLayer = new WrappedText( "fsong", this.palette );
      }
      if( !GameOptions.menuFont ) {
        menuLayer = songLayer;
      }
    } catch( Exception e ) {
      e.printStackTrace();
    }


    try {
      this.layer = songLayer;
      currentLayer = songLayer;


      menuLineHeight = menuLayer.getLineHeight();
      this.screenBuffer.setFont( this.layer );

      this.screenBuffer.setPendingFont( this.layer );
    } catch( Exception e ) {
    }


    runtime.gc();

    MenuList.setFonts( titleLayer, menuLayer, songLayer );
    this.spriteCache = new AssetCache( this.screenBuffer );
    this.textStyle = new EmptyHolder();

    this.menuMargin = 8 + Math.max(
        this.screenBuffer
            .measureBytes( this.screenBuffer.getStringBytes( "<" ) ),
        this.screenBuffer.measureBytes( this.screenBuffer
            .getStringBytes( ">" ) ) );
    MathUtil.reset();

    int stringIndex = Strings.languageIndex;
    // The more-songs URL comes from a per-language application property: MIXT-URL- followed by the
    // current entry of Strings.languages. Root screen 3 shows its link only when this value is
    // non-empty.
    String moreSongsKey = "MIXT-URL-" + Strings.languages[stringIndex];
    GameOptions.moreSongsUrl = MathUtil.getProperty( moreSongsKey );
    // Threads start before the first command is queued; the worker thread picks that command up on
    // its next tick.
    this.heartbeatThread.start();
    this.secondaryThread.start();

    enqueueCommand( new KeyedNode( 3, 1 ) );
    // The wait and loading sprites are static, built once from the same loaded animation and
    // placed one frame height in from the top-right and top-left corners respectively.
    if( waitSprite == null ) {
      int x;
      int y;

      FrameSet sequence = FrameSet.load( "wait2", 3, 1 );
      if( sequence != null ) {
        int size = sequence.getFrameHeight( 0, 0 );
        x = this.screenBuffer.width - size;
        y = size;
        waitSprite = new AnimatedSprite( sequence, x, y, 100 );
      }
      if( sequence != null ) {
        int size = sequence.getFrameHeight( 0, 0 );
        x = size;
        y = size;
        loadingSprite = new AnimatedSprite( sequence, x, y, 100 );
      }
    }
    setWaitVisible( false );
    resetLoadingTrack( false );
    // HTTP asset downloads stay allowed unless the application property asks to suppress them.
    this.allowHttpDownloads = !MathUtil
        .getBoolean( "Suppress-HTTP-Asset-Downloads", false );
  }

  public static MainCanvas getInstance() {
    return instance;
  }

  /**
   * Reads the bundled /local.txt track list, passing the achievements tracker to the loader, and
   * shows the wait animation meanwhile. Returns null when the resource cannot be opened.
   */
  private ResourceTable loadLocalTrackList() {
    ResourceTable trackList = new ResourceTable();
    setWaitVisible( true );
    String resourceName = "/local.txt";
    InputStream stream = MathUtil.openResource( resourceName );
    if( stream == null ) {
      return null;
    }
    trackList.load( stream, achievements );
    try {
      // Close failures are ignored, since the table is already loaded.
      stream.close();
      MathUtil.collectGarbage();
    } catch( Exception err ) {
    }
    setWaitVisible( false );
    return trackList;
  }

  /**
   * Finds the chart and audio resources for one track and builds its GameScene. The chart name is
   * the track id, an underscore, 'g' for instrument 0 or 'd' otherwise, then 'e', 'm' or 'h' for
   * difficulty 0, 1 or higher, plus .dat; for id abc, instrument 1 and difficulty 1 that gives
   * abc_dm.dat. It returns null when the chart is missing, or when sound is on and no audio opens;
   * a thrown error also queues the error screen.
   */
  private GameScene createPlayer( ScreenPainter painter,
      ResourceTable trackList, int trackIndex, int trackOffset,
      boolean skipAudio, EmptyHolder textHolder, FrameTimer frameTimer ) {
    Integer instrumentValue = null;
    Integer difficultyValue = null;
    int instrument = 0;
    int difficulty = 0;
    try {
      instrumentValue = (Integer) GameSettings.getValue( 0 );
      if( instrumentValue == null ) {
        instrument = 0;
      } else {
        instrument = instrumentValue.intValue();
      }
      difficultyValue = (Integer) GameSettings.getValue( 1 );
      if( difficultyValue == null ) {
        difficulty = 0;
      } else {
        difficulty = difficultyValue.intValue();
      }
      Track trackRecord = trackList.getEntry( trackIndex, trackOffset );
      String trackId = trackRecord == null ? null : trackRecord.id;
      String songFile = trackId + "_";
      switch( instrument ) {
      case 0:
        songFile = songFile + 'g';
        break;
      default:
        songFile = songFile + 'd';
        break;
      }
      switch( difficulty ) {
      case 0:
        songFile = songFile + 'e';
        break;
      case 1:
        songFile = songFile + 'm';
        break;
      default:
        songFile = songFile + 'h';
        break;
      }
      String assetFile = songFile + ".dat";
      InputStream assetReader = MathUtil.openResource( assetFile );

      if( assetReader == null ) {
        return null;
      }
      InputStream musicReader = null;
      String activeMime = null;
      String resourceName = null;
      // Audio is looked up only when sound is enabled, and each candidate type must appear in the
      // device's supported list. With setting 10 on, only the .qcp candidate is actually opened
      // and other supported types are passed over.
      if( GameOptions.enabled ) {
        for( int typeIndex = 0; typeIndex < mimeTypes.length; typeIndex++ ) {
          String candidate = mimeTypes[typeIndex];
          boolean supported = false;
          for( int j = 0; j < supportedMimeTypes.length; j++ ) {
            String supportedEntry = supportedMimeTypes[j];
            if( supportedEntry.equals( candidate ) ) {
              supported = true;
              break;
            }
          }

          if( supported ) {
            resourceName = "" + trackId + mimeExtensions.get( candidate );
            activeMime = candidate;
            if( GameSettings.isEnabled( 10 ) ) {
              if( mimeExtensions.get( candidate ).equals( ".qcp" ) ) {
                MathUtil.log( "forcing use of QCP" );
                musicReader = MathUtil.openResource( resourceName );
              }
            } else {
              musicReader = MathUtil.openResource( resourceName );
            }
            if( musicReader != null ) {
              break;
            }
          }
        }

        // No audio resource could be opened, so the chart stream is closed and no scene is made.
        if( musicReader == null ) {
          assetReader.close();
          return null;
        }
      }

      // legacyMode is always false on this path.
      return createPlayerFromStreams( painter, trackList, trackIndex,
          trackOffset, false, new DataInputStream( assetReader ),
          new DataInputStream( musicReader ), activeMime, textHolder,
          frameTimer );
    } catch( Throwable error ) {
      showErrorScreen();
      return null;
    }
  }

  /**
   * Reads instrument and difficulty again, treating missing settings as 0, resets the song font to
   * index 0 and constructs the scene, passing settings 4 and 2 as their Integer objects. Failure
   * queues the error screen and returns null.
   */
  private GameScene createPlayerFromStreams( ScreenPainter painter,
      ResourceTable trackList, int trackIndex, int trackOffset,
      boolean legacyMode, DataInputStream trackData, DataInputStream audioData,
      String mediaType, EmptyHolder textHolder, FrameTimer frameTimer ) {
    Integer instrumentValue = null;
    Integer difficultyValue = null;
    int instrument = 0;
    int difficulty = 0;
    try {
      instrumentValue = (Integer) GameSettings.getValue( 0 );
      if( instrumentValue == null ) {
        instrument = 0;
      } else {
        instrument = instrumentValue.intValue();
      }
      difficultyValue = (Integer) GameSettings.getValue( 1 );
      if( difficultyValue == null ) {
        difficulty = 0;
      } else {
        difficulty = difficultyValue.intValue();
      }
      currentLayer.setFontIndex( 0 );
      GameScene scene = new GameScene( painter, currentLayer, trackList,
          trackData, audioData, mediaType, legacyMode, instrument,
          (Integer) GameSettings.getValue( 4 ),
          (Integer) GameSettings.getValue( 2 ),
          trackIndex, trackOffset, difficulty, textHolder, frameTimer );
      return scene;
    } catch( Throwable error ) {
      showErrorScreen();
      return null;
    }
  }


  /**
   * Starts a DeferredStartTask for this canvas on a new thread, so the platform's hide callback
   * returns at once.
   */
  public final void hideNotify() {
    new Thread( new DeferredStartTask( this ) ).start();
  }

  /**
   * Clears hidden, which releases showSplash from its wait, and redraws.
   */
  public final void showNotify() {
    this.hidden = false;
    repaint();
  }

  /**
   * Quits a running song at most once: only on song screens 163 or 148 with an active scene and no
   * quit already pending. Music stops at once, and opcode 68 finishes the quit on the worker
   * thread.
   */
  public final void pauseSong() {
    try {
      if( this.currentScreen != null
            && MenuList.activeScreen != null
            && ( this.currentScreen.screenId == 163
                   || this.currentScreen.screenId == 148 )
            && !exitPending ) {
        MenuList.activeScreen.stopMusic();
        exitPending = true;
        enqueueCommand( new KeyedNode( 68 ) );
      }
    } catch( Exception err ) {
    }
  }

  public final void requestRepaint() {
    repaint();
  }

  /**
   * Takes one of three paths: an orientation warning that replaces everything, a purge path while
   * the sprite cache is purging, or the normal path that paints the current screen. The cheat
   * banner is drawn after either of the last two.
   */
  public final void paint( Graphics g ) {
    try {
      if( orientationWarning ) {
        if( g != null ) {
          int screenW = getWidth();
          int screenH = getHeight();
          g.setColor( 0 );
          g.setClip( 0, 0, screenW, screenH );
          g.fillRect( 0, 0, screenW, screenH );
          g.setColor( 0xFFFFFF );
          String text = warningText;
          // The first character's width serves as the left margin. The shift binds after the
          // subtraction, so y is (height - font height) / 2; a 240-pixel screen with a 14-pixel
          // font puts the text at y 113.
          String firstChar = text.charAt( 0 ) + "";
          int firstCharWidth = warningFont.stringWidth( firstChar );
          g.drawString( warningText, firstCharWidth,
              screenH - warningFont.getHeight() >> 1, 0 );
        }
        return;
      }

      synchronized( this.screenLock ) {
      if( this.currentScreen != null ) {
        int screenId = this.currentScreen.screenId;
        // showError only covers the switch to screen 5, 6 or 8; the first paint after one of them
        // is current clears it.
        if( showError ) {
          if( screenId == 5 || screenId == 8 || screenId == 6 ) {
            showError = false;
          }
        }
        if( MenuList.activeScreen != null ) {
          blankScreen = false;
        }
      }
      // While the cache is purging, at most a centred message and the wait or loading sprite are
      // drawn, and another repaint is requested so drawing resumes once the purge ends. Text 138
      // is shown for a blank screen or an error, and text 90 for a plain transition.
      if( AssetCache.isPurging() ) {
        boolean showMessage = blankScreen || transitioning || showError;
        if( showMessage ) {

          g.setColor( 0 );
          g.setClip( 0, 0, 320, 240 );
          g.fillRect( 0, 0, 320, 240 );
          g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,
              Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
          g.setColor( 0xFFFFFF );
          String message = null;
          if( blankScreen || showError ) {
            message = Strings.text( 138 );
          } else {
            message = Strings.text( 90 );
          }
          g.drawString( message,
              this.screenBuffer.width / 2,
              this.screenBuffer.height / 2,
              Graphics.HCENTER | Graphics.TOP );
        }

        this.screenBuffer.setGraphics( g );
        if( ( waitVisible || blankScreen ) && waitSprite != null ) {
          this.screenBuffer.resetClip();
          waitSprite.drawCentered( this.screenBuffer );
        }
        if( this.loadingTrack && loadingSprite != null ) {
          this.screenBuffer.resetClip();
          loadingSprite.drawCentered( this.screenBuffer );
        }

        requestRepaint();
        return;
      }


      this.paintCounter++;
      try {
        long now = System.currentTimeMillis();
        // Garbage collection is throttled to once per cleanupThreshold milliseconds; a threshold
        // of 0 turns it off. With 5000, the first paint stamps the time, and a later paint past
        // that stamp collects and schedules the next collection 5000 ms ahead.
        if( GameOptions.cleanupThreshold != 0 ) {
          if( this.lastFrameTime == 0L ) {
            this.lastFrameTime = System.currentTimeMillis();
          }
          if( this.lastFrameTime < now ) {
            MathUtil.collectGarbage();
            this.lastFrameTime = now + GameOptions.cleanupThreshold;
          }
        }
        this.screenBuffer.setGraphics( g );
        if( this.currentScreen != null && !blankScreen ) {
          this.currentScreen.paint( this.screenBuffer, this.heartbeat,
              this.menuMargin, this.spriteCache );
        }
      } catch( Exception error ) {
        this.midlet.alert( error.toString() );
        error.printStackTrace();
      }
      }

    } catch( Throwable error ) {
      this.midlet.alert( error.toString() );
    }
    if( cheatEnabled ) {
      g.setColor( 0x000000 );
      g.fillRect( 0, 0,
          Font.getDefaultFont().stringWidth( "CHEAT ON (#)" ),
          Font.getDefaultFont().getHeight() );
      g.setColor( 0xFFFFFF );
      g.drawString( "CHEAT ON (#)", 0, 0, 0 );
    }
  }

  /**
   * Normalises letter keys, feeds the cheat matcher, then routes the key. It is ignored while
   * blank, transitioning or showing an error; soft and back keys become screen commands; on menus,
   * directions and fire become focus and activation commands; during songs, each key is queued
   * with the song time.
   */
  public final void keyPressed( int keyCode ) {
    switch( keyCode ) {
    // Letter key codes in both cases are rewritten to digit key codes, so a keyboard handset
    // behaves like a keypad.
    case 98:
    case 66:
      keyCode = 56;
      break;
    // 56 = 8

    case 102:
    case 70:
      keyCode = 52;
      break;
    // 52 = 4

    case 103:
    case 71:
      keyCode = 53;
      break;
    // 53 = 5

    case 104:
    case 72:
      keyCode = 54;
      break;
    // 54 = 6

    case 109:
    case 77:
      keyCode = 48;
      break;
    // 48 = 0

    case 110:
    case 78:
      keyCode = 57;
      break;
    // 57 = 9

    case 114:
    case 82:
      keyCode = 49;
      break;
    // 49 = 1

    case 116:
    case 84:
      keyCode = 50;
      break;
    // 50 = 2

    case 117:
    case 85:
      keyCode = 42;
      break;
    // 42 = *

    case 118:
    case 86:
      keyCode = 55;
      break;
    // 55 = 7

    case 121:
    case 89:
      keyCode = 51;
      break;
    // 51 = 3

    }

    // Each key appends its decimal code, and the buffer must equal the sequence string's first 2 *
    // cheatIndex characters, with cheatIndex incremented inside the comparison itself. The string
    // holds seven pairs, so the seventh match raises cheatIndex to 8, which exceeds 7 and enables
    // the cheat; any mismatch starts over.
    if( !cheatEnabled ) {
      this.cheatBuffer = "" + this.cheatBuffer + keyCode;
      if( this.cheatBuffer
          .equals( "54515349575455".substring( 0, 2 * this.cheatIndex++ ) ) ) {
        if( this.cheatIndex > ( "54515349575455".length() / 2 ) ) {
          cheatEnabled = true;
          System.out.println( "cheat on" );
        }
      } else {
        this.cheatIndex = 1;
        this.cheatBuffer = "";
      }
    }
    repaint();
    // Computed before the screen check, from this class's own key code mapping rather than the
    // platform's.
    int gameAction = getGameAction( keyCode );
    if( this.currentScreen == null ) {
      return;
    }
    if( !blankScreen && !transitioning && !showError ) {
      this.currentScreen.handleKey( keyCode );
      // On song screens the left soft key marks the stack for rebuilding (148) or quits the song
      // (163), but only while a scene exists. Elsewhere, on screens with a left soft key, it takes
      // altCommand if its opcode is non-zero, then rightCommand, then a plain back when allowBack
      // is set.
      if( this.keyMap.leftSoftKey == keyCode ) {
        if( this.currentScreen.screenId == 148 ) {
          if( MenuList.activeScreen == null ) {
            return;
          }
          enqueueCommand( new KeyedNode( 71 ) );
          return;
        }
        if( this.currentScreen.screenId == 163 ) {
          if( MenuList.activeScreen == null ) {
            return;
          }
          enqueueCommand( new KeyedNode( 68 ) );
          return;
        }
        if( this.currentScreen.hasLeftSoft()
              || this.currentScreen.getLeftLabel() != null ) {
          if( this.currentScreen.altCommand != null
                && this.currentScreen.altCommand.opcode != 0 ) {
            KeyedNode command = this.currentScreen.altCommand;
            enqueueCommand( command );
            return;
          }
          if( this.currentScreen.rightCommand != null ) {
            KeyedNode nextCommand = this.currentScreen.rightCommand;
            enqueueCommand( nextCommand );
            return;
          }
          if( allowBack ) {
            enqueueCommand( new KeyedNode( 6 ) );
          }
        }
        return;
      }
      // The right soft key runs the screen's leftCommand, or opcode 10, which activates the
      // focused item.
      if( this.keyMap.rightSoftKey == keyCode ) {
        if( this.currentScreen.leftCommand == null ) {
          enqueueCommand( new KeyedNode( 10 ) );
          return;
        }
        KeyedNode nextCommand = this.currentScreen.leftCommand;
        enqueueCommand( nextCommand );
        return;
      }
      // The back key works like the left soft key, except that altCommand is taken even when its
      // opcode is 0, which makes it a no-op. GameOptions.ignoreBackKey disables this key entirely.
      if( this.keyMap.secondaryKey == keyCode ) {
        if( GameOptions.ignoreBackKey ) {
          return;
        }
        if( this.currentScreen.screenId == 148 ) {
          if( MenuList.activeScreen == null ) {
            return;
          }
          enqueueCommand( new KeyedNode( 71 ) );
          return;
        }
        if( this.currentScreen.screenId == 163 ) {
          if( MenuList.activeScreen == null ) {
            return;
          }
          enqueueCommand( new KeyedNode( 68 ) );
          return;
        }
        if( this.currentScreen.hasLeftSoft()
              || this.currentScreen.getLeftLabel() != null ) {
          if( this.currentScreen != null
                && null != this.currentScreen.altCommand ) {
            enqueueCommand( this.currentScreen.altCommand );
            return;
          }
          if( allowBack ) {
            enqueueCommand( new KeyedNode( 6 ) );
          }
        }
        return;
      }
      // Off song screens, up and down move focus through opcodes 7 and 8, game actions 2 and 5 run
      // middleCommand and fireCommand, and the fire key activates the focused item. Other keys
      // fall through and only clear the key map.
      if( 1 != this.currentScreen.state ) {
        switch( gameAction ) {
        case 1:
          enqueueCommand( new KeyedNode( 7 ) );
          return;

        case 2:
          if( null != this.currentScreen.middleCommand ) {
            enqueueCommand( this.currentScreen.middleCommand );
          }
          return;

        case 5:
          if( null != this.currentScreen.fireCommand ) {
            enqueueCommand( this.currentScreen.fireCommand );
          }
          return;

        case 6:
          enqueueCommand( new KeyedNode( 8 ) );
          return;
        }


        if( this.keyMap.fireKey == keyCode ) {
          enqueueCommand( new KeyedNode( 10 ) );
          return;
        }
      }

      Integer instrumentValue;
      // On song screens the press is queued with the current song time and true for pressed; on
      // any other screen, pending key events are discarded.
      switch( this.currentScreen.state ) {

      case 1:
        instrumentValue = (Integer) GameSettings.getValue( 0 );
        instrumentValue.intValue();
        this.keyMap.enqueue( keyCode, gameAction, this.heartbeat.getSongTime(), true );
        break;

      default:
        this.keyMap.clear();
      }
    }
  }

  /**
   * Releases skip the blank and cheat checks. On menus, releases of up, down and fire are dropped
   * and others clear the key map; on song screens each release is queued with the song time and
   * false.
   */
  public final void keyReleased( int keyCode ) {
    if( this.currentScreen == null ) {
      return;
    }
    int gameAction = getGameAction( keyCode );


    if( 1 != this.currentScreen.state ) {
      switch( gameAction ) {
      case 1:
        return;

      case 6:
        return;
      }



      if( this.keyMap.fireKey == keyCode ) {
        return;
      }
    }

    Integer instrumentValue;
    switch( this.currentScreen.state ) {

    case 1:
      instrumentValue = (Integer) GameSettings.getValue( 0 );
      instrumentValue.intValue();
      this.keyMap.enqueue( keyCode, gameAction, this.heartbeat.getSongTime(), false );
      break;

    default:
      this.keyMap.clear();
    }
  }

  /**
   * Replaces the first occurrence and recurses on the whole result, so each search restarts from
   * the beginning. Replacing '-' with '+' in 'a-b-c' gives 'a+b-c' and then 'a+b+c'; the recursion
   * depth grows with the number of matches.
   */
  private String replaceAll( String source, String needle,
      String replacement ) {
    String output = source;
    int i = source.indexOf( needle );
    if( i >= 0 ) {
      output = replaceAll( source.substring( 0, i ) + replacement +
                             source.substring( i + needle.length() ),
          needle, replacement );
    }
    return output;
  }

  /**
   * Builds track menu 161 from the ResourceTable under the command's key 5: a header, a progress
   * line, the difficulty label, then the name and tracks of each section whose prerequisite is
   * met. Tracks marked hasEncore appear only when the section is unlockable, and each track gets
   * two score rows, one per mode.
   */
  private void buildTrackMenu( MenuList menu, KeyedNode command ) {
    System.out.println( "select song......" );
    menu.setSlotLayout( 0, 2, 2, 0, 0, 3 );

    menu.setFocusId( 1, 15 );
    menu.insertText( Strings.text( 47 ), GameOptions.getNoteSpacing() );
    menu.addFlags( 2 );
    ResourceTable trackList = (ResourceTable) command.getValue( 5 );
    menu.addTextWithFlags(
        "" + Strings.text( 24 ) + ": " + achievements.getWeightedProgress(), 1 );
    int sectionCount = trackList.size2();
    StringBuffer labelBuffer = new StringBuffer();
    Integer difficultyValue = (Integer) GameSettings.getValue( 1 );
    int difficulty = 0;
    if( difficultyValue == null ) {
      difficulty = 0;
    } else {
      difficulty = difficultyValue.intValue();
    }
    int row_y = GameOptions.getNoteSpacing() + GameOptions.getCenterY() + 5;
    String popupText = getLabelForIndex( difficulty );
    int popup_x = MenuList.fonts[2].stringWidth( popupText );
    // The difficulty label is right-aligned 10 pixels from the buffer edge; a 60-pixel label on
    // the 320-pixel buffer starts at x 250.
    popup_x = screenBuffer.width - 10 - popup_x;
    menu.setPopup( getLabelForIndex( difficulty ), popup_x, row_y );
    // Section markers repeat every four sections, so section 5 uses marker 1; a section whose
    // marker image is missing gets a plain title.
    Image[] markers = new Image[] {
        this.spriteCache.getSpriteImage( 11 ),
        this.spriteCache.getSpriteImage( 13 ),
        this.spriteCache.getSpriteImage( 12 ),
        this.spriteCache.getSpriteImage( 33 ) };
    for( int section_ix = 0; section_ix < sectionCount; section_ix++ ) {
      if( achievements.isPrereqMet( trackList, difficulty, section_ix ) ) {
        boolean prereqMet = achievements.isUnlockable( trackList, difficulty, section_ix );
        int trackCount = trackList.getEntryCount( section_ix );
        if( section_ix > 0 ) {
          menu.addTextWithFlags( "\n", 1 );
        }
        if( markers[( section_ix % markers.length )] != null && trackCount > 0 ) {
          menu.addTextWithFlags( trackList.getName( section_ix ), 8197 );
          menu.addEntry(
              new Sprite( markers[( section_ix % markers.length )], 0, 0 ), 37 );
        } else if( trackCount > 0 ) {
          menu.addTextWithFlags( trackList.getName( section_ix ), 1 );
        }
        menu.addSeparator( menu.itemSize( 1 ) );
        for( int entryIndex = 0; entryIndex < trackCount; entryIndex++ ) {

          Track trackRecord = trackList.getEntry( section_ix, entryIndex );
          if( prereqMet || !trackRecord.hasEncore ) {
            String entryTitle = trackList.getEntryValue( section_ix, entryIndex );

            labelBuffer.setLength( 0 );
            // New tracks are indented with spaces to make room for the star sprite. Division
            // happens before the shift, so a 12-pixel star with 3-pixel spaces gives (12 / 3) << 1
            // = 8 spaces.
            if( trackRecord.isNew ) {
              int spaceWidth = songLayer.charWidth( ' ' );
              int starWidth = this.spriteCache.getSpriteImage( 0 ).getWidth();
              for( int starIndex = 0; starIndex < starWidth / spaceWidth << 1; starIndex++ ) {
                labelBuffer.append( " " );
              }
            }
            labelBuffer.append( entryTitle );

            menu.addTextWithFlags( labelBuffer.toString(), 5 );
            if( trackRecord.isNew ) {
              menu.addEntry( new Sprite( this.spriteCache.getSpriteImage( 0 ), -15, 0 ), 33 );
            }

            // Each row's link runs a chain: set setting 0, which createPlayer reads as the
            // instrument, to the mode; re-parent onto screen 160; then push song screen 163 with
            // this section, entry and table.
            for( int modeOffset = 0; modeOffset < 2; modeOffset++ ) {
              KeyedNode playIntent = new KeyedNode( 13, 0 ).put(
                  2, new Integer( modeOffset ) );

              playIntent.left = new KeyedNode( 100, 160 );
              playIntent.left.left = new KeyedNode( 3, 163,
                  section_ix, entryIndex ).put( 5, trackList );

              int flags = 0;
              // Only the mode-0 row of the last played track gets flag 4096.
              if( modeOffset == 0
                    && section_ix == this.selectedSong
                    && entryIndex == this.selectedPos ) {
                flags = 4096;
              }

              int bestScore = achievements.getScore( trackRecord,
                  difficulty, modeOffset );

              labelBuffer.setLength( 0 );
              labelBuffer.append( "    " );
              labelBuffer.append( GameOptions.getLabel( modeOffset ) );
              labelBuffer.append( "    " );
              labelBuffer.append( "" + bestScore );
              menu.addLinkWithFlags( labelBuffer.toString(), playIntent, 4 | flags );
              int starsEarned = achievements.getStars( trackRecord, difficulty,
                  modeOffset );
              if( starsEarned > 0 ) {
                Sprite stars = new Sprite( this.starOnImage,
                    this.starOffImage, starsEarned, starsEarned, 0, 0, -3 );
                menu.addEntry( stars, 2065 );
              }

            }
            MathUtil.collectGarbage();
          }
        }
      }
    }

    menu.setLeftSoftId( 4 );
    menu.setRightSoftId( 1 );
  }

  /**
   * Builds screen 160, the difficulty choice. Each link stores its index as setting 1, which
   * createPlayer reads as the difficulty, then pushes track menu 161 with the bundled track list.
   * Slow handsets get two choices instead of three, and getLabelForIndex then labels index 1 like
   * index 2.
   */
  private void buildMainMenu( MenuList menu, KeyedNode command ) {
    menu.dirty = true;
    menu.imageId = 2;
    menu.setSlotLayout( 0, 1, 2, 0, 0, 3 );
    menu.insertText( Strings.text( 12 ), GameOptions.getNoteSpacing() );

    menu.setFocusId( 1, 15 );
    menu.addItemId( 16 );
    menu.addItemId( 17 );
    menu.addItemId( 15 );
    menu.addFlags( 1 );
    ResourceTable trackList = null;
    trackList = loadLocalTrackList();
    int lastOption = GameOptions.slowHandset ? 1 : 2;
    for( int i = 0; i <= lastOption; i++ ) {
      KeyedNode playIntent = new KeyedNode( 13, 1 ).put(
          2, new Integer( i ) );
      playIntent.left = new KeyedNode( 3, 161 ).put( 5, trackList );
      menu.addLink( getLabelForIndex( i ), playIntent );
    }

    // The left soft key replaces the whole stack with a fresh root screen 3.
    menu.altCommand = new KeyedNode( 2, 3 );
    menu.setLeftSoftId( 4 );
    menu.setRightSoftId( 1 );
  }

  /**
   * Maps 0, 1 and 2 to text ids 13, 14 and 15, and anything else to 16; on slow handsets 1 also
   * maps to 15.
   */
  private static String getLabelForIndex( int index ) {
    int labelId;
    if( index == 0 ) {
      labelId = 13;
    } else if( index == 1 ) {
      labelId = GameOptions.slowHandset ? 15 : 14;
    } else if( index == 2 ) {
      labelId = 15;
    } else {
      labelId = 16;
    }
    return Strings.text( labelId );
  }

  /**
   * Builds screen 67 with eight entries, each pushing detail screen 68 for its index. An entry's
   * pick icon is its own frame when that achievement flag is set and frame 12 otherwise, paired
   * with frame 13 when that sprite exists.
   */
  private void buildSettingsMenu( MenuList menu ) {
    menu.imageId = 2;
    menu.insertText( Strings.text( 57 ), GameOptions.getNoteSpacing() );
    menu.addTextWithFlags( " ", 1 );
    if( GameOptions.screenMode != 3
          && GameOptions.screenMode != 2 ) {
      menu.setIndicatorLayout( 6, 7,
          this.screenBuffer.height / 2, 0,
          this.screenBuffer.width * 7 / 9 );
    }
    for( int ix = 0; ix < 8; ix++ ) {
      menu.addLink( Strings.text( ix + 58 ), new KeyedNode( 3, 68, ix ) );
      int color = ix;
      if( !achievements.isFlagSet( ix ) ) {
        color = 12;
      }
      if( this.pickSprites[13] != null ) {
        if( GameOptions.screenMode == 5 ) {
          menu.addEntry( new Sprite( this.pickSprites[color],
              this.pickSprites[13], -this.pickSprites[13].getWidth() / 6,
              this.pickSprites[13].getHeight() / 2 ), 545 );
        } else {
          menu.addEntry( new Sprite( this.pickSprites[color],
              this.pickSprites[13], -this.pickSprites[13].getWidth() / 13, 0 ),
              545 );
        }
      }
      menu.addSeparator( 15 );
    }

    menu.setLeftSoftId( 4 );
    menu.setRightSoftId( 1 );
  }

  /**
   * Configures splash screen 1 for splash number arg2 and returns whether it should be shown. A
   * missing image, or image 5 outside test mode, skips straight to the next splash; otherwise the
   * splash stays 3000 ms and then replaces itself with the next number. Past the third splash,
   * showError blanks the display and screen 6 replaces the splash.
   */
  private boolean showSplash( MenuList menu, KeyedNode command ) {
    int splashNo = command.arg2;
    setWaitVisible( true );
    if( splashNo >= 0 && splashNo < this.splashImages.length
          && splashNo < this.backgroundColors.length ) {
      menu.state = 2;
      menu.bgColor = this.backgroundColors[splashNo];
      menu.imageId = this.splashImages[splashNo];
      // Waits while the canvas is hidden, before the 3000 ms timeout is set.
      while( hidden ) {
        try {
          Thread.sleep( 100L );
        } catch( Exception err ) {
        }
      }
      if( this.spriteCache.getMiscImage( menu.imageId ) == null
            || ( ( 5 == menu.imageId ) && !( GameOptions.isTestMode() ) ) ) {
        enqueueCommand( new KeyedNode( 5, 1, splashNo + 1 ) );
        return false;
      } else {
        menu.defaultCommand = new KeyedNode( 5, 1, splashNo + 1 );
        menu.setTimeout( 3000L );
        menu.setSlotLayout( 1, 1, 2, 0, 0, 0 );
        // Optional preloading of sprites for later screens, switched on by an application
        // property.
        boolean mam_spl = MathUtil
            .getBoolean( "MAM-Preload-GFX-During-Splash", false );
        if( mam_spl ) {
          switch( splashNo ) {
          case 0:
            MathUtil.log( ">>>TRying to preload on splash 0" );
            this.spriteCache.getSpriteImage( 15 );
            this.spriteCache.getMiscImage( 1 );
            break;
          case 1:
            this.spriteCache.getSprite( 2 );
            this.spriteCache.getSprite( 3 );
            this.spriteCache.getSprite( 15 );
            this.spriteCache.getSprite( 16 );
            this.spriteCache.getSprite( 17 );
            this.spriteCache.getMiscImage( 0 );
            this.spriteCache.getSpriteImage( 14 );
            MathUtil.log( ">>>TRying to preload on splash 1" );
            break;
          default:
            MathUtil.log( ">>>TRying to preload on splash ??" );
          }
        }
        return true;
      }
    } else {
      showError = true;
      if( GameOptions.purgeSplashScreens ) {
        this.spriteCache.purgeAll( this.screenLock );
        AssetCache.resetPurging();
      }
      enqueueCommand( new KeyedNode( 5, 6 ) );
      return false;
    }
  }

  /**
   * Builds language choice screen 6. On first use it loads the star images, using the lit star
   * when the unlit one is missing, and fourteen pick sprites, one per frame. With a single
   * language it selects it, queues screen 5 and returns false; otherwise each language link sets
   * its language with opcode 80 and then replaces the screen with screen 5.
   */
  private boolean buildTitleScreen( MenuList menu ) {
    if( GameOptions.purgeSplashScreens ) {
      this.spriteCache.purgeAll( this.screenLock );
      AssetCache.resetPurging();
    }
    if( this.starOnImage == null ) {
      this.starOnImage = FrameSet.load( "staron", 1, 1 );
      this.starOffImage = FrameSet.load( "staroff", 1, 1 );
      if( this.starOffImage == null ) {
        this.starOffImage = this.starOnImage;
      }
    }
    if( this.picksImage == null ) {
      this.picksImage = FrameSet.load( "picks", 14, 1 );
      this.pickSprites = new AnimatedSprite[14];
      for( int i = 0; i < 14; i++ ) {
        if( this.picksImage != null ) {
          int node_h = this.picksImage.getHeight() / 2;
          this.pickSprites[i] = new AnimatedSprite( this.picksImage,
              this.screenBuffer.width / 2, node_h, -1 );
          AnimatedSprite animationTree = this.pickSprites[i];
          animationTree.frame = i;
        }
      }
    }

    loadSoftKeys();
    menu.setFocusWidget( softkeysSprite );
    KeyedNode langNode = new KeyedNode( 5, 5 );
    if( Strings.languages.length == 1 ) {
      setLanguage( 0 );
      enqueueCommand( langNode );
      return false;
    }
    menu.imageId = -1;

    menu.addItemId( 16 );
    menu.addItemId( 17 );
    menu.addFlags( 1 );
    menu.setFocusId( 1, 15 );
    menu.setTopOffset( 0, this.screenBuffer.height / 4 );
    for( int i = 0; i < Strings.languages.length; i++ ) {
      KeyedNode link = new KeyedNode( 80, i );
      link.left = langNode;
      menu.addLink( Strings.labels[0][i], link );
    }

    menu.setSlotLayout( 1, 1, 2, 1, 1, 2 );
    setWaitVisible( false );
    menu.setRightSoftId( 1 );
    return true;
  }

  /**
   * Replaces every occurrence of the current language's left-soft-key wording with its
   * right-soft-key wording, using the English phrases for any other language index.
   */
  private String localize( String source ) {
    String leftWord = "the left soft key";
    String rightWord = "the right soft key";
    int si = Strings.currentLanguage();
    switch( si ) {
    case 1: // French
      leftWord = "gauche";
      rightWord = "douce";
      break;
    case 2: // German
      leftWord = "linken";
      rightWord = "richtige";
      break;
    case 3: // Italian
      leftWord = "sinistra";
      rightWord = "giusta";
      break;
    case 4: // Spanish
      leftWord = "izquierda";
      rightWord = "derecha";
      break;
    default: // English
        break;
    }
    String output = replaceAll( source, leftWord, rightWord );
    return output;
  }

  /**
   * Platform commands become soft key presses: back, OK and item act as key code -7, and exit as
   * -6.
   */
  public final void commandAction( Command command, Displayable displayable ) {
    switch( command.getCommandType() ) {
    case Command.BACK:
      keyPressed( -7 );
      return;

    case Command.OK:
    case Command.ITEM:
      keyPressed( -7 );
      break;

    case Command.EXIT:
      keyPressed( -6 );
      return;
    }

  }

  /**
   * Executes one command on the worker thread, synchronized so only one runs at a time. Unknown
   * opcodes throw an Error, which processQueue reports through the midlet's alert.
   */
  private synchronized void handleCommand( KeyedNode command ) {
    if( command == null ) {
      return;
    }
    GameScene scene = MenuList.activeScreen;
    switch( command.opcode ) {

    case 0:
      return;

    // Opcode 1 always throws: the Error stored under key 15, else a new Error with the text under
    // key 3.
    case 1: {
      Error error = (Error) command.getValue( 15 );
      String text = (String) command.getValue( 3 );
      if( error != null ) {
        throw error;
      }
      if( text != null ) {
        throw new Error( text );
      }
      throw new Error();
    }


    // Screen commands: 3 pushes on top of the current screen, 5 replaces it (taking its parent,
    // and stopping an active song when leaving screen 163 or 148), and 2 starts a new stack with
    // no parent. A null screen means createScreen handled the request itself, for example by
    // queuing the next splash.
    case 2:
    case 3:
    case 5: {
      MenuList menu = createScreen( command );
      if( menu == null ) {
        return;
      }
      if( 3 == command.opcode ) {
        if( this.currentScreen != null ) {
          menu.parent = this.currentScreen;
        }
      } else if( 5 == command.opcode ) {
        if( this.currentScreen != null ) {
          if( MenuList.activeScreen != null
                && ( this.currentScreen.screenId == 163
                       || this.currentScreen.screenId == 148 ) ) {
            MenuList.activeScreen.stopMusic();
            MenuList.activeScreen.shutdown( true );
          }
          menu.parent = this.currentScreen.parent;
        }
      } else if( 2 == command.opcode ) {
        this.currentScreen = menu;
      }
      // Layout runs before the screen becomes current, and root screen 3 then gets back its saved
      // focus.
      menu.layoutItems( this.screenBuffer, this.menuMargin,
          this.spriteCache );
      if( menu.screenId == 3 ) {
        menu.moveFocus( this.selectedIndex );
      }
      this.currentScreen = menu;
      // A pending rebuild is applied after the new screen is in place, so ensureRootScreen sees it
      // at the top.
      if( this.needsRebuild ) {
        ensureRootScreen();
        this.needsRebuild = false;
      }
      break;
    }

    // Pops until a screen whose menuIndex shares a bit with arg. Root screen 3 has menuIndex -1
    // and stops every such walk, while screens 80 and 121 carry single high bits; for example, arg
    // 268435456 returns to screen 80.
    case 4: {
      int id = command.arg;
      if( this.currentScreen == null && MenuList.activeScreen != null ) {
        MenuList.activeScreen.stopMusic();
        MenuList.activeScreen.shutdown( true );
      }
      while( this.currentScreen != null
               && 0 == ( id & this.currentScreen.menuIndex ) ) {
        this.currentScreen = this.currentScreen.parent;
      }
      break;
    }


    // Back: stops any active scene, then pops one screen for arg 0, or pops until screen arg is on
    // top. If that empties the stack, root screen 3 is pushed.
    case 6: {
      int id = command.arg;
      if( this.currentScreen != null && MenuList.activeScreen != null ) {
        MenuList.activeScreen.stopMusic();
        MenuList.activeScreen.shutdown( true );
      }
      if( id == 0 && this.currentScreen != null ) {
        this.currentScreen = this.currentScreen.parent;
        return;
      }
      while( this.currentScreen != null
               && id != this.currentScreen.screenId ) {
        this.currentScreen = this.currentScreen.parent;
      }
      if( this.currentScreen == null ) {
        enqueueCommand( new KeyedNode( 3, 3 ) );
        return;
      }
      break;
    }


    // Focus: 7 moves up, 8 moves down and 9 moves to index arg. moveFocus returns the resulting
    // index, which root screen 3 saves.
    case 7:
    case 8:
    case 9: {
      if( this.currentScreen == null ) {
        return;
      }
      int fi = this.currentScreen.getFocusIndex();
      int targetIndex;
      if( 7 == command.opcode ) {
        targetIndex = fi - 1;
      } else if( 8 == command.opcode ) {
        targetIndex = fi + 1;
      } else {
        targetIndex = command.arg;
      }
      fi = this.currentScreen.moveFocus( targetIndex );
      if( 3 == this.currentScreen.screenId ) {
        this.selectedIndex = fi;
        return;
      }
      break;
    }


    // Activation queues whatever command the focused item carries.
    case 10:
      if( this.currentScreen == null ) {
        return;
      }
      enqueueCommand( this.currentScreen.getFocusedCommand() );
      return;


    // Sets setting arg to the value under key 2, or clears it when there is no value.
    case 13: {
      int id = command.arg;
      Object value = command.getValue( 2 );
      if( value == null ) {
        GameSettings.clearValue( id );
        return;
      }
      GameSettings.setValue( id, value );
      return;
    }


    case 15:
      System.out.println( "bbb" );
      this.midlet.destroyApp( true );
      return;

    case 16:
      return;

    // Ends a song. With a quit pending it pushes quit menu 242. Otherwise it records score, tier,
    // longest streak and track into the achievements, saves, clears the per-song fields, and
    // pushes results screen 164 plus one screen 165 per newly set achievement bit.
    case 17:
      transitioning = true;
      if( scene != null ) {
        scene.stopMusic();
        scene.shutdown( true );
      }
      if( exitPending ) {
        enqueueCommand( new KeyedNode( 3, 242 ) );
        exitPending = false;
      } else {
        ScoreTracker scoreTracker = scene.getMeter();
        achievements.update( scene.resourceTable, scene.track, scoreTracker.score,
            scoreTracker.getTier(), scoreTracker.getMaxHitStreak(),
            scene.level, scene.difficulty, scene.instrument );
        saveProgress();
        this.trackBuffer = null;
        this.trackOffset = 0;
        this.trackLength = 0;
        this.trackData = null;
        this.trackIndex = 0;
        this.trackFlags = 0;
        this.trackName = null;
        this.trackList = null;
        this.pendingIndex = -1;
        this.pendingState = 1;
        MathUtil.collectGarbage();
        enqueueCommand( new KeyedNode( 3, 164 ) );
        // Bits 0 to 7 of flagMask each queue an unlock screen; for example, flagMask 5 queues
        // screens for achievements 0 and 2. They are pushed after 164, so they sit above it, and
        // each one's back command pops toward the results.
        if( achievements.flagMask != 0 ) {
          for( int i = 0; i < 8; i++ ) {
            if( ( ( achievements.flagMask >> i ) & 1 ) == 1 ) {
              enqueueCommand( new KeyedNode( 3, 165, i ) );
            }
          }
          achievements.flagMask = 0;
        }
      }
      transitioning = false;
      return;

    // Exit with a URL: the address under key 31 is left in GameOptions.exitUrl before the midlet
    // is destroyed.
    case 67:
      GameOptions.exitUrl = (String) command.getValue( 31 );
      this.midlet.destroyApp( true );
      return;

    // Quit request: remembers the track for a restart when setting 14 is on, then ends the song
    // through opcode 17 with exitPending set.
    case 68:
      exitPending = true;
      if( scene != null && GameSettings.isEnabled( 14 ) ) {
        this.savedTrackList = scene.resourceTable;
        this.savedIndex = scene.level;
        this.savedPos = scene.stage;
      }
      enqueueCommand( new KeyedNode( 17 ) );
      return;

    // Restart: re-parents the current screen onto root 3, pushes song screen 163 for the saved
    // section and entry, and forgets the saved values.
    case 69: {
      KeyedNode restartCommand = new KeyedNode( 100, 3 );
      restartCommand.left = new KeyedNode( 3, 163, this.savedIndex, this.savedPos ).put(
          5, this.savedTrackList );
      this.savedTrackList = null;
      this.savedIndex = -1;
      this.savedPos = -1;
      enqueueCommand( restartCommand );
      return;
    }

    case 71:
      this.needsRebuild = true;
      return;

    case 72:
      this.needsRebuild = true;
      enqueueCommand( new KeyedNode( 45 ) );
      return;

    case 80:
      setLanguage( command.arg );
      loadSoftKeys();
      return;

    // Re-parenting: arg 0 skips one parent; otherwise the walk climbs from the parent until it
    // reaches screen arg or the bottom of the stack. This changes only where the current screen
    // returns to. For example, results screen 164 on top of 163, 161 and 160 gets 160 as its
    // parent, so the following replace by 161 inherits 160 and back leads to screen 160.
    case 100: {
      int eventType = command.arg;
      if( this.currentScreen != null
            && null != this.currentScreen.parent ) {
        if( eventType == 0 ) {
          this.currentScreen.parent = this.currentScreen.parent.parent;
          return;
        }
        MenuList itr = this.currentScreen.parent;
        while( itr.parent != null && eventType != itr.screenId ) {
          itr = itr.parent;
        }
        this.currentScreen.parent = itr;
        return;
      }
      break;
    }

    default:
      throw new Error(
          "bogus opcode: " + command.opcode );
    }
  }

  /**
   * Breaks long words: a space or newline restarts the count, and a newline is inserted before a
   * character once the count passes 10. A 13-letter word becomes 11 letters, a newline and 2
   * letters; later pieces of the same word hold 10 letters, because the inserted newline is
   * counted.
   */
  private static String wrapText( String input, int maxLineLength ) {
    StringBuffer block = new StringBuffer( input );
    int column = 0;
    for( int i = 0; i < block.length(); i++ ) {
      if( block.charAt( i ) == ' ' || block.charAt( i ) == '\n' ) {
        column = 0;
      } else if( column > 10 ) {
        block.insert( i, '\n' );
        column = 0;
      }
      column++;
    }
    return block.toString();
  }

  /**
   * Builds a MenuList for screen id arg with shared defaults (slot layout, font leadings,
   * indicator position, scroll bounds above the soft keys), then applies the per-screen setup. It
   * returns null when the screen queued something else instead of showing. A screen left with
   * imageId -1 that is in state 0 with zero minimum height gets image 1.
   */
  private MenuList createScreen( KeyedNode command ) {
    int newScreenID = command.arg;
    MenuList menu = new MenuList( newScreenID );
    System.gc();
    resetLoadingTrack( false );
    menu.setFocusWidget( softkeysSprite );
    menu.imageId = 0;
    menu.bgColor = 0x80FFFF;
    menu.setSlotLayout( 0, 1, 2, 0, 0, 3 );
    switch( menu.screenId ) {
    case 147:
      menu.setFontLeadings( GameOptions.getScoreOffset( 0 ),
          GameOptions.getScoreOffset( 1 ),
          GameOptions.getScoreOffset( 2 ) );
      break;
    case 149:
      menu.setFontLeadings( GameOptions.getPauseOffset( 0 ),
          GameOptions.getPauseOffset( 1 ),
          GameOptions.getPauseOffset( 2 ) );
      break;
    default:
      menu.setFontLeadings( GameOptions.getMenuOffset( 0 ),
          GameOptions.getMenuOffset( 1 ),
          GameOptions.getMenuOffset( 2 ) );
      break;
    }
    menu.setIndicatorLayout( 6, 7,
        this.screenBuffer.height / 2 + GameOptions.getLayoutSecond(),
        this.screenBuffer.height - GameOptions.getLayoutThird(), this.screenBuffer.width
            / 2 + GameOptions.getLayoutFirst() );
    // Scroll bounds are set only once the soft key image is loaded; screen 86 extends them 27
    // pixels to the left.
    if( softkeysImage != null ) {
      int newid = newScreenID;
      int idoffset = 0;
      System.out.println( "new id = " + newid );
      switch( newid ) {
      case 86:
        idoffset = 27;
        break;
      default:
        idoffset = 0;
        break;
      }
      menu.setScrollBounds( GameOptions.getHeaderOffset() - idoffset,
          GameOptions.getCenterY(),
          GameOptions.getLaneWidth()
              - GameOptions.getHeaderOffset() + idoffset,
          this.screenBuffer.height
              - GameOptions.getCenterY() - 4
              - softkeysImage.getHeight()
              + menu.itemSize( 1 ) );
    }
    switch( newScreenID ) {
    case 1:
      if( !showSplash( menu, command ) ) {
        return null;
      }
      break;

    // Exit screen: after 3000 ms, opcode 15 destroys the midlet. With the hotline menu enabled,
    // the right label leads to opcode 67 with the hotline URL; otherwise it carries a no-op
    // command.
    case 2: {
      menu.setSlotLayout( 1, 2, 2, 0, 0, 0 );
      menu.state = 2;
      menu.setTopOffset( 0, this.screenBuffer.height / 20 );
      menu.addText( Strings.text( 144 ) );
      menu.imageId = 3;
      menu.bgColor = this.backgroundColors[0];
      menu.defaultCommand = new KeyedNode( 15 );
      KeyedNode replyNode = new KeyedNode( 67 );
      if( menuEnabled ) {
        replyNode.put( 31, GameOptions.hotlineUrl );
      }
      if( menuEnabled ) {
        menu.setLabel( hotlineLabel, menu.defaultCommand );
        menu.setRightLabel( Strings.text( 2 ), replyNode );
      } else {
        menu.setRightLabel( Strings.text( 2 ), new KeyedNode( 0 ) );
        menu.setLabel( "", menu.defaultCommand );
      }
      menu.setTimeout( 3000L );
      menu.setDefaultGap( this.screenBuffer.getLineHeight() );
      if( GameOptions.screenMode == 5 ) {
        menu.setPopupAnchored( Strings.text( 143 ),
            this.screenBuffer.width / 2,
            this.screenBuffer.height - menu.lineSpacing
                - menu.lineSpacing / 2,
            33 );
      } else {
        menu.setPopupAnchored( Strings.text( 143 ),
            this.screenBuffer.width / 2,
            this.screenBuffer.height - ( 3 * menu.lineSpacing ),
            33 );
      }
      menu.appendText( "" );
      break;
    }


    // Root menu. The first visit turns on allowBack, so plain back presses work on later screens,
    // and menuIndex -1 makes this screen the stop for every opcode 4 pop.
    case 3: {
      if( !allowBack ) {
        allowBack = true;
      }

      menu.menuIndex = -1;
      menu.dirty = true;
      menu.imageId = 1;
      menu.setSlotLayout( 1, 1, 2, 2, 1, 2 );
      menu.addItemId( 0 );
      menu.clearItems();
      menu.addItemId( 16 );
      menu.addItemId( 17 );
      menu.addFlags( 1 );
      menu.setFocusId( 1, 15 );
      int tab_h = this.spriteCache.getSpriteImage( 14 ).getHeight();
      int softk_y = this.screenBuffer.height - tab_h;
      AnimatedSprite bitmap = this.spriteCache.getSprite( 15 );
      if( bitmap != null ) {
        softk_y -= bitmap.sequence.getFrameHeight( 0, 0 ) / 2 + 4;
      } else {
        softk_y -= GameOptions.getStatusBarHeight();
      }
      menu.setScrollBounds( 0, tab_h, 0, softk_y );

      bitmap = this.spriteCache.getSprite( 17 );
      if( bitmap != null ) {
        menu.setIndicatorLayout( 6, 7, 0, 0,
            bitmap.posX - bitmap.sequence.getWidth() / 2 );
      } else if( GameOptions.screenMode == 3 ) {
        menu.setIndicatorLayout( 6, 7, 0, 0,
            this.screenBuffer.width * 7 / 8 );
      } else {
        menu.setIndicatorLayout( 6, 7, 0, 0,
            this.screenBuffer.width * 3 / 4 );
      }
      // Play skips character select 87 when setting 5 is already set; either way the chain then
      // turns setting 11 off and setting 14 on.
      KeyedNode playCommand;
      if( null != GameSettings.getValue( 5 ) ) {
        playCommand = new KeyedNode( 3, 160 );
      } else {
        playCommand = new KeyedNode( 3, 87 );
      }
      playCommand.left = new KeyedNode( 13, 11 );
      playCommand.left.put( 2, GameSettings.OFF_VALUE );
      playCommand.left.left = new KeyedNode( 13, 14 );
      playCommand.left.left.put( 2, GameSettings.ON_VALUE );
      menu.addLink( Strings.text( 3 ), playCommand );
      if( GameOptions.moreSongsUrl != null && GameOptions.moreSongsUrl.length() > 0 ) {
        KeyedNode moreSongsLink = new KeyedNode( 3, 97 );
        menu.addLink( Strings.text( 28 ), moreSongsLink );
      }
      KeyedNode link = new KeyedNode( 3, 67 );
      menu.addLink( Strings.text( 57 ), link );
      link = new KeyedNode( 3, 80 );
      menu.addLink( Strings.text( 6 ), link );
      link = new KeyedNode( 3, 121 );
      menu.addLink( Strings.text( 84 ), link );
      String helpTitle = Strings.text( 18 );
      link = new KeyedNode( 3, 86 );
      System.gc();
      String helpInfo = Strings.text( 122 );
      link.put( 4, Strings.text( 18 ) );
      // The about text is built from the MIDlet-Name, MIDlet-Version and MIDlet-Vendor application
      // properties, followed by text 122.
      link.put( 18,
          "" + MathUtil.getProperty( "MIDlet-Name" )
              + "\n" + Strings.text( 37 )
              + ": " + MathUtil.getProperty( "MIDlet-Version" ) + "\n"
              + Strings.text( 38 ) + ": "
              + MathUtil.getProperty( "MIDlet-Vendor" ) + "\n\n" + helpInfo );
      link.put( 28, GameSettings.ON_VALUE );
      menu.addLink( helpTitle, link );
      if( menuEnabled ) {
        link = new KeyedNode( 3, 96 );
        menu.addLink( hotlineLabel, link );
      }
      link = new KeyedNode( 3, 4 );
      menu.addLink( Strings.text( 2 ), link );
      // Opcode 0 commands make both soft keys inert on the root.
      menu.altCommand = new KeyedNode( 0 );
      menu.rightCommand = new KeyedNode( 0 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Quit confirmation: yes replaces it with exit screen 2, and no goes back.
    case 4: {
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 2 ), GameOptions.getNoteSpacing() );
      menu.altCommand = new KeyedNode( 6 );

      KeyedNode newCommand = new KeyedNode( 5, 2 );
      menu.addTextWithFlags( Strings.text( 124 ), 1 );
      menu.addSeparator( menu.itemSize( 1 ) );
      menu.addLink( Strings.text( 10 ), newCommand );
      menu.addLink( Strings.text( 11 ), menu.altCommand );
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }

    // Sound question: yes and no both replace it with screen 7, whose arg2 of 2 or 1 turns
    // GameOptions.enabled on or off.
    case 5: {
      menu.imageId = -1;
      menu.addItemId( 0 );
      menu.addItemId( 16 );
      menu.addItemId( 17 );
      menu.addItemId( 2 );
      menu.addItemId( 3 );
      menu.addFlags( 1 );
      menu.setFocusId( 1, 15 );
      menu.setTopOffset( 0, this.spriteCache.getSpriteImage( 14 ).getHeight() + 4 );
      menu.setRightSoftId( 1 );
      menu.addText( Strings.text( 7 ) );
      KeyedNode yesCommand = new KeyedNode( 5, 7, 2 );
      menu.addLink( Strings.text( 10 ), yesCommand );
      menu.addLink( Strings.text( 11 ), new KeyedNode( 5, 7, 1 ) );
      menu.setSlotLayout( 1, 1, 2, 1, 1, 2 );
      setWaitVisible( false );
      break;
    }

    case 6:
      if( !buildTitleScreen( menu ) ) {
        return null;
      }
      break;

    // Starts wing sprites 2 and 3 moving apart, then continues to root screen 3.
    case 7: {
      if( command.arg2 == 2 ) {
        GameOptions.enabled = true;
      } else {
        GameOptions.enabled = false;
      }
      menu.imageId = 1;
      menu.addItemId( 0 );
      AnimatedSprite leftWing = this.spriteCache.getSprite( 2 );
      if( leftWing != null ) {
        leftWing.setVelocity( -4, 0 );
      }
      AnimatedSprite rightWing = this.spriteCache.getSprite( 3 );
      if( rightWing != null ) {
        rightWing.setVelocity( 4, 0 );
      }
      menu.addItemId( 16 );
      menu.addItemId( 17 );
      menu.addItemId( 2 );
      menu.addItemId( 3 );
      menu.addFlags( 1 );
      menu.setTopOffset( 0, this.spriteCache.getSpriteImage( 14 ).getHeight() + 4 );
      KeyedNode nextCommand = new KeyedNode( 2, 3 );
      // continue once the wing animation reports completion
      if( leftWing != null ) {
        // Sprite id 2 is stored under key 8, and arg 1 is the flag the run loop waits for before
        // queuing (2, 3).
        menu.backCommand = new KeyedNode( 16, 1 ).put( 8, new Integer( 2 ) ).put( 21, nextCommand );
        break;
      }
      // Without a left wing sprite nothing animates, so root screen 3 opens at once.
      enqueueCommand( nextCommand );
      break;
    }

    case 67:
      buildSettingsMenu( menu );
      break;

    // Pick detail for index arg2: locked frame 12 is shown until that achievement is set. Only
    // unlocked picks get the extra text 153, with spacing that depends on screen mode and, for
    // languages 3 and 4, on the icon.
    case 68: {
      menu.insertText( Strings.text( 57 ), GameOptions.getNoteSpacing() );
      menu.addTextWithFlags( Strings.text( 58 + command.arg2 ), 3 );
      int iconIndex = command.arg2;
      if( !achievements.isFlagSet( iconIndex ) ) {
        iconIndex = 12;
      }
      if( this.pickSprites[iconIndex] != null ) {
        int skip = 4;
        if( GameOptions.screenMode != 2 ) {
          if( GameOptions.screenMode == 1 ) {
            // Spacing around the icon is 4 pixels on mode 2, plus a sixth of the icon height on
            // mode 1, or plus half otherwise; a 48-pixel icon gives 12 on mode 1 and 28 elsewhere.
            skip = 4 + this.pickSprites[iconIndex].getHeight() / 6;
          } else {
            skip = 4 + this.pickSprites[iconIndex].getHeight() / 2;
          }
        }
        menu.addSeparator( skip );
        menu.addEntry( new Sprite( this.pickSprites[iconIndex], 10, 0 ), 67 );
        menu.addSeparator( skip );
      }
      menu.addSeparator( 4 );
      menu.addTextWithFlags( Strings.text( 70 + command.arg2 ), 3 );
      if( achievements.isFlagSet( command.arg2 ) ) {
        if( GameOptions.screenMode != 3 && GameOptions.screenMode != 1
              && GameOptions.screenMode != 5 ) {
          menu.addSeparator( this.screenBuffer.getLineHeight() * 3 / 2 );
        } else if( Strings.currentLanguage() == 3 && iconIndex == 2 ) {
          menu.addSeparator( this.screenBuffer.getLineHeight() / 2 );
        } else if( Strings.currentLanguage() == 4
                     && ( iconIndex == 1 || iconIndex == 2 || iconIndex == 3 ) ) {
          menu.addSeparator( this.screenBuffer.getLineHeight() / 4 );
        } else {
          menu.addSeparator( this.screenBuffer.getLineHeight() );
        }
        menu.addTextWithFlags( Strings.text( 153 ), 3 );
      }
      menu.setLeftSoftId( 4 );
      break;
    }

    // Options menu; menuIndex bit 28 lets opcode 4 return here.
    case 80: {
      menu.dirty = true;
      menu.menuIndex = 268435456;
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 6 ), GameOptions.getNoteSpacing() );
      KeyedNode linkOne = new KeyedNode( 3, 82 );
      menu.addLink( Strings.text( 83 ), linkOne );
      linkOne = new KeyedNode( 3, 88 );
      menu.addLink( Strings.text( 82 ), linkOne );
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Sound toggle: its links replace it with itself, arg2 2 turning sound on and 1 turning it
    // off, so the rebuilt screen marks the current choice with 4096 and shows the state line.
    case 82: {
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 83 ), GameOptions.getNoteSpacing() );
      if( command.arg2 == 1 ) {
        GameOptions.enabled = false;
      } else if( command.arg2 == 2 ) {
        GameOptions.enabled = true;
      }
      KeyedNode yesCommand = new KeyedNode( 5, 82, 2 );
      menu.addLinkWithFlags( Strings.text( 52 ), yesCommand,
          GameOptions.enabled ? 4096 : 0 );
      KeyedNode noCommand = new KeyedNode( 5, 82, 1 );
      menu.addLinkWithFlags( Strings.text( 53 ), noCommand,
          GameOptions.enabled ? 0 : 4096 );
      menu.addTextWithFlags( "" + "\n" + Strings.text( 107 ) + " "
                                + ( GameOptions.enabled ? Strings.text( 52 )
                                    : Strings.text( 53 ) ), 1 );
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Generic text screen with the title under key 4 and the message under key 18. When key 28
    // holds the ON_VALUE object itself, the screen gets a left soft key; otherwise it gets the
    // right soft key and a default command that goes back.
    case 86: {
      menu.setSlotLayout( 0, 2, 2, 0, 0, 0 );
      String title = (String) command.getValue( 4 );
      String message = (String) command.getValue( 18 );
      boolean showExit = command.getValue( 28 ) == GameSettings.ON_VALUE;
      menu.insertText( ( title != null ? title : "_" ),
          GameOptions.getNoteSpacing() );
      if( message != null ) {
        menu.addPlainText( " " );
        menu.addPlainText( message );
        menu.addPlainText( " " );
      }
      if( showExit ) {
        menu.setLeftSoftId( 4 );
      } else {
        menu.altCommand = new KeyedNode( 0 );
        menu.defaultCommand = new KeyedNode( 6 );
        menu.setRightSoftId( 1 );
      }
      break;
    }


    // Character select, 87 from play and 88 from options. Screen 87 goes straight to guitar select
    // 89 once setting 5 is set, and confirming sets setting 5, so the choice is asked only once.
    case 87:
    case 88: {
      if( 87 == menu.screenId ) {
        KeyedNode nextCommand = new KeyedNode( 3, 89 );
        if( null != GameSettings.getValue( 5 ) ) {
          enqueueCommand( nextCommand );
          return null;
        }
        menu.defaultCommand = nextCommand;
      } else {
        menu.defaultCommand = new KeyedNode( 3, 90 );
      }
      menu.defaultCommand.left = new KeyedNode( 13, 5 ).put( 2, GameSettings.ON_VALUE );
      int[] strIds = new int[] { 21, 22 };
      menu.imageId = 2;
      // Setting 4 holds character 0 or 1. The middle and fire commands step it down or up and
      // replace the screen with itself, and arrow items 9 and 10 appear only where a step is
      // possible.
      int character = ( (Integer) GameSettings.getValue( 4 ) ).intValue();

      menu.setSlotLayout( 0, 1, 2, 0, 3, 3 );

      KeyedNode back = new KeyedNode( 6 );
      if( menu.screenId == 88 ) {
        back.left = new KeyedNode( 13, 5 ).put( 2, GameSettings.ON_VALUE );
      }
      menu.insertText( Strings.text( 92 ), GameOptions.getNoteSpacing() );
      int sidebarOffset = GameOptions.getCenterY() + menu.itemSize( 0 );
      int margin = 20;
      if( GameOptions.screenMode == 5 || GameOptions.screenMode == 4 ) {
        margin = 80;
      }
      int xOffset;
      AnimatedSprite spr = this.spriteCache.getSprite( 16 );
      if( spr != null ) {
        xOffset = spr.posX + spr.sequence.getWidth() / 2;
      } else {
        xOffset = margin;
      }
      spr = this.spriteCache.getSprite( 17 );
      // The name popup sits right of sprite 16 for character 0 and is right-aligned left of sprite
      // 17 for character 1. Without the sprites it uses a 20-pixel margin, or 80 on modes 4 and 5.
      if( character > 0 ) {
        if( spr != null ) {
          xOffset = spr.posX - spr.sequence.getWidth() / 2
              - menuLayer.maxLineWidth( Strings.text( strIds[character] ).getBytes() );
        } else {
          xOffset = this.screenBuffer.width - margin
              - menuLayer.maxLineWidth( Strings.text( strIds[character] ).getBytes() );
        }
      }
      menu.setPopup( Strings.text( strIds[character] ), xOffset,
          sidebarOffset );
      int itemID = ( character == 0 ) ? 4 : 5;
      if( !GameSettings.isEnabled( 7 ) ) {
        menu.addItemId( itemID );
      }
      menu.addItemId( 16 );
      menu.addItemId( 17 );
      menu.addItemId( 15 );
      menu.addFlags( 1 );
      menu.addItemId( 8 );
      if( character > 0 ) {
        menu.middleCommand = new KeyedNode( 13, 4 );
        menu.middleCommand.put( 2, new Integer( character - 1 ) );
        menu.middleCommand.left = new KeyedNode( 5, menu.screenId );
      }
      if( character < 1 ) {
        menu.fireCommand = new KeyedNode( 13, 4 );
        menu.fireCommand.put( 2, new Integer( character + 1 ) );
        menu.fireCommand.left = new KeyedNode( 5, menu.screenId );
      }
      if( character > 0 ) {
        menu.addItemId( 9 );
      }
      if( character < 1 ) {
        menu.addItemId( 10 );
      }
      menu.altCommand = back;
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Guitar select, 89 from play and 90 from options, works like character select over setting 2
    // with values 0 to 3, shown by sprites 11 to 14. Screen 89 goes on to main menu 160 and skips
    // itself once setting 3 is set; screen 90 returns to options screen 80; both exits set setting
    // 3.
    case 89:
    case 90: {
      if( 89 == menu.screenId ) {
        KeyedNode nextCommand = new KeyedNode( 3, 160 );
        if( GameSettings.getValue( 3 ) != null ) {
          enqueueCommand( nextCommand );
          return null;
        }
        menu.defaultCommand = nextCommand;
        menu.altCommand = new KeyedNode( 2, 3 );
      } else {
        menu.defaultCommand = new KeyedNode( 6, 80 );
        menu.altCommand = new KeyedNode( 6 );
        menu.altCommand.left = new KeyedNode( 13, 3 ).put( 2, GameSettings.ON_VALUE );
      }
      menu.defaultCommand.left = new KeyedNode( 13, 3 ).put( 2, GameSettings.ON_VALUE );
      menu.imageId = 2;
      menu.addItemId( 16 );
      menu.addItemId( 17 );
      menu.addFlags( 1 );
      menu.addText( Strings.text( 94 ) );
      menu.addPlainText( "" );
      Integer guitarValue = (Integer) GameSettings.getValue( 2 );
      int guitar = 0;
      if( guitarValue == null ) {
        guitar = 0;
      } else {
        guitar = guitarValue.intValue();
      }
      if( guitar > 0 ) {
        menu.middleCommand = new KeyedNode( 13, 2 );
        menu.middleCommand.put( 2, new Integer( guitar - 1 ) );
        menu.middleCommand.left = new KeyedNode( 5, menu.screenId );
      }
      if( guitar < 3 ) {
        menu.fireCommand = new KeyedNode( 13, 2 );
        menu.fireCommand.put( 2, new Integer( guitar + 1 ) );
        menu.fireCommand.left = new KeyedNode( 5, menu.screenId );
      }
      int[] guitarSprites = { 11, 12, 13, 14 };
      menu.addItemId( guitarSprites[guitar] );
      menu.addItemId( 15 );
      menu.addItemId( 8 );
      if( guitar > 0 ) {
        menu.addItemId( 9 );
      }
      if( guitar < 3 ) {
        menu.addItemId( 10 );
      }
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Hotline confirmation: yes leaves through the hotline URL via opcode 67, and no goes back.
    case 96: {
      menu.setFocusId( 1, 15 );
      menu.insertText( hotlineLabel, GameOptions.getNoteSpacing() );
      menu.addTextWithFlags( Strings.text( 35 ), 1 );
      menu.addSeparator( menu.itemSize( 1 ) );
      KeyedNode linkOne = new KeyedNode( 67 );
      linkOne.put( 31, GameOptions.hotlineUrl );
      menu.addLink( Strings.text( 10 ), linkOne );
      menu.addSeparator( 4 );
      menu.addLink( Strings.text( 11 ), new KeyedNode( 6 ) );
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // More songs: the default command leaves through the configured URL, and back returns.
    case 97: {
      menu.insertText( Strings.text( 28 ), GameOptions.getNoteSpacing() );
      menu.addPlainText( " " );
      menu.addTextWithFlags( Strings.text( 36 ), 2 );
      menu.addPlainText( " " );
      System.out.println( "hhhhhhj" );
      menu.defaultCommand = new KeyedNode( 67 ).put( 31, GameOptions.moreSongsUrl );
      menu.altCommand = new KeyedNode( 6 );
      menu.setLeftSoftId( 5 );
      menu.setRightSoftId( 2 );
      break;
    }


    // When neither hotline option is configured, this screen shows only text 168 and returns to
    // the root; otherwise its default opens the hotline URL.
    case 98: {
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 158 ), GameOptions.getNoteSpacing() );
      if( command.arg2 == 1 ) {
        menu.addTextWithFlags( Strings.text( 162 ), 1 );
        menu.addSeparator( menu.itemSize( 1 ) );
      }
      if( !exitEnabled && !menuEnabled ) {
        if( GameOptions.screenMode == 3 ) {
          menu.addPlainText( " " );
        }
        menu.addTextWithFlags( Strings.text( 168 ), 1 );
        if( GameOptions.screenMode == 3 ) {
          menu.addPlainText( " " );
        }
        menu.defaultCommand = new KeyedNode( 2, 3 );
        menu.setRightSoftId( 1 );
        break;
      }
      menu.addTextWithFlags( Strings.text( 159 ), 1 );
      menu.addPlainText( " " );
      menu.addTextWithFlags( Strings.text( 163 ), 1 );
      menu.addPlainText( " " );
      KeyedNode yesCommand = new KeyedNode( 67 );
      yesCommand.put( 31, GameOptions.hotlineUrl );
      menu.altCommand = new KeyedNode( 2, 3 );
      menu.defaultCommand = yesCommand;
      menu.setLeftSoftId( 5 );
      menu.setRightSoftId( 2 );
      break;
    }


    // Help menu; menuIndex bit 29 lets opcode 4 return here. The instructions are localized and
    // cut before the first "C/Back", unless that phrase is at position 0.
    case 121: {
      menu.menuIndex = 536870912;
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 84 ), GameOptions.getNoteSpacing() );
      KeyedNode infoOpt = new KeyedNode( 3, 86 );
      infoOpt.put( 4, Strings.text( 87 ) );
      String instructions = localize( Strings.text( 108 ) );
      int t = instructions.indexOf( "C/Back" );
      if( t > 0 ) {
        instructions = instructions.substring( 0, t );
      }
      infoOpt.put( 18, instructions );
      infoOpt.put( 28, GameSettings.ON_VALUE );
      menu.addLink( Strings.text( 87 ), infoOpt );
      String title = Strings.text( 57 );
      menu.addLink( title, new KeyedNode( 3, 86 ).put( 4, title )
          .put( 18, Strings.text( 111 ) + 8 + Strings.text( 112 ) )
          .put( 28, GameSettings.ON_VALUE ) );
      StringBuffer infoBuff = new StringBuffer();
      infoBuff.append( Strings.text( 113 ) );
      if( GameOptions.moreSongsUrl != null
            && GameOptions.moreSongsUrl.length() > 0 ) {
        infoBuff.append( Strings.text( 116 ) );
      }
      infoBuff.append( Strings.text( 118 ) );
      infoBuff.append( Strings.text( 119 ) );
      if( menuEnabled ) {
        String label = wrapText( hotlineLabel, 10 );
        infoBuff.append( "" + label + Strings.text( 120 ) );
      }

      infoOpt = new KeyedNode( 3, 86 );
      infoOpt.put( 4, Strings.text( 89 ) );
      infoOpt.put( 18, infoBuff.toString() );
      infoOpt.put( 28, GameSettings.ON_VALUE );
      menu.addLink( Strings.text( 89 ), infoOpt );
      menu.setLeftSoftId( 4 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Song screens blank the display, purge sprites, remember the chosen section and entry, and
    // build the scene. If createPlayer returns null, activeScreen is null; build failures, unlike
    // missing resources, have also queued the error screen.
    case 148:
    case 163: {
      blankScreen = true;

      menu.state = 1;
      WrappedText oldFont = currentLayer;
      oldFont.setFontIndex( 0 );
      this.screenBuffer.setFont( currentLayer );
      this.screenBuffer.setPendingFont( currentLayer );
      this.spriteCache.purgeAll( this.screenLock );
      MathUtil.collectGarbage();
      this.selectedSong = command.arg2;
      this.selectedPos = command.arg3;
      ResourceTable lj = (ResourceTable) command.getValue( 5 );
      MenuList.activeScreen = createPlayer( this.screenBuffer, lj,
          this.selectedSong, this.selectedPos, false,
          this.textStyle, this.heartbeat );

      break;
    }


    case 160: {
      buildMainMenu( menu, command );
      break;
    }


    case 161: {
      buildTrackMenu( menu, command );
      break;
    }


    // Results for the scene that just ended, read before the scene is cleared. A star tier of 3 or
    // more shows that many stars, and lower tiers show text 145; the default re-parents onto 160
    // and replaces this screen with a fresh track menu.
    case 164: {
      GameScene scene = MenuList.activeScreen;
      ScoreTracker st = scene.getMeter();
      String songTitle = scene.resourceTable.getEntryValue( scene.level, scene.stage );
      boolean mini = GameOptions.screenMode == 3;
      menu.setFocusId( -1, -1 );
      menu.insertText( Strings.text( 54 ) + " " + Strings.text( 41 ),
          GameOptions.getNoteSpacing() );
      menu.addPlainText( songTitle );
      if( GameOptions.screenMode != 2 ) {
        menu.addSeparator( menu.itemSize( 1 ) );
      }
      if( mini ) {
        menu.addTextWithFlags( Strings.text( 42 ) + ":", 1 );
        menu.addTextWithFlags( "" + st.score, 1 );
      } else {
        menu.addPlainText( Strings.text( 42 ) + ": " + st.score );
      }
      if( mini ) {
        menu.addTextWithFlags( Strings.text( 43 ) + ":", 1 );
        menu.addTextWithFlags( "" + st.getAverage() + "%", 1 );
      } else {
        menu.addPlainText( Strings.text( 43 ) + ": " + st.getAverage() + "%" );
      }
      if( mini ) {
        menu.addTextWithFlags( Strings.text( 95 ) + ":", 1 );
        menu.addTextWithFlags( "" + ( st.getMaxHitStreak() ), 1 );
      } else {
        menu.addPlainText( Strings.text( 95 ) + ": " + st.getMaxHitStreak() );
      }
      int tier = st.getTier();
      if( tier >= 3 ) {
        if( this.starOnImage != null ) {
          if( GameOptions.screenMode == 0
                || GameOptions.screenMode == 4 ) {
            menu.addSeparator( menuLineHeight );
          }
          Sprite sprite = new Sprite( this.starOnImage,
              this.starOnImage, tier, tier, 0, 0,
              this.starOnImage.getHeight() / 2 );
          menu.addEntry( sprite, 0x42 | ( mini ? 1 : 0 ) );
        }
      } else {
        menu.addTextWithFlags( Strings.text( 145 ), 1 );
      }
      if( mini ) {
        menu.addPlainText( " " );
      }
      // transitioning is raised only while the finished scene is cleared under screenLock; if a
      // purge is under way, paint shows text 90 for it.
      transitioning = true;
      MenuList.clearActiveScreen( this.screenLock );
      menu.defaultCommand = new KeyedNode( 100, 160 );
      menu.defaultCommand.left = new KeyedNode( 5, 161 ).put(
          5, loadLocalTrackList() );
      menu.setRightSoftId( 1 );
      menu.altCommand = new KeyedNode( 0 );
      transitioning = false;
      break;
    }


    // Unlock notice for achievement arg2, shown on black with its pick icon; its default command
    // goes back.
    case 165: {
      menu.bgColor = this.backgroundColors[0];
      menu.setFocusId( -1, -1 );
      menu.insertText( Strings.text( 139 ), GameOptions.getNoteSpacing() );
      int iconIndex = command.arg2;
      menu.addPlainText( Strings.text( 140 ) );
      if( this.pickSprites[iconIndex] != null ) {
        int skip = 4;
        if( GameOptions.screenMode != 2 ) {
          skip = 4 + this.pickSprites[iconIndex].getHeight() / 2;
        }
        menu.addSeparator( skip );
        menu.addEntry( new Sprite( this.pickSprites[iconIndex], 10, 0 ), 67 );
        menu.addSeparator( skip );
      }
      menu.addPlainText( Strings.text( 141 ) + Strings.text( 58 + command.arg2 )
                           + Strings.text( 142 ) );
      menu.altCommand = new KeyedNode( 0 );
      menu.defaultCommand = new KeyedNode( 6 );
      menu.setRightSoftId( 1 );
      break;
    }


    // Message screen: stops any active scene. Its default goes back for arg2 0, or otherwise pops
    // through opcode 4 to the screen whose menuIndex shares a bit with arg2.
    case 240: {
      if( this.currentScreen != null && MenuList.activeScreen != null ) {
        MenuList.activeScreen.stopMusic();
        MenuList.activeScreen.shutdown( true );
      }
      String title = (String) command.getValue( 4 );
      String str = (String) command.getValue( 18 );
      menu.bgColor = 0x000000;
      menu.imageId = 0;
      menu.padTop = 0;
      menu.setSlotLayout( 0, 2, 2, 4, 0, 4 );
      menu.insertText( title, GameOptions.getNoteSpacing() );
      menu.addPlainText( " " );
      menu.addTextWithFlags( str, 3 );
      menu.addPlainText( " " );
      int newScrenID = command.arg2;
      if( newScrenID == 0 ) {
        menu.defaultCommand = new KeyedNode( 6 );
      } else {
        menu.defaultCommand = new KeyedNode( 4, newScrenID );
      }
      menu.altCommand = new KeyedNode( 0 );
      menu.setLeftCommand( 1, menu.defaultCommand );
      break;
    }


    // Quit menu shown after quitting a song: restart (re-parent to the root, then opcode 69),
    // root, sound options and instructions.
    case 242: {
      transitioning = true;
      MenuList.clearActiveScreen( this.screenLock );
      menu.imageId = 2;
      menu.setFocusId( 1, 15 );
      menu.insertText( Strings.text( 135 ), GameOptions.getNoteSpacing() );
      KeyedNode restartCommand = new KeyedNode( 100, 3 );
      restartCommand.left = new KeyedNode( 69 );
      menu.addLink( Strings.text( 136 ), restartCommand );
      menu.addLink( Strings.text( 19 ), new KeyedNode( 2, 3 ) );
      menu.addLink( Strings.text( 83 ), new KeyedNode( 3, 82 ) );
      KeyedNode infoOpt = new KeyedNode( 3, 86 );
      infoOpt.put( 4, Strings.text( 87 ) );
      String instructions = localize( Strings.text( 108 ) );
      int t = instructions.indexOf( "C/Back" );
      if( t > 0 ) {
        instructions = instructions.substring( 0, t );
      }
      infoOpt.put( 18, instructions );
      infoOpt.put( 28, GameSettings.ON_VALUE );
      menu.addLink( Strings.text( 87 ), infoOpt );
      menu.altCommand = new KeyedNode( 0 );
      menu.setRightSoftId( 1 );
      transitioning = false;
      break;
    }

    default:
      throw new Error(
          "  bogus newScreenID: " + newScreenID
              + " (0x" + Integer.toHexString( newScreenID ) + ")" );
    }
    if( -1 == menu.imageId ) {
      if( menu.state == 0 ) {
        if( 0 == menu.getMinHeight() ) {
          menu.imageId = 1;
        }
      }
    }

    return menu;
  }

  /**
   * Drops song screens (state 1) from the top, then looks for root screen 3 anywhere in the stack.
   * If it is absent, a fresh root with its saved focus goes under the bottom screen, or becomes
   * the whole stack when the stack is empty.
   */
  private void ensureRootScreen() {
    while( this.currentScreen != null ) {
      if( 1 != this.currentScreen.state ) {
        break;
      }
      this.currentScreen = this.currentScreen.parent;
    }
    AssetCache.resetPurging();
    boolean mainStack = false;
    MenuList tail = null;
    MenuList probe = this.currentScreen;
    while( probe != null ) {
      tail = probe;
      if( 3 == probe.screenId ) {
        mainStack = true;
      }
      probe = probe.parent;
    }

    if( !mainStack ) {
      MenuList root = createScreen( new KeyedNode( 2, 3 ) );
      root.layoutItems( this.screenBuffer, this.menuMargin,
          this.spriteCache );
      root.moveFocus( this.selectedIndex );
      if( tail == null ) {
        this.currentScreen = root;
      } else {
        tail.parent = root;
      }
    }
  }

  /**
   * Queues a replace by text screen 86 with the error message, after re-parenting onto root 3, so
   * back from it returns to the root menu.
   */
  private void showErrorScreen() {
    AssetCache.resetPurging();
    blankScreen = false;
    String text = Strings.text( 134 );
    KeyedNode errCommand = new KeyedNode( 100, 3 );
    errCommand.left = new KeyedNode( 5, 86 ).put(
        4, Strings.text( 145 ) ).put( 18, text );
    enqueueCommand( errCommand );
  }

  /**
   * Drains every queued command in one tick. Once at least one command has run, an empty stack
   * gets root screen 3, the optional Form swap runs, and a repaint follows. Whether commands
   * succeed or throw, purging is reset, and progress is saved when a new root screen became
   * current with unsaved achievements.
   */
  private void processQueue() {
    MenuList menuBefore = this.currentScreen;
    try {
      KeyedNode command = null;
      boolean bootEnabled = false;
      for( ;; ) {
        command = dequeueCommand();
        if( command == null && this.currentScreen != null ) {
          if( this.currentScreen.dirty ) {
            command = dequeueSecondaryCommand();
          }
        }
        if( command == null ) {
          if( bootEnabled ) {
            if( this.currentScreen == null ) {
              handleCommand( new KeyedNode( 3, 3 ) );
            }
            if( GameOptions.fullScreenForm ) {
              Form activeForm = new Form( "" );
              Display.getDisplay( this.midlet ).setCurrent( activeForm );
              Display.getDisplay( this.midlet ).setCurrent( this );
            }
            repaint();
          }
          break;
        }
        bootEnabled = true;
        handleCommand( command );
      }
    } catch( Throwable error ) {
      this.midlet.alert( error.toString() );
      AssetCache.resetPurging();
      if( menuBefore != this.currentScreen
            && this.currentScreen != null
            && 3 == this.currentScreen.screenId
            && AchievementTracker.dirty ) {
        saveProgress();
      }
      return;
    }
    AssetCache.resetPurging();
    if( menuBefore != this.currentScreen && this.currentScreen != null
          && 3 == this.currentScreen.screenId
          && AchievementTracker.dirty ) {
      saveProgress();
    }
  }

  /**
   * Loads the soft key strip named after the first two letters of the current language, for
   * example softkeys_fr for a name starting with fr, falling back to softkeys_en. Every new screen
   * receives the resulting sprite.
   */
  private void loadSoftKeys() {
    String str;
    int languageIndex = Strings.currentLanguage();
    str = "softkeys_" + Strings.languages[languageIndex].substring( 0, 2 );
    System.out.println( "str = " + str );
    softkeysImage = FrameSet.load( str, 6, 1 );

    hotlineLabel = Strings.text( 167 );
    if( softkeysImage == null ) {
      softkeysImage = FrameSet.load( "softkeys_en", 6, 1 );
    }
    hotlineLabel = Strings.text( 167 );
    softkeysSprite = new AnimatedSprite( softkeysImage, 0, 0, -1 );
  }

  /**
   * Saves the choice only when it differs from the current index. Hotline options come from
   * HO-BuySetup plus per-language URL and label properties, and both setup and URL must exist. The
   * lowercased setup text enables the hotline menu if it contains "menu" and the exit offer if it
   * contains "exit"; "Menu,Exit" enables both.
   */
  private static void setLanguage( int index ) {
    String selection = null;
    if( index >= 0 && index < Strings.languages.length ) {
      selection = Strings.languages[index];
    }
    if( ( Strings.languageIndex != index ) ) {
      Strings.save( "/language", selection, -1 );
      Strings.languageIndex = index;
    }
    menuEnabled = false;
    exitEnabled = false;
    String str = MathUtil.getProperty( "HO-BuySetup" );
    String url = MathUtil.getProperty( "HO-URL-"
                                         + Strings.languages[Strings.languageIndex] );
    String label = MathUtil.getProperty( "HO-Label-"
                                           + Strings.languages[Strings.languageIndex] );
    if( str != null && url != null ) {
      str = str.toLowerCase();
      GameOptions.hotlineUrl = url;
      if( label == null ) {
        hotlineLabel = Strings.text( 167 );
      } else {
        hotlineLabel = MathUtil.resolve( label );
      }
      for( int pos = 0; pos < str.length() - 1; pos++ ) {
        if( str.startsWith( "menu", pos ) ) {
          menuEnabled = true;
        }
        if( str.startsWith( "exit", pos ) ) {
          exitEnabled = true;
        }
      }
    }
  }

  /**
   * Fixed key code to game action mapping, used instead of the platform's: -1 gives UP (1), -2
   * DOWN (6), -3 LEFT (2), -4 RIGHT (5) and -5 FIRE (8); any other code gives 0.
   */
  public final int getGameAction( int keyCode ) {
    switch( keyCode ) {
    case -5:
      return 8;

    case -4:
      return 5;

    case -3:
      return 2;

    case -2:
      return 6;

    case -1:
      return 1;
    }

    return 0;
  }

  /**
   * With HO-PORTRAIT-ONLY, a canvas wider than it is tall shows text 170, or an English default,
   * and pauses any running song until the orientation returns. HO-LANDSCAPE-ONLY does the same
   * when the new size is taller than it is wide; the portrait check reads the canvas size, the
   * landscape check the arguments.
   */
  public final void sizeChanged( int width, int height ) {
    if( MathUtil.getBoolean( "HO-PORTRAIT-ONLY", false ) ) {
      if( this.getWidth() > this.getHeight() ) {
        try {
          warningText = Strings.text( 170 );
        } catch( Exception e ) {
        }
        if( warningText == null ) {
          warningText = "Please return to Portrait mode.";
        }
        orientationWarning = true;
        pauseSong();
        return;
      }
      orientationWarning = false;
      repaint();
      return;
    } else if( MathUtil.getBoolean( "HO-LANDSCAPE-ONLY", false ) ) {
      if( height > width ) {
        warningText = "Please return to\nLandscape mode.";
        orientationWarning = true;
        pauseSong();
        return;
      }
      orientationWarning = false;
      repaint();
    }
  }

  /**
   * Writing happens on a new ProgressSaver thread, so callers do not wait for record store I/O.
   */
  public static void saveProgress() {
    new Thread( new ProgressSaver() ).start();
  }

  /**
   * Reads record 1 when it exists and comes back in full: the version int 11, the language int,
   * the settings block, achievements, settings 2 and 4 as ints, then two flags that turn settings
   * 3 and 5 on. Any other version, a short read or an exception returns false, and the constructor
   * then writes fresh defaults.
   */
  private boolean loadSettings() {
    boolean result = false;
    try {
      if( settingsStore.getNumRecords() > 0 ) {
        RecordStore store = settingsStore;

        int expected = store.getRecordSize( 1 );
        byte[] cache = new byte[expected];

        int count = store.getRecord( 1, cache, 0 );
        if( count == expected ) {
          ByteArrayInputStream input = new ByteArrayInputStream( cache );
          DataInputStream reader = null;
          reader = new DataInputStream( input );
          // record format version
          if( 11 == reader.readInt() ) {
            int lang = reader.readInt();
            setLanguage( lang );

            GameSettings.load( reader );

            achievements.load( reader, false );

            int idx = reader.readInt();
            GameSettings.setValue( 2, new Integer( idx ) );

            idx = reader.readInt();
            GameSettings.setValue( 4, new Integer( idx ) );
            if( reader.readBoolean() ) {
              GameSettings.setValue( 3, GameSettings.ON_VALUE );
            }

            if( reader.readBoolean() ) {
              GameSettings.setValue( 5, GameSettings.ON_VALUE );
            }

            reader.close();
            input.close();
            result = true;
          }
        }
      }
    } catch( Exception e ) {
      return false;
    }
    return result;
  }
}
