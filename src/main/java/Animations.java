// Player
//   The hero on the map: walking tile to tile, facing, talking and attacking, skills, items,
//   experience and levels, hits taken and death. Also holds the animation table that every
//   character sheet (the hero's and the NPCs') is laid out by.
final class Animations {
    /**
     * The actor id that names the player in script commands (EventPlayer compares command
     * columns [1] and [2] with it). NPCs are named by their DNpc row, and a map holds far fewer
     * than 99 rows, so the id never names an NPC.
     */
    public static final int PLAYER_ID = 99;
    /**
     * The layer-1 value of the player's tile. Layer 1 is a byte that MapScene compares both
     * signed and masked with 0xff, so the value must lie in 1..127; it sits above every NPC index.
     */
    public static final int playerMarker = 127;

    /**
     * Animation index of each action state (0 stand, 1 walk, 2 hurt, 3 die, 4 attack, 5..8 the
     * four skills, 9 knocked back) and facing (0 up, 1 down, 2 left, 3 right): state * 4 + facing.
     */
    public static int[][] frameTable = new int[10][4];

    static {
        for (int state = 0; state < 10; state++) {
            for (int facing = 0; facing < 4; facing++) {
                frameTable[state][facing] = state * 4 + facing;
            }
        }
    }

    // Tile offsets by facing: up, down, left, right
    private static int[] stepX = {0, 0, -1, 1};
    private static int[] stepY = {-1, 1, 0, 0};

    // A step crosses one tile in 4 frames, 4 pixels a frame.
    private static final int STEP_FRAMES = 4;
    private static final int STEP_PIXELS = 4;

    // The needed experience 50 * L * (L + 1) must stay below 32768, as stats are saved as 16 bits.
    private static final int MAX_LEVEL = 25;
    private static final int STAT_LIMIT = 30000;

    // Skills 1..4 by index: full cooldown in frames, MP cost (base + step * skill level) and
    // damage in percent of a plain hit (base + step * skill level).
    private static int[] skillCooldown = {0, 20, 40, 60, 100};
    private static int[] costBase = {0, 5, 10, 15, 25};
    private static int[] costStep = {0, 1, 2, 3, 5};
    private static int[] powerBase = {0, 150, 200, 120, 250};
    private static int[] powerStep = {0, 20, 30, 20, 40};
    // Skill 3's fan, by tile: distance ahead and offset across.
    private static int[] fanAhead = {1, 2, 2, 2, 3, 3, 3, 4};
    private static int[] fanSide = {0, -1, 0, 1, -1, 0, 1, 0};

    private MapScene scene;

    /**
     * [1],[2] tile column and row, [3],[4] attack min and max, [6]/[7] HP and max, [10] defence,
     * [11] hit chance 0..99, [12]/[13] MP and max, [14] level, [15]/[16] experience and the amount
     * the next level needs, [17] attribute points, [18] skill points, [19]..[22] strength,
     * constitution, agility and inner power, [23] a weapon list row kept by GameView, [24]..[29]
     * skill levels 1..6 (0 = not learned).
     */
    public int[] stats = new int[30];

    /**
     * Laid out as a Monster state row: [0] direction, [1],[2] pixel centre, [8] action state,
     * [11] 1 = hidden, [13] hit shown, [14] damage taken (0 = miss), [15] rise of the number,
     * [17] facing.
     */
    public int[] playerState = new int[18];

    /**
     * [0][k] frames left before skill k (1..4) can be used again, [1][k] its full cooldown.
     */
    public int[][] cooldowns = new int[2][5];
    public int gold = 0;

    public ConsumableStorage items;
    public EquipmentStorage equipment;

    public Sprite playerSprite;
    public Sprite fireEffect;
    public Sprite iceEffect;
    public Sprite overlayEffect;
    public Sprite trailEffect;
    public Sprite[] hitEffects;
    public Sprite[] waveEffects;
    public Sprite[] boomEffects;
    public Sprite[] smokeEffects;

    /**
     * Scripted walk: commands 7 and 8 set 1 and a target tile, tick(tileMap) walks there and
     * sets 2 on arrival; the script ends it with 0.
     */
    public int active = 0;
    public int targetX = 0;
    public int targetY = 0;

    /**
     * Set by lockPlayer while a script holds the player: no input, no hits. It lasts until
     * unlockPlayer, a new map, or the first free frame after the script.
     */
    private boolean locked = false;
    private int stepLeft = 0;
    private int stepDir = 0;
    /**
     * A direction pressed while a step was under way, taken when the step ends; -1 none.
     */
    private int nextDir = -1;
    private int shownAnim = -1;
    private int trailSlot = 0;
    private int nextHit = 0;
    private int effectClock = 0;

    /**
     * Storages, sprites and the stats of a new game. Runs in MapScene's constructor, before the
     * scene has a tile map, bullets or scripts, so none of those are touched here. The sheets load
     * through UiRenderer's static loader; ui is the scene's renderer.
     */
    public final void init(MapScene scene, UiRenderer ui) {
        this.scene = scene;
        this.items = new ConsumableStorage();
        this.items.resetAll(20);
        this.equipment = new EquipmentStorage();
        this.equipment.resetAll(20);

        SpriteSheet heroSheet = new SpriteSheet(UiRenderer.loadImage(MapScene.animDir + "hero.p"),
                MapScene.animDir + "hero.gnp");
        SpriteSheet light06 = new SpriteSheet(UiRenderer.loadImage("/Xeffect/Light06.p"), "/Xeffect/Light06.gnp");
        SpriteSheet light07 = new SpriteSheet(UiRenderer.loadImage("/Xeffect/Light07.p"), "/Xeffect/Light07.gnp");
        SpriteSheet fireball = new SpriteSheet(UiRenderer.loadImage("/Xeffect/fireball.p"), "/Xeffect/fireball.gnp");
        SpriteSheet eff2 = new SpriteSheet(UiRenderer.loadImage("/Xeffect/eff2.p"), "/Xeffect/eff2.gnp");

        this.playerSprite = new Sprite(heroSheet);
        this.fireEffect = new Sprite(fireball);
        this.iceEffect = new Sprite(light07);
        this.overlayEffect = new Sprite(light06);
        this.trailEffect = new Sprite(light06);
        this.hitEffects = newSprites(eff2, 3);
        this.waveEffects = newSprites(light07, 8);
        this.boomEffects = newSprites(fireball, 5);
        this.smokeEffects = newSprites(eff2, 4);

        // New game: level 1, four attributes of 5, skill 1 learned.
        this.stats[14] = 1;
        this.stats[19] = 5;
        this.stats[20] = 5;
        this.stats[21] = 5;
        this.stats[22] = 5;
        this.stats[24] = 1;
        for (int k = 1; k < 5; k++) {
            this.cooldowns[1][k] = skillCooldown[k];
        }
        this.gold = 100;
        // The first sword is held in the weapon slot, and a few small potions are in the bag.
        if (this.equipment.allocateSlot(1) >= 0) {
            this.equipment.equip(0);
        }
        this.items.add(3, 3);
        this.items.add(4, 3);
        this.recalc();
        this.stats[6] = this.stats[7];
        this.stats[12] = this.stats[13];

        this.playerState[0] = 1;
        this.playerState[17] = 1;
        this.showState(0, true);
    }

    private static Sprite[] newSprites(SpriteSheet sheet, int n) {
        Sprite[] list = new Sprite[n];
        for (int i = 0; i < n; i++) {
            list[i] = new Sprite(sheet);
        }
        return list;
    }

    // Clear what belongs to the last map: a step under way, a scripted walk, the lock, hit
    // display and effects. Stats and facing stay.
    public final void reset() {
        this.stepLeft = 0;
        this.nextDir = -1;
        this.active = 0;
        this.locked = false;
        this.trailSlot = 0;
        this.playerState[8] = 0;
        this.playerState[11] = 0;
        this.playerState[13] = 0;
        this.playerState[14] = 0;
        this.playerState[15] = 0;
        this.playerState[16] = 0;
        if (this.playerState[0] < 0 || this.playerState[0] > 3) {
            this.playerState[0] = 1;
        }
        this.playerState[17] = this.playerState[0];
        this.fireEffect.active = false;
        this.iceEffect.active = false;
        this.overlayEffect.active = false;
        this.trailEffect.active = false;
        stopAll(this.hitEffects);
        stopAll(this.waveEffects);
        stopAll(this.boomEffects);
        stopAll(this.smokeEffects);
    }

    private static void stopAll(Sprite[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i].active = false;
        }
    }

    /**
     * Put the player on a tile of the current tile map. loadMap calls it on a fresh map, so the
     * marker is written there; a marker left on the same map is cleared first.
     */
    public final void placeAt(int col, int row) {
        byte[][][] map = this.scene.tileMap;
        if (inside(map, this.stats[1], this.stats[2]) && map[1][this.stats[2]][this.stats[1]] == playerMarker) {
            map[1][this.stats[2]][this.stats[1]] = 0;
        }
        if (col < 0) { col = 0; }
        if (row < 0) { row = 0; }
        this.stats[1] = col;
        this.stats[2] = row;
        this.playerState[1] = col * MapScene.tileSize + MapScene.halfTile;
        this.playerState[2] = row * MapScene.tileSize + MapScene.halfTile;
        if (inside(map, col, row)) {
            map[1][row][col] = (byte) playerMarker;
        }
        this.playerSprite.setPosition(this.playerState[1], this.playerState[2]);
    }

    // Standing on the placed tile, with derived values in step (a loaded game brings raw stats).
    public final void settle() {
        this.recalc();
        this.showState(0, true);
        this.playerSprite.setPosition(this.playerState[1], this.playerState[2]);
        this.fireEffect.setPosition(this.playerState[1], this.playerState[2]);
        this.iceEffect.setPosition(this.playerState[1], this.playerState[2]);
    }

    private static boolean inside(byte[][][] map, int col, int row) {
        return map != null && row >= 0 && row < map[1].length && col >= 0 && col < map[1][row].length;
    }

    // Sets the action state and shows its animation for the current facing. Looping states keep
    // running when the animation is already shown; one-shot states pass restart.
    private void showState(int state, boolean restart) {
        if (state < 0 || state > 9) {
            state = 0;
        }
        this.playerState[8] = state;
        int anim = this.animation();
        if (restart || anim != this.shownAnim) {
            this.playerSprite.setAnimation(anim);
            this.shownAnim = anim;
        }
    }

    private int animation() {
        int state = this.playerState[8];
        int facing = this.playerState[17];
        if (state < 0 || state > 9) { state = 0; }
        if (facing < 0 || facing > 3) { facing = 1; }
        return frameTable[state][facing];
    }

    private void face(int dir) {
        this.playerState[0] = dir;
        this.playerState[17] = dir;
    }

    /**
     * 1 while the player takes no input: hurt (2), dying (3), knocked back (9) or locked by a
     * script. Else 0.
     */
    public final int statusCode() {
        int state = this.playerState[8];
        if (this.locked || state == 2 || state == 3 || state == 9) {
            return 1;
        }
        return 0;
    }

    // A script holds the player: it stands where it is and takes no input and no hits.
    public final void lockPlayer() {
        this.locked = true;
        this.nextDir = -1;
        // A step under way still ends on its tile; tick stands the player there.
        if (this.stepLeft == 0) {
            this.showState(0, false);
        }
    }

    // A script leaves the player in play: shots still hurt it.
    public final void unlockPlayer() {
        this.locked = false;
    }

    /**
     * A direction key pressed. Starts a step that way, or turns on the spot when the tile is
     * taken. Pressed during a step, the direction waits for the step's end. A press may cut an
     * attack short.
     */
    public final void move(int dir) {
        if (dir < 0 || dir > 3 || this.statusCode() == 1) {
            return;
        }
        if (this.stepLeft > 0) {
            this.nextDir = dir;
            return;
        }
        this.walk(dir);
    }

    /**
     * A direction key held, once a frame: walks on tile after tile, turning to dir. An attack
     * animation plays out first.
     */
    public final void turn(int dir) {
        if (dir < 0 || dir > 3 || this.statusCode() == 1 || this.stepLeft > 0) {
            return;
        }
        if (this.playerState[8] > 1) {
            return;
        }
        this.nextDir = -1;
        this.walk(dir);
    }

    // No key held: a press made during the last step is walked now, else a walk comes to rest.
    public final void idle() {
        if (this.stepLeft > 0) {
            return;
        }
        if (this.nextDir >= 0 && this.playerState[8] <= 1 && this.statusCode() == 0) {
            int dir = this.nextDir;
            this.nextDir = -1;
            this.walk(dir);
            return;
        }
        if (this.playerState[8] == 1) {
            this.showState(0, false);
        }
    }

    // Fire held: the player holds still once the current step ends, and a waiting press is dropped.
    public final void stopMove() {
        this.nextDir = -1;
        if (this.stepLeft == 0 && this.playerState[8] == 1) {
            this.showState(0, false);
        }
    }

    // Keeps facing equal to the direction and the sprite on the animation of state and facing
    // (scripts and loads write playerState directly).
    public final void checkFace() {
        if (this.playerState[0] < 0 || this.playerState[0] > 3) {
            this.playerState[0] = 1;
        }
        this.playerState[17] = this.playerState[0];
        int anim = this.animation();
        if (anim != this.shownAnim) {
            this.playerSprite.setAnimation(anim);
            this.shownAnim = anim;
        }
    }

    /**
     * Once a frame while no script runs: ends a finished lock, keeps derived stats in step with
     * equipment and skill levels (GameView's menus change them and call recalc only for
     * attribute points), and plays the animation; a one-shot action returns to stand or walk.
     */
    public final void updateFrame() {
        if (this.scene.scripts.activeScript <= 0) {
            this.locked = false;
        }
        this.recalc();
        int state = this.playerState[8];
        if (state == 0 || state == 1) {
            this.playerSprite.animate();
            return;
        }
        this.playerSprite.advance();
        if (this.playerSprite.active) {
            return;
        }
        // A dead player stays down; a script's die pose ends like any other action.
        if (state == 3 && this.stats[6] <= 0) {
            return;
        }
        this.showState(this.stepLeft > 0 ? 1 : 0, false);
    }

    private void walk(int dir) {
        this.face(dir);
        byte[][][] map = this.scene.tileMap;
        if (this.canEnter(map, this.stats[1] + stepX[dir], this.stats[2] + stepY[dir], false)) {
            this.startStep(map, dir);
        } else {
            this.showState(0, false);
        }
    }

    /**
     * A free cell on layer 1 and, unless a script moves the player, walkable ground: layer 3 of 1,
     * or an event cell whose action is a map change.
     */
    private boolean canEnter(byte[][][] map, int col, int row, boolean scripted) {
        if (!inside(map, col, row) || map[1][row][col] != 0) {
            return false;
        }
        if (scripted) {
            return true;
        }
        int ground = map[3][row][col];
        return ground == 1 || (ground > 1 && this.isMapChange(ground));
    }

    private boolean isMapChange(int eventIndex) {
        int[][] events = this.scene.events[this.scene.mapIndex].entries;
        return eventIndex < events.length && events[eventIndex][3] == 1;
    }

    // The tile and marker move at once, so nothing else enters the cell; the pixels follow in tick.
    private void startStep(byte[][][] map, int dir) {
        if (map[1][this.stats[2]][this.stats[1]] == playerMarker) {
            map[1][this.stats[2]][this.stats[1]] = 0;
        }
        this.stats[1] += stepX[dir];
        this.stats[2] += stepY[dir];
        map[1][this.stats[2]][this.stats[1]] = (byte) playerMarker;
        this.stepDir = dir;
        this.stepLeft = STEP_FRAMES;
        this.showState(1, false);
    }

    // Moves the pixel centre one part of the step; true on the frame the step ends.
    private boolean stepPixels() {
        if (this.stepLeft <= 0) {
            return false;
        }
        this.playerState[1] += stepX[this.stepDir] * STEP_PIXELS;
        this.playerState[2] += stepY[this.stepDir] * STEP_PIXELS;
        this.stepLeft--;
        if (this.stepLeft == 0) {
            this.playerState[1] = this.stats[1] * MapScene.tileSize + MapScene.halfTile;
            this.playerState[2] = this.stats[2] * MapScene.tileSize + MapScene.halfTile;
            if (this.locked && this.active != 1) {
                this.showState(0, false);
            }
        }
        this.playerSprite.setPosition(this.playerState[1], this.playerState[2]);
        return this.stepLeft == 0;
    }

    /**
     * Once a frame from MapScene.update, scripts or not. Returns 1 when HP is 0 (game over), 2
     * when a step ended on a map-change event (now pending; the frame ends there), else 0.
     */
    public final int tick() {
        byte[][][] map = this.scene.tileMap;

        // The hit number rises 4 px a frame and closes past 40, as a monster's does.
        if (this.playerState[13] == 1) {
            this.playerState[15] += 4;
            if (this.playerState[15] > 40) {
                this.playerState[13] = 0;
            }
        }
        for (int k = 1; k < 5; k++) {
            if (this.cooldowns[0][k] > 0) {
                this.cooldowns[0][k]--;
            }
        }
        this.advanceEffects();
        boolean arrived = this.stepPixels();

        int col = this.stats[1];
        int row = this.stats[2];
        if (!inside(map, col, row)) {
            return this.stats[6] <= 0 ? 1 : 0;
        }
        // A scripted NPC walking over the player's cell takes its marker; it comes back here.
        if (map[1][row][col] == 0) {
            map[1][row][col] = (byte) playerMarker;
        }
        if (!this.locked) {
            this.takeShot(map, col, row);
        }
        if (this.stats[6] <= 0) {
            if (this.playerState[8] != 3) {
                this.showState(3, true);
            }
            return 1;
        }
        if (arrived && this.active == 0 && this.scene.scripts.activeScript <= 0) {
            int ground = map[3][row][col];
            if (ground > 1 && this.isMapChange(ground)) {
                this.scene.setPending(1, this.scene.mapIndex, ground);
                return 2;
            }
        }
        return 0;
    }

    // An enemy shot (kind 2) on the player's tile lands and is used up.
    private void takeShot(byte[][][] map, int col, int row) {
        int slot = map[4][row][col] & 0xff;
        ItemSlotTable shots = this.scene.bullets;
        if (slot <= 0 || slot >= shots.slots.length) {
            return;
        }
        if (shots.slots[slot][0] <= 0 || shots.slots[slot][3] != 2) {
            return;
        }
        int damage = shots.slots[slot][4];
        shots.release(slot);
        map[4][row][col] = 0;
        this.takeHit(damage);
    }

    // Agility dodges up to 30 in 100 hits; a hit costs damage less defence, at least 1.
    private void takeHit(int damage) {
        this.playerState[13] = 1;
        this.playerState[15] = 0;
        int dodge = this.stats[21] > 30 ? 30 : this.stats[21];
        if (GameView.randomBelow(100) < dodge) {
            this.playerState[14] = 0;
            return;
        }
        int hurt = damage - this.stats[10];
        if (hurt < 1) {
            hurt = 1;
        }
        this.stats[6] -= hurt;
        if (this.stats[6] < 0) {
            this.stats[6] = 0;
        }
        this.playerState[14] = hurt;
        Sprite hit = this.hitEffects[this.nextHit];
        this.nextHit = (this.nextHit + 1) % this.hitEffects.length;
        hit.setAnimation(GameView.randomBelow(8));
        hit.setPosition(this.playerState[1], this.playerState[2] - 20);
        // An attack or skill under way plays out; otherwise the player flinches.
        int state = this.playerState[8];
        if (this.stats[6] > 0 && (state <= 2 || state == 9)) {
            this.showState(2, true);
        }
    }

    // Effects step every other frame so each shows for about 8 frames; the trail follows its shot.
    private void advanceEffects() {
        this.effectClock++;
        this.fireEffect.setPosition(this.playerState[1], this.playerState[2]);
        this.iceEffect.setPosition(this.playerState[1], this.playerState[2]);
        this.overlayEffect.setPosition(this.playerState[1], this.playerState[2]);
        if ((this.effectClock & 1) == 0) {
            this.fireEffect.advance();
            this.iceEffect.advance();
            this.overlayEffect.advance();
            advanceAll(this.hitEffects);
            advanceAll(this.waveEffects);
            advanceAll(this.boomEffects);
            advanceAll(this.smokeEffects);
        }
        if (this.trailEffect.active) {
            int[][] slots = this.scene.bullets.slots;
            if (this.trailSlot > 0 && slots[this.trailSlot][0] == 2 && slots[this.trailSlot][3] == 1) {
                this.trailEffect.setPosition(slots[this.trailSlot][7], slots[this.trailSlot][8]);
                this.trailEffect.animate();
            } else {
                this.trailEffect.active = false;
            }
        }
    }

    private static void advanceAll(Sprite[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i].advance();
        }
    }

    /**
     * Scripted walk (commands 7 and 8), once a frame from EventPlayer.step while active is 1:
     * picks the next step toward the target, rows first as Monster does. Scripts know their
     * paths, so the ground is not checked, but NPCs are; with both ways taken the walk ends where
     * it is, so the script goes on. tick moves the pixels.
     */
    public final void tick(byte[][][] tileMap) {
        if (this.active != 1) {
            return;
        }
        this.playerSprite.animate();
        if (this.stepLeft > 0) {
            return;
        }
        int col = this.stats[1];
        int row = this.stats[2];
        if (col == this.targetX && row == this.targetY) {
            this.active = 2;
            this.showState(0, false);
            return;
        }
        int vertical = row > this.targetY ? 0 : (row < this.targetY ? 1 : -1);
        int horizontal = col > this.targetX ? 2 : (col < this.targetX ? 3 : -1);
        int dir = -1;
        if (vertical >= 0 && this.canEnter(tileMap, col + stepX[vertical], row + stepY[vertical], true)) {
            dir = vertical;
        } else if (horizontal >= 0 && this.canEnter(tileMap, col + stepX[horizontal], row + stepY[horizontal], true)) {
            dir = horizontal;
        }
        if (dir < 0) {
            this.active = 2;
            this.showState(0, false);
            return;
        }
        this.face(dir);
        this.startStep(tileMap, dir);
    }

    /**
     * Fire with nothing open, at the tile faced: a monster takes a plain attack; an NPC runs its
     * script, or its action (DNpc column 3), or opens the save list when it is a save point (unit
     * kind 9); an event cell (layer 3 > 1) runs its action. Anything else: nothing.
     */
    public final void interact(GameView view) {
        int state = this.playerState[8];
        if (this.statusCode() == 1 || (state >= 4 && state <= 8)) {
            return;
        }
        byte[][][] map = this.scene.tileMap;
        int facing = this.playerState[17] & 3;
        int col = this.stats[1] + stepX[facing];
        int row = this.stats[2] + stepY[facing];
        if (!inside(map, col, row)) {
            return;
        }
        int mapId = this.scene.mapIndex;
        int who = map[1][row][col] & 0xff;
        int[][] npcs = this.scene.npcs[mapId].entries;
        if (who > 0 && who != playerMarker && who < npcs.length && npcs[who][6] != 0
                && npcs[who][0] < Monster.unitTable.length) {
            int kind = Monster.unitTable[npcs[who][0]][1];
            if (kind == 4) {
                this.strike(col, row);
                return;
            }
            int script = this.scene.scripts.findTriggeredScript(this.scene, who);
            if (script > 0) {
                this.scene.scripts.startScript(this.scene, script);
                return;
            }
            if (npcs[who][3] > 0) {
                this.scene.setPending(2, mapId, who);
                return;
            }
            if (kind == 9) {
                view.setState((short) 120);
            }
            return;
        }
        int ground = map[3][row][col];
        if (ground > 1 && ground < this.scene.events[mapId].entries.length) {
            this.scene.setPending(1, mapId, ground);
        }
    }

    // Plain attack: a short-lived kind-1 shot on the monster's tile, which Monster reads there.
    private void strike(int col, int row) {
        int damage = this.rollDamage(100);
        this.scene.bullets.allocate(this.scene, col, row, 1, damage, 0, 0, 0, 0, 3, 0, this.playerState[17]);
        this.showState(4, true);
    }

    // A roll between attack min and max, scaled by power percent.
    private int rollDamage(int power) {
        int damage = GameView.randomRange(this.stats[3], this.stats[4] + 1) * power / 100;
        if (damage < 1) { damage = 1; }
        if (damage > STAT_LIMIT) { damage = STAT_LIMIT; }
        return damage;
    }

    /**
     * Skill k (1..4, keys 1, 3, 7, 9) when learned, cooled down and MP suffices: 1 sword wave (an
     * arrow flying 6 tiles ahead), 2 fire ball (8 tiles ahead, throws far back), 3 cold wave (a
     * fan of 8 tiles ahead, holds monsters in place), 4 whirling cuts (the 3x3 tiles centred two
     * ahead, throws far back). Stronger and dearer with the skill's level; the inner skills 5 and
     * 6 (never used, only learned and raised) add 10 and 15 percent power per level to all four.
     */
    public final void useSkill(int k) {
        int state = this.playerState[8];
        if (k < 1 || k > 4 || this.statusCode() == 1 || (state >= 4 && state <= 8)) {
            return;
        }
        int level = this.stats[23 + k];
        if (level <= 0) {
            this.scene.hud.showMessage("还没有学会这个技能");
            return;
        }
        if (this.cooldowns[0][k] > 0) {
            return;
        }
        int cost = costBase[k] + costStep[k] * level;
        if (this.stats[12] < cost) {
            this.scene.hud.showMessage("内力不足");
            return;
        }
        this.stats[12] -= cost;
        this.cooldowns[1][k] = skillCooldown[k];
        this.cooldowns[0][k] = skillCooldown[k];
        this.showState(4 + k, true);

        int power = powerBase[k] + powerStep[k] * level + 10 * bounded(this.stats[28], 99)
                + 15 * bounded(this.stats[29], 99);
        int facing = this.playerState[17] & 3;
        int col = this.stats[1];
        int row = this.stats[2];
        byte[][][] map = this.scene.tileMap;
        switch (k) {
            case 1: // Sword wave: knockback type 2
                if (inside(map, col + stepX[facing], row + stepY[facing])) {
                    int slot = this.scene.bullets.allocate(this.scene, col + stepX[facing], row + stepY[facing], 1,
                            this.rollDamage(power), 2, k, stepX[facing] * 8, stepY[facing] * 8, 12, 1, facing);
                    if (slot > 0) {
                        this.trailSlot = slot;
                        this.trailEffect.setAnimation(facing);
                        this.trailEffect.setPosition((col + stepX[facing]) * MapScene.tileSize + MapScene.halfTile,
                                (row + stepY[facing]) * MapScene.tileSize + MapScene.halfTile);
                    }
                }
                break;
            case 2: // Fire ball: knockback type 3
                if (inside(map, col + stepX[facing], row + stepY[facing])) {
                    this.scene.bullets.allocate(this.scene, col + stepX[facing], row + stepY[facing], 1,
                            this.rollDamage(power), 3, k, stepX[facing] * 6, stepY[facing] * 6, 24, 2, facing);
                }
                this.fireEffect.setAnimation(facing);
                break;
            case 3: // Cold wave: knockback type 1 holds each monster hit where it stands
                {
                    // A fan of 8 tiles: 1 at distance 1, 3 at 2 and 3, 1 at 4; sideX/sideY
                    // run across the facing.
                    int sideX = stepY[facing] != 0 ? 1 : 0;
                    int sideY = stepX[facing] != 0 ? 1 : 0;
                    for (int n = 0; n < fanAhead.length; n++) {
                        int x = col + stepX[facing] * fanAhead[n] + sideX * fanSide[n];
                        int y = row + stepY[facing] * fanAhead[n] + sideY * fanSide[n];
                        if (inside(map, x, y)) {
                            this.scene.bullets.allocate(this.scene, x, y, 1, this.rollDamage(power), 1, k, 0, 0, 4, 0, facing);
                            this.waveEffects[n].setAnimation(facing);
                            this.waveEffects[n].setPosition(x * MapScene.tileSize + MapScene.halfTile,
                                    y * MapScene.tileSize + MapScene.halfTile);
                        } else {
                            this.waveEffects[n].active = false;
                        }
                    }
                    this.iceEffect.setAnimation(facing);
                    break;
                }
            case 4: // Whirling cuts: knockback type 3; bursts on the cross, dust on the corners
                {
                    int centreX = col + 2 * stepX[facing];
                    int centreY = row + 2 * stepY[facing];
                    int boom = 0;
                    int smoke = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            Sprite effect;
                            if (dx == 0 || dy == 0) {
                                effect = this.boomEffects[boom++];
                                effect.setAnimation(facing);
                            } else {
                                effect = this.smokeEffects[smoke++];
                                effect.setAnimation(GameView.randomBelow(8));
                            }
                            if (inside(map, centreX + dx, centreY + dy)) {
                                this.scene.bullets.allocate(this.scene, centreX + dx, centreY + dy, 1,
                                        this.rollDamage(power), 3, k, 0, 0, 6, 0, facing);
                                effect.setPosition((centreX + dx) * MapScene.tileSize + MapScene.halfTile,
                                        (centreY + dy) * MapScene.tileSize + MapScene.halfTile);
                            } else {
                                effect.active = false;
                            }
                        }
                    }
                    this.scene.triggerShake();
                    break;
                }
        }
    }

    /**
     * Uses one charge of the items row at slot when it is a potion (column 1 type 1): column 2
     * says HP (1) or MP (2), column 3 the amount, 0 meaning all.
     */
    public final void useItem(int slot) {
        if (slot < 0 || slot >= this.items.entries.length) {
            return;
        }
        int[] row = this.items.entries[slot];
        if (row[0] <= 0 || row[4] <= 0 || row[1] != 1) {
            return;
        }
        // Read before reduceCharges, which may remove and zero the row.
        int kind = row[2];
        int amount = row[3];
        if (kind == 1) {
            this.stats[6] = restore(this.stats[6], this.stats[7], amount);
            this.scene.hud.showMessage("生命恢复了");
        } else if (kind == 2) {
            this.stats[12] = restore(this.stats[12], this.stats[13], amount);
            this.scene.hud.showMessage("内力恢复了");
        } else {
            return;
        }
        this.items.reduceCharges(slot, 1);
        this.overlayEffect.setAnimation(kind - 1);
        this.overlayEffect.setPosition(this.playerState[1], this.playerState[2]);
    }

    private static int restore(int value, int max, int amount) {
        if (amount <= 0 || value + amount > max) {
            return max;
        }
        return value + amount;
    }

    // First held potion row (type 1) whose column 2 is kind (1 HP, 2 MP), else -1.
    public final int findItem(int kind) {
        for (int i = 0; i < this.items.count; i++) {
            int[] row = this.items.entries[i];
            if (row[0] > 0 && row[4] > 0 && row[1] == 1 && row[2] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Experience from a script or a monster's death. Each level up adds 3 attribute points and 1
     * skill point and fills HP and MP; [15] counts toward the next level only.
     */
    public final void addPoints(int n) {
        if (n <= 0) {
            return;
        }
        if (n > STAT_LIMIT) {
            n = STAT_LIMIT;
        }
        this.recalc();
        this.stats[15] += n;
        boolean raised = false;
        while (this.stats[14] < MAX_LEVEL && this.stats[15] >= this.stats[16]) {
            this.stats[15] -= this.stats[16];
            this.stats[14]++;
            this.stats[17] += 3;
            this.stats[18] += 1;
            this.recalc();
            raised = true;
        }
        if (this.stats[15] > this.stats[16]) {
            this.stats[15] = this.stats[16];
        }
        if (raised) {
            this.stats[6] = this.stats[7];
            this.stats[12] = this.stats[13];
            this.overlayEffect.setAnimation(2);
            this.overlayEffect.setPosition(this.playerState[1], this.playerState[2]);
            this.scene.hud.showMessage("升到" + this.stats[14] + "级了!");
        }
    }

    /**
     * Derived values from the level, the attributes and the three equipped slots (attack from
     * columns 2+3, defence from 4+5). Maxima stay above 0 (the HUD divides by them) and every
     * value fits 16 bits.
     */
    public final void recalc() {
        if (this.stats[14] < 1) { this.stats[14] = 1; }
        if (this.stats[14] > MAX_LEVEL) { this.stats[14] = MAX_LEVEL; }
        int level = this.stats[14];
        int strength = bounded(this.stats[19], 999);
        int constitution = bounded(this.stats[20], 999);
        int agility = bounded(this.stats[21], 999);
        int inner = bounded(this.stats[22], 999);

        int weapon = 0;
        int armour = 0;
        for (int i = 0; i < this.equipment.slots.length; i++) {
            weapon += this.equipment.slots[i][2] + this.equipment.slots[i][3];
            armour += this.equipment.slots[i][4] + this.equipment.slots[i][5];
        }

        this.stats[3] = bounded(strength * 2 + level * 3 + weapon, STAT_LIMIT);
        this.stats[4] = bounded(this.stats[3] + strength + level * 2 + 4, STAT_LIMIT);
        this.stats[7] = bounded(80 + level * 20 + constitution * 10, STAT_LIMIT);
        this.stats[10] = bounded(constitution + level * 2 + armour, STAT_LIMIT);
        this.stats[11] = bounded(70 + agility * 2 + level, 99);
        this.stats[13] = bounded(20 + level * 5 + inner * 6, STAT_LIMIT);
        this.stats[16] = 50 * level * (level + 1);

        if (this.stats[6] > this.stats[7]) { this.stats[6] = this.stats[7]; }
        if (this.stats[12] > this.stats[13]) { this.stats[12] = this.stats[13]; }
        if (this.stats[12] < 0) { this.stats[12] = 0; }
    }

    private static int bounded(int value, int max) {
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }
}
