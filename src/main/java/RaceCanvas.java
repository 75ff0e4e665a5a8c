/*
 * Runs the whole game on one canvas: a thread loop reads the keys, runs the handler for the
 * current gameState, repaints and then sleeps so that each frame lasts at least 30 ms. The
 * handlers cover boot loading, menus, race loading, racing, the race summary, the standings and a
 * sound prompt. Key callbacks only record which buttons are held, and updateInput turns that into
 * the buttons newly pressed in each frame. Menus are driven by screenId and by three shared tables
 * (menuItems, menuOptions, menuValues): setScreen and selectPage attach the tables,
 * applyMenuValues fills them from the live settings, and updateMenuValues writes edits back to
 * RaceScreen, Rival and the sound manager. Race results feed the rival points, track statistics
 * and high-score table, and persistGame writes or reads all of them as one record in a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implementing GameConstants brings the item and option tables (titleItems, raceSetupItems,
 * trackNames and the others) into scope without qualification. run() is the game loop, and the key
 * callbacks below feed heldKeys.
 */
public final class RaceCanvas extends GameCanvas implements Runnable, GameConstants {
    /**
     * Set by the constructor to the canvas it has just built, so static code elsewhere can reach
     * instance members through it.
     */
    public static RaceCanvas instance;
    /**
     * Counts the frames that ran while not paused and wraps back to 0 at 10000. paint clears
     * wasHidden only once this is above 1.
     */
    public static long frameCounter = 0L;
    /**
     * Selects which update and paint routine runs each frame: 1 boot loading, 2 menus, 3 racing, 4
     * race loading, 6 race summary, 8 standings, 9 sound prompt. Setting it to 0 ends the loop in
     * run(), which then saves and closes the application.
     */
    public static int gameState = 1;
    /**
     * Set by the first run() call. A second call made while it is set returns at once.
     */
    public static boolean running = false;
    /**
     * Raised by resumeGame and cleared by paint once frameCounter is past 1.
     */
    public static boolean wasHidden = true;
    /**
     * Set while the canvas is hidden. run() then skips input, updates and painting until
     * resumeGame clears it.
     */
    public static boolean paused = false;
    public static boolean hideCarOnce = true;
    /**
     * Seeded from the clock, so the random track and the rival finishing orders differ between
     * sessions.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Created in boot load step 5. persistGame reads and writes its difficulty and rate fields, so
     * it must exist before any save or load.
     */
    public static RaceScreen raceScreen = null;
    /**
     * Loaded in boot step 2 from the metrics in archive entry 2 and its own image from entry 3.
     */
    public static BitmapFont fontSmall = new BitmapFont();
    /**
     * Image from archive entry 4. fontLarge and fontMedium share it, and both load their metrics
     * from entry 5.
     */
    public Image fontImage;
    public static BitmapFont fontLarge = new BitmapFont();
    public static BitmapFont fontMedium = new BitmapFont();
    /**
     * Shown by paintSplash during boot loading. It is set back to null on the first sound prompt
     * update and by freeMenuImages.
     */
    public static Image splashImage = null;
    public static Image menuBackground = null;
    /**
     * Loaded only while still null and kept by freeMenuImages. Its height becomes menuTop.
     */
    public static Image menuTopImage;
    public static Image menuBottomImage = null;
    /**
     * Cursor marker drawn by paintBounceImage. bounceOffset and bounceDirection make it sway
     * sideways.
     */
    public static Image bounceImage;
    public static int bounceOffset = 0;
    public int bounceDirection = 1;
    /**
     * Drawn at the bottom right of the race HUD. Its width also decides how wide the rival
     * position bar is.
     */
    public static Image dashboardImage;
    /**
     * String table read in boot step 1. Menu item ids in the GameConstants tables are indexes into
     * it, and many screens draw fixed entries by number.
     */
    public static String[] texts;
    /**
     * Height of menuTopImage, used as the y where menu content starts. paintTitle draws titles 20
     * pixels above it.
     */
    public int menuTop;
    /**
     * True while the menu background images are held. loadMenuImages and freeMenuImages each
     * return early when the flag already has the state they would set.
     */
    public boolean menuLoaded;
    public int menuBottomHeight;
    /**
     * Index into menuItems of the highlighted row. setScreen and selectPage reset it to 0.
     */
    public int menuCursor;
    /**
     * Menu screen shown while gameState is 2, chosen through setScreen. updateMenu and paintScreen
     * both switch on it.
     */
    public static int screenId = 0;
    /**
     * X of the value column in item lists. Boot step 3 sets it to 106, which makes option bars 60
     * pixels wide.
     */
    public int valueColumnX;
    /**
     * Ten-slot high-score table kept in descending order by insertScore, with the names in
     * scoreNames at the same index. A score of 0 marks a free slot.
     */
    public int[] scores;
    /**
     * Set when a finished championship entered the high-score table. Screen 11 then blinks a
     * notice until the player leaves it.
     */
    public boolean newScoreFlag;
    public String[] scoreNames;
    /**
     * One value array per menu table, each sized to match its table. The table on screen is
     * reached through menuValues, which points at one of these arrays, so edits are kept when the
     * screen is left.
     */
    public int[] raceSetupValues;
    public int[] quickRaceValues;
    public int[] trackInfoValues;
    public int[] settingsValues;
    public int[] pauseValues;
    /**
     * Position within pages of the pre-race page on show. pages holds text indexes, and the values
     * 56 and 57 also pick the item table in selectPage.
     */
    public int pageIndex;
    public int[] pages;
    /**
     * Spinning bike drawn on the race setup screen. bikeAnimator steps through 12 frames, one
     * every 100 ms of frameTime, timed by lastAnimTime.
     */
    public Overlay bikeOverlay = null;
    public Actor bikeAnimator;
    public long lastAnimTime;
    /**
     * Both texts are drawn in the footer by paintScreen: footerText at the left and titleText at
     * the right.
     */
    public String titleText;
    public String footerText;
    public static int lineHeight = 0;
    /**
     * Animation step, 0 to 5, for the track selection arrows and the item list scroll arrows.
     */
    private static int wobbleFrame;
    /**
     * Shared frame counter. paintBounceImage moves the cursor sway every second tick. On the track
     * selection screen, updateMenu increments it and paintScreen steps wobbleFrame when it reaches
     * 3.
     */
    private static int tickCounter = 0;
    /**
     * Tables for the item list on screen. menuItems holds text ids. For each row, menuOptions
     * holds either option text ids or a marker in slot 0 (-2 bar, -1 plain number, 47, 60 or 78
     * for the special cases in paintItemList). menuValues holds each row's chosen option or
     * number.
     */
    public int[] menuItems = null;
    public int[][] menuOptions = null;
    public int[] menuValues = null;
    /**
     * Track index, 0 to 17, used for loading, the track statistics and the names.
     */
    public static int currentTrack = 0;
    /**
     * Next championship track to race, or -1 when no championship is under way. It is saved in the
     * record and used to offer continuing a championship.
     */
    public static int lastTrack = -1;
    /**
     * Per-track statistics with 18 entries each. applyMenuValues reads them for the track info
     * page and persistGame saves them. trackBestTime uses -1 for no time.
     */
    public static int[] trackStars = new int[18];
    public static int[] trackWins = new int[18];
    public static int[] trackPoints = new int[18];
    public static int[] trackRaces = new int[18];
    public static int[] trackBestTime = new int[18];
    /**
     * Set by the mode selection screen: 0 practice, 1 a single race on a random track, 2 quick
     * race, 3 championship. It decides which tables, pages and results apply.
     */
    public static int raceMode = 0;
    /**
     * musicOn and hintsOn appear in the menus as option 0 for on and 1 for off.
     */
    public static boolean musicOn = true;
    public static boolean hintsOn = true;
    /**
     * Player name shown in the results and standings. It is saved with one byte per character.
     */
    public static String playerName = "NAME";
    public static Sfx soundManager;
    /**
     * framesThisSecond counts the frames since lastFpsTime, and run() turns it into fps every two
     * seconds.
     */
    public static long framesThisSecond = 0L;
    public static long lastFpsTime = 0L;
    public static long nowTime = 0L;
    public long fps = 0L;
    /**
     * Start time of the current frame in milliseconds. Timers, blinking text and the race pause
     * bookkeeping all read it.
     */
    public static long frameTime = 0L;
    public String debugInfo;
    /**
     * Race simulation time not yet spent in 40 ms steps, and the frameTime it was last advanced
     * to.
     */
    public static long accumulatedTime = 0L;
    public static long lastFrameTime = 0L;
    /**
     * painting blocks a nested paint. screenGraphics is the Graphics of the paint in progress and
     * is what every paint helper draws on.
     */
    public static boolean painting = false;
    public static Graphics screenGraphics = null;
    /**
     * Point lists for each track, read by loadRallyPoints and drawn as the track outline on the
     * track selection screen.
     */
    public byte[][] trackXs = (byte[][])null;
    public byte[][] trackYs = (byte[][])null;
    /**
     * Step counter shared by boot loading (gameState 1) and race loading (gameState 4). Race
     * loading resets it to 0 before use.
     */
    public static int loadStep = 0;
    /**
     * True once race loading has finished and the game is waiting for a key to start.
     */
    public static boolean statusShown = false;
    public boolean blinkEnabled = false;
    public static boolean showBackground = true;
    /**
     * True while the next race runs as qualifying. The loading screen and the race summary check
     * it.
     */
    public static boolean qualifying = false;
    /**
     * Player's championship points. Reset to 0 when a championship starts or ends.
     */
    public static int score = 0;
    /**
     * Race results by place, with 23 slots for 22 rivals plus the player. In resultOrder and
     * rankOrder, -1 stands for the player. points holds the championship points of each rival, and
     * rankOrder holds the standings order.
     */
    public int[] resultOrder;
    public long[] resultTimes;
    public int[] points;
    public int[] rankOrder;
    /**
     * Cursor row restored when returning to the title screen.
     */
    public int savedCursor;
    public String aboutText;
    /**
     * Race pause bookkeeping. The difference between pauseEnd and pauseStart, both frameTime
     * values, shifts the race clocks on resume.
     */
    public static boolean racePaused = false;
    public static long pauseStart;
    public static long pauseEnd;
    /**
     * Time of the last blink toggle and whether blinking text is currently drawn. Shared by the
     * splash, loading and championship end screens.
     */
    public long blinkTime;
    public boolean blinkOn;
    /**
     * Page, 1 or 2, of the help and about screens.
     */
    public int helpPage;
    public int aboutPage;
    /**
     * First visible row of the 23-row results and standings tables. Nine rows show, so it stays
     * between 0 and 14.
     */
    public static int scrollOffset = 0;
    /**
     * While above 0, updateInput clears all key state, counting down one per frame.
     */
    public static int clearFrames = 0;
    /**
     * heldKeys holds the buttons down now and is updated by the key callbacks. prevKeys is the
     * previous frame's copy, and pressedKeys holds the buttons newly down in this frame.
     */
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    public static int prevKeys = 0;
    /**
     * Set by key presses and by the name editor. The race summary repaints only when it is set.
     */
    public static boolean repaintNeeded;
    /**
     * Laps for the race that follows qualifying, or for the race set in the menus. The record
     * stores it when lapCount is below 2.
     */
    public static int raceLaps;
    public static boolean nameEditing = false;
    public NameEditor nameEditor;
    public Image championshipImage;
    public Image flagImage;
    /**
     * Player's 0-based place in the championship standings, set by recordRaceResult. It starts at
     * 22.
     */
    public int trophyIndex;

    /**
     * Returns 0 to bound-1: the remainder of nextInt has a magnitude below bound, and abs makes it
     * positive. Example: bound 3 and nextInt -7 give -7 % 3 = -1, so 1.
     */
    public static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. The
     * result arrays have 23 slots, for the player and 22 rivals, and points has one slot per
     * rival.
     */
    public RaceCanvas() {
        super(false);
        this.menuLoaded = false;
        this.menuCursor = 0;
        this.scores = new int[10];
        this.newScoreFlag = false;
        this.scoreNames = new String[10];
        this.raceSetupValues = new int[raceSetupOptionValues.length];
        this.quickRaceValues = new int[quickRaceOptionValues.length];
        this.trackInfoValues = new int[trackInfoItems.length];
        this.settingsValues = new int[settingsItems.length];
        this.pauseValues = new int[pauseItems.length];
        this.bikeAnimator = new Actor();
        this.lastAnimTime = 0L;
        this.titleText = "";
        this.footerText = "";
        this.debugInfo = "No debug info";
        this.resultOrder = new int[23];
        this.resultTimes = new long[23];
        this.points = new int[22];
        this.rankOrder = new int[23];
        this.savedCursor = 0;
        this.aboutText = "";
        this.blinkTime = 0L;
        this.blinkOn = false;
        this.helpPage = 1;
        this.aboutPage = 1;
        this.nameEditor = null;
        this.trophyIndex = 22;
        this.setFullScreenMode(true);
        log("CGame() constructor ok!");
        // Published last, after every field is set up.
        instance = this;
        log("New CGame thread started...");
    }

    /**
     * Each pass of the loop handles one frame: it reads input, runs the handler for gameState,
     * repaints synchronously and sleeps so that a frame takes at least 30 ms.
     */
    public final void run() {
        log("start run()");
        // Guards against a second start. The whole loop runs inside this branch.
        if (!running) {
            running = true;
            logInitDone();
            log("Init game ok! _gameState = " + gameState);
            while (gameState != 0) {
                frameTime = System.currentTimeMillis();
                Thread.yield();
                // While paused, only frameTime is refreshed and the thread yields. No input is
                // read, and resumeGame later clears any keys left over.
                if (!paused) {
                    ++frameCounter;
                    // Runs before the handler so that everything in this frame sees the same
                    // pressedKeys.
                    this.updateInput();
                    if (frameCounter >= 10000L) {
                        frameCounter = 0L;
                    }
                    long startMillis = System.currentTimeMillis();
                    // States 5 and 7 have no handler, so in them the loop only repaints.
                    switch (gameState) {
                        case 1:
                            this.loadStep();
                            break;
                        case 2:
                            this.updateMenu();
                            break;
                        case 3:
                            this.updateRace();
                            break;
                        case 4:
                            this.startRace();
                            break;
                        case 6:
                            this.updateRaceSummary();
                            break;
                        case 8:
                            this.updateStandings();
                            break;
                        case 9:
                            this.updateSoundPrompt();
                    }
                    ++framesThisSecond;
                    nowTime = System.currentTimeMillis();
                    // Measures the frame rate over two-second windows: 58 frames in 2000 ms give
                    // fps 29.
                    if (nowTime - lastFpsTime >= 2000L) {
                        this.fps = framesThisSecond / 2L;
                        framesThisSecond = 0L;
                        lastFpsTime = nowTime;
                    }
                    // serviceRepaints waits for paint to finish. Painting therefore sees the state
                    // the handler just left and never overlaps the next update.
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                    // Frame cap: a frame whose update and paint took 12 ms sleeps for 18 ms, and
                    // one that took 30 ms or more does not sleep.
                    int elapsed = (int) (System.currentTimeMillis() - startMillis);
                    if (elapsed < 30) {
                        try {
                            Thread.sleep(30 - elapsed);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Reached once gameState becomes 0. Progress is saved before the application is
            // closed.
            this.persistGame(true);
            CMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Reads the point lists of each track. Each list is a 32-bit little-endian count n, then n x
     * bytes, then n y bytes, repeated until the stream ends. Bytes are signed, so values above 127
     * become negative. More than 18 tracks or a read failure ends in the catch, keeping the tracks
     * read so far.
     */
    private void loadRallyPoints(InputStream input) {
        this.trackXs = new byte[18][];
        this.trackYs = new byte[18][];
        int track = 0;
        try {
            int firstByte;
            // Assembles the count from four bytes, lowest first: 05 00 00 00 gives 5. Only the
            // first byte is tested for the end of the stream.
            int length = (firstByte = input.read()) + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
            while (firstByte != -1) {
                this.trackXs[track] = new byte[length];
                this.trackYs[track] = new byte[length];
                for (int index = 0; index < length; ++index) {
                    this.trackXs[track][index] = (byte) input.read();
                }
                for (int index = 0; index < length; ++index) {
                    this.trackYs[track][index] = (byte) input.read();
                }
                ++track;
                length = (firstByte = input.read()) + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
            }
            input.close();
        } catch (Exception ex) {
            System.out.println("load rallypoints ex !?!?!?!?!!?!?!?!?! " + ex.toString());
        }
    }

    /**
     * Draws a track outline as single pixels at 4/5 scale. Each point is shifted by half the
     * spread of the points, so the outline sits near x 88 and in the 38-pixel band below baseY.
     */
    private void drawTrackMap(int track, int baseY) {
        screenGraphics.setColor(0xffffff);
        // The minimums start at 106 and 38 and the maximums at 0. A point set lying wholly outside
        // that range keeps the starting value on that side.
        byte minX = 106;
        byte maxX = 0;
        byte minY = 38;
        byte maxY = 0;
        for (int index = this.trackXs[track].length - 1; index >= 0; --index) {
            if (this.trackXs[track][index] < minX) {
                minX = this.trackXs[track][index];
            }
            if (this.trackXs[track][index] > maxX) {
                maxX = this.trackXs[track][index];
            }
            if (this.trackYs[track][index] < minY) {
                minY = this.trackYs[track][index];
            }
            if (this.trackYs[track][index] > maxY) {
                maxY = this.trackYs[track][index];
            }
        }
        int spanX = maxX - minX;
        int spanY = maxY - minY;
        for (int index = this.trackXs[track].length - 1; index >= 0; --index) {
            // A drawRect of 0 by 0 marks one pixel. Example: spanX 60 and x 50 give 88 - 30 + 40 =
            // 98.
            screenGraphics.drawRect(88 - spanX / 2 + 4 * this.trackXs[track][index] / 5, baseY + 38 - (spanY + 24) / 2 + 4 * this.trackYs[track][index] / 5, 0, 0);
        }
    }

    /**
     * Paints the current gameState through its painter. screenGraphics is set here so that the
     * static helpers can draw.
     */
    public final void paint(Graphics graphics) {
        // Skips a nested paint while one is running.
        if (painting) {
            return;
        }
        // Any new press marks the race summary for a redraw.
        if (pressedKeys != 0) {
            repaintNeeded = true;
        }
        painting = true;
        screenGraphics = graphics;
        switch (gameState) {
            case 1:
                paintSplash();
                break;
            case 2:
                paintScreen();
                break;
            case 3:
                paintRaceView();
                break;
            case 4:
                paintLoading();
                break;
            case 6:
                // The race summary is redrawn only after a key press or something else has raised
                // repaintNeeded.
                if (repaintNeeded) {
                    paintRaceSummary();
                    repaintNeeded = false;
                }
                break;
            case 8:
                paintStandings();
                break;
            case 9:
                paintSoundPrompt();
        }
        painting = false;
        if (wasHidden && frameCounter > 1L) {
            log("_bWasHidden = false in PAINT");
            wasHidden = false;
        }
    }

    /**
     * Runs one boot loading step per frame, picked by loadStep: 0 splash, 1 texts, 2 fonts, 3 menu
     * images, 4 sounds, tracks and bike, 5 defaults, race screen and saved data, 6 copying the
     * race settings into the menu values. Each step catches its own failures, so loading carries
     * on. From step 8 on, a blinking prompt waits for a confirm key.
     */
    private void loadStep() {
        switch (loadStep) {
            case 0:
                try {
                    // Opens the menu archive, which steps 1 to 4 read their entries from.
                    DataReader.openArchive("/menu.lib", false);
                    // getBytes is called twice, once for the data and once for its length, before
                    // the entry is released.
                    splashImage = Image.createImage(DataReader.getBytes(0), 0, DataReader.getBytes(0).length);
                    DataReader.releaseBytes(0);
                    break;
                } catch (Exception ex) {
                    log("splash " + ex);
                    break;
                }
            case 1:
                try {
                    texts = DataReader.readStrings(null, DataReader.openStream(1));
                    // Appends the application's version property to text 142.
                    texts[142] += CMIDlet.instance.getAppProperty("MIDlet-Version");
                    DataReader.releaseBytes(1);
                } catch (Exception ex) {
                    System.out.println("EXception in loading CStr ::: " + ex.toString());
                    ex.printStackTrace();
                }
                // Clears the race setup and quick race values before step 6 fills them.
                for (int index = 0; index < this.raceSetupValues.length; ++index) {
                    this.raceSetupValues[index] = 0;
                }
                for (int index = 0; index < this.quickRaceValues.length; ++index) {
                    this.quickRaceValues[index] = 0;
                }
                break;
            case 2:
                try {
                    fontSmall.load(null, null, DataReader.openStream(2), Image.createImage(DataReader.getBytes(3), 0, DataReader.getBytes(3).length));
                    DataReader.releaseBytes(2);
                    DataReader.releaseBytes(3);
                    // fontLarge and fontMedium share this image and both read their metrics from
                    // entry 5.
                    this.fontImage = Image.createImage(DataReader.getBytes(4), 0, DataReader.getBytes(4).length);
                    fontLarge.load(null, null, DataReader.openStream(5), this.fontImage);
                    fontMedium.load(null, null, DataReader.openStream(5), this.fontImage);
                    break;
                } catch (Exception ex) {
                    System.out.println("EROARE INCARCARE FONTURI !!!!!!");
                    ex.printStackTrace();
                    break;
                }
            case 3:
                System.out.println("pas 3");
                try {
                    // The archive is still open from step 0, so it is not opened again.
                    this.loadMenuImages(false);
                    this.valueColumnX = 106;
                    bounceImage = Image.createImage(DataReader.getBytes(9), 0, DataReader.getBytes(9).length);
                    DataReader.releaseBytes(9);
                    break;
                } catch (Exception ex) {
                    log("menu images: " + ex);
                    ex.printStackTrace();
                    break;
                }
            case 4:
                System.out.println("pas 4");
                try {
                    soundManager = new Sfx();
                    Sfx.loadSounds(10, 2);
                } catch (Exception ex) {
                    System.out.println("EXception in loading sounds :::" + ex.toString());
                    ex.printStackTrace();
                }
                try {
                    // Entry 12 holds the track point lists.
                    this.loadRallyPoints(DataReader.openStream(12));
                } catch (Exception ex) {
                    System.out.println("Exceptie citire tracks.pak :::" + ex.toString());
                }
                try {
                    this.bikeOverlay = new Overlay();
                    this.bikeOverlay.load(13, true);
                    // Places the bike above the bottom menu bar: with a 21-pixel bar it sits at y
                    // 182.
                    this.bikeAnimator.place(0, 54, 208 - this.menuBottomHeight - 5);
                } catch (Exception ex) {
                    System.out.println("Error loading menu spin :::" + ex.toString());
                }
                // Runs after everything needed from the archive has been read. Later menu image
                // loads open the archive again.
                DataReader.releaseAll();
                break;
            case 5:
                System.out.println("pas 5");
                // Best times start at -1 (no time), so without a saved record every track starts
                // without one.
                for (int index = 0; index < trackBestTime.length; ++index) {
                    trackBestTime[index] = -1;
                }
                // The defaults must be in place before the load below, which overwrites them from
                // the record when one exists.
                this.loadDefaultScores();
                System.out.println("ajunge");
                raceScreen = new RaceScreen();
                raceScreen.loadAssets();
                // With no record yet, the defaults are written to create one. Otherwise the saved
                // settings, statistics and scores are loaded.
                if (!hasSaveRecord()) {
                    this.persistGame(true);
                    break;
                } else {
                    this.persistGame(false);
                    break;
                }
            case 6:
                System.out.println("pas 6");
                // Copies the race settings into the race setup values. Each one is also copied
                // into the next quickRaceValues slot, because quickRaceValues keeps an extra entry
                // in front (slot 0) that raceSetupValues lacks.
                for (int index = 0; index < raceSetupItems.length; ++index) {
                    switch (raceSetupItems[index]) {
                        case 48:
                            this.raceSetupValues[index] = raceScreen.accelRate;
                            break;
                        case 49:
                            this.raceSetupValues[index] = raceScreen.brakeRate;
                            break;
                        case 50:
                            this.raceSetupValues[index] = raceScreen.difficulty;
                    }
                    this.quickRaceValues[index + 1] = this.raceSetupValues[index];
                }
                break;
            case 7:
                break;
            default:
                // From step 8 on, shows the blinking prompt and waits for -5, -6, the star or the
                // 5 key before moving to the sound prompt (state 9). Step 7 only passes one frame.
                this.blinkEnabled = true;
                if ((pressedKeys & 0x98010) != 0) {
                    gameState = 9;
                    break;
                }
        }
        // Advances every frame, including the waiting frames from step 8 on.
        ++loadStep;
    }

    /**
     * Asks whether to play music. -7 or the pound key turns music off; -6, the star or the 5 key
     * turns it on and starts sound 0. Either choice opens the title screen.
     */
    private void updateSoundPrompt() {
        // The splash is no longer needed once the prompt shows, and dropping it lets the collector
        // reclaim it.
        if (splashImage != null) {
            splashImage = null;
            System.gc();
        }
        if ((pressedKeys & 0x24000) != 0) {
            gameState = 2;
            musicOn = false;
            soundManager.musicEnabled = musicOn;
            this.setScreen(0);
        } else if ((pressedKeys & 0x18010) != 0) {
            gameState = 2;
            musicOn = true;
            soundManager.musicEnabled = musicOn;
            soundManager.play(0, -1);
            this.setScreen(0);
        }
    }

    /**
     * Drops the menu background and the splash before a race. The top and bottom bars stay loaded,
     * and clearing menuLoaded lets loadMenuImages load the rest again later.
     */
    public final void freeMenuImages() {
        if (!this.menuLoaded) {
            return;
        }
        System.out.println("menu items freed");
        this.menuLoaded = false;
        menuBackground = null;
        splashImage = null;
        System.gc();
        System.out.println("menu items freed done!!");
    }

    /**
     * Loads the menu bars and background from archive entries 6 to 8. loadArchive reopens the menu
     * archive, which every caller except boot step 3 asks for. menuLoaded is set first, so a
     * failed load is not retried until freeMenuImages clears the flag.
     */
    public final void loadMenuImages(boolean loadArchive) {
        if (this.menuLoaded) {
            return;
        }
        System.out.println("load menu imgs");
        this.menuLoaded = true;
        if (loadArchive) {
            DataReader.openArchive("/menu.lib", false);
        }
        try {
            // The top bar is read only once. freeMenuImages keeps it, so later calls skip entry 6.
            if (menuTopImage == null) {
                menuTopImage = Image.createImage(DataReader.getBytes(6), 0, DataReader.getBytes(6).length);
                DataReader.releaseBytes(6);
                this.menuTop = menuTopImage.getHeight();
            }
            menuBottomImage = Image.createImage(DataReader.getBytes(7), 0, DataReader.getBytes(7).length);
            DataReader.releaseBytes(7);
            this.menuBottomHeight = menuBottomImage.getHeight();
            menuBackground = Image.createImage(DataReader.getBytes(8), 0, DataReader.getBytes(8).length);
            DataReader.releaseBytes(8);
        } catch (Exception ex) {
            System.out.println("reload Menu Images exception : " + ex.toString());
        }
    }

    /**
     * Race loading: each frame asks raceScreen to run step loadStep, and a false result moves on
     * to the next step. Once it returns true, loading is done and the game waits for -5 or the 5
     * key before racing.
     */
    private void startRace() {
        this.debugInfo += " " + loadStep;
        if (!raceScreen.dispatchAction(loadStep)) {
            ++loadStep;
            return;
        }
        statusShown = true;
        if ((pressedKeys & 0x80010) != 0) {
            // On start, progress is saved, racing begins and input is cleared so the start key is
            // not read as a race key.
            this.persistGame(true);
            gameState = 3;
            soundManager.stopAll();
            resetInput();
            // Aligning lastFrameTime with this frame keeps the loading time out of the race's
            // accumulated time.
            lastFrameTime = frameTime;
            raceScreen.revRatio = 0;
            framesThisSecond = 1L;
            statusShown = false;
            showBackground = true;
        }
    }

    /**
     * -6 or the star key leaves the summary: to the standings in a championship, otherwise to the
     * title screen. The up and down keys scroll the 23-row results nine rows at a time, keeping
     * scrollOffset within 0 to 14.
     */
    private void updateRaceSummary() {
        if ((pressedKeys & 0x18000) != 0) {
            if (raceMode == 3) {
                gameState = 8;
                scrollOffset = 0;
            } else {
                this.savedCursor = 0;
                gameState = 2;
                this.setScreen(0);
            }
        }
        if ((pressedKeys & 0x402) != 0 && scrollOffset > 0) {
            --scrollOffset;
        }
        // Example: scrollOffset 14 shows rows 15 to 23, and since 14 + 9 = 23 it cannot scroll
        // further.
        if ((pressedKeys & 0x880) != 0 && scrollOffset + 9 < 23) {
            ++scrollOffset;
        }
    }

    /**
     * Handles the confirm and left/right keys for the item list on screen. Changes go into
     * menuValues and then into the live setting the item controls.
     */
    private void updateMenuValues() {
        // Confirm is -5 or the 5 key on any screen. On the pause (7), championship (9) and
        // settings (3) screens, -6 or the star key also confirms.
        boolean confirm = (pressedKeys & 0x80010) != 0 || (pressedKeys & 0x18000) != 0 && (screenId == 7 || screenId == 9 || screenId == 3);
        if (confirm) {
            switch (menuItems[this.menuCursor]) {
                default:
                    break;
                case 39:
                    // Reset item: bars return to their midpoint of 125, item 50 returns to 0, and
                    // item 118 returns to its second choice. The live settings follow.
                    for (int index = 0; index < this.menuValues.length; ++index) {
                        switch (menuItems[index]) {
                            case 48:
                                this.menuValues[index] = 125;
                                raceScreen.accelRate = 125;
                                break;
                            case 49:
                                this.menuValues[index] = 125;
                                raceScreen.brakeRate = 125;
                                break;
                            case 50:
                                this.menuValues[index] = 0;
                                raceScreen.difficulty = 0;
                                break;
                            case 118:
                                this.menuValues[index] = 1;
                        }
                    }
                    break;
                // Resumes the race. The race and lap start times move forward by the length of the
                // pause, so a 4000 ms pause moves both by 4000 and the clocks continue where they
                // stopped.
                case 131:
                    pauseEnd = frameTime;
                    raceScreen.lapStartTime += pauseEnd - pauseStart;
                    raceScreen.raceStartTime += pauseEnd - pauseStart;
                    racePaused = false;
                    gameState = 3;
                    // Restarting the frame timing here keeps the paused time out of the fixed-step
                    // accumulator.
                    lastFrameTime = frameTime;
                    framesThisSecond = 0L;
                    --screenId;
                    break;
                case 133:
                    // Returns to the title with its first item selected.
                    this.savedCursor = 0;
                    this.setScreen(0);
                    if (screenId == 7) {
                        this.loadMenuImages(true);
                    }
                    racePaused = false;
                    return;
                case 157:
                    this.setScreen(10);
                    return;
                // Returns to track selection, on the track the championship has reached.
                case 158:
                    this.setScreen(1);
                    currentTrack = lastTrack;
                    return;
                // Item 198 toggles name editing. Starting an edit hands the current name to a new
                // NameEditor and swaps the footer texts; ending it takes the edited name back.
                case 198:
                    if (!nameEditing) {
                        this.nameEditor = new NameEditor(playerName);
                        this.titleText = texts[199];
                        this.footerText = texts[200];
                    } else {
                        playerName = this.nameEditor.name;
                        this.titleText = texts[129];
                        this.footerText = texts[209];
                    }
                    nameEditing = !nameEditing;
                    break;
            }
        }
        // The championship screen has no values to change.
        if (screenId == 9) {
            return;
        }
        // Left is -3 or the 4 key; right is -5, -4, 5 or 6. Since -5 and 5 also confirm,
        // confirming a choice row also steps it forward.
        boolean stepBack = (pressedKeys & 0x1008) != 0;
        boolean stepForward = (pressedKeys & 0x82030) != 0;
        // On the settings screen, -6 and the star key also step forward.
        if (screenId == 3) {
            stepForward = stepForward || (pressedKeys & 0x18000) != 0;
        }
        if (stepBack || stepForward) {
            if (stepForward) {
                // Bars (-2) move in steps of 25 between 0 and 250: right from 225 gives 250, and
                // at 250 the method returns without touching the live setting; left from 25 or
                // below gives 0. Choice rows wrap, so right on the last option gives 0 and left on
                // 0 gives the last.
                if (menuOptions[this.menuCursor][0] == -2) {
                    if (this.menuValues[this.menuCursor] >= 250) {
                        return;
                    }
                    this.menuValues[this.menuCursor] += 25;
                } else {
                    int lastOption = menuOptions[this.menuCursor].length - 1;
                    if (this.menuValues[this.menuCursor] < lastOption) {
                        ++this.menuValues[this.menuCursor];
                    } else {
                        this.menuValues[this.menuCursor] = 0;
                    }
                }
            }
            if (stepBack) {
                if (menuOptions[this.menuCursor][0] == -2) {
                    if (this.menuValues[this.menuCursor] <= 25) {
                        this.menuValues[this.menuCursor] = 0;
                    } else {
                        this.menuValues[this.menuCursor] -= 25;
                    }
                } else if (this.menuValues[this.menuCursor] > 0) {
                    --this.menuValues[this.menuCursor];
                } else {
                    int lastOption = menuOptions[this.menuCursor].length - 1;
                    this.menuValues[this.menuCursor] = lastOption;
                }
            }
            // Copies the new value into the setting it controls. Item ids not listed here change
            // only menuValues.
            switch (menuItems[this.menuCursor]) {
                case 36:
                    // AI rivals are on when option 0 is chosen.
                    RaceScreen.aiEnabled = this.menuValues[this.menuCursor] == 0;
                    break;
                case 37:
                    Rival.aggression = (byte)this.menuValues[this.menuCursor];
                    break;
                case 38:
                    Rival.skill = (byte)this.menuValues[this.menuCursor];
                    break;
                case 48:
                    raceScreen.accelRate = this.menuValues[this.menuCursor];
                    break;
                case 49:
                    raceScreen.brakeRate = this.menuValues[this.menuCursor];
                    break;
                case 50:
                    raceScreen.difficulty = this.menuValues[this.menuCursor];
                    break;
                case 116:
                    musicOn = (this.menuValues[this.menuCursor] == 0);
                    soundManager.musicEnabled = musicOn;
                    // The music stops, or starts again when switched back on.
                    soundManager.stopAll();
                    soundManager.play(0);
                    break;
                case 117:
                    hintsOn = this.menuValues[this.menuCursor] == 0;
                    break;
                case 118:
                    // Item 118 is left out of raceLaps in raceMode 0.
                    if (raceMode == 0) {
                        return;
                    }
                    // The chosen option's text is a number: an option whose text is 6 sets
                    // raceLaps to 6.
                    raceLaps = Integer.parseInt(texts[menuOptions[this.menuCursor][this.menuValues[this.menuCursor]]]);
                    break;
                // Stepping onto item 133 also leaves for the title screen.
                case 133:
                    this.setScreen(0);
                    racePaused = false;
                    return;
            }
        }
    }

    /**
     * Menu logic for each frame: moves the cursor with up and down, then handles the keys for the
     * current screen.
     */
    private void updateMenu() {
        // Down is -2 or the 8 key and wraps from the last row to the first. While a name is being
        // edited, only -2 moves the cursor, and it ends the edit first; the 8 key does not move it
        // then.
        if ((pressedKeys & 0x880) != 0) {
            if (nameEditing && (pressedKeys & 0x800) != 0) {
                playerName = this.nameEditor.name;
                nameEditing = false;
                this.titleText = texts[129];
                this.footerText = texts[209];
            }
            if ((nameEditing && (pressedKeys & 0x800) != 0) || !nameEditing) {
                if (this.menuCursor < menuItems.length - 1) {
                    ++this.menuCursor;
                } else {
                    this.menuCursor = 0;
                }
            }
        }
        // Up mirrors down with -1 or the 2 key, wrapping from the first row to the last.
        if ((pressedKeys & 0x402) != 0) {
            if (nameEditing && (pressedKeys & 0x400) != 0) {
                playerName = this.nameEditor.name;
                nameEditing = false;
                this.titleText = texts[129];
                this.footerText = texts[209];
            }
            if ((nameEditing && (pressedKeys & 0x400) != 0) || !nameEditing) {
                if (this.menuCursor > 0) {
                    --this.menuCursor;
                } else {
                    this.menuCursor = menuItems.length - 1;
                }
            }
        }
        // The label lets a choice inside a nested switch leave the screen switch at once.
        screenSwitch:
        switch (screenId) {
            case 0:
                // Title screen: confirm opens the screen for the chosen entry and remembers the
                // cursor for the return.
                if ((pressedKeys & 0x80010) != 0 || (pressedKeys & 0x18000) != 0) {
                    this.savedCursor = this.menuCursor;
                    switch (titleItems[this.menuCursor]) {
                        case 4:
                            this.setScreen(12);
                            break screenSwitch;
                        case 5:
                            this.setScreen(13);
                            break screenSwitch;
                        case 6:
                            this.setScreen(3);
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        case 7:
                            this.setScreen(4);
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        case 8:
                            this.setScreen(5);
                            this.aboutText = "";
                            // Joins texts 141 to 145 with '|', the separator later passed to
                            // drawWrapped.
                            for (int index = 0; index < 5; ++index) {
                                this.aboutText += texts[141 + index] + "|";
                            }
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        case 9:
                            this.setScreen(6);
                            menuItems = exitItems;
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                    }
                    break;
                }
                break;
            // Track selection: -6 or the star key goes on to race setup, and -7 or the pound key
            // goes back to mode selection. Outside championships, left and right change the track
            // within 0 to 17 and refresh the values shown.
            case 1:
                ++tickCounter;
                if ((pressedKeys & 0x18000) != 0) {
                    this.setScreen(8);
                }
                if ((pressedKeys & 0x24000) != 0) {
                    this.setScreen(12);
                }
                // A championship fixes the track, so it cannot be changed here.
                if (raceMode != 3) {
                    if ((pressedKeys & 0x1008) != 0 && currentTrack > 0) {
                        --currentTrack;
                        this.applyMenuValues();
                    }
                    if ((pressedKeys & 0x2020) != 0 && currentTrack < trackNames.length - 1) {
                        ++currentTrack;
                        this.applyMenuValues();
                    }
                    break;
                }
                break;
            // Pre-race pages: a confirm key moves through pages, and the last page starts
            // loading. In championship mode it also saves, forces 2 laps and turns the AI off. The
            // previous raceLaps is stored first, because lapCount is overwritten here.
            case 2:
                if ((pressedKeys & 0x98010) != 0) {
                    if (pageIndex < pages.length - 1) {
                        this.selectPage(pageIndex + 1);
                    } else if (raceMode == 3) {
                        this.persistGame(true);
                        gameState = 4;
                        this.freeMenuImages();
                        loadStep = 0;
                        raceLaps = RaceScreen.lapCount;
                        RaceScreen.lapCount = 2;
                        RaceScreen.aiEnabled = false;
                        qualifying = true;
                        soundManager.stopAll();
                        soundManager.play(0);
                    } else {
                        gameState = 4;
                        this.freeMenuImages();
                        loadStep = 0;
                        qualifying = true;
                        soundManager.stopAll();
                        soundManager.play(0);
                    }
                }
                // Back goes to the previous page while pageIndex is above 1. From page 1 or 0 it
                // returns to track selection.
                if ((pressedKeys & 0x24000) != 0) {
                    if (pageIndex > 1) {
                        this.selectPage(pageIndex - 1);
                    } else {
                        this.setScreen(1);
                    }
                }
                this.updateMenuValues();
                return;
            // Settings and championship screens: while a name is being edited, every key goes to
            // the editor except -7 or the pound key, which keeps the edited name and ends the
            // edit.
            case 3:
            case 9:
                if (nameEditing) {
                    if ((pressedKeys & 0x24000) != 0) {
                        playerName = this.nameEditor.name;
                        nameEditing = false;
                        this.titleText = texts[129];
                        this.footerText = texts[209];
                    }
                    this.nameEditor.update(pressedKeys, frameTime);
                    return;
                }
                // Leaving settings puts the title cursor back on row 2; leaving the championship
                // screen puts it on row 0.
                if ((pressedKeys & 0x24000) != 0) {
                    if (screenId == 3) {
                        this.savedCursor = 2;
                    } else {
                        this.savedCursor = 0;
                    }
                    this.setScreen(0);
                }
                this.updateMenuValues();
                break;
            // Help: -6 or the star key turns to page 2 and then leaves for the title; -7 or the
            // pound key goes back a page, or out from page 1. helpPage changes even when the
            // screen is left, and entering the screen resets it to 1.
            case 4:
                {
                    if ((pressedKeys & 0x18000) != 0) {
                        if (this.helpPage == 1) {
                            this.footerText = texts[133];
                        } else if (this.helpPage == 2) {
                            this.setScreen(0);
                        }
                        ++this.helpPage;
                    }
                    if ((pressedKeys & 0x24000) != 0) {
                        if (this.helpPage == 1) {
                            this.setScreen(0);
                        } else if (this.helpPage == 2) {
                            this.footerText = texts[128];
                        }
                        --this.helpPage;
                        return;
                    }
                    break;
                }
            // About works the same way, except that the 5 key also goes back.
            case 5:
                {
                    if ((pressedKeys & 0x18000) != 0) {
                        if (this.aboutPage == 1) {
                            this.footerText = texts[133];
                        } else if (this.aboutPage == 2) {
                            this.setScreen(0);
                        }
                        ++this.aboutPage;
                    }
                    if ((pressedKeys & 0x24010) != 0) {
                        if (this.aboutPage == 1) {
                            this.setScreen(0);
                        } else if (this.aboutPage == 2) {
                            this.footerText = texts[128];
                        }
                        --this.aboutPage;
                        return;
                    }
                    break;
                }
            // Exit confirmation: item 114 sets gameState to 0, which ends the loop in run(). Item
            // 115, -7 or the pound key returns to the title.
            case 6:
                if ((pressedKeys & 0x24000) != 0) {
                    this.setScreen(0);
                }
                if ((pressedKeys & 0x80010) != 0 || (pressedKeys & 0x18000) != 0) {
                    switch (exitItems[this.menuCursor]) {
                        case 114:
                            gameState = 0;
                            return;
                        case 115:
                            this.setScreen(0);
                            break;
                    }
                    return;
                }
                break;
            case 7:
                this.updateMenuValues();
                return;
            // Race setup: -6 or the star key applies the difficulty, sets the laps and starts race
            // loading. Quick race and championship first run a 2-lap qualifying through
            // setUpQualifying.
            case 8:
                if ((pressedKeys & 0x18000) != 0) {
                    raceScreen.applyDifficulty();
                    switch (raceMode) {
                        case 2:
                            // Quick-race settings: the race's laps come from item 118's current
                            // choice, and fall back to 4 if the item is not in the list.
                            int laps = 4;
                            for (int index = 0; index < this.menuValues.length; ++index) {
                                if (menuItems[index] == 118) {
                                    laps = Integer.parseInt(texts[quickRaceOptionValues[index][this.menuValues[index]]]);
                                    break;
                                }
                            }
                            setUpQualifying(laps);
                            break;
                        case 3:
                            setUpQualifying(4);
                            break;
                        // Every other mode races 4 laps.
                        default:
                            raceLaps = 4;
                            RaceScreen.lapCount = 4;
                            break;
                    }
                    gameState = 4;
                    this.freeMenuImages();
                    loadStep = 0;
                    soundManager.stopAll();
                    soundManager.play(0);
                    lastFrameTime = frameTime;
                }
                if ((pressedKeys & 0x24000) != 0) {
                    this.setScreen(1);
                }
                this.updateMenuValues();
                return;
            // New championship prompt: item 114 clears all rival points and the score and goes to
            // track selection at track 0. Item 115, -7 or the pound key returns to the
            // championship screen.
            case 10:
                if ((pressedKeys & 0x224000) != 0) {
                    this.setScreen(9);
                    return;
                }
                if ((pressedKeys & 0x98010) != 0) {
                    switch (menuItems[this.menuCursor]) {
                        case 114:
                            this.setScreen(1);
                            currentTrack = 0;
                            lastTrack = 0;
                            for (int index = 0; index < 22; ++index) {
                                this.points[index] = 0;
                            }
                            score = 0;
                            break;
                        case 115:
                            this.setScreen(9);
                            break screenSwitch;
                    }
                    return;
                }
                break;
            // Championship end: any confirm clears the finished championship (lastTrack -1, points
            // and score 0), saves and returns to the title.
            case 11:
                if ((pressedKeys & 0x98010) != 0) {
                    this.savedCursor = 0;
                    this.setScreen(0);
                    this.newScoreFlag = false;
                    lastTrack = -1;
                    for (int index = 0; index < 22; ++index) {
                        this.points[index] = 0;
                    }
                    score = 0;
                    this.persistGame(true);
                    break;
                }
                break;
            // Mode selection: each mode sets raceMode and its page list before opening track
            // selection.
            case 12:
                if ((pressedKeys & 0x80010) != 0 || (pressedKeys & 0x18000) != 0) {
                    this.savedCursor = this.menuCursor;
                    switch (modeItems[this.menuCursor]) {
                        case 0:
                            raceMode = 2;
                            this.pages = GameConstants.quickRacePages;
                            this.setScreen(1);
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        // Championship resumes at lastTrack, or at track 0 when there is none, and
                        // asks first when one is under way.
                        case 1:
                            currentTrack = lastTrack;
                            if (currentTrack == -1) {
                                currentTrack = 0;
                            }
                            raceMode = 3;
                            this.pages = GameConstants.championshipPages;
                            System.out.println("LAST TRACK : " + lastTrack);
                            if (lastTrack >= 0) {
                                this.setScreen(9);
                            } else {
                                this.setScreen(1);
                            }
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        case 2:
                            raceMode = 0;
                            this.pages = GameConstants.practicePages;
                            raceScreen.cinematic = true;
                            this.setScreen(1);
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        // Single race: skips the menus and loads a random track with 4 laps and AI
                        // rivals, without qualifying.
                        case 3:
                            raceMode = 1;
                            RaceScreen.lapCount = 4;
                            RaceScreen.aiEnabled = true;
                            gameState = 4;
                            this.freeMenuImages();
                            loadStep = 0;
                            qualifying = false;
                            currentTrack = randomBelow(18);
                            soundManager.stopAll();
                            soundManager.play(0);
                            break screenSwitch;
                        case 129:
                            this.savedCursor = 0;
                            this.setScreen(0);
                            break screenSwitch;
                    }
                } else if ((pressedKeys & 0x24000) != 0) {
                    this.savedCursor = 0;
                    this.setScreen(0);
                    return;
                }
                break;
            case 13:
                if ((pressedKeys & 0x24000) != 0) {
                    this.setScreen(0);
                    return;
                }
                break;
        }
    }

    /**
     * Switches to menu screen newScreen. It resets the cursor, attaches the item tables the screen
     * edits and sets the footer texts. applyMenuValues at the end runs on whatever tables are
     * attached by then.
     */
    public final void setScreen(int newScreen) {
        this.menuCursor = 0;
        screenId = newScreen;
        switch (screenId) {
            case 0:
                // Title: reloads the menu images if a race freed them, drops the item tables and
                // puts the cursor back on savedCursor.
                if (!this.menuLoaded) {
                    this.loadMenuImages(true);
                }
                this.menuValues = null;
                menuItems = null;
                this.titleText = "";
                this.footerText = texts[130];
                this.menuCursor = this.savedCursor;
                break;
            case 1:
                this.titleText = texts[129];
                this.footerText = texts[139];
                // Only quick race and championship keep their lap count; the other modes reset it
                // to 4.
                if (raceMode != 3 && raceMode != 2) {
                    RaceScreen.lapCount = 4;
                }
                // Clears the race screen's message and event queue state before a new race is set
                // up.
                RaceScreen.currentMessage = -1;
                RaceScreen.eventWrite = -1;
                RaceScreen.eventRead = 0;
                RaceScreen.lastEventTime = -1L;
                this.selectPage(0);
                break;
            case 2:
                this.titleText = texts[129];
                this.footerText = texts[139];
                break;
            case 3:
                menuItems = GameConstants.settingsItems;
                this.menuOptions = GameConstants.settingsOptionValues;
                this.menuValues = this.settingsValues;
                this.titleText = texts[129];
                this.footerText = texts[209];
                break;
            case 4:
                this.titleText = texts[129];
                this.footerText = texts[128];
                this.helpPage = 1;
                break;
            case 5:
                this.titleText = texts[129];
                this.footerText = texts[128];
                this.aboutPage = 1;
                break;
            case 6:
                this.titleText = texts[129];
                this.footerText = texts[130];
                break;
            case 7:
                menuItems = GameConstants.pauseItems;
                this.menuOptions = GameConstants.pauseOptionValues;
                this.menuValues = this.pauseValues;
                this.titleText = "";
                this.footerText = texts[130];
                break;
            case 8:
                // Quick race edits quickRaceValues, and the other modes share raceSetupValues.
                if (raceMode == 2) {
                    menuItems = GameConstants.quickRaceItems;
                    this.menuOptions = GameConstants.quickRaceOptionValues;
                    this.menuValues = this.quickRaceValues;
                    break;
                }
                menuItems = raceSetupItems;
                this.menuOptions = raceSetupOptionValues;
                this.menuValues = this.raceSetupValues;
                break;
            case 9:
                menuItems = GameConstants.championshipItems;
                this.menuOptions = null;
                this.menuValues = null;
                this.titleText = texts[129];
                this.footerText = texts[130];
                break;
            case 10:
                menuItems = GameConstants.newChampionshipItems;
                this.menuOptions = null;
                this.menuValues = null;
                this.titleText = texts[129];
                this.footerText = texts[130];
                break;
            case 11:
                try {
                    // Loads the end-of-championship images. Only ranks 1 and 2 (trophyIndex 1 or
                    // 2) get a flag image. If the load fails, championshipImage stays as it was.
                    DataReader.openArchive("/levels.lib", false);
                    this.championshipImage = Image.createImage(DataReader.getBytes(23), 0, DataReader.getBytes(23).length);
                    DataReader.releaseBytes(23);
                    if (this.trophyIndex < 3) {
                        switch (this.trophyIndex) {
                            case 1:
                                this.flagImage = Image.createImage(DataReader.getBytes(24), 0, DataReader.getBytes(24).length);
                                DataReader.releaseBytes(24);
                                break;
                            case 2:
                                this.flagImage = Image.createImage(DataReader.getBytes(25), 0, DataReader.getBytes(25).length);
                                DataReader.releaseBytes(25);
                        }
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 12:
                this.titleText = texts[129];
                this.footerText = texts[130];
                // Puts the cursor on a row chosen by raceMode: raceMode 0 on row 1, 1 on row 0,
                // and 2 and 3 on the row of the same number.
                switch (raceMode) {
                    case 0:
                        this.menuCursor = 1;
                        break;
                    case 1:
                        this.menuCursor = 0;
                        break;
                    case 2:
                        this.menuCursor = 2;
                        break;
                    case 3:
                        this.menuCursor = 3;
                        break;
                    default:
                        this.menuCursor = 0;
                        break;
                }
                break;
            case 13:
                this.titleText = texts[129];
                this.footerText = "";
                break;
            default:
                break;
        }
        // Runs last, so the values the new screen shows match the current settings.
        this.applyMenuValues();
    }
    /**
     * Fills menuValues from the live settings for each item id it knows, and leaves the other rows
     * as they are. Does nothing when no table is attached.
     */
    private void applyMenuValues() {
        if (this.menuValues == null || menuItems == null) {
            return;
        }

        for (int index = 0; index < this.menuValues.length; ++index) {
            switch (menuItems[index]) {
                // Track statistics follow currentTrack, so changing the track calls this again.
                case 14:
                    this.menuValues[index] = trackStars[currentTrack];
                    break;
                case 15:
                    this.menuValues[index] = trackWins[currentTrack];
                    break;
                case 16:
                    this.menuValues[index] = trackPoints[currentTrack];
                    break;
                case 17:
                    this.menuValues[index] = trackRaces[currentTrack];
                    break;
                case 37:
                    this.menuValues[index] = Rival.aggression;
                    break;
                case 38:
                    this.menuValues[index] = Rival.skill;
                    break;
                // Music and hints show option 0 when they are on.
                case 116:
                    this.menuValues[index] = musicOn ? 0 : 1;
                    break;
                case 117:
                    this.menuValues[index] = hintsOn ? 0 : 1;
                    break;
                case 118:
                    this.menuValues[index] = 0;
                    // Finds the option whose number equals raceLaps. If none match, the value
                    // stays 0.
                    for (int index2 = 0; index2 < quickRaceOptionValues[0].length; ++index2) {
                        if (raceLaps == Integer.parseInt(texts[quickRaceOptionValues[0][index2]])) {
                            this.menuValues[index] = index2;
                            break;
                        }
                    }
                    break;
                // A best time of -1 (none) is shown as 0.
                case 202:
                    this.menuValues[index] = trackBestTime[currentTrack];
                    if (this.menuValues[index] == -1) {
                        this.menuValues[index] = 0;
                        break;
                    }
            }
        }
    }
    /**
     * Race frame: -6 or the star key pauses into the pause menu. Otherwise the race advances in
     * fixed 40 ms steps.
     */
    private void updateRace() {
        if ((pressedKeys & 0x18000) != 0) {
            racePaused = true;
            pauseStart = frameTime;
            // While the race clock runs, the time since raceStartTime is banked into elapsedTime.
            if (RaceScreen.raceState == 1) {
                raceScreen.elapsedTime += frameTime - raceScreen.raceStartTime;
            }
            gameState = 2;
            this.setScreen(7);
        }
        if (!racePaused) {
            // Fixed-step timing: a 95 ms frame plus 10 ms carried over gives two updates and
            // leaves 25 ms.
            accumulatedTime += frameTime - lastFrameTime;
            lastFrameTime = frameTime;
            // After a gap of more than a second, the backlog is cut to one step instead of being
            // caught up.
            if (accumulatedTime > 1000L) {
                accumulatedTime = 40L;
            }
            while (accumulatedTime >= 40L) {
                raceScreen.updateRace();
                accumulatedTime -= 40L;
            }
        }
    }

    /**
     * Draws the race scene into the Graphics of the current paint.
     */
    private static void paintRaceView() {
        raceScreen.paint(screenGraphics);
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths, padding seconds and hundredths to two
     * digits. Example: 83456 is 1 minute, 23 seconds and 45 hundredths, "1:23:45", and 5070 gives
     * "0:05:07".
     */
    public static String formatTime(long millis) {
        int seconds = (int) millis / 1000;
        int milliseconds = (int) millis % 1000;
        int minutes = seconds / 60;
        int secs = seconds % 60;
        int hundredths = milliseconds / 10;
        String minutesPart = minutes + ":";
        String secondsPart;
        if (secs < 10) {
            secondsPart = minutesPart + "0" + secs + ":";
        } else {
            secondsPart = minutesPart + secs + ":";
        }
        String result;
        if (hundredths < 10) {
            result = secondsPart + "0" + hundredths;
        } else {
            result = secondsPart + hundredths;
        }
        return result;
    }

    /**
     * Draws the race HUD over the scene: dashboard, place, rev needle, speed, gear, lap and
     * lap-time boxes, a minimap of the road behind, and a bar showing rivals near the player.
     */
    public static void paintHud() {
        // Resets the clip to the 176 by 208 screen before drawing.
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(RaceScreen.stripeColorA);
        screenGraphics.fillRect(0, 188, 176, 20);
        screenGraphics.drawImage(dashboardImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
        // The place out of 23 is hidden in practice and in qualifying.
        if (raceMode != 0 && !qualifying) {
            fontSmall.draw(screenGraphics, "POS    /23", 2, 190, 0);
            fontMedium.draw(screenGraphics, raceScreen.racePosition + "", 38, 190, 2);
        }
        // Maps revRatio 0..255 to a needle angle from 180 degrees down to 45 degrees. The sin
        // and cos values are scaled by 256, so the shift by 8 gives a needle 16 pixels long.
        int angle = 180 - raceScreen.revRatio * 135 / 255;
        // Example: revRatio 255 gives 45 degrees. With sine and cosine near 181, the needle ends
        // about 11 pixels right of and above (130, 207).
        int needleX = 16 * raceScreen.cosDegrees(angle) >> 8;
        int needleY = 16 * raceScreen.sinDegrees(angle) >> 8;
        screenGraphics.setColor(0);
        screenGraphics.drawLine(130, 207, 130 + needleX, 207 - needleY);
        // The speed shown is speed * 220 / 256 at difficulty 0, or speed * 240 / 256 otherwise,
        // plus 1 from 200 up. Speed 128 shows 110, and speed 256 shows 221.
        if (raceScreen.difficulty == 0) {
            fontSmall.draw(screenGraphics, "" + (raceScreen.speed * 220 >> 8 < 200 ? raceScreen.speed * 220 >> 8 : (raceScreen.speed * 220 >> 8) + 1), 174, 197, 2);
        } else {
            fontSmall.draw(screenGraphics, "" + (raceScreen.speed * 240 >> 8 < 200 ? raceScreen.speed * 240 >> 8 : (raceScreen.speed * 240 >> 8) + 1), 174, 197, 2);
        }
        fontSmall.draw(screenGraphics, "" + raceScreen.gearIndex, 149, 197, 2);
        if (raceMode != 0) {
            screenGraphics.setColor(0x9a0002);
            screenGraphics.fillRect(1, 2, 68, 16);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(1, 2, 68, 16);
            String lapText = "LAP    /" + RaceScreen.lapCount;
            fontSmall.draw(screenGraphics, lapText, 5, 7, 0);
            // The lap number is lapsCompleted + 1 before raceState 2, and lapCount after.
            if (RaceScreen.raceState < 2) {
                fontMedium.draw(screenGraphics, (raceScreen.lapsCompleted + 1) + "", 41, 6, 2);
            } else {
                fontMedium.draw(screenGraphics, RaceScreen.lapCount + "", 41, 6, 2);
            }
        }
        screenGraphics.setColor(0x9a0002);
        screenGraphics.fillRect(118, 2, 55, 16);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(118, 2, 55, 16);
        fontSmall.draw(screenGraphics, "LAP TIME", 169, 7, 2);
        screenGraphics.setColor(RaceScreen.stripeColorA);
        screenGraphics.fillRect(118, 19, 55, 16);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(118, 19, 55, 16);
        // The lap time runs in raceState 1, reads 0:00:00 before it, and shows currentLapTime
        // after it.
        if (RaceScreen.raceState == 1) {
            fontSmall.draw(screenGraphics, formatTime(frameTime - raceScreen.lapStartTime), 169, 23, 2);
        } else if (RaceScreen.raceState < 1) {
            fontSmall.draw(screenGraphics, formatTime(0L), 169, 23, 2);
        } else {
            fontSmall.draw(screenGraphics, formatTime(raceScreen.currentLapTime), 169, 23, 2);
        }
        // Minimap: walks the 19 segments before segmentCounter, adding each curve (shifted right
        // by 8) to heading. It draws a 2-pixel-wide line whose points lie 2 * (19 - step) pixels
        // from (20, 187) in the heading direction. The clip is narrowed to the map box and
        // restored afterwards.
        int heading = 0;
        int lastX = 20;
        int lastY = 187;
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(0, 151, 42, 36);
        screenGraphics.setColor(0xffffff);
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(0, 151, 42, 36);
        for (int step = 19; step > 0; --step) {
            // Adding roadLength before the modulo keeps the index positive near the start of the
            // road.
            heading += raceScreen.segmentCurve[(raceScreen.segmentCounter - step + raceScreen.roadLength) % raceScreen.roadLength] >> 8;
            int offsetX = ((20 - step - 1) * raceScreen.sinDegrees(heading) >> 8) * 2;
            int offsetY = ((20 - step - 1) * raceScreen.cosDegrees(heading) >> 8) * 2;
            screenGraphics.drawLine(lastX, lastY, 20 + offsetX, 187 - offsetY);
            screenGraphics.drawLine(lastX + 1, lastY, 20 + offsetX + 1, 187 - offsetY);
            lastX = 20 + offsetX;
            lastY = 187 - offsetY;
        }
        screenGraphics.setColor(0xff7b31);
        screenGraphics.fillRoundRect(19, 182, 5, 5, 3, 3);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The bar fills the space left of the dashboard, minus margins.
        int barWidth = 176 - dashboardImage.getWidth() - 6 - 10;
        screenGraphics.setColor(0xff7b31);
        screenGraphics.fillRect(12, 201, barWidth, 5);
        screenGraphics.setColor(0x00ff00);
        for (int rival = 0; rival < raceScreen.rivals.length; ++rival) {
            if (!raceScreen.rivals[rival].outOfRace) {
                // A rival's distanceAhead, shifted right by 8, is scaled so that a full road
                // length spans half the bar. Markers are drawn only when they fall inside the bar,
                // and the player sits at its centre.
                int rivalX = (raceScreen.rivals[rival].distanceAhead >> 8) * barWidth / 2 / raceScreen.roadLength;
                if (barWidth / 2 + rivalX > 10 && 10 + barWidth / 2 + rivalX < barWidth) {
                    screenGraphics.fillRect(10 + barWidth / 2 + rivalX, 202, 2, 4);
                }
            }
        }
        screenGraphics.setColor(0xff0000);
        screenGraphics.fillRect(10 + barWidth / 2, 202, 2, 4);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(12, 201, barWidth, 5);
        screenGraphics.setColor(0xff0000);
        screenGraphics.fillTriangle(2, 201, 5, 206, 8, 201);
    }

    /**
     * Splash screen, with a prompt that blinks every 500 ms once loading has reached its waiting
     * step.
     */
    private void paintSplash() {
        if (splashImage != null) {
            screenGraphics.drawImage(splashImage, 0, 0, 0);
        } else {
            screenGraphics.setColor(0x080e2f);
            screenGraphics.fillRect(0, 0, 176, 208);
        }
        if (this.blinkEnabled) {
            if (frameTime - this.blinkTime > 500L) {
                this.blinkOn = !this.blinkOn;
                this.blinkTime = frameTime;
            }
            if (this.blinkOn) {
                fontLarge.drawWrapped(screenGraphics, texts[166], 88, 104, 161, 14, " ,.!", '|', 1);
            }
        }
    }

    /**
     * Sound prompt: the question text centred, with footer texts 114 at the left and 115 at the
     * right.
     */
    private void paintSoundPrompt() {
        this.paintMenuBackground();
        fontMedium.draw(screenGraphics, texts[148], 88, 104, 1);
        paintFooter(texts[114], texts[115]);
    }

    /**
     * Draws the menu background below the top bar, then the top and bottom bars, using flat fills
     * where images are missing.
     */
    private void paintMenuBackground() {
        if (menuBackground != null) {
            screenGraphics.drawImage(menuBackground, 0, menuTopImage.getHeight(), 0);
        } else {
            screenGraphics.setColor(0x080e2f);
            screenGraphics.fillRect(0, 0, 176, 208);
        }
        if (menuTopImage != null) {
            screenGraphics.drawImage(menuTopImage, 0, 0, 0);
        }
        if (menuBottomImage != null) {
            screenGraphics.drawImage(menuBottomImage, 0, 208 - this.menuBottomHeight, 0);
        } else {
            screenGraphics.setColor(0x8d8d8d);
            screenGraphics.fillRect(0, 187, 176, 21);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 187, 176, 187);
        }
    }

    /**
     * Draws the cursor marker with a sideways sway. Every second call moves bounceOffset by
     * bounceDirection and flips the direction once it leaves 0 to 2, so the offset runs 0, 1, 2,
     * 3, 2, 1, 0, -1, 0 and so on.
     */
    private void paintBounceImage(int x, int y) {
        ++tickCounter;
        if (tickCounter >= 2) {
            tickCounter = 0;
            bounceOffset += this.bounceDirection;
            if (bounceOffset > 2 || bounceOffset < 0) {
                this.bounceDirection = -this.bounceDirection;
            }
        }
        // TOP | RIGHT puts the image's right edge at x.
        screenGraphics.drawImage(bounceImage, x + bounceOffset, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a title and a list of text ids 13 pixels apart, starting at menuTop + 20, with the
     * cursor marker centred on the selected row.
     */
    private void paintMenuItems(Graphics graphics, String title, int[] items) {
        this.paintTitle(title);
        int itemY = this.menuTop + 20;
        for (int index = 0; index < items.length; ++index) {
            fontLarge.draw(graphics, texts[items[index]], 12, itemY + index * 13 + 0, 0);
        }
        this.paintBounceImage(9, itemY + this.menuCursor * 13 + (fontLarge.lineHeight >> 1) - 3);
    }

    /**
     * Paints menu screen screenId. Every screen except the pause menu first draws the menu
     * background and the footer.
     */
    private void paintScreen() {
        if (screenId != 7) {
            this.paintMenuBackground();
            paintFooter(this.footerText, this.titleText);
        }

        switch (screenId) {
            case 0:
                // The title and mode screens attach their item lists while painting, and
                // updateMenu reads these for cursor wrapping.
                menuItems = titleItems;
                this.menuOptions = null;
                this.menuValues = null;
                this.paintMenuItems(screenGraphics, texts[133], titleItems);
                break;

            case 1: {
                // Track selection: a heading, the track outline, the side arrows, the track name
                // and the first seven rows of the track info.
                if (raceMode != 3) {
                    fontMedium.draw(screenGraphics, texts[10], 7, this.menuTop - 20, 0);
                } else {
                    fontMedium.draw(screenGraphics, texts[147], 7, this.menuTop - 20, 0);
                }

                int rowY = this.menuTop;
                this.drawTrackMap(currentTrack, rowY);
                rowY += 48;

                // wobbleFrame steps once every three updateMenu ticks and wraps after 5.
                if (tickCounter == 3) {
                    tickCounter = 0;
                    ++wobbleFrame;
                }

                if (wobbleFrame == 6) {
                    wobbleFrame = 0;
                }

                int centerY;
                // The arrows appear only outside championships, and only toward a track that
                // exists: none left of track 0 or right of the last.
                if (raceMode != 3) {
                    centerY = rowY - (lineHeight + 10) / 2;
                    screenGraphics.setColor(0xff7b31);

                    for (int step = 0; step <= 5; ++step) {
                        int halfHeight = 5 - step;
                        if (currentTrack > 0) {
                            screenGraphics.drawLine(10 - step - wobbleFrame + 7, centerY - halfHeight, 10 - step - wobbleFrame + 7, centerY + halfHeight);
                        }

                        if (currentTrack < trackNames.length - 1) {
                            screenGraphics.drawLine(166 + step + wobbleFrame - 7, centerY - halfHeight, 166 + step + wobbleFrame - 7, centerY + halfHeight);
                        }
                    }
                }

                rowY += 13;
                fontMedium.draw(screenGraphics, texts[trackNames[currentTrack]], 88, rowY - 1, 5);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawLine(0, rowY, 176, rowY);
                this.paintItemList(rowY, 7, false);
            }
            break;

            case 2:
                // Pre-race pages: the page's text id is its title, and the list shows seven rows
                // at a time.
                this.paintItemList(this.paintTitleAt(pages[pageIndex]), 7, true);
                break;

            case 3:
                this.paintItemList(this.paintTitleAt(6), -1, true);
                break;

            case 4: {
                // Help shows four wrapped paragraphs per page, each starting 5 pixels below where
                // the previous one ended (fontSmall.lastY).
                int baseY = this.paintTitleAt(7);
                if (helpPage == 1) {
                    fontSmall.drawWrapped(screenGraphics, texts[149], 10, baseY + 5, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[150], 10, baseY + 5 + 0, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[151], 10, baseY + 5 + 0, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[152], 10, baseY + 5 + 0, 156, 8, " .,;!?", '|', 0);
                } else {
                    fontSmall.drawWrapped(screenGraphics, texts[153], 10, baseY + 5, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[154], 10, baseY + 5, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[155], 10, baseY + 5, 156, 8, " .,;!?", '|', 0);
                    baseY = fontSmall.lastY;
                    fontSmall.drawWrapped(screenGraphics, texts[156], 10, baseY + 5, 156, 8, " .,;!?", '|', 0);
                }
            }
            break;

            case 5: {
                int baseY = this.paintTitleAt(8);
                switch (aboutPage) {
                    case 1:
                        fontMedium.drawWrapped(screenGraphics, this.aboutText, 88, baseY + 30, 168, 12, " .!@", '|', 1);
                        break;
                    case 2:
                        fontMedium.drawWrapped(screenGraphics, texts[146], 88, baseY + 10, 174, 12, " .!@", '|', 1);
                }
            }
            break;

            case 6: {
                menuItems = exitItems;
                int titleY = this.menuTop + 30;
                fontSmall.drawWrapped(screenGraphics, texts[136], 88, titleY, 156, fontSmall.lineHeight + 4, " ", '|', 1);
                int itemsY = fontSmall.lastY + 20;

                for (int index = 0; index < exitItems.length; ++index) {
                    fontSmall.draw(screenGraphics, texts[exitItems[index]], 88, itemsY + index * 13, 0);
                }

                this.paintBounceImage(83, itemsY + this.menuCursor * 13 + (fontSmall.lineHeight >> 1) - 3);
            }
            break;

            // Pause menu: the race scene stays visible, with a panel over its top part holding the
            // item list.
            case 7: {
                raceScreen.paint(screenGraphics);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0x080e2f);
                screenGraphics.fillRect(0, 0, 176, PAUSE_PANEL_HEIGHT);
                screenGraphics.setColor(0xff7b31);
                screenGraphics.drawRect(0, 0, 175, PAUSE_PANEL_HEIGHT);
                this.paintItemList(8, -1, true);
            }
            break;

            // Race setup: all rows, then a line for item 50 showing 220 or 240 (the same factors
            // the HUD uses for speed), then the spinning bike.
            case 8: {
                int baseY = this.paintTitleAt(57);
                this.paintItemList(baseY, -1, true);
                int hintY = baseY + this.menuOptions.length * 13 + 20;

                for (int index = 0; index < this.menuValues.length; ++index) {
                    if (menuItems[index] == 50) {
                        fontSmall.draw(screenGraphics, texts[170] + " " + (this.menuValues[index] == 0 ? "220" : "240"), 12, hintY, 0);
                        break;
                    }
                }

                try {
                    this.bikeAnimator.draw(screenGraphics, this.bikeOverlay);
                } catch (Exception ex) {
                    System.out.println("Exception in  draw menu moto :::" + ex.toString());
                }

                // The bike frame advances every 100 ms and wraps after 12 frames.
                if (frameTime - this.lastAnimTime > 100L) {
                    this.bikeAnimator.frame = (this.bikeAnimator.frame + 1) % 12;
                    this.lastAnimTime = frameTime;
                    return;
                }
            }
            break;

            case 9: {
                this.paintTitleAt(1);
                int titleY = this.menuTop + 30;
                fontSmall.drawWrapped(screenGraphics, texts[134], 88, titleY, 166, fontSmall.lineHeight + 2, " ", '|', 1);
                int itemsY = fontSmall.lastY + 20;

                for (int index = 0; index < menuItems.length; ++index) {
                    fontSmall.draw(screenGraphics, texts[menuItems[index]], 73, itemsY + index * 13, 0);
                }

                this.paintBounceImage(68, itemsY + this.menuCursor * 13 + (fontSmall.lineHeight >> 1) - 3);
            }
            break;

            case 10: {
                this.paintTitle("");
                int titleY = this.menuTop + 30;
                fontSmall.drawWrapped(screenGraphics, texts[135], 88, titleY, 156, fontSmall.lineHeight + 2, " ", '|', 1);
                int itemsY = fontSmall.lastY + 20;

                for (int index = 0; index < menuItems.length; ++index) {
                    fontSmall.draw(screenGraphics, texts[menuItems[index]], 83, itemsY + index * 13, 0);
                }

                this.paintBounceImage(78, itemsY + this.menuCursor * 13 + (fontSmall.lineHeight >> 1) - 3);
            }
            break;

            // Championship end: the trophy image is centred on (88, 104). For any place but first,
            // a red patch covers part of it, and either a flag (second and third place,
            // trophyIndex 1 and 2) or the place number is drawn. Example: trophyIndex 4 shows 5
            // followed by text 206.
            case 11: {
                screenGraphics.setColor(0x9a0002);
                screenGraphics.fillRect(0, this.menuTop, 176, 208 - this.menuTop);
                // Centres the championship image around (88, 104).
                int imageY = 104 - this.championshipImage.getHeight() / 2;
                screenGraphics.drawImage(this.championshipImage, 88 - this.championshipImage.getWidth() / 2, imageY, 0);
                fontMedium.draw(screenGraphics, texts[203], 88, 158, 1);
                if (this.trophyIndex != 0) {
                    screenGraphics.setColor(0x9a0002);
                    screenGraphics.fillRect(88 - this.championshipImage.getWidth() / 2 + 24, 104 - this.championshipImage.getHeight() / 2, 32, 53);
                    switch (this.trophyIndex) {
                        case 1:
                            screenGraphics.drawImage(this.flagImage, 88 - this.championshipImage.getWidth() / 2 + 24, imageY, 0);
                            fontMedium.drawWrapped(screenGraphics, texts[204], 88, 172, 170, 12, ", .:", '|', 1);
                            break;
                        case 2:
                            screenGraphics.drawImage(this.flagImage, 88 - this.championshipImage.getWidth() / 2 + 24, imageY, 0);
                            fontMedium.drawWrapped(screenGraphics, texts[205], 88, 172, 170, 12, ", .:", '|', 1);
                            break;
                        default:
                            fontMedium.draw(screenGraphics, (this.trophyIndex + 1) + texts[206], 88, 172, 1);
                    }
                }

                // The high-score notice blinks every 500 ms.
                if (this.newScoreFlag) {
                    if (frameTime - this.blinkTime > 500L) {
                        this.blinkOn = !this.blinkOn;
                        this.blinkTime = frameTime;
                    }
                    if (this.blinkOn) {
                        fontMedium.draw(screenGraphics, texts[127], 88, 10 + this.menuTop, 1);
                    }
                }
            }
            break;

            case 12:
                menuItems = modeItems;
                paintMenuItems(screenGraphics, texts[4], modeItems);
                break;

            // High scores: the ten names with their points.
            case 13: {
                int baseY = this.paintTitleAt(5);

                for (int index = 0; index < 10; ++index) {
                    fontSmall.draw(screenGraphics, this.scoreNames[index], 15, baseY + 10 + index * 13, 0);
                    fontSmall.draw(screenGraphics, this.scores[index] + " points", 106, baseY + 10 + index * 13, 0);
                }
            }
            break;
        }
    }
    /**
     * Standings after a championship race: the top and bottom bars, arrows when rows lie above or
     * below, and nine rows from rankOrder starting at scrollOffset.
     */
    private void paintStandings() {
        screenGraphics.setColor(0x080e2f);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (menuTopImage != null) {
            screenGraphics.drawImage(menuTopImage, 0, 0, 0);
        } else {
            screenGraphics.setColor(0xff7b31);
            screenGraphics.fillRect(0, 0, 176, this.menuTop);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, this.menuTop, 176, this.menuTop);
        }

        int baseY = this.paintTitleAt(137);
        if (menuBottomImage != null) {
            screenGraphics.drawImage(menuBottomImage, 0, 208 - this.menuBottomHeight, 0);
        } else {
            screenGraphics.setColor(0xff7b31);
            screenGraphics.fillRect(0, 187, 176, 21);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 187, 176, 187);
        }

        paintFooter(texts[139], texts[133]);
        baseY += 15;
        screenGraphics.setColor(0x9a0002);

        for (int index = 0; index <= 5; ++index) {
            if (scrollOffset > 0) {
                screenGraphics.drawLine(15 + index, baseY - index - 3, 25 - index, baseY - index - 3);
            }
            if (scrollOffset + 9 < 23) {
                screenGraphics.drawLine(15 + index, baseY + 117 + index + 2, 25 - index, baseY + 117 + index + 2);
            }
        }

        for (int index = 0; index < 9; ++index) {
            int rankIndex = this.rankOrder[index + scrollOffset];
            String name;
            String scoreText;
            // -1 is the player, shown with score; every other entry uses a rival name from text
            // 176 on, with its points. Values below 10 get a leading space to keep the column
            // aligned.
            if (rankIndex == -1) {
                name = playerName;
                if (score < 10) {
                    scoreText = " " + score;
                } else {
                    scoreText = "" + score;
                }
            } else {
                name = texts[176 + rankIndex];
                if (this.points[rankIndex] < 10) {
                    scoreText = " " + this.points[rankIndex];
                } else {
                    scoreText = "" + this.points[rankIndex];
                }
            }
            fontLarge.draw(screenGraphics, (index + 1 + scrollOffset) + ".", 3, baseY, 0);
            fontLarge.draw(screenGraphics, " " + name, 21, baseY, 0);
            fontLarge.draw(screenGraphics, scoreText, 174, baseY, 2);
            baseY += 13;
        }
    }

    /**
     * Scrolls the standings. -7 or the pound key goes to the title. Confirm opens selection for
     * the next track or, after track 17, the championship end, where the score may enter the
     * high-score table.
     */
    private void updateStandings() {
        if ((pressedKeys & 0x402) != 0 && scrollOffset > 0) {
            --scrollOffset;
        }
        if ((pressedKeys & 0x880) != 0 && scrollOffset + 9 < 23) {
            ++scrollOffset;
        }
        if ((pressedKeys & 0x224000) != 0) {
            this.setScreen(0);
            gameState = 2;
            this.loadMenuImages(true);
            this.menuCursor = 0;
        } else if ((pressedKeys & 0x98010) != 0) {
            if (currentTrack + 1 < 18) {
                gameState = 2;
                this.loadMenuImages(true);
                this.pages = GameConstants.championshipPages;
                ++currentTrack;
                this.setScreen(1);
            } else {
                this.setScreen(11);
                if (this.qualifiesForScore(score)) {
                    this.insertScore(score, playerName);
                    this.newScoreFlag = true;
                    this.blinkTime = frameTime;
                }
                gameState = 2;
                this.loadMenuImages(true);
            }
        }
    }

    /**
     * Draws the visible rows of the current item list with their values,
     * scroll arrows and, if requested, the cursor.
     */
    private void paintItemList(int startY, int visibleRows, boolean showCursor) {
        // Rows start 5 pixels below startY and are 13 pixels apart. visibleRows -1 shows every
        // row; otherwise the window scrolls so that the cursor is on its last row, and 7 rows with
        // cursor 9 show rows 3 to 9.
        int rowY = startY;
        rowY += 5;
        int itemCount = menuItems.length;
        int firstRow = 0;
        if (visibleRows != -1 && this.menuCursor >= visibleRows) {
            firstRow = this.menuCursor - visibleRows + 1;
        }
        int endRow = firstRow + visibleRows;
        if (visibleRows == -1 || endRow > menuItems.length) {
            endRow = menuItems.length;
        }
        screenGraphics.setColor(0xff7b31);
        // Scroll arrows bob by 0 to 4 pixels with wobbleFrame. The up arrow shows when rows are
        // hidden above, the down arrow when rows are hidden below.
        int arrowOffset = (wobbleFrame + 3) % 5;
        if (firstRow != 0) {
            screenGraphics.fillTriangle(3, rowY + arrowOffset, 0, rowY + 6 + arrowOffset, 6, rowY + 6 + arrowOffset);
        }
        if (endRow != itemCount) {
            screenGraphics.fillTriangle(3, rowY + visibleRows * 13 - arrowOffset, 0, rowY + visibleRows * 13 - 6 - arrowOffset, 6, rowY + visibleRows * 13 - 6 - arrowOffset);
        }
        int cursorY = startY + 5 + (this.menuCursor - firstRow) * 13 - 2;
        // Only the pause menu fills a highlight bar behind the selected row.
        if (showCursor && screenId == 7) {
            screenGraphics.setColor(0xff7b31);
            screenGraphics.fillRect(1, cursorY, 176, fontLarge.lineHeight + 2);
            screenGraphics.setColor(0x8d8d8d);
        }
        int valueX = this.valueColumnX + 2;
        for (int index = firstRow; index < endRow; ++index) {
            fontSmall.draw(screenGraphics, texts[menuItems[index]], 12, rowY, 0);
            if (this.menuOptions != null && this.menuValues != null) {
                switch (this.menuOptions[index][0]) {
                    // Bar rows: the fill width is value * barWidth / 256. With the 60-pixel bar
                    // from valueColumnX 106, a value of 125 fills 29 pixels and 250 fills 58; a
                    // red line marks the midpoint.
                    case -2:
                        {
                            int barWidth = 176 - this.valueColumnX - 10;
                            int fillWidth = this.menuValues[index] * barWidth >> 8;
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.drawRect(this.valueColumnX + 1, rowY + 1, barWidth - 1, 9);
                            screenGraphics.setColor(0xff7b31);
                            screenGraphics.fillRect(this.valueColumnX + 2, rowY + 2, fillWidth, 8);
                            screenGraphics.setColor(0xff0000);
                            screenGraphics.drawLine(this.valueColumnX + 1 + (barWidth >> 1), rowY + 2, this.valueColumnX + 1 + (barWidth >> 1), rowY + 1 + 8);
                            break;
                        }
                    // Plain numbers, with item 202 shown as a time. The selected row is wrapped in
                    // angle brackets, except on track selection.
                    case -1:
                        if (screenId != 1 && this.menuCursor == index) {
                            if (menuItems[index] == 202) {
                                fontSmall.draw(screenGraphics, "<" + formatTime(this.menuValues[index]) + ">", valueX, rowY, 0);
                                break;
                            }
                            fontSmall.draw(screenGraphics, "<" + this.menuValues[index] + ">", valueX, rowY, 0);
                            break;
                        }
                        if (menuItems[index] == 202) {
                            fontSmall.draw(screenGraphics, formatTime(this.menuValues[index]), valueX, rowY, 0);
                            break;
                        }
                        fontSmall.draw(screenGraphics, "" + this.menuValues[index], valueX, rowY, 0);
                        break;
                    // Item 198 shows the name editor while editing and keeps repaintNeeded raised
                    // so it redraws. Other rows of this kind show the chosen option text.
                    case 47:
                        if (menuItems[index] == 198) {
                            if (nameEditing) {
                                this.nameEditor.draw(screenGraphics, this.valueColumnX, rowY, fontSmall, 0);
                                repaintNeeded = true;
                                break;
                            }
                            fontSmall.draw(screenGraphics, playerName, this.valueColumnX, rowY, 0);
                            break;
                        }
                        fontSmall.draw(screenGraphics, texts[this.menuOptions[index][this.menuValues[index]]], this.valueColumnX, rowY, 0);
                        break;
                    // 60 and 78 mark rows whose text follows the current track, at 60 + track or
                    // 78 + track.
                    case 60:
                        fontSmall.draw(screenGraphics, texts[60 + currentTrack], valueX, rowY, 0);
                        break;
                    case 78:
                        fontSmall.draw(screenGraphics, texts[78 + currentTrack], valueX, rowY, 0);
                        break;
                    default:
                        if (screenId != 1 && this.menuCursor == index) {
                            fontSmall.draw(screenGraphics, "<" + texts[this.menuOptions[index][this.menuValues[index]]] + ">", this.valueColumnX, rowY, 0);
                            break;
                        }
                        fontSmall.draw(screenGraphics, texts[this.menuOptions[index][this.menuValues[index]]], this.valueColumnX, rowY, 0);
                        break;
                }
            }
            rowY += 13;
        }
        // The cursor marker is placed from the cursor row, the same y the highlight bar uses.
        if (showCursor) {
            this.paintBounceImage(9, cursorY + (fontLarge.lineHeight >> 1) - 3);
        }
    }

    /**
     * Draws a title 20 pixels above menuTop and returns menuTop, where callers start their
     * content.
     */
    private int paintTitle(String title) {
        fontMedium.draw(screenGraphics, title, 3, this.menuTop - 20, 0);
        return this.menuTop;
    }

    private int paintTitleAt(int textIndex) {
        return this.paintTitle(texts[textIndex]);
    }

    /**
     * Opens page pageIndex of the current pages and attaches the tables for that page type
     * (56 setup, 57 race options). Any other page shows no item list.
     */
    private void selectPage(int pageIndex) {
        // All tables are cleared first, so a page other than 56 or 57 has no list and
        // applyMenuValues does nothing.
        this.menuCursor = 0;
        menuItems = null;
        this.menuOptions = null;
        this.menuValues = null;
        switch (this.pages[pageIndex]) {
            case 56:
                menuItems = GameConstants.trackInfoItems;
                this.menuOptions = GameConstants.trackInfoOptionValues;
                this.menuValues = this.trackInfoValues;
                break;
            case 57:
                if (raceMode == 2) {
                    menuItems = GameConstants.quickRaceItems;
                    this.menuOptions = GameConstants.quickRaceOptionValues;
                    this.menuValues = this.quickRaceValues;
                    break;
                }
                menuItems = raceSetupItems;
                this.menuOptions = raceSetupOptionValues;
                this.menuValues = this.raceSetupValues;
                break;
            default:
                break;
        }
        this.applyMenuValues();
        this.pageIndex = pageIndex;
    }

    /**
     * Race loading screen: the track text and name, a progress bar filling 132 * loadStep / 5
     * pixels (loadStep 3 gives 79), and either a loading message or, once loading is done, a
     * blinking prompt.
     */
    private void paintLoading() {
        if (showBackground) {
            screenGraphics.setColor(0x080e2f);
            screenGraphics.fillRect(0, 0, 176, 208);
            fontMedium.drawWrapped(screenGraphics, texts[96 + currentTrack], 88, 20, 166, 14, ",.:! ", '|', 1);
        }

        screenGraphics.setColor(0xff7b31);
        screenGraphics.fillRect(22, 168, 132 * loadStep / 5, 5);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(22, 168, 132, 5);

        if (qualifying) {
            fontMedium.draw(screenGraphics, texts[174], 88, 138, 1);
        }

        fontMedium.draw(screenGraphics, texts[trackNames[currentTrack]], 88, 150, 1);

        if (statusShown) {
            screenGraphics.setColor(0x080e2f);
            screenGraphics.fillRect(0, 177, 176, 31);
            if (frameTime - this.blinkTime > 500L) {
                this.blinkOn = !this.blinkOn;
                this.blinkTime = frameTime;
            }
            if (this.blinkOn) {
                fontMedium.draw(screenGraphics, texts[166], 88, 181, 1);
            }
        } else {
            fontMedium.draw(screenGraphics, texts[167] + "...", 88, 178, 1);
        }
    }

    /**
     * Race results table: nine of the 23 rows from scrollOffset, with one-based places padded
     * below 10. -1 in resultOrder is the player, and a time of -1 shows text 172.
     */
    private void paintRankings() {
        screenGraphics.setColor(0x9a0002);

        for (int index = 0; index <= 5; ++index) {
            if (scrollOffset > 0) {
                screenGraphics.drawLine(8 + index, this.menuTop + 13 - index - 4, 18 - index, this.menuTop + 13 - index - 4);
            }
            if (scrollOffset + 9 < 23) {
                screenGraphics.drawLine(8 + index, this.menuTop + 19 + 117 + index + 2, 18 - index, this.menuTop + 19 + 117 + index + 2);
            }
        }

        for (int index = 0; index < 9; ++index) {
            int rowIndex = index + scrollOffset;
            if (rowIndex + 1 < 10) {
                fontMedium.draw(screenGraphics, " " + (rowIndex + 1) + ".", 3, this.menuTop + 19 + index * 13, 0);
            } else {
                fontMedium.draw(screenGraphics, (rowIndex + 1) + ".", 3, this.menuTop + 19 + index * 13, 0);
            }

            int resultIndex = this.resultOrder[rowIndex];
            String name;
            if (resultIndex == -1) {
                name = playerName;
            } else {
                name = texts[176 + resultIndex];
            }

            fontMedium.draw(screenGraphics, " " + name, 21, this.menuTop + 19 + index * 13, 0);
            if (this.resultTimes[rowIndex] != -1L) {
                fontMedium.draw(screenGraphics, formatTime(this.resultTimes[rowIndex]), 174, this.menuTop + 19 + index * 13, 2);
            } else {
                fontMedium.draw(screenGraphics, texts[172], 174, this.menuTop + 19 + index * 13, 2);
            }
        }
    }
    /**
     * After a race that was not qualifying, draws the summary: with AI rivals, the results table;
     * otherwise the total elapsed time, drawn with Graphics.drawString rather than the bitmap
     * fonts.
     */
    private void paintRaceSummary() {
        if (!qualifying) {
            screenGraphics.setColor(0x080e2f);
            screenGraphics.fillRect(0, 0, 176, 208);
            if (menuTopImage != null) {
                screenGraphics.drawImage(menuTopImage, 0, 0, 0);
            } else {
                screenGraphics.setColor(0xff7b31);
                screenGraphics.fillRect(0, 0, 176, this.menuTop);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawLine(0, this.menuTop, 176, this.menuTop);
            }
            int baseY = paintTitleAt(138);
            if (menuBottomImage != null) {
                screenGraphics.drawImage(menuBottomImage, 0, 208 - this.menuBottomHeight, 0);
            } else {
                screenGraphics.setColor(0xff7b31);
                screenGraphics.fillRect(0, 187, 176, 21);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawLine(0, 187, 176, 187);
            }
            if (raceMode == 3) {
                paintFooter(texts[137], "");
            } else {
                paintFooter(texts[133], "");
            }
            screenGraphics.setColor(0);
            fontMedium.draw(screenGraphics, texts[trackNames[currentTrack]], 88, baseY + 2, 1);
            if (RaceScreen.aiEnabled) {
                paintRankings();
            } else {
                screenGraphics.drawString(texts[169] + " = " + formatTime(raceScreen.elapsedTime), 88, 89, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Forgets all keys, so nothing counts as pressed until a key goes down again.
     */
    public static void resetInput() {
        System.out.println("CLEAR");
        prevKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Edge detection: pressedKeys holds the buttons down now that were not down last frame.
     * Example: prevKeys 0x800 and heldKeys 0x810 give 0x10, so a key held down counts only once.
     */
    private void updateInput() {
        if (clearFrames > 0) {
            resetInput();
            --clearFrames;
        } else {
            pressedKeys = ~prevKeys & heldKeys;
            prevKeys = heldKeys;
        }
    }

    /**
     * Runs on the event thread and only records the button in heldKeys; the game thread turns it
     * into a press in the next frame. Key code -11 is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            return;
        }
        heldKeys |= keyToButton(keyCode);
        repaintNeeded = true;
    }

    public final void keyReleased(int keyCode) {
        heldKeys &= ~keyToButton(keyCode);
    }

    // Maps a device key code to its button bit mask.
    private static int keyToButton(int keyCode) {
        // -7 and -6 return two-bit masks that each share a bit with the pound or star key, so
        // checks against 0x24000 or 0x18000 match either key of the pair. Unknown codes give 0.
        switch (keyCode) {
            case -7: return 0x24000;
            case -6: return 0x18000;
            case -5: return 0x80000;
            case -4: return 0x2000;
            case -3: return 0x1000;
            case -2: return 0x800;
            case -1: return 0x400;
            case KEY_POUND: return 0x20000;
            case KEY_STAR: return 0x10000;
            case KEY_NUM0: return 0x200;
            case KEY_NUM1: return 0x1;
            case KEY_NUM2: return 0x2;
            case KEY_NUM3: return 0x4;
            case KEY_NUM4: return 0x8;
            case KEY_NUM5: return 0x10;
            case KEY_NUM6: return 0x20;
            case KEY_NUM7: return 0x40;
            case KEY_NUM8: return 0x80;
            case KEY_NUM9: return 0x100;
        }
        return 0;
    }

    /**
     * Showing and hiding the canvas resume and pause the game.
     */
    public final void showNotify() {
        this.resumeGame();
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * Stops the loop's work. In a race it notes when the pause began, if the race clock is running
     * and no pause is already open, and opens the pause menu so the player resumes from there.
     */
    public final void pauseGame() {
        paused = true;
        if (gameState == 3) {
            if (RaceScreen.raceState == 1 && !racePaused) {
                pauseStart = frameTime;
            }
            gameState = 2;
            this.setScreen(7);
        }
        if (soundManager != null) {
            soundManager.stopAll();
        }
    }

    /**
     * Clears paused and all key state, so keys held while hidden do not register. On the pause
     * menu the race view is painted again.
     */
    public final void resumeGame() {
        paused = false;
        wasHidden = true;
        repaintNeeded = true;
        if (screenId == 7) {
            paintRaceView();
        }
        resetInput();
    }

    private static void logInitDone() {
        log("Init game ended ok");
    }

    /**
     * Opening without create fails when no record store exists, which returns false. Otherwise the
     * store is closed again and true is returned.
     */
    private static boolean hasSaveRecord() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("MotoGP", false);
            System.err.println("hasRMS recSize: " + store.getSize());
        } catch (Exception ex) {
            System.err.println("hasRMS ERROR: failed writing/loading RMS " + ex);
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }
    
    
    /**
     * With save true, writes all progress as one record; with false, reads it back in the same
     * order. Only the first record from the enumeration is used: saving overwrites it, or adds one
     * if none exists. Returns false when opening, reading or writing fails.
     */
    public final boolean persistGame(boolean save) {
        System.out.println("RMS " + save);
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("MotoGP", true);
            System.err.println("recSize: " + store.getSize());
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Layout written: eight settings bytes, 22 rival point bytes, then for each track
                // four statistics bytes and a 4-byte little-endian best time, then the name length
                // and name bytes, a lap count, and ten 4-byte scores each followed by an
                // 8-character name. With the name NAME this comes to 300 bytes. write keeps only
                // the low 8 bits of each value.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(raceScreen.difficulty);
                out.write(raceScreen.accelRate);
                out.write(raceScreen.brakeRate);
                out.write(lastTrack);
                out.write(score);
                // AI is stored as 0 for on, matching the read below.
                out.write(RaceScreen.aiEnabled ? 0 : 1);
                out.write(Rival.aggression);
                out.write(Rival.skill);
                for (int index = 0; index < 22; ++index) {
                    out.write(this.points[index]);
                }
                for (int index = 0; index < 18; ++index) {
                    out.write(trackWins[index]);
                    out.write(trackStars[index]);
                    out.write(trackPoints[index]);
                    out.write(trackRaces[index]);
                    out.write(trackBestTime[index]);
                    out.write(trackBestTime[index] >> 8);
                    out.write(trackBestTime[index] >> 16);
                    out.write(trackBestTime[index] >> 24);
                }
                out.write(playerName.length());
                for (int index = 0; index < playerName.length(); ++index) {
                    out.write(playerName.charAt(index));
                }
                // Stores lapCount when it is 2 or more, otherwise raceLaps.
                if (RaceScreen.lapCount >= 2) {
                    out.write(RaceScreen.lapCount);
                } else {
                    out.write(raceLaps);
                }
                for (int index = 0; index < 10; ++index) {
                    out.write(this.scores[index]);
                    out.write(this.scores[index] >> 8);
                    out.write(this.scores[index] >> 16);
                    out.write(this.scores[index] >> 24);
                    // Short names are padded with spaces to 8 in place, and only the first 8
                    // characters are written.
                    while (this.scoreNames[index].length() < 8) {
                        this.scoreNames[index] += " ";
                    }
                    for (int charIndex = 0; charIndex < 8; ++charIndex) {
                        out.write(this.scoreNames[index].charAt(charIndex));
                    }
                }
                try {
                    byte[] bytes = out.toByteArray();
                    if (enumeration.hasNextElement()) {
                        log("record length  " + bytes.length);
                        store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                    } else {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                } catch (Exception ex) {
                    System.err.println("ERROR: could not save record " + ex.getMessage());
                    return false;
                }
            } else {
                // Reads the fields in the order they were written, using DataReader's readers.
                try {
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    raceScreen.difficulty = DataReader.readShort(input);
                    raceScreen.accelRate = DataReader.readShort(input);
                    raceScreen.brakeRate = DataReader.readShort(input);
                    lastTrack = DataReader.readByte(input);
                    score = DataReader.readShort(input);
                    RaceScreen.aiEnabled = DataReader.readShort(input) == 0;
                    Rival.aggression = (byte)DataReader.readShort(input);
                    Rival.skill = (byte)DataReader.readShort(input);
                    for (int index = 0; index < 22; ++index) {
                        this.points[index] = DataReader.readShort(input);
                    }
                    for (int index = 0; index < 18; ++index) {
                        trackWins[index] = DataReader.readShort(input);
                        trackStars[index] = DataReader.readShort(input);
                        trackPoints[index] = DataReader.readShort(input);
                        trackRaces[index] = DataReader.readShort(input);
                        trackBestTime[index] = DataReader.readInt(input);
                    }
                    short nameLength = DataReader.readShort(input);
                    playerName = "";
                    for (int index = 0; index < nameLength; ++index) {
                        playerName += (char) DataReader.readByte(input);
                    }
                    RaceScreen.lapCount = DataReader.readShort(input);
                    for (int index = 0; index < 10; ++index) {
                        this.scores[index] = DataReader.readInt(input);
                        this.scoreNames[index] = "";
                        for (int charIndex = 0; charIndex < 8; ++charIndex) {
                            this.scoreNames[index] += (char) DataReader.readByte(input);
                        }
                    }
                } catch (InvalidRecordIDException ex) {
                    // No record to read: the enumeration is reset and failure reported.
                    System.err.println("ERROR: failed to find the record");
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception ex) {
            System.err.println("ERROR: failed writing/loading RMS " + ex);
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }

    public static void log(String message) {
        System.out.println(message);
        
    }


    /**
     * Footer texts at the bottom corners, the left one at x 2 and the right one ending at x 174.
     */
    private static void paintFooter(String left, String right) {
        fontSmall.draw(screenGraphics, left, 2, 206, 4);
        fontSmall.draw(screenGraphics, right, 174, 206, 6);
    }

    /**
     * Compares a score against the ten high-score slots: it qualifies where insertScore would
     * place it, at a slot whose score is not higher or which is empty (0).
     */
    private boolean qualifiesForScore(int points) {
        for (int index = 0; index < 10; ++index) {
            if (this.scores[index] <= points || this.scores[index] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first slot whose score is not higher than points or is free (0). That slot and the
     * ones below shift down one, dropping slot 9, and the new entry is stored. Example: scores 50,
     * 40, 30 and points 35 give slot 2, with 30 moving to slot 3.
     */
    private void insertScore(int points, String name) {
        int slot = 0;
        while (slot < 10) {
            if (this.scores[slot] > points && this.scores[slot] != 0) {
                ++slot;
                continue;
            }
            for (int shift = 9; shift > slot; --shift) {
                this.scores[shift] = this.scores[shift - 1];
                this.scoreNames[shift] = this.scoreNames[shift - 1];
            }
            this.scores[slot] = points;
            this.scoreNames[slot] = name;
            return;
        }
    }

    /**
     * Default high scores: the numbers from texts 222 to 231 and the names from texts 212 to 221.
     */
    private void loadDefaultScores() {
        for (int index = 0; index < 10; ++index) {
            this.scores[index] = Integer.parseInt(texts[222 + index]);
            this.scoreNames[index] = texts[212 + index];
        }
    }

    /**
     * Sets up qualifying: raceLaps keeps the laps of the race that follows, while qualifying runs
     * 2 laps with no rivals.
     */
    private static void setUpQualifying(int laps) {
        raceLaps = laps;
        RaceScreen.lapCount = 2;
        qualifying = true;
        RaceScreen.aiEnabled = false;
    }

    /**
     * Records a finished race. It counts the race for the track; in a championship it adds the
     * player's points and advances lastTrack. It then builds the full result table, awards rival
     * points, ranks the standings and saves. Practice stops after the race count and saves nothing
     * here.
     */
    public final void recordRaceResult() {
        ++trackRaces[currentTrack];
        int scoreBefore = score;
        // Championship points by place: 10, 8, 6, 5, 4, 3, 2 and 1 for places 1 to 8, nothing
        // below. A win also counts in trackWins.
        if (raceMode == 3) {
            switch (raceScreen.racePosition) {
                case 1:
                    score += 10;
                    ++trackWins[currentTrack];
                    break;
                case 2:
                    score += 8;
                    break;
                case 3:
                    score += 6;
                    break;
                case 4:
                    score += 5;
                    break;
                case 5:
                    score += 4;
                    break;
                case 6:
                    score += 3;
                    break;
                case 7:
                    score += 2;
                    break;
                case 8:
                    ++score;
            }
            // Adds this race's points to the track's point total.
            trackPoints[currentTrack] += score - scoreBefore;
            // After track 17, lastTrack stays where it is.
            if (currentTrack + 1 < 18) {
                lastTrack = currentTrack + 1;
            }
        }
        System.out.println("creating results !!!!");
        if (raceMode == 0) {
            return;
        }
        try {
            // The player takes slot racePosition - 1, with their own time.
            int position = raceScreen.racePosition - 1;
            this.resultOrder[position] = -1;
            this.resultTimes[position] = raceScreen.elapsedTime;
            int[] finishOrder = new int[22];
            for (int index = 0; index < 22; ++index) {
                finishOrder[index] = -1;
            }
            int remaining = 22;
            // leaders counts rivals 0 to 2 still racing, and out-of-race rivals fill finishOrder
            // from the end.
            int leaders = 3;
            for (int index = 0; index < 22; ++index) {
                // Rivals out of the race are placed at the end of the order, starting from the
                // last slot.
                if (raceScreen.rivals[index].outOfRace) {
                    finishOrder[remaining - 1] = index;
                    --remaining;
                    if (index < 3) {
                        --leaders;
                    }
                }
            }
            // Fills the remaining places with distinct random rivals, with the first places drawn
            // from those of rivals 0 to 2 still in the race. When a duplicate is drawn, index is
            // stepped back so that the place is drawn again.
            for (int index = 0; index < remaining; ++index) {
                // Example: with rival 1 out of the race, finishOrder[21] is 1, remaining is 21 and
                // leaders is 2. Places 0 and 1 are drawn from 0 to 2, and drawing 1 again counts
                // as a duplicate and is redrawn.
                if (index < leaders) {
                    finishOrder[index] = randomBelow(3);
                } else {
                    finishOrder[index] = randomBelow(22);
                }
                for (int other = 0; other < 22; ++other) {
                    if (finishOrder[other] == finishOrder[index] && index != other) {
                        --index;
                        break;
                    }
                }
            }
            // Rivals fill the 22 other slots around the player: those before the player finish
            // earlier and those after finish later. The gap is a DataReader.timeJitter amount
            // whose arguments grow by 1000 per place of separation.
            long finalTime = this.resultTimes[position];
            for (int index = 0; index < 22; ++index) {
                System.out.println(raceScreen.rivals[index].distanceAhead);
                if (index < position) {
                    this.resultOrder[index] = finishOrder[index];
                    // Example: with the player at position 3 (fourth place), the rival at index 0
                    // gets timeJitter(3000, 2000) subtracted from the player's time.
                    this.resultTimes[index] = finalTime - DataReader.timeJitter((position - index) * 1000, (position - index - 1) * 1000);
                } else {
                    this.resultOrder[index + 1] = finishOrder[index];
                    this.resultTimes[index + 1] = finalTime + DataReader.timeJitter((index - position + 1) * 1000, (index - position) * 1000);
                }
            }
            int rankSlot = 22;
            // One time from the bottom of the table is cleared to -1 for each rival out of the
            // race.
            for (int index = 0; index < this.resultOrder.length; ++index) {
                if (this.resultOrder[index] != -1 && raceScreen.rivals[this.resultOrder[index]].outOfRace) {
                    this.resultTimes[rankSlot] = -1L;
                    --rankSlot;
                }
            }
            if (raceMode == 3) {
                // Rivals get the same points by place as the player. The player's slot (-1) and
                // out-of-race rivals are skipped.
                for (int index = 0; index < 23; ++index) {
                    int rivalIndex = this.resultOrder[index];
                    if (rivalIndex != -1 && !raceScreen.rivals[rivalIndex].outOfRace) {
                        switch (index) {
                            case 0:
                                this.points[rivalIndex] += 10;
                                break;
                            case 1:
                                this.points[rivalIndex] += 8;
                                break;
                            case 2:
                                this.points[rivalIndex] += 6;
                                break;
                            case 3:
                                this.points[rivalIndex] += 5;
                                break;
                            case 4:
                                this.points[rivalIndex] += 4;
                                break;
                            case 5:
                                this.points[rivalIndex] += 3;
                                break;
                            case 6:
                                this.points[rivalIndex] += 2;
                                break;
                            case 7:
                                ++this.points[rivalIndex];
                        }
                    }
                }
                // Standings: the 22 rivals plus the player as -1, ordered by points with the
                // highest first, by moving each entry ahead of lower entries before it.
                for (int index = 0; index < 22; ++index) {
                    this.rankOrder[index] = index;
                }
                this.rankOrder[22] = -1;
                for (int index = 1; index < 23; ++index) {
                    int valueA;
                    if (this.rankOrder[index] == -1) {
                        valueA = score;
                    } else {
                        valueA = this.points[this.rankOrder[index]];
                    }
                    for (int other = 0; other < index; ++other) {
                        int valueB;
                        if (this.rankOrder[other] == -1) {
                            valueB = score;
                        } else {
                            valueB = this.points[this.rankOrder[other]];
                        }
                        if (valueA > valueB) {
                            int tmp = this.rankOrder[other];
                            this.rankOrder[other] = this.rankOrder[index];
                            this.rankOrder[index] = tmp;
                        }
                    }
                }
                // trophyIndex becomes the player's 0-based place in the standings.
                for (int index = 0; index < 23; ++index) {
                    if (this.rankOrder[index] == -1) {
                        this.trophyIndex = index;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while building the results is logged, and the save below still runs.
            System.out.println("exceptie rezultate " + ex.toString());
        }
        this.persistGame(true);
    }
      
}
