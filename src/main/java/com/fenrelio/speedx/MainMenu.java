/*
 * Runs the game's title menu as an OpenGL ES 1.x scene: a fogged tunnel flown through in 80 ms
 * segments, with coloured cubes, additive sparks and lit shapes from shipModel, and pages of text
 * labels drawn on top. loadLabels must run with a GL context before enter or drawFrame, because it
 * creates the label textures and every MenuItem array the other methods read. drawFrame is called
 * each frame with the clock; it reads the touch state that onTouch stores, cross-zooms page
 * changes timed from pageChangeTime, and advances the tunnel mesh and the cube pool. Directional
 * input arrives through selectPrevious, selectNext, decreaseValue, increaseValue and
 * activateCurrent, which move the locked selection, change option values, or pass activations to
 * the MenuActionListener of the visible page. Page switches and stage starts are queued on the
 * surface view as tasks, and a pause or the closing fade freezes drawing until drawFrame can shift
 * the intro clock past the frozen time.
 */
package com.fenrelio.speedx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.util.ObjectPool;
import com.fenrelio.util.SoundManager;
import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLMatrix;
import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.particle.ParticleSystem;
import com.fenrelio.glu.particle.RandomEmitter;
import com.fenrelio.glu.particle.Range;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.speedx.gamedata.CustomRaceConfig;
import com.fenrelio.speedx.gamedata.Level;
import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.Upgrades;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Registered as the surface view's touch listener by enter; touches only record state, and
 * drawFrame acts on them in its next call.
 */
final class MainMenu implements View.OnTouchListener
{
    /**
     * previousPage holds PAGE_NONE after the constructor and after enter, so drawFrame then has no
     * departing page to zoom away.
     */
    enum Page
    {
        PAGE_NONE,
        PAGE_MAIN,
        PAGE_MODE_SELECT,
        PAGE_DIFFICULTY_CHOOSER_GAME,
        PAGE_OPTIONS_P1,
        PAGE_OPTIONS_P2,
        PAGE_STAGE_SELECT
    }

    /**
     * Equals 2·sin(π/12), about 0.518, and is handed unchanged to every addCube call in
     * spawnParticles.
     */
    private static final float tiltSine = (float) (Math.sin(Math.PI / 12) * 2);
    /**
     * Black with zero alpha; with GL_EXP fog at density 0.5 the fog factor is e^(-0.5·d), so
     * geometry 2 units away keeps about 37% of its colour.
     */
    private static final float[] fogColor = { 0.0f, 0.0f, 0.0f, 0.0f };

    private static final int[] spriteParams = { 1, 63, 63, -63 };

    private final GLSurfaceView surfaceView;
    final GameActivity gameActivity;
    final SpeedxRenderer renderer;
    final LabelMaker labelMaker;

    /**
     * Ring geometry of the tunnel; drawFrame shifts it by the segments elapsed, drawTunnelSegment
     * reads camera frames from it, and spawnParticles reads its vertex data to place cubes.
     */
    private TunnelMesh tunnelMesh;
    /**
     * Four corners of a square from -1 to 1 in triangle-fan order, drawn for the darkening overlay
     * and both black fades.
     */
    private IntBuffer quadVertices;
    /**
     * Texture coordinates matching quadVertices corner by corner.
     */
    IntBuffer quadTexCoords;
    /**
     * Shared with sparkEmitter; drawTunnelSegment rewrites it in place each time it sets a camera.
     */
    private GLVector sparkOrigin;
    private RandomEmitter sparkEmitter;

    private static final float[] spanAngles = new float[13];
    private static final float[] offsetAngles = new float[13];
    private static final float[] phaseAngles = new float[13];
    private static final float[] wobbleTable = new float[13];

    /**
     * Time at which the current freeze began; drawFrame adds the time since then to introStartTime
     * when it resumes.
     */
    private long transitionStart;
    /**
     * True while a touch is held anywhere except on the corner button; recomputed on each drawn
     * frame.
     */
    boolean pressing;
    private float touchX;
    private float touchY;
    /**
     * Written by onTouch on the UI thread and read by drawFrame: true after ACTION_DOWN and
     * ACTION_MOVE, false after any other action.
     */
    private boolean touchDown;
    /**
     * Whether the current touch is over the corner button; drawFrame opens the dashboard when a
     * touch ends while this is still set.
     */
    private boolean buttonPressed;
    /**
     * Time of the last drawn frame, -1 before the first. The input methods compare it with
     * pageChangeTime for their 750 ms gate, and moveSelection and activateItem stamp rows with it.
     */
    volatile long frameTime;
    private int cursorTexture;
    private int cursorPressedTexture;
    private int tunnelTexture;
    /**
     * Start of the current black fade, shared by the intro fade-in and the closing fade-out; -1
     * makes the next fade start its clock on the frame that sees it.
     */
    long lastAnimTime = -1;
    /**
     * Becomes true once the intro fade-in has run its 1.5 s; enter clears it so the fade replays.
     */
    private boolean introDone = false;
    /**
     * Cleared to start the closing fade; drawFrame sets it back to true when the screen is fully
     * black and reports that frame by returning true.
     */
    boolean fadeEnabled = true;
    /**
     * Set by pauseTransition or at the end of the closing fade; while set, drawFrame draws nothing
     * and returns false until actionLocked is false.
     */
    private volatile boolean transitioning = false;

    /**
     * Time of the last page switch, used for the 500 ms cross-zoom, the button slide and the 750
     * ms input gate; a negative value is replaced by the next frame's time.
     */
    long pageChangeTime;

    /**
     * Origin of the menu clock: tunnel position, intro timeline, light sway and shape pose are all
     * measured from it, and drawFrame moves it forward after a freeze so the frozen time is
     * excluded.
     */
    private long introStartTime;

    /**
     * Each array holds one page's rows in drawing order, where a label id of -1 makes a spacer
     * row; all are null until loadLabels.
     */
    private MenuItem[] mainItems;
    private MenuItem[] modeItems;
    private MenuItem[] difficultyItems;
    private MenuItem[] optionItemsP1;
    private MenuItem[] optionItemsP2;
    private MenuItem[] stageItems;

    /**
     * The page being left and the page shown; drawFrame cross-zooms between them for 500 ms after
     * pageChangeTime.
     */
    Page previousPage;
    Page currentPage;

    /**
     * Total 80 ms segments consumed so far, so elapsed/80 - segmentIndex is the count still to
     * apply in a frame.
     */
    private int segmentIndex = 0;
    /**
     * Scratch vectors reused by drawTunnelSegment on every call instead of allocating per frame.
     */
    private GLVector cameraUp = new GLVector();
    private GLVector cameraPos = new GLVector();

    /**
     * Set by restartStage while a stage start is queued; it blocks the five input methods, touch
     * presses on pages drawn by drawItemsWithTail, and the resume from a freeze.
     */
    boolean actionLocked = false;
    /**
     * The pooled CubeSpawn records of the cubes ahead, in spawn order.
     */
    private ObjectPool particlePool = new ObjectPool(CubeSpawn.class, 20);
    /**
     * Draws the cube meshes; cubes are added and retired here in the same order as particlePool's
     * records, so retiring by count keeps the two in step.
     */
    private ParticleEmitter particleSystem = new ParticleEmitter();
    /**
     * First absolute segment not yet considered for a cube, so each segment is checked once.
     */
    private int nextSpawnSegment = 0;
    /**
     * One cube per this many segments: with 5, segments 0, 5, 10 and so on each get a cube.
     */
    private int particlesPerSpawn = 5;
    static final Color2 colorLight = new Color2(.9f, .9f, .9f, .8f);
    static final Color2 colorDim = new Color2(.6f, .6f, .6f, .8f);
    static final Color2 colorHighlight = new Color2(1f, .7f, .2f, .8f);
    /**
     * Cube colours picked at random in spawnParticles, packed into ints once by the static block.
     */
    private static final int[] particleColors;

    /**
     * Positional light 0 (w = 1); drawFrame overwrites x each frame with 3·sin(t/1500), so it
     * swings between -3 and 3.
     */
    private float[] lightPosition = { 0.0f, 0.0f, 1.0f, 1.0f };
    private float[] lightAmbient = { 0.1f, 0.1f, 0.1f, 1.0f };
    private float[] lightDiffuse = { 0.9f, 0.9f, 0.9f, 1.0f };

    /**
     * Kept as fields so rebuildMainItems reuses the same two objects, and their disabled flags,
     * across rebuilds.
     */
    private MenuItem fullVersionItem;
    private MenuItem rateGameItem;
    /**
     * Sparks drawn additively in the tunnel; its single emitter follows the point two rings ahead
     * of the camera.
     */
    private ParticleSystem sparkSystem = new ParticleSystem();

    private Random random = new Random();

    /**
     * Preference bridges; each is handed to exactly one option row, whose valueSource activateItem
     * writes when the row changes.
     */
    private PrefsAccess musicOption = new MusicPreference(this);
    private PrefsAccess soundFxOption = new SoundToggleOption(this);
    private PrefsAccess vibrationOption = new VibrationPreference(this);
    private PrefsAccess glasses3dOption = new Glasses3dPreference(this);
    private PrefsAccess calibrateOption = new CalibratePreference(this);
    private PrefsAccess controlsOption = new ControllerPreference(this);
    private PrefsAccess soundSetOption = new SoundSetPreference(this);
    private PrefsAccess tiltSmoothingOption = new TiltSmoothingPreference(this);
    private PrefsAccess invertTiltOption = new InvertTiltPreference(this);

    /**
     * Label ids returned by labelMaker.add in loadLabels; they identify rows in findItemById,
     * levelForLabel and the MenuActionListener calls.
     */
    private int labelSoundFx;
    private int labelMusic;
    private int labelVibration;
    private int labelGlasses3d;
    private int labelSoundSet;
    private int labelCalibrate;
    private int labelTiltSmoothing;
    int labelControllerHelp;
    private int labelControls;
    private int labelTiltControl;
    private int labelIxriliaControl;
    private int labelInvertOff;

    int labelStages;
    int labelBack;
    int labelQuestionMark;
    int labelQuickRace;
    private int labelInvertTilt;
    int labelGoOffline;
    private int labelOn;
    private int labelOff;
    private int labelLow;
    private int labelHigh;
    int labelMoreOptions;
    int labelLevel0;
    int labelLevel1;
    int labelLevel2;
    int labelLevel3;
    int labelLevel4;
    /**
     * Drawn by drawArrows beside boolean option rows.
     */
    private int labelLeftArrow;
    private int labelRightArrow;
    int labelMoreGames;
    int labelFullVersion;
    int labelRateGame;
    int labelPlay;
    int labelUpgrades;
    int labelLeaderboards;
    int labelHelp;
    int labelOptions;
    int labelExit;
    int labelHint;

    private int labelGreenMagenta;
    private int labelRedCyan;

    /**
     * Shapes drawn lit over the tunnel; loaded in loadLabels and posed from the seconds since the
     * intro began.
     */
    private FlyingShapeRenderer shipModel = new FlyingShapeRenderer();

    /**
     * mainPageHandler serves both the main page and the mode page.
     */
    private MenuActionListener mainPageHandler = new MainMenuButtonHandler(this);
    private MenuActionListener optionsHandler = new MainMenuOptionHandler(this);
    private MenuActionListener difficultyHandler = new MainMenuDifficultyHandler(this);
    private MenuActionListener stageHandler = new StageSelectHandler(this);

    /**
     * Build.VERSION.SDK is the API level as a string; supportsBluetooth compares the parsed number
     * with 5.
     */
    private static int sdkVersion = Integer.valueOf(Build.VERSION.SDK);

    static
    {
        int i;

        for (i = 0; i <= 12; i++)
        {
            spanAngles[i] = (float) (256 * (-i + 6) * 2 * Math.PI / 12);
            offsetAngles[i] = (float) (((-i + 6) * 2 * Math.PI / 12));
            phaseAngles[i] = (float) (((i * 2) * Math.PI / 12));
        }

        // Five colours, all with alpha 0.04, converted below so spawnParticles only indexes an int
        // array.
        ArrayList<Color2> particleColorList = new ArrayList<Color2>();

        particleColorList.add(new Color2(0.4f, 0.8f, 0.3f, 0.04f));
        particleColorList.add(new Color2(0.8f, 0.8f, 0.2f, 0.04f));
        particleColorList.add(new Color2(0.3f, 0.9f, 0.8f, 0.04f));
        particleColorList.add(new Color2(0.8f, 0.3f, 0.7f, 0.04f));
        particleColorList.add(new Color2(1.0f, 0.4f, 0.1f, 0.04f));

        particleColors = new int[particleColorList.size()];

        for (i = 0; i < particleColorList.size(); i++)
            particleColors[i] = particleColorList.get(i).getSwappedInt();

        wobbleTable[0] = 2.0f;
        wobbleTable[12] = 2.0f;

        for (i = 1; i < 6; i++)
        {
            float v = (float) (2 * Math.sin((Math.PI * i) / 12));

            wobbleTable[6 - i] = v;
            wobbleTable[6 + i] = v;
        }
    }

    /**
     * Builds the state that needs no textures: tunnel mesh, cube meshes, the shared quad buffers
     * and the spark emitter. Labels, textures and menu rows are created later in loadLabels.
     */
    public MainMenu(final GLSurfaceView surfaceView, final GameActivity gameActivity, final SpeedxRenderer renderer, final LabelMaker labelMaker)
    {
        // With no previous page the first main page appears without a departing page.
        this.previousPage = Page.PAGE_NONE;
        this.currentPage = Page.PAGE_MAIN;
        this.surfaceView = surfaceView;
        // -1 marks the clocks as unset; the first drawFrame starts them at its own time.
        this.introStartTime = -1;
        this.pageChangeTime = -1;
        this.frameTime = -1;
        this.gameActivity = gameActivity;
        this.renderer = renderer;
        this.labelMaker = labelMaker;
        this.particleSystem.initMeshes();
        // The mesh gets its own Random, separate from the one that picks cube sides and colours.
        this.tunnelMesh = new TunnelMesh(new Random(), true);
        this.tunnelMesh.build(0, 0);
        // Room for four vertices of three components.
        this.quadVertices = GLUtil.createIntBuffer(3 * 4);

        new GLVector(-1.0f, -1.0f, 0.0f).put(quadVertices);
        new GLVector(-1.0f, 1.0f, 0.0f).put(quadVertices);
        new GLVector(1.0f, 1.0f, 0.0f).put(quadVertices);
        new GLVector(1.0f, -1.0f, 0.0f).put(quadVertices);

        ((Buffer) quadVertices).position(0);
        // Same layout as quadVertices: four corners of three components, read from position 0.
        quadTexCoords = GLUtil.createIntBuffer(3 * 4);
        new GLVector(0.0f, 0.0f, 0.0f).put(quadTexCoords);
        new GLVector(0.0f, 1.0f, 0.0f).put(quadTexCoords);
        new GLVector(1.0f, 1.0f, 0.0f).put(quadTexCoords);
        new GLVector(1.0f, 0.0f, 0.0f).put(quadTexCoords);
        ((Buffer) quadTexCoords).position(0);
        sparkOrigin = new GLVector(0.0f, 0.0f, 0.0f);
        // The emitter's origin is moved every frame by drawTunnelSegment through sparkOrigin.
        sparkEmitter = new RandomEmitter(sparkOrigin, new Color2(1.0f, 0.8f, 0.0f).getNativeInt(), new Range(0.5f, 1.5f), new Range(30.0f, 50.0f), new Range(0.5f, 2.0f));
        this.sparkSystem.addEmitter(sparkEmitter);
    }

    /**
     * Maps a difficulty row's label id to its Level, returning null for any other id;
     * presetForLabel builds on it.
     */
    Level levelForLabel(final int labelId)
    {
        if (labelLevel1 == labelId) return Level.BEGINNER;
        if (labelLevel3 == labelId) return Level.EXPERT;
        if (labelLevel4 == labelId) return Level.MASTER;
        if (labelLevel2 == labelId) return Level.INTERMEDIATE;
        if (labelLevel0 == labelId) return Level.TUTORIAL;

        return null;
    }

    /**
     * The preset race of a difficulty row, from TUTORIAL (the easiest) to MASTER. Returns null for
     * any other label.
     */
    CustomRaceConfig presetForLabel(final int labelId)
    {
        final Level level = levelForLabel(labelId);

        if (Level.TUTORIAL == level) return CustomRaceConfig.presetCasual;
        if (Level.BEGINNER == level) return CustomRaceConfig.presetEasy;
        if (Level.INTERMEDIATE == level) return CustomRaceConfig.presetNormal;
        if (Level.EXPERT == level) return CustomRaceConfig.presetHard;
        if (Level.MASTER == level) return CustomRaceConfig.presetPure;

        return null;
    }

    /**
     * Only records the latest position and whether a finger is down; hit testing and actions
     * happen in drawFrame. Coordinates are view pixels with y growing downward, which drawFrame
     * flips. Returning true keeps the view delivering the rest of the gesture.
     */
    @Override
    public final boolean onTouch(final View view, final MotionEvent event)
    {
        this.touchX = event.getX();
        this.touchY = event.getY();
        this.touchDown = event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction();

        return true;
    }

    /**
     * Freezes the menu: drawFrame stops drawing until actionLocked is false, then shifts
     * introStartTime by the frozen time. A second call while frozen is ignored, so transitionStart
     * keeps the first call's time.
     */
    public final void pauseTransition()
    {
        if (transitioning) return;

        // Called from the input thread: the GL thread reads transitionStart once it sees transitioning.
        transitionStart = frameTime;
        transitioning = true;
    }

    /**
     * Uploads a drawable as a new linearly filtered 2D texture and returns its name. The bitmap is
     * recycled right after texImage2D, which has already copied the pixels into GL. Leaves the new
     * texture bound and needs the GL context current.
     */
    private int loadTexture(final GL10 gl, final int res)
    {
        Bitmap textureBitmap;
        int result;

        textureBitmap = BitmapFactory.decodeResource(gameActivity.getResources(), res, SpeedxRenderer.OPTIONS_NO_SCALE);
        result = GLUtil.genTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, result);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        textureBitmap.recycle();

        return result;
    }

    /**
     * Creates every label and texture the menu uses, then the item arrays that refer to them, so
     * it must run before enter or drawFrame reaches any page. tunnelTex and particleTex are
     * textures made by the caller; they are only stored or handed on. Ends by applying the same
     * availability flags as enter, plus the Bluetooth checks.
     */
    public final void loadLabels(final GL10 gl, final int tunnelTex, final int particleTex)
    {
        final Paint textPaint = new Paint();

        // The typeface comes from the app's assets; size and weight are set below.
        textPaint.setTypeface(Typeface.createFromAsset(gameActivity.getAssets(), "fonts/quer.ttf"));
        textPaint.setTextSize(64.0f);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(20.0f);
        textPaint.setFakeBoldText(false);

        Resources r = gameActivity.getResources();

        labelRightArrow = labelMaker.add(gl, r, R.string.greaterthan, textPaint);
        labelLeftArrow = labelMaker.add(gl, r, R.string.lessthan, textPaint);
        labelPlay = labelMaker.add(gl, r, R.string.mainmenu_main, textPaint);
        labelUpgrades = labelMaker.add(gl, r, R.string.mainmenu_difficulty, textPaint);
        labelLeaderboards = labelMaker.add(gl, r, R.string.mainmenu_mode, textPaint);
        labelOptions = labelMaker.add(gl, r, R.string.mainmenu_options, textPaint);
        labelHelp = labelMaker.add(gl, r, R.string.mainmenu_stages, textPaint);
        labelExit = labelMaker.add(gl, r, R.string.mainmenu_exit, textPaint);
        labelBack = labelMaker.add(gl, r, R.string.back, textPaint);
        labelStages = labelMaker.add(gl, r, R.string.difficulty_play, textPaint);
        labelQuestionMark = labelMaker.add(gl, r, R.string.difficulty_help, textPaint);
        labelQuickRace = labelMaker.add(gl, r, R.string.difficulty_scores, textPaint);
        labelMoreGames = labelMaker.add(gl, r, R.string.sound, textPaint);
        labelFullVersion = labelMaker.add(gl, r, R.string.sound_on, textPaint);
        labelRateGame = labelMaker.add(gl, r, R.string.music_off, textPaint);
        // Level names are read as strings and upper-cased before becoming labels, unlike the
        // labels added by resource id.
        labelLevel0 = labelMaker.add(gl, gameActivity.getString(R.string.level_tutorial).toUpperCase(), textPaint);
        labelLevel2 = labelMaker.add(gl, gameActivity.getString(R.string.level_intermediate).toUpperCase(), textPaint);
        labelLevel1 = labelMaker.add(gl, gameActivity.getString(R.string.level_beginner).toUpperCase(), textPaint);
        labelLevel3 = labelMaker.add(gl, gameActivity.getString(R.string.level_expert).toUpperCase(), textPaint);
        labelLevel4 = labelMaker.add(gl, gameActivity.getString(R.string.level_master).toUpperCase(), textPaint);
        labelSoundFx = labelMaker.add(gl, r, R.string.sound_normal_toggle, textPaint);
        labelMusic = labelMaker.add(gl, r, R.string.sound_realistic_toggle, textPaint);
        labelVibration = labelMaker.add(gl, r, R.string.sound_vibrate, textPaint);
        labelGlasses3d = labelMaker.add(gl, r, R.string.options_volume, textPaint);
        labelInvertTilt = labelMaker.add(gl, r, R.string.options_speed, textPaint);
        labelGoOffline = labelMaker.add(gl, r, R.string.options_about, textPaint);
        labelMoreOptions = labelMaker.add(gl, r, R.string.options_options, textPaint);
        labelControllerHelp = labelMaker.add(gl, r, R.string.options_credits, textPaint);
        labelControls = labelMaker.add(gl, r, R.string.options_controls, textPaint);
        labelSoundSet = labelMaker.add(gl, r, R.string.options_sensor_a, textPaint);
        labelCalibrate = labelMaker.add(gl, r, R.string.options_sensor_b, textPaint);
        labelTiltSmoothing = labelMaker.add(gl, r, R.string.options_sensor_c, textPaint);
        labelTiltControl = labelMaker.add(gl, r, R.string.controls_tilt, textPaint);
        labelIxriliaControl = labelMaker.add(gl, r, R.string.controls_ixrilia, textPaint);
        labelOn = labelMaker.add(gl, r, R.string.on, textPaint);
        labelInvertOff = labelMaker.add(gl, r, R.string.invert, textPaint);
        labelOff = labelMaker.add(gl, r, R.string.off, textPaint);
        labelLow = labelMaker.add(gl, r, R.string.low, textPaint);
        labelHigh = labelMaker.add(gl, r, R.string.high, textPaint);

        labelGreenMagenta = labelMaker.add(gl, r, R.string.prev, textPaint);
        labelRedCyan = labelMaker.add(gl, r, R.string.next, textPaint);

        // Created before rebuildMainItems, which puts one of them into mainItems depending on
        // adsEnabled.
        fullVersionItem = new MenuItem(this, this.labelFullVersion);
        rateGameItem = new MenuItem(this, this.labelRateGame);

        rebuildMainItems();

        // The mode page's second row draws a texture along with its label and is disabled below.
        modeItems = new MenuItem[] { new MenuItem(this, labelStages), new TexturedMenuItem(this, labelQuestionMark, loadTexture(gl, R.drawable.qmark)), new MenuItem(this, labelQuickRace), new MenuItem(this, -1), new MenuItem(this, labelBack) };
        // Rows are ordered level0, level1, level3, level4, level2; levelForLabel maps by id, so
        // row order doesn't change which Level a row yields.
        difficultyItems = new MenuItem[] { new MenuItem(this, labelLevel0), new MenuItem(this, labelLevel1), new MenuItem(this, labelLevel3), new MenuItem(this, labelLevel4), new MenuItem(this, labelLevel2), new MenuItem(this, -1), new MenuItem(this, labelBack) };
        optionItemsP1 = new MenuItem[] { new MenuItem(this, labelMoreOptions), new MenuItem(this, labelSoundFx, soundFxOption), new MenuItem(this, labelMusic, musicOption), new MenuItem(this, labelVibration, vibrationOption), new MenuItem(this, labelGlasses3d, glasses3dOption, Integer.valueOf(labelRightArrow), Integer.valueOf(labelRedCyan), Integer.valueOf(labelGreenMagenta)), new MenuItem(this, labelInvertTilt, invertTiltOption, Integer.valueOf(labelOn), Integer.valueOf(labelInvertOff)), new MenuItem(this, labelGoOffline), new MenuItem(this, labelBack) };
        optionItemsP2 = new MenuItem[] { new MenuItem(this, labelControls, controlsOption, Integer.valueOf(labelTiltControl), "tilt", Integer.valueOf(labelIxriliaControl), "ixrilia"), new MenuItem(this, labelSoundSet, soundSetOption), new MenuItem(this, labelCalibrate, calibrateOption), new MenuItem(this, labelTiltSmoothing, tiltSmoothingOption, Integer.valueOf(labelHigh), Integer.valueOf(labelLow), Integer.valueOf(labelOff)), new MenuItem(this, labelControllerHelp), new MenuItem(this, -1), new MenuItem(this, labelBack) };
        // Stage rows carry stage numbers 1 to 4; refreshStageLocks reaches them by array index 0
        // to 3.
        stageItems = new MenuItem[] { new MenuLabelItem(this, gl, 1, textPaint), new MenuLabelItem(this, gl, 2, textPaint), new MenuLabelItem(this, gl, 3, textPaint), new MenuLabelItem(this, gl, 4, textPaint), new MenuItem(this, -1), new MenuItem(this, labelBack) };
        // moveSelection skips disabled rows, so this row can't be reached with keys.
        modeItems[1].disabled = true;

        textPaint.setTextSize(14.0f);

        // The hint label is drawn over a background drawable at text size 14, with two spaces
        // before the text.
        labelHint = labelMaker.add(gl, r.getDrawable(R.drawable.hintbg), "  " + r.getString(R.string.controller_not_detected), textPaint);
        cursorTexture = loadTexture(gl, R.drawable.cursor);
        cursorPressedTexture = loadTexture(gl, R.drawable.cursor2);
        tunnelTexture = tunnelTex;

        if (findItemById(optionItemsP1, labelMusic).toggled)
            gameActivity.setMusicEnabled(true);

        sparkSystem.setTexture(particleTex);
        // Growing sparks and per-point sizes are turned on only when the driver lists the
        // point-size-array extension under either of its two names.
        sparkSystem.setGrowing((renderer.glExtensions.contains("OES_point_size_array") || renderer.glExtensions.contains("GL_OES_point_size_array")));
        sparkSystem.setPointSizeEnabled((renderer.glExtensions.contains("OES_point_size_array") || renderer.glExtensions.contains("GL_OES_point_size_array")));
        // Both Bluetooth-dependent rows are disabled below API level 5.
        findItemById(optionItemsP2, labelControls).disabled = !supportsBluetooth();
        findItemById(optionItemsP2, labelControllerHelp).disabled = !supportsBluetooth();
        // findItemById returns null when no row has the id, so labelMoreGames and labelUpgrades
        // must stay in every mainItems layout.
        findItemById(mainItems, labelMoreGames).disabled = !gameActivity.isMarketAvailable();
        fullVersionItem.disabled = !gameActivity.isMarketAvailable();
        rateGameItem.disabled = !gameActivity.isMarketAvailable();
        // The upgrades row pulses while Upgrades.hasUnlockable reports something to unlock.
        findItemById(mainItems, labelUpgrades).pulsing = Upgrades.hasUnlockable();
        updateLabelStates();
        shipModel.loadShapes(gl);
        // Needs stageItems in place, as it indexes its first four rows.
        refreshStageLocks();
    }

    /**
     * Disables the two rows that need online features when gameActivity reports them off, and
     * enables them otherwise.
     */
    public final void updateLabelStates()
    {
        findItemById(mainItems, labelLeaderboards).disabled = !gameActivity.isOnlineEnabled();
        findItemById(optionItemsP1, labelGoOffline).disabled = !gameActivity.isOnlineEnabled();
    }

    /**
     * Replaces mainItems with new MenuItem objects, so selection and animation state of the old
     * entries is lost. Only fullVersionItem and rateGameItem carry over.
     */
    public final void rebuildMenus()
    {
        rebuildMainItems();
    }

    /**
     * Drops the key selection on every page except the mode page.
     */
    public final void refreshMenus()
    {
        clearSelection(mainItems, difficultyItems, optionItemsP1, optionItemsP2, stageItems);
    }

    /**
     * Linear search by label id returning the first match or null, so callers that use the result
     * directly rely on the id being present.
     */
    private static MenuItem findItemById(final MenuItem[] items, final int labelId)
    {
        final int len = items.length;

        for (int i = 0; i < len; i++)
            if (items[i].labelId == labelId) return items[i];

        return null;
    }

    /**
     * The page is not switched here. A MenuPageChangeTask carrying the new page is handed to
     * surfaceView.queueEvent.
     */
    void setPage(final Page newPage)
    {
        surfaceView.queueEvent(new MenuPageChangeTask(this, newPage));
    }

    /**
     * Lifts the actionLocked gate set by restartStage and refreshes the unlock pulse, once the
     * items exist (a pause can come before the first frame has loaded them).
     */
    public final void resetSelection()
    {
        actionLocked = false;
        if (mainItems != null)
            findItemById(mainItems, labelUpgrades).pulsing = Upgrades.hasUnlockable();
    }

    /**
     * Locks input before queuing the StageStartTask, so no menu action or resume can run while it
     * is pending; resetSelection lifts the lock.
     */
    public final void restartStage(int stage)
    {
        actionLocked = true;
        surfaceView.queueEvent(new StageStartTask(this, stage));
    }

    /**
     * Goes one level up the page tree. On the main page it finishes the activity unless consume is
     * set; the result is always true.
     */
    public final boolean onBack(boolean consume)
    {
        switch (currentPage)
        {
            case PAGE_OPTIONS_P1:
            case PAGE_MODE_SELECT:
                setPage(Page.PAGE_MAIN);
                break;
            case PAGE_OPTIONS_P2:
                setPage(Page.PAGE_OPTIONS_P1);
                break;
            case PAGE_DIFFICULTY_CHOOSER_GAME:
                setPage(Page.PAGE_MODE_SELECT);
                break;
            case PAGE_STAGE_SELECT:
                setPage(Page.PAGE_MODE_SELECT);
                break;
            case PAGE_MAIN:
                if (!consume) this.gameActivity.finish();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Order matters. With ads, drawPage draws the last item as a right-aligned tail, so
     * fullVersionItem must stay last in that list. -1 marks a spacer row.
     */
    private void rebuildMainItems()
    {
        if (this.gameActivity.adsEnabled())
            mainItems = new MenuItem[] { new MenuItem(this, labelPlay), new MenuItem(this, labelUpgrades), new MenuItem(this, labelLeaderboards), new MenuItem(this, labelOptions), new MenuItem(this, labelHelp), new MenuItem(this, labelMoreGames), new MenuItem(this, -1), new MenuItem(this, labelExit), fullVersionItem };
        else
            mainItems = new MenuItem[] { new MenuItem(this, labelPlay), new MenuItem(this, labelUpgrades), new MenuItem(this, labelLeaderboards), new MenuItem(this, labelOptions), new MenuItem(this, labelHelp), new MenuItem(this, labelMoreGames), rateGameItem, new MenuItem(this, -1), new MenuItem(this, labelExit) };
    }

    /**
     * Reinitialises the menu each time it is shown: main page, no selection, black fade-in
     * replayed. introStartTime is left alone, so the tunnel and label timeline continue and only
     * the fade-in repeats. Needs loadLabels to have run, as it dereferences fullVersionItem and
     * the item arrays.
     */
    public final void enter()
    {
        this.actionLocked = false;
        this.introDone = false;
        // Reset so the fade-in starts its own clock on the next drawn frame.
        this.lastAnimTime = -1;
        this.currentPage = Page.PAGE_MAIN;
        this.previousPage = Page.PAGE_NONE;

        // The surface's touches come here from now on.
        this.surfaceView.setOnTouchListener(this);
        clearSelection(mainItems, difficultyItems, optionItemsP1, optionItemsP2, stageItems);

        findItemById(mainItems, labelMoreGames).disabled = !gameActivity.isMarketAvailable();
        fullVersionItem.disabled = !gameActivity.isMarketAvailable();
        rateGameItem.disabled = !gameActivity.isMarketAvailable();
        findItemById(mainItems, labelUpgrades).pulsing = Upgrades.hasUnlockable();
        updateLabelStates();
        gameActivity.showTitleScreen();
        refreshStageLocks();

        // Records a page view with the analytics tracker on each entry.
        GoogleAnalyticsTracker.getInstance().trackPageView("/mainmenu");
    }

    /**
     * Advances and draws one frame at time now, in milliseconds, and returns true only on the
     * frame where the closing fade reaches full black. The clock is cut into 80 ms segments: the
     * camera moves one tunnel ring per segment, and segmentPhase is the fraction through the
     * current one. Drawing is skipped when 13 or more segments have passed since the last frame,
     * but the mesh and cubes still advance.
     */
    public final boolean drawFrame(final GL10 gl, final long now, final int width, final int height)
    {
        if (introStartTime < 0)
        {
            // First frame: the intro and page clocks both start now.
            pageChangeTime = introStartTime = now;
        }
        else
        {
            if (!actionLocked && transitioning)
            {
                // shift the intro clock past the time spent paused
                introStartTime += now - transitionStart;
                transitioning = false;

                // Row timers from before the freeze are cleared so no stale press flash or value
                // crossfade plays on resume.
                resetItemTimers(mainItems);
                resetItemTimers(difficultyItems);
                resetItemTimers(optionItemsP1);
                resetItemTimers(optionItemsP2);
                resetItemTimers(modeItems);
                resetItemTimers(stageItems);
            }

            if (pageChangeTime < 0)
                pageChangeTime = now;
        }

        // Still frozen, because actionLocked holds it: nothing is drawn and no fade completion is
        // reported.
        if (transitioning) return false;

        // On the first drawn frame dt is 0.
        if (frameTime < 0)
            frameTime = now;

        // Seconds since the previous drawn frame, used for the spark update.
        final float dt = (now - frameTime) / 1000f;
        frameTime = now;

        int segment, segmentPrefetch;
        float segmentPhase;
        // Scale for a layout 320 units high: a 480-pixel-high surface gives 1.5.
        final float baseFactor = (height / 320f);
        // Light sway: 3·sin(t/1500) ranges from -3 to 3 with a period of about 9.4 s.
        final float factor = (float) (3.0 * Math.sin((now - introStartTime) / 1500f));

        lightPosition[0] = factor;

        // Segments to apply this frame. Example: 1000 ms after the intro with segmentIndex 10,
        // segment = 12 - 10 = 2 and segmentPhase = 40/80 = 0.5.
        segment = (int) ((now - introStartTime) / 80L) - segmentIndex;
        segmentPhase = (now - introStartTime) % 80L / 80f;

        // A negative count means the elapsed time went back below the segments already consumed;
        // the message carries the clocks involved.
        if (segment < 0)
            throw new RuntimeException("INVALID SEGMENT >>> " + introStartTime + " " + now + " " + segment + " / " + transitionStart);

        segmentPrefetch = segment + 1;

        // Corner button in GL coordinates with y up: on an 800 x 480 surface at baseFactor 1.5 it
        // starts at x 680 and y 377, the top-right 120 x 103 pixels.
        final int buttonMinX = width - (int) (80 * baseFactor);
        final int buttonMinY = height - (int) (69 * baseFactor);

        // While a finger is down, the button is hit-tested on the main page only, and the key
        // selection on the main, difficulty and both options pages is dropped.
        if (touchDown)
        {
            if (Page.PAGE_MAIN != currentPage)
            {
                this.buttonPressed = false;
            }
            else
            {
                // touchY counts down from the top, so height - touchY is compared in GL's upward
                // y.
                this.buttonPressed = (touchX >= buttonMinX && (height - touchY) >= buttonMinY);
            }

            clearSelection(mainItems, difficultyItems, optionItemsP1, optionItemsP2);
        }
        else
        {
            // On release the dashboard opens only if the last frame that saw the finger down had
            // it on the button.
            if (buttonPressed)
            {
                this.gameActivity.openDashboard();
            }

            buttonPressed = false;
        }

        // Menu rows count a touch as a press only when it is not on the corner button.
        pressing = touchDown && !buttonPressed;

        boolean transitionDone = false;

        // Renders only when fewer than 13 segments passed since the last frame, under about 1.04
        // s; a longer stall skips drawing but still advances the tunnel below.
        if (segment < 13)
        {
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLMatrix.setUnitOrtho(gl);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glDepthMask(true);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glEnable(GL10.GL_BLEND);
            gl.glDepthMask(false);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDepthMask(true);

            gl.glViewport(0, 0, width, height);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLMatrix.setPerspective(gl, 80, 1.5f, 20);

            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glDisable(GL10.GL_BLEND);
            gl.glEnable(GL10.GL_FOG);
            gl.glFogfv(GL10.GL_FOG_COLOR, fogColor, 0);
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP);
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.5f);
            gl.glDisable(GL10.GL_CULL_FACE);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tunnelTexture);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // The camera sits at segment + 4 rings; indices are relative to the mesh before this
            // frame's shiftSegments.
            drawTunnelSegment(gl, segmentPrefetch + 3, segmentPhase);

            sparkSystem.update(dt);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            // First cube pass from the current camera, depth-tested and opaque.
            particleSystem.drawCubes(gl, now);
            gl.glDepthMask(false);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Nine more cube passes from earlier camera positions, 400 ms back down to 80 ms back
            // in 40 ms steps, blended with depth writes off to leave trails. Example: offset 10
            // looks from where the camera was 5 segments earlier.
            for (int offset = 10; offset > 1; offset--)
            {
                int portionIndex;
                float portionPhase;
                portionIndex = (int) ((now - offset * 40 - introStartTime) / 80L) - segmentIndex;
                portionPhase = (now - offset * 40 - introStartTime) % 80L / 80f;

                // Skips positions from before the tunnel start; adding 4 keeps the same ring
                // offset as the main camera.
                if (portionIndex >= -4)
                {
                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    gl.glLoadIdentity();
                    portionIndex += 4;
                    drawTunnelSegment(gl, portionIndex, portionPhase);
                    particleSystem.drawCubes(gl, now);
                }
            }

            gl.glEnable(GL10.GL_TEXTURE_2D);
            // Additive blending for the sparks.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            this.sparkSystem.render((GL11) gl);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDepthMask(true);
            gl.glDisable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisable(GL10.GL_FOG);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // Fixed camera for the shapes at z = 1.85 looking at the origin with y up, independent
            // of the tunnel camera.
            GLMatrix.lookAt(gl, 0, 0f, 1.85f, 0, 0, 0, 0, 1, 0);

            gl.glColor4f(0.8f, 0.56f, 0.18f, 1.0f);
            gl.glEnable(GL10.GL_COLOR_MATERIAL);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);

            // Shapes are posed from the seconds since the intro, less 0.8 s.
            shipModel.drawShapes(gl, (now - introStartTime) / 1000f - 0.8f);

            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glDisable(GL10.GL_LIGHT0);
            gl.glDepthMask(false);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLMatrix.setUnitOrtho(gl);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // After 2.5 s a black overlay darkens the scene, its alpha rising to 0.5 over one
            // second: at 3 s it is 0.25.
            if ((now - introStartTime) > 2500L)
            {
                gl.glColor4f(0.0f, 0.0f, 0.0f, Math.min(1.0f, (now - introStartTime - 2500) / 1000f) * 0.5f);
                gl.glVertexPointer(3, GL11.GL_FIXED, 0, quadVertices);
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            }

            // Pages show after 3.5 s. For 500 ms after a page change the old page grows from 1x to
            // 3x while fading out and the new one grows from 0.5x to 1x while fading in; at phase
            // 0.5 the old page is at 2x and half opacity, the new at 0.75x.
            if ((now - introStartTime) > 3500L)
            {
                labelMaker.beginDrawing(gl, width, height);

                if ((now - pageChangeTime) < 500L)
                {
                    float phase = (now - pageChangeTime) / 500f;

                    if (Page.PAGE_NONE != previousPage)
                    {
                        // Scales about the screen centre by moving it to the origin and back.
                        gl.glPushMatrix();
                        gl.glTranslatef(width / 2, height / 2, 0f);
                        gl.glScalef(1.0f + 2.0f * phase, 1.0f + 2.0f * phase, 1.0f);
                        gl.glTranslatef(-width / 2, -height / 2, 0f);
                        drawPage(gl, now, width, height, baseFactor, previousPage, 1.0f - phase);
                        gl.glPopMatrix();
                    }

                    gl.glPushMatrix();
                    gl.glTranslatef(width / 2, height / 2, 0f);
                    gl.glScalef(0.5f + 0.5f * phase, 0.5f + 0.5f * phase, 1.0f);
                    gl.glTranslatef(-width / 2, -height / 2, 0f);
                    drawPage(gl, now, width, height, baseFactor, currentPage, phase);
                    gl.glPopMatrix();
                }
                else
                {
                    drawPage(gl, now, width, height, baseFactor, currentPage, 1.0f);
                }

                labelMaker.endDrawing(gl);
            }
            else if ((now - introStartTime) > 3000L)
            {
                float phase = (now - introStartTime - 3000) / 500f;
                labelMaker.beginDrawing(gl, width, height);
                gl.glPushMatrix();
                gl.glTranslatef(width / 2, height / 2, 0f);
                gl.glScalef(3.0f - 2.0f * phase, 3.0f - 2.0f * phase, 1.0f);
                gl.glTranslatef(-width / 2, -height / 2, 0f);
                drawPage(gl, now, width, height, baseFactor, currentPage, phase);
                gl.glPopMatrix();
                labelMaker.endDrawing(gl);
            }

            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDepthMask(false);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 0.8f);

            // The corner button appears from 3 s, on the main page only.
            if ((now - introStartTime) > 3000L)
            {
                boolean draw = true;
                int x = buttonMinX;
                int y = buttonMinY;

                // the button slides out when leaving the main page and back in when returning
                if (Page.PAGE_MAIN == previousPage)
                {
                    if ((now - pageChangeTime) < 500L)
                    {
                        // Slides toward the top-right by up to its own size: 250 ms after leaving
                        // at baseFactor 1.5, x moves 60 pixels right.
                        x += (int) (80 * baseFactor * (now - pageChangeTime) / 500f);
                        y += (int) (69 * baseFactor * (now - pageChangeTime) / 500f);
                    }
                    else
                    {
                        draw = false;
                    }
                }
                else if (Page.PAGE_MAIN == currentPage)
                {
                    if ((now - pageChangeTime) < 500L)
                    {
                        x += (int) (80 * baseFactor * (1.0f - (now - pageChangeTime) / 500f));
                        y += (int) (69 * baseFactor * (1.0f - (now - pageChangeTime) / 500f));
                    }
                }
                else
                {
                    // Neither page of the change is the main page, so the button stays hidden.
                    draw = false;
                }

                if (draw)
                {
                    // The pressed sprite shows while the touch is on the button.
                    if (buttonPressed)
                    {
                        GLUtil.drawTexture(gl, cursorPressedTexture, x, y, (int) (80 * baseFactor), (int) (69 * baseFactor), spriteParams);
                    }
                    else
                    {
                        GLUtil.drawTexture(gl, cursorTexture, x, y, (int) (80 * baseFactor), (int) (69 * baseFactor), spriteParams);
                    }
                }
            }

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Intro fade-in from black, eased by squaring: at 750 ms phase is 0.25 and the black
            // quad's alpha 0.75; done at 1.5 s.
            if (!introDone)
            {
                if (-1L == lastAnimTime) lastAnimTime = now;

                float phase = (now - lastAnimTime) / 1500f;

                phase *= phase;

                if (phase < 1.0f)
                {
                    gl.glColor4f(0f, 0f, 0f, 1.0f - phase);
                    gl.glVertexPointer(3, GL11.GL_FIXED, 0, quadVertices);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                }

                introDone = (phase >= 1.0f);
            }

            // Closing fade to black, linear over one second. It is timed from lastAnimTime and
            // starts a new clock only when that is -1, so whoever clears fadeEnabled must also
            // reset lastAnimTime for the fade to last the full second.
            if (!fadeEnabled)
            {
                if (-1L == lastAnimTime) lastAnimTime = now;

                float phase = (now - lastAnimTime) / 1000f;

                gl.glColor4f(0f, 0f, 0f, phase);
                gl.glVertexPointer(3, GL11.GL_FIXED, 0, quadVertices);
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

                // On completion fadeEnabled returns to true and the menu freezes like a pause,
                // with transitionStart at this frame.
                fadeEnabled = (phase >= 1.0f);
                transitionDone = fadeEnabled;

                if (transitionDone)
                {
                    transitioning = true;
                    transitionStart = now;
                }
            }
            else
            {
                // Calls showMenuAdOnce on every frame with no closing fade running.
                gameActivity.showMenuAdOnce();
                transitionDone = false;
            }

            gl.glDisable(GL10.GL_BLEND);
        }

        // Cubes at or behind the absolute segment reached this frame are retired before the mesh
        // shifts and new cubes spawn.
        updateParticles(segmentIndex + segment);

        // The mesh shifts by the same count that segmentIndex advances by below.
        if (segment > 0)
            tunnelMesh.shiftSegments(segment);

        spawnParticles();
        // Advanced last, so spawnParticles above still measures ring offsets from this frame's
        // starting index.
        segmentIndex += segment;

        return transitionDone;
    }

    /**
     * The selection is the first row with locked set, or -1 when none.
     */
    private static int findSelectedIndex(final MenuItem[] items)
    {
        for (int i = 0; i < items.length; i++)
            if (items[i].locked) return i;

        return -1;
    }

    /**
     * Moves the single locked selection one row up when previous is set, else down, wrapping at
     * the ends and skipping disabled rows and spacers. With nothing selected it starts from the
     * last row going up or the first going down. If the search comes back to the original row,
     * index becomes -1: the old row is released and nothing stays selected. Example: from row 0
     * with row 1 disabled, moving down picks row 2.
     */
    private void moveSelection(boolean previous, final MenuItem[] items)
    {
        int index;
        final int orig = findSelectedIndex(items);

        // wraps around, skipping disabled items and spacers
        pick:
        {
            if (previous)
            {
                if (-1 == orig)
                {
                    index = items.length - 1;

                    if (!items[items.length - 1].disabled && -1 != items[items.length - 1].labelId)
                        break pick;
                }
                else
                {
                    index = orig;
                }

                do
                {
                    if (--index < 0) index = items.length - 1;

                    if (index == orig)
                    {
                        index = -1;
                        break;
                    }
                }
                while (items[index].disabled || -1 == items[index].labelId);
            }
            else
            {
                if (-1 == orig)
                {
                    index = 0;

                    if (!items[0].disabled && -1 != items[0].labelId)
                        break pick;
                }
                else
                {
                    index = orig;
                }

                do
                {
                    if (++index > items.length - 1) index = 0;

                    if (index == orig)
                    {
                        index = -1;
                        break;
                    }
                }
                while (items[index].disabled || -1 == items[index].labelId);
            }
        }

        // Release and press times are stamped with frameTime for the row animations; the blip
        // plays only when a row becomes selected.
        if (-1 != orig)
        {
            items[orig].locked = false;
            items[orig].releaseTime = frameTime;
        }

        if (-1 != index)
        {
            SoundManager.getInstance().play(R.raw.blip, 0.95f, 0.95f);
            items[index].locked = true;
            items[index].pressTime = frameTime;
        }
    }

    /**
     * Routes to the visible page's rows; upwards means previous.
     */
    private void moveSelectionOnPage(boolean upwards)
    {
        switch (this.currentPage)
        {
            case PAGE_MODE_SELECT:
                moveSelection(upwards, modeItems);
                break;
            case PAGE_OPTIONS_P1:
                moveSelection(upwards, optionItemsP1);
                break;
            case PAGE_OPTIONS_P2:
                moveSelection(upwards, optionItemsP2);
                break;
            case PAGE_DIFFICULTY_CHOOSER_GAME:
                moveSelection(upwards, difficultyItems);
                break;
            case PAGE_MAIN:
                moveSelection(upwards, mainItems);
                break;
            case PAGE_STAGE_SELECT:
                moveSelection(upwards, stageItems);
                break;
            default:
        }
    }

    /**
     * Value rows, those with options or a valueSource, change in place; other rows go to handler,
     * but only for a plain activation (toggleValue null), so left and right do nothing on them. A
     * boolean row flips on any of the three inputs. An option row steps forward for TRUE or null
     * and back for FALSE, wrapping: with 3 options, forward from 2 gives 0 and back from 0 gives
     * 2.
     */
    private void activateItem(final MenuItem[] items, MenuActionListener handler, Boolean toggleValue)
    {
        int selectedIndex = findSelectedIndex(items);

        if (-1 != selectedIndex)
        {
            MenuItem item = items[selectedIndex];

            if (item.options != null || item.valueSource != null)
            {
                item.lastChangeTime = frameTime;

                if (item.options == null)
                {
                    item.toggled = !item.toggled;

                    if (item.valueSource != null)
                        item.valueSource.setEnabled(item.toggled);
                }
                else
                {
                    // previousIndex lets drawItems crossfade from the old value for 500 ms.
                    item.previousIndex = item.currentIndex;

                    // A reference comparison against the Boolean.FALSE constant that decreaseValue
                    // passes.
                    if (Boolean.FALSE != toggleValue)
                    {
                        item.currentIndex = (item.currentIndex + 1) % item.options.size();
                    }
                    else
                    {
                        item.currentIndex--;

                        if (item.currentIndex < 0) item.currentIndex = item.options.size() - 1;
                    }

                    if (item.valueSource != null)
                        item.valueSource.putEntry(item.currentIndex, item.options.get(item.currentIndex).name);
                }
            }
            else if (toggleValue == null)
            {
                item.locked = false;
                // Stage rows report their stage number negated, stage 3 as -3, in place of a label
                // id.
                handler.onMenuAction(frameTime, item instanceof MenuLabelItem ? -((MenuLabelItem) item).stageNumber : item.labelId);
            }
        }
    }

    /**
     * The mode page shares mainPageHandler with the main page.
     */
    private void activateSelected(Boolean toggleValue)
    {
        switch (this.currentPage)
        {
            case PAGE_MODE_SELECT:
                activateItem(modeItems, mainPageHandler, toggleValue);
                break;
            case PAGE_OPTIONS_P1:
                activateItem(optionItemsP1, optionsHandler, toggleValue);
                break;
            case PAGE_OPTIONS_P2:
                activateItem(optionItemsP2, optionsHandler, toggleValue);
                break;
            case PAGE_DIFFICULTY_CHOOSER_GAME:
                activateItem(difficultyItems, difficultyHandler, toggleValue);
                break;
            case PAGE_MAIN:
                activateItem(mainItems, mainPageHandler, toggleValue);
                break;
            case PAGE_STAGE_SELECT:
                activateItem(stageItems, stageHandler, toggleValue);
                break;
            default:
        }
    }

    /**
     * All five input methods share one gate: no stage start pending, no freeze, and more than 750
     * ms of frameTime since the last page change; after a change at 10000 ms, keys work from a
     * frame at 10751 ms on.
     */
    public final void selectPrevious()
    {
        if (!actionLocked && this.frameTime - this.pageChangeTime > 750 && !transitioning)
            moveSelectionOnPage(true);
    }

    public final void selectNext()
    {
        if (!actionLocked && this.frameTime - this.pageChangeTime > 750 && !transitioning)
            moveSelectionOnPage(false);
    }

    /**
     * Boolean.FALSE steps option rows back.
     */
    public final void decreaseValue()
    {
        if (!actionLocked && this.frameTime - this.pageChangeTime > 750 && !transitioning)
            activateSelected(Boolean.FALSE);
    }

    public final void increaseValue()
    {
        if (!actionLocked && this.frameTime - this.pageChangeTime > 750 && !transitioning)
            activateSelected(Boolean.TRUE);
    }

    /**
     * null marks a plain activation, the only input that reaches a row's handler.
     */
    public final void activateCurrent()
    {
        if (!actionLocked && this.frameTime - this.pageChangeTime > 750 && !transitioning)
            activateSelected(null);
    }

    /**
     * With ads the main page's last row, fullVersionItem, is drawn as the right-aligned tail; the
     * other list pages have no tail, and both options pages use drawItems for their value column.
     */
    private void drawPage(GL10 gl, final long now, int width, int height, float baseFactor, Page menuPage, float phase)
    {
        switch (menuPage)
        {
            case PAGE_MAIN:
                if (gameActivity.adsEnabled())
                {
                    drawItemsWithTail(gl, now, width, height, baseFactor, phase, mainItems, mainPageHandler, 1);
                }
                else
                {
                    drawItemsWithTail(gl, now, width, height, baseFactor, phase, mainItems, mainPageHandler, 0);
                }

                break;
            case PAGE_MODE_SELECT:
                drawItemsWithTail(gl, now, width, height, baseFactor, phase, modeItems, mainPageHandler, 0);
                break;
            case PAGE_OPTIONS_P1:
                drawItems(gl, now, width, height, baseFactor, phase, optionItemsP1, optionsHandler);
                break;
            case PAGE_OPTIONS_P2:
                drawItems(gl, now, width, height, baseFactor, phase, optionItemsP2, optionsHandler);
                break;
            case PAGE_DIFFICULTY_CHOOSER_GAME:
                drawItemsWithTail(gl, now, width, height, baseFactor, phase, difficultyItems, difficultyHandler, 0);
                break;
            case PAGE_STAGE_SELECT:
                drawItemsWithTail(gl, now, width, height, baseFactor, phase, stageItems, stageHandler, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the two arrow labels ending at x, with a gap of a quarter of the left arrow's width.
     * Over phase one arrow brightens from 0.4 to 0.8 alpha while the other dims from 0.8 to 0.4;
     * leftFirst true brightens the left one.
     */
    private void drawArrows(GL10 gl, float x, float y, boolean leftFirst, float factor, float phase, float opacity)
    {
        float width = factor * labelMaker.getWidth(labelLeftArrow);
        float width2 = factor * labelMaker.getWidth(labelRightArrow);
        // Left edge of the pair: the right arrow centred at xx + 1.25·width + width2/2 ends
        // exactly at x.
        float xx = x - (1.25f * width + width2);

        if (leftFirst)
        {
            gl.glColor4f(1.0f, 1.0f, 1.0f, (0.4f + 0.4f * phase) * 1.0f * opacity);
            labelMaker.drawScaled(gl, xx + width / 2.0f, y, factor, factor * 1.0f, LabelMaker.Anchor.CENTER,
                    labelLeftArrow);
            gl.glColor4f(1.0f, 1.0f, 1.0f, (0.4f + 0.4f * (1.0f - phase)) * 1.0f * opacity);
            labelMaker.drawScaled(gl, (xx + width * 1.25f) + width2 / 2.0f, y, factor, factor * 1.0f,
                    LabelMaker.Anchor.CENTER, labelRightArrow);
        }
        else
        {
            gl.glColor4f(1.0f, 1.0f, 1.0f, (0.4f + 0.4f * (1.0f - phase)) * 1.0f * opacity);
            labelMaker.drawScaled(gl, xx + width / 2.0f, y, factor, factor * 1.0f, LabelMaker.Anchor.CENTER,
                    labelLeftArrow);
            gl.glColor4f(1.0f, 1.0f, 1.0f, (0.4f + 0.4f * phase) * 1.0f * opacity);
            labelMaker.drawScaled(gl, (xx + width * 1.25f) + width2 / 2.0f, y, factor, factor * 1.0f,
                    LabelMaker.Anchor.CENTER, labelRightArrow);
        }
    }

    /**
     * Lays out an options page as a column of labels on the left, with each row's value
     * right-aligned to the right edge of a box at most 1.5 times the height wide. A touch presses
     * a row anywhere across its width, and only at full opacity.
     */
    private void drawItems(GL10 gl, final long now, final int width, final int height, final float baseFactor, final float opacity, final MenuItem[] items, final MenuActionListener listener)
    {
        float factor;
        int left;
        int i, itemTop, maxW, maxWidth;
        float w, h;
        int labelId;

        // Row spacing and the first row both use labelMaker.getHeight of the first item, even for rows
        // whose own label differs.
        itemTop = (int) (height - (10 + labelMaker.getHeight(items[0].labelId) / 2.0f) * baseFactor);
        // Example: 800 x 480 at baseFactor 1.5 gives min(800, 720) - 30 = 690 wide, left 55, right
        // 745.
        maxW = (int) (Math.min(width, (height * 3) / 2) - 20 * baseFactor);
        left = (width - maxW) / 2;

        final int right = left + maxW;

        maxWidth = 0;

        for (i = 0; i < items.length; i++)
        {
            if (-1 != items[i].labelId)
                maxWidth = Math.max(maxWidth, (int) (labelMaker.getWidth(items[i].labelId) * baseFactor));
        }

        final float touchYFlipped = height - touchY;

        for (i = 0; i < items.length; i++)
        {
            final MenuItem item = items[i];
            labelId = item.labelId;
            // 0.95·baseFactor; rows step down 0.95·h, so a 32-unit label at baseFactor 1.5 gives h
            // 45.6 and a step of about 43 pixels.
            factor = Math.min(1.0f, 0.95f) * baseFactor;
            h = factor * labelMaker.getHeight(items[0].labelId);

            if (-1 != labelId)
            {
                w = baseFactor * labelMaker.getWidth(labelId);

                if (opacity >= 1.0f)
                {
                    // The hit box spans the full row width from left to width - left, and half the
                    // row height above and below its centre.
                    boolean press = (touchX >= left && touchX <= width - left && touchYFlipped >= (itemTop - h / 2.0f) && touchYFlipped <= (itemTop + h / 2.0f));
                    item.onPressChanged(now, press, listener);
                }

                item.applyColor(gl, now, opacity);
                labelMaker.draw(gl, w / 2.0f + left, itemTop, baseFactor, LabelMaker.Anchor.CENTER, labelId);

                // For 350 ms after a press an enlarged white copy fades out, its height growing
                // from 1x to 3x.
                final float pressPhase = (now - item.pressTime) / 350f;

                if (pressPhase < 1.0f)
                {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, (1.0f - pressPhase) * opacity);
                    labelMaker.drawScaled(gl, left + w / 2.0f, itemTop, baseFactor, baseFactor * (pressPhase * 2.0f + 1.0f), LabelMaker.Anchor.CENTER, labelId);
                }

                // Value changes crossfade over 500 ms from lastChangeTime.
                final float phase = (now - item.lastChangeTime) / 500f;

                if (item.options == null)
                {
                    if (item.valueSource != null)
                    {
                        if (phase < 1.0f)
                            drawArrows(gl, right, itemTop, item.toggled, baseFactor, phase, opacity);
                        else
                            drawArrows(gl, right, itemTop, item.toggled, baseFactor, 1.0f, opacity);
                    }
                }
                else
                {
                    ArrayList<IntStringPair> options = item.options;

                    if (phase < 1.0f)
                    {
                        gl.glColor4f(0.9f, 0.9f, 0.9f, (1.0f - phase) * 0.8f * opacity);
                        labelMaker.draw(gl, right, itemTop, baseFactor, LabelMaker.Anchor.CENTER_RIGHT, options.get(item.previousIndex).id);
                        gl.glColor4f(0.9f, 0.9f, 0.9f, 0.8f * phase * opacity);
                    }
                    else if (item.disabled)
                    {
                        gl.glColor4f(0.55f, 0.55f, 0.55f, 0.8f * opacity);
                    }
                    else
                    {
                        gl.glColor4f(0.9f, 0.9f, 0.9f, 0.8f * opacity);
                    }

                    labelMaker.draw(gl, right, itemTop, baseFactor, LabelMaker.Anchor.CENTER_RIGHT,
                            options.get(item.currentIndex).id);
                }
            }

            itemTop = (int) (itemTop - 0.95f * h);
        }
    }

    /**
     * Draws a page as one left column, except that the last lastCount rows are right-aligned,
     * placed starting seven rows down and then upward. Unlike drawItems, each row's hit box covers
     * only its own label, and presses wait for the 3.5 s intro, an unlocked menu and full opacity.
     * Tail rows must be real labels, since their ids go to labelMaker unchecked.
     */
    private void drawItemsWithTail(final GL10 gl, final long now, final int width, final int height, float baseFactor, final float opacity, final MenuItem[] items, final MenuActionListener listener, int lastCount)
    {
        final int top = (int) (height - (10 + labelMaker.getHeight(items[0].labelId) / 2.0f) * baseFactor);
        final int maxW = (int) (Math.min(width, (height * 3) / 2) - 20 * baseFactor);
        final float gap = 0.95f * baseFactor * labelMaker.getHeight(items[0].labelId);
        final float touchYFlipped = height - touchY;
        int itemTop = top;

        for (int i = 0; i < items.length - lastCount; i++)
        {
            final int labelId = items[i].labelId;

            if (-1 != labelId)
            {
                final int left = (width - maxW) / 2;
                final float w = labelMaker.getWidth(labelId) * baseFactor;
                final float factor = Math.min(1.0f, 0.95f) * baseFactor;
                final float h = labelMaker.getHeight(labelId) * factor;

                if ((now - introStartTime) > 3500L && !actionLocked && opacity >= 1.0f)
                {
                    boolean press = (touchX >= left && touchX <= (left + w) && touchYFlipped >= (itemTop - h / 2.0f) && touchYFlipped <= (h / 2.0f + itemTop));
                    items[i].onPressChanged(now, press, listener);
                }

                items[i].drawLabel(gl, now, left + w / 2.0f, itemTop, width, height, baseFactor, opacity);
            }

            // Spacer rows still take up a row.
            itemTop -= (int) gap;
        }

        // the trailing items are drawn right-aligned, upwards from the seventh row
        if (lastCount > 0)
        {
            int j = items.length - lastCount;
            // With ads mainItems has nine rows and index 7 is the Exit row, so fullVersionItem
            // sits on Exit's line at the right edge.
            itemTop = top - (int) gap * 7;

            while (j < items.length)
            {
                final int labelId = items[j].labelId;

                final float w = labelMaker.getWidth(labelId) * baseFactor;
                final float factor = Math.min(1.0f, 0.95f) * baseFactor;
                final float h = labelMaker.getHeight(labelId) * factor;
                // Right edge aligned with the right side of the maxW box.
                final int left = (width + maxW) / 2 - (int) w;

                if ((now - introStartTime) > 3500L && !actionLocked && opacity >= 1.0f)
                {
                    boolean press = (touchX >= left && touchX <= (left + w) && touchYFlipped >= (itemTop - h / 2.0f) && touchYFlipped <= (h / 2.0f + itemTop));
                    items[j].onPressChanged(now, press, listener);
                }

                items[j].drawLabel(gl, now, left + w / 2.0f, itemTop, width, height, baseFactor, opacity);

                j++;
                itemTop = (int) gap + itemTop;
            }
        }
    }

    /**
     * Sets press and change times to -1, so after a freeze the press flash and value crossfade,
     * computed from now minus these times, are already finished.
     */
    private static void resetItemTimers(final MenuItem[] items)
    {
        final int len = items.length;

        for (int i = 0; i < len; i++)
        {
            items[i].pressTime = -1;
            items[i].lastChangeTime = -1;
        }
    }

    /**
     * The eye comes from the frame at index, and it looks at the frame two segments ahead. The
     * emitter is kept 4 units beyond that target in z. cameraPos and cameraUp are reused each
     * call rather than allocated.
     */
    private void drawTunnelSegment(GL10 gl, int index, final float phase)
    {
        float ofx, ofy, ofz, tx, ty, tz;
        final GLVector center = this.cameraPos;
        final GLVector up = this.cameraUp;

        this.tunnelMesh.interpolateFrame(index, phase, center, up);

        // Copied out because the next interpolateFrame call overwrites center.
        ofx = center.x;
        ofy = center.y;
        ofz = center.z;
        tx = up.x;
        ty = up.y;
        tz = up.z;

        tunnelMesh.interpolateFrame(index + 2, phase, center, null);

        float cx = center.x, cy = center.y;

        this.sparkOrigin.set(cx, cy, 4.0f + center.z);
        this.sparkEmitter.setOrigin(this.sparkOrigin);
        GLMatrix.lookAt(gl, ofx, ofy, ofz, cx, cy, center.z, tx, ty, tz);
    }

    /**
     * True from API level 5, using sdkVersion read once at class load.
     */
    private static boolean supportsBluetooth()
    {
        return sdkVersion >= 5;
    }

    /**
     * Keeps cubes placed up to 25 segments ahead of segmentIndex, one on each segment divisible by
     * particlesPerSpawn, on a random one of 12 sides with a random colour. The record goes into
     * particlePool and the mesh into particleSystem in the same order, which updateParticles
     * relies on.
     */
    private void spawnParticles()
    {
        for (int i = nextSpawnSegment; i < (segmentIndex + 25); i++)
            if ((i % particlesPerSpawn) == 0)
            {
                final int nextSide = random.nextInt(12);
                final int nextColor = particleColors[random.nextInt(particleColors.length)];
                final CubeSpawn part = (CubeSpawn) particlePool.obtain();
                part.active = 1;
                part.segment = i;
                part.side = nextSide;
                part.color = nextColor;

                if (1 == part.active)
                {
                    // The vertex data holds 13 vertices of 3 values per ring, 39 values each, so
                    // ring k starts at 39·k and a cube spans one side from a ring to the same side
                    // of the next. Example: segment 25 with segmentIndex 0 and side 4 gives
                    // offsets 987 and 1026.
                    int index = (part.segment - segmentIndex) * 3 * 13;
                    int offset = 3 * part.side;

                    particleSystem.addCube(tunnelMesh.getVertexData(), index + offset, index + 39 + offset, part.color, tiltSine);
                }
            }

        // The next call starts where this window ended, so no segment is considered twice.
        nextSpawnSegment = segmentIndex + 25;
    }

    /**
     * Retires, from the front of the pool, every cube whose segment is at or behind
     * currentSegment, stopping at the first one still ahead; particleSystem drops the same number,
     * and both stay aligned because cubes spawn in segment order.
     */
    private void updateParticles(final int currentSegment)
    {
        int retired = 0;

        while (!particlePool.isNoneInUse())
        {
            final CubeSpawn nextParticle = (CubeSpawn) particlePool.getInUse(0);

            if (nextParticle.segment > currentSegment) break;

            particlePool.releaseAt(0);

            retired++;
        }

        particleSystem.retireCube(retired);
    }

    /**
     * Unlocks every row of each given array; each array must be non-null.
     */
    private static void clearSelection(final MenuItem[]... groups)
    {
        for (int i = 0; i < groups.length; i++)
            for (int j = 0; j < groups[i].length; j++)
                groups[i][j].locked = false;
    }

    /**
     * Stage rows 0 to 3 are enabled from StageStorage; progress is refreshed only for unlocked
     * stages, so a locked row keeps the fraction it last had.
     */
    private void refreshStageLocks()
    {
        for (int i = 0; i < 4; i++)
        {
            stageItems[i].disabled = !StageStorage.isStageUnlocked(i);

            if (!stageItems[i].disabled)
                ((MenuLabelItem) stageItems[i]).progress = StageStorage.getStageFraction(i);
        }
    }
}
