/*
 * Runs the game's OpenGL ES 1.x frame as a state machine over main menu, start countdown, racing,
 * pause and game over. The world is a tube of 12 lanes that scrolls past a ship. onDrawFrame
 * advances a scaled game clock, steers the ship from filtered tilt, and resolves pickups and
 * collisions against packed lane events and pooled obstacles. It then draws the 3D view, the HUD,
 * the menus and full-screen flashes. After each game frame it publishes pendingSegment and
 * frameTime and meets a second thread at the frameStart barrier; advanceTunnel reads those fields
 * to shift the tunnel, expire and build obstacles, and ask the race config for more. resetRun sets
 * up a run and needs startRace called first, because it uses raceConfig and sparkPool.
 */
package com.fenrelio.speedx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLMatrix;
import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.particle.ParticleSystem;
import com.fenrelio.glu.particle.Range;
import com.fenrelio.glu.spritetext.DigitSprites;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.glu.view.Renderer;
import com.fenrelio.speedx.gamedata.CustomRaceConfig;
import com.fenrelio.speedx.gamedata.EventGenerator;
import com.fenrelio.speedx.gamedata.RaceConfig;
import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.StagesModeRaceConfig;
import com.fenrelio.speedx.gamedata.Upgrades;
import com.fenrelio.speedx.gamedata.ZoneEvent;
import com.fenrelio.util.FloatList;
import com.fenrelio.util.LowPassFilter;
import com.fenrelio.util.ObjectPool;
import com.fenrelio.util.SoundManager;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.CyclicBarrier;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The add* overrides below receive the content that raceConfig.generateObstacles places, since
 * advanceTunnel passes this renderer to it. They fill the event queue and the three item pools
 * that the rest of the class draws and collides with.
 */
final class SpeedxRenderer extends PatternGenerator implements Renderer, FloatArrayListener {
    /**
     * The angle between neighbouring lanes in degrees: inside the tube, flat and outside the tube.
     * Indexed by tunnel shape 0–2. Subtracting 90 gives the swing limit in degrees: 60, 90 and
     * 120.
     */
    private static final int[] LANE_ANGLES = {150, 180, 210};
    /**
     * 2·sin(π/12) ≈ 0.5176, the chord across 30° of a unit circle. It is the size passed when
     * building cubes, spikes and box faces, and the threshold in the floating-box near and far
     * tests.
     */
    private static final float RING_STEP = (float) (2.0 * Math.sin(0.2617993877991494));
    /**
     * 2·sin(5π/12) ≈ 1.9319, the chord across 150°. Only walls (obstacle type 2) are built with
     * this wider size, so they reach across the tube.
     */
    private static final float RING_STEP_WIDE = (float) (2.0 * Math.sin(1.3089969389957472));
    /**
     * 2·cos(π/12) − RING_STEP ≈ 1.9319 − 0.5176 ≈ 1.4142. Floating boxes slide along their
     * direction between offset 0 and this distance. Both the highlight test and the collision test
     * compare the offset length against it.
     */
    private static final float RING_GAP = (float) (2.0 * Math.cos(0.2617993877991494) - SpeedxRenderer.RING_STEP);
    /**
     * Four frames of the animated event-ribbon texture, in a normal and an HD set.
     * onSurfaceCreated loads one set into cellTexIds, which is sized from the first array, so both
     * arrays need the same length.
     */
    private static final int[] LIGHT_TEXTURE_RES = {R.drawable.tex_light_0, R.drawable.tex_light_1, R.drawable.tex_light_2, R.drawable.tex_light_3};
    private static final int[] LIGHT_TEXTURE_RES_HD = {R.drawable.tex_light_hd_0, R.drawable.tex_light_hd_1, R.drawable.tex_light_hd_2, R.drawable.tex_light_hd_3};
    /**
     * Low and high colour pairs for the ribbon pulse. drawView interpolates each pair with a 0..1
     * sine pulse. The warm colour also tints shield slots in drawRangeBar and the type 0 flash.
     */
    private static final Color2 GLOW_WARM_LO = new Color2(1.0F, 0.7F, 0.2F, 0.6F);
    private static final Color2 GLOW_WARM_HI = new Color2(1.0F, 0.7F, 0.2F, 1.0F);
    private static final Color2 GLOW_RED_LO = new Color2(1.0F, 0.0F, 0.2F, 0.6F);
    private static final Color2 GLOW_RED_HI = new Color2(1.0F, 0.0F, 0.2F, 1.0F);
    private static final Color2 GLOW_BLUE_LO = new Color2(0.3F, 0.3F, 1.0F, 0.6F);
    private static final Color2 GLOW_BLUE_HI = new Color2(0.3F, 0.2F, 1.0F, 1.0F);
    private static final Color2 GLOW_GREEN_LO = new Color2(0.2F, 1.0F, 0.0F, 0.6F);
    private static final Color2 GLOW_GREEN_HI = new Color2(0.3F, 0.8F, 0.0F, 1.0F);
    /**
     * Pairs A to E tint the zone ribbons (event types 4 to 8). These are drawn only while no mode
     * is running.
     */
    private static final Color2 GLOW_A_LO = new Color2(1.0F, 0.5F, 0.5F, 0.9F);
    private static final Color2 GLOW_A_HI = new Color2(0.8F, 0.0F, 0.0F, 0.6F);
    private static final Color2 GLOW_B_LO = new Color2(1.0F, 0.7F, 1.0F, 0.9F);
    private static final Color2 GLOW_B_HI = new Color2(0.5F, 0.0F, 0.5F, 0.6F);
    private static final Color2 GLOW_C_LO = new Color2(0.1F, 0.2F, 1.0F, 0.9F);
    private static final Color2 GLOW_C_HI = new Color2(0.3F, 0.4F, 1.0F, 0.6F);
    private static final Color2 GLOW_D_LO = new Color2(0.2F, 1.0F, 0.3F, 0.9F);
    private static final Color2 GLOW_D_HI = new Color2(0.1F, 0.6F, 0.3F, 0.6F);
    private static final Color2 GLOW_E_LO = new Color2(0.8F, 0.8F, 1.0F, 0.9F);
    private static final Color2 GLOW_E_HI = new Color2(0.5F, 0.5F, 1.0F, 0.6F);
    /**
     * Red that obstacles and boxes shift towards as the ship lines up with them. Destroyed boxes
     * also burst into shards of this colour.
     */
    private static final Color2 ALERT_RED = new Color2(1.0F, 0.2F, 0.2F);
    private static final float[] FOG_BLACK = {0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Crop rectangles for GLUtil.drawTexture, each given as origin then size, with a negative
     * height. UV_FULL covers 256-pixel icons; UV_SMALL and UV_TINY cover 64- and 32-pixel images.
     */
    private static final int[] UV_FULL = {0, 256, 256, -256};
    private static final int[] UV_SMALL = {0, 64, 64, -64};
    private static final int[] UV_TINY = {0, 32, 32, -32};
    /**
     * Slices of the 64-pixel-high bar texture: the left cap, the body, and two mirrored pieces
     * (negative widths) used for the score box.
     */
    private static final int[] UV_BAR_LEFT = {0, 64, 16, -64};
    private static final int[] UV_BAR_RIGHT = {16, 64, 48, -64};
    private static final int[] UV_CAP_LEFT = {16, 64, -16, -64};
    private static final int[] UV_CAP_RIGHT = {64, 64, -48, -64};
    /**
     * Start, 4-pixel middle and end slices of the panel texture. They build the mode countdown
     * panel and the start-hint panel, and the middle slice is stretched.
     */
    private static final int[] UV_BAR_START = {0, 64, 30, -64};
    private static final int[] UV_BAR_MID = {30, 64, 4, -64};
    private static final int[] UV_BAR_END = {34, 64, 30, -64};
    /**
     * Colours of the three start-countdown icons, shown left to right.
     */
    private static final Color2[] COUNTDOWN_COLORS = {new Color2(1.0F, 0.2F, 0.2F),
            new Color2(1.0F, 0.5F, 0.2F), new Color2(0.2F, 1.0F, 0.2F)};
    /**
     * Indexed by pendingPowerup. Slot 0 is null; the only read, in drawHud, sits behind
     * hasPendingPowerup(), so it never sees type 0.
     */
    private static final Color2[] POWERUP_COLORS = {null, new Color2(1.0F, 0.2F, 0.2F),
            new Color2(0.2F, 0.2F, 1.0F), new Color2(0.2F, 1.0F, 0.2F),
            new Color2(1.0F, 0.2F, 1.0F)};
    /**
     * Decode options shared with other classes: no density scaling, RGB565 for the mipmapped
     * tunnel textures, and scaling from a 160 dpi base. The static block below fills in their
     * scaling fields.
     */
    static final BitmapFactory.Options OPTIONS_NO_SCALE = new BitmapFactory.Options();
    private static BitmapFactory.Options OPTIONS_RGB565 = new BitmapFactory.Options();
    static final BitmapFactory.Options OPTIONS_DENSITY = new BitmapFactory.Options();
    /**
     * The six blue shades from the static block, converted once with getNativeInt().
     */
    static final int[] PACKED_COLORS;
    /**
     * The current race. resetRun reads its spacing, its limit and a fresh event generator from it.
     * nextRaceConfig is set when a stage race is won and is null after the stage's last race,
     * which selects the stage-complete menu.
     */
    RaceConfig raceConfig;
    RaceConfig nextRaceConfig;
    /**
     * Number of segments to drive before the race is won; 0 or less means endless. The finish
     * triggers at baseSegment + segment ≥ raceLimit + 3, where the 3 matches the ship's anchor
     * row.
     */
    private int raceLimit;
    /**
     * Counts consecutive crashes on the same stage config. The main menu clears it together with
     * lastRaceConfig.
     */
    private int sameRaceStreak;
    private RaceConfig lastRaceConfig;
    /**
     * Milliseconds per segment, because the ship's position is 3.5 + elapsed / spacing. startRace
     * stores the config's raw value, and resetRun then replaces it with the value scaled by the
     * upgrade speed factor.
     */
    private int spacing;
    /**
     * Swing speed of boxes in degrees per second, set to 290 − raceConfig.spacing. With spacing
     * 100 a box turns 190° per second.
     */
    private int rotationSpeed;
    /**
     * Half period, in ms, of the floating-box slide, set to 1000 − (spacing − 100) × 4. Spacing
     * 100 gives a 2000 ms round trip and spacing 150 gives 1600 ms.
     */
    private float wobblePeriod;
    private DigitSprites digitSprites;
    /**
     * Menu that receives selection and activation in GAME_OVER and PAUSE, and the touch listener
     * while it is shown.
     */
    CarouselMenu activeMenu;
    /**
     * State entered once a GAME_OVER or PAUSE menu's fade-out completes after transitionDone is
     * set.
     */
    RendererState previousState;
    /**
     * True while the full-screen promotion image is shown. onBackKey consumes every key then, and
     * the frame draws only that image.
     */
    boolean fadingIn;
    boolean transitionDone;
    boolean returningToMenu;
    /**
     * Powerup held but not yet used: 0 none, 1 clears the track, 2 slow motion, 3 ends the running
     * mode.
     */
    private int pendingPowerup;
    /**
     * Set by onActivate. The next racing frame clears it and applies pendingPowerup.
     */
    boolean powerupReady;
    /**
     * Keeps the finish-line events from being queued twice in one run.
     */
    private boolean limitMarkerPlaced;
    /**
     * True when the race ended by reaching raceLimit rather than by a crash. The crash camera
     * pitch is skipped in that case.
     */
    private boolean advancedGameOver;
    int viewWidth;
    int viewHeight;
    /**
     * Camera roll in radians, derived from steer × π/25.
     */
    private float roll;
    private EventGenerator eventGenerator;
    /**
     * Shield count, from 0 to maxShields. The front shield empties over shieldDuration.
     * prevShields and prevShieldFraction keep the values from before the last change so drawHud
     * can animate it for 250 ms.
     */
    private int shields;
    private int prevShields;
    private float shieldFraction;
    private float prevShieldFraction;
    /**
     * HUD flags for the three upgrades. The package-visible *Requested flags are requests that the
     * next racing frame clears and acts on.
     */
    boolean hasShield;
    boolean rechargeRequested;
    boolean hasTorpedo;
    boolean torpedoRequested;
    private boolean torpedoActive;
    boolean hasPhase;
    boolean phaseRequested;
    /**
     * Equal to 1.25 raised to the torpedo upgrade level. A higher rate recharges the next torpedo
     * faster.
     */
    private float torpedoRate;
    /**
     * Torpedoes left, including the one ready to fire.
     */
    private int torpedoCount;
    /**
     * Recharge progress from 0 to 1, drawn as the ring gauge.
     */
    private float torpedoProgress;
    /**
     * Phase-shift length in ms, 5000 per upgrade level; 0 disables it.
     */
    private int phaseDuration;
    private int rechargeAmount;
    private int maxShields;
    private int shieldDuration;
    /**
     * Active zone mode: 0 none, or 1 to 5 once a countdown started by a zone event reaches 0. A
     * mode lasts 7000 ms from phaseStart.
     */
    private int mode;
    /**
     * Random phase offsets, in radians, for the two sine terms of the mode 2 wobble. They are
     * picked when a countdown starts.
     */
    private float wobbleA;
    private float wobbleB;
    /**
     * Mode waiting for the countdown to reach 0.
     */
    private int pendingMode;
    private boolean phaseWarnedOneSecond;
    private boolean slowMotionActive;
    private int modeTitleLabel;
    private int stageWordLabel;
    private int raceWordLabel;
    private int slashLabel;
    private DigitSprites stageDigits;
    private int modeLabel1;
    private int modeLabel2;
    private int modeLabel3;
    private int modeLabel4;
    private int modeLabel5;
    /**
     * True while the tunnel morphs between shapes. blendT is the morph progress from 0 to 1.
     */
    private boolean blending;
    private float blendT;
    private int texTunnelAlt;
    private int texCapA;
    private int texCapB;
    private int texFlare;
    private int texBar;
    private int texGlow;
    private int texAccent;
    private int texPanel;
    private int texPowerupIcon;
    private int texPowerupRing;
    private int texStar;
    private int texBeam;
    private int texCountdown;
    private int texLaneMarker;
    private int texJoystick;
    private int texSpeedIcon;
    private int texShieldIcon;
    private int texTorpedoIcon;
    private int texPhaseIcon;
    /**
     * Last absolute segment where the ship destroyed an obstacle, and the length of the current
     * run of destructions in back-to-back segments.
     */
    private int lastDestroyedSegment = -1;
    private int destroyStreak;
    /**
     * Flags for one mode run, cleared when a mode starts. picked means the ship destroyed an
     * obstacle or box; hit means it touched a mode 5 spark.
     */
    private boolean pickedThisRun;
    private boolean hitThisRun;
    private int tapStartLabel;
    private int joystickStartLabel;
    /**
     * Set when the ship crashed into the seam of shape 1 instead of an obstacle. The game-over
     * camera then keeps the exact crash position.
     */
    private boolean shipOnSeam;
    private int flashDuration;
    /**
     * Frames per second over the last block of 10 frames, measured on real uptime.
     */
    private float fpsStamp;
    private float fps;
    private int frameCounter;
    private float haloX;
    private float haloY;
    private float haloZ;
    /**
     * Ship position when the torpedo was fired; the torpedo flies down that lane. torpedoLastSeg
     * is the last absolute segment struck, so no segment passed between two frames is skipped.
     */
    private float torpedoOrigin;
    private int torpedoLastSeg;
    private boolean torpedoFlying;
    private int torpedoKills;
    private boolean torpedoFailed;
    /**
     * Mode 5 hazards, created by startRace with a size that depends on spacing.
     */
    ObjectPool sparkPool;
    /**
     * Segment after which the next spark is placed.
     */
    private int nextSparkSeg;
    private int texTunnel;
    /**
     * True when this frame met frameStart, so awaitFrameEnd must also meet frameEnd. It is cleared
     * at the start of each frame.
     */
    private boolean syncPending;
    /**
     * Ship segment relative to baseSegment at the end of the last game frame. advanceTunnel shifts
     * the tunnel by pendingSegment − 3.
     */
    private int pendingSegment;
    /**
     * Game time of the last handed-over frame. drawView and advanceTunnel animate with it instead
     * of now.
     */
    private long frameTime;
    private boolean invertTilt;
    private boolean vibrateEnabled;
    private boolean stereo;
    private int stereoMode;
    private int tiltSensitivity;
    /**
     * Real uptime of the previous frame, or −1 before the first.
     */
    private long lastFrameUptime = -1L;
    /**
     * Game clock in ms: the sum of real frame deltas scaled by timeScale. Every timestamp below is
     * on this clock, so slow motion stretches them.
     */
    private long gameTime = 0L;
    /**
     * Last accepted real frame delta. A gap of 200 ms or more is replaced by this value.
     */
    private long frameDelta = 0L;
    private float timeScale = 1.0F;
    /**
     * frameStart and frameEnd have two parties: onDrawFrame waits on frameStart and awaitFrameEnd
     * waits on frameEnd, so each wait completes only when one other thread also arrives.
     */
    private Thread renderLoop = new RenderLoopThread(this);
    CyclicBarrier frameStart = new CyclicBarrier(2);
    CyclicBarrier frameEnd = new CyclicBarrier(2);
    /**
     * The camera looks this many forward vectors beyond its target point.
     */
    private float lookDistance = 20.0F;
    /**
     * Stereo offset along the camera's side axis. Eye 0 moves by −cameraSide and eye 1 by
     * +cameraSide, so the eyes are 0.12 apart.
     */
    private float cameraSide = -0.06F;
    Runnable returnToMenuTask = new ReturnToMenuTask(this);
    Runnable pauseTask = new PauseGameTask(this);
    private Runnable resumeTask = new ResumeGameTask(this);
    /**
     * Read from preferences. It also decides whether the start countdown calibrates neutral tilt.
     */
    private boolean showStartHint = true;
    private boolean firstFrame = true;
    private LabelMaker labels = new LabelMaker();
    RendererState state = RendererState.MAIN_MENU;
    private int score = 0;
    LowPassFilter tiltFilter = new LowPassFilter();
    private float tiltVelocity = 0.0F;
    /**
     * Latest sensor tilt and the neutral value measured during the countdown. Steering uses the
     * filtered difference between them.
     */
    private float rawTilt = 0.0F;
    private float tiltCenter = 0.0F;
    /**
     * Tilt readings collected once per frame during the start countdown.
     */
    private FloatList tiltSamples = new FloatList(1000);
    /**
     * Ship position across the tube, from −1 to 1. The lane coordinate is (1 − shipPosition) × 6,
     * from 0 to 12. The start value 1/12 gives 5.5, the middle of lane 5.
     */
    private float shipPosition = 0.083333336F;
    /**
     * Absolute segment where the current zone event ends. The tunnel morph runs over the 30
     * segments after it.
     */
    private int eventEnd = 0;
    private ZoneEvent zoneEvent = new ZoneEvent();
    /**
     * Absolute segment of tunnel row 0; an absolute segment equals baseSegment plus the relative
     * one.
     */
    int baseSegment = 0;
    /**
     * Obstacles (type 1 block, 2 wall, 3 spike), swinging boxes and floating boxes. Items are
     * appended in spawn order, and advanceTunnel releases them from the front once passed.
     */
    private ObjectPool obstaclePool = new ObjectPool(Obstacle.class, 150);
    private ObjectPool swingers = new ObjectPool(RenderItem.class, 50);
    private ObjectPool floaters = new ObjectPool(MeshData.class, 50);
    /**
     * Holds the shared geometry and shards for pooled obstacles. The geometry is kept per type in
     * pool order.
     */
    private ParticleEmitter obstacles = new ParticleEmitter();
    /**
     * 200 is the combined capacity of the obstacle (150) and swinging-box (50) pools.
     */
    private SortableItem[] sortBuffer = new SortableItem[200];
    /**
     * 24 vertices × 3 coordinates: the six faces of a box with four corners each, matching
     * quadIndexBuf.
     */
    private int[] meshScratch = new int[72];
    /**
     * Packed lane events, appended by queueEvent, addZone and the finish-line code and removed
     * from the front by advanceTunnel; there are 150 slots.
     */
    private int eventQueueSize = 0;
    private int[] eventQueue = new int[150];
    /**
     * Crop rectangle for shield slots. drawRangeBar changes its width for a partly drained slot.
     */
    private int[] arrowUv = {0, 64, 64, -64};
    /**
     * Camera eye position from the last drawView. Shards are spawned relative to it.
     */
    private GLVector shipOrigin = new GLVector();
    /**
     * Room for 150 quads of 6 indices, for the ribbon and beam batches.
     */
    private short[] indexScratch = new short[900];
    /**
     * Lane colours for mode 3. Each lane oscillates between lightFrom and lightTo at lightSpeed
     * cycles per second.
     */
    private Color2[] lightFrom = new Color2[12];
    private Color2[] lightTo = new Color2[12];
    private Color2[] lightCurrent = new Color2[12];
    private float[] lightSpeed = new float[12];
    private Color2 tmpColor = new Color2();
    /**
     * Scratch objects reused within a frame. drawView and the torpedo code share tangent, sideB,
     * sideC, pathCenter and pathNormal, so their values do not carry over between those uses.
     */
    private Rotation rollMatrix = new Rotation();
    private GLVector scratchVec = new GLVector();
    private GLVector tangent = new GLVector();
    private GLVector sideB = new GLVector();
    private GLVector sideC = new GLVector();
    private GLVector pathCenter = new GLVector();
    private GLVector pathNormal = new GLVector();
    /**
     * Timestamps on the game clock; −1 means unset. The pause branch of onDrawFrame shifts the
     * running ones by the time spent paused.
     */
    private long startTime = -1L;
    long pauseStart = -1L;
    private long lastFrameTime = -1L;
    private long lastUpdateTime = -1L;
    private long shieldGainTime = -1L;
    private long slowMoStart = -1L;
    private long powerupPickTime = -1L;
    private long shieldRefillTime = -1L;
    private long flashStart = -1L;
    long fadeOutStart = -1L;
    private long gameOverTime = -1L;
    /**
     * Start of the current countdown tick or of the running mode. Powerup 3 sets it to 0 to end a
     * mode at once.
     */
    private long phaseStart = -1L;
    private long lastLaneShiftTime = -1L;
    private long phaseActivatedTime = -1L;
    private long torpedoStartTime = -1L;
    private long torpedoDoneTime = -1L;
    private long fadeInStart = -1L;
    private long fadeOutAt = -1L;
    /**
     * Counts 3, 2, 1 while a mode countdown runs, and is −1 otherwise.
     */
    private int countdown = -1;
    /**
     * While phase shift is active, checkCollisions skips sparks, obstacles and boxes, and items
     * draw additive.
     */
    private boolean phaseActive = false;
    private boolean phaseWarnedTwoSeconds = false;
    private int[] countdownLabels = new int[3];
    private int[] modeLabels = new int[6];
    private float tunnelFlare = 0.0F;
    private int flashType = -1;
    private boolean[] countdownBeeped = new boolean[3];
    /**
     * Particle system with room for 1000 particles. Mode 5 sparks are added to it as emitters.
     */
    ParticleSystem particles = new ParticleSystem(1000);
    private int[] cellTexIds = new int[SpeedxRenderer.LIGHT_TEXTURE_RES.length];
    /**
     * Per-run counters that feed achievements; resetRun clears them.
     */
    private int powerupThreeCount = 0;
    private int powerupOneCount = 0;
    private int powerupTwoCount = 0;
    private int obstaclesDestroyed = 0;
    private int modeEndCount = 0;
    GameTouchKeyListener touchListener = new GameTouchKeyListener(this);
    Runnable focusTask = new InputFocusTask(this);
    HashSet<String> glExtensions = new HashSet<>();
    final GameActivity activity;
    final GLSurfaceView surfaceView;
    /**
     * Chooses the HD texture set. The countdown and lane-marker textures then reuse the first
     * light frame, and event beams are not drawn.
     */
    private boolean altAssets;
    private final Display display;
    private ShortBuffer ribbonIndexBuf;
    private ShortBuffer quadIndexBuf;
    private IntBuffer texCoordBuf;
    private IntBuffer quadVertexBuf;
    private IntBuffer ringVertexBuf;
    private CarouselMenu newGameMenu;
    CarouselMenu pauseMenu;
    private CarouselMenu gameOverMenu;
    private CarouselMenu stageCompleteMenu;
    MainMenu mainMenu;
    private IntBuffer starVertexBuf;
    private final Random random;
    /**
     * Grid of 13-vertex rings (12 lanes plus a repeated seam vertex) with 3 ints per vertex. Row
     * r, lane l starts at vertex r × 13 + l.
     */
    TunnelMesh tunnel;
    private HaloEffect haloEffect;

    static {
        // Six blue shades, packed once as native ints.
        ArrayList<Color2> list = new ArrayList<>();
        list.add(new Color2(0.3F, 0.3F, 0.9F));
        list.add(new Color2(0.1F, 0.1F, 1.0F));
        list.add(new Color2(0.5F, 0.5F, 0.9F));
        list.add(new Color2(0.1F, 0.1F, 0.7F));
        list.add(new Color2(0.2F, 0.2F, 0.8F));
        list.add(new Color2(0.1F, 0.2F, 1.0F));
        PACKED_COLORS = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            PACKED_COLORS[i] = list.get(i).getNativeInt();
        }
        // The scaling fields are looked up by name so older platforms without them still load.
        try {
            Field scaledField = BitmapFactory.Options.class.getField("inScaled");
            Field densityField = BitmapFactory.Options.class.getField("inDensity");
            scaledField.set(OPTIONS_NO_SCALE, Boolean.FALSE);
            scaledField.set(OPTIONS_RGB565, Boolean.FALSE);
            scaledField.set(OPTIONS_DENSITY, Boolean.TRUE);
            densityField.set(OPTIONS_DENSITY, 160);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Set after the reflection block so RGB565 decoding applies even when the scaling fields
        // are missing.
        OPTIONS_RGB565.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Builds the static vertex data, the menus and the star field, then starts the second thread.
     * GL objects are made later in onSurfaceCreated, since no GL context exists here.
     */
    SpeedxRenderer(GLSurfaceView surfaceView, GameActivity activity, boolean altAssets) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.altAssets = altAssets;
        display = activity.getWindowManager().getDefaultDisplay();
        obstacles.initMeshes();
        // 900 shorts, matching indexScratch, for the batched ribbon draws.
        ribbonIndexBuf = GLUtil.createShortBuffer(900);
        quadIndexBuf = GLUtil.createShortBuffer(36);
        texCoordBuf = GLUtil.createIntBuffer(48);
        // Two triangles per face, (0,1,2) and (1,2,3), for the six faces of a box: 36 indices over
        // 24 vertices.
        short[] indices = new short[36];
        int pos = 0;
        for (int face = 0; face < 6; face++) {
            int base = face * 4;
            indices[pos++] = (short) (base + 0);
            indices[pos++] = (short) (base + 1);
            indices[pos++] = (short) (base + 2);
            indices[pos++] = (short) (base + 1);
            indices[pos++] = (short) (base + 2);
            indices[pos++] = (short) (base + 3);
        }
        quadIndexBuf.position(0);
        quadIndexBuf.put(indices, 0, 36);
        quadIndexBuf.position(0);
        // The same unit texture square for each face's four corners, 48 values in all.
        int[] texCoords = new int[48];
        pos = 0;
        for (int face = 0; face < 6; face++) {
            texCoords[pos++] = GLUtil.ZERO;
            texCoords[pos++] = GLUtil.ZERO;
            texCoords[pos++] = GLUtil.ONE;
            texCoords[pos++] = GLUtil.ZERO;
            texCoords[pos++] = GLUtil.ZERO;
            texCoords[pos++] = GLUtil.ONE;
            texCoords[pos++] = GLUtil.ONE;
            texCoords[pos++] = GLUtil.ONE;
        }
        texCoordBuf.position(0);
        texCoordBuf.put(texCoords, 0, 48);
        texCoordBuf.position(0);
        // Unit quad from −1 to 1, drawn as a triangle fan for the full-screen overlays.
        quadVertexBuf = GLUtil.createIntBuffer(12);
        new GLVector(-1.0F, -1.0F, 0.0F).put(quadVertexBuf);
        new GLVector(-1.0F, 1.0F, 0.0F).put(quadVertexBuf);
        new GLVector(1.0F, 1.0F, 0.0F).put(quadVertexBuf);
        new GLVector(1.0F, -1.0F, 0.0F).put(quadVertexBuf);
        quadVertexBuf.position(0);
        // 21 steps around the circle, each with an inner vertex at radius 8.4 and an outer one at
        // 12: 42 vertices of 3 ints. Step 20 repeats step 0, so a full gauge closes. drawRingGauge
        // draws a prefix of this strip.
        ringVertexBuf = GLUtil.createIntBuffer(126);
        GLVector vector = new GLVector();
        for (int step = 0; step <= 20; step++) {
            vector.set(8.4F * (float) Math.sin(6.283185307179586 * step / 20.0),
                    8.4F * (float) Math.cos(6.283185307179586 * step / 20.0), 0.0F);
            vector.put(ringVertexBuf);
            vector.set(12.0F * (float) Math.sin(6.283185307179586 * step / 20.0),
                    12.0F * (float) Math.cos(6.283185307179586 * step / 20.0), 0.0F);
            vector.put(ringVertexBuf);
        }
        ringVertexBuf.position(0);
        Resources resources = activity.getResources();
        newGameMenu = new CarouselMenu(surfaceView, resources.getString(R.string.menu_crash_title),
                new String[]{resources.getString(R.string.menu_retry), resources.getString(R.string.menu_main_menu)},
                new NewGameChoiceListener(this, surfaceView, activity), activity.adsEnabled());
        pauseMenu = new CarouselMenu(surfaceView, resources.getString(R.string.menu_pause_title),
                new String[]{resources.getString(R.string.menu_resume), resources.getString(R.string.menu_restart),
                resources.getString(R.string.menu_main_menu)}, new PauseMenuListener(this, activity), activity.adsEnabled());
        gameOverMenu = new CarouselMenu(surfaceView, resources.getString(R.string.menu_race_done_title),
                new String[]{resources.getString(R.string.menu_next_race), resources.getString(R.string.mainmenu_difficulty),
                resources.getString(R.string.menu_main_menu)}, new GameOverListener(this, surfaceView, activity),
                activity.adsEnabled());
        stageCompleteMenu = new CarouselMenu(surfaceView, resources.getString(R.string.menu_stage_done_title),
                new String[]{resources.getString(R.string.mainmenu_difficulty), resources.getString(R.string.menu_main_menu)},
                new StageCompleteListener(this, surfaceView, activity), activity.adsEnabled());
        // The main menu takes touch input first.
        mainMenu = new MainMenu(surfaceView, activity, this, labels);
        surfaceView.setOnTouchListener(mainMenu);
        // 200 stars × 3 ints × 4 bytes = 2400 bytes.
        starVertexBuf = GLUtil.allocIntBufferBytes(2400);
        Random starRandom = new Random();
        int stars = 0;
        // Pick random points inside the unit sphere and push them onto two shells.
        while (stars < 200) {
            // A random point in the cube is kept only inside the unit sphere, then normalised and
            // scaled to radius 4 or 5. Rejection gives evenly spread directions, where normalising
            // cube points would bunch them towards the corners.
            vector.set(-1.0F + 2.0F * starRandom.nextFloat(), -1.0F + 2.0F * starRandom.nextFloat(),
                    -1.0F + 2.0F * starRandom.nextFloat());
            if (vector.length() <= 1.0F) {
                GLVector.mul(starRandom.nextBoolean() ? 4.0F : 5.0F, GLVector.normalize(vector), vector);
                vector.put(starVertexBuf);
                stars++;
            }
        }
        starVertexBuf.position(0);
        renderLoop.start();
        // Mode 3 writes lane colours into these instances in place, so they are created up front.
        for (int i = 0; i < 12; i++) {
            lightCurrent[i] = new Color2();
        }
        random = new Random();
        tunnel = new TunnelMesh(random, false);
        haloEffect = new HaloEffect();
    }

    public final int getScore() {
        return score;
    }

    /**
     * Stores the race and derives swing and slide speeds from its raw spacing. resetRun later
     * recomputes spacing with the upgrade factor. The spark pool is replaced here.
     */
    public final void startRace(RaceConfig raceConfig) {
        this.raceConfig = raceConfig;
        spacing = raceConfig.spacing;
        rotationSpeed = 290 - raceConfig.spacing;
        wobblePeriod = 1000 - (raceConfig.spacing - 100) * 4;
        // Slower races (more ms per segment) get more sparks: spacing 133 and up gives 7, 100 to
        // 132 gives 6, 67 to 99 gives 4, below that 3. For example, spacing 120 gets 6.
        if (spacing >= 133) {
            createSparkPool(7);
        } else if (spacing >= 100) {
            createSparkPool(6);
        } else if (spacing >= 67) {
            createSparkPool(4);
        } else {
            createSparkPool(3);
        }
    }

    /**
     * Interrupts the second thread. The barrier waits on this side catch the resulting failure and
     * drop that frame.
     */
    public final void stopRenderLoop() {
        renderLoop.interrupt();
    }

    /**
     * Posts pauseTask to the GL thread through the view's event queue, and only while racing.
     */
    public final void queuePause() {
        if (RendererState.IN_PROGRESS == state) {
            surfaceView.queueEvent(pauseTask);
        }
    }

    /**
     * Returns whether the back key was consumed. It is consumed during the promotion fade and in
     * every state except the main menu, which decides for itself. Racing pauses and pause resumes.
     * Game over and starting return to the menu only when back is false, and nothing is posted
     * while the return animation runs.
     */
    public final boolean onBackKey(boolean back) {
        boolean consumed;
        if (fadingIn) {
            consumed = true;
        } else if (RendererState.MAIN_MENU == state) {
            consumed = mainMenu.onBack(back);
        } else {
            if (RendererState.GAME_OVER != state && RendererState.STARTING_NEW_GAME != state) {
                if (RendererState.IN_PROGRESS == state) {
                    surfaceView.queueEvent(pauseTask);
                } else {
                    if (RendererState.PAUSE != state) {
                        throw new RuntimeException("Unknow state !");
                    }
                    if (!returningToMenu) {
                        surfaceView.queueEvent(resumeTask);
                    }
                }
            } else if (!back && !returningToMenu) {
                surfaceView.queueEvent(returnToMenuTask);
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Menu navigation goes to activeMenu in GAME_OVER and PAUSE, unless the return-to-menu
     * animation is running. It goes to mainMenu in MAIN_MENU and is ignored otherwise.
     */
    public final void selectPrevious() {
        if (RendererState.GAME_OVER != state && RendererState.PAUSE != state) {
            if (RendererState.MAIN_MENU == state) {
                mainMenu.selectPrevious();
            }
        } else if (!returningToMenu) {
            activeMenu.selectPrevious();
        }
    }

    public final void selectNext() {
        if (RendererState.GAME_OVER != state && RendererState.PAUSE != state) {
            if (RendererState.MAIN_MENU == state) {
                mainMenu.selectNext();
            }
        } else if (!returningToMenu) {
            activeMenu.selectNext();
        }
    }

    /**
     * Left and right only change main menu values.
     */
    public final void onLeft() {
        if (RendererState.MAIN_MENU == state) {
            mainMenu.decreaseValue();
        }
    }

    public final void onRight() {
        if (RendererState.MAIN_MENU == state) {
            mainMenu.increaseValue();
        }
    }

    /**
     * While racing, activation arms the held powerup for the next frame; with nothing held,
     * powerupReady stays false.
     */
    public final void onActivate() {
        if (RendererState.GAME_OVER != state && RendererState.PAUSE != state) {
            if (RendererState.IN_PROGRESS == state) {
                powerupReady = hasPendingPowerup();
            } else if (RendererState.MAIN_MENU == state) {
                mainMenu.activateCurrent();
            }
        } else if (!returningToMenu) {
            activeMenu.activateSelected();
        }
    }

    /**
     * Runs one frame on the GL thread. It waits for activity.initTask, advances the game clock,
     * then draws the promotion image, the main menu, or a game frame. A game frame finds the
     * ship's segment for the current state, updates the tunnel morph and colours, and draws one or
     * two stereo views, the HUD, state overlays and flashes. It then hands pendingSegment and
     * frameTime over at the frameStart barrier.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // Cleared first so that awaitFrameEnd skips frameEnd on frames that never reach
        // frameStart, such as menu frames.
        syncPending = false;
        try {
            // Waits on activity.initTask before any drawing; a failure is only logged.
            activity.initTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One garbage collection before the first frame.
        if (firstFrame) {
            System.gc();
            firstFrame = false;
        }
        long uptime = SystemClock.uptimeMillis();
        // The first frame therefore has a zero delta.
        if (lastFrameUptime < 0L) {
            lastFrameUptime = uptime;
        }
        // Negative deltas are skipped, and gaps of 200 ms or more reuse the previous delta, so a
        // stall or a resume does not jump the game forward. For example, frames at 1000 and 1016
        // ms give 16; a 900 ms gap after that still adds 16.
        if (uptime - lastFrameUptime >= 0L) {
            long delta = uptime - lastFrameUptime;
            if (delta < 200L) {
                frameDelta = delta;
            }
        }
        lastFrameUptime = uptime;
        // Slow motion sets timeScale to 0.75, so a 16 ms frame adds 12 ms of game time. The int
        // cast drops fractions: 17 × 0.75 = 12.75 adds 12.
        gameTime += (int) (frameDelta * timeScale);
        long now = gameTime;
        surfaceView.setHighResolution(viewHeight >= 480);
        // Promotion image: fades in over 500 ms, holds until endSplash sets fadeOutAt, then fades
        // out over 500 ms and hands input to the main menu.
        if (fadingIn) {
            gl.glViewport(0, 0, viewWidth, viewHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLMatrix.setUnitOrtho(gl);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            if (fadeInStart < 0L) {
                fadeInStart = now;
            }
            lastFrameTime = now;
            float alpha = 1.0F;
            if (now - fadeInStart < 500L) {
                alpha = (now - fadeInStart) / 500.0F;
            } else if (now - fadeOutAt > 0L) {
                alpha = 1.0F - (now - fadeOutAt) / 500.0F;
                if (alpha <= 0.0F) {
                    fadingIn = false;
                }
            }
            gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
            SharedInstances.fullscreenAds.drawAd(gl, viewWidth, viewHeight);
            if (!fadingIn) {
                surfaceView.setOnTouchListener(mainMenu);
                mainMenu.enter();
            }
        } else if (RendererState.MAIN_MENU == state) {
            // drawFrame returns true when a race is chosen. The run is reset and preferences
            // reloaded before the first starting frame.
            if (mainMenu.drawFrame(gl, now, viewWidth, viewHeight)) {
                state = RendererState.STARTING_NEW_GAME;
                initNative(activity);
                resetRun(true);
                loadPreferences();
                fps = 0.0F;
                frameCounter = 0;
            }
        } else {
            surfaceView.setHighResolution(false);
            // FPS from real uptime over each block of 10 frames: 10 frames in 200 ms gives 50.
            frameCounter++;
            if (frameCounter >= 10) {
                float stamp = SystemClock.uptimeMillis();
                fps = frameCounter * 1000.0F / (stamp - fpsStamp);
                fpsStamp = stamp;
                frameCounter = 0;
            }
            // The labelled block lets the segment-overflow case skip all drawing with break frame.
            frame: {
                int segment;
                float dt;
                float wobble;
                float segmentFrac;
                if (RendererState.IN_PROGRESS == state) {
                    // startTime and phaseStart are set on the first racing frame, because the
                    // countdown ends by setting startTime to −1.
                    if (startTime < 0L) {
                        startTime = now;
                        phaseStart = now;
                    }
                    if (lastFrameTime < 0L) {
                        lastFrameTime = now;
                    }
                    // After a pause, every running timer is pushed forward by the paused span, so
                    // positions, mode timers, shield drain, torpedo, phase shift and box animations
                    // continue where they stopped.
                    if (pauseStart > 0L) {
                        // Shift every running timer by the time spent paused.
                        startTime += now - pauseStart;
                        // Shifting by the paused span keeps positions, mode timers, shield drain,
                        // torpedo, phase shift and box animations where they stopped.
                        phaseStart += now - pauseStart;
                        slowMoStart += now - pauseStart;
                        shieldRefillTime += now - pauseStart;
                        torpedoStartTime += now - pauseStart;
                        phaseActivatedTime += now - pauseStart;
                        int swingerCount = swingers.inUseCount();
                        for (int i = 0; i < swingerCount; i++) {
                            ((RenderItem) swingers.getInUse(i)).swingStart += now - pauseStart;
                        }
                        int floaterCount = floaters.inUseCount();
                        for (int i = 0; i < floaterCount; i++) {
                            ((MeshData) floaters.getInUse(i)).startTime += now - pauseStart;
                        }
                        pauseStart = -1L;
                    }
                    // dt, in seconds of game time, drives particles and roll smoothing; it is 0 on
                    // the first update.
                    long lastUpdate = lastUpdateTime;
                    lastUpdateTime = now;
                    if (lastUpdate > 0L) {
                        dt = (now - lastUpdate) / 1000.0F;
                    } else {
                        dt = 0.0F;
                    }
                    // Example: spacing 100 and 1234 ms since start give position 15.84. With
                    // baseSegment 10 the ship is at segment 5 with fraction 0.84. The 3.5 offset
                    // puts the ship half a segment into row 3.
                    float position = 3.5F + (float) (now - startTime) / spacing;
                    segment = (int) position - baseSegment;
                    segmentFrac = position - (int) position;
                    // A negative segment means startTime and baseSegment disagree. The values are
                    // logged before the exception.
                    if (segment < 0) {
                        Log.e("SpeedxR", "(now - timestampStart) / timePerSeg => (" + now + " - " + startTime + ") / "
                                + spacing);
                        Log.e("SpeedxR", "(now - timestampStart) = " + (now - startTime));
                        Log.e("SpeedxR", "segment = " + (now - startTime) / spacing);
                        Log.e("SpeedxR", "startingSegment = " + baseSegment);
                        Log.e("SpeedxR", "now = " + now + " lastUpdate = " + lastUpdate);
                        throw new RuntimeException(new StringBuilder().append("SEGMENT CANNOT BE NEGATIVE ").append(now)
                                .append(" ").append(startTime).append(" > ").append(segment).toString());
                    }
                    // At 38 or more the ship is near the end of the 40 loaded rows. This frame
                    // only adds score and hands the segment over for advanceTunnel, without
                    // drawing.
                    if (segment >= 38) {
                        score = Math.max(0, score + (segment - 3));
                        pendingSegment = segment;
                        frameTime = now;
                        syncPending = true;
                        try {
                            frameStart.await();
                        } catch (Exception e) {
                            // The render loop was interrupted; skip this frame.
                        }
                        break frame;
                    }
                    float steer;
                    if (invertTilt) {
                        steer = -tiltVelocity;
                    } else {
                        steer = tiltVelocity;
                    }
                    // Mode 2 wobble: two sines with random phases, whose amplitudes 2.5 and 1.5
                    // times 0.25 keep it within −1..1. In the last second of the 7000 ms mode it
                    // scales linearly to 0; with 500 ms left it is halved.
                    if (2 == mode) {
                        wobble = (float) (2.5 * Math.sin(2.5 * (now - phaseStart) / 1000.0 + wobbleA)
                                + 1.5 * Math.sin(1.5 * (now - phaseStart) / 1000.0 + 0.7853981633974483 + wobbleB)) * 0.25F;
                        if (7000L + phaseStart - now < 1000L) {
                            wobble *= Math.max(0.0F, (7000L + phaseStart - now) / 1000.0F);
                        }
                        steer += 0.3F * wobble;
                    } else {
                        wobble = 0.0F;
                    }
                    boolean wrapped = false;
                    float previousPosition = shipPosition;
                    // Steering moves 0.75 units per second per unit of steer. One unit is 6 lanes,
                    // so steer 1 crosses 4.5 lanes per second.
                    shipPosition += (now - lastFrameTime) / 1000.0F * steer * 0.75F;
                    // Crossing ±1 wraps to the other end: 1.05 becomes −0.95.
                    if (shipPosition > 1.0F) {
                        wrapped = true;
                        shipPosition = -2.0F + shipPosition;
                    } else if (shipPosition < -1.0F) {
                        wrapped = true;
                        shipPosition = 2.0F + shipPosition;
                    }
                    shipOnSeam = false;
                    boolean crashed;
                    if (wrapped) {
                        // Wrapping around is only allowed in a closed tube; otherwise the ship hits the seam.
                        if (!blending) {
                            // With no morph, only shape 1 stops the wrap: the ship stays put on
                            // the seam and crashes.
                            if (1 == tunnel.getShape()) {
                                shipPosition = previousPosition;
                                shipOnSeam = true;
                                crashed = true;
                            } else {
                                crashed = false;
                            }
                        } else if (1 == tunnel.getShape()) {
                            if (blendT < 0.98F) {
                                shipPosition = previousPosition;
                                shipOnSeam = true;
                                crashed = true;
                            } else {
                                crashed = false;
                            }
                        } else if (blendT > 0.02F) {
                            shipPosition = previousPosition;
                            shipOnSeam = true;
                            crashed = true;
                        } else {
                            crashed = false;
                        }
                    } else {
                        crashed = false;
                    }
                    // Phase shift starts now for phaseDuration ms. The warning flags are cleared
                    // so the 2 s and 1 s warnings fire again.
                    if (phaseRequested) {
                        phaseRequested = false;
                        startFlash(now, 9);
                        phaseActivatedTime = now;
                        phaseActive = true;
                        phaseWarnedTwoSeconds = false;
                        phaseWarnedOneSecond = false;
                        vibrate(150L);
                    }
                    // The recharge upgrade adds rechargeAmount shields, capped at maxShields. It
                    // restarts the drain timer even when shields are already full.
                    if (rechargeRequested) {
                        rechargeRequested = false;
                        shieldRefillTime = now;
                        if (shields < maxShields) {
                            prevShields = shields;
                            shieldGainTime = now;
                            prevShieldFraction = shieldFraction;
                            shields = Math.min(maxShields, shields + rechargeAmount);
                            SoundManager.getInstance().play(R.raw.extralife, 0.9F, 0.9F);
                            vibrate(150L);
                        }
                    }
                    // Firing uses one torpedo. If any remain, the recharge gauge restarts from 0
                    // at the same start time as the flight.
                    if (torpedoRequested) {
                        torpedoRequested = false;
                        torpedoOrigin = shipPosition;
                        torpedoLastSeg = -1;
                        torpedoCount--;
                        if (torpedoCount > 0) {
                            torpedoActive = true;
                            torpedoProgress = 0.0F;
                        }
                        torpedoFlying = true;
                        torpedoKills = 0;
                        torpedoFailed = false;
                        torpedoStartTime = now;
                        startFlash(now, 10);
                        SoundManager.getInstance().play(R.raw.ding, 0.7F, 0.7F);
                        vibrate(50L);
                    }
                    if (torpedoFlying) {
                        // Torpedo position in tunnel rows: it starts at the ship and gains one row
                        // per spacing ms. It flies until it passes row 25.
                        float torpedoPos = segment + segmentFrac + 1.0F * (now - torpedoStartTime) / spacing;
                        if (!(torpedoPos > 25.0F)) {
                            GLVector center = pathCenter;
                            GLVector normal = pathNormal;
                            // Lane coordinate of the firing position. For example, torpedoOrigin
                            // 0.25 gives 4.5: lane 4, with surface weight 0.5.
                            float torpedoLane = (1.0F - torpedoOrigin) * 6.0F;
                            int laneIndex = (int) torpedoLane;
                            int torpedoSeg = (int) torpedoPos;
                            tunnel.computeSurfacePoint(torpedoSeg, torpedoPos - torpedoSeg, laneIndex,
                                    1.0F - (torpedoLane - laneIndex), !blending, center, normal);
                            // The halo sits 0.2 units above the surface along its normal.
                            haloX = center.x + normal.x * 0.2F;
                            haloY = center.y + normal.y * 0.2F;
                            haloZ = center.z + normal.z * 0.2F;
                            haloEffect.reset();
                            GLVector left = tangent;
                            GLVector right = sideB;
                            // Trail rails lie 0.02 to each side of the firing position, clamped to
                            // the ±1 range.
                            float leftPos = (1.0F - Math.max(-1.0F, torpedoOrigin - 0.02F)) * 6.0F;
                            int leftLane = (int) leftPos;
                            float leftFrac = 1.0F - (leftPos - leftLane);
                            float rightPos = (1.0F - Math.min(1.0F, torpedoOrigin + 0.02F)) * 6.0F;
                            int rightLane = (int) rightPos;
                            float rightFrac = 1.0F - (rightPos - rightLane);
                            // Trail of the torpedo: two rails just beside its lane, sampled backwards.
                            for (int step = 0; step < 10; step++) {
                                // Samples every half row back from the head, at most 10, stopping
                                // before row 0.
                                float trailPos = torpedoPos - step * 0.5F;
                                if (trailPos < 0.0F) {
                                    break;
                                }
                                int trailSeg = (int) trailPos;
                                float trailFrac = trailPos - trailSeg;
                                tunnel.computeSurfacePoint(trailSeg, trailFrac, leftLane, leftFrac, !blending, left, normal);
                                GLVector.add(left, GLVector.mul(0.2F, normal, normal), left);
                                tunnel.computeSurfacePoint(trailSeg, trailFrac, rightLane, rightFrac, !blending, right, normal);
                                GLVector.add(right, GLVector.mul(0.2F, normal, normal), right);
                                haloEffect.addVertex(left, right);
                            }
                            haloEffect.rewindVertices();
                            // Absolute segments are used because baseSegment can change between
                            // frames. Each segment from the last struck one to the current one is
                            // tested, so a frame that jumps several rows misses none.
                            if (torpedoLastSeg < 0) {
                                torpedoLastSeg = baseSegment + torpedoSeg;
                            }
                            for (int strikeSeg = torpedoLastSeg; strikeSeg <= baseSegment + torpedoSeg; strikeSeg++) {
                                torpedoStrike(strikeSeg, torpedoLane);
                            }
                            torpedoLastSeg = baseSegment + torpedoSeg;
                        } else {
                            // The flight ends past row 25. Achievement checks use the kill count
                            // and whether a box was destroyed.
                            torpedoFlying = false;
                            if (torpedoKills >= 7) {
                                activity.unlockAchievement("917722");
                            }
                            if (torpedoFailed) {
                                activity.unlockAchievement("917732");
                            }
                        }
                    }
                    if (torpedoActive) {
                        // Recharge takes 100 × spacing / torpedoRate ms. Spacing 100 at upgrade
                        // level 1 (rate 1.25) needs 8000 ms.
                        torpedoProgress = torpedoRate * (now - torpedoStartTime) / (100.0F * spacing);
                        if (torpedoProgress >= 1.0F) {
                            torpedoDoneTime = now;
                            torpedoActive = false;
                            hasTorpedo = true;
                        }
                    }
                    if (powerupReady) {
                        powerupReady = false;
                        if (1 == pendingPowerup) {
                            startFlash(now, 5);
                            powerupOneCount++;
                            if (10 == powerupOneCount) {
                                activity.unlockAchievement("633072");
                            }
                            int obstacleCount = obstaclePool.inUseCount();
                            int destroyed = 0;
                            int explosions = 0;
                            // Powerup 1 clears every obstacle, swinging box and floating box.
                            // Explosion effects are capped at 8 per activation, but destroyed
                            // counts every item.
                            for (int i = 0; i < obstacleCount; i++) {
                                // Each obstacle type has its own shard burst. Index 0 is passed
                                // because releaseAll and clear below drop every entry anyway.
                                Obstacle obstacle = (Obstacle) obstaclePool.getInUse(i);
                                if (2 == obstacle.type) {
                                    if (explosions < 8) {
                                        obstacles.spawnWallShards(now, random, shipOrigin, obstacle.color, 0);
                                        explosions++;
                                    }
                                } else if (1 == obstacle.type) {
                                    if (explosions < 8) {
                                        obstacles.spawnShardsFromMesh(now, random, shipOrigin, obstacle.color, 0);
                                        explosions++;
                                    }
                                } else if (3 == obstacle.type && explosions < 8) {
                                    obstacles.spawnSpikeShards(now, random, shipOrigin, obstacle.color, 0);
                                    explosions++;
                                }
                                destroyed++;
                            }
                            obstaclePool.releaseAll();
                            obstacles.clear();
                            int swingerCount = swingers.inUseCount();
                            for (int i = 0; i < swingerCount; i++) {
                                RenderItem swinger = (RenderItem) swingers.getInUse(i);
                                if (explosions < 8) {
                                    swinger.vertices.position(0);
                                    swinger.vertices.get(meshScratch);
                                    obstacles.spawnShardsFromVertices(now, random, shipOrigin, ALERT_RED, meshScratch);
                                    explosions++;
                                }
                                destroyed++;
                            }
                            int floaterCount = floaters.inUseCount();
                            for (int i = 0; i < floaterCount; i++) {
                                MeshData floater = (MeshData) floaters.getInUse(i);
                                if (explosions < 8) {
                                    floater.vertices.position(0);
                                    floater.vertices.get(meshScratch);
                                    obstacles.spawnShardsFromVertices(now, random, shipOrigin, ALERT_RED, meshScratch);
                                    explosions++;
                                }
                                destroyed++;
                            }
                            swingers.releaseAll();
                            floaters.releaseAll();
                            vibrate(300L);
                            SoundManager.getInstance().play(R.raw.crash, 0.9F, 0.9F);
                            if (destroyed >= 9) {
                                activity.unlockAchievement("609932");
                            }
                        } else if (2 == pendingPowerup) {
                            powerupTwoCount++;
                            if (10 == powerupTwoCount) {
                                activity.unlockAchievement("633102");
                            }
                            slowMotionActive = true;
                            slowMoStart = now;
                            timeScale = 0.75F;
                            startFlash(now, 6);
                        } else if (3 == pendingPowerup && mode != 0) {
                            powerupThreeCount++;
                            if (5 == powerupThreeCount) {
                                activity.unlockAchievement("633092");
                            }
                            phaseStart = 0L;
                        }
                        pendingPowerup = 0;
                    }
                    // Collisions use the absolute row position and the lane coordinate; a seam
                    // crash skips them.
                    if (!crashed && checkCollisions(now, segment + segmentFrac + baseSegment, (1.0F - shipPosition) * 6.0F)) {
                        crashed = true;
                        shipOnSeam = false;
                    }
                    // Crash: switch to GAME_OVER, submit results, clear the stage's stored score
                    // and show the retry menu with the best score.
                    if (crashed) {
                        gameOverTime = now;
                        timeScale = 1.0F;
                        state = RendererState.GAME_OVER;
                        transitionDone = false;
                        activity.onGameStopped();
                        if (activity.isLeaderboardEnabled() && CustomRaceConfig.isPreset(raceConfig)) {
                            activity.submitLeaderboard(raceConfig.toString());
                        }
                        if (raceConfig instanceof StagesModeRaceConfig) {
                            int stageIndex = StageStorage.getStageIndex(raceConfig);
                            if (activity.isLeaderboardEnabled()) {
                                activity.submitLeaderboard("stage" + (stageIndex + 1));
                            }
                            StageStorage.clearScore(activity, stageIndex);
                            // Counts retries on the same stage config. At the fifth, when
                            // something is unlockable, upgrades are suggested.
                            if (lastRaceConfig == raceConfig) {
                                sameRaceStreak++;
                                if (5 == sameRaceStreak && Upgrades.hasUnlockable()) {
                                    activity.suggestUpgrades();
                                }
                            } else {
                                sameRaceStreak = 1;
                            }
                            lastRaceConfig = raceConfig;
                        }
                        // loadBestScore also stores the score when it beats the saved best.
                        int best = loadBestScore();
                        newGameMenu.resetItems(score, best);
                        activeMenu = newGameMenu;
                        surfaceView.setOnTouchListener(activeMenu);
                        activity.unlockAchievement("609802");
                        if (raceConfig instanceof CustomRaceConfig) {
                            if (CustomRaceConfig.isPreset(raceConfig)) {
                                if (CustomRaceConfig.presetNormal != raceConfig
                                        && activity.getPresetProgress(raceConfig.toString().toLowerCase()) >= 4) {
                                    activity.unlockAchievement("609872");
                                }
                            } else {
                                activity.unlockAchievement("609852");
                            }
                        }
                        if (activity.recordGamePlayed()) {
                            activity.unlockAchievement("668912");
                        }
                        if (activity.recordDestroyed(obstaclesDestroyed)) {
                            activity.unlockAchievement("703842");
                        }
                        if (activity.recordPowerups(powerupOneCount + powerupTwoCount + powerupThreeCount)) {
                            activity.unlockAchievement("703862");
                        }
                        if (baseSegment >= 10000) {
                            activity.unlockAchievement("609832");
                        }
                        if (baseSegment >= 1000 && raceConfig.spacing <= 50) {
                            activity.unlockAchievement("609822");
                        }
                        if (baseSegment >= 500 && raceConfig.spacing <= 50) {
                            activity.unlockAchievement("668922");
                        }
                        startFlash(now, 1);
                        vibrate(500L);
                    } else if (raceLimit > 0 && baseSegment + segment >= raceLimit + 3) {
                        gameOverTime = now;
                        timeScale = 1.0F;
                        state = RendererState.GAME_OVER;
                        startFlash(now, 11);
                        transitionDone = false;
                        activity.onGameStopped();
                        advancedGameOver = true;
                        nextRaceConfig = StageStorage.advanceStage(activity, raceConfig, score);
                        if (Upgrades.unlockRace(StageStorage.getTotalUnlocked())) {
                            activity.onUpgradesUnlocked();
                        }
                        if (nextRaceConfig == null) {
                            if (activity.isLeaderboardEnabled()) {
                                int stageIndex = StageStorage.getStageIndex(raceConfig);
                                if (activity.isLeaderboardEnabled()) {
                                    activity.submitLeaderboard("stage" + (stageIndex + 1));
                                }
                            }
                            int best = loadBestScore();
                            stageCompleteMenu.resetItems(score, best);
                            stageCompleteMenu.setItemEnabled(0, Upgrades.hasUnlockable());
                            activeMenu = stageCompleteMenu;
                        } else {
                            gameOverMenu.resetItems(score, -1);
                            gameOverMenu.setItemEnabled(1, Upgrades.hasUnlockable());
                            activeMenu = gameOverMenu;
                        }
                        surfaceView.setOnTouchListener(activeMenu);
                    }
                    // Joystick roll follows steer directly. Tilt roll eases towards it by min(1,
                    // 5·dt) per frame, about 8% at 60 fps.
                    if (activity.isJoystickMode()) {
                        roll = (float) (steer * 3.141592653589793 / 25.0);
                    } else {
                        roll = GLUtil.lerp(roll, (float) (steer * 3.141592653589793 / 25.0), Math.min(1.0F, 5.0F * dt));
                    }
                } else if (RendererState.STARTING_NEW_GAME == state) {
                    if (startTime < 0L) {
                        startTime = now;
                        startFlash(now, 3);
                        if (activity.isJoystickMode()) {
                            tiltFilter.setParams(1.0F, 0.0F, 0.05F, 0.05F);
                        } else {
                            applyTiltSensitivity();
                        }
                    }
                    segment = 3;
                    wobble = 0.0F;
                    segmentFrac = 0.5F;
                    dt = 0.0F;
                } else if (RendererState.GAME_OVER == state) {
                    // Crash view. On the seam it keeps the crash position; otherwise it backs up
                    // to 0.4 into a row 0.3 to 0.9 rows behind. Position 12.7 gives row 12 at 0.4,
                    // and position 12.3 gives row 11 at 0.4.
                    float position = 3.5F + (float) (gameOverTime - startTime) / spacing;
                    if (shipOnSeam) {
                        segment = (int) position - baseSegment;
                        segmentFrac = position - (int) position;
                    } else {
                        segment = position - (int) position + 0.6F > 1.0F ? (int) position - baseSegment
                                : (int) position - baseSegment - 1;
                        segmentFrac = 0.39999998F;
                    }
                    lastUpdateTime = now;
                    wobble = 0.0F;
                    dt = 0.0F;
                } else {
                    // Paused: the view freezes at the position of pauseStart, and the pause menu
                    // is set up on the first paused frame.
                    if (RendererState.PAUSE != state) {
                        throw new RuntimeException("Invalid state !? " + state);
                    }
                    if (pauseStart < 0L) {
                        pauseStart = now;
                        pauseMenu.resetItems(score, -1);
                        activeMenu = pauseMenu;
                    }
                    float position = 3.5F + (float) (pauseStart - startTime) / spacing;
                    segment = (int) position - baseSegment;
                    lastUpdateTime = now;
                    wobble = 0.0F;
                    segmentFrac = position - (int) position;
                    dt = 0.0F;
                }
                lastFrameTime = now;
                // For 30 rows after eventEnd the tunnel morphs towards the next shape with blendT
                // = (rows since + fraction) / 30; 15.5 rows in gives 0.517, morph step 132 of 256.
                // After 30 rows the morph is completed, the next event is drawn and eventEnd moves
                // to its end.
                int absoluteSegment = baseSegment + segment;
                int sinceEvent = absoluteSegment - eventEnd;
                blending = false;
                if (sinceEvent >= 0) {
                    if (sinceEvent < 30) {
                        if (tunnel.getShape() != tunnel.getNextShape()) {
                            blending = true;
                            blendT = Math.min(1.0F, Math.max(0.0F, (sinceEvent + segmentFrac) / 30.0F));
                            morphTunnel((int) (256.0F * blendT));
                        }
                    } else {
                        if (tunnel.getShape() != tunnel.getNextShape()) {
                            morphTunnel(256);
                        }
                        eventGenerator.nextEvent(tunnel, zoneEvent);
                        tunnel.setNextShape(zoneEvent.zone);
                        eventEnd = zoneEvent.duration + absoluteSegment;
                    }
                }
                // flarePulse varies between 0.3 and 1.0 with the absolute row. In shape 1 the
                // flare shows fully until 5 rows before the morph window ends, then fades over
                // those 5. Before a morph into shape 1 it ramps in over 5 rows starting 20 rows
                // before eventEnd.
                float flarePulse = 0.3F + 0.35F * (1.0F + (float) Math.sin(absoluteSegment / 2.0));
                tunnelFlare = 0.0F;
                if (1 == tunnel.getShape()) {
                    if (absoluteSegment > eventEnd + 30 - 5) {
                        tunnelFlare = Math.max(0.0F, 1.0F - (absoluteSegment + segmentFrac - (eventEnd + 30 - 5)) / 5.0F)
                                * flarePulse;
                    } else {
                        tunnelFlare = flarePulse;
                    }
                } else if (1 == tunnel.getNextShape() && absoluteSegment > eventEnd - 20) {
                    tunnelFlare = Math.min(1.0F, (absoluteSegment + segmentFrac - (eventEnd - 20)) / 5.0F) * flarePulse;
                }
                // Mode 3 paints whole lanes with drifting colours. The other modes colour rows by
                // obstacle, and mode 4 uses a pulsing base tint.
                if (3 == mode) {
                    updateLights(now);
                } else {
                    updateTunnelColors(baseSegment + segment, segmentFrac, 4 == mode);
                }
                tunnel.bindBuffers();
                particles.update(dt);
                gl.glEnable(GL10.GL_DEPTH_TEST);
                gl.glDepthFunc(GL10.GL_LEQUAL);
                gl.glDepthMask(true);
                gl.glColorMask(true, true, true, true);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                // Stereo anaglyph: both eyes draw into one buffer through different colour masks.
                // stereoMode 0 draws red, then green and blue; stereoMode 1 draws green, then red
                // and blue.
                if (stereo) {
                    if (stereoMode == 0) {
                        gl.glColorMask(true, false, false, false);
                        drawView(gl, 0, segment, segmentFrac, wobble);
                        gl.glColorMask(false, true, true, false);
                        drawView(gl, 1, segment, segmentFrac, wobble);
                        gl.glColorMask(true, true, true, true);
                    } else {
                        if (1 != stereoMode) {
                            throw new RuntimeException();
                        }
                        gl.glColorMask(false, true, false, false);
                        drawView(gl, 0, segment, segmentFrac, wobble);
                        gl.glColorMask(true, false, true, false);
                        drawView(gl, 1, segment, segmentFrac, wobble);
                        gl.glColorMask(true, true, true, true);
                    }
                } else {
                    drawView(gl, -1, segment, segmentFrac, wobble);
                }
                // HUD and overlays use a unit orthographic projection with depth off.
                gl.glViewport(0, 0, viewWidth, viewHeight);
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                GLMatrix.setUnitOrtho(gl);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                gl.glDisable(GL10.GL_FOG);
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glDepthMask(false);
                drawHud(gl, now);
                if (RendererState.IN_PROGRESS == state) {
                    // Countdown ticks every 1000 ms, and on the third tick the pending mode
                    // starts. Mode 3 picks 24 random palette colours and speeds of 0.6 to 1.0 Hz;
                    // mode 5 places sparks from the current base row.
                    if (countdown > 0) {
                        if (now - phaseStart > 1000L) {
                            countdown--;
                            phaseStart = now;
                            startFlash(now, 4);
                            if (countdown == 0) {
                                mode = pendingMode;
                                pendingMode = 0;
                                countdown = -1;
                                if (3 == mode) {
                                    for (int i = 0; i < 12; i++) {
                                        lightFrom[i] = PALETTE[random.nextInt(PALETTE.length)];
                                        lightTo[i] = PALETTE[random.nextInt(PALETTE.length)];
                                        lightSpeed[i] = random.nextFloat() * 0.4F + 0.6F;
                                    }
                                } else if (5 == mode) {
                                    nextSparkSeg = baseSegment;
                                }
                                pickedThisRun = false;
                                hitThisRun = false;
                            }
                        }
                    } else if (mode != 0 && now - phaseStart > 7000L) {
                        if (5 == mode) {
                            particles.clearEmitters();
                            sparkPool.releaseAll();
                            if (!hitThisRun && !pickedThisRun) {
                                activity.unlockAchievement("609902");
                            }
                        } else if (2 == mode && !pickedThisRun && raceConfig.spacing >= 50) {
                            activity.unlockAchievement("609842");
                        }
                        startFlash(now, 4);
                        mode = 0;
                        phaseStart = now;
                        modeEndCount++;
                        if (10 == modeEndCount) {
                            activity.unlockAchievement("639334");
                        }
                    }
                    // Slow motion tints the screen blue. advanceTunnel does not animate boxes
                    // during it, so at the end their start times move forward by its length and
                    // they resume where they froze.
                    if (slowMotionActive) {
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(0.3F, 0.3F, 1.0F, 0.2F);
                        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadVertexBuf);
                        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                        gl.glDisable(GL10.GL_BLEND);
                        if (now - slowMoStart > 7000L) {
                            startFlash(now, 7);
                            slowMotionActive = false;
                            timeScale = 1.0F;
                            int swingerCount = swingers.inUseCount();
                            for (int i = 0; i < swingerCount; i++) {
                                ((RenderItem) swingers.getInUse(i)).swingStart += now - slowMoStart;
                            }
                            int floaterCount = floaters.inUseCount();
                            for (int i = 0; i < floaterCount; i++) {
                                ((MeshData) floaters.getInUse(i)).startTime += now - slowMoStart;
                            }
                        }
                    } else if (5 == mode) {
                        // Mode 5 pulses an additive blue overlay with alpha between 0 and 0.3.
                        float glow = (float) (0.15000000596046448
                                + 0.15000000596046448 * Math.sin(4.0F * (frameTime - phaseStart) / 1000.0F));
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(0.5F, 0.5F, 1.0F, glow);
                        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadVertexBuf);
                        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                        gl.glDisable(GL10.GL_BLEND);
                    }
                    if (phaseActive) {
                        // Phase shift ends after phaseDuration, with one white flash each at 2 s
                        // and 1 s before the end.
                        if (now - phaseActivatedTime > phaseDuration) {
                            startFlash(now, 9);
                            phaseActive = false;
                        } else if (now - phaseActivatedTime > phaseDuration - 1000) {
                            if (!phaseWarnedOneSecond) {
                                phaseWarnedOneSecond = true;
                                startFlash(now, 4);
                            }
                        } else if (now - phaseActivatedTime > phaseDuration - 2000 && !phaseWarnedTwoSeconds) {
                            phaseWarnedTwoSeconds = true;
                            startFlash(now, 4);
                        }
                    }
                }
                if (RendererState.STARTING_NEW_GAME == state) {
                    // Start countdown: icons appear 1300, 2300 and 3300 ms after startTime. Each
                    // grows to twice its size and fades over 500 ms, with a beep. When all three
                    // are gone (remaining is 0), racing starts.
                    if (!transitionDone) {
                        int size = viewHeight / 6;
                        int x = (viewWidth - size * 3) / 2;
                        int y = viewHeight - size * 2;
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        long tickTime = startTime + 1000L + 300L;
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        int remaining = 3;
                        for (int index = 0; index < 3; index++) {
                            float progress = Math.max(0.0F, (now - tickTime) / 500.0F);
                            if (progress <= 1.0F) {
                                int scaled = (int) (size * (1.0F + progress));
                                int offset = (scaled - size) / 2;
                                Color2 color = COUNTDOWN_COLORS[index];
                                gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), 1.0F - progress);
                                GLUtil.drawTexture(gl, texCountdown, x - offset, y - offset, scaled, scaled, UV_SMALL);
                            } else {
                                remaining--;
                            }
                            if (progress > 0.1F && !countdownBeeped[index]) {
                                SoundManager.getInstance().play(R.raw.bip, 0.5F, 0.5F);
                                countdownBeeped[index] = true;
                            }
                            x += size;
                            tickTime += 1000L;
                        }
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        // One tilt sample per frame for the neutral calibration.
                        tiltSamples.add(rawTilt);
                        if (remaining == 0) {
                            if (showStartHint && !activity.isJoystickMode()) {
                                // Neutral tilt is the mean of the middle half of the samples taken during the countdown.
                                int size2 = tiltSamples.size();
                                // Example: 8 samples give quarter 2 and half 4, so sorted entries
                                // 2 to 5 are averaged.
                                int quarter = size2 / 4;
                                int half = size2 / 2;
                                Arrays.sort(tiltSamples.getArray(), 0, size2);
                                float sum = 0.0F;
                                for (int i = quarter; i < half + quarter; i++) {
                                    sum += tiltSamples.getValue(i);
                                }
                                tiltCenter = sum / half;
                                tiltSamples.reset();
                            } else {
                                tiltCenter = 0.0F;
                            }
                            System.gc();
                            // startTime −1 lets the first racing frame set a fresh start, so the
                            // countdown time does not count as distance.
                            startTime = -1L;
                            state = RendererState.IN_PROGRESS;
                            tiltVelocity = 0.0F;
                            tiltFilter.reset();
                            SoundManager.getInstance().play(R.raw.beep, 0.5F, 0.5F);
                        }
                    } else if (drawFadeOut(gl, now)) {
                        resetRun(false);
                        surfaceView.setOnTouchListener(mainMenu);
                        state = RendererState.MAIN_MENU;
                        surfaceView.setOnKeyListener(null);
                        transitionDone = false;
                    }
                }
                // Game over: the menu draws. Once a choice sets transitionDone, a 1 s fade resets
                // the run (restarting unless the target is the main menu) and moves to
                // previousState.
                if (RendererState.GAME_OVER == state) {
                    activeMenu.draw(gl, labels, now, viewWidth, viewHeight);
                    if (transitionDone && drawFadeOut(gl, now)) {
                        System.gc();
                        resetRun(RendererState.MAIN_MENU != previousState);
                        if (RendererState.MAIN_MENU == previousState) {
                            surfaceView.setOnTouchListener(mainMenu);
                        }
                        state = previousState;
                        transitionDone = false;
                    }
                }
                if (RendererState.PAUSE == state) {
                    if (activeMenu == null) {
                        pauseMenu.resetItems(score, -1);
                        activeMenu = pauseMenu;
                    }
                    activeMenu.draw(gl, labels, now, viewWidth, viewHeight);
                    if (transitionDone && drawFadeOut(gl, now)) {
                        if (RendererState.MAIN_MENU == previousState) {
                            resetRun(false);
                            surfaceView.setOnTouchListener(mainMenu);
                        } else if (RendererState.STARTING_NEW_GAME == previousState) {
                            resetRun(true);
                        }
                        state = previousState;
                        transitionDone = false;
                    }
                }
                // Full-screen flash of the type chosen by startFlash; alpha falls linearly to 0
                // over flashDuration. Types 3, 7 and 11 blend normally and the others add light.
                if (now - flashStart < flashDuration) {
                    float progress = (float) (now - flashStart) / flashDuration;
                    gl.glViewport(0, 0, viewWidth, viewHeight);
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnable(GL10.GL_BLEND);
                    if (flashType == 0) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(GLOW_WARM_HI.getRed(), GLOW_WARM_HI.getGreen(), GLOW_WARM_HI.getBlue(),
                                (1.0F - progress) * 0.75F);
                    } else if (2 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(1.0F, 0.5F, 0.5F, (1.0F - progress) * 0.75F);
                    } else if (3 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F - progress);
                    } else if (1 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F - progress);
                    } else if (4 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F - progress);
                    } else if (5 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(1.0F, 0.8F, 0.5F, 1.0F - progress);
                    } else if (6 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(0.3F, 0.3F, 1.0F, 1.0F - progress);
                    } else if (7 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        gl.glColor4f(0.3F, 0.3F, 1.0F, 1.0F - progress);
                    } else if (8 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(0.6F, 0.6F, 1.0F, 1.0F - progress);
                    } else if (9 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F - progress);
                    } else if (10 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        gl.glColor4f(HaloEffect.glowColor.getRed(), HaloEffect.glowColor.getGreen(),
                                HaloEffect.glowColor.getBlue(), 1.0F - progress);
                    } else if (11 == flashType) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        gl.glColor4f(0.7F, 1.0F, 0.6F, 1.0F - progress);
                    }
                    gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadVertexBuf);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                    gl.glDisable(GL10.GL_BLEND);
                }
                if (RendererState.IN_PROGRESS == state) {
                    // Score grows each racing frame by the ship's rows beyond the anchor row 3,
                    // and is not allowed below 0.
                    score = Math.max(0, score + (segment - 3));
                }
                // Return-to-menu animation, 0.85 s long, timed from fadeOutStart.
                if (returningToMenu) {
                    if (-1L == fadeOutStart) {
                        fadeOutStart = now;
                    }
                    float elapsed = (now - fadeOutStart) / 1000.0F;
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    // From 0 to 0.25 s a white overlay fades in additively.
                    if (elapsed < 0.25F) {
                        gl.glColor4f(1.0F, 1.0F, 1.0F, elapsed / 0.25F);
                        drawFullScreenQuad(gl, false);
                    } else {
                        gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
                        drawFullScreenQuad(gl, true);
                        // Old-TV switch-off: collapse a white quad to a line, then to a point.
                        if (elapsed < 0.75F) {
                            gl.glPushMatrix();
                            if (elapsed < 0.5F) {
                                gl.glScalef(1.0F, 1.0F - (elapsed - 0.25F) / 0.25F, 1.0F);
                            } else {
                                gl.glScalef(1.0F - (elapsed - 0.5F) / 0.25F, 2.0F / viewHeight, 1.0F);
                            }
                            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                            drawFullScreenQuad(gl, false);
                            gl.glPopMatrix();
                        }
                        // From 0.45 to 0.85 s a star grows and shrinks on a half sine, peaking at
                        // 0.65 s at 4% of the view width.
                        if (elapsed > 0.45F) {
                            float starSize = viewWidth * 0.04F
                                    * (float) Math.sin(3.141592653589793 * (elapsed - 0.45F) / 0.4000000059604645);
                            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                            gl.glEnable(GL10.GL_TEXTURE_2D);
                            gl.glEnable(GL10.GL_BLEND);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                            GLUtil.drawTexture(gl, texStar, (int) ((viewWidth - starSize) / 2.0F),
                                    (int) ((viewHeight - starSize) / 2.0F), (int) starSize, (int) starSize, UV_TINY);
                            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        }
                    }
                    if (elapsed >= 0.85F) {
                        state = RendererState.MAIN_MENU;
                        resetRun(false);
                        surfaceView.setOnTouchListener(mainMenu);
                        returningToMenu = false;
                    }
                }
                // Hands the frame over: pendingSegment and frameTime feed advanceTunnel, and
                // syncPending makes awaitFrameEnd meet frameEnd.
                pendingSegment = segment;
                frameTime = now;
                syncPending = true;
                try {
                    frameStart.await();
                } catch (Exception e) {
                    // The render loop was interrupted; nothing to advance.
                }
            }
            // On the main menu, retry tracking is cleared. When a promotion is due, the
            // full-screen image or a pending ad is shown; otherwise the menu is entered.
            if (RendererState.MAIN_MENU == state) {
                sameRaceStreak = 0;
                lastRaceConfig = null;
                if (activity.isPromotionDue()) {
                    if (SharedInstances.fullscreenAds.tryExpire()) {
                        fadingIn = true;
                        fadeOutAt = Long.MAX_VALUE;
                        surfaceView.setOnTouchListener(touchListener);
                        activity.onPromotionStart();
                        activity.onPromotionShown();
                    } else if (SharedAdHolder.instance.isAdReady()) {
                        activity.showPendingAd();
                    } else {
                        mainMenu.enter();
                    }
                } else {
                    mainMenu.enter();
                }
            }
        }
    }

    /**
     * Meets frameEnd only for frames that met frameStart, which keeps the two barriers in step.
     */
    @Override
    public final void awaitFrameEnd() {
        if (syncPending) {
            try {
                frameEnd.await();
            } catch (Exception e) {
                // The render loop was interrupted; the frame is dropped.
            }
        }
    }

    /**
     * Starts the promotion fade-out from the last frame time.
     */
    final void endSplash() {
        fadeOutAt = lastFrameTime;
    }

    /**
     * Queues a shield pickup (event type 0) three rows long.
     */
    @Override
    public final void addShieldSpot(int segment, int lane) {
        queueEvent(0, segment, lane);
    }

    /**
     * Bonus types 1 to 3 map one to one to event types 1 to 3; any other type throws.
     */
    @Override
    public final void addBonus(int type, int segment, int lane) {
        int eventType;
        switch (type) {
            case 1:
                eventType = 1;
                break;
            case 2:
                eventType = 2;
                break;
            case 3:
                eventType = 3;
                break;
            default:
                throw new RuntimeException("Invalid bonus type " + type);
        }
        queueEvent(eventType, segment, lane);
    }

    // Events are packed as type << 26 | length << 22 | lane << 18 | segment; the top bit marks a consumed event.
    private void queueEvent(int type, int segment, int lane) {
        // Events must start before row 37 of the loaded tunnel. With baseSegment 100, segment 136
        // is accepted and 137 throws.
        if (segment >= baseSegment + 40 - 3) {
            throw new RuntimeException("Invalid spot segment = " + segment + " current starting segment = " + baseSegment);
        }
        // 0xc00000 encodes length 3. The lane takes 4 bits and the segment 18 bits.
        eventQueue[eventQueueSize++] = type << 26 | 0xc00000 | lane << 18 | segment;
    }

    /**
     * Zone types 1 to 5 become event types 4, 8, 5, 6 and 7. checkCollisions maps those back to
     * modes 1, 2, 3, 4 and 5, so zone type n starts mode n.
     */
    @Override
    public final void addZone(int type, int segment) {
        int eventType;
        switch (type) {
            case 1:
                eventType = 4;
                break;
            case 2:
                eventType = 8;
                break;
            case 3:
                eventType = 5;
                break;
            case 4:
                eventType = 6;
                break;
            case 5:
                eventType = 7;
                break;
            default:
                throw new RuntimeException("Invalid zone type " + type);
        }
        // A zone covers all 12 lanes for one row (0x400000 encodes length 1), so the ship cannot
        // avoid it.
        for (int lane = 0; lane < 12; lane++) {
            eventQueue[eventQueueSize++] = eventType << 26 | 0x400000 | lane << 18 | segment;
        }
    }

    /**
     * Shifts the tunnel so the ship returns to row 3, then spawns mode 5 sparks, drops passed
     * events and items, builds items that entered the buildable rows, asks raceConfig for new
     * content and places the finish line. Afterwards, while racing outside slow motion, it
     * animates the boxes.
     */
    final void advanceTunnel() {
        // Example: pendingSegment 7 shifts the tunnel by 4 rows and adds 4 to baseSegment.
        int advance = pendingSegment - 3;
        if (advance > 0) {
            tunnel.shiftSegments(advance);
            this.baseSegment = advance + this.baseSegment;
            if (5 == mode) {
                // Each free spark is placed 5 to 9 rows after the previous one, on a random lane.
                while (sparkPool.hasAvailable()) {
                    SparkEmitter spark = (SparkEmitter) sparkPool.obtain();
                    int sparkSegment = nextSparkSeg + 5 + random.nextInt(5);
                    int lane = random.nextInt(12);
                    spark.segment = sparkSegment;
                    spark.lane = lane;
                    spark.ticks = 0;
                    spark.age = 0.0F;
                    spark.collected = false;
                    nextSparkSeg = sparkSegment;
                    particles.addEmitter(spark);
                }
            }
            // obstacles.start() and stop() enclose the geometry changes below, as in morphTunnel.
            obstacles.start();
            int base = this.baseSegment;
            int[] queue = this.eventQueue;
            int queueSize = this.eventQueueSize;
            int expired = 0;
            // Events leave from the front while their start row is at or behind base. With base
            // 120, an event at 120 goes and one at 121 stays.
            while (expired < queueSize && (queue[expired] & 0x3ffff) <= base) {
                expired++;
            }
            if (expired > 0) {
                // Shifts the whole array left; entries past the new size are leftovers that are
                // never read.
                System.arraycopy(this.eventQueue, expired, this.eventQueue, 0, this.eventQueue.length - expired);
                this.eventQueueSize -= expired;
            }
            int current = this.baseSegment;
            int blocks = 0;
            int spikes = 0;
            int bars = 0;
            // Obstacles are released from the front while they are behind the ship. The number
            // removed of each type is passed on, so the per-type obstacle geometry drops the same
            // entries.
            while (!obstaclePool.isNoneInUse()) {
                Obstacle obstacle = (Obstacle) obstaclePool.getInUse(0);
                if (obstacle.segment > current) {
                    break;
                }
                obstaclePool.releaseAt(0);
                if (1 == obstacle.type) {
                    blocks++;
                    continue;
                }
                if (2 == obstacle.type) {
                    bars++;
                    continue;
                }
                spikes = 3 == obstacle.type ? spikes + 1 : spikes;
            }
            obstacles.retireCube(blocks);
            obstacles.retireWall(bars);
            obstacles.retireSpike(spikes);
            while (!swingers.isNoneInUse() && ((RenderItem) swingers.getInUse(0)).segment <= current) {
                swingers.releaseAt(0);
            }
            while (!floaters.isNoneInUse() && ((MeshData) floaters.getInUse(0)).segment <= current) {
                floaters.releaseAt(0);
            }
            int obstacleCount = obstaclePool.inUseCount();
            for (int i = 0; i < obstacleCount; i++) {
                Obstacle obstacle = (Obstacle) obstaclePool.getInUse(i);
                // Items are built only once their row is inside the first 39 rows, since building
                // reads that ring and the next from the tunnel vertices.
                if (!obstacle.built && obstacle.segment < this.baseSegment + 40 - 1) {
                    buildObstacle(obstacle);
                }
            }
            int swingerCount = swingers.inUseCount();
            for (int i = 0; i < swingerCount; i++) {
                RenderItem swinger = (RenderItem) swingers.getInUse(i);
                if (!swinger.built && swinger.segment < this.baseSegment + 40 - 1) {
                    buildSwinger(swinger);
                }
            }
            int floaterCount = floaters.inUseCount();
            for (int i = 0; i < floaterCount; i++) {
                MeshData floater = (MeshData) floaters.getInUse(i);
                if (!floater.built && floater.segment < this.baseSegment + 40 - 1) {
                    buildFloater(floater);
                }
            }
            // raceConfig adds new content through the add* methods of this class.
            raceConfig.generateObstacles(this, frameTime, tunnel, this.baseSegment, eventEnd);
            // The finish line sits at absolute row raceLimit + 2 and is queued once that row is
            // loaded. raceLimit 500 puts it at 502, queued when baseSegment is between 463 and
            // 502.
            if (raceLimit > 0 && !limitMarkerPlaced && raceLimit + 3 - 1 >= this.baseSegment
                    && raceLimit + 3 - 1 < this.baseSegment + 40) {
                // Finish line: a type 9 event one segment long on every lane.
                int finishSegment = raceLimit + 3 - 1;
                // The finish line is a type 9 event, one row long, on all 12 lanes.
                for (int lane = 0; lane < 12; lane++) {
                    this.eventQueue[this.eventQueueSize++] = 0x24400000 | lane << 18 | finishSegment;
                }
                limitMarkerPlaced = true;
            }
            obstacles.stop();
        }
        if (RendererState.IN_PROGRESS == state && !slowMotionActive) {
            int swingerCount = swingers.inUseCount();
            for (int i = 0; i < swingerCount; i++) {
                RenderItem swinger = (RenderItem) swingers.getInUse(i);
                long elapsed = frameTime - swinger.swingStart;
                if (elapsed > 0L) {
                    // Angle in degrees: at 190°/s a box reaches shape 0's 60° limit after about
                    // 316 ms. At the limit it moves one lane, resets its angle and waits 200 ms,
                    // because a future swingStart keeps elapsed at 0 or below.
                    float angle = elapsed * rotationSpeed / 1000.0F;
                    if (angle >= LANE_ANGLES[tunnel.getShape()] - 90) {
                        angle = 0.0F;
                        int lane = swinger.lane + (swinger.clockwise ? 1 : -1);
                        // On shape 1 the box bounces between lanes 0 and 11. On the other shapes
                        // it wraps, −1 becoming 11 and 12 becoming 0.
                        if (1 == tunnel.getShape()) {
                            if (11 == lane || lane == 0) {
                                swinger.clockwise = !swinger.clockwise;
                            }
                        } else if (lane < 0) {
                            lane = 11;
                        }
                        swinger.lane = lane % 12;
                        if (swinger.built && swinger.segment < this.baseSegment + 40 - 1) {
                            buildSwinger(swinger);
                        }
                        swinger.swingStart = frameTime + 200L;
                        lastLaneShiftTime = frameTime;
                    }
                    if (!swinger.clockwise) {
                        angle = -angle;
                    }
                    swinger.angle = angle;
                }
                // Collision lanes by swing fraction: above 0.3 the next lane counts too, and above
                // 0.7 only the next lane. For example, 25° of 60° is 0.42, so both lanes are hit.
                float swing = Math.abs(swinger.angle / (LANE_ANGLES[tunnel.getShape()] - 90));
                if (swing > 0.3F) {
                    swinger.hitLaneNext = swinger.lane + (swinger.clockwise ? 1 : -1);
                    if (1 == tunnel.getShape()) {
                        // Shape 1 has no lane past 11, so −1 marks none.
                        if (swinger.hitLaneNext >= 12) {
                            swinger.hitLaneNext = -1;
                        }
                    } else {
                        if (swinger.hitLaneNext < 0) {
                            swinger.hitLaneNext += 12;
                        }
                        swinger.hitLaneNext %= 12;
                    }
                    if (swing > 0.7F) {
                        swinger.hitLane = -1;
                    } else {
                        swinger.hitLane = swinger.lane;
                    }
                } else {
                    swinger.hitLane = swinger.lane;
                    swinger.hitLaneNext = -1;
                }
                // Lanes for updateTunnelColors to tint: the current one and the one the box swings
                // towards.
                swinger.glowLane = swinger.lane;
                swinger.glowLaneNext = swinger.lane + (swinger.clockwise ? 1 : -1);
                if (1 == tunnel.getShape()) {
                    if (swinger.glowLaneNext >= 12) {
                        swinger.glowLaneNext = -1;
                    }
                } else {
                    if (swinger.glowLaneNext < 0) {
                        swinger.glowLaneNext = swinger.hitLaneNext + 12;
                    }
                    swinger.glowLaneNext %= 12;
                }
                swinger.glowLane = swinger.lane;
            }
            // Floating boxes slide with a sine of period 2 × wobblePeriod ms, starting mid-range.
            // The offset runs from 0 to RING_GAP along the box's direction.
            int floaterCount = floaters.inUseCount();
            for (int i = 0; i < floaterCount; i++) {
                MeshData floater = (MeshData) floaters.getInUse(i);
                long elapsed = frameTime - floater.startTime;
                GLVector.mul((float) ((Math.sin(elapsed * 3.141592653589793 / wobblePeriod) * 0.5 + 0.5) * RING_GAP),
                        floater.direction, floater.offset);
            }
        }
    }

    /**
     * Draws the 3D scene for one eye: −1 for mono, 0 and 1 for stereo. The camera sits 0.25 above
     * the surface at the ship, looks at the point 3 rows ahead, and uses the surface normal,
     * rolled by the steering on shape 1, as up. Stars, tunnel, event ribbons, obstacle meshes,
     * boxes, particles and the torpedo halo follow in that order.
     */
    private void drawView(GL10 gl, int eye, int segment, float segmentFrac, float wobble) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glViewport(0, 0, viewWidth, viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Mode 2 narrows the field of view and sways the aspect ratio with the wobble.
        if (2 == mode) {
            GLMatrix.setPerspective(gl, 60.0F, 0.4F * wobble + (float) viewWidth / viewHeight, 100.0F);
        } else {
            GLMatrix.setPerspective(gl, 70.0F, (float) viewWidth / viewHeight, 100.0F);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Camera shake of up to ±0.015 while morphing, in modes 2 and 5, and for 100 ms after a
        // box changes lane.
        if (RendererState.IN_PROGRESS == state
                && (blending || 2 == mode || 5 == mode || frameTime - lastLaneShiftTime < 100L)) {
            gl.glTranslatef(randomJitter() * timeScale, randomJitter() * timeScale, 0.0F);
        }
        gl.glRotatef(15.0F * wobble, 0.0F, 1.0F, 0.0F);
        if (RendererState.GAME_OVER == state && !advancedGameOver) {
            // After a crash the camera pitches up to 45° over the first 1000 ms.
            gl.glRotatef(Math.min(45.0F, 90.0F * (frameTime - gameOverTime) / 2000.0F), 1.0F, 0.0F, 0.0F);
        }
        float position = segment + segmentFrac;
        // The same lane coordinate as the collision code. laneFrac weights the lower lane edge in
        // computeSurfacePoint.
        float lanePos = (1.0F - shipPosition) * 6.0F;
        int seg = (int) position;
        int lane = (int) lanePos;
        float frac = position - seg;
        float laneFrac = 1.0F - (lanePos - lane);
        GLVector center = this.pathCenter;
        GLVector normal = this.pathNormal;
        GLVector neighbour = this.sideC;
        this.tunnel.computeSurfacePoint(seg, frac, lane, laneFrac, !blending, center, normal);
        // Normals are blended with the neighbouring row so the camera turns smoothly. Fraction 0.7
        // mixes in 20% of the next row's normal; fraction 0.2 keeps 70% of this row and 30% of the
        // previous one.
        if (frac > 0.5F) {
            this.tunnel.computeSurfacePoint(seg + 1, frac, lane, laneFrac, !blending, null, neighbour);
            GLVector.lerp(normal, neighbour, frac - 0.5F, normal);
        } else {
            this.tunnel.computeSurfacePoint(seg - 1, frac, lane, laneFrac, !blending, null, neighbour);
            GLVector.lerp(neighbour, normal, 0.5F + frac, normal);
        }
        float eyeX = center.x + 0.25F * normal.x;
        float eyeY = center.y + 0.25F * normal.y;
        float eyeZ = center.z + 0.25F * normal.z;
        // Ring vertex of the ship's cell. The edge between vertex + 1 on this ring and the same
        // vertex on the next ring is the roll axis.
        int vertex = seg * 13 + lane;
        GLVector edge = this.tunnel.getEdge(vertex + 1 + 13, vertex + 1, this.sideB);
        // In a closed tube the up vector rolls with the steering.
        if (!blending) {
            // On shape 1 the up vector rolls by the steering angle, scaled down while morphing
            // away from shape 1 and up while morphing into it.
            if (1 == this.tunnel.getShape()) {
                rollMatrix.setAxisAngle(GLVector.normalize(edge), roll);
                rollMatrix.transform(normal, normal);
            }
        } else if (1 == this.tunnel.getShape()) {
            rollMatrix.setAxisAngle(GLVector.normalize(edge), (1.0F - blendT) * roll);
            rollMatrix.transform(normal, normal);
        } else {
            rollMatrix.setAxisAngle(GLVector.normalize(edge), blendT * roll);
            rollMatrix.transform(normal, normal);
        }
        float upX = normal.x;
        float upY = normal.y;
        float upZ = normal.z;
        this.tunnel.computeSurfacePoint(seg + 3, frac, lane, laneFrac, !blending, center, normal);
        if (frac > 0.5F) {
            this.tunnel.computeSurfacePoint(seg + 4, frac, lane, laneFrac, !blending, null, neighbour);
            GLVector.lerp(normal, neighbour, frac - 0.5F, normal);
        } else {
            this.tunnel.computeSurfacePoint(seg + 2, frac, lane, laneFrac, !blending, null, neighbour);
            GLVector.lerp(neighbour, normal, 0.5F + frac, normal);
        }
        float targetX = center.x + 0.25F * normal.x;
        float targetY = center.y + 0.25F * normal.y;
        float targetZ = center.z + 0.25F * normal.z;
        GLVector forward = this.tangent;
        GLVector up = this.sideB;
        forward.x = targetX - eyeX;
        forward.y = targetY - eyeY;
        forward.z = targetZ - eyeZ;
        up.x = upX;
        up.y = upY;
        up.z = upZ;
        GLVector.normalizedCross(forward, up, this.sideC);
        float offsetX;
        float offsetY;
        float offsetZ;
        // Only stereo eyes are offset, one to each side of the camera.
        if (eye < 0) {
            offsetX = 0.0F;
            offsetY = 0.0F;
            offsetZ = 0.0F;
        } else if (eye == 0) {
            offsetX = -cameraSide * this.sideC.x;
            offsetY = -cameraSide * this.sideC.y;
            offsetZ = -cameraSide * this.sideC.z;
        } else {
            offsetX = cameraSide * this.sideC.x;
            offsetY = cameraSide * this.sideC.y;
            offsetZ = cameraSide * this.sideC.z;
        }
        GLMatrix.lookAt(gl, offsetX + eyeX, offsetY + eyeY, offsetZ + eyeZ, lookDistance * forward.x + targetX,
                targetY + lookDistance * forward.y, targetZ + lookDistance * forward.z, upX, upY, upZ);
        // Kept as the origin for shards and the star field.
        shipOrigin.x = eyeX;
        shipOrigin.y = eyeY;
        shipOrigin.z = eyeZ;
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_FOG);
        gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP2);
        gl.glFogfv(GL10.GL_FOG_COLOR, FOG_BLACK, 0);
        // Denser fog in modes 1, 3 and 4 (0.3), a density pulsing between 0.3 and 0.5 in mode 2,
        // and 0.2 otherwise.
        switch (mode) {
            case 1:
            case 3:
            case 4:
                gl.glFogf(GL10.GL_FOG_DENSITY, 0.3F);
                break;
            case 2:
                gl.glFogf(GL10.GL_FOG_DENSITY, 0.4F + 0.1F * (float) Math.sin(2.0F * (frameTime - phaseStart) / 1000.0F));
                break;
            default:
                gl.glFogf(GL10.GL_FOG_DENSITY, 0.2F);
                break;
        }
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glPushMatrix();
        // Stars are drawn around the eye, so they stay at a fixed distance, and without depth
        // writes so the scene covers them. They are hidden in shape 0 and fade with blendT while
        // morphing.
        gl.glTranslatef(shipOrigin.x, shipOrigin.y, shipOrigin.z);
        if (this.tunnel.getShape() != 0 || blending) {
            gl.glDepthMask(false);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, starVertexBuf);
            if (!blending) {
                gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            } else if (this.tunnel.getShape() == 0) {
                gl.glColor4f(blendT, blendT, blendT, 1.0F);
            } else if (this.tunnel.getNextShape() == 0) {
                gl.glColor4f(1.0F - blendT, 1.0F - blendT, 1.0F - blendT, 1.0F);
            }
            GL11 gl11 = (GL11) gl;
            gl.glEnable(GL11.GL_POINT_SPRITE_OES);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texStar);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 2.0F);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 2.0F);
            gl.glPointSize(2.0F);
            // The first 100 stars are drawn as 2-pixel sprites and the rest at 4 pixels.
            gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 4.0F);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 4.0F);
            gl.glPointSize(4.0F);
            gl.glDrawArrays(GL10.GL_POINTS, 100, 100);
            gl.glDisable(GL11.GL_POINT_SPRITE_OES);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
        }
        gl.glPopMatrix();
        gl.glDepthMask(true);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Mode 1 draws the tunnel in flat grey with the alternate texture and no per-vertex
        // colours.
        if (1 == mode) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(0.6F, 0.6F, 0.6F, 1.0F);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texTunnelAlt);
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texTunnel);
        }
        gl.glShadeModel(GL10.GL_FLAT);
        this.tunnel.draw(gl, 1 != mode);
        // Ribbons pulse at (t − start)/50 radians and step through the four light frames with a
        // cosine; frame 4 at the peak is clamped to 3.
        if (this.eventQueueSize > 0) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            long time = frameTime;
            float pulse = (float) (0.5 + 0.5 * Math.sin((time - startTime) / 50.0));
            int frame = (int) ((Math.cos((time - startTime) / 100.0) * 0.5 + 0.5) * 4.0);
            int texIndex = Math.min(cellTexIds.length - 1, frame);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, cellTexIds[texIndex]);
            setColor(gl, Color2.interpolate(GLOW_WARM_LO, GLOW_WARM_HI, pulse, tmpColor));
            drawRibbons(gl, 0);
            setColor(gl, Color2.interpolate(GLOW_RED_LO, GLOW_RED_HI, pulse, tmpColor));
            drawRibbons(gl, 1);
            setColor(gl, Color2.interpolate(GLOW_GREEN_LO, GLOW_GREEN_HI, pulse, tmpColor));
            drawRibbons(gl, 3);
            setColor(gl, Color2.interpolate(GLOW_BLUE_LO, GLOW_BLUE_HI, pulse, tmpColor));
            drawRibbons(gl, 2);
            if (!altAssets) {
                // Beams under every shield and bonus event (types 0 to 3).
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texBeam);
                int[] queue = this.eventQueue;
                short[] indices = this.indexScratch;
                int count = this.eventQueueSize;
                int indexCount = 0;
                int pos = 0;
                for (int i = 0; i < count; i++) {
                    int event = queue[i];
                    // Zone and finish events (types 4 and up) get no beam.
                    if ((event >> 26 & 0x1f) < 4) {
                        int row = (0x3ffff & event) - baseSegment;
                        int eventLane = event >> 18 & 0xf;
                        int length = event >> 22 & 0xf;
                        int vertexIndex = row * 13;
                        for (int k = 0; k < length; k++) {
                            // Row 0 and anything behind it are skipped.
                            if (vertexIndex > 0) {
                                // Two triangles per lane cell, built from this ring's vertices
                                // lane and lane + 1 and the next ring's, 13 indices further on.
                                indices[pos++] = (short) (vertexIndex + eventLane + 12 + 1 + 1);
                                indices[pos++] = (short) (vertexIndex + eventLane + 1);
                                indices[pos++] = (short) (vertexIndex + eventLane);
                                indices[pos++] = (short) (vertexIndex + eventLane + 12 + 1);
                                indices[pos++] = (short) (vertexIndex + eventLane + 12 + 1 + 1);
                                indices[pos++] = (short) (vertexIndex + eventLane);
                                indexCount += 6;
                            }
                            vertexIndex += 13;
                        }
                    }
                }
                if (indexCount > 0) {
                    ribbonIndexBuf.position(0);
                    ribbonIndexBuf.put(indices);
                    ribbonIndexBuf.position(0);
                    gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, ribbonIndexBuf);
                }
            }
            // Zone ribbons are shown only while no mode runs.
            if (mode == 0) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texGlow);
                setColor(gl, Color2.interpolate(GLOW_A_LO, GLOW_A_HI, pulse, tmpColor));
                drawRibbons(gl, 4);
                setColor(gl, Color2.interpolate(GLOW_B_LO, GLOW_B_HI, pulse, tmpColor));
                drawRibbons(gl, 8);
                setColor(gl, Color2.interpolate(GLOW_D_LO, GLOW_D_HI, pulse, tmpColor));
                drawRibbons(gl, 5);
                setColor(gl, Color2.interpolate(GLOW_C_LO, GLOW_C_HI, pulse, tmpColor));
                drawRibbons(gl, 6);
                setColor(gl, Color2.interpolate(GLOW_E_LO, GLOW_E_HI, pulse, tmpColor));
                drawRibbons(gl, 7);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texAccent);
            tmpColor.set(1.0F, 0.7F, 0.2F, 0.8F);
            setColor(gl, tmpColor);
            // Type 9 is the finish line.
            drawRibbons(gl, 9);
            gl.glDisable(GL10.GL_BLEND);
        }
        if (tunnelFlare > 0.0F) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(1.0F, 1.0F, 1.0F, tunnelFlare);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texFlare);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            this.tunnel.drawCap(gl);
            gl.glDisable(GL10.GL_BLEND);
        }
        // Spikes use the cap textures; cubes and walls use the tunnel textures. bindTunnelTextures
        // picks the variant for modes 3 and 4 and sets phase-shift blending.
        bindTunnelTextures(gl, texCapA, texCapB);
        obstacles.drawSpikes(gl, frameTime);
        bindTunnelTextures(gl, texTunnel, texTunnelAlt);
        obstacles.drawCubes(gl, frameTime);
        bindTunnelTextures(gl, texTunnel, texTunnelAlt);
        obstacles.drawWalls(gl, frameTime);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuf);
        if (phaseActive) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            gl.glDepthMask(false);
        }
        if (3 == mode) {
            gl.glColor4f(0.8F, 0.8F, 0.8F, 0.2F);
        }
        // Boxes are drawn in reverse pool order at alpha 0.3, blending towards red as the ship
        // lines up with them.
        for (int i = swingers.inUseCount() - 1; i >= 0; i--) {
            RenderItem swinger = (RenderItem) swingers.getInUse(i);
            if (swinger.built) {
                Color2 baseColor = swinger.color;
                Color2 alert = SpeedxRenderer.ALERT_RED;
                GLVector axis = swinger.axis;
                GLVector pivot = swinger.pivot;
                float shipLane = (1.0F - shipPosition) * 6.0F;
                // fadeIn is 0 at 15 rows ahead and 1 from 5 rows ahead. It scales the red warning.
                float fadeIn = (baseSegment + segment + segmentFrac + 5.0F + 10.0F - swinger.segment) / 10.0F;
                if (fadeIn > 1.0F) {
                    fadeIn = 1.0F;
                }
                float weight = 0.0F;
                if (swinger.hitLane >= 0) {
                    weight = laneWeight(swinger.hitLane, shipLane);
                }
                // The warning uses the lane the box swings into when there is one, and otherwise
                // its current lane.
                float highlight = Math.max(swinger.hitLaneNext >= 0 ? laneWeight(swinger.hitLaneNext, shipLane) : weight,
                        0.0F) * fadeIn;
                if (phaseActive) {
                    highlight = 0.0F;
                }
                gl.glPushMatrix();
                // Rotates about the pivot edge set in buildSwinger.
                gl.glTranslatef(pivot.x, pivot.y, pivot.z);
                gl.glRotatef(swinger.angle, axis.x, axis.y, axis.z);
                gl.glTranslatef(-pivot.x, -pivot.y, -pivot.z);
                if (3 != mode) {
                    gl.glColor4f(GLUtil.lerp(baseColor.getRed(), alert.getRed(), highlight),
                            GLUtil.lerp(baseColor.getGreen(), alert.getGreen(), highlight),
                            GLUtil.lerp(baseColor.getBlue(), alert.getBlue(), highlight), 0.3F);
                }
                gl.glVertexPointer(3, GL10.GL_FIXED, 0, swinger.vertices);
                gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, quadIndexBuf);
                gl.glPopMatrix();
            }
        }
        for (int i = floaters.inUseCount() - 1; i >= 0; i--) {
            MeshData floater = (MeshData) floaters.getInUse(i);
            Color2 baseColor = floater.color;
            Color2 alert = SpeedxRenderer.ALERT_RED;
            gl.glPushMatrix();
            gl.glTranslatef(floater.offset.x, floater.offset.y, floater.offset.z);
            float shipLane = (1.0F - shipPosition) * 6.0F;
            float fadeIn = (baseSegment + segment + segmentFrac + 5.0F + 10.0F - floater.segment) / 10.0F;
            if (fadeIn > 1.0F) {
                fadeIn = 1.0F;
            }
            // A floating box warns on its own lane near offset 0 and, in shape 0, on the opposite
            // lane near RING_GAP. Between 0.75 and 1 RING_STEP from either end the warning ramps:
            // at offset 0.45 the own-lane weight is scaled by (0.518 − 0.45) × 4 ≈ 0.27.
            float distance = floater.offset.length();
            float highlight;
            if (distance < 0.75F * RING_STEP) {
                highlight = laneWeight(floater.lane, shipLane) * fadeIn;
            } else if (distance > RING_GAP - 0.75 * RING_STEP) {
                if (this.tunnel.getShape() == 0) {
                    highlight = laneWeight((floater.lane + 6) % 12, shipLane) * fadeIn;
                } else {
                    highlight = 0.0F;
                }
            } else if (distance < RING_STEP) {
                float ramp = (RING_STEP - distance) * 4.0F;
                highlight = laneWeight(floater.lane, shipLane) * ramp * fadeIn;
            } else if (distance > RING_GAP - RING_STEP) {
                if (this.tunnel.getShape() == 0) {
                    float ramp = (distance - RING_GAP + RING_STEP) * 4.0F;
                    highlight = laneWeight((floater.lane + 6) % 12, shipLane) * ramp * fadeIn;
                } else {
                    highlight = 0.0F;
                }
            } else {
                highlight = 0.0F;
            }
            if (phaseActive) {
                highlight = 0.0F;
            }
            if (3 != mode) {
                gl.glColor4f(GLUtil.lerp(baseColor.getRed(), alert.getRed(), highlight),
                        GLUtil.lerp(baseColor.getGreen(), alert.getGreen(), highlight),
                        GLUtil.lerp(baseColor.getBlue(), alert.getBlue(), highlight), 0.3F);
            }
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, floater.vertices);
            gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, quadIndexBuf);
            gl.glPopMatrix();
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Particles (shards and sparks) are drawn after the opaque scene.
        particles.render((GL11) gl);
        if (torpedoFlying) {
            haloEffect.draw(gl, frameTime, haloX, haloY, haloZ);
        }
    }

    /**
     * Mode 3 draws obstacles faintly in grey with texA and no vertex colours; mode 4 uses texB;
     * the other modes use texA with vertex colours. During phase shift the next draws add light
     * without depth writes.
     */
    private void bindTunnelTextures(GL10 gl, int texA, int texB) {
        if (3 == mode) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texA);
            gl.glColor4f(0.8F, 0.8F, 0.8F, 0.2F);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        } else if (4 == mode) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texB);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texA);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
        if (phaseActive) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            gl.glDepthMask(false);
        }
    }

    /**
     * Draws the 2D HUD: upgrade icons, shield bar, score box, held powerup, start hint, stage
     * label and mode countdown. While racing it also drains shields. cell is one fifteenth of the
     * view width, and scale maps a 320-pixel-high layout to the view.
     */
    private void drawHud(GL10 gl, long now) {
        int cell = viewWidth / 15;
        int scoreWidth = cell * 4 + 8;
        int shieldBarWidth = maxShields * cell + 8;
        float scale = viewHeight / 320.0F;
        if (RendererState.IN_PROGRESS == state) {
            // The front shield empties linearly over shieldDuration; when it runs out, one shield
            // is lost and the timer restarts. With 20000 ms, 10 s in shows half a slot.
            shieldFraction = 1.0F - (float) (now - this.shieldRefillTime) / shieldDuration;
            if (shieldFraction < 0.0F) {
                if (shields > 0) {
                    shields--;
                }
                this.shieldRefillTime = now;
            }
        }
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        if (activity.isJoystickMode() && activity.isJoystickIconVisible()) {
            gl.glColor4f(1.0F, 1.0F, 1.0F, 0.6F + (float) (0.4 * Math.sin(4.5F * now / 1000.0F)));
            if (RendererState.IN_PROGRESS != state && RendererState.STARTING_NEW_GAME != state) {
                GLUtil.drawTexture(gl, texJoystick, (int) (viewWidth - 54.0F * scale), (int) (viewHeight - 54.0F * scale),
                        (int) (54.0F * scale), (int) (54.0F * scale), UV_SMALL);
            } else {
                GLUtil.drawTexture(gl, texJoystick, (int) (viewWidth - 99.0F * scale), (int) (viewHeight - 54.0F * scale),
                        (int) (54.0F * scale), (int) (54.0F * scale), UV_SMALL);
            }
        }
        if (RendererState.IN_PROGRESS == state || RendererState.STARTING_NEW_GAME == state) {
            int barX;
            // During the start countdown the shield bar slides in from the right over about a
            // second and fades in between 2.8 and 3.8 s.
            if (RendererState.STARTING_NEW_GAME == state) {
                float elapsed = (now - startTime) / 1000.0F;
                barX = viewWidth - Math.min(Math.max(-8, (int) (shieldBarWidth * elapsed - 8.0F)), shieldBarWidth);
                gl.glColor4f(1.0F, 1.0F, 1.0F, Math.min(1.0F, Math.max(0.0F, elapsed - 2.8F)) * 0.8F);
            } else {
                barX = viewWidth - shieldBarWidth;
                gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
            }
            GLUtil.drawTexture(gl, texSpeedIcon, (int) (viewWidth - 40.0F * scale), (int) (viewHeight - 40.0F * scale),
                    (int) (40.0F * scale), (int) (40.0F * scale), UV_SMALL);
            int margin = (int) (12.0F * scale / 2.0F);
            if (hasShield) {
                GLUtil.drawTexture(gl, texShieldIcon, margin, (int) (viewHeight - (112.0F + margin) * scale),
                        (int) (48.0F * scale), (int) (48.0F * scale), UV_FULL);
            }
            if (hasTorpedo) {
                // For 250 ms after recharge completes, the full ring fades out while the icon
                // brightens.
                if (frameTime - torpedoDoneTime < 250L) {
                    float progress = (frameTime - torpedoDoneTime) / 250.0F;
                    gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F * (1.0F - progress));
                    drawRingGauge(gl, 1.0F, margin + 48.0F * scale / 2.0F,
                            viewHeight - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale);
                    gl.glColor4f(1.0F, 1.0F, 1.0F, progress * 0.6F + 0.2F);
                    GLUtil.drawTexture(gl, texTorpedoIcon, margin, (int) (viewHeight - (172.0F + margin) * scale),
                            (int) (48.0F * scale), (int) (48.0F * scale), UV_FULL);
                } else {
                    GLUtil.drawTexture(gl, texTorpedoIcon, margin, (int) (viewHeight - (172.0F + margin) * scale),
                            (int) (48.0F * scale), (int) (48.0F * scale), UV_FULL);
                }
            } else if (torpedoActive) {
                // While recharging, the icon is dim and the gauge shows torpedoProgress.
                gl.glColor4f(1.0F, 1.0F, 1.0F, 0.2F);
                GLUtil.drawTexture(gl, texTorpedoIcon, margin, (int) (viewHeight - (172.0F + margin) * scale),
                        (int) (48.0F * scale), (int) (48.0F * scale), UV_FULL);
                gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
                drawRingGauge(gl, torpedoProgress, margin + 48.0F * scale / 2.0F,
                        viewHeight - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale);
            }
            if (hasPhase) {
                GLUtil.drawTexture(gl, texPhaseIcon, margin, (int) (viewHeight - (232.0F + margin) * scale),
                        (int) (48.0F * scale), (int) (48.0F * scale), UV_FULL);
            }
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GLUtil.drawTexture(gl, texBar, barX - 8, cell / 2 - 8, 16, cell + 16, UV_BAR_LEFT);
            GLUtil.drawTexture(gl, texBar, barX + 8, cell / 2 - 8, viewWidth - 8, cell + 16, UV_BAR_RIGHT);
            int scoreX;
            if (RendererState.STARTING_NEW_GAME == state) {
                // The score box slides in from the left over the first second.
                scoreX = -(int) Math.max((1.0F - (now - startTime) / 1000.0F) * (scoreWidth + 8), 0.0F);
            } else {
                scoreX = 0;
            }
            GLUtil.drawTexture(gl, texBar, scoreX, cell / 2 - 8, scoreWidth - 8, cell + 16, UV_CAP_RIGHT);
            GLUtil.drawTexture(gl, texBar, scoreX + scoreWidth - 8, cell / 2 - 8, 16, cell + 16, UV_CAP_LEFT);
            // Held powerup: the icon fades in over 250 ms, and every 750 ms a ring grows from 32
            // to 64 scaled pixels as its alpha falls to 0.
            if (hasPendingPowerup()) {
                float fadeIn = (now - powerupPickTime) / 250.0F;
                float cycle = (now - powerupPickTime) / 750.0F;
                float pulse = (float) Math.cos(3.141592653589793 * (cycle - Math.floor(cycle)) / 2.0);
                float alpha = fadeIn > 1.0F ? 1.0F : fadeIn;
                Color2 color = POWERUP_COLORS[pendingPowerup];
                gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), alpha * 0.8F);
                float iconSize = 64.0F * scale;
                GLUtil.drawTexture(gl, texPowerupIcon, (int) (iconSize / 4.0F), (int) (viewHeight - 3.0F * iconSize / 4.0F),
                        (int) (iconSize / 2.0F), (int) (iconSize / 2.0F), UV_SMALL);
                gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), 0.8F * pulse);
                float ringSize = (0.5F * (1.0F - pulse) + 0.5F) * scale * 64.0F;
                float ringOffset = (64.0F * scale - ringSize) / 2.0F;
                GLUtil.drawTexture(gl, texPowerupRing, (int) (0.375F + ringOffset),
                        (int) (viewHeight - ringSize - ringOffset + 0.375F), (int) Math.ceil(ringSize),
                        (int) Math.ceil(ringSize), UV_SMALL);
                gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            }
            // The start-hint panel fades out between 2.2 and 3.2 s after the start.
            if (RendererState.STARTING_NEW_GAME == state && (showStartHint || activity.isJoystickMode())) {
                int label;
                if (activity.isJoystickMode()) {
                    label = this.joystickStartLabel;
                } else {
                    label = tapStartLabel;
                }
                float panelWidth = scale * (30.0F + labels.getWidth(label));
                float panelHeight = (labels.getHeight(label) + 10.0F) * scale;
                float panelX = viewWidth / 2 - panelWidth / 2.0F;
                float panelY = viewHeight / 3 - panelHeight / 2.0F;
                int inset = (int) (10.0F * scale);
                gl.glColor4f(0.0F, 0.0F, 0.0F,
                        Math.max(0.0F, 1.0F - Math.max(0.0F, (now - startTime) / 1000.0F - 2.2F)) * 0.7F);
                GLUtil.drawTexture(gl, texPanel, (int) panelX + inset, (int) panelY, (int) (panelWidth - inset * 2),
                        (int) panelHeight, UV_BAR_MID);
            }
        }
        if (RendererState.IN_PROGRESS == state) {
            // For 250 ms after a change, gained slots grow in, while lost slots shrink away,
            // fading from alpha 0.75 to 0 and growing to 1.5 times their size.
            if (now - shieldGainTime < 250L) {
                float progress = (now - shieldGainTime) / 250.0F;
                if (prevShields < shields) {
                    drawRangeBar(gl, 0, prevShields, 0.75F, 1.0F, Math.min(1.0F, prevShieldFraction + progress));
                    drawRangeBar(gl, prevShields, shields, 0.75F, 1.0F, progress);
                } else {
                    drawRangeBar(gl, 0, shields, 0.75F, 1.0F, shieldFraction);
                    drawRangeBar(gl, shields, prevShields, 0.75F * (1.0F - progress), 1.0F + 0.5F * progress,
                            prevShieldFraction);
                }
            } else if (shields > 0) {
                drawRangeBar(gl, 0, shields, 0.75F, 1.0F, shieldFraction);
            }
            // Dark panel behind the mode countdown text, built from start, middle and end slices.
            if (countdown > 0) {
                float panelWidth = 0.8F * viewWidth;
                float panelHeight = 1.2F * scale * labels.getHeight(modeTitleLabel)
                        + labels.getHeight(modeLabels[pendingMode]) * scale + 20.0F * scale;
                float panelX = viewWidth / 2 - panelWidth / 2.0F;
                float panelY = viewHeight * 4 / 5 + labels.getHeight(modeTitleLabel) * scale / 2.0F + 10.0F * scale
                        - panelHeight;
                int capWidth = (int) (30.0F * scale);
                gl.glColor4f(0.0F, 0.0F, 0.0F, 0.3F);
                GLUtil.drawTexture(gl, texPanel, (int) panelX, (int) panelY, capWidth, (int) panelHeight, UV_BAR_START);
                GLUtil.drawTexture(gl, texPanel, (int) panelX + capWidth, (int) panelY, (int) (panelWidth - capWidth * 2),
                        (int) panelHeight, UV_BAR_MID);
                GLUtil.drawTexture(gl, texPanel, (int) (panelWidth - capWidth) + (int) panelX, (int) panelY, capWidth,
                        (int) panelHeight, UV_BAR_END);
            }
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            float textScale = viewHeight / 480.0F;
            labels.beginDrawing(gl, viewWidth, viewHeight);
            digitSprites.drawNumber(gl, scoreWidth - 4, cell, textScale, LabelMaker.Anchor.CENTER_RIGHT, score);
            // The countdown number is right-aligned after the mode name, and the pair is centred.
            if (countdown > 0) {
                gl.glColor4f(1.0F, 0.2F, 0.2F, 0.8F);
                labels.draw(gl, viewWidth / 2, viewHeight * 4 / 5, scale, LabelMaker.Anchor.CENTER, modeTitleLabel);
                float timerWidth = 1.05F * scale * labels.getWidth(countdownLabels[countdown - 1]);
                float totalWidth = labels.getWidth(modeLabels[pendingMode]) * scale + timerWidth;
                float right = viewWidth - (viewWidth - totalWidth) / 2.0F;
                labels.draw(gl, right, viewHeight * 4 / 5 - 1.2F * scale * labels.getHeight(modeTitleLabel), scale,
                        LabelMaker.Anchor.CENTER_RIGHT, countdownLabels[countdown - 1]);
                labels.draw(gl, right - timerWidth, viewHeight * 4 / 5 - 1.2F * scale * labels.getHeight(modeTitleLabel),
                        scale, LabelMaker.Anchor.CENTER_RIGHT, modeLabels[pendingMode]);
            }
            labels.endDrawing(gl);
        }
        if (RendererState.STARTING_NEW_GAME == state) {
            gl.glColor4f(0.9F, 0.9F, 0.9F,
                    Math.max(0.0F, 1.0F - Math.max(0.0F, (now - startTime) / 1000.0F - 2.2F)) * 0.9F);
            labels.beginDrawing(gl, viewWidth, viewHeight);
            if (showStartHint || activity.isJoystickMode()) {
                int label = activity.isJoystickMode() ? this.joystickStartLabel : tapStartLabel;
                labels.draw(gl, viewWidth / 2, viewHeight / 3, scale, LabelMaker.Anchor.CENTER, label);
            }
            // Stage races show "stage N / race M" at three fifths of the height, with both numbers
            // 1-based.
            if (raceConfig instanceof StagesModeRaceConfig) {
                int stageIndex = StageStorage.getStageIndex(raceConfig);
                int raceIndex = StageStorage.getStageProgress(stageIndex);
                float stageWidth = labels.getWidth(stageWordLabel) * scale;
                float raceWidth = labels.getWidth(raceWordLabel) * scale;
                float slashWidth = scale * labels.getWidth(slashLabel);
                float digitWidth = scale * stageDigits.getDigitWidth();
                float numberWidth = 2.0F * scale * stageDigits.getDigitWidth();
                float totalWidth = 2.0F * scale * stageDigits.getDigitWidth()
                        + (stageWidth + raceWidth + slashWidth + numberWidth) + digitWidth;
                float x = (viewWidth - totalWidth) / 2.0F;
                float y = viewHeight * 3 / 5;
                labels.draw(gl, x, y, scale, LabelMaker.Anchor.CENTER_LEFT, stageWordLabel);
                float numberX = x + (stageWidth + digitWidth / 2.0F);
                stageDigits.drawNumber(gl, numberX, y, scale, LabelMaker.Anchor.CENTER_LEFT, stageIndex + 1);
                float slashX = numberX + numberWidth;
                labels.draw(gl, slashX, y, scale, LabelMaker.Anchor.CENTER_LEFT, slashLabel);
                float raceX = slashX + slashWidth;
                labels.draw(gl, raceX, y, scale, LabelMaker.Anchor.CENTER_LEFT, raceWordLabel);
                stageDigits.drawNumber(gl, raceX + (digitWidth / 2.0F + raceWidth), y, scale,
                        LabelMaker.Anchor.CENTER_LEFT, raceIndex + 1);
            }
            labels.endDrawing(gl);
        }
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Draws the first fraction of the ring as a triangle strip in pixel coordinates centred at (x,
     * y): floor(20 × fraction) segments of 2 vertices plus the start pair. Fraction 0.5 gives 22
     * vertices, half the ring. Below 0.05 nothing is drawn.
     */
    private void drawRingGauge(GL10 gl, float fraction, float x, float y, float scale) {
        int vertexCount = (int) (20.0F * fraction) * 2 + 2;
        if (vertexCount >= 4) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glOrthof(0.0F, viewWidth, 0.0F, viewHeight, 0.0F, 1.0F);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glTranslatef(x, y, 0.0F);
            gl.glScalef(scale, scale, 1.0F);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, ringVertexBuf);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPopMatrix();
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }
    }

    /**
     * Draws shield slots from index from up to, but not including, to. The last slot is cut to
     * lastFill of its width, both on screen and in the texture. sizeScale enlarges slots about
     * their centre.
     */
    private void drawRangeBar(GL10 gl, int from, int to, float alpha, float sizeScale, float lastFill) {
        float cell = viewWidth / 15;
        float margin = 0.05F * cell;
        float size = sizeScale * cell;
        float offset = (size - cell) / 2.0F;
        float x = viewWidth - (maxShields * cell + 8.0F) + from * cell;
        gl.glColor4f(GLOW_WARM_LO.getRed(), GLOW_WARM_LO.getGreen(), GLOW_WARM_LO.getBlue(), alpha);
        for (int index = from; index < to; index++) {
            float width;
            if (index == to - 1) {
                arrowUv[2] = (int) (64.0F * lastFill);
                width = size * lastFill;
            } else {
                arrowUv[2] = 64;
                width = size;
            }
            GLUtil.drawTexture(gl, texLaneMarker, (int) (x - offset + margin / 2.0F), (int) (cell / 2.0F - offset + margin),
                    (int) (width * 0.9F), (int) (0.9F * size), arrowUv);
            x += cell;
        }
    }

    /**
     * Stores the view size used by every projection and HUD layout.
     */
    @Override
    public final void setScreenSize(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    /**
     * Loads a resource unscaled into a new linear-filtered texture, checking GL errors after each
     * step, then recycles the bitmap. A failed decode throws with the resource name.
     */
    private static int loadTextureRaw(GL10 gl, Resources resources, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, OPTIONS_NO_SCALE);
        if (bitmap == null) {
            throw new RuntimeException("Bitmap loading failed " + resources.getResourceName(resId));
        }
        int texture = GLUtil.genTexture(gl);
        GLMatrix.checkGlError(gl.glGetError(), "Create tex " + resources.getResourceName(resId));
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        GLMatrix.checkGlError(gl.glGetError(), "Bind tex " + resources.getResourceName(resId));
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        GLMatrix.checkGlError(gl.glGetError(), "Tex image 2D " + resources.getResourceName(resId));
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLMatrix.checkGlError(gl.glGetError(), "Set filters " + resources.getResourceName(resId));
        bitmap.recycle();
        return texture;
    }

    /**
     * Decodes as RGB565, uploads through GLUtil.loadTexture and sets mipmapped minification.
     */
    private static int loadTextureMipmap(GL10 gl, Resources resources, int resId) {
        int texture = GLUtil.loadTexture(gl, BitmapFactory.decodeResource(resources, resId, OPTIONS_RGB565));
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        return texture;
    }

    /**
     * Rebuilds all GL resources for a new context: extension list, textures, label atlas, menus
     * and text. Labels are added between beginAdding and endAdding, so menus and text must be
     * created inside that window.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // A null extension string is treated as empty.
        String extensionList = extensions == null ? "" : extensions;
        StringTokenizer tokenizer = new StringTokenizer(extensionList);
        glExtensions.clear();
        while (tokenizer.hasMoreTokens()) {
            String extension = tokenizer.nextToken().trim();
            glExtensions.add(extension);
        }
        // Per-point sizes are enabled only when the point-size-array extension is reported, under
        // either name.
        particles.setGrowing(glExtensions.contains("OES_point_size_array") || glExtensions.contains("GL_OES_point_size_array"));
        particles.setPointSizeEnabled(glExtensions.contains("OES_point_size_array")
                || glExtensions.contains("GL_OES_point_size_array"));
        Resources resources = activity.getResources();
        if (altAssets) {
            texTunnel = loadTextureMipmap(gl, resources, R.drawable.tex_tunnel_hd);
            texTunnelAlt = loadTextureMipmap(gl, resources, R.drawable.tex_tunnel_alt_hd);
            texCapA = loadTextureMipmap(gl, resources, R.drawable.tex_cap_a_hd);
            texCapB = loadTextureMipmap(gl, resources, R.drawable.tex_cap_b_hd);
            for (int i = 0; i < LIGHT_TEXTURE_RES.length; i++) {
                cellTexIds[i] = loadTextureRaw(gl, resources, LIGHT_TEXTURE_RES_HD[i]);
            }
            texGlow = loadTextureRaw(gl, resources, R.drawable.tex_glow_hd);
            // The HD set reuses the first light frame for the countdown and lane-marker textures.
            texCountdown = cellTexIds[0];
            texLaneMarker = cellTexIds[0];
        } else {
            texTunnel = loadTextureMipmap(gl, resources, R.drawable.tex_tunnel);
            texTunnelAlt = loadTextureMipmap(gl, resources, R.drawable.tex_tunnel_alt);
            texCapA = loadTextureMipmap(gl, resources, R.drawable.tex_cap_a);
            texCapB = loadTextureMipmap(gl, resources, R.drawable.tex_cap_b);
            for (int i = 0; i < LIGHT_TEXTURE_RES.length; i++) {
                cellTexIds[i] = loadTextureRaw(gl, resources, LIGHT_TEXTURE_RES[i]);
            }
            texGlow = loadTextureRaw(gl, resources, R.drawable.tex_glow);
            texCountdown = loadTextureRaw(gl, resources, R.drawable.tex_countdown);
            texLaneMarker = loadTextureRaw(gl, resources, R.drawable.tex_lane_marker);
        }
        texAccent = loadTextureRaw(gl, resources, R.drawable.tex_accent);
        texFlare = loadTextureRaw(gl, resources, R.drawable.tex_flare);
        texBar = loadTextureRaw(gl, resources, R.drawable.tex_bar);
        texPanel = loadTextureRaw(gl, resources, R.drawable.tex_panel);
        texPowerupIcon = loadTextureRaw(gl, resources, R.drawable.tex_powerup_icon);
        texPowerupRing = loadTextureRaw(gl, resources, R.drawable.tex_powerup_ring);
        texStar = loadTextureRaw(gl, resources, R.drawable.tex_star);
        texBeam = loadTextureRaw(gl, resources, R.drawable.tex_beam);
        texJoystick = loadTextureRaw(gl, resources, R.drawable.tex_joystick);
        texSpeedIcon = loadTextureRaw(gl, resources, R.drawable.tex_speed_icon);
        texShieldIcon = loadTextureRaw(gl, resources, R.drawable.ic_shields_recharger);
        texTorpedoIcon = loadTextureRaw(gl, resources, R.drawable.ic_tachyon_torpedo);
        texPhaseIcon = loadTextureRaw(gl, resources, R.drawable.ic_phase_shift);
        labels.initialize(gl);
        labels.beginAdding();
        newGameMenu.loadLabels(gl, activity, labels);
        pauseMenu.loadLabels(gl, activity, labels);
        gameOverMenu.loadLabels(gl, activity, labels);
        stageCompleteMenu.loadLabels(gl, activity, labels);
        mainMenu.loadLabels(gl, texTunnel, texStar);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setSubpixelText(true);
        paint.setTextSize(36.0F);
        paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/blockout.ttf"));
        paint.clearShadowLayer();
        paint.setColor(-1);
        digitSprites = new DigitSprites(gl, labels, paint);
        paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/quer.ttf"));
        paint.clearShadowLayer();
        paint.setShadowLayer(0.0F, 0.0F, 0.0F, -1);
        paint.setColor(-1);
        paint.setFakeBoldText(false);
        paint.setTextSize(18.0F);
        modeTitleLabel = labels.add(gl, resources.getString(R.string.mode_title), paint);
        for (int i = 0; i < 3; i++) {
            // Keyed countdown labels for the numbers 1, 2 and 3.
            countdownLabels[i] = labels.addKeyed(gl, "timer" + i, resources.getString(R.string.mode_countdown, Integer.valueOf(i + 1)),
                    paint);
        }
        modeLabel1 = labels.add(gl, resources.getString(R.string.mode_blackout), paint);
        modeLabel2 = labels.add(gl, resources.getString(R.string.mode_gravity), paint);
        modeLabel3 = labels.add(gl, resources.getString(R.string.mode_hueshift), paint);
        modeLabel4 = labels.add(gl, resources.getString(R.string.mode_nebula), paint);
        modeLabel5 = labels.add(gl, resources.getString(R.string.mode_plasma), paint);
        // modeLabels is indexed by mode number; index 0 is unused.
        modeLabels[1] = modeLabel1;
        modeLabels[2] = modeLabel2;
        modeLabels[3] = modeLabel3;
        modeLabels[4] = modeLabel4;
        modeLabels[5] = modeLabel5;
        paint.setTextSize(16.0F);
        stageWordLabel = labels.addInline(gl, resources.getString(R.string.hud_stage_word), paint);
        raceWordLabel = labels.addInline(gl, resources.getString(R.string.hud_race_word), paint);
        slashLabel = labels.addInline(gl, " / ", paint);
        stageDigits = new DigitSprites(gl, labels, paint);
        paint.setTextSize(10.0F);
        tapStartLabel = labels.add(gl, resources.getString(R.string.hint_tilt), paint);
        joystickStartLabel = labels.add(gl, resources.getString(R.string.hint_joystick), paint);
        particles.setTexture(texStar);
        labels.endAdding(gl);
        haloEffect.initGl(gl);
        SharedInstances.fullscreenAds.uploadTexture(gl);
    }

    /**
     * Called when the game is interrupted. Racing becomes PAUSE, with pauseStart at the last
     * update so the pause shift covers the gap; the start countdown is reset; the promotion is
     * dropped and the main menu shown.
     */
    @Override
    public final void pause() {
        if (!fadingIn && RendererState.MAIN_MENU != state) {
            if (RendererState.IN_PROGRESS == state) {
                state = RendererState.PAUSE;
                activeMenu = pauseMenu;
                pauseMenu.resetItems(score, -1);
                pauseStart = lastUpdateTime;
                activity.onGameStopped();
            } else if (RendererState.STARTING_NEW_GAME == state) {
                state = RendererState.STARTING_NEW_GAME;
                resetRun(true);
            } else if (RendererState.GAME_OVER != state && RendererState.PAUSE != state) {
                throw new RuntimeException("Unhandled state " + state);
            }
        } else {
            fadingIn = false;
            state = RendererState.MAIN_MENU;
            mainMenu.resetSelection();
        }
    }

    /**
     * Re-enters the main menu, reloads preferences and reattaches the touch listener for the
     * current state.
     */
    @Override
    public final void onResume() {
        mainMenu.enter();
        loadPreferences();
        if (RendererState.GAME_OVER == state || RendererState.PAUSE == state) {
            surfaceView.setOnTouchListener(activeMenu);
        }
        if (RendererState.MAIN_MENU == state) {
            activity.onGameStopped();
            surfaceView.setOnTouchListener(mainMenu);
        }
    }

    /**
     * Sensor callback: picks the axis by display orientation, filters the offset from tiltCenter
     * and compresses it with a signed power of 0.66. For example, 0.5 becomes 0.63 and 2 becomes
     * 1.58, softening large tilts.
     */
    @Override
    public final void onValues(float[] values) {
        if (display.getOrientation() == 0) {
            rawTilt = -values[0];
        } else {
            rawTilt = values[1];
        }
        tiltVelocity = tiltFilter.filter(rawTilt - tiltCenter);
        tiltVelocity = (float) (Math.signum(tiltVelocity) * Math.pow(Math.abs(tiltVelocity), 0.66));
    }

    final boolean hasPendingPowerup() {
        return pendingPowerup != 0;
    }

    /**
     * Linear blend of each of the four bytes from color towards target. amount ≥ 1 returns target
     * and ≤ 0 returns color; byte 0x20 towards 0xA0 at 0.25 gives 0x40.
     */
    private static int blendColor(int color, int target, float amount) {
        if (!(amount >= 1.0F)) {
            if (amount <= 0.0F) {
                target = color;
            } else {
                int c1 = color >> 24 & 0xff;
                int c2 = color >> 16 & 0xff;
                int c3 = color >> 8 & 0xff;
                int c4 = color & 0xff;
                target = (int) (((target >> 24 & 0xff) - c1) * amount + c1) << 24
                        | (int) (((target >> 16 & 0xff) - c2) * amount + c2) << 16
                        | (int) (((target >> 8 & 0xff) - c3) * amount + c3) << 8
                        | (int) (((target & 0xff) - c4) * amount + c4);
            }
        }
        return target;
    }

    /**
     * How closely the ship lines up with a lane: the distance d from the lane centre (lane + 0.5),
     * measured across the seam for lanes 0 and 11, becomes min(1, √(1.5 − d)), or 0 beyond 1.5.
     * With the ship at 5.5, lane 5 gives 1, lane 6 gives 0.71 and lane 7 gives 0.
     */
    private static float laneWeight(int lane, float shipLane) {
        float distance;
        if (lane == 0) {
            distance = Math.min(Math.abs(0.5F - shipLane), Math.abs(12.5F - shipLane));
        } else if (11 == lane) {
            distance = Math.min(Math.abs(-0.5F - shipLane), Math.abs(11.5F - shipLane));
        } else {
            distance = Math.abs(lane + 0.5F - shipLane);
        }
        return distance > 1.5F ? 0.0F : Math.min(1.0F, (float) Math.sqrt(1.5F - distance));
    }

    /**
     * Mode 3 lane colours: each lane swings between two palette colours with a cosine at its own
     * speed, dimmed to 80%, and is painted on rows 0 to 39 before the finish fade.
     */
    private void updateLights(long now) {
        for (int i = 0; i < 12; i++) {
            float blend = (float) (Math.cos(6.283185307179586 * (now / 1000.0) * lightSpeed[i]) * 0.5 + 0.5);
            Color2.interpolate(lightFrom[i], lightTo[i], blend, lightCurrent[i]);
            lightCurrent[i].setAlpha(1.0F);
            Color2 light = lightCurrent[i];
            light.set(light.getRed() * 0.8F, light.getGreen() * 0.8F, light.getBlue() * 0.8F, light.getAlpha());
        }
        for (int i = 0; i < 12; i++) {
            int color = lightCurrent[i].getSwappedInt();
            tunnel.setColorRange(0, 39, i, color);
        }
        // From raceLimit − 1 onwards, rows fade in over 10 rows; with raceLimit 500, absolute row
        // 503 has strength 0.5.
        if (raceLimit > 0) {
            int base = this.baseSegment;
            for (int row = 0; row <= 40; row++) {
                if (row + base > raceLimit + 3 - 5) {
                    float fade = Math.min(1.0F, (row + base - (raceLimit + 3 - 5)) / 10.0F);
                    tunnel.fadeRing(row, fade);
                }
            }
        }
        tunnel.uploadColors();
    }

    /**
     * Colours the rows leading to each obstacle or box within 25 rows ahead. A streak on its lane
     * starts 25 rows before it, fades in over 10 rows, and shifts to red as the ship lines up
     * inside 15 rows. Walls also tint the opposite lane in shape 0 and while morphing to or from
     * it.
     */
    private void updateTunnelColors(int currentSegment, float segmentFrac, boolean pulsing) {
        int base = this.baseSegment;
        float shipLane = (1.0F - shipPosition) * 6.0F;
        int tint;
        if (pulsing) {
            // Mode 4 tint: level 0.5 ± 0.3 of 255 (51 to 204) in the three high bytes with 0xFF in
            // the low byte. Otherwise the tint is −1, all bytes 0xFF.
            int level = Math.min(255, Math.max(0, (int) ((float) (0.5 + 0.3 * Math.sin((frameTime - phaseStart) / 200.0)) * 255.0F)));
            tint = level << 8 | (level << 24 | 0xff | level << 16);
        } else {
            tint = -1;
        }
        tunnel.fillColors(tint);
        float oppositeStrength;
        // Opposite-lane strength while morphing between shapes 0 and 1. Towards 1 it fades out
        // over the first quarter, so blendT 0.1 gives 0.6; towards 0 it fades in over the second
        // half, so blendT 0.75 gives 0.5.
        if (blending) {
            if (2 != tunnel.getShape() && 2 != tunnel.getNextShape()) {
                if (1 == tunnel.getNextShape()) {
                    oppositeStrength = Math.max(0.0F, 1.0F - blendT * 4.0F);
                } else {
                    oppositeStrength = Math.max(0.0F, blendT * 2.0F - 1.0F);
                }
            } else {
                oppositeStrength = 0.0F;
            }
        } else if (tunnel.getShape() == 0) {
            oppositeStrength = 1.0F;
        } else {
            oppositeStrength = 0.0F;
        }
        int alertColor = ALERT_RED.getSwappedInt();
        SortableItem[] items = this.sortBuffer;
        int obstacleCount = obstaclePool.inUseCount();
        int swingerCount = swingers.inUseCount();
        int count = 0;
        for (int i = 0; i < obstacleCount; i++) {
            items[count++] = (SortableItem) obstaclePool.getInUse(i);
        }
        for (int i = 0; i < swingerCount; i++) {
            items[count++] = (SortableItem) swingers.getInUse(i);
        }
        // The buffer holds 200 entries, the combined capacity of the obstacle and swinging-box
        // pools.
        Arrays.sort(items, 0, obstacleCount + swingerCount);
        // Items are painted from the end of the sorted array back, so where rows overlap, the item
        // sorted first is painted last.
        for (int i = obstacleCount + swingerCount - 1; i >= 0; i--) {
            SortableItem item = items[i];
            int itemSegment = item.segment;
            if (itemSegment - currentSegment < 25) {
                int startRow = itemSegment - 25 - base;
                if (startRow < 0) {
                    startRow = 0;
                }
                int itemColor = item.color.getSwappedInt();
                // Example: an item 20 rows ahead has appear 0.5 and warn −0.5, so no red shows. At
                // 10 rows ahead appear is 1.5, treated as full, and warn is 0.5.
                float appear = (currentSegment + segmentFrac - (itemSegment - 25)) / 10.0F;
                float warn = (currentSegment + segmentFrac + 5.0F + 10.0F - itemSegment) / 10.0F;
                if (warn > 1.0F) {
                    warn = 1.0F;
                }
                // Phase shift shows items at half strength and without the red warning.
                if (phaseActive) {
                    appear = Math.min(0.5F, appear);
                    warn = 0.0F;
                }
                if (item instanceof Obstacle) {
                    Obstacle obstacle = (Obstacle) item;
                    int lane = obstacle.lane;
                    // In mode 4 the tint blends straight to red by alignment. Otherwise the tint
                    // blends towards the item colour, which is itself blended to red by alignment.
                    int color = pulsing ? blendColor(tint, alertColor, laneWeight(lane, shipLane) * warn)
                            : blendColor(tint, blendColor(itemColor, alertColor, laneWeight(lane, shipLane) * warn), appear);
                    tunnel.setColorRange(startRow, itemSegment - base, lane, color);
                    if (2 == obstacle.type && oppositeStrength > 0.0F) {
                        int opposite = (lane + 6) % 12;
                        int oppositeColor = pulsing ? blendColor(tint, alertColor, laneWeight(opposite, shipLane) * warn)
                                : blendColor(tint, blendColor(itemColor, alertColor, laneWeight(opposite, shipLane) * warn),
                                        appear);
                        tunnel.blendColorRange(startRow, itemSegment - base, opposite, oppositeColor, oppositeStrength);
                    }
                } else {
                    RenderItem swinger = (RenderItem) item;
                    // A swinging box splits its streak between its lane and the next by the swing
                    // fraction.
                    float swing = Math.abs(swinger.angle / (LANE_ANGLES[tunnel.getShape()] - 90));
                    if (swinger.glowLane >= 0) {
                        int lane = swinger.glowLane;
                        int color = pulsing ? blendColor(tint, alertColor, laneWeight(lane, shipLane) * warn)
                                : blendColor(tint, blendColor(itemColor, alertColor, laneWeight(lane, shipLane) * warn), appear);
                        tunnel.blendColorRange(startRow, itemSegment - base, lane, color, 1.0F - swing);
                    }
                    if (swinger.glowLaneNext >= 0) {
                        int lane = swinger.glowLaneNext;
                        int color = pulsing ? blendColor(tint, alertColor, laneWeight(lane, shipLane) * warn)
                                : blendColor(tint, blendColor(itemColor, alertColor, laneWeight(lane, shipLane) * warn), appear);
                        tunnel.blendColorRange(startRow, itemSegment - base, lane, color, swing);
                    }
                }
            }
        }
        if (raceLimit > 0) {
            for (int row = 0; row <= 40; row++) {
                if (row + base > raceLimit + 3 - 5) {
                    float fade = Math.min(1.0F, (row + base - (raceLimit + 3 - 5)) / 10.0F);
                    tunnel.fadeRing(row, fade);
                }
            }
        }
        tunnel.uploadColors();
    }

    /**
     * Obstacle geometry is built from tunnel vertices, so every built obstacle is rebuilt after
     * each morph step.
     */
    private void morphTunnel(int alpha) {
        tunnel.morph(alpha);
        obstacles.clear();
        obstacles.start();
        int obstacleCount = obstaclePool.inUseCount();
        for (int i = 0; i < obstacleCount; i++) {
            Obstacle obstacle = (Obstacle) obstaclePool.getInUse(i);
            if (obstacle.built) {
                buildObstacle(obstacle);
            }
        }
        obstacles.stop();
    }

    /**
     * Ship collision test with a 0.25 lane margin and a 0.6 back margin.
     */
    private boolean overlaps(int segment, int lane, float position, float lanePos) {
        return overlapsWithMargins(segment, lane, position, lanePos, false, 0.25F, 0.6F);
    }

    /**
     * True when the row position lies in [segment − backMargin, segment + 1], or anySegment is
     * set, and the lane coordinate lies within laneMargin of the lane's span. Lane 5 with margin
     * 0.25 covers 4.75 to 6.25. Lanes 0 and 11 also match just across the seam, except on shape 1
     * or while morphing.
     */
    private boolean overlapsWithMargins(int segment, int lane, float position, float lanePos, boolean anySegment,
            float laneMargin, float backMargin) {
        if (anySegment || position >= segment - backMargin && position <= segment + 1.0F) {
            if (lane == 0) {
                if (lanePos >= 12.0F - laneMargin) {
                    return !blending && 1 != tunnel.getShape();
                }
                if (lanePos <= 1.0F + laneMargin) {
                    return true;
                }
            } else if (11 == lane) {
                if (lanePos >= lane - laneMargin) {
                    return true;
                }
                if (lanePos < laneMargin) {
                    return !blending && 1 != tunnel.getShape();
                }
            } else if (lanePos >= lane - laneMargin && lanePos <= lane + 1.0F + laneMargin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bookkeeping after the ship breaks an obstacle with shields: streak, run counters and
     * achievements.
     */
    private void onObstacleDestroyed(int segment) {
        // The streak grows only when this segment minus the stored value is exactly 1 (or it is
        // still -1). Anything else restarts it at 0.
        if (-1 != this.lastDestroyedSegment && 1 != segment - this.lastDestroyedSegment) {
            destroyStreak = 0;
        } else {
            destroyStreak++;
            if (4 == destroyStreak) {
                activity.unlockAchievement("609812");
            }
        }
        obstaclesDestroyed++;
        if (10 == obstaclesDestroyed) {
            activity.unlockAchievement("633082");
        }
        this.lastDestroyedSegment = segment;
        pickedThisRun = true;
    }

    /**
     * Shield-breaking impact: loses shieldsLost shields and adds points to the score, then
     * flashes, plays a sound and vibrates.
     */
    private void takeDamage(long now, int points, int shieldsLost) {
        for (int i = 0; i < shieldsLost; i++) {
            loseShield(now);
        }
        score += points;
        startFlash(now, 2);
        SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
        vibrate(50L);
    }

    /**
     * Resolves this frame's contacts at a row position and a lane coordinate. Each event triggers
     * once. Unless phase shift is active, sparks take a shield and the held powerup. Obstacles and
     * boxes break if enough shields remain; otherwise the first contact stops the scan and true (a
     * crash) is returned.
     */
    private boolean checkCollisions(long now, float position, float lanePos) {
        int[] queue = this.eventQueue;
        int queueSize = this.eventQueueSize;
        for (int i = 0; i < queueSize; i++) {
            int event = queue[i];
            // Events with the top bit set still draw until they expire but do not trigger again.
            if ((0x80000000 & event) == 0) {
                int eventSegment = 0x3ffff & event;
                int type = event >> 26 & 0x1f;
                // The position must lie within the event's length in rows, and the lane test
                // ignores rows. A shield spot of length 3 starting at 50 triggers for positions
                // from 50 up to, but not including, 53.
                if (position >= eventSegment && position < eventSegment + (event >> 22 & 0xf)
                        && overlapsWithMargins(eventSegment, event >> 18 & 0xf, position, lanePos, true, 0.25F, 0.6F)) {
                    queue[i] |= 0x80000000;
                    switch (type) {
                        case 0:
                            // The drain timer restarts even when shields are full.
                            this.shieldRefillTime = now;
                            if (shields < maxShields) {
                                prevShields = shields;
                                shieldGainTime = now;
                                prevShieldFraction = shieldFraction;
                                shields++;
                                SoundManager.getInstance().play(R.raw.extralife, 0.9F, 0.9F);
                                vibrate(100L);
                                startFlash(now, 0);
                            }
                            break;
                        case 1:
                            grantPowerup(now, 1);
                            break;
                        case 2:
                            grantPowerup(now, 2);
                            break;
                        case 3:
                            grantPowerup(now, 3);
                            break;
                        case 4:
                            startModeCountdown(now, 1);
                            break;
                        case 5:
                            startModeCountdown(now, 3);
                            break;
                        case 6:
                            startModeCountdown(now, 4);
                            break;
                        case 7:
                            startModeCountdown(now, 5);
                            break;
                        case 8:
                            startModeCountdown(now, 2);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        boolean hit;
        if (phaseActive) {
            hit = false;
        } else {
            int sparkCount = sparkPool.inUseCount();
            for (int i = 0; i < sparkCount; i++) {
                SparkEmitter spark = (SparkEmitter) sparkPool.getInUse(i);
                // A spark counts once, costs a shield and discards the held powerup.
                if (!spark.collected && position >= spark.segment && position < spark.segment + 1
                        && overlapsWithMargins(spark.segment, spark.lane, position, lanePos, true, 0.25F, 0.6F)) {
                    spark.collected = true;
                    loseShield(now);
                    pendingPowerup = 0;
                    SoundManager.getInstance().play(R.raw.checkhit, 0.9F, 0.9F);
                    vibrate(100L);
                    startFlash(now, 8);
                    hitThisRun = true;
                }
            }
            hit = false;
            int spikeIndex = 0;
            int barIndex = 0;
            int blockIndex = 0;
            for (int i = 0; !hit && i < obstaclePool.inUseCount(); i++) {
                Obstacle obstacle = (Obstacle) obstaclePool.getInUse(i);
                int obstacleSegment = obstacle.segment;
                int lane = obstacle.lane;
                // Blocks and spikes need 1 shield, cost 1 and give 100 points; with none left the
                // ship crashes.
                if (1 == obstacle.type) {
                    if (overlaps(obstacleSegment, lane, position, lanePos)) {
                        if (shields > 0) {
                            obstacles.spawnShardsFromMesh(now, random, shipOrigin, obstacle.color, blockIndex);
                            // After releaseAt(i) the next item is revisited at index i, hence the
                            // i-- below. blockIndex is not advanced, because the matching obstacle
                            // entry has gone as well.
                            obstaclePool.releaseAt(i);
                            takeDamage(now, 100, 1);
                            onObstacleDestroyed(obstacleSegment);
                            i--;
                        } else {
                            hit = true;
                        }
                    } else {
                        // blockIndex, barIndex and spikeIndex count survivors of each type. The
                        // geometry of an obstacle is addressed by its rank among obstacles of
                        // the same type, so these counts must advance only for items that are
                        // kept.
                        blockIndex++;
                    }
                } else if (2 == obstacle.type) {
                    boolean touching = overlaps(obstacleSegment, lane, position, lanePos);
                    if (!touching) {
                        // Bars cross the tube, so they can also be hit on the opposite side.
                        if (!blending) {
                            // The opposite lane counts in shape 0, and while morphing only within
                            // 20% of it.
                            if (tunnel.getShape() == 0) {
                                lane += 6;
                                touching = overlaps(obstacleSegment, lane % 12, position, lanePos);
                            }
                        } else if (tunnel.getShape() == 0) {
                            if (blendT <= 0.2F) {
                                lane += 6;
                                touching = overlaps(obstacleSegment, lane % 12, position, lanePos);
                            }
                        } else if (tunnel.getNextShape() == 0 && blendT >= 0.8F) {
                            lane += 6;
                            touching = overlaps(obstacleSegment, lane % 12, position, lanePos);
                        }
                    }
                    // Walls need at least 2 shields and cost 2 for 300 points; with 1 or 0 shields
                    // the ship crashes.
                    if (touching) {
                        if (shields > 1) {
                            obstacles.spawnWallShards(now, random, shipOrigin, obstacle.color, barIndex);
                            obstaclePool.releaseAt(i);
                            takeDamage(now, 300, 2);
                            onObstacleDestroyed(obstacleSegment);
                            i--;
                        } else {
                            hit = true;
                        }
                    } else {
                        barIndex++;
                    }
                } else if (3 == obstacle.type) {
                    if (overlaps(obstacleSegment, lane, position, lanePos)) {
                        if (shields > 0) {
                            obstacles.spawnSpikeShards(now, random, shipOrigin, obstacle.color, spikeIndex);
                            obstaclePool.releaseAt(i);
                            takeDamage(now, 100, 1);
                            onObstacleDestroyed(obstacleSegment);
                            i--;
                        } else {
                            hit = true;
                        }
                    } else {
                        spikeIndex++;
                    }
                }
            }
            // Boxes need 1 shield, cost 1 and give 200 points; the lanes come from the swing state
            // set in advanceTunnel.
            for (int i = 0; !hit && i < this.swingers.inUseCount(); i++) {
                RenderItem swinger = (RenderItem) this.swingers.getInUse(i);
                int swingerSegment = swinger.segment;
                boolean touching = false;
                if (swinger.hitLane >= 0) {
                    touching = overlaps(swingerSegment, swinger.hitLane, position, lanePos);
                }
                if (swinger.hitLaneNext >= 0) {
                    touching = touching || overlaps(swingerSegment, swinger.hitLaneNext, position, lanePos);
                }
                if (touching) {
                    if (shields > 0) {
                        swinger.vertices.position(0);
                        swinger.vertices.get(meshScratch);
                        obstacles.spawnShardsFromVertices(now, random, shipOrigin, ALERT_RED, meshScratch);
                        this.swingers.releaseAt(i);
                        i--;
                        takeDamage(now, 200, 1);
                        if (slowMotionActive) {
                            activity.unlockAchievement("609962");
                        }
                        pickedThisRun = true;
                    } else {
                        hit = true;
                    }
                }
            }
            for (int i = 0; !hit && i < this.floaters.inUseCount(); i++) {
                MeshData floater = (MeshData) this.floaters.getInUse(i);
                int floaterSegment = floater.segment;
                float distance = floater.offset.length();
                boolean touching = false;
                // Floating boxes use the same near and far offset thresholds as their warning
                // colour in drawView.
                if (distance < 0.75F * RING_STEP) {
                    touching = overlaps(floaterSegment, floater.lane, position, lanePos);
                }
                if (tunnel.getShape() == 0 && distance > RING_GAP - 0.75F * RING_STEP) {
                    touching = touching || overlaps(floaterSegment, (floater.lane + 6) % 12, position, lanePos);
                }
                if (touching) {
                    if (shields > 0) {
                        floater.vertices.position(0);
                        floater.vertices.get(meshScratch);
                        obstacles.spawnShardsFromVertices(now, random, shipOrigin, ALERT_RED, meshScratch);
                        this.floaters.releaseAt(i);
                        i--;
                        takeDamage(now, 200, 1);
                        if (slowMotionActive) {
                            activity.unlockAchievement("609962");
                        }
                        pickedThisRun = true;
                    } else {
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Destroys what the torpedo touches in absolute row segment at its lane coordinate, using 0.4
     * margins, and spends no shields. Index counters follow the same survivor rule as
     * checkCollisions. Destroying a box sets torpedoFailed.
     */
    private void torpedoStrike(int segment, float lanePos) {
        int spikeIndex = 0;
        int barIndex = 0;
        int blockIndex = 0;
        for (int i = 0; i < obstaclePool.inUseCount(); i++) {
            Obstacle obstacle = (Obstacle) obstaclePool.getInUse(i);
            int obstacleSegment = obstacle.segment;
            int lane = obstacle.lane;
            if (1 == obstacle.type) {
                if (overlapsWithMargins(obstacleSegment, lane, segment, lanePos, false, 0.4F, 0.4F)) {
                    obstacles.spawnShardsFromMesh(frameTime, random, shipOrigin, obstacle.color, blockIndex);
                    obstaclePool.releaseAt(i);
                    startFlash(frameTime, 2);
                    SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
                    vibrate(50L);
                    torpedoKills++;
                    i--;
                } else {
                    blockIndex++;
                }
            } else if (2 == obstacle.type) {
                boolean touching = overlapsWithMargins(obstacleSegment, lane, segment, lanePos, false, 0.4F, 0.4F);
                if (!touching) {
                    if (!blending) {
                        if (tunnel.getShape() == 0) {
                            touching = overlapsWithMargins(obstacleSegment, (lane + 6) % 12, segment, lanePos, false, 0.4F, 0.4F);
                        }
                    } else if (tunnel.getShape() == 0) {
                        if (blendT <= 0.2F) {
                            touching = overlapsWithMargins(obstacleSegment, (lane + 6) % 12, segment, lanePos, false, 0.4F, 0.4F);
                        }
                    } else if (tunnel.getNextShape() == 0 && blendT >= 0.8F) {
                        touching = overlapsWithMargins(obstacleSegment, (lane + 6) % 12, segment, lanePos, false, 0.4F, 0.4F);
                    }
                }
                if (touching) {
                    obstacles.spawnWallShards(frameTime, random, shipOrigin, obstacle.color, barIndex);
                    obstaclePool.releaseAt(i);
                    startFlash(frameTime, 2);
                    SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
                    vibrate(50L);
                    torpedoKills++;
                    i--;
                } else {
                    barIndex++;
                }
            } else if (3 == obstacle.type) {
                if (overlapsWithMargins(obstacleSegment, lane, segment, lanePos, false, 0.4F, 0.4F)) {
                    obstacles.spawnSpikeShards(frameTime, random, shipOrigin, obstacle.color, spikeIndex);
                    obstaclePool.releaseAt(i);
                    startFlash(frameTime, 2);
                    SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
                    vibrate(50L);
                    torpedoKills++;
                    i--;
                } else {
                    spikeIndex++;
                }
            }
        }
        for (int i = 0; i < swingers.inUseCount(); i++) {
            RenderItem swinger = (RenderItem) swingers.getInUse(i);
            int swingerSegment = swinger.segment;
            boolean touching = false;
            if (swinger.hitLane >= 0) {
                touching = overlapsWithMargins(swingerSegment, swinger.hitLane, segment, lanePos, false, 0.4F, 0.4F);
            }
            if (swinger.hitLaneNext >= 0) {
                touching = touching
                        || overlapsWithMargins(swingerSegment, swinger.hitLaneNext, segment, lanePos, false, 0.4F, 0.4F);
            }
            if (touching) {
                swinger.vertices.position(0);
                swinger.vertices.get(meshScratch);
                obstacles.spawnShardsFromVertices(frameTime, random, shipOrigin, ALERT_RED, meshScratch);
                swingers.releaseAt(i);
                startFlash(frameTime, 2);
                SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
                vibrate(50L);
                torpedoKills++;
                torpedoFailed = true;
                i--;
            }
        }
        for (int i = 0; i < floaters.inUseCount(); i++) {
            MeshData floater = (MeshData) floaters.getInUse(i);
            int floaterSegment = floater.segment;
            float distance = floater.offset.length();
            boolean touching = false;
            if (distance < 0.75F * RING_STEP) {
                touching = overlapsWithMargins(floaterSegment, floater.lane, segment, lanePos, false, 0.4F, 0.4F);
            }
            if (tunnel.getShape() == 0 && distance > RING_GAP - 0.75F * RING_STEP) {
                touching = touching
                        || overlapsWithMargins(floaterSegment, (floater.lane + 6) % 12, segment, lanePos, false, 0.4F, 0.4F);
            }
            if (touching) {
                floater.vertices.position(0);
                floater.vertices.get(meshScratch);
                obstacles.spawnShardsFromVertices(frameTime, random, shipOrigin, ALERT_RED, meshScratch);
                floaters.releaseAt(i);
                startFlash(frameTime, 2);
                SoundManager.getInstance().play(R.raw.breakglass, 0.9F, 0.9F);
                vibrate(50L);
                torpedoKills++;
                torpedoFailed = true;
                i--;
            }
        }
    }

    /**
     * Batches the queued events of one type into a single indexed draw. Rows are relative to
     * baseSegment, with one cell per row of the event's length.
     */
    private void drawRibbons(GL10 gl, int type) {
        int[] queue = this.eventQueue;
        short[] indices = this.indexScratch;
        int count = this.eventQueueSize;
        int pos = 0;
        int indexCount = 0;
        for (int i = 0; i < count; i++) {
            int event = queue[i];
            if (type == (event >> 26 & 0x1f)) {
                int row = (0x3ffff & event) - baseSegment;
                int lane = event >> 18 & 0xf;
                int length = event >> 22 & 0xf;
                int vertexIndex = row * 13;
                for (int k = 0; k < length; k++) {
                    if (vertexIndex > 0) {
                        indices[pos++] = (short) (vertexIndex + lane + 12 + 1 + 1);
                        indices[pos++] = (short) (vertexIndex + lane + 1);
                        indices[pos++] = (short) (vertexIndex + lane);
                        indices[pos++] = (short) (vertexIndex + lane + 12 + 1);
                        indices[pos++] = (short) (vertexIndex + lane + 12 + 1 + 1);
                        indices[pos++] = (short) (vertexIndex + lane);
                        indexCount += 6;
                    }
                    vertexIndex += 13;
                }
            }
        }
        if (indexCount > 0) {
            ribbonIndexBuf.position(0);
            // The whole scratch array is copied, but only indexCount indices are drawn.
            ribbonIndexBuf.put(indices);
            ribbonIndexBuf.position(0);
            gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, ribbonIndexBuf);
        }
    }

    private static void setColor(GL10 gl, Color2 color) {
        gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    /**
     * Registers a swinging box at angle 0. It is built now if its row is already loaded, or later
     * by advanceTunnel.
     */
    @Override
    protected final void addSwinger(int segment, int lane, long swingStart, Color2 color, boolean clockwise) {
        RenderItem swinger = (RenderItem) swingers.obtain();
        swinger.segment = segment;
        swinger.lane = lane;
        swinger.angle = 0.0F;
        swinger.clockwise = clockwise;
        swinger.color = color;
        swinger.built = false;
        swinger.swingStart = swingStart;
        swinger.hitLane = lane;
        swinger.hitLaneNext = -1;
        if (swinger.segment < baseSegment + 40 - 1) {
            buildSwinger(swinger);
        }
    }

    /**
     * Registers a floating box. It is built now if its row is loaded, or later by advanceTunnel.
     */
    @Override
    protected final void addFloater(int segment, int lane, long startTime, Color2 color) {
        MeshData floater = (MeshData) floaters.obtain();
        floater.segment = segment;
        floater.lane = lane;
        floater.color = color;
        floater.built = false;
        floater.startTime = startTime;
        if (floater.segment < baseSegment + 40 - 1) {
            buildFloater(floater);
        }
    }

    /**
     * Registers an obstacle. It is built now if its row is loaded, or later by advanceTunnel.
     */
    @Override
    protected final void addObstacle(int type, int segment, int lane, Color2 color) {
        Obstacle obstacle = (Obstacle) obstaclePool.obtain();
        obstacle.type = type;
        obstacle.segment = segment;
        obstacle.lane = lane;
        obstacle.color = color;
        obstacle.built = false;
        if (obstacle.segment < baseSegment + 40 - 1) {
            buildObstacle(obstacle);
        }
    }

    /**
     * Builds geometry from the tunnel vertex data. Each ring holds 13 vertices × 3 ints, so the
     * cell at row r, lane l starts at r × 39 + l × 3, and the next ring's matching vertex is 39
     * later. Row 2, lane 4 gives 90 and 129.
     */
    private void buildObstacle(Obstacle obstacle) {
        int rowOffset = (obstacle.segment - baseSegment) * 3 * 13;
        int laneOffset = obstacle.lane * 3;
        if (1 == obstacle.type) {
            obstacles.addCube(tunnel.getVertexData(), rowOffset + laneOffset, rowOffset + 39 + laneOffset,
                    obstacle.color.getSwappedInt(), RING_STEP);
        } else if (2 == obstacle.type) {
            obstacles.addWall(tunnel.getVertexData(), rowOffset + laneOffset, rowOffset + 39 + laneOffset,
                    obstacle.color.getSwappedInt(), RING_STEP_WIDE);
        } else if (3 == obstacle.type) {
            obstacles.addSpike(tunnel.getVertexData(), rowOffset + laneOffset, rowOffset + 39 + laneOffset,
                    obstacle.color.getSwappedInt(), RING_STEP);
        }
        // Marks it built so advanceTunnel does not build it again; morphTunnel rebuilds built
        // ones.
        obstacle.built = true;
    }

    /**
     * Copies the box faces into the item's own vertex buffer and sets its pivot edge and rotation
     * axis.
     */
    private void buildSwinger(RenderItem swinger) {
        int rowOffset = (swinger.segment - baseSegment) * 3 * 13;
        int laneOffset = swinger.lane * 3;
        int[] mesh = this.meshScratch;
        obstacles.writeFaceVertices(this.meshScratch, 0, tunnel.getVertexData(), rowOffset + laneOffset, rowOffset + 39 + laneOffset,
                RING_STEP);
        swinger.vertices.position(0);
        swinger.vertices.put(mesh);
        swinger.vertices.position(0);
        int pivotY;
        int pivotX;
        int pivotZ;
        // The box swings around the edge on the side it is moving towards.
        if (!swinger.clockwise) {
            // The pivot and axis come from corner vertices of the first face written into
            // meshScratch.
            pivotX = mesh[0];
            pivotY = mesh[1];
            pivotZ = mesh[2];
            swinger.axis.set(pivotX - mesh[6], pivotY - mesh[7], pivotZ - mesh[8]);
        } else {
            pivotX = mesh[3];
            pivotY = mesh[4];
            pivotZ = mesh[5];
            swinger.axis.set(pivotX - mesh[9], pivotY - mesh[10], pivotZ - mesh[11]);
        }
        swinger.pivot.set(pivotX, pivotY, pivotZ);
        swinger.built = true;
    }

    /**
     * Stores the box faces and the direction returned by writeFaceVertices. The box starts at half
     * of RING_GAP along that direction.
     */
    private void buildFloater(MeshData floater) {
        int rowOffset = (floater.segment - baseSegment) * 3 * 13;
        int laneOffset = floater.lane * 3;
        int[] mesh = this.meshScratch;
        GLVector direction = obstacles.writeFaceVertices(this.meshScratch, 0, tunnel.getVertexData(), rowOffset + laneOffset,
                rowOffset + 39 + laneOffset, RING_STEP);
        floater.vertices.position(0);
        floater.vertices.put(mesh);
        floater.vertices.position(0);
        floater.direction.set(direction);
        GLVector.mul(RING_GAP * 0.5F, floater.direction, floater.offset);
        floater.built = true;
    }

    /**
     * Starts a 3-second countdown to newMode. If a countdown or a mode is already running, the
     * zone is ignored.
     */
    private void startModeCountdown(long now, int newMode) {
        if (countdown < 0 && mode == 0) {
            countdown = 3;
            this.phaseStart = now;
            this.pendingMode = newMode;
            wobbleA = (float) (random.nextFloat() * 6.283185307179586);
            wobbleB = (float) (random.nextFloat() * 6.283185307179586);
            startFlash(now, 4);
            SoundManager.getInstance().play(R.raw.timecheckpresent, 1.0F, 1.0F);
            vibrate(50L);
        }
    }

    /**
     * Only one powerup is held at a time; a pickup while one is held is ignored.
     */
    private void grantPowerup(long now, int type) {
        if (!hasPendingPowerup()) {
            this.powerupPickTime = now;
            SoundManager.getInstance().play(R.raw.extrachecktaken, 0.9F, 0.9F);
            vibrate(200L);
            this.pendingPowerup = type;
        }
    }

    /**
     * Records the previous shield state for the HUD animation and restarts the drain. The count is
     * clamped at 0.
     */
    private void loseShield(long now) {
        prevShields = shields;
        this.shieldGainTime = now;
        shieldRefillTime = now;
        prevShieldFraction = shieldFraction;
        shields--;
        if (shields < 0) {
            shields = 0;
        }
    }

    /**
     * Selects a flash style and its length in ms. The overlay in onDrawFrame draws it while now −
     * flashStart < flashDuration. An unknown type keeps the previous duration.
     */
    private void startFlash(long now, int type) {
        this.flashType = type;
        this.flashStart = now;
        switch (type) {
            case 0:
            case 2:
                flashDuration = 300;
                break;
            case 1:
            case 3:
                flashDuration = 1000;
                break;
            case 4:
                flashDuration = 200;
                break;
            case 5:
                flashDuration = 800;
                break;
            case 6:
                flashDuration = 1000;
                break;
            case 7:
                flashDuration = 300;
                break;
            case 8:
                flashDuration = 1000;
                break;
            case 9:
                flashDuration = 500;
                break;
            case 10:
                flashDuration = 500;
                break;
            case 11:
                flashDuration = 1000;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the unit quad untextured, either opaque or additive. The caller sets the colour and
     * matrices.
     */
    private void drawFullScreenQuad(GL10 gl, boolean opaque) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        if (opaque) {
            gl.glDisable(GL10.GL_BLEND);
        } else {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadVertexBuf);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Darkens the screen over 1 s from the first call after fadeOutStart was reset to −1, and
     * returns true once fully black. resetRun clears fadeOutStart for the next fade.
     */
    private boolean drawFadeOut(GL10 gl, long now) {
        if (-1L == this.fadeOutStart) {
            this.fadeOutStart = now;
        }
        float progress = (now - this.fadeOutStart) / 1000.0F;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(0.0F, 0.0F, 0.0F, progress);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadVertexBuf);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        return progress >= 1.0F;
    }

    /**
     * Resets per-run state: timers, ship, pools, queue, and the tunnel from a new event generator
     * seeded by the clock. It then applies upgrades. It needs raceConfig and sparkPool, so
     * startRace must have run. restart also asks for input focus.
     */
    private void resetRun(boolean restart) {
        random.setSeed(System.currentTimeMillis());
        startTime = -1L;
        lastFrameTime = -1L;
        shieldGainTime = -1L;
        shieldRefillTime = -1L;
        flashStart = -1L;
        fadeOutStart = -1L;
        gameOverTime = -1L;
        pauseStart = -1L;
        phaseStart = -1L;
        lastLaneShiftTime = -1L;
        phaseActivatedTime = -1L;
        torpedoStartTime = -1L;
        torpedoDoneTime = -1L;
        mode = 0;
        countdown = -1;
        limitMarkerPlaced = false;
        advancedGameOver = false;
        tiltVelocity = 0.0F;
        rawTilt = 0.0F;
        roll = 0.0F;
        tiltCenter = 0.0F;
        tiltSamples.reset();
        shipPosition = 0.083333336F;
        baseSegment = 0;
        shields = 0;
        score = 0;
        // Stage races continue the stage's accumulated score.
        if (raceConfig instanceof StagesModeRaceConfig) {
            score += StageStorage.getScore(StageStorage.getStageIndex(raceConfig));
        }
        pendingPowerup = 0;
        slowMotionActive = false;
        powerupReady = false;
        eventQueueSize = 0;
        countdownBeeped[0] = false;
        countdownBeeped[1] = false;
        countdownBeeped[2] = false;
        obstacles.clear();
        obstaclePool.releaseAll();
        swingers.releaseAll();
        floaters.releaseAll();
        eventGenerator = raceConfig.createGenerator(random);
        eventGenerator.nextFirstEvent(zoneEvent);
        // The tunnel starts in the generator's last zone shape with the first event's zone as the
        // next shape.
        tunnel.build(eventGenerator.getLastZone(), zoneEvent.zone);
        eventEnd = zoneEvent.duration;
        loadPreferences();
        if (restart) {
            requestFocus();
        }
        particles.reset();
        sparkPool.releaseAll();
        // Sparks are placed from row 40 until mode 5 starts and moves this to the base row.
        nextSparkSeg = 40;
        timeScale = 1.0F;
        powerupThreeCount = 0;
        powerupOneCount = 0;
        powerupTwoCount = 0;
        obstaclesDestroyed = 0;
        modeEndCount = 0;
        shieldDuration = 20000;
        maxShields = 4;
        rechargeAmount = 0;
        torpedoCount = 0;
        phaseDuration = 0;
        torpedoRate = 1.0F;
        float speedFactor;
        // Upgrades apply to stage races and to the normal, hard and pure presets. Other races keep
        // the defaults above.
        boolean upgradable = raceConfig instanceof StagesModeRaceConfig || CustomRaceConfig.presetNormal == raceConfig
                || CustomRaceConfig.presetHard == raceConfig || CustomRaceConfig.presetPure == raceConfig;
        if (upgradable) {
            if (raceConfig instanceof StagesModeRaceConfig) {
                // Stage races scale spacing by 0.87: with raceConfig.spacing 100 that is 87 ms per
                // row, which is faster. flow_control level 1 gives 95 ms and level 2 gives 109 ms.
                speedFactor = 0.87F;
                switch (Upgrades.findUpgrade("flow_control").level) {
                    case 1:
                        speedFactor = 0.95F;
                        break;
                    case 2:
                        speedFactor = 1.09F;
                        break;
                    default:
                        break;
                }
            } else {
                speedFactor = 1.0F;
            }
            rechargeAmount = Upgrades.findUpgrade("shields_recharger").level;
            torpedoCount = Upgrades.findUpgrade("tachyon_torpedo").level;
            phaseDuration = Upgrades.findUpgrade("phase_shift").level * 5000;
            // Level 2 gives a rate of 1.5625, so the torpedo recharges in 64% of the base time.
            torpedoRate = (float) Math.pow(1.25, Upgrades.findUpgrade("tachyon_torpedo").level);
            shieldDuration = 20000;
            switch (Upgrades.findUpgrade("strong_shields").level) {
                case 1:
                    shieldDuration = 21000;
                    break;
                case 2:
                    shieldDuration = 23000;
                    break;
                case 3:
                    shieldDuration = 25000;
                    break;
                default:
                    break;
            }
            if (raceConfig instanceof StagesModeRaceConfig) {
                // Stage races get 3 shield slots plus one per slot upgrade; other races keep 4.
                maxShields = Upgrades.findUpgrade("add_shield_slot").level + 3;
            }
        } else {
            speedFactor = 1.0F;
        }
        hasShield = rechargeAmount > 0;
        hasTorpedo = torpedoCount > 0;
        hasPhase = phaseDuration > 0;
        torpedoActive = false;
        rechargeRequested = false;
        torpedoRequested = false;
        phaseRequested = false;
        // Final ms per row. startRace's rotation and slide speeds still use the unscaled value.
        spacing = (int) (speedFactor * raceConfig.spacing);
        raceLimit = raceConfig.limit;
    }

    /**
     * Runs focusTask on the UI thread.
     */
    final void requestFocus() {
        activity.runOnUiThread(focusTask);
    }

    /**
     * Sets filter parameters for sensitivity 0, 1 or 2; any other value leaves the filter
     * unchanged.
     */
    private void applyTiltSensitivity() {
        switch (tiltSensitivity) {
            case 0:
                tiltFilter.setParams(0.7F, 0.2F, 0.2F, 0.2F);
                break;
            case 1:
                tiltFilter.setParams(0.9F, 0.1F, 0.1F, 0.3F);
                break;
            case 2:
                tiltFilter.setParams(1.0F, 0.1F, 0.0F, 0.4F);
                break;
            default:
                break;
        }
    }

    /**
     * Pool of maxSparks sparks, each given the ranges 20–40 and 1–2.
     */
    private void createSparkPool(int maxSparks) {
        sparkPool = new ObjectPool(maxSparks);
        for (int i = 0; i < maxSparks; i++) {
            sparkPool.addToPool(new SparkEmitter(this, new Range(20.0F, 40.0F), new Range(1.0F, 2.0F)));
        }
    }

    /**
     * Reads steering inversion, sound, the start hint, vibration, stereo and tilt sensitivity into
     * fields, and applies the sensitivity at once.
     */
    void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        invertTilt = prefs.getBoolean(activity.getString(R.string.pref_playback_driver), false);
        boolean soundEnabled = prefs.getBoolean(activity.getString(R.string.preferenceKeySoundFX), true);
        SoundManager.getInstance().setEnabled(soundEnabled);
        showStartHint = prefs.getBoolean(activity.getString(R.string.paralax_enabled_key), true);
        vibrateEnabled = prefs.getBoolean(activity.getString(R.string.preferenceKeyMusic), true);
        stereo = prefs.getBoolean(activity.getString(R.string.autopilot_enabled_key), false);
        stereoMode = prefs.getInt(activity.getString(R.string.autopilot_mode_key), 0);
        this.tiltSensitivity = prefs.getInt(activity.getString(R.string.pref_difficulty), 2);
        applyTiltSensitivity();
    }

    /**
     * Returns the saved best for preset or stage races, storing the score first when it is higher.
     * Other races return −1, which is passed to the menu unchanged.
     */
    private int loadBestScore() {
        String key;
        if (CustomRaceConfig.isPreset(raceConfig)) {
            key = activity.getString(R.string.best_score_key, raceConfig.toString().toLowerCase());
        } else {
            if (!(raceConfig instanceof StagesModeRaceConfig)) {
                return -1;
            }
            String stage = "stage" + StageStorage.getStageIndex(raceConfig);
            key = activity.getString(R.string.best_score_key, stage);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int bestScore = prefs.getInt(key, -1);
        if (bestScore < score) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, score);
            editor.commit();
            bestScore = score;
        }
        return bestScore;
    }

    /**
     * Uniform in −0.015..0.015.
     */
    private float randomJitter() {
        return -0.015F + 0.03F * random.nextFloat();
    }

    /**
     * Vibrates only when the vibration preference is on.
     */
    private void vibrate(long millis) {
        if (vibrateEnabled) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
        }
    }

    private void initNative(GameActivity activity) {
        // No library backs this hook; nothing on the Java side reads an effect of it.
    }
}
