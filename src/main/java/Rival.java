import javax.microedition.lcdui.Graphics;

/**
 * A computer rider. distance is how far it has come along the track from the player's place on the
 * grid, in world units (a segment is 512), and distanceAhead is how far it is ahead of the
 * player.
 */
public final class Rival {
    /**
     * Settings option indices (0 low, 1 medium, 2 high): how often rivals change lane (at low
     * they hold their line), and how fast they ride.
     */
    public static byte aggression = 1;
    public static byte skill = 1;
    /** Set from skill for each race: the qualifying target shrinks by startStagger * 2000 ms. */
    public static int startStagger = 0;
    /** Sprite frame (0 smallest .. 6 full size) for each projected segment slot (19 nearest). */
    public static final int[] depthFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 4, 5, 6};
    /** Across the road, in 1/256 of the road's half width (the grid lanes are -160, 0 and 160). */
    public int offset;
    public int distance;
    public int speed;
    /** Projected slot 0..19 it is drawn in; outside that range it is not on screen. */
    public int segment = -1;
    /** Distance ahead of the camera, which rides about 600 units behind the player. */
    public int depth;
    public int distanceAhead;
    /** One of the six nearest ahead, the ones drawn. */
    public boolean selected;
    /** Starts in the player's grid row. */
    public boolean inPlayerRow;
    /** Out of the race. */
    public boolean outOfRace;
    private int pace;
    private int lane;
    private int slotFraction;
    private final int sprite;

    public Rival() {
        // Skill 1 gives a pace of 205 to 229.
        this.pace = 180 + skill * 25 + RaceCanvas.randomBelow(25);
        this.sprite = 7 + RaceCanvas.randomBelow(2);
    }

    public static void reset() {
        startStagger = skill;
    }

    public void place(int offset, int distance) {
        this.offset = offset;
        this.lane = offset;
        this.distance = distance;
    }

    public void update() {
        RaceScreen race = RaceCanvas.raceScreen;
        if (RaceScreen.raceState < 1) {
            // Held on the grid: keeps its place beside the player until the start.
            this.speed = race.speed;
        } else if (this.speed < this.pace) {
            // From 0 it gains 2 a step up to 160 (80 steps), then 1 a step.
            this.speed += this.speed < 160 ? 2 : 1;
        } else {
            // Also pulls a speed held above pace on the grid straight down to it.
            this.speed = this.pace;
        }
        // speed * 200 / 256: a speed of 205 moves 160 units a step.
        this.distance += this.speed * 200 >> 8;
        // Only while raceState is 1; the chance per step is aggression * 3 in 300, so 1 in 50 at
        // high and never at low. The new lane may be the old one.
        if (RaceScreen.raceState == 1 && RaceCanvas.randomBelow(300) < aggression * 3) {
            this.lane = (RaceCanvas.randomBelow(3) - 1) * 160;
        }
        // Steps of 4 reach the lanes -160, 0 and 160 exactly from any of them.
        if (this.offset < this.lane) {
            this.offset += 4;
        } else if (this.offset > this.lane) {
            this.offset -= 4;
        }
        // A race is set up with trackPosition 17 segments before 0 (the 20 segments resetRace
        // preloads), and place() counts from the player's place on the grid.
        this.distanceAhead = this.distance - (race.trackPosition + 17 * 512);
        this.depth = this.distanceAhead + 600;
        // Slot 19 lies segmentFraction ahead of the camera and each slot before it 512 further.
        int ahead = this.depth - race.segmentFraction;
        // Division truncates toward zero, so negative ahead needs its own case: ahead 0..511 is
        // slot 19, 512..1023 slot 18, -1..-511 slot 20.
        this.segment = ahead >= 0 ? 19 - ahead / 512 : 20 - ahead / 512;
        // The mask keeps 0..511 for negative ahead too: -1 gives 511.
        this.slotFraction = ahead & 511;
    }

    /** Draws it between the edges of its slot that RaceScreen.paint has set. */
    public void draw(Graphics g) {
        if (!this.selected) {
            return;
        }
        RaceScreen race = RaceCanvas.raceScreen;
        int t = 256 - (this.slotFraction >> 1);
        int width = race.nearWidth + (race.spanWidth * t >> 8);
        int x = race.nearX + (race.spanX * t >> 8) + (this.offset * width >> 8);
        int y = race.nearY + (race.spanY * t >> 8);
        // depthFrames covers slots 0..19 only, so selected must be set only while segment is in
        // that range.
        int frame = depthFrames[this.segment];
        int anchor = race.spriteOffsets[this.sprite][frame];
        // The offset packs x in the high byte and y in the low byte: 0x1A20 moves the image 26
        // left and 32 up.
        g.drawImage(race.spriteFrames[this.sprite][frame], x - (anchor >> 8), y - (anchor & 0xff), Graphics.TOP | Graphics.LEFT);
    }
}
