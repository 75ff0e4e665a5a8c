/*
 * Simulates and draws one pseudo-3D race. loadAssets and the numbered steps of dispatchAction load
 * the sprites, road band images, track data and rivals; then, each frame, updateRace reads input,
 * moves the car and camera, advances the road and rivals, and tracks laps and messages, after
 * which paint renders the view. The road is a window of 20 points, index 19 nearest. Whenever the
 * camera passes the nearest point, updateTrack shifts the window by one and writes the new far
 * point's fills and object draw commands into ring slots at writeIndex. updateRace projects those
 * points into screenX, screenY and screenWidth and paint reads them back, so updateRace must run
 * before paint in each frame. Much of the state is static or lives in RaceCanvas and is shared
 * with the rest of the game, and most fixed-point values carry 8 fractional bits.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceScreen implements GameConstants
{
	// Load 
	private  boolean 	introPlayed = false;
	/**
	 * countdownDone becomes true 1000 ms after the countdown starts in updateRace, and introPlayed
	 * becomes true once the intro animation reaches frame 1. A drift cannot begin before
	 * countdownDone, and resetRace leaves both flags as they are.
	 */
	private  boolean 	countdownDone = false;

	// CBack 
	public static int 	horizonY 		= 104;
	/**
	 * horizonY is the screen row that projected points are offset from. cameraDepth is added,
	 * together with introSlide, to each point's vertical offset before projection, so larger
	 * values move every projected point further down the screen.
	 */
	public static int 	cameraDepth 	= 600;
	/**
	 * Besides the noted meaning, difficulty 1 lowers the sideways slide rate from 40 to 26 and
	 * scales displaySpeed by 240/256 instead of 220/256.
	 */
	public int 		difficulty		= 0;		// 0=EASY; 1=HARD
	/**
	 * Each frame, accelRate times the gear factor is added to accelAccumulator. Braking subtracts
	 * (10 * brakeRate) >> 8, which is 4 speed units per frame at 125.
	 */
	public int 		accelRate 		= 125;
	public int 		brakeRate 		= 125;
	/**
	 * Upper bound for speed while racing; applyDifficulty sets it to 255 for both difficulties.
	 */
	public int 		topSpeed 		= 255;
	/**
	 * The heading change per steering frame is (steerStrength * steerStep) >> 8, in 1/256 degree.
	 * applyDifficulty sets 512, so full-strength steering turns 2 degrees per frame.
	 */
	public int 		steerStep 		= 255;
	/**
	 * Set to 600 at reset and lowered by 20 every 100 ms in paint while raceState is -1.
	 * Projection adds it to every vertical offset, and while the car is off the road updateRace
	 * reuses it as a shake value of 0 or 51.
	 */
	public int 		introSlide 		= 600;
	
	/**
	 * Car position across the road in 1/256 of the full road width, measured from the road centre
	 * to screen column 88. ±128 is the edge, and ±125 still counts as on the road.
	 */
	public int 		lateralOffset 		= 0;
	/**
	 * Road direction at the car in 1/256 degree, interpolated between points 19 and 18 and negated
	 * to match the car's heading sign.
	 */
	public int 		roadHeading 	= 0;
	/**
	 * Sideways slip. Steering adds to it, it halves on frames without steering, edge hits set it
	 * to ±40, and its size selects the rider's lean state.
	 */
	public int 		lateralSpeed 	= 0;
	/**
	 * bobPhase and bobVelocity are updated only in updateTrack. There bobVelocity grows by 1 each
	 * frame and bobPhase accumulates it until it passes the road height, which clamps bobPhase and
	 * zeroes the velocity.
	 */
	public int 		bobPhase 		= 0;
	/**
	 * Internal speed, 0..topSpeed while racing; each frame the car advances (speed * 200) >> 8
	 * units along its heading before sin/cos scaling.
	 */
	public int 		speed 			= 0;
	/**
	 * One-frame sideways displacement. Edge hits and heading changes set it, and the next movement
	 * step applies it and then clears it to 0.
	 */
	public int 		sidePush 		= 0;
	public int 		bobVelocity		= 0;
	/**
	 * Car heading in 1/256 degree; while steering it is clamped to within 6400 (25 degrees) of
	 * roadHeading.
	 */
	public int 		heading 		= 0;
	/**
	 * Speed used by the animation thresholds; for example, speed 255 gives 219 on difficulty 0 and
	 * 239 on difficulty 1.
	 */
	public int 		displaySpeed 	= 0;
	/**
	 * Table sin and cos of the heading, with the sine negated. The Side pair uses heading + 90 and
	 * gives the sideways direction used for sidePush.
	 */
	public int 		sinHeading, cosHeading;
	public int 		sinHeadingSide, cosHeadingSide;
	/**
	 * Road height at the car, interpolated between points 17 and 18 in updateTrack.
	 */
	public int 		roadHeight 		= 0;
	/**
	 * segmentIndex is segmentCounter - 18, trackPosition is the distance along the track at 512
	 * per segment, and revRatio is the position of speed within the current gear's band, in 1/256.
	 */
	public int 		segmentIndex, trackPosition, revRatio;
	
	/**
	 * Pairs of (upper speed limit, acceleration factor), one per gear. The gear is the first pair
	 * whose limit exceeds speed, so speed 120 picks gear 2 with factor 3.
	 */
	public short[] 		gearThresholds =  { 50,4, 100,4, 160,3, 190,2, 220,1, 256,1 };
	/**
	 * Pairs of (low, high) speed per gear, used for revRatio; for gear 5 the high end is taken as
	 * topSpeed + rearOffset instead.
	 */
	public short[] 		revBands   =  { 0, 64, 32, 100, 84, 160, 100, 200, 140, 230, 170, 255 };
	public short 		gearIndex 			= 0;
	
	/**
	 * True after resetRace. The first finished frame clears it and stores startTime, and from 15 s
	 * later updateTrack slows the car.
	 */
	public boolean 	firstFrame;
	public long 		startTime;
	
	public Overlay 	riderOverlay = null;
	public Actor 		playerCar 	= new Actor();
	public Actor 		finishActor 	= new Actor();
	
	/**
	 * lastStateChange and previousState let updateRace delay a return to the rider state just left
	 * by 300 ms.
	 */
	public long 		lastStateChange = 0;
	public int 		previousState 	= -1;
	/**
	 * Cycles 0..3 as the frame of the finish actor's state 16 animation.
	 */
	public int 		frameIndex		= 0;

	public Overlay 	titleOverlay = null;
	public Actor 		titleBanner = new Actor();
	/**
	 * Set each frame in updateRace by braking or by sliding far from the centre, and read by paint
	 * to draw the skid effect.
	 */
	public static boolean skidding = false;
	public Overlay 	skidOverlay = null;
	public Actor 		skidFx 		= new Actor();
	
	/**
	 * One plus the number of rivals ahead, recounted every racing frame; spawnRivals sets it to
	 * playerSlot + 1 on the grid.
	 */
	public int 		racePosition 	= 0;
	public int 		lastPosition 	= -1;
	public long 		elapsedTime 	= 0;
	public long 		lastSlideTime 	= 0;
	public long 		lastBannerTime 	= 0;
	/**
	 * Timestamp for the paused animation steps and the result blink, both timed in paint.
	 */
	public static long 	lastEffectTime  = 0;
	public long 		countdownStartTime 	= 0;
	/**
	 * driftStartTime, releaseTime and lastDriftEndTime time the drift phases: 300 ms before a
	 * drift may end, 50 ms of end animation, and 500 ms before the next drift may start.
	 */
	public long 		driftStartTime 	= 0;
	public long 		releaseTime 	= 0;
	public long 		finishTime 		= 0;
	public long 		lastDriftEndTime 	= 0;
	public boolean 	raceEnded 		= false;
	public boolean 	countdownStarted 	= false;
	public boolean 	onRoad 			= false;
	public boolean  drifting		= false;
	/**
	 * Set for finishing positions 2 and 3; it forces rider state 14 and makes paint draw
	 * finishActor every frame.
	 */
	public boolean 	crashed 		= false;
	public boolean  driftBegun 		= false;
	public boolean 	driftEnding 	= false;

	/**
	 * While true, paint runs a three-frame animation that moves the car and finishActor apart. It
	 * then clears this flag and sets resultShown, so the car blinks for 2000 ms.
	 */
	public static boolean paused 	= false;
	public static boolean resultShown = false;
	public static int frameCounter 	= 0;
	public boolean 	outroPlayed 	= false;
	public boolean 	outroReady 		= false;
	/**
	 * -1 or 1, chosen at random once per paused animation; it decides which side the car moves to.
	 */
	public int 		outroDirection 	= 1;
	/**
	 * popupGap and popupSpread are the pixels per animation frame by which the paused animation
	 * moves the car up and sideways.
	 */
	public static int popupGap 		= 10;
	public static int popupSpread 	= 25;

	/**
	 * Number of rivals: 22 in a race, 1 for raceMode 0 and 0 without AI. rivalAhead and rivalDepth
	 * are sized from its initial value, so they stay 22 long.
	 */
	public int 		rivalSlots 		= 22;
	public static boolean aiEnabled 	= true;
	/**
	 * Rivals at indices 0..2 are never removed by the random events, and index 0 is the one moved
	 * in raceMode 0.
	 */
	public Rival[] rivals;
	public Overlay 	endOverlay;
	public Actor 		infoBox 		= new Actor();
	public int[] 		rivalAhead 	= new int[ rivalSlots ];
	/**
	 * Per-frame copies of each rival's distanceAhead and depth. The six-nearest pass overwrites
	 * rivalDepth entries with -1 as it selects them.
	 */
	public int[] 		rivalDepth 		= new int[ rivalSlots ];
	public static int raceState = -1;	//   0 - show "press start ..." message ; -1=begin of the race (first) ; 1=start race (countdown) ; 2=player is finished ; 3=prompt player
	/**
	 * Index into segmentDelta for the next generated far point; it wraps at roadLength.
	 */
	public int roadSampleIndex = 0;
	/**
	 * For each track segment, an index into objectShapes or objectPositions, or -1 for none.
	 */
	public int[] segmentObjectIds	= null;
	public int[] segmentPositionIds	= null;
	/**
	 * A ring of 20 slots parallel to the visible points. segmentPositions holds a [fill type,
	 * colour] pair (type -1 for none), and segmentDrawCommands holds a copy of one object shape,
	 * with its part count in entry 0.
	 */
	public int[][] segmentPositions	= new int[ 20 ][ 2 ];
	public int[][] segmentDrawCommands	= new int[ 20 ][ 250 ];
	/**
	 * Ring slot for the next far point. updateTrack decrements it and wraps it to 19, and paint
	 * maps point seg to slot (seg + writeIndex + 1) % 20.
	 */
	public int writeIndex;

	public int roadLength	= 0;
	/**
	 * For each segment, (scaled curve << 8) | the value read with it. updateTrack adds the curve
	 * to the heading and carries the low byte through segmentShade into screenWidth.
	 */
	public int[] segmentCurve	= null;
	public long frameTicks = 0;
	/**
	 * Count of far points generated since reset. The 20 points laid out by resetRace come first,
	 * so laps are (segmentCounter - 20) / roadLength.
	 */
	public int segmentCounter = 0;
	/**
	 * Per segment: segmentDelta is the height step to the next point; segmentEdges packs left
	 * type, left edge, right type and right edge, one byte each; segmentFlags classifies curves
	 * from -3 to 3.
	 */
	public int[] segmentDelta	= null;
	public int[] segmentEdges	= null;
	/**
	 * objectShapes holds one int array per shape: [part count, then type, colour and values for
	 * each part]. objectPositions holds a (fill type, colour) pair per position.
	 */
	public int[][] objectShapes	= null;
	public int[] objectPositions	= null;
	public int[] segmentFlags		= null;

	/**
	 * Sprite scales in 1/256 of full size for frames 0..5; for example, 27 shrinks a 40-pixel-wide
	 * sprite to 4 pixels. Frame 6 is the unscaled image.
	 */
	public final static int[] spriteScales = { 27, 50, 67, 82, 107, 151, 215 };

	/**
	 * spriteFrames[id][frame] and the matching anchor in spriteOffsets, packed as (half width <<
	 * 8) | height; loadAssets sizes both 9 by 7.
	 */
	public Image[][] 	spriteFrames	= null;
	public int[][] 	spriteOffsets	= null;

	/**
	 * Two alternating road textures pre-scaled to 64 widths, from 48 to 492 pixels;
	 * roadBandOffsets holds each half width, used to centre the band.
	 */
	public Image[][] 	roadBands				= null;
	public short[] 			roadBandOffsets 	= null;
	
	/**
	 * Default colours. loadLevel overwrites sky, horizon, ground and fog from levelPalettes, while
	 * the stripe colours stay fixed.
	 */
	public static int skyColor 		= 0x355198;
	public static int groundColor 	= 0x4fa459;
	public static int horizonColor 	= 0x1e5341;
	public static int fogColor 		= 0x6ea395;
	public static int stripeColorA 	= 0x3f3f3b;
	public static int stripeColorB 	= 0x495c57;
	/**
	 * Channels split out for the per-pixel blends in loadLevel, buildSpriteFrames and paint;
	 * loadLevel recomputes them whenever it changes the colours.
	 */
	public static int groundR 		= ( groundColor & 0xff0000 ) >> 16;
	public static int groundG 		= ( groundColor & 0xff00 ) >> 8;
	public static int groundB 		= ( groundColor & 0xff );
	public static int horizonR 		= ( horizonColor & 0xff0000 ) >> 16;
	public static int horizonG 		= ( horizonColor & 0xff00 ) >> 8;
	public static int horizonB 		= ( horizonColor & 0xff );
	public static int fogR 			= ( fogColor & 0xff0000 ) >> 16;
	public static int fogG 			= ( fogColor & 0xff00 ) >> 8;
	public static int fogB 			= ( fogColor & 0xff );
	public Image backgroundImage 		= null;					// full width background layer
	// per track: sky, horizon, ground, fog, three unused colours, road palette, background image
	public final static int[][] levelPalettes =
	{
		{ 7133694, 11178345, 15324326, 11178345, 13611650, 15526606  ,0,2 },			// i=0
		{ 13029355, 2506766, 5998387, 2506766, 2506766, 2506766  ,1,3 },			// i=1
		{ 4818883, 4087815, 5998387, 3165461, 5666084, 7575885  ,2,1 },			// i=2
		{ 11653106, 4087815, 5998387, 3165461, 5666084, 7575885  ,2,0 },			// i=3
		{ 11653106, 2506766, 5998387, 7443627, 5202023, 4341814  ,1,0 },			// i=4
		{ 4818883, 2506766, 5998387, 2506766, 2506766, 2506766  ,3,1 },			// i=5
		{ 11653106, 2832654, 3640355, 9150394, 11178345, 15324326  ,2,0 },			// i=6
		{ 13029355, 2506766, 5998387, 7443627, 5202023, 4341814  ,1,3 },			// i=7
		{ 7133694, 4087815, 5998387, 3165461, 5666084, 7575885  ,1,2 },			// i=8
		{ 4818883, 4087815, 5998387, 3165461, 5666084, 7575885  ,2,1 },			// i=9
		{ 13029355, 2506766, 5998387, 7443627, 5202023, 4341814  ,1,3 },			// i=10
		{ 4818883, 4087815, 5998387, 3165461, 5666084, 7575885  ,1,1 },			// i=11
		{ 7133694, 4087815, 5998387, 3165461, 5666084, 7575885  ,2,2 },			// i=12
		{ 4818883, 4087815, 5998387, 3165461, 5666084, 7575885  ,1,1 },			// i=13
		{ 13029355, 2506766, 5998387, 7443627, 5202023, 4341814  ,1,3 },			// i=14
		{ 11653106, 2506766, 5998387, 7443627, 5202023, 4341814  ,1,0 },			// i=15
		{ 7133694, 2506766, 5998387, 7443627, 5202023, 4341814  ,2,2 },			// i=16
		{ 13029355, 2506766, 5998387, 7443627, 5202023, 4341814  ,3,3 },			// i=17
	};

	/**
	 * Horizontal scroll of the background image in pixels, derived from heading in updateRace; it
	 * may be negative.
	 */
	public 	int 		backgroundOffset 	= 0;
	public 	int 		backgroundWidth 	= 0;
	public 	int 		backgroundHeight 	= 0;

	/**
	 * Grid slot of the player, 0 at the front; a qualifying finish overwrites it with the
	 * resulting slot.
	 */
	public int playerSlot = 0;
	public static int 	lapCount 				= 4;
	
	/**
	 * Whole laps done, updated by updateTrack; the race finishes when this reaches lapCount.
	 */
	public int lapsCompleted = 0;
	/**
	 * Camera state copied from the car each frame. cameraX and cameraZ are world coordinates, and
	 * cameraHeight is interpolated from the road.
	 */
	public int cameraHeight 	= 0;
	public int cameraX 			= 0;
	public int cameraZ 			= 0;
	public int cosCamera 	= 0;
	public int sinCamera 	= 0;
	public int cameraHeading 		= 0;
	/**
	 * Distance from the camera to the nearest point 19 along the heading, roughly 0..512; when it
	 * goes negative, updateTrack shifts the window.
	 */
	public int segmentFraction 	= 0;
	
	/**
	 * The 20 road points in world space, index 19 nearest. segmentShade packs (heading in whole
	 * degrees << 8) | the low byte from segmentCurve.
	 */
	public int[] 		segmentWorldX = new int[ 20 ];
	public int[] 		segmentWorldY = new int[ 20 ];
	public int[] 		segmentWorldZ = new int[ 20 ];
	public int[] 		segmentShade = new int[ 20 ];
	/**
	 * Projected points; screenWidth packs (half road width << 8) | the low byte from segmentShade.
	 */
	public int[] 		screenX = new int[ 20 ];
	public int[] 		screenY = new int[ 20 ];
	public int[] 		screenWidth = new int[ 20 ];
	/**
	 * Count of far points generated. It picks each new point's objects and the edge data under the
	 * car.
	 */
	public int spawnCounter = 0;
	/**
	 * Raw curve bytes are scaled by curveScale / 256 on load, so 100 becomes 66.
	 */
	public int curveScale 	= 170;

	/**
	 * Camera-space position of the point being projected, left holding the last point processed.
	 */
	public int viewX;
	public int viewY;
	public int viewZ;
	public int[] 		announcedRivals;
	/**
	 * A ring of 20 message ids, -1 for empty. eventWrite is the slot last written and eventRead
	 * the next slot to read.
	 */
	public int[] 		eventQueue = new int[ 20 ];
	public static int 	eventWrite 		= -1;
	public static int 	eventRead 			= 0;
	public static long 	lastEventTime 	= -1;
	/**
	 * Start time and id of the message on screen; drawMessage shows each one for 2500 ms.
	 */
	public long messageStart;
	public static int currentMessage 		= -1;
	/**
	 * Index of the rival named in the id 2 message.
	 */
	public int targetRival;
	public boolean messageShowing = false;
	public long raceStartTime;
	public long nowTime;
	/**
	 * Fractional acceleration in 1/256; whole units move into speed and the remainder carries
	 * over.
	 */
	public int accelAccumulator = 0;
	public int turnOffset = 0;
	/**
	 * segmentIndex modulo roadLength; 0 means the car is on the start line.
	 */
	public int segmentIndexMod = 0;
	public long currentLapTime;
	public long lapStartTime;
	/**
	 * Best lap of this race in ms. It starts large so that the first recorded lap replaces it.
	 */
	public long bestLapTime = 0x00ffffff;
	public boolean lapRecorded = false;
	public boolean newRecord = false;
	/**
	 * Added to topSpeed to give the top of gear 5's rev band.
	 */
	public int rearOffset = 0;

	/**
	 * First point from which paint draws fills and road; projection raises it when a point leaves
	 * the screen.
	 */
	public int clipSegment = 0; 
	/**
	 * Whether the race clock has stopped; updateRace stops it once, when raceState becomes 2.
	 */
	public boolean clockStopped 	= true;
	/**
	 * While true, the heading follows the road, edge-hit sounds are skipped and turning adds no
	 * side push.
	 */
	public boolean cinematic 			= false;
	/**
	 * The scripted warm-up in dispatchAction step 3 runs only while this is true.
	 */
	public boolean firstRun 		= true;

	// projected segment currently drawn by paint(): near edge, far edge and the spans between them
	public int nearX;
	public int nearY;
	public int nearWidth;
	public int farX;
	public int farY;
	public int farWidth;
	/**
	 * spanY, spanX and spanWidth are far minus near plus 1; the command parameters t, in 1/256,
	 * interpolate along them.
	 */
	public int spanY;
	public int spanX;
	public int spanWidth;

	/**
	 * Only resets spawnCounter; everything else comes from the field initialisers, loadAssets and
	 * the dispatchAction steps.
	 */
	public RaceScreen()
	{	
		spawnCounter 		= 0;
	}

	/**
	 * Decodes archive entry 'entry' as an image, builds its seven frames under sprite id 'id' and
	 * releases the entry's bytes. Any exception leaves that id's frames unset. spriteFrames and
	 * spriteOffsets must already be allocated, as loadAssets ensures.
	 */
	private void loadSpriteFromResource( int id, int entry )
	{
		try
		{
			buildSpriteFrames( id, Image.createImage( DataReader.getBytes( entry ), 0, DataReader.getBytes( entry ).length ) );
			DataReader.releaseBytes( entry );
		}
		catch( Exception ex )
		{}
	}

	// builds six fogged, downscaled copies of the sprite; the original goes into slot 6
	private void buildSpriteFrames( int id, Image image )
	{
		int		frameWidth, frameHeight, scaledWidth, scaledHeight, scale, i, j;
		int[] 		pixels, scaledPixels;
		int 		texelU, texelV;
		int		fogAmount, stepU, stepV;
		
		try
		{
			spriteFrames[id][6] = image;
			frameWidth    = spriteFrames[id][6].getWidth();
			frameHeight   = spriteFrames[id][6].getHeight();
			// Anchor for drawing: for example, a 40 by 30 image stores (20 << 8) | 30. A height of
			// 256 or more would spill into the width byte.
			spriteOffsets[id][6] = ( ( frameWidth / 2 ) << 8 | frameHeight );
			
			pixels = new int[ frameWidth * frameHeight ];
			// The full ARGB pixels are read once and sampled for every scaled frame.
			spriteFrames[id][6].getRGB( pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight );
				
			for ( scale=0; scale<6; scale++ )
			{
				scaledWidth 	= ( frameWidth * spriteScales[scale] ) >> 8;
				scaledHeight 	= ( frameHeight * spriteScales[scale] ) >> 8;
				
				// A size that rounds to zero becomes 1 pixel, which keeps the step divisions below
				// from dividing by zero.
				if (scaledWidth == 0)
					scaledWidth = 1;
				if (scaledHeight == 0)
					scaledHeight = 1;
	
				spriteOffsets[id][scale] = ((scaledWidth / 2) << 8 | scaledHeight);
				scaledPixels = new int[ scaledWidth * scaledHeight ]; 
				// 8.8 fixed-point source step per output pixel: a 40-pixel source scaled to 4
				// gives (40 << 8) / 4 = 2560, so every 10th source pixel is taken.
				stepU 	= ( frameWidth << 8 ) / scaledWidth;
				stepV 	= ( frameHeight << 8 ) / scaledHeight;
				texelU 	= 0;
				texelV 	= 0;
				
				for ( j=0; j<scaledHeight; j++ )
				{
					for ( i=0; i<scaledWidth; i++ )
					{
						// smaller frames are further away and get more fog
						fogAmount = 200 - (scale * 0x00ff) / 7;
						// fogAmount depends only on scale: 200, 164, 128, 91, 55 and 18 for frames
						// 0..5, so the smallest frame is mostly fog colour.
						if ( fogAmount > 0xff )
							fogAmount = 0xff;
						else
							if ( fogAmount < 0 )
								fogAmount = 0;

						// Nearest-neighbour sample. Alpha is kept, and each colour channel becomes
						// fog * fogAmount / 256 + source * (255 - fogAmount) / 256.
						scaledPixels[ i + j * scaledWidth ] = ( pixels[ ( ( texelV >> 8 ) * frameWidth ) + ( texelU >> 8 ) ] & 0xff000000)
									| ( ( ( fogR * fogAmount ) >> 8 ) + ( ( ( pixels[ ( ( texelV >> 8 ) * frameWidth ) + ( texelU >> 8 ) ] & 0x00ff0000 ) >> 16 ) * ( 0x00ff - fogAmount ) ) >> 8 ) << 16
									| ( ( ( fogG * fogAmount ) >> 8 ) + ( ( ( pixels[ ( ( texelV >> 8 ) * frameWidth ) + ( texelU >> 8 ) ] & 0x0000ff00 ) >> 8 ) * ( 0x00ff - fogAmount ) ) >> 8 ) << 8
									| ( ( ( fogB * fogAmount ) >> 8 ) + ( ( ( pixels[ ( ( texelV >> 8 ) * frameWidth ) + ( texelU >> 8 ) ] & 0x000000ff ) ) * ( 0x00ff - fogAmount ) ) >> 8 );
						texelU += stepU;
					}
						
					texelV += stepV;
					// texelU restarts at the left edge for each output row.
					texelU = 0; 
				}

				// Alpha processing is on, so transparent source pixels stay transparent in the
				// scaled frames.
				spriteFrames[id][scale] = Image.createRGBImage( scaledPixels, scaledWidth, scaledHeight, true );
				
				if ( spriteFrames[id][scale] == null )
					System.out.println( "null la"+scale+"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
				System.gc();  					
			}
			System.gc();
		}

		catch ( Exception ex )
		{
			System.err.println( "!!!! ---- error loading sprite images !\n" + ex.toString() );
		}
	}

	/**
	 * Builds the rival field. Outside raceMode 0 there are 23 grid places, three per row on lanes
	 * -160, 0 and 160. The player takes playerSlot and 22 rivals fill the rest, each placed at
	 * (player row - its row) * 1024, or at -585 when it shares the player's row. raceMode 0 gets a
	 * single rival at -1024, and without AI the array is empty and the camera is centred.
	 */
	private void spawnRivals()
	{	
		int n, lane, playerRow, rowsAhead;

		if ( aiEnabled )
		{
			Rival.reset();
	
			if ( RaceCanvas.raceMode != 0 ) {
				lane	= -160;

				rivalSlots = 22;
				rivals 	= new Rival[ rivalSlots ];
				// For modes 2 and 3, playerSlot keeps its earlier value, such as a qualifying
				// result.
				if ( RaceCanvas.raceMode != 3 && RaceCanvas.raceMode != 2 )
					playerSlot = rivalSlots; 				// the player starts last
				racePosition = playerSlot + 1;

				// With playerSlot 22 the player is in row 7, column 1, so cameraX is 0; only grid
				// place 21 shares that row, at lane -160 and distance -585.
				playerRow = (playerSlot / 3);

				if( playerSlot%3 == 0 )
					cameraX = -300;
				else if(playerSlot%3 == 1)
					cameraX = 0;
				else if(playerSlot%3 == 2)
					cameraX = 300;

				n = 0;
				for ( int i = 0; i < rivalSlots + 1; i++ )
				{
					// The player's place still advances the lane, so each rival keeps the column
					// of its grid place.
					if ( i == playerSlot )
					{
						lane += 160;
						if ( (lane > 160))
							lane = -160;
					}
					else
					{
						rivals[ n ] = new Rival();
						
						// Rows ahead of the player: with the player in row 7, grid place 0 gets 7
						// and is placed at 7168.
						rowsAhead = playerRow - ( i / 3 );
						if ( rowsAhead == 0 )
							rivals[ n ].inPlayerRow = true;
						else
							rivals[ n ].inPlayerRow = false;				

						if ( rowsAhead == 0 )
							rivals[ n ].place( lane, rowsAhead * 512 * 2 - 585 );
						else
							rivals[ n ].place( lane, rowsAhead * 512 * 2 );

						lane += 160;
						if ( (lane > 160))
							lane = -160;
						n++;
					}
				}
				// When playerSlot is 0..22, n ends at 22, so every array entry is filled.
				return;
			}
			// time trial: a single ghost rival
			rivalSlots = 1;
			rivals = new Rival[ 1 ];
			rivals[ 0 ] = new Rival();
			rivals[ 0 ].place( 0, -1024 );
			return;
		}
		rivalSlots = 0;
		rivals = new Rival[0];
		cameraX = 0;
	}
	
	/**
	 * Loads the shared assets from game.lib: the dashboard image, object shapes and fills, four
	 * overlays, the actors' start positions and two roadside sprites. It then releases the archive
	 * data. spriteFrames is allocated before the sprite loads that fill it.
	 */
	public final void loadAssets()
	{
		DataReader.openArchive( "/game.lib", false );
		// dashboard
		try{
			// getBytes is called twice, once for the data and once for its length; a failure
			// leaves dashboardImage unchanged.
			RaceCanvas.dashboardImage  	= Image.createImage( DataReader.getBytes( 0 ), 0, DataReader.getBytes( 0 ).length );
		}
		catch( Exception ex )
		{}
	
		loadObjects( 1, 2 );
		
		titleOverlay = new Overlay();
		titleOverlay.load( 3, true );

		titleBanner.place( 0, 88, 104 );

		skidOverlay = new Overlay();
		skidOverlay.load( 5, true );

		skidFx.place( 6,  88, 188 );

		riderOverlay = new Overlay();
		riderOverlay.load( 9, true );

		playerCar.place( 2, 88, 188 );

		finishActor.place( 13, 88, 188 );

		endOverlay = new Overlay();
		endOverlay.load( 11, true );

		infoBox.place( 0, 0, 0 );
		
		// Nine sprite ids with seven frames each; only ids 7 and 8 are filled here.
		spriteFrames = new Image[9][7];
		spriteOffsets = new int[9][7];
		loadSpriteFromResource( 7, 13 );
		loadSpriteFromResource( 8, 14 );
		
		RaceCanvas.instance.debugInfo = "loadGame";
		DataReader.releaseAll();
	}

	// load from levels.lib
	private void loadLevel()
	{	
		// Opens levels.lib, loads the current track's background and colours from its
		// levelPalettes row, then builds the road band textures. Each part catches its own
		// exceptions, so a failed background still leaves the road bands to be built.
		DataReader.openArchive( "/levels.lib", false );
		
		try
		{
			// Column 7 of the palette row is the archive entry of the background image.
			backgroundImage = Image.createImage( DataReader.getBytes( levelPalettes[ RaceCanvas.currentTrack ][7] ), 0, DataReader.getBytes( levelPalettes[ RaceCanvas.currentTrack ][7] ).length );
			DataReader.releaseBytes( levelPalettes[ RaceCanvas.currentTrack ][7] );
		
			backgroundWidth = backgroundImage.getWidth();
			backgroundHeight = backgroundImage.getHeight();
	
			skyColor 		= levelPalettes[ RaceCanvas.currentTrack ][0];
			horizonColor 	= levelPalettes[ RaceCanvas.currentTrack ][1];
			groundColor 	= levelPalettes[ RaceCanvas.currentTrack ][2];
			fogColor 		= levelPalettes[ RaceCanvas.currentTrack ][3];
			groundR   		= ( groundColor & 0xff0000 ) >> 16;
			groundG   		= ( groundColor & 0xff00 ) >> 8;
			groundB   		= ( groundColor & 0xff );	
			horizonR  		= ( horizonColor & 0xff0000 ) >> 16;
			horizonG  		= ( horizonColor & 0xff00 ) >> 8;
			horizonB  		= ( horizonColor & 0xff );
			fogR   			= ( fogColor & 0xff0000 ) >> 16;
			fogG   			= ( fogColor & 0xff00 ) >> 8;
			fogB   			= ( fogColor & 0xff );
		}
		catch( Exception ex )
		{
			System.err.println( "eroare la incarcarea fundalului!\n" + ex.toString() );
		}
		
		// Scaling Ground
		roadBandOffsets = new short[ 64 ];
		roadBands = new Image[ 2 ][ 64 ];
		int roadW, roadH, strip;
		int[] pixels;
		Image roadImg;
		
		try
		{
			for ( int a = 0; a < 2; a++ )
			{
				// Road image a of entry 4, with column 6 of the palette row passed as the road
				// palette argument.
				roadImg = DataReader.extractImage( DataReader.openStream( 4 ), a, levelPalettes[ RaceCanvas.currentTrack ][ 6 ] );
	
				roadW = roadImg.getWidth();
				roadH = roadImg.getHeight();
				pixels = new int[ roadW ];
	
				for ( int i = 0; i < 64; i++ )
				{	
					strip = 64 - i - 1;
					// The source row for band i is strip * 1.25 modulo the image height, so strip
					// 63 reads row 78 % roadH.
					roadImg.getRGB( pixels, 0, roadW, 0, ( ( strip + ( ( strip * 64 ) >> 8 ) ) % roadH), roadW, 1 );
					
					int blendColor = 0x00FFFFFF;
					int blend = 0;
					// the outer bands blend towards the stripe colours
					if ( strip < 16 )
					{
						blendColor = stripeColorA;
						// The blend rises toward the edges: strip 0 gives 256 and strip 15 gives
						// 16, while strips 49 to 63 give 16 to 240 toward stripeColorB.
						blend = ( ( 16 - strip ) << 8 ) / 16;
					}
					else if ( strip > 48 )
					{
						blendColor = stripeColorB;
						blend = ( ( strip - 48 ) << 8 ) / 16;
					}
	
					// Band i is 48 + 1808 * i / 256 pixels wide, from 48 at i = 0 to 492 at i =
					// 63; paint picks the band with the inverse of this range.
					roadBandOffsets[i] = ( short ) ( ( 48 + ( 1808 * i >> 8 ) ) / 2 );
					roadBands[ a ][ i ] = scaleStrip( pixels, roadW, 48 + ( 1808 * i >> 8 ), blendColor, blend );
				}
			}
		}
		catch ( Exception ex )
		{
			RaceCanvas.log( "error on initRoadImages \n" + ex.toString() );
			ex.printStackTrace();
		}
	}

	/**
	 * Resamples one row to the given width. Each output pixel is the box average of all source
	 * pixels since the previous output pixel, blended toward blendColor by blend / 256.
	 */
	private static Image scaleStrip(int[] input, int sourceWidth, int width, int blendColor, int blend) {
		// previous and position are 8.8 source positions; each output pixel averages the source
		// pixels from previous >> 8 through position >> 8 inclusive.
		int previous = 0;
		int[] output;

		// For example, scaling 100 source pixels to 50 gives step 512, so output 0 averages pixels
		// 0..2 and output 1 averages pixels 2..4; neighbouring ranges share their boundary pixel.
		int step = (sourceWidth << 8) / width;
		output = new int[ width ];
		int red, green, blue, position = 0;
		Image image = null;
		
		for ( int i = 0; i < width; i++ ) {
			position += step;
			// Clamps to the last source pixel so the sums never read past the row.
			if ( ( position >> 8 ) >= sourceWidth - 1 )
				position = sourceWidth - 1 << 8;
			
			red = 0;
			green = 0;
			blue = 0;
			for ( int j = 0; j <= ( ( position ) >> 8 ) - ( previous >> 8 ); j++ ) {
				red 	+= ( ( input[ ( previous >> 8 ) + j ] & 0x00ff0000 ) >> 16 );
				green 	+= ( ( input[ ( previous >> 8 ) + j ] & 0x0000ff00 ) >> 8 );
				blue 	+= ( input[ ( previous >> 8 ) + j ] & 0x000000ff );
			}
			// Divides by the number of summed pixels, which is always at least 1, and then blends
			// with blendColor.
			output[ i ] = 0xff000000 | ( ( ( red / ( ( position >> 8 ) - ( previous >> 8 ) + 1 ) ) * ( 0x00ff - blend ) ) >> 8 ) + ( ( ( ( blendColor & 0x00ff0000 ) >> 16 ) * blend ) >> 8 ) << 16 | ( ( ( green / ( ( position >> 8 ) - ( previous >> 8 ) + 1 ) ) * ( 0x00ff - blend ) ) >> 8 ) + ( ( ( ( blendColor & 0x0000ff00 ) >> 8 ) * blend ) >> 8 ) << 8 | ( ( ( blue / ( ( position >> 8 ) - ( previous >> 8 ) + 1 ) ) * ( 0x00ff - blend ) ) >> 8 ) + ( ( ( blendColor & 0x000000ff ) * blend ) >> 8 );
			previous = position;
		}
		
		try {
			// With processAlpha false every band pixel is opaque; if creation fails, the error is
			// logged and null is returned.
			image = Image.createRGBImage( output, width, 1, false );
		} catch ( Exception ex ) {
			RaceCanvas.log( "could not scale image(createRGBImage failed):\n" + ex.toString() );
		}
		return image;
	}

	/**
	 * Advances the road window. It measures segmentFraction, the distance along the camera heading
	 * to the nearest point 19. When that turns negative, every point array moves one index toward
	 * 19, a new far point 0 is built 512 units beyond point 1, and the track data for it goes into
	 * ring slot writeIndex. It then interpolates cameraHeight and the road height at the car. Only
	 * one point is added per call, so a larger move is caught up over later calls.
	 */
	private void updateTrack()
	{
		int dx, dz, height;

		frameTicks++;
		dx = segmentWorldX[ 19 ] - cameraX;
		dz = segmentWorldZ[ 19 ] - cameraZ;
		// Dot product of the offset to point 19 with the camera direction, using the same sin/cos
		// pair as the car's movement.
		segmentFraction = ( dx * sinCamera >> 8 ) + ( dz * cosCamera >> 8 );

		// the camera passed the nearest segment: shift everything and generate a new far segment
		if ( segmentFraction < 0 )
		{
			// The new far heading, in whole degrees, is the previous far heading plus this
			// segment's curve; for example, 10 plus curve 3 gives 13.
			int newHeading = ( ( segmentShade[ 0 ] & 0xffffff00 ) >> 8 ) + ( segmentCurve[ segmentCounter % roadLength ] >> 8 ); 

			// Copies indices 0..18 to 1..19, dropping the passed point 19.
			System.arraycopy( segmentWorldX, 0, segmentWorldX, 1, 19 );
			System.arraycopy( segmentWorldY, 0, segmentWorldY, 1, 19 );
			System.arraycopy( segmentWorldZ, 0, segmentWorldZ, 1, 19 );
			System.arraycopy( segmentShade, 0, segmentShade, 1, 19 );

			// Steps 512 units along the new heading. X uses +sin here while the car's own motion
			// uses -sin, which is why updateRace negates roadHeading.
			segmentWorldX[ 0 ] 		= segmentWorldX[ 1 ] + ( ( sinDegrees( newHeading ) * 512 ) >> 8 );
			segmentWorldZ[ 0 ] 		= segmentWorldZ[ 1 ] + ( ( cosDegrees( newHeading ) * 512 ) >> 8 );
			segmentWorldY[ 0 ] 		= segmentWorldY[ 1 ] + segmentDelta[ roadSampleIndex++ ];
			// The low byte of segmentCurve rides along in segmentShade and reaches screenWidth and
			// the road insets in paint.
			segmentShade[ 0 ] 		= ( newHeading << 8 ) | ( segmentCurve[ segmentCounter % roadLength ] & 0xff );
			
			if ( roadSampleIndex == roadLength )
				roadSampleIndex = 0;
			
			segmentCounter++;
			// The 20 preset points count first: with roadLength 100, 420 generated points give 4
			// laps.
			lapsCompleted = ( segmentCounter - 20 ) / roadLength;

			// Finishing needs lapCount laps outside raceMode 0 and happens once, guarded by
			// raceEnded.
			if ( lapsCompleted >= lapCount && RaceCanvas.raceMode != 0 && !raceEnded )
			{
				raceState = 2;
				cinematic = true;			// no player input from here on
				playerCar.setState( 3 );
				finishActor.place( 15, 88, 188 ); 	

				if (!raceEnded) {
					finishTime = RaceCanvas.frameTime;
					raceEnded = true;
				}
			} else if (raceState == 2 && RaceCanvas.frameTime - finishTime < 1000 && crashed) {
				finishActor.setState(15);
			} else if (raceState == 2 && crashed) {
				finishActor.setState(16);
				frameIndex = (frameIndex + 1) % 4;
				finishActor.frame = frameIndex;
			}

			// From 15 s after the first finished frame, each point passed removes 20 speed, down
			// to 0.
			if (raceState == 2 && System.currentTimeMillis() - startTime > 15000 && !firstFrame) {
				if (speed > 0)
					speed -= 20;
				if (speed < 0)
					speed = 0;
			}

			// Roadside fill for the new far point, or type -1 for none.
			int eventSlot = spawnCounter % roadLength;
			if (segmentPositionIds[eventSlot] >= 0) {
				int positionIndex = segmentPositionIds[eventSlot];
				segmentPositions[writeIndex][0] = objectPositions[positionIndex * 2];
				segmentPositions[writeIndex][1] = objectPositions[positionIndex * 2 + 1];
			} else {
				segmentPositions[writeIndex][0] = -1;
			}

			// Copies the shape into the ring slot part by part. Part types 1, 0, 2 and 3 take 7,
			// 11, 8 and 5 ints, which is type and colour plus the 5, 9, 6 and 3 values that
			// loadObjects reads. cursor and partIdx advance together, and a slot holds 250 ints.
			int objSlot = spawnCounter % roadLength;
			if (segmentObjectIds[objSlot] >= 0) {
				int shapeIndex = segmentObjectIds[objSlot];
				int cursor = 0;

				segmentDrawCommands[writeIndex][cursor++] = objectShapes[shapeIndex][0];
				int partIdx = 1;

				for (int part = 0; part < objectShapes[shapeIndex][0]; part++) {
					if (objectShapes[shapeIndex][partIdx] == 1) {
						System.arraycopy(objectShapes[shapeIndex], cursor, segmentDrawCommands[writeIndex], cursor, 7);
						cursor += 7;
						partIdx += 7;
					} else if (objectShapes[shapeIndex][partIdx] == 0) {
						System.arraycopy(objectShapes[shapeIndex], cursor, segmentDrawCommands[writeIndex], cursor, 11);
						cursor += 11;
						partIdx += 11;
					} else if (objectShapes[shapeIndex][partIdx] == 2) {
						System.arraycopy(objectShapes[shapeIndex], cursor, segmentDrawCommands[writeIndex], cursor, 8);
						cursor += 8;
						partIdx += 8;
					} else if (objectShapes[shapeIndex][partIdx] == 3) {
						System.arraycopy(objectShapes[shapeIndex], cursor, segmentDrawCommands[writeIndex], cursor, 5);
						cursor += 5;
						partIdx += 5;
					}
				}
			} else
			{
				segmentDrawCommands[writeIndex][ 0 ] 	= 0;
			}
				
			// After writing slot w, writeIndex becomes w - 1, so paint's (0 + writeIndex + 1) % 20
			// maps far point 0 to slot w.
			writeIndex--;
			if ( writeIndex < 0 )
				writeIndex = 19;
			
			spawnCounter++;
			// The new point 19 is the old point 18, one segment (512) further ahead.
			segmentFraction += 512;
		}
	
		// Linear blend between points 18 and 19 by segmentFraction / 512; for example, heights 100
		// and 0 with fraction 256 give 50.
		cameraHeight 		= ( segmentWorldY[ 18 ] + ( segmentWorldY[ 19 ] - segmentWorldY[ 18 ] ) * segmentFraction / 512 );
		height 					= ( segmentWorldY[ 17 ] + ( segmentWorldY[ 18 ] - segmentWorldY[ 17 ] ) * segmentFraction / 512 );

		roadHeight = height;
		bobVelocity++;
		bobPhase += bobVelocity;
	
		if ( bobPhase > height ) {
			bobPhase = height;
			bobVelocity = 0;
		}
	}

	private static int absValue( int n )
	{
		if ( n > 0 )
			return n;
		return -n;
	}

	/**
	 * Reads cos(a) as sin(a + 90) from the whole-degree SINE_TABLE, folding negative angles by odd
	 * symmetry: a = -100 gives -SINE_TABLE[10].
	 */
	public final int cosDegrees( int a ) 
	{
		int n = absValue(a + 90) % 360;
		if (a + 90 < 0)
			return -SINE_TABLE[ n ];
		else
			return SINE_TABLE[ n ];
	}

	/**
	 * Same folding: a = -30 gives -SINE_TABLE[30], and a = 400 reads entry 40.
	 */
	public final int sinDegrees( int a )
	{
		int n = absValue(a) % 360;
		if (a < 0)
			return -SINE_TABLE[ n ];
		else
			return SINE_TABLE[ n ];
	}

	/**
	 * Reads the object shapes from archive entry shapesEntry and the roadside fills from
	 * positionsEntry. Each shape is a short length, a short part count and, per part, a type, four
	 * colour shorts and a type-dependent number of values. Each position is a type short and four
	 * colour shorts. If either stream is missing, the method logs and returns, leaving the array
	 * for that stream as it was.
	 */
	private void loadObjects(int shapesEntry, int positionsEntry) {
		InputStream inputStream;
		short 			totalShapes, totalPositions;
		short 			shapeLength, partType, blue, green, red, alpha;
		int 				value, cursor, part;
		int 				valueCount;
		
		try
		{
			inputStream = DataReader.openStream( shapesEntry );
			DataReader.releaseBytes( shapesEntry );
				
			if ( inputStream == null ) 
			{
				System.err.println( "obj file: " + shapesEntry );
				throw new Exception( "File Does Not Exist" );
			}
		} 
		catch( Exception ex )
		{
			System.err.println( "CBack::loadObjects\n" + ex.toString() );
			return;
		}

		totalShapes = DataReader.readShort( inputStream );
		objectShapes = new int[ totalShapes ][ ];

		for ( int shape = 0; shape < totalShapes; shape++ ) {
			shapeLength = DataReader.readShort( inputStream );
			// The shape's length from the file must fit 1 + (2 + values) per part; for example,
			// one rectangle part needs 8 ints.
			objectShapes[ shape ] = new int[shapeLength];

			cursor = 0;
			objectShapes[ shape ][ cursor++ ] = DataReader.readShort( inputStream );

			for ( part = 0; part < objectShapes[ shape ][ 0 ]; part++ ) {

				partType = DataReader.readShort( inputStream );
				objectShapes[ shape ][ cursor++ ] = partType;

				blue = DataReader.readShort( inputStream );
				green = DataReader.readShort( inputStream );
				red = DataReader.readShort( inputStream );
				alpha = DataReader.readShort( inputStream );
				// A colour (a sprite part's id in blue) packed into one int, blue in the low byte.
				// Each field must be below 256 or it overlaps its neighbour.
				objectShapes[ shape ][ cursor++ ] = ( alpha << 24 ) | ( red << 16 ) | ( green << 8 ) | blue;

				// number of coordinates that follow for each part type
				switch ( partType ) {
					case 0: valueCount = 9;	break;
					case 1: valueCount = 5;	break;
					case 2: valueCount = 6;	break;
					case 3: valueCount = 3;	break;
					default: valueCount = 0;	break;
				}

				for ( value = 0; value < valueCount; value++ )
				{
					// Each value combines a short with a following byte shifted left by 8, as
					// DataReader returns them.
					objectShapes[ shape ][ cursor++ ] = DataReader.readShort( inputStream ) | ( DataReader.readByte( inputStream ) << 8 );
				}
			}
		}
				
		try { inputStream.close(); } catch( Exception ex ) { RaceCanvas.log( "could not close objects InputStream" ); }

		try
		{
			inputStream = DataReader.openStream( positionsEntry);
			DataReader.releaseBytes( positionsEntry );
			
			if ( inputStream == null ) 
			{
				System.err.println( "obj file: " + positionsEntry );
				throw new Exception( "File Does Not Exist" );
			}
		}
		catch( Exception exc )
		{
			System.err.println( "CBack::loadObjects\n" + exc.toString() );
			return;
		}
					
		totalPositions = DataReader.readShort( inputStream );
		// Two ints per position: the type read first, then the packed colour. updateTrack reads
		// them as index * 2 and index * 2 + 1.
		objectPositions = new int[ totalPositions * 2 ];

		cursor = 0;
		for ( int position = 0; position < totalPositions; position++ )
		{
			objectPositions[ cursor++ ] = DataReader.readShort( inputStream );
			
			blue = DataReader.readShort( inputStream );
			green = DataReader.readShort( inputStream );
			red = DataReader.readShort( inputStream );
			alpha = DataReader.readShort( inputStream );
			objectPositions[ cursor++ ] = ( alpha << 24 ) | ( red << 16 ) | ( green << 8 ) | blue;
		}
		try { inputStream.close(); } catch( Exception ex ) { RaceCanvas.log( "could not close objects InputStream" ); }
	}

	private void loadCircuit( String filename, InputStream circuitInputStream )
	{
		titleBanner.active = true;
		finishActor.frame = -1;
		InputStream inputStream = null;
		
		try
		{
			if ( circuitInputStream != null )
				inputStream = circuitInputStream;
			else
				inputStream = getClass( ).getResourceAsStream( filename );

			if ( inputStream == null )
			{
				System.err.println( "circuit: " + filename );
				throw new Exception( "File Does Not Exist" );
			}
		}
		catch( Exception ex )
		{
			System.err.println( "CBack::loadCircuit\n" + ex.toString() );
			return;
		}
					
		for ( int i = 0; i < eventQueue.length; i++ )
			eventQueue[ i ] = -1;
	
		// roadLength counts track segments, and every per-segment array is sized from it.
		roadLength			= DataReader.readShort( inputStream );
		segmentCurve		= new int[ roadLength ];
		segmentDelta	= new int[ roadLength ];
		segmentEdges	= new int[ roadLength ];
		segmentObjectIds		= new int[ roadLength ];
		segmentPositionIds 	= new int[ roadLength ];
		segmentFlags  		= new int[ roadLength ];
		
		int seg, curve, delta, value;
		
		for ( seg = 0; seg < roadLength; seg++ )
		{
			// Per segment the file holds a curve byte, a height delta, a value short, an object
			// id, a position id and four edge shorts, in that order.
			value 	= DataReader.readByte( inputStream );
			curve 		= ( ( value * curveScale ) >> 8 );
			delta 			= DataReader.readShort( inputStream );
			value 	= DataReader.readShort( inputStream );
			
			// For example, raw curve 60 scales to 60 * 170 >> 8 = 39, and value 5 makes (39 << 8)
			// | 5 = 9989; the value must stay below 256 to keep the curve intact.
			segmentCurve[ seg ] = ( curve << 8 ) | value;
			segmentDelta[ seg ] = delta; 								

			segmentObjectIds[ seg ] = DataReader.readShort( inputStream );
			// 0xff marks no object; the same marker applies to the position ids below.
			if ( segmentObjectIds[ seg ] == 0xff )
				segmentObjectIds[ seg ] = -1;	// -1 if nothing exist
				
			segmentPositionIds[ seg ] 	= DataReader.readShort( inputStream );
			if ( segmentPositionIds[ seg ] == 0xff )
				segmentPositionIds[ seg ] = -1;
			
			int leftEdgeType = DataReader.readShort( inputStream );
			int leftEdge = DataReader.readShort( inputStream );
			int rightEdgeType = DataReader.readShort( inputStream );
			int rightEdge = DataReader.readShort( inputStream );

			// Each edge field must be below 256 to keep its own byte; updateRace unpacks them in
			// the same order.
			segmentEdges[ seg ] = ( leftEdgeType << 24 ) | ( leftEdge << 16 ) | ( rightEdgeType << 8 ) | rightEdge;
		}

		// Segment 0 always gets roadside fill 0, whatever the file holds.
		segmentPositionIds[ 0 ] = 0;
		
		// classify each run of same-direction curves by its total and average bend
		int runDirection = 0, runStart = 0, runSum = 0;
		
		// runDirection is the direction of the current run, runStart its first segment and runSum
		// its curve sum. A run closes at the first segment bending the other way or running
		// straight.
		for ( seg = 0; seg < segmentFlags.length; seg++ )
		{
			// A run opens at a curved segment and continues through segments of the same sign. A
			// straight or opposite-sign segment closes it and classifies segments runStart through
			// seg - 1.
			if ( segmentCurve[ seg ] != 0 || runDirection != 0 ) 
			{
				if ( runDirection == 0 )
				{
					runDirection = DataReader.sign( segmentCurve[ seg ] );
					runSum = segmentCurve[ seg ];
					runStart = seg;
					continue;
				} 
				if ( runDirection == DataReader.sign( segmentCurve[ seg ] ) )
				{
					runSum += segmentCurve[ seg ];
					continue;
				}
				// runSum * 3 / 512 converts the summed curve to a bend size, and value becomes the
				// average bend per segment of the run. Sums exactly at ±30, 70 or 120 match no branch and
				// keep flag 0.
				runSum = runSum * 3 >> 9;
				// For example, four segments of curve 15 sum to 15360, which becomes 90; the
				// average, 22, is not below 7, so all four get flag 2. A run still open at the
				// last segment is left unclassified, with flags 0.
				value = runSum / (seg - runStart);
				
				for ( int runSegment = runStart; runSegment < seg; runSegment++ )
				{
					if ( runSum > 30 && runSum < 70 )
					{
						if ( value > 10 )
							segmentFlags[ runSegment ] = 2;
						else
							segmentFlags[ runSegment ] = 1;
					}
					if ( runSum > 70 && runSum < 120 )
					{
						if ( value < 7 )
							segmentFlags[ runSegment ] = 1;
						else
							segmentFlags[ runSegment ] = 2;
					}
					if ( runSum > 120 )
					{
						if ( value > 10 )
							segmentFlags[ runSegment ] = 3;
						else if ( value > 5 )
							segmentFlags[ runSegment ] = 2;
						else
							segmentFlags[ runSegment ] = 1;
					}
					if ( runSum < -30 && runSum > -70 )
					{
						if ( value < -10 )
							segmentFlags[ runSegment ] = -2;
						else
							segmentFlags[ runSegment ] = -1;
					}
					if ( runSum < -70 && runSum > -120 )
					{
						if ( value > -7 )
							segmentFlags[ runSegment ] = -1;
						else
							segmentFlags[ runSegment ] = -2;
					}
					if ( runSum < -120 )
					{			
						if ( value < -8 )
							segmentFlags[ runSegment ] = -3;
						else if ( value < -5 )
							segmentFlags[ runSegment ] = -2;
						else
							segmentFlags[ runSegment ] = -1;
					}
				}
				
				// An opposite-sign segment immediately starts the next run; a straight one falls
				// through to flag 0 and clears the run.
				if ( DataReader.sign( segmentCurve[ seg ] ) != 0 )
				{
					runDirection = DataReader.sign( segmentCurve[ seg ] );
					runSum = segmentCurve[ seg ];
					runStart = seg;
					continue;
				}
			}
			segmentFlags[ seg ] = 0;
			runDirection = 0;
			runSum = 0;
		}
		try { inputStream.close(); } catch( Exception ex ) { RaceCanvas.log( "could not close circuit InputStream" ); }
	}

	/**
	 * Sets topSpeed to 255 for either difficulty and steerStep to 512.
	 */
	public final void applyDifficulty() {
		if (difficulty == 0) {
			topSpeed = 255;
		} else if (difficulty == 1) {
			topSpeed = 255;
		}

		steerStep = 512;
	}

	/**
	 * Returns the race to its pre-start state. It clears motion, timing and message state, lays
	 * the 20 road points straight ahead 512 apart with point 19 at Z 0, empties every ring slot,
	 * and sets writeIndex to 19 so the first generated point goes into slot 19. It also zeroes
	 * backgroundWidth, which step 3 of dispatchAction restores before calling updateRace.
	 */
	private void resetRace() {
		raceState 		= -1;
		segmentCounter 		= 0;
		gearIndex 		= 0;
		raceEnded 		= false;
		crashed 		= false;
		cinematic 		= false;
		paused 			= false;
		resultShown 	= false;
		firstFrame 		= true;

		backgroundOffset = 0;
		backgroundWidth = 0;
		backgroundHeight = 0;

		segmentFraction 	= 0;
		spawnCounter 	= 0;
		introSlide 		= 600;
		// introSlide 600 puts the car at row 188 + 62 = 250, below the 188-row clip, ready to
		// slide in.
		playerCar.y = 188 + ( introSlide * 62 / 600 );
		roadSampleIndex 	= 0;
		writeIndex 		= 0;
		lateralOffset 		= 0;
		cameraHeight  	= 0;
		cameraX = 0;
		cameraHeading 	= 0;
		cameraZ 	= 0;
		sinCamera 	= 0;
		cosCamera 	= 0;
		heading	= 0;
		roadHeading 			= 0;
		roadHeight 		= 0;
		lateralSpeed 	= 0;
		sidePush 		= 0;
		bobVelocity		= 0;
		bobPhase 		= 0;
		sinHeading 		= 0;
		cosHeading 		= 0;
		sinHeadingSide 	= 0;
		cosHeadingSide 	= 0;
		speed 			= 0;
		frameTicks 	= 0;

		titleBanner.active 			= true;
		elapsedTime 	= 0;
		messageShowing 	= false;
		rearOffset 		= 0;
		lapRecorded 	= false;
		newRecord 		= false;
		currentLapTime 	= 0;
		clockStopped 	= false;
		
		resetEventQueue();
		for ( int i = 0; i < 20; i++ ) {
			segmentWorldX[ i ] 			= 0;
			segmentWorldY[ i ] 			= 0;
			// Point i sits at Z (19 - i) * 512: point 0 at 9728 and point 19 at 0.
			segmentWorldZ[ i ] 			= ( 20 - i - 1 ) * 512;
			segmentShade[ i ] 			= 0;
			segmentDrawCommands[ i ][ 0 ] 	= 0;
			segmentPositions[ i ][ 0 ] 			= -1;
		}
		writeIndex = 19;
	}

	/**
	 * Runs one loading step and returns false; for any step other than 0..4 it releases the
	 * archive data and returns true. Step 3 reads the background from step 1 and the track from
	 * step 2, so the steps must run in order.
	 */
	public final boolean dispatchAction( int step ) 
	{
	     switch ( step ) {
        case 0:
            if ( RaceCanvas.instance.menuLoaded )
                RaceCanvas.instance.freeMenuImages();
            // resetRace here zeroes the positions and timers that step 3 relies on.
            resetRace();
            break;	
    	case 1:
    		titleBanner.place( 0, 88, 52 );
    		loadLevel();
    		break;	
    	case 2:
    		// The circuit stream is archive entry 5 + currentTrack; the file name is used only if
    		// that stream is null.
    		loadCircuit( CIRCUIT_FILES[ RaceCanvas.currentTrack ], DataReader.openStream( 5 + RaceCanvas.currentTrack ) );
    		DataReader.releaseBytes( 5 + RaceCanvas.currentTrack );
    		break;	
    	case 3:
    		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! START");
    		
    		// first time only: run a short scripted drive off-screen
    		if(firstRun){

    			System.out.println("SPER K MA VEZI !!!!!!!!!!!!!!11");
    			firstRun = false;
    			Graphics g;
    	    	// The warm-up draws into an off-screen 176 by 208 image, so nothing reaches the
    	    	// display.
    	    	Image renderImage = Image.createImage( 176, 208 );
    	        g = renderImage.getGraphics();
    	        // cinematic keeps the heading on the road and silences edge sounds during the
    	        // scripted drive.
    	        cinematic = true;
    	        
    	        spawnRivals();
    	        
	            // Warm-up pass that draws into an off-screen image. raceState becomes 1 only on
	            // the last iteration, frame = 21.
	            for (int frame=0; frame<22; frame++)
	            {
	            	if(frame > 20)
	            		raceState = 1;
	            	updateRace();
	            	// paint runs on frames 0, 10 and 20 of this loop.
	            	if (frame%10 == 0)
	            		paint( g );
	    		}
	            
	            System.out.println("misca");
	            // Simulated presses of three key codes follow, each held for ten update and paint
	            // frames and then released.
	            RaceCanvas.instance.keyPressed( -3 );
	            
	            for (int frame=0; frame<10; frame++)
	            {
	            	updateRace();
	            	paint( g );
	            }
	            
	            RaceCanvas.instance.keyReleased( -3 );

	            RaceCanvas.instance.keyPressed( -4 );
	            for (int frame=0; frame<10; frame++)
	            {
	            	updateRace();
	            	paint( g );
	            }
	            RaceCanvas.instance.keyReleased( -4 );
	            
	            RaceCanvas.instance.keyPressed( -2 );
	            for (int frame=0; frame<10; frame++)
	            {
	            	updateRace();
	            	paint( g );
	            }
	            RaceCanvas.instance.keyReleased( -2 );
	            
	            // Everything the warm-up changed is reset, and the title banner is put back for
	            // the real start.
	            resetRace();
	            titleBanner.setState( 0);
	            titleBanner.active = true;
				titleBanner.y = 52;
				raceState = -1;
    		}
    		
    		cinematic = false;
    		// Rivals are built again after the reset.
    		spawnRivals();
    		
    		// Outside raceState 1 a speed of 256 is not capped. The 40 updates therefore move the
    		// camera (256 * 200) >> 8 = 200 units per frame, scaled by cosHeading >> 8, which
    		// advances the road window; speed is zeroed afterwards.
    		speed = 256;
    		// backgroundWidth must be nonzero before updateRace takes backgroundOffset modulo it,
    		// and resetRace left it at 0.
    		backgroundWidth = backgroundImage.getWidth();
			backgroundHeight = backgroundImage.getHeight();
    		
			for (int frame=0; frame<40; frame++)
    			updateRace();
			speed = 0;
			backgroundWidth = backgroundImage.getWidth();
			backgroundHeight = backgroundImage.getHeight();
    		break;
    	case 4:
    		applyDifficulty();
    		break;
    	default:
    		DataReader.releaseAll( );
    		return true;
    	}
    	System.gc();
	    return false;
	}

	/**
	 * Queues a message id for drawMessage, running its side effect first. Id 2 removes one random
	 * rival from the race and stores it in targetRival; id 5 removes 1 to 3 rivals from index 3
	 * upward and lists them in announcedRivals. Id 0 does nothing, and a repeat of the id last
	 * queued is dropped, except for id 2.
	 */
	private void queueEvent(int eventId)
	{
		if ( eventId == 0 )
			return;
		
		switch ( eventId )
		{
			case 2:
				for ( int tries = 0; ; tries++ )
				{
					// Picks a random rival other than indices 0..2 that is still in the race and
					// outside segments 0..20, so rivals must hold at least 22 entries. When 100 draws
					// find none (the whole field in view), no crash is queued.
					if ( tries == 100 )
						return;
					// Indices 0..2 are skipped, and only a rival still racing whose segment is
					// outside 0..20 is taken.
					int rand = RaceCanvas.randomBelow( 22 );
					if ( rand <= 2 )
						continue;
					
					if ( !rivals[ rand ].outOfRace && !( rivals[ rand ].segment >= 0 && rivals[ rand ].segment <= 20 ) )
					{
						rivals[ rand ].outOfRace = true;
						targetRival = rand;
						break;
					}
				}
				
				break;
	
			case 5:
				int count = 1 + RaceCanvas.randomBelow( 3 ); 	// 1..3
				announcedRivals = new int[ count ];
				int c = 0;
				// When fewer free rivals exist than count, the remaining announcedRivals entries
				// stay 0.
				for ( int i = 3; i < rivals.length && count > 0; i++ )
				{
					if ( !rivals[ i ].outOfRace && !( rivals[ i ].segment >= 0 && rivals[ i ].segment <= 20 ) )
					{
						rivals[ i ].outOfRace = true;
						announcedRivals[ c++ ] = i;
						count--;
					}
				}
				break;
		}
	
		if ( eventWrite > 0 && eventId == eventQueue[ eventWrite ] && eventId != 2 )
			return;						// the same message is not queued twice in a row
		
		// eventWrite starts at -1, so the first id goes into slot 0; it wraps at 20, and a full
		// ring overwrites unread ids.
		eventWrite++;
		if ( eventWrite == 20 )
			eventWrite = 0;
	
		eventQueue[ eventWrite ] = eventId;
		// lastEventTime sets the start of the 15 s gap in maybeTriggerEvent.
		lastEventTime = RaceCanvas.frameTime;
	}

	/**
	 * Returns the id at eventRead and clears that slot, or returns -1 without advancing when the
	 * slot is empty.
	 */
	private int dequeueEvent() {
		int n;
		if ((n = eventQueue[eventRead]) == -1) {
			return -1;
		}

		eventQueue[eventRead] = -1;
		eventRead++;
		eventRead %= 20;
		return n;
	}
	
	/**
	 * Resets only the indices and timers; loadCircuit sets the slots themselves to -1.
	 */
	private void resetEventQueue() {
		eventWrite = -1;
		eventRead = 0;
		lastEventTime = -1;
		messageStart = -1;
		currentMessage = -1;
	}

	/**
	 * In raceState 1, once more than 15000 ms have passed since the last queued id, each frame
	 * draws n = randomBelow(10000). Below 2 it queues id 5 and from 2 to 9 it queues id 2, but
	 * only outside raceMode 0 with AI on. Every other draw passes 0, which queueEvent ignores.
	 */
	private void maybeTriggerEvent()
	{
		if ( raceState == 1 && RaceCanvas.frameTime - lastEventTime > 15000 )
		{
			int n = RaceCanvas.randomBelow(10000);
			int eventId = 0;
			
			if ( RaceCanvas.raceMode != 0 && aiEnabled )
			{
				if ( n < 2 )
					eventId = 5;
				else if ( n < 10 )
					eventId = 2;
			}

			queueEvent( eventId );
		}
	}

	/**
	 * Shows the current message for 2500 ms from messageStart. Once that expires, or when none is
	 * set, it restamps messageStart and takes the next id, so a dequeued message is timed from
	 * this frame and drawn from the next. Texts are texts[158 + id] and rival names texts[176 +
	 * index].
	 */
	private void drawMessage( Graphics g )
	{
		if ( currentMessage != -1 && RaceCanvas.frameTime - messageStart <= 2500 ) 
		{		
			switch ( currentMessage )
			{
				case 2:
					drawTextBox( g, RaceCanvas.texts[ 176 + targetRival ] + RaceCanvas.texts[ 158 + currentMessage ] );
					break;
					
				case 5:
					String announce = "" + RaceCanvas.texts[ 158 + currentMessage ] + ". ";
					
					// Lists every announced rival but the last, each followed by a comma; the last
					// is joined to texts[172].
					for ( int i = 0; i < announcedRivals.length - 1; i++ )
						announce += RaceCanvas.texts[ 176 + announcedRivals[ i ] ] + ", ";
					
					drawTextBox( g, announce + RaceCanvas.texts[ 176 + announcedRivals[ announcedRivals.length - 1 ] ] + " " + RaceCanvas.texts[ 172 ] );
					break;
					
				case 6:
					if ( newRecord )
						drawTextBox( g, RaceCanvas.texts[ 164 ] + " " + RaceCanvas.formatTime( currentLapTime ) + "|" + RaceCanvas.texts[ 165 ] );
					else
						drawTextBox( g, RaceCanvas.texts[ 164 ] + " " + RaceCanvas.formatTime( currentLapTime ) );
					
					break;
					
				default:
					drawTextBox( g, RaceCanvas.texts[ 158 + currentMessage ] );
					break;
			}
			messageShowing = true;
		}
		else
		{
			messageStart = RaceCanvas.frameTime;
			currentMessage = dequeueEvent();
			messageShowing = false;
		}
	}

	/**
	 * Draws a box at (6, 37), 163 wide, with the text wrapped to 160 pixels. The box is 30 tall
	 * for one or two lines, 45 for three and 60 for four or more, and a single line is centred
	 * vertically.
	 */
	private static void drawTextBox( Graphics g, String text )
	{
		int height = 30;
		String[] lines;

		lines = RaceCanvas.fontLarge.wrap( text, 160, " .!", '|' );
		
		if ( lines.length == 3 )
			height += 15;
		if ( lines.length > 3 )					// 4+ 
			height += 30;

		g.setColor( 0x080e2f );
		g.fillRect( 6, 37, 163, height );
		g.setColor( 0xff7b31 );
		g.drawRect( 6, 37, 163, height );
		if ( lines.length == 1 ) 
			RaceCanvas.fontSmall.drawLines( g, lines, 88, 37 + ( height - RaceCanvas.fontSmall.lineHeight ) / 2, RaceCanvas.fontSmall.lineHeight + 3, 1 );
		else		
			RaceCanvas.fontSmall.drawLines( g, lines, 88, 44, RaceCanvas.fontSmall.lineHeight + 3, 1 );
	}

	/**
	 * Steps one frame of the race: finish timing and the exit key, gear and rev values, drift and
	 * steering input, speed, camera movement, and the rider animation state. It then runs
	 * updateTrack and projects the 20 points, works out the car's lateral offset and edge
	 * collisions, updates rivals and race position, and handles lap timing and random events.
	 * paint draws the projected arrays and ring mapping that this leaves.
	 */
	public final void updateRace()
	{
		int steerStrength = 256, i, fl, j3;
		int whole, roadWidthAtCar;
		boolean steerLeft;
		int riderState = 3;
		boolean driftToggle, steerRight, driftOffRoad = false;

		// race just finished: stop the clock once
		if ( raceState == 2 && !clockStopped )
		{
			nowTime = RaceCanvas.frameTime;
			elapsedTime = ( int ) (nowTime - raceStartTime);
			clockStopped = true;
			
			if ( RaceCanvas.qualifying )
			{
				i = 0;
				// Qualifying grid slot: each 3000 ms over the limit moves the player one slot
				// back, up to 22. For example, elapsed 70000 against a limit of 62000 takes 3
				// steps and gives slot 3, and slot 0 adds a star for the track.
				long timeLimit = BEST_TIME_PER_TRACK[ RaceCanvas.currentTrack ] - Rival.startStagger * 2000;

				while ( elapsedTime > timeLimit && i < 22 )
				{
					timeLimit += 3000;
					i++;
				}

				playerSlot = i;
				if ( i == 0)
					RaceCanvas.trackStars[ RaceCanvas.currentTrack ]++;
				// In qualifying, the rest of this frame is skipped once the clock stops.
				return;
			}
		}
		
		if ( raceState == 3 || raceState == 2 )
		{
			// In raceState 2 or 3, a press of the 0x80010 keys leaves the race once no message is
			// showing. raceMode 0 returns to the menu; qualifying saves, sets lapCount to raceLaps
			// and restarts loading at step 0; otherwise the result is recorded.
			if ( (RaceCanvas.pressedKeys & 0x80010) != 0 && !messageShowing )
			{
				if ( RaceCanvas.raceMode == 0 )
				{
					RaceCanvas.gameState = 2;
					RaceCanvas.instance.loadMenuImages( true );
					RaceCanvas.instance.savedCursor = 0;
					RaceCanvas.instance.setScreen( 0 );
				}
				else if ( RaceCanvas.qualifying )
				{
					RaceCanvas.instance.persistGame( true );
					RaceCanvas.gameState = 4;
					RaceCanvas.instance.freeMenuImages( );
					RaceCanvas.loadStep = 0;
					lapCount = RaceCanvas.raceLaps;
					RaceCanvas.qualifying = false;
					aiEnabled = true;
				}
				else
				{
					RaceCanvas.instance.recordRaceResult( );
					RaceCanvas.gameState = 6;
				}
				
				RaceCanvas.scrollOffset = 0;
				RaceCanvas.resetInput( );
			}
			
			// raceState 3 does nothing further, while raceState 2 keeps simulating.
			if ( raceState == 3 )
				return;
		}

		// The first pair whose limit exceeds speed gives the gear; a speed of 256 or more matches
		// none and keeps the previous gear.
		for (i = 0; i < 6; i++)
		{
			if ( speed < gearThresholds[ i * 2 ] )
			{	
				gearIndex = ( short ) i;
				break;
			}
		}

		// revRatio is the position within the gear's speed band, in 1/256. Gear 1 has band
		// 32..100, so speed 66 gives (34 << 8) / 68 = 128.
		i = speed - revBands[ gearIndex * 2 ];
		// Gear 5's band runs from 170 to topSpeed + rearOffset, 85 wide at the defaults.
		if (gearIndex == 5)
			j3 = topSpeed + rearOffset - revBands[ gearIndex * 2 ];
		else
			j3 = revBands[ gearIndex * 2 + 1 ] - revBands[ gearIndex * 2 ];
			
		revRatio = ( i << 8 ) / j3;

		// Headings from the shade words, in 1/256 degree and negated; for example, points at 10
		// and 12 degrees with fraction 256 give -2816.
		fl = -( segmentShade[ 19 ] & 0xffffff00 );
		j3 = -( segmentShade[ 18 ] & 0xffffff00 );
		roadHeading = fl + ( j3 - fl ) * ( 512 - segmentFraction ) / 512;

		int previousHeading = heading;
		// When not drifting, driftToggle is set while the 0x80010 keys are held below displaySpeed
		// 170 in rider state 3 on the road; while drifting, it is set when those keys are released
		// on the road.
		if (!drifting)
			driftToggle = (RaceCanvas.heldKeys & 0x80010) != 0 && displaySpeed < 170 && playerCar.state == 3 && onRoad;
		else
			driftToggle = (RaceCanvas.heldKeys & 0x80010) == 0 && onRoad;
			
		if (drifting && !onRoad)
			driftOffRoad = true;
			
		// After the finish, the position decides the animation: first place keeps the toggle on,
		// second and third set crashed, and any other position returns to rider state 3.
		if ( raceState == 2 ) 
		{
			if ( firstFrame )
			{
				 firstFrame = false;
				 startTime = System.currentTimeMillis( );
			}
			
			if ( racePosition == 1 ){
				driftToggle = true;
			}else if ( racePosition != 3 && racePosition != 2 ){
				driftToggle = false;
				drifting = false;
				playerCar.setState( 3 );
			}
			else	{
				driftToggle = false;
				crashed = true;
			}
		}

		// Beginning a drift also needs 500 ms since the last drift ended, and countdownDone.
		if (!drifting && driftToggle && RaceCanvas.frameTime - lastDriftEndTime > 500)
		{																	// DRIFT BEGIN
			if ( countdownDone )
			{
				driftStartTime = RaceCanvas.frameTime;
				drifting = true;
				driftBegun = true;
				driftEnding = false;
			}
		}
		else if ( driftToggle && drifting && ( RaceCanvas.frameTime -  driftStartTime ) > 300 && ( ( RaceCanvas.frameTime - lastDriftEndTime ) > 300 ) && raceState < 2)
		{																	// DRIFT END
			// Ending a drift needs 300 ms both since it began and since the last end, and is not
			// allowed after the finish.
			lastDriftEndTime = RaceCanvas.frameTime;
			releaseTime =  RaceCanvas.frameTime;
			driftBegun = false;
			driftEnding = true;
		}
		else if ( driftOffRoad && ( RaceCanvas.frameTime - driftStartTime ) > 300 && ( RaceCanvas.frameTime - lastDriftEndTime ) > 300 && raceState < 2)
		{																	// DRIFT END when leaving the road
			lastDriftEndTime = RaceCanvas.frameTime;
			releaseTime = RaceCanvas.frameTime;
			driftBegun  = false;
			driftEnding = true;
		}
		
		// Steering is read from prevKeys and only in raceState 1, not while drifting or in rider
		// states 7 and 8; steering right also requires the 0x80010 keys to be up.
		steerLeft = ( RaceCanvas.prevKeys & 0x1008 ) != 0 && raceState == 1 && !drifting && playerCar.state != 7 && playerCar.state != 8;
		steerRight = ( RaceCanvas.prevKeys & 0x2020 ) != 0 && raceState == 1 && ( RaceCanvas.prevKeys & 0x80010 ) == 0 && !drifting && playerCar.state != 7 && playerCar.state != 8;
		
		if ( speed > 0 ) // steering
		{
			// Below speed 50, steering is scaled by speed: at 25 a frame turns (25 * 512) >> 8 =
			// 50, about 0.2 degree.
			if ( speed < 50 )
				steerStrength = speed;

			if ( cinematic )
			{
				heading = roadHeading;
			}
			else
			{
				// Full-strength steering adds (2 * 256 * 40 / 5) >> 8 = 16 to lateralSpeed per
				// frame, or 10 with slideRate 26.
				int slideRate = 40;				
				if ( difficulty == 1 )
					slideRate = 26;
	
				if ( steerLeft )
				{
					// At -100 or below, steering left halves lateralSpeed instead of turning.
					if ( lateralSpeed > -100 ){
						heading += ( steerStrength * steerStep) >> 8;
						// 6400 is 25 degrees on either side of the road heading.
						if ( heading > roadHeading + 6400 )
							heading = roadHeading + 6400;
					}else
						lateralSpeed /= 2;
					
					lateralSpeed += ( 2 * steerStrength * slideRate / 5 ) >> 8;
				}
				else if ( steerRight )
				{
					if ( lateralSpeed < 100 ) {
						heading -= ( steerStrength * steerStep) >> 8;
	
						if ( heading < roadHeading - 6400 )
							heading = roadHeading - 6400;
					}
					else
						lateralSpeed /= 2;
	
					lateralSpeed -= ( 2 * steerStrength * slideRate / 5 ) >> 8;
				}
				else
					lateralSpeed /= 2;
			}
		}
		
		int skidState = -1;
		skidding = false;
		
		// Braking with the 0x880 keys, when not drifting, also sets skidding and skid state 6.
		if ( ( RaceCanvas.prevKeys & 0x880 ) != 0 && !drifting )			// braking
		{
			skidding = true;
			skidState = 6;
			speed -= ( 10 * brakeRate ) >> 8;
			
			if ( speed < 0 )
				speed = 0;
		}
		else if ( raceState == 1 )
		{	
			int outOfTrack = 0;
			
			// friction while sliding sideways
			if ( absValue( lateralSpeed ) > 600 )
				outOfTrack = 1;
	
			// Speed drops by 1 per frame while lateralSpeed exceeds 600 in size.
			speed -= outOfTrack;
	
			if ( speed < 0 )
				speed = 0;
	
			// the gear table decides how much acceleration is accumulated per frame
			accelAccumulator 	+= ( accelRate * gearThresholds[ gearIndex * 2 + 1 ] );
			// For example, gear 0 with factor 4 adds 500: 256 of it raises speed by 1 and 244
			// carries to the next frame.
			whole   			= ( accelAccumulator & 0xffffff00 );
			accelAccumulator 		-= whole;
			// raceState is 1 here, so only the state test matters. On the road in a rider state
			// outside 2, 3, 4, 7, 9 and 10, speed grows only once a drift has begun, at double
			// rate; otherwise it grows by the whole units.
			if ( ( playerCar.state != 3 && playerCar.state != 10 && playerCar.state != 4 && playerCar.state != 2
					&& playerCar.state != 7 && playerCar.state != 9 || raceState != 1 && raceState != 2 ) && onRoad )
			{
				if (drifting && driftBegun)
					speed += 2 * ( whole >> 8 );
			}
			else
				speed += ( whole >> 8 );
			
			if ( speed > topSpeed )
				speed = topSpeed;
			
			if (resultShown || paused)
				speed = 0;
		}
	
		// heading >> 8 gives whole degrees for the table lookups.
		sinHeading = -sinDegrees( heading >> 8 );
		cosHeading 		= cosDegrees( heading >> 8 );
		sinHeadingSide 	= -sinDegrees( ( heading >> 8 ) + 90 );
		cosHeadingSide 	= cosDegrees( ( heading >> 8 ) + 90 );

		// forward motion along the heading plus the sideways push
		int x = ( cosHeading * ( ( speed * 200 ) >> 8 ) >> 8 ) + ( -cosHeadingSide * ( ( sidePush * 255 ) >> 8 ) >> 8 );
		// The first sum moves cameraZ and this one moves cameraX. Speed 128 gives a forward step
		// of 100 before sin/cos scaling, and sidePush is used once and then cleared.
		int y = ( sinHeading * ( ( speed * 200 ) >> 8 ) >> 8 ) + ( -sinHeadingSide * ( ( sidePush * 255 ) >> 8 ) >> 8 );
		sidePush = 0;
		cameraZ += x;
		cameraX += y;

		if ( difficulty == 0)
			displaySpeed =  (speed * 220) >> 8;
		else
			displaySpeed =  (speed * 240) >> 8;

		// Off the road above displaySpeed 25, drifting stops and only slips beyond ±100 lean the
		// rider. Otherwise, before the finish, lean states 0..2 and 4..6 follow lateralSpeed and
		// displaySpeed thresholds.
		if ( !onRoad && displaySpeed > 25 ) {
			drifting = false;
			if ( lateralSpeed < -100 )
				riderState = 4;
			else if ( lateralSpeed > 100)
				riderState = 2;
		}
		else if ( raceState < 2 )
		{
			// lean according to sideways speed
			if ( lateralSpeed < -200 && displaySpeed > 100 )
				riderState = 6;
			else if ( lateralSpeed < -120 && displaySpeed > 75 )
				riderState = 5;
			else if ( lateralSpeed < -50 && displaySpeed > 50 )
				riderState = 4;
			else if ( lateralSpeed > 200 && displaySpeed > 100 )
				riderState = 0;
			else if ( lateralSpeed > 120 && displaySpeed > 75 )
				riderState = 1;
			else if ( lateralSpeed > 50 && displaySpeed > 50 )
				riderState = 2;
		}

		// Animation Update
		if ( raceState == 0 || raceState == -1 ) {
				// Before the start (raceState -1 or 0), the rider shows state 10, frame 0.
				riderState = 10;
				playerCar.frame = 0;
		}
	
		if ( raceState == 1 && introPlayed && !countdownDone && !countdownStarted )
		{
			// Stamped once, on the first racing frame after the intro has finished.
			countdownStartTime = RaceCanvas.frameTime;
			countdownStarted = true;
		}
		
		if ( raceState == 1 && !countdownDone ) {
			riderState = 7;
			if ( RaceCanvas.frameTime - countdownStartTime > 1000 ){
				countdownDone = true;
				riderState = 3;
			}
		}
	
		if ( raceState == 1 && !introPlayed )
		{												
			riderState = 9;
			// The increment keeps displaySpeed above 0, so the state 10 override below does not
			// replace intro state 9.
			displaySpeed++;
			if ( playerCar.frame == 1 ) 	{
				introPlayed = true;
				countdownDone = false;
			}
		}
		
		if (displaySpeed == 0) {
			riderState = 10;
			playerCar.frame = 0;
			drifting = false;	
		}else if ( drifting ){
			if ( driftBegun ) {
				// A drift shows state 7 for its first 300 ms or at displaySpeed 100 or less, then
				// state 8; when it ends, state 7 holds for 50 ms before the drift flags clear.
				if ( RaceCanvas.frameTime - driftStartTime < 300 || displaySpeed <= 100 )
					riderState = 7;
				else
					riderState = 8;
			}
			if ( driftEnding ){
				if ( RaceCanvas.frameTime - releaseTime < 50 ) {
					riderState = 7;
				} else {
					riderState = 3;
					drifting = false;
					driftBegun = false;
					driftEnding = false;
				}
			}
		}

		if ( crashed )
			riderState = 14;
		
		// a state that was just left is only re-entered after 300 ms
		if ( !paused && (playerCar.state != riderState) )
		{
			// A new state is entered at once, but a return to the state just left waits until 300
			// ms after the last change; for example, leaving 3 for 4 at time t allows 3 again only
			// after t + 300.
			if ( riderState != previousState ) 
			{
				previousState = playerCar.state;
				playerCar.setState( riderState );
				lastStateChange = RaceCanvas.frameTime;
			}
			else if ( RaceCanvas.frameTime - lastStateChange > 300 )
			{
				previousState = playerCar.state;
				playerCar.setState( riderState );
				lastStateChange = RaceCanvas.frameTime;
			}
		}

		// States 0..8 and 14 flicker between frames 0 and 1.
		if ( (riderState >=0 && riderState <= 8) || riderState == 14)
			 playerCar.frame = RaceCanvas.randomBelow( 2 );
		// END Animation Update
		
		cameraHeading 	= heading;
		// updateTrack recomputes cameraHeight after any shift.
		cameraHeight 	= segmentWorldY[ 18 ] + ( segmentWorldY[ 19 ] - segmentWorldY[ 18 ] ) * segmentFraction / 512;
		sinCamera	= sinHeading;
		cosCamera 	= cosHeading;
		
		// Called after movement and before projection, so the projected points reflect this
		// frame's shift.
		updateTrack();
		
		// project the segments, stopping at the first one that leaves the screen
		clipSegment = 0;
		// Projects from the nearest point 19 to the far point 0. A break leaves the farther points
		// with last frame's values.
		for ( int n = 19; n >= 0; n-- )
		{
			i = segmentWorldX[ n ] - cameraX;
			j3 = segmentWorldY[ n ] - cameraHeight;
			fl = segmentWorldZ[ n ] - cameraZ;
			
			// Rotates the world offset into camera space: side is the sideways offset and depth
			// the distance ahead.
			int side 	= ( fl * sinDegrees( cameraHeading >> 8 ) >> 8 ) + ( i * cosDegrees( cameraHeading >> 8 ) >> 8 );
			// Rotates the world offset by the camera heading; viewY then adds cameraDepth and
			// introSlide.
			int depth 	= ( fl * cosDegrees( cameraHeading >> 8 ) >> 8 ) - ( i * sinDegrees( cameraHeading >> 8 ) >> 8 );

			viewX = side;
			viewY = j3;
			viewZ = depth;
			viewY += cameraDepth + introSlide;
			
			if ( viewZ == 0 )
				viewZ = 1;
			// The half width is 132800 / depth, for example 259 at depth 512. x scales by 160 /
			// depth from column 88 and y by 80 / depth from horizonY, so an offset of 600 at depth
			// 1024 lands 46 rows below the horizon.
			screenWidth[ n ] = 132800 / viewZ << 8 | segmentShade[ n ] & 0xff;
			screenX[ n ] = 88 + ( viewX * 40960 >> 8 ) / viewZ;
			screenY[ n ] = horizonY + ( viewY * 20480 >> 8 ) / viewZ;
            // Only for the 17 farther points: when a point's road span leaves the screen sideways
            // while lying lower than the nearer point, projection stops. screenY[0] then takes the
            // nearer point's row for the ground gradient, and road and fill drawing starts at
            // clipSegment.
            if ( n < 17 && ( ( screenX[ n ] < 0 ) || ( screenX[ n ] + ( 2 * screenWidth[ n ] ) > 176 ) ) && screenY[ n ] > screenY[ n + 1 ] )
            {
                   screenY[ 0 ] = screenY[ n + 1 ];
                   clipSegment = n + 1;
                   break;
			}
   		}

		// Full road width at the car, interpolated between points 17 and 18 and doubled; half
		// widths 100 and 140 with fraction 256 give 240.
		roadWidthAtCar = ( screenWidth[ 17 ] >> 8) + ( ( screenWidth[ 18 ] >> 8 ) - ( screenWidth[ 17 ] >> 8 ) ) * segmentFraction / 512 << 1;
		// After the finish, lateralOffset eases 10 toward 0 per frame. Otherwise it is the road
		// centre's offset from column 88 divided by roadWidthAtCar: a centre at 58 and width 240
		// give (30 << 8) / 240 = 32.
		if ( raceState == 2 ) 
		{
			if ( lateralOffset < -10 )
				lateralOffset += 10;
			else if ( lateralOffset > 10 )
				lateralOffset -= 10;				
		}else
			lateralOffset = ( 88 - ( screenX[ 17 ] + ( screenX[ 18 ] - screenX[ 17 ] ) * segmentFraction / 512 ) << 8 ) / roadWidthAtCar;

		// road edge types of the segment under the car
		int edgeInfo = segmentEdges[ absValue( ( spawnCounter - 20 + 1 ) % roadLength ) ];

		// Edge data of the segment under the car, (spawnCounter - 19) modulo roadLength made
		// positive; spawnCounter 5 with roadLength 100 reads segment 14.
		int leftEdgeType = ( edgeInfo & 0xff000000 ) >> 24;
		int leftEdge = ( edgeInfo & 0xff0000 ) >> 16;
		int rightEdgeType = ( edgeInfo & 0xff00 ) >> 8;
		int rightEdge = ( edgeInfo & 0xff );

		// The left edge is negated so both edges compare with the signed lateralOffset; a raw 100
		// becomes -100.
		leftEdge *= -1;
  		
        if ( lateralOffset < 0 )
        {	
			// Left edge types: type 1 acts within 16 of the edge (for a raw 100, between -116 and
			// -84 exclusive), halving speed and pushing back. Type 2 acts in the same band,
			// setting speed to 20 with a push 20 times as large. Type 3 acts past the edge,
			// halving speed, or stopping the car beyond 32 past it.
			switch ( leftEdgeType )
			{
	            case 1:
	                if ( lateralOffset < ( leftEdge + 16 ) && lateralOffset > ( leftEdge - 16 ) ) {
	                    speed /= 2;
	                    lateralSpeed = -40;
	                    heading += -768;
	                    sidePush = 0xff;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
	
	            case 2:
	                if ( lateralOffset < ( leftEdge + 16 ) && lateralOffset > ( leftEdge - 16 ) ) {
	                    speed = 20;
	                    sidePush = 0xff * 20;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
	
	            case 3:
	                if ( lateralOffset < ( leftEdge - 32 ) ) {
	                    speed = 0;
	                    lateralSpeed = -40;
	                    heading += -768;
	                    sidePush = 0xff * 2;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                } else if ( lateralOffset < leftEdge ) {
	                    speed /= 2;
	                    lateralSpeed = -40;
	                    heading += -768;
	                    sidePush = 0xff;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
			}
        } 
        else
        {
			// Mirror of the left case, with the signs of lateralSpeed, heading and sidePush
			// reversed.
			switch ( rightEdgeType )
			{
	            case 1:
	                if ( lateralOffset < ( rightEdge + 16 ) && lateralOffset > ( rightEdge - 16 ) ) {
	                    speed /= 2;
	                    lateralSpeed = 40;
	                    heading += 768;
	                    sidePush = -0xff;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
	
	            case 2:
	                if ( lateralOffset < ( rightEdge + 16 ) && lateralOffset > ( rightEdge - 16 ) ) {
	                    speed = 20;
	                    sidePush = -0xff * 20; 
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
	
	            case 3:
	            	if ( lateralOffset > ( rightEdge + 32 ) ) {
	                    speed = 0;
	                    lateralSpeed = 40;
	                    heading += 768;
	                    sidePush = -0xff * 2;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                } else if ( lateralOffset > rightEdge ) {
	                    speed /= 2;
	                    lateralSpeed = 40;
	                    heading += 768;
	                    sidePush = -0xff;
	                    if (!cinematic)
	                    	RaceCanvas.soundManager.play(1, 1);
	                }
	                break;
			}
        }
        
  		// skidding far from the road centre
  		if ( ( ( segmentIndex % roadLength ) < 5 || ( segmentIndex % roadLength ) > 10 ) && ( ( lateralOffset < -120 || lateralOffset > 120 ) && speed > 30 ) )
  		{
			// Far from the centre (beyond ±120 above speed 30) and outside segments 5..10 of the
			// lap, speed keeps 250/256 per frame. The skid effect takes state 0 or 1 by side, or 2
			// beyond ±150, each plus turnOffset.
			speed = ( speed * 250 ) >> 8;

			skidding = true;

			if ( absValue( lateralOffset ) > 150 ) {
				skidState = 2 + turnOffset;
			} else {
				if ( lateralOffset < 0 )
					skidState = 0 + turnOffset;
				if ( lateralOffset > 0 )
					skidState = 1 + turnOffset;
			}
  		}
	
		// skidFx changes state only when the chosen state differs, so its animation is not
		// restarted every frame.
		if ( skidState != -1 && skidFx.state != skidState )
			skidFx.setState( skidState );

		j3 = heading - previousHeading;

		if ( !cinematic )
		{
			// Turning adds side drift: a heading change of 512 gives (512 << 8) / 1792 = 73, which
			// becomes 57 at speed 200.
			sidePush += ( j3 << 8 ) / 1792;
			sidePush = ( sidePush * speed ) >> 8;
		}
		
		// Four background widths per full turn: a 90-degree heading (23040) with width 176 scrolls
		// 176 pixels, which the modulo wraps to 0. Negative headings keep a negative remainder,
		// which paint handles.
		backgroundOffset = ( 4 * heading * backgroundWidth / 360 ) >> 8;
		backgroundOffset = backgroundOffset % backgroundWidth;
		// trackPosition below adds the part of the current segment already covered.
		segmentIndex = segmentCounter - 20 + 2;
		
		trackPosition = ( segmentIndex * 512 ) + ( 512 - segmentFraction );
		if ( aiEnabled )
		{
			// Position is recounted from 1 each racing frame as the rivals update.
			if ( raceState == 1 )
				racePosition = 1;
			
			int minRivalZ = -1;
			// update rivals
			for ( int n = 0; n < rivals.length; n++ )
			{
				if ( !rivals[ n ].outOfRace )
				{
					rivals[ n ].selected = false;
					rivals[ n ].update( );
					rivalAhead[ n ] = rivals[ n ].distanceAhead;
					rivalDepth[ n ] = rivals[ n ].depth;
	
					if ( raceState == 1 )
					{			
						// A rival with distanceAhead > 60 counts as ahead of the player.
						if ( rivalAhead[ n ] > 60 )
						{
							racePosition++;
						} 
						else if ( minRivalZ == -1 || minRivalZ > rivalDepth[ n ] )
						{
							minRivalZ = rivalDepth[ n ];
						}
		
						// In raceMode 0 the single rival is kept near the player: more than 1024
						// behind moves it 15360 forward, and more than 15360 ahead moves it back
						// 16384.
						if ( RaceCanvas.raceMode == 0 )		 // Time trial
						{
							// keep the ghost rival within range of the player
							if ( rivalAhead[ n ] < -1024 )
								rivals[ 0 ].place( 0, rivals[ 0 ].distance + 15360 );
							else if ( rivalAhead[ n ] > 15360 )
								rivals[ 0 ].place( 0, rivals[ 0 ].distance - 16384 );
						}
					}
				}
			}
		
			// mark up to six nearest rivals
			for ( int pass = 0; pass < 6; pass++ )
			{
				// Selects up to six rivals with the smallest positive depth; each pick sets its
				// rivalDepth to -1 so the next pass skips it.
				int nearestDepth = -1, nearest = -1;
					
				for ( int n = 0; n < rivals.length; n++ )
				{
					if ( rivalDepth[ n ] > 0 && ( rivalDepth[ n ] < nearestDepth || nearestDepth == -1 ) )
					{
						nearestDepth = rivalDepth[ n ];
						nearest = n;
					}
				}
				
				if ( nearest == -1 )
					break;
				
				rivalDepth[ nearest ] = -1;
				rivals[ nearest ].selected = true;
			}
		
			if ( raceState == 1 && racePosition != lastPosition )
			{
				// Id 4 is queued when the player takes first place with the nearest non-leading
				// rival's depth below -300, outside raceMode 0, except while a player from slot 0
				// is still before segment 2.
				if ( racePosition == 1 && lastPosition != 1 && minRivalZ < -300 && RaceCanvas.raceMode != 0 && ( playerSlot != 0 || segmentIndex >= 2 ) )
					queueEvent( 4 );
				
				lastPosition = racePosition;
			}
		
			// rivals push each other sideways
			int rear;
			int front;
			
			// Rivals closer than 1024 in distance and 100 in offset, both on points 1..19, push
			// apart. The rear one moves 22 away from the front one, unless it is within 110 of its
			// side's limit, in which case it moves 22 toward it. Both orders of each pair are
			// visited.
			for ( int n = 0; n < rivals.length; n++ )
			{
				if ( !rivals[ n ].outOfRace && rivals[ n ].segment > 0 && rivals[ n ].segment < 20 )
				{
					for ( int m = 0; m < rivals.length; m++ )
					{
						if ( !rivals[ m ].outOfRace && rivals[ m ].segment > 0 && rivals[ m ].segment < 20 && n != m
								&& absValue( rivals[ n ].distance - rivals[ m ].distance ) < 1024 && absValue( rivals[ n ].offset - rivals[ m ].offset ) < 100 )
						{ 
							rear = m; 
							front = n;
							
							if ( rivals[ n ].distance < rivals[ m ].distance ) 
							{
								rear = n; 
								front = m;
							}
							
							if ( rivals[ rear ].offset < rivals[ front ].offset )
							{
								if ( rivals[ rear ].offset <= -110 )
								{
									rivals[ rear ].offset += 22;
									continue;
								}
							}
							else if ( rivals[ rear ].offset < 110 )
							{
								rivals[ rear ].offset += 22;
								continue;
							}
							rivals[ rear ].offset -= 22;
						}
					}
				}
			}
		}
	
		if ( lateralOffset >= -125 && lateralOffset <= 125 )
			onRoad = true;
		else
			onRoad = false;
		
		if ( !paused ) 
		{
			if ( !onRoad && displaySpeed > 0 ) 
			{
				// shake the car while off the road
				introSlide = ( introSlide + 1 ) % 2;
				// introSlide alternates between 51 and 0, so the car sits at row 195 or 188;
				// projection also adds it to viewY, which shakes the view.
				introSlide *= 51;
				playerCar.y = 188 + ( introSlide * 7 / 51 );
			}
			else if ( raceState == 1 )
			{
				playerCar.y = 188;
				playerCar.x = 88;
			}
		}
		
		// Beyond ±200 the car is pushed back by 100 and its heading is set 3 degrees off the road;
		// the hit sound plays if no sound is playing.
		if ( lateralOffset < -200 )
		{
			sidePush += 100;
			lateralSpeed = -40;
			heading = roadHeading - 768;
			
			if (!cinematic && !Sfx.isPlaying())
			    RaceCanvas.soundManager.play(1, 1);
		
		} else if ( lateralOffset > 200 ) {
			sidePush -= 100;
			lateralSpeed = 40;
			heading = roadHeading + 768;
			
			if (!cinematic && !Sfx.isPlaying())
			    RaceCanvas.soundManager.play(1, 1);
		}
		
		segmentIndexMod = segmentIndex % roadLength;
		if (raceState != 1 || RaceCanvas.racePaused || displaySpeed == 0)
		    skidding = false;
		
		// Lap bookkeeping runs once each time the car reaches segment 0, guarded by lapRecorded.
		// fl counts laps from segmentIndex, and at fl 0 neither the track record nor lapStartTime
		// changes.
		if ( segmentIndexMod == 0 ) {			// on the start/finish line
			if ( !lapRecorded ) 
			{
				long now = RaceCanvas.frameTime;
			
				if ( lapsCompleted < lapCount )
					currentLapTime  = now - lapStartTime;
				
				fl = segmentIndex / roadLength;
				// A track record needs a completed lap and a time below the stored best, or no
				// stored best (-1).
				if ( ( RaceCanvas.trackBestTime[ RaceCanvas.currentTrack ] > currentLapTime || RaceCanvas.trackBestTime[ RaceCanvas.currentTrack ] == -1 ) && fl > 0 )
				{
					RaceCanvas.trackBestTime[ RaceCanvas.currentTrack ] = (int) currentLapTime;
					newRecord = true;
				}
				else
					newRecord = false;
				
				if ( bestLapTime > currentLapTime )
					bestLapTime = currentLapTime;
				
				lapRecorded = true;
				
				if ( fl > 0 )
				{
					lapStartTime = now;

					// Id 6 announces the lap time for every lap but the last.
					if ( fl < lapCount )
						queueEvent( 6 );
				}
			}
		} 
		else 
		{
			lapRecorded = false;
		}
		
		maybeTriggerEvent(); 

		try
		{
			// The rider animation advances only above speed 15 and while the race is not paused.
			if ( speed > 15 && !RaceCanvas.racePaused && !paused )
				playerCar.update( riderOverlay, false );
		}
		catch ( Exception ex )
		{
			System.out.println( "LIFE IS LIFE" );
		}
	}

	/**
	 * Draws five white lines from 15 rows above the car to 30 rows below it; each line's lower end
	 * is twice as far from column 88 as its upper end.
	 */
	private void drawSparks( Graphics g )
	{
		int sparks = 5;
		int x, y;
		int fromY = playerCar.y - 15;
		int toY = playerCar.y + 30;
		
		for( int i = 0; i < sparks; i++ )
		{
			x = DataReader.nextRange( 30 );
			y = DataReader.nextRange( 7 );
			g.setColor( 0x00ffffff );
			g.drawLine( 88 + x, fromY + y, 88 + 2 * x, toY );
		}
	}
	
	/**
	 * Draws six black lines at random angles around (88, 104), running from radius 78 to radius
	 * 118, both plus the same jitter.
	 */
	private void drawStreaks( Graphics g )
	{
		int streaks = 6;
		int angle, x1, y1, x2, y2, jitter;
		
		for ( int i = 0; i < streaks; i++ ) 
		{
			angle = RaceCanvas.randomBelow( 360 );
			jitter = DataReader.nextRange( 10 );
			
			x1 = ( ( sinDegrees( angle ) ) * ( 78 + jitter ) ) >> 8;
			y1 = ( ( cosDegrees( angle ) ) * ( 78 + jitter ) ) >> 8;
			x2 = ( ( sinDegrees( angle ) ) * ( 118 + jitter ) ) >> 8;
			y2 = ( ( cosDegrees( angle ) ) * ( 118 + jitter ) ) >> 8;
			
			g.setColor( 0x0 );
			g.drawLine( 88 + x1, 104 + y1, 88 + x2, 104 + y2 );
		}
	}
	
	/**
	 * Renders one frame from the state that updateRace left. It draws the sky, the scrolled
	 * background and a five-band gradient to the ground, then roadside fills and road scanlines
	 * from clipSegment toward the car, then rivals and object draw commands far to near with fog.
	 * Next come the rider and effects, and the timers for the intro slide, paused animation and
	 * title banner, which change raceState. It finishes with the HUD, messages and result text.
	 */
	public final void paint( Graphics g )
	{
		int fillType, fillColor, x0, y0, x1, y1, shade, color, blend, y, bandTop;
		
		g.setClip( 0, 0, 176, 208 );
		// The second clip replaces the first, limiting drawing to the top 188 rows until a later
		// clip replaces it.
		g.setClip( 0, 0, 176, 188 );
		
		g.setColor( skyColor );
		// The sky fills down to horizonY, 104 rows at the default.
		g.fillRect( 0, 0, 176, 208 - horizonY );

		// With screenId 7, the pause panel rows are also excluded.
		if ( RaceCanvas.screenId == 7 )
			g.setClip( 0, GameConstants.PAUSE_PANEL_HEIGHT, 176, 208 - GameConstants.PAUSE_PANEL_HEIGHT );
		
		g.setColor( horizonColor );
		g.fillRect( 0, horizonY, 176, backgroundHeight - screenY[ 0 ] );

		// 'Parallax' background offset
		if ( backgroundOffset == 0 )
			g.drawImage( backgroundImage, backgroundOffset, horizonY - backgroundHeight + 4, 0 );
		else
		{
			// Draws the image in two wrapped pieces: with width 352 and offset -50, columns
			// 50..351 go to x 0 and columns 0..49 to x 302.
			if ( backgroundOffset < 0 )
			{
				g.drawRegion( backgroundImage, -backgroundOffset, 0, backgroundWidth + backgroundOffset, backgroundHeight, Sprite.TRANS_NONE, 0, horizonY - backgroundHeight + 4, 0 );
				g.drawRegion( backgroundImage, 0, 0, -backgroundOffset, backgroundHeight, Sprite.TRANS_NONE, backgroundWidth + backgroundOffset, horizonY - backgroundHeight + 4, 0 );
			} else
			{
				g.drawRegion( backgroundImage, 0, 0, backgroundWidth - backgroundOffset, backgroundHeight, Sprite.TRANS_NONE, backgroundOffset, horizonY - backgroundHeight + 4, 0 );
				g.drawRegion( backgroundImage, backgroundWidth - backgroundOffset, 0, backgroundOffset, backgroundHeight, Sprite.TRANS_NONE, 0, horizonY - backgroundHeight + 4, 0 );
			}
		}
		
		// gradient from horizon colour to ground colour
		y = 0;
		// Band z covers screenY[0] + z² to screenY[0] + (z + 1)², so the bands are 1, 3, 5, 7 and
		// 9 rows tall, the first starting at horizonY + 4. The blend steps by 51/256 toward the
		// ground colour.
		for ( int z = 0; z < 5; z++ )
		{
			blend = ( z << 8 ) / 5; 
			color = ( ( ( ( horizonR * ( 0x00ff - blend ) ) >> 8 ) + ( ( groundR * blend ) >> 8 ) ) << 16 )
				| ( ( ( ( horizonG * ( 0x00ff - blend ) ) >> 8 ) + ( ( groundG * blend ) >> 8 ) ) << 8 )
				| ( ( ( horizonB * ( 0x00ff - blend ) ) >> 8 ) + ( ( groundB * blend ) >> 8 ) );
			g.setColor( color );
			bandTop = screenY[ 0 ] + ( z * z );
			y = screenY[ 0 ] + ( ( z + 1 ) * ( z + 1 ) );
			if ( z == 0 )
				bandTop = horizonY + 4;
			if ( y > 208 )
				y = 208;
			g.fillRect( 0, bandTop, 176, y - bandTop );
		}
		
		g.setColor( groundColor );
		g.fillRect( 0, y, 176, 208 - y );
		
		int roadBottom = 1000;			// lowest screen row covered by the full-width road colour
		for ( int seg = clipSegment; seg < 19; seg++ )
		{	
			// Ring slot of point seg, the same mapping that updateTrack writes with.
			int slot = ( seg + writeIndex + 1 ) % 20;
			
			if ( segmentPositions[ slot ][ 0 ] >= 0 )
			{
				x0 = screenX[ seg ];
				y0 = screenY[ seg ];
				x1 = screenX[ seg + 1 ];
				y1 = screenY[ seg + 1 ];
				if ( y1 > 208 )
					y1 = 208;
				
				fillType = segmentPositions[ slot ][ 0 ];
				fillColor = segmentPositions[ slot ][ 1 ];
				
				// Farther points are darker: seg 0 gives 53/256 of the fill colour and seg 18
				// gives 245/256.
				shade = ( ( seg + 5 ) << 8 ) / 24;
				color = ( ( ( fillColor & 0x00ff0000 ) >> 16 ) * shade >> 8 << 16 ) | ( ( ( fillColor & 0x0000ff00 ) >> 8 ) * shade >> 8 << 8 )
						| ( ( fillColor & 0x000000ff ) * shade >> 8 );
			
				g.setColor(color);
				
				// Fill types: 0 is full width, 1 lies right of x0, 2 lies left of x0, and 4 is a
				// fogged block from the road's right edge up to the top; other types draw nothing.
				switch ( fillType )
				{	
	                case 0:
	                    g.fillRect( 0, y0, 176, y1 - y0 );
	                    break;
	
	                case 1:
	                	g.fillRect( x0, y0, 176 - x0, y1 - y0 );
	                    break;
	
	                case 2:
	                	g.fillRect( 0, y0, x0, y1 - y0 );
	                    break;
	
	                case 4:
	                {
	                	// fog is (seg << 8) / 19, so seg 0 shows pure fog colour and seg 18 keeps
	                	// 242/256 of the fill.
	                	int fog = ( seg << 8 ) / 19;
	                	g.setColor( ( fogR * ( 255 - fog ) >> 8 ) + ( ( ( color & 0xff0000 ) >> 16 ) * fog >> 8 ) << 16
	                			| ( fogG * ( 255 - fog ) >> 8 ) + ( ( ( color & 0xff00 ) >> 8 ) * fog >> 8 ) << 8
	                			| ( fogB * ( 255 - fog ) >> 8 ) + ( ( color & 0xff ) * fog >> 8 ) );
	                	int dx0 = screenWidth[ seg ] >> 8;
	                	g.fillRect( x0 + dx0, 0, x1 + ( screenWidth[ seg + 1 ] >> 8 ) - x0 - dx0, y1 + 1 );
	                	break;
	                }

	                default:
	                	break;
				}
			}

			// road surface, one scanline at a time
			if ( seg >= 3 && seg < 19 )
			{
				// Road rows for points 3..18: the centre and half width step per row in 8.8, and
				// each line is narrowed by an inset taken from the low byte of screenWidth.
				int roadX = screenX[ seg ];
				int halfW = screenWidth[ seg ] >> 8;
				int rowY = screenY[ seg ];
				int rows = screenY[ seg + 1 ] - screenY[ seg ];
				if ( rows > 0 )
				{
					int stepX = ( screenX[ seg + 1 ] - roadX << 8 ) / rows;
					int stepW = ( ( screenWidth[ seg + 1 ] >> 8 ) - halfW << 8 ) / rows;
					for ( int r = 0; r < rows && rowY + r <= 208; r++ )
					{
						int w = halfW + ( r * stepW >> 8 );
						int cx = roadX + ( r * stepX >> 8 );
						int inset = w * ( screenWidth[ seg ] & 0xff ) >> 8;
						// Rows 48 pixels wide or less are solid stripeColorB, and rows 500 or
						// wider are solid stripeColorA and record roadBottom. Other rows use the
						// pre-scaled band: for example, width 274 picks band (226 * 64) / 452 =
						// 32, which is 274 wide.
						if ( w << 1 <= 48 )
						{
							g.setColor( stripeColorB );
							g.drawLine( cx - ( w - inset ), rowY + r, cx + ( w - inset ), rowY + r );
						}
						else if ( w << 1 >= 500 )
						{
							g.setColor( stripeColorA );
							g.drawLine( cx - ( w - inset ), rowY + r, cx + ( w - inset ), rowY + r );
							roadBottom = rowY + r;
						}
						else
						{
							int band = ( ( w << 1 ) - 48 ) * 64 / 452;
							// The texture alternates per point and shifts with spawnCounter, so
							// the stripes move as points pass.
							g.drawImage( roadBands[ ( spawnCounter + seg ) % 2 ][ band ], cx - roadBandOffsets[ band ], rowY + r, 0 );
						}
					}
				}
			}
		}

		// Fills from the last full-width row down to row 188; with no such row, roadBottom stays
		// 1000 and nothing is drawn.
		for ( int k = 0; k < 188 - roadBottom; k++ )
		{
			g.setColor( stripeColorA );
			g.drawLine( 0, roadBottom + k, 176, roadBottom + k );
		}

		// rivals and roadside objects, far to near
		for ( int seg = 0; seg < 19; seg++ )
		{
			nearX = screenX[ seg ];
			nearY = screenY[ seg ];
			nearWidth = screenWidth[ seg ] >> 8;
			farX = screenX[ seg + 1 ];
			farY = screenY[ seg + 1 ];
			farWidth = screenWidth[ seg + 1 ] >> 8;
			spanY = farY - nearY + 1;
			spanWidth = farWidth - nearWidth + 1;
			spanX = farX - nearX + 1;

			if ( aiEnabled )
			{
				for ( int r = 0; r < rivals.length; r++ )
				{
					// Rivals on point seg + 1 are drawn first, then this segment's objects.
					if ( rivals[ r ].segment == seg + 1 )
						rivals[ r ].draw( g );
				}
			}

			int slot = ( seg + writeIndex + 1 ) % 20;
			// The nearest segment's objects are not drawn.
			if ( segmentDrawCommands[ slot ][ 0 ] > 0 && seg < 18 )
			{
				int[] cmd = segmentDrawCommands[ slot ];
				int pos = 1;
				for ( int part = 0; part < cmd[ 0 ]; part++ )
				{
					switch ( cmd[ pos ] )
					{
						case 0:		// triangle
						{
							pos++;
							int c = cmd[ pos++ ];
							int fog = ( seg << 8 ) / 19;
							g.setColor( ( fogR * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff0000 ) >> 16 ) * fog >> 8 ) << 16
									| ( fogG * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff00 ) >> 8 ) * fog >> 8 ) << 8
									| ( fogB * ( 255 - fog ) >> 8 ) + ( ( c & 0xff ) * fog >> 8 ) );
							int dx0 = cmd[ pos++ ];
							int dy0 = cmd[ pos++ ];
							int t0 = cmd[ pos++ ];
							int dx1 = cmd[ pos++ ];
							int dy1 = cmd[ pos++ ];
							int t1 = cmd[ pos++ ];
							int dx2 = cmd[ pos++ ];
							int dy2 = cmd[ pos++ ];
							int t2 = cmd[ pos++ ];
							// Each point lies t / 256 along the span, and the offsets dx and dy
							// are in 1/256 of the local half width. For example, t 128 with widths
							// 40 and 60 gives w 50 (spanWidth 21), and dx 256 lands 50 pixels to
							// the right.
							int w0 = nearWidth + ( spanWidth * t0 >> 8 );
							int px0 = nearX + ( spanX * t0 >> 8 );
							int py0 = nearY + ( spanY * t0 >> 8 );
							int w1 = nearWidth + ( spanWidth * t1 >> 8 );
							int px1 = nearX + ( spanX * t1 >> 8 );
							int py1 = nearY + ( spanY * t1 >> 8 );
							int w2 = nearWidth + ( spanWidth * t2 >> 8 );
							g.fillTriangle( px0 + ( dx0 * w0 >> 8 ), py0 + ( dy0 * w0 >> 8 ),
									px1 + ( dx1 * w1 >> 8 ), py1 + ( dy1 * w1 >> 8 ),
									nearX + ( spanX * t2 >> 8 ) + ( dx2 * w2 >> 8 ),
									nearY + ( spanY * t2 >> 8 ) + ( dy2 * w2 >> 8 ) );
							break;
						}
						case 1:		// rectangle
						{
							pos++;
							int c = cmd[ pos++ ];
							int fog = ( seg << 8 ) / 19;
							g.setColor( ( fogR * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff0000 ) >> 16 ) * fog >> 8 ) << 16
									| ( fogG * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff00 ) >> 8 ) * fog >> 8 ) << 8
									| ( fogB * ( 255 - fog ) >> 8 ) + ( ( c & 0xff ) * fog >> 8 ) );
							int dx = cmd[ pos++ ];
							int dy = cmd[ pos++ ];
							int t = cmd[ pos++ ];
							int rw = cmd[ pos++ ];
							int rhgt = cmd[ pos++ ];
							int w = nearWidth + ( spanWidth * t >> 8 );
							int px = nearX + ( spanX * t >> 8 );
							int py = nearY + ( spanY * t >> 8 );
							int rx = px + ( dx * w >> 8 );
							int ry = py + ( dy * w >> 8 );
							int rW = rw * w >> 8;
							int rH = rhgt * w >> 8;
							// A rectangle off-screen to the left or top is clipped by shrinking
							// its size, and only in that case is the size capped at 176 and 208.
							if ( rx < 0 )
							{
								if ( ( rW += rx ) > 176 )
									rW = 176;
								rx = 0;
							}
							if ( ry < 0 )
							{
								if ( ( rH += ry ) > 208 )
									rH = 208;
								ry = 0;
							}
							g.fillRect( rx, ry, rW, rH );
							break;
						}
						case 2:		// line
						{
							pos++;
							int c = cmd[ pos++ ];
							int fog = ( seg << 8 ) / 19;
							g.setColor( ( fogR * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff0000 ) >> 16 ) * fog >> 8 ) << 16
									| ( fogG * ( 255 - fog ) >> 8 ) + ( ( ( c & 0xff00 ) >> 8 ) * fog >> 8 ) << 8
									| ( fogB * ( 255 - fog ) >> 8 ) + ( ( c & 0xff ) * fog >> 8 ) );
							int dx0 = cmd[ pos++ ];
							int dy0 = cmd[ pos++ ];
							int t0 = cmd[ pos++ ];
							int dx1 = cmd[ pos++ ];
							int dy1 = cmd[ pos++ ];
							int t1 = cmd[ pos++ ];
							int w0 = nearWidth + ( spanWidth * t0 >> 8 );
							int px0 = nearX + ( spanX * t0 >> 8 );
							int py0 = nearY + ( spanY * t0 >> 8 );
							int w1 = nearWidth + ( spanWidth * t1 >> 8 );
							g.drawLine( px0 + ( dx0 * w0 >> 8 ), py0 + ( dy0 * w0 >> 8 ),
									nearX + ( spanX * t1 >> 8 ) + ( dx1 * w1 >> 8 ),
									nearY + ( spanY * t1 >> 8 ) + ( dy1 * w1 >> 8 ) );
							break;
						}
						case 3:		// sprite
						{
							pos++;
							// The packed colour word serves as the sprite id and indexes
							// spriteFrames directly, so only 0..8 address a sprite.
							int id = cmd[ pos++ ];
							int dx = cmd[ pos++ ];
							int dy = cmd[ pos++ ];
							int t = cmd[ pos++ ];
							int w = nearWidth + ( spanWidth * t >> 8 );
							int px = nearX + ( spanX * t >> 8 );
							int py = nearY + ( spanY * t >> 8 );
							// The frame comes from Rival.depthFrames for this point, clamped to
							// 0..6.
							int frame = Rival.depthFrames[ seg ];
							if ( frame >= 6 )
								frame = 6;
							else if ( frame < 0 )
								frame = 0;
							try
							{
								g.drawImage( spriteFrames[ id ][ frame ], px + ( dx * w >> 8 ) - ( spriteOffsets[ id ][ frame ] >> 8 ),
										py + ( dy * w >> 8 ) - ( spriteOffsets[ id ][ frame ] & 0xff ), 0 );
							}
							catch ( Exception ex )
							{
								System.out.println( "id :::" + id + " frame ::::" + frame + "  " + ex.toString() );
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}

		// While racing, the car sits at row 188 or 190, depending on the shake value.
		if ( raceState != -1 && raceState != 0 && !paused )
			playerCar.y = 188 + ( introSlide * 2 / 51 );

		// EFFECTS
		if ( drifting && !driftEnding && displaySpeed > 120 )
		{
			drawSparks( g );
			drawStreaks( g );
		}

		// For 2000 ms after the paused animation, the car is drawn on one frame in five.
		if (resultShown){
			// blink the car for two seconds
			if (RaceCanvas.frameTime - lastEffectTime < 2000 && frameCounter % 5 == 0) {
				try {
					playerCar.draw(g, riderOverlay);
				} catch (Exception e){System.out.println("ERoare de carActor ");}
			}
		
			if (RaceCanvas.frameTime - lastEffectTime > 2000) {
				resultShown = false;
			}
			frameCounter = (frameCounter + 1) % 5;
		}else
			{
				try {
					if ( playerCar.state == 10 )
						playerCar.frame = 0;

					// hideCarOnce skips drawing for exactly one frame and then clears itself.
					if(!RaceCanvas.hideCarOnce)
						playerCar.draw(g, riderOverlay);
					else
						RaceCanvas.hideCarOnce = false;

				} catch ( Exception ex ) {
					System.out.println( "caranim ::: " + playerCar.state + "  frame ::: " + playerCar.frame);
					System.out.println("ERROR DRAWPLAYER ::: " + ex.toString());
					ex.printStackTrace();
				}
			}
		if (paused) {
			// The first paused frame starts finishActor in state 13 and the car in state 12.
			// finishActor then advances one frame every 300 ms, and at frame 2 the animation ends
			// and the blink begins.
			if (!outroPlayed) {
				finishActor.setState(13);
				playerCar.setState(12);
				outroPlayed = true;
				lastEffectTime = RaceCanvas.frameTime;
			}
			
			if (!outroReady) {
				outroDirection = RaceCanvas.randomBelow( 2 ) == 0 ? -1 : 1;
				outroReady = true;
			}
	
			if (finishActor.frame < 2 && RaceCanvas.frameTime - lastEffectTime > 300) {
				finishActor.frame++;
				lastEffectTime = RaceCanvas.frameTime;
			}
	
			try {
				finishActor.draw(g, riderOverlay);
			} catch ( Exception ex ) {
				System.out.println("CEVVVVV");
			}
	
			if (finishActor.frame == 2) {
				paused = false;
				lastEffectTime = RaceCanvas.frameTime;
				resultShown = true;
				frameCounter = 0;
	
				finishActor.frame = -1;
				speed = 0;
				lastEffectTime = RaceCanvas.frameTime;
				outroPlayed = false;
				outroReady = false;
				paused = false;
			}		
		}
		
		if (crashed){
			try {
				finishActor.draw(g, riderOverlay);
			} catch ( Exception ex ) {
				System.out.println("CEVVVVV");
			}
		}
		
		if ( ( ( segmentIndex % roadLength ) < 5 || ( segmentIndex % roadLength ) > 10 ) && skidding ) {
			skidFx.y = playerCar.y;

			if ( !RaceCanvas.racePaused )
				skidFx.update( skidOverlay, false );
			
			skidFx.draw( g, skidOverlay );
		}
		
		// car slides in before the title card
		if (raceState == -1 && titleBanner.active) {
			// Every 100 ms the car moves up and introSlide drops by 20: 600 puts the car at row
			// 250 and 300 at row 219. After 31 drops introSlide is -20, the banner is turned off
			// and raceState becomes 0.
			if (RaceCanvas.frameTime - lastSlideTime > 100) {
				playerCar.y = 188 + (introSlide*62)/(600);
				introSlide -= 20;
				lastSlideTime = RaceCanvas.frameTime;
			}
			if (introSlide < 0) {
				titleBanner.active = false;
				raceState = 0;
			}
		}    		
	
		if (paused) 
		{
			// Each paused frame moves both the car and finishActor up by popupGap per frame index
			// and apart by popupSpread; at frame 2 the car is at row 158 and 75 pixels to one
			// side.
			playerCar.y = 188 - (popupGap * (finishActor.frame + 1));
			finishActor.y = 188 - (popupGap * (finishActor.frame + 1));
			
			playerCar.x = 88 + (outroDirection * popupSpread * (finishActor.frame + 1));
			finishActor.x = 88 - (outroDirection * popupSpread * (finishActor.frame + 1));
		}
		
		// Once inactive, the banner keeps being drawn until it has scrolled above row -50. A dark
		// 5-row bar above it is drawn under a full-screen clip, and the previous clip is then
		// restored.
		if ( !titleBanner.active && titleBanner.y > -50 )
		{
			int cx = g.getClipX();
			int cy = g.getClipY();
			int width = g.getClipWidth( );
			int height = g.getClipHeight( );
			g.setClip( 0, 0, 176, 208 );

			g.setColor( 0x111111 );
			g.fillRect( 0, titleBanner.y - 5, 176, 5 );
			g.setClip( cx, cy, width, height );

			titleBanner.draw( g, titleOverlay );
			// The banner animation advances every 550 ms. At frame 6 a waiting race (raceState 0)
			// starts and its timers are set; otherwise the banner scrolls up 3 rows per frame.
			if ( RaceCanvas.frameTime - lastBannerTime > 550 )
			{
				if ( !titleBanner.active && !RaceCanvas.racePaused )
					titleBanner.update( titleOverlay, false );
				lastBannerTime = RaceCanvas.frameTime;
			}
	
			if ( titleBanner.frame == 6 ) 
			{
				if ( raceState == 0 )
				{
					raceState = 1;
					raceStartTime =  RaceCanvas.frameTime;
					lapStartTime = raceStartTime;
					elapsedTime = 0;
				}
				else
					titleBanner.y -= 3;
				
				if ( titleBanner.active )
					queueEvent( 1 );
			}
		}
		
		RaceCanvas.paintHud( );
		drawMessage( g );
		
		// After the finish, the box shows the qualifying slot, or the finishing place with an
		// ordinal suffix (11 gives "11th"), plus the texts[166] line; in qualifying it waits until
		// the clock has stopped.
		switch ( raceState ) 
		{
			case 2:
			case 3:
				String text;
				if ( RaceCanvas.qualifying )
					text = RaceCanvas.texts[ 168 ] + ":" + (playerSlot + 1);
				else 
				{
					String label = RaceCanvas.texts[ 201 ];
					switch ( racePosition )
					{
						case 1:
							text = label + " 1st";
							break;
						case 2:
							text = label + " 2nd";
							break;
						case 3:
							text = label + " 3rd";
							break;
						default:
							text = label + " " + racePosition + "th";
							break;
					}
				}
					
				if ( raceState == 3 || raceState == 2 )
					text += ".|" + RaceCanvas.texts[ 166 ];
					
				if ( raceState != 2 && raceState != 3 || !RaceCanvas.qualifying || clockStopped )
					drawTextBox(g, text);
				break;	
			default:
				break;
		}
	}
}
