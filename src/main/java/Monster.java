// Manages all monsters on the current map — their lifecycle, movement,
// AI behavior, and drop spawning on death.
final class Monster extends Creature {

    // Map this monster set belongs to
    private int mapIndex;

    // Monster template table — one row per enemy type.
    // Columns: [0]=index, [1]=kind (selects the AI in think), [3]=attack mode for kind 4 (0=close, 1=ranged),
    //   [4]=max HP, [5]=min damage, [6]=max damage, [7]=value passed to the player on death, [8]=attack cooldown
    public static int[][] unitTable = new int[][] {
        {  0,  0, 0, 0, 0, 0, 0, 0, 0},
        {  1,  9, 1, 0, 0, 0, 0, 0, 0},
        {  2, 10, 1, 0, 0, 0, 0, 0, 0},
        {  3,  1, 1, 7, 0, 0, 0, 0, 0},
        {  4,  1, 1, 8, 0, 0, 0, 0, 0},
        {  5,  7, 1, 0, 0, 0, 0, 0, 0},
        {  6,  7, 1, 0, 0, 0, 0, 0, 0},
        {  7,  6, 1, 0, 0, 0, 0, 0, 0},
        {  8,  2, 1, 0, 0, 0, 0, 0, 0},
        {  9,  2, 1, 0, 999, 999, 999, 999, 0},
        { 10,  2, 1, 0, 999, 999, 999, 999, 0},
        { 11,  2, 1, 0, 999, 999, 999, 999, 0},
        { 12,  2, 1, 0, 999, 999, 999, 999, 0},
        { 13,  2, 1, 0, 999, 999, 999, 999, 0},
        { 14,  4, 1, 1, 250,  40,  60, 100, 30},
        { 15,  4, 1, 0, 300,  50,  70, 130, 30},
        { 16,  4, 1, 0, 150,  20,  40,  50, 30},
        { 17,  4, 1, 0, 100,  15,  30,  30, 30},
        { 18,  4, 1, 0, 200,  30,  50,  70, 30},
        { 19,  4, 1, 0, 1500, 60,  100, 400, 20},
        { 20,  4, 1, 0, 3000, 90,  120, 800, 20},
        { 21,  1, 1, 5, 0, 0, 0, 0, 0},
        { 22,  1, 1, 6, 0, 0, 0, 0, 0},
        { 23,  4, 1, 0, 400, 60,  90, 170, 20},
        { 24,  4, 2, 0, 6000, 100, 180, 1500, 20},
        { 25,  4, 1, 0, 9000, 150, 300, 2000, 15}
    };

    // Pixels moved per step (updateMovement and kind-3 wandering)
    public static int moveStep = 4;

    // Knockback distance per frame while hit
    private int moveSpeed = 2;

    // Roll value → direction index (4 = stand still)
    private static int[] directionByRoll = new int[] {0, 1, 2, 3, 4, 4, 4, 4, 4};

    // Extended unit fields for the monster subclass:
    //   [0] = movement direction, [1]/[2] = pixel position, [4]/[5] = spawn tile,
    //   [6]/[7] = tile being moved into, [8] = animation state, [9] = movement speed,
    //   [10] = attack cooldown timer, [11] = frozen flag, [13] = hit display flag,
    //   [14] = last damage taken, [15] = hit display timer, [16] = consecutive hit count,
    //   [17] = facing direction (0=up, 1=down, 2=left, 3=right)
    public int[][] state;

    // Per-creature animation sprites
    public Sprite[] sprites;
    // Per-creature hit effect sprites
    public Sprite[] effects;

    // While non-zero, monsters are moved by updateMovement instead of their AI
    public int pauseTimer = 0;
    // Target destination tile (col, row) for movement
    public int targetX = 0;
    public int targetY = 0;

    // Kills per monster type
    public static int[] killCounts;
    // Total monster kills
    public static int totalKills;
    public static int bonusCount;

    static {
        // Unused offset table
        int[][] directionProbTable = new int[][] {
            {0, 0}, {-1, 0}, {-2, 0}, {1, 0}, {2, 0}, {0, -1}, {-1, -1}, {-2, -1}, {1, -1}, {2, -1}
        };
    }

    // Load all monsters for the given map from the monster definition file
    public final void init(int mapIndex, String monsterFile) {
        this.mapIndex = mapIndex;
        // The base load fills units and count. It must run before the state array is sized
        // from count.
        load(monsterFile, 1);

        // Initialize per-monster state array
        state = new int[count][18];

        // Allocate per-type kill counters
        killCounts = new int[unitTable.length];

        for (int idx = 0; idx < count; idx++) {
            state[idx][0] = 1;      // direction
            // The spawn pixel is the centre of the tile. With a 16-pixel tile and an 8-pixel half,
            // tile 3 becomes pixel 56.
            state[idx][1] = units[idx][1] * MapScene.tileSize + MapScene.halfTile;  // pixel X
            state[idx][2] = units[idx][2] * MapScene.tileSize + MapScene.halfTile;  // pixel Y
            state[idx][3] = 3;
            state[idx][4] = units[idx][1];    // tile X
            state[idx][5] = units[idx][2];     // tile Y
            state[idx][8] = 0;        // animation state
            state[idx][9] = 2;        // movement speed
            // The first cooldown is a random 0–39, so monsters start their attacks on different
            // frames.
            state[idx][10] = GameView.randomBelow(40);  // attack cooldown
            state[idx][11] = 0;       // frozen flag
            state[idx][12] = 0;
            state[idx][16] = 0;       // hit count
            state[idx][17] = 1;       // facing direction

            units[idx][6] = 1;        // active flag

            // For kind-4 monsters, initialize HP and damage from type table
            if (unitTable[units[idx][0]][1] == 4) {
                units[idx][5] = unitTable[units[idx][0]][4];          // HP
                units[idx][3] = unitTable[units[idx][0]][5];          // min damage
                units[idx][4] = unitTable[units[idx][0]][6];          // max damage
            }
        }
    }

    // Reset all monster instances to their spawn position and state
    public final void resetState() {
        // Reset restores position and per-frame state only. The active flag and HP in units are
        // left as they are, so dead monsters stay dead.
        for (int idx = 0; idx < count; idx++) {
            state[idx][0] = 1;
            // units holds the tile a monster walked to; state[4]/[5] keep the spawn tile from init.
            state[idx][1] = state[idx][4] * MapScene.tileSize + MapScene.halfTile;
            state[idx][2] = state[idx][5] * MapScene.tileSize + MapScene.halfTile;
            state[idx][3] = 3;
            units[idx][1] = state[idx][4];
            units[idx][2] = state[idx][5];
            state[idx][8] = 0;
            state[idx][9] = 2;
            state[idx][10] = GameView.randomBelow(40);
            state[idx][11] = 0;
            state[idx][12] = 0;
            state[idx][13] = 0;
            state[idx][14] = 0;
            state[idx][15] = 0;
            state[idx][16] = 0;
            state[idx][17] = 1;
        }
    }

    // Remove/deactivate a monster from the tile map
    public final void deactivate(int creatureIdx, MapScene mapScene) {
        // Indexes at or above count are ignored.
        if (creatureIdx >= count)
            return;

        units[creatureIdx][6] = 0;  // mark inactive

        // The tile is touched only when this set's map is the one currently shown.
        if (mapIndex == mapScene.mapIndex)
            mapScene.tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
    }

    // Activate/spawn a monster back onto the tile map
    public final void activate(int creatureIdx, MapScene mapScene) {
        if (creatureIdx >= count)
            return;

        units[creatureIdx][6] = 1;  // mark active
        state[creatureIdx][11] = 0; // clear frozen flag

        // The index is written even if another creature already marks the tile.
        if (mapIndex == mapScene.mapIndex)
            mapScene.tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = (byte) creatureIdx;
    }

    // Animate a creature moving toward its target tile
    public final void updateMovement(int creatureIdx, byte[][][] tileMap) {
        // Scripted movement only runs while pauseTimer is non-zero. When the target is reached,
        // pauseTimer is set to 2, which keeps this running.
        if (pauseTimer == 0)
            return;  // only runs while scripted movement is on

        sprites[creatureIdx].advance();

        if (!sprites[creatureIdx].active) {
            // Check if reached target tile
            if (units[creatureIdx][1] == targetX && units[creatureIdx][2] == targetY) {
                state[creatureIdx][8] = 0;  // stop walking animation
            } else {
                // Determine direction toward target and set facing
                if (units[creatureIdx][2] > targetY) {
                    // Move up (row decreasing)
                    state[creatureIdx][8] = 1;
                    state[creatureIdx][0] = 0;
                    state[creatureIdx][17] = 0;
                } else if (units[creatureIdx][2] < targetY) {
                    // Move down (row increasing)
                    state[creatureIdx][8] = 1;
                    state[creatureIdx][0] = 1;
                    state[creatureIdx][17] = 1;
                } else if (units[creatureIdx][1] > targetX) {
                    // Move left (col decreasing)
                    state[creatureIdx][8] = 1;
                    state[creatureIdx][0] = 2;
                    state[creatureIdx][17] = 2;
                } else if (units[creatureIdx][1] < targetX) {
                    // Move right (col increasing)
                    state[creatureIdx][8] = 1;
                    state[creatureIdx][0] = 3;
                    state[creatureIdx][17] = 3;
                }
            }

            // Update animation frame based on current direction and state
            sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
        }

        if (state[creatureIdx][8] == 1) {
            // Move one step in current direction
            switch (state[creatureIdx][0]) {
            case 0:
                // Move up
                state[creatureIdx][2] = state[creatureIdx][2] - moveStep;
                break;
            case 1:
                // Move down
                state[creatureIdx][2] = state[creatureIdx][2] + moveStep;
                break;
            case 2:
                // Move left
                state[creatureIdx][1] = state[creatureIdx][1] - moveStep;
                break;
            case 3:
                // Move right
                state[creatureIdx][1] = state[creatureIdx][1] + moveStep;
                break;
            }

            // Sync sprite position
            sprites[creatureIdx].setPosition(state[creatureIdx][1], state[creatureIdx][2]);

            // Vacate old tile
            if (tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] == creatureIdx)
                tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;

            // Calculate new tile coordinates from pixel position
            units[creatureIdx][1] = state[creatureIdx][1] >> MapScene.tileShift;
            units[creatureIdx][2] = state[creatureIdx][2] >> MapScene.tileShift;

            // Mark new tile
            tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = (byte) creatureIdx;

            // Stop once we reach the target tile
            if (units[creatureIdx][1] == targetX && units[creatureIdx][2] == targetY) {
                // Reaching the target sets pauseTimer to 2; it does not clear it.
                pauseTimer = 2;  // mark destination reached
                state[creatureIdx][8] = 0;  // stop walking animation
                sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
            }
        }
    }

    // Freeze all monsters (stun effect)
    public final void freeze() {
        for (int idx = 0; idx < state.length; idx++)
            state[idx][11] = 1;
    }

    // Unfreeze all monsters
    public final void unfreeze() {
        for (int idx = 0; idx < state.length; idx++)
            state[idx][11] = 0;
    }

    // Update all monster AI logic — called every frame
    public final void think(MapScene mapScene) {
        byte[][][] tileMap = mapScene.tileMap;
        int mapW = mapScene.pixelWidth;
        int mapH = mapScene.pixelHeight;

        int pixX = 0;
        int pixY = 0;

        // The loop covers every loaded monster (state.length equals count). Kinds without a
        // case, such as 0, do nothing.
        for (int idx = 0; idx < state.length; idx++) {
            // Skip inactive monsters
            if (units[idx][6] != 1)
                continue;

            // Map enemy type to its dedicated AI handler
            switch (unitTable[units[idx][0]][1]) {
            case 1:
            case 6:
            case 7:
            case 9:
            case 10:
                handleIdleType(idx);
                break;
            case 2:
                handleTalkerType(idx);
                break;
            case 3:
                handlePatrolType(idx, tileMap, mapW, mapH, pixX, pixY);
                break;
            case 4:
                handleAttackerType(idx, mapScene, tileMap, mapW, mapH, pixX, pixY);
                break;
            }
        }
    }

    // Patrol type: wander randomly while no scripted movement is on
    private void handlePatrolType(int creatureIdx, byte[][][] tileMap, int mapWidth, int mapHeight, int moveX, int moveY) {
        if (pauseTimer <= 0) {
            sprites[creatureIdx].advance();
            if (state[creatureIdx][8] == 1) {
                switch (state[creatureIdx][0]) {
                case 0:
                    moveX = state[creatureIdx][1];
                    moveY = state[creatureIdx][2] - moveStep;
                    break;
                case 1:
                    moveX = state[creatureIdx][1];
                    moveY = state[creatureIdx][2] + moveStep;
                    break;
                case 2:
                    moveX = state[creatureIdx][1] - moveStep;
                    moveY = state[creatureIdx][2];
                    break;
                case 3:
                    moveX = state[creatureIdx][1] + moveStep;
                    moveY = state[creatureIdx][2];
                    break;
                }
                if (moveX >= 0 && moveX < mapWidth && moveY >= 0 && moveY < mapHeight) {
                    state[creatureIdx][6] = moveX >> MapScene.tileShift;
                    state[creatureIdx][7] = moveY >> MapScene.tileShift;
                    // Layer 1 holds creature indexes, with 0 read as empty. A tile holding this
                    // monster's own index also counts as free.
                    if ((tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == 0 || tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == creatureIdx)
                            && tileMap[3][state[creatureIdx][7]][state[creatureIdx][6]] == 1) {
                        state[creatureIdx][1] = moveX;
                        state[creatureIdx][2] = moveY;
                        sprites[creatureIdx].setPosition(moveX, moveY);
                        // The old tile is cleared before the new one is marked. When both are the
                        // same tile, the monster ends up still marked.
                        tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
                        tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] = (byte) creatureIdx;
                        units[creatureIdx][1] = state[creatureIdx][6];
                        units[creatureIdx][2] = state[creatureIdx][7];
                    } else
                        sprites[creatureIdx].active = false;
                } else
                    sprites[creatureIdx].active = false;
            }
            // This also runs right after a blocked step cleared active, so a blocked monster
            // re-rolls in the same frame.
            if (!sprites[creatureIdx].active) {
                // randomBelow(8) yields 0–7, so the last directionByRoll entry is never read. Each
                // of the four directions comes up 1 time in 8, and standing still 4 times in 8.
                int dirRoll = GameView.randomBelow(8);
                dirRoll = directionByRoll[dirRoll];
                if (dirRoll == 4) {
                    state[creatureIdx][8] = 0;
                } else {
                    state[creatureIdx][8] = 1;
                    state[creatureIdx][0] = dirRoll;
                    // Only left and right change the facing. Moving up or down keeps the last
                    // horizontal facing.
                    if (state[creatureIdx][0] == 2 || state[creatureIdx][0] == 3) {
                        state[creatureIdx][17] = state[creatureIdx][0];
                    }
                }
                sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
            }
        }
    }

    // Attacker type: chase and attack the player, take bullet hits
    private void handleAttackerType(int creatureIdx, MapScene mapScene, byte[][][] tileMap, int mapWidth, int mapHeight,
                                    int moveX, int moveY) {
        if (pauseTimer <= 0) {
            effects[creatureIdx].advance();
            sprites[creatureIdx].advance();

            // The cooldown counts down to 0. Attacks are only tried when it is exactly 0.
            if (state[creatureIdx][10] > 0)
                state[creatureIdx][10]--;

            // The hit display timer grows by 4 a frame and closes once past 40. Starting from 0,
            // that takes 11 frames.
            if (state[creatureIdx][13] == 1) {
                state[creatureIdx][15] += 4;
                if (state[creatureIdx][15] > 40)
                    state[creatureIdx][13] = 0;
            }

            // An unfinished animation means a new decision this frame. While the animation runs,
            // the else branch keeps moving in the chosen direction.
            if (!sprites[creatureIdx].active) {
                switch (state[creatureIdx][8]) {
                // State 3 is the death animation. Once it has finished, the monster is cleared
                // from the map, and drops are rolled.
                case 3:
                    // Death
                    units[creatureIdx][5] = 0;
                    units[creatureIdx][6] = 0;
                    mapScene.tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
                    // spawnDrops only acts when units[6] is 0 or below, so the deactivation two
                    // lines up must come first.
                    spawnDrops(creatureIdx, mapScene);
                    break;
                default:
                    // The first frame at 0 HP starts the death animation and hands table column 7
                    // to the player. The break skips the rest of the AI for that frame.
                    if (units[creatureIdx][5] <= 0 && units[creatureIdx][6] > 0) {
                        state[creatureIdx][8] = 3;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        mapScene.player.addPoints(unitTable[units[creatureIdx][0]][7]);
                        break;
                    }
                    int attackMode = unitTable[units[creatureIdx][0]][3];
                    if (attackMode == 0) {
                        // Distances are Manhattan sums of the pixel gaps. With gaps of 30 and 15
                        // the sum is 45, which is inside the under-50 band.
                        int dpx = GameView.absoluteValue(mapScene.player.playerState[1] - state[creatureIdx][1]);
                        int dpy = GameView.absoluteValue(mapScene.player.playerState[2] - state[creatureIdx][2]);
                        if (!sprites[creatureIdx].active) {
                            // Close mode bands: under 50, stand and face the player; over 200,
                            // stand; over 120 up to 200, wander in a random direction; 50 to 120,
                            // chase at speed 4.
                            if (dpx + dpy < 50) {
                                state[creatureIdx][8] = 0; state[creatureIdx][9] = 2;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                            } else if (dpx + dpy > 200) {
                                state[creatureIdx][8] = 0; state[creatureIdx][9] = 2;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                            } else if (dpx + dpy > 120) {
                                state[creatureIdx][8] = 1; state[creatureIdx][9] = 2;
                                state[creatureIdx][0] = GameView.randomBelow(4);
                                state[creatureIdx][17] = state[creatureIdx][0];
                            } else {
                                state[creatureIdx][8] = 1; state[creatureIdx][9] = 4;
                                // While chasing, the cooldown is re-rolled below the table
                                // cooldown. A chasing monster can therefore fire sooner than one
                                // that only waits out the full cooldown.
                                state[creatureIdx][10] = GameView.randomBelow(getCooldown(creatureIdx));
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                                findFreeDirection(creatureIdx, mapScene);
                            }
                            sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        }
                        // Close attacks need a live player (stats[6] above 0) and a sum under 42.
                        // The cooldown resets even when the player is out of range, so the next
                        // try waits a full cooldown.
                        if (state[creatureIdx][10] == 0 && mapScene.player.stats[6] > 0) {
                            if (dpx + dpy < 42) {
                                state[creatureIdx][8] = 4;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                                sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                                // The close attack spawns its damage at the player's own position
                                // with zero velocity.
                                mapScene.bullets.allocate(mapScene, mapScene.player.stats[1], mapScene.player.stats[2],
                                    2, GameView.randomRange(units[creatureIdx][3], units[creatureIdx][4]), 0, 0, 0, 0, 30, 0, 0);
                            }
                            state[creatureIdx][10] = getCooldown(creatureIdx);
                        }
                    } else if (attackMode == 1) {
                        int dpx = GameView.absoluteValue(mapScene.player.playerState[1] - state[creatureIdx][1]);
                        int dpy = GameView.absoluteValue(mapScene.player.playerState[2] - state[creatureIdx][2]);
                        if (!sprites[creatureIdx].active) {
                            // Ranged mode bands: under 110, stand and face; over 200, stand; over
                            // 160 up to 200, wander; 110 to 160, chase.
                            if (dpx + dpy < 110) {
                                state[creatureIdx][8] = 0; state[creatureIdx][9] = 2;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                            } else if (dpx + dpy > 200) {
                                state[creatureIdx][8] = 0; state[creatureIdx][9] = 2;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                            } else if (dpx + dpy > 160) {
                                state[creatureIdx][8] = 1; state[creatureIdx][9] = 2;
                                state[creatureIdx][0] = GameView.randomBelow(4);
                                state[creatureIdx][17] = state[creatureIdx][0];
                            } else {
                                state[creatureIdx][8] = 1; state[creatureIdx][9] = 4;
                                state[creatureIdx][10] = GameView.randomBelow(getCooldown(creatureIdx));
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                                findFreeDirection(creatureIdx, mapScene);
                            }
                            sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        }
                        if (state[creatureIdx][10] == 0) {
                            // Ranged fire needs a sum under 120, so a chasing monster only fires
                            // from 110 to 119. Unlike close mode, there is no check that the
                            // player is alive.
                            if (dpx + dpy < 120) {
                                state[creatureIdx][8] = 4;
                                faceToward(creatureIdx, mapScene.player.stats[1], mapScene.player.stats[2]);
                                sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                                // The shot leaves the monster's tile at 8 pixels per frame along
                                // its facing. The facing is also passed as the last argument.
                                switch (state[creatureIdx][17]) {
                                case 0:
                                    mapScene.bullets.allocate(mapScene, units[creatureIdx][1], units[creatureIdx][2],
                                        2, GameView.randomRange(units[creatureIdx][3], units[creatureIdx][4]), 0, 0, 0, -8, 30, 1, 0);
                                    break;
                                case 1:
                                    mapScene.bullets.allocate(mapScene, units[creatureIdx][1], units[creatureIdx][2],
                                        2, GameView.randomRange(units[creatureIdx][3], units[creatureIdx][4]), 0, 0, 0, 8, 30, 1, 1);
                                    break;
                                case 2:
                                    mapScene.bullets.allocate(mapScene, units[creatureIdx][1], units[creatureIdx][2],
                                        2, GameView.randomRange(units[creatureIdx][3], units[creatureIdx][4]), 0, 0, -8, 0, 30, 1, 2);
                                    break;
                                case 3:
                                    mapScene.bullets.allocate(mapScene, units[creatureIdx][1], units[creatureIdx][2],
                                        2, GameView.randomRange(units[creatureIdx][3], units[creatureIdx][4]), 0, 0, 8, 0, 30, 1, 3);
                                    break;
                                }
                            }
                            state[creatureIdx][10] = getCooldown(creatureIdx);
                        }
                    }
                    break;
                }
            } else {
                // Continue the current movement while the animation runs
                switch (state[creatureIdx][8]) {
                case 1:
                    switch (state[creatureIdx][0]) {
                    case 0:
                        moveX = state[creatureIdx][1];
                        moveY = state[creatureIdx][2] - state[creatureIdx][9];
                        break;
                    case 1:
                        moveX = state[creatureIdx][1];
                        moveY = state[creatureIdx][2] + state[creatureIdx][9];
                        break;
                    case 2:
                        moveX = state[creatureIdx][1] - state[creatureIdx][9];
                        moveY = state[creatureIdx][2];
                        break;
                    case 3:
                        moveX = state[creatureIdx][1] + state[creatureIdx][9];
                        moveY = state[creatureIdx][2];
                        break;
                    }
                    // A step is taken only if the new pixel stays inside the map, the target tile
                    // is empty or holds this monster, and layer 3 there holds 1. Otherwise
                    // active is cleared, so the next frame makes a new decision.
                    if (moveX >= 0 && moveX < mapWidth && moveY >= 0 && moveY < mapHeight) {
                        state[creatureIdx][6] = moveX >> MapScene.tileShift;
                        state[creatureIdx][7] = moveY >> MapScene.tileShift;
                        if ((tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == 0 || tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == creatureIdx)
                                && tileMap[3][state[creatureIdx][7]][state[creatureIdx][6]] == 1) {
                            state[creatureIdx][1] = moveX;
                            state[creatureIdx][2] = moveY;
                            sprites[creatureIdx].setPosition(moveX, moveY);
                            tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
                            tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] = (byte) creatureIdx;
                            units[creatureIdx][1] = state[creatureIdx][6];
                            units[creatureIdx][2] = state[creatureIdx][7];
                        } else
                            sprites[creatureIdx].active = false;
                    } else
                        sprites[creatureIdx].active = false;
                    break;
                case 2:
                case 9:
                    // Knocked back against the facing direction
                    switch (state[creatureIdx][17]) {
                    case 0:
                        moveY = state[creatureIdx][2] + moveSpeed;
                        moveX = state[creatureIdx][1];
                        break;
                    case 1:
                        moveY = state[creatureIdx][2] - moveSpeed;
                        moveX = state[creatureIdx][1];
                        break;
                    case 2:
                        moveX = state[creatureIdx][1] + moveSpeed;
                        moveY = state[creatureIdx][2];
                        break;
                    case 3:
                        moveX = state[creatureIdx][1] - moveSpeed;
                        moveY = state[creatureIdx][2];
                        break;
                    }
                    if (moveX >= 0 && moveX < mapWidth && moveY >= 0 && moveY < mapHeight) {
                        state[creatureIdx][6] = moveX >> MapScene.tileShift;
                        state[creatureIdx][7] = moveY >> MapScene.tileShift;
                        if ((tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == 0 || tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] == creatureIdx)
                                && tileMap[3][state[creatureIdx][7]][state[creatureIdx][6]] == 1) {
                            state[creatureIdx][1] = moveX;
                            state[creatureIdx][2] = moveY;
                            sprites[creatureIdx].setPosition(moveX, moveY);
                            tileMap[1][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
                            tileMap[1][state[creatureIdx][7]][state[creatureIdx][6]] = (byte) creatureIdx;
                            units[creatureIdx][1] = state[creatureIdx][6];
                            units[creatureIdx][2] = state[creatureIdx][7];
                        } else
                            sprites[creatureIdx].active = false;
                    } else
                        sprites[creatureIdx].active = false;
                    break;
                }
            }

            // Check for a bullet on this tile
            byte shot = tileMap[4][units[creatureIdx][2]][units[creatureIdx][1]];
            if (shot > 0 && mapScene.bullets.slots[shot][3] == 1) {
                if (units[creatureIdx][5] > 0) {
                    int roll = GameView.randomBelow(100);
                    // A hit lands only when the 0–99 roll is at most player.stats[11]; a value
                    // of 80 lands 81 hits in 100. A miss still opens the hit display, but with 0
                    // damage.
                    if (roll > mapScene.player.stats[11]) {
                        state[creatureIdx][13] = 1;
                        state[creatureIdx][14] = 0;
                        state[creatureIdx][15] = 0;
                    } else {
                        state[creatureIdx][13] = 1;
                        state[creatureIdx][14] = mapScene.bullets.slots[shot][4];
                        state[creatureIdx][15] = 0;
                        units[creatureIdx][5] -= mapScene.bullets.slots[shot][4];
                        // A monster already in knockback state 9 stays there; otherwise the hit
                        // puts it in state 2.
                        if (state[creatureIdx][8] != 9) state[creatureIdx][8] = 2;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        effects[creatureIdx].setAnimation(GameView.randomBelow(8));
                        effects[creatureIdx].setPosition(state[creatureIdx][1],
                            state[creatureIdx][2] - 20);
                    }
                    // The count rises on hits and misses alike. The third bullet, or any bullet
                    // that drops HP to 0 or below, forces knockback state 9 at speed 4, and the
                    // count restarts.
                    state[creatureIdx][16]++;
                    if (state[creatureIdx][16] > 2 || units[creatureIdx][5] <= 0) {
                        moveSpeed = 4;
                        state[creatureIdx][16] = 0;
                        state[creatureIdx][8] = 9;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                    }
                    // The bullet's type in column 5 overrides the knockback speed set above (1 →
                    // 0, 2 → 1, 3 → 5). moveSpeed is one field for the whole set, so the latest
                    // hit sets the knockback speed of every monster now in state 2 or 9.
                    switch (mapScene.bullets.slots[shot][5]) {
                    case 1:
                        moveSpeed = 0; state[creatureIdx][8] = 9;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        break;
                    case 2:
                        moveSpeed = 1; state[creatureIdx][8] = 9;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        break;
                    case 3:
                        moveSpeed = 5; state[creatureIdx][8] = 9;
                        sprites[creatureIdx].setAnimation(Animations.frameTable[state[creatureIdx][8]][state[creatureIdx][17]]);
                        break;
                    }
                    // The bullet is cleared from layer 4 and removed whether it hit or missed.
                    // This only runs while HP is above 0; a bullet on a monster already at 0 HP
                    // stays on the tile.
                    tileMap[4][units[creatureIdx][2]][units[creatureIdx][1]] = 0;
                    mapScene.bullets.release(shot);
                }
            }
        }
    }

    // Talker type: play the idle animation while no scripted movement is on
    private void handleTalkerType(int creatureIdx) {
        if (pauseTimer <= 0) {
            sprites[creatureIdx].advance();
            if (!sprites[creatureIdx].active) {
                sprites[creatureIdx].setAnimation(1);
            }
        }
    }

    // Idle type: animate every frame
    private void handleIdleType(int creatureIdx) {
        // This runs every frame, even while scripted movement is on.
        sprites[creatureIdx].animate();
    }

    // Count the kill and maybe drop an item on death
    private void spawnDrops(int creatureIdx, MapScene mapScene) {
        if (units[creatureIdx][6] <= 0) {
            // These counters count kills per template row and in total. init reallocates
            // killCounts, so per-type counts restart on every map load.
            killCounts[units[creatureIdx][0]]++;
            totalKills++;

            int dropRoll, dropKind, dropCount, dropX, dropY;

            // randomBelow(80) gives 0–79; a roll from 71 to 79 drops nothing (9 in 80). Kinds 3
            // and 4 take 10 rolls each, kinds 1 and 2 take 5 each, kinds 7 and 8 take 3 each, and
            // kind 0 takes the remaining 35 rolls.
            dropRoll = GameView.randomBelow(80);
            if (dropRoll <= 70) {
                if (dropRoll < 10) {
                    dropKind = 3; dropCount = 1;
                } else if (dropRoll < 20) {
                    dropKind = 4; dropCount = 1;
                } else if (dropRoll < 25) {
                    dropKind = 1; dropCount = 1;
                } else if (dropRoll < 30) {
                    dropKind = 2; dropCount = 1;
                } else if (dropRoll < 33) {
                    dropKind = 7; dropCount = 1;
                } else if (dropRoll < 36) {
                    dropKind = 8; dropCount = 1;
                } else {
                    // Only kind 0 drops carry a count from randomRange(5, 30); every other kind
                    // carries 1.
                    dropKind = 0; dropCount = GameView.randomRange(5, 30);
                }
                SlotTable eff = mapScene.pickups;
                dropX = units[creatureIdx][1]; dropY = units[creatureIdx][2];
                // The slot search starts at 1, so slot 0 is never used. If no slot is free, the
                // drop is not placed.
                for (int s = 1; s < eff.cells.length; s++) {
                    if (eff.cells[s][0] <= 0) {
                        eff.cells[s][0] = 1;  // active flag
                        // Kind 0 drops mark their slot with 1 and every other kind with 2.
                        if (dropKind > 0) eff.cells[s][0] = 2;
                        eff.cells[s][1] = dropX; eff.cells[s][2] = dropY;
                        eff.cells[s][3] = dropKind; eff.cells[s][4] = dropCount;
                        eff.cells[s][5] = 400; eff.cells[s][6] = 1;
                        // The pixel centre is found with a shift here but with a multiply in init.
                        // Both agree only while tileSize equals 1 << tileShift.
                        eff.cells[s][7] = (dropX << MapScene.tileShift) + MapScene.halfTile;
                        eff.cells[s][8] = (dropY << MapScene.tileShift) + MapScene.halfTile;
                        break;
                    }
                }
            }
        }
    }

    // Get the monster template type for a given monster instance
    public final int getKind(int creatureIdx) {
        return unitTable[units[creatureIdx][0]][1];
    }

    // Get the attack cooldown for a monster
    private int getCooldown(int creatureIdx) {
        return unitTable[units[creatureIdx][0]][8];
    }

    // Set facing direction to face toward a target position
    private void faceToward(int creatureIdx, int targetX, int targetY) {
        // Ties go to the horizontal axis. On the target's own tile, the old direction stays and
        // the facing is copied from it.
        if (GameView.absoluteValue(units[creatureIdx][1] - targetX) < GameView.absoluteValue(units[creatureIdx][2] - targetY)) {
            if (units[creatureIdx][2] > targetY)
                state[creatureIdx][0] = 0;
            else if (units[creatureIdx][2] < targetY)
                state[creatureIdx][0] = 1;
        } else if (units[creatureIdx][1] > targetX)
            state[creatureIdx][0] = 2;
        else if (units[creatureIdx][1] < targetX)
            state[creatureIdx][0] = 3;

        state[creatureIdx][17] = state[creatureIdx][0];
    }

    // Try alternate directions if blocked — prioritize unblocked paths
    private void findFreeDirection(int creatureIdx, MapScene mapScene) {
        // The order to try is the preferred direction, the two side directions, then the reverse;
        // from up (0) that is up, left, right, down.
        int[][] directionFallback = new int[][] {
            {0, 2, 3, 1}, {1, 3, 2, 0}, {2, 0, 1, 3}, {3, 1, 0, 2}
        };

        int currentDir = state[creatureIdx][0];

        for (int ti = 0; ti < 4; ti++) {
            state[creatureIdx][0] = directionFallback[currentDir][ti];
            state[creatureIdx][17] = state[creatureIdx][0];

            int nextX = 0, nextY = 0;
            switch (state[creatureIdx][0]) {
            case 0:
                nextX = units[creatureIdx][1];
                nextY = units[creatureIdx][2] - 1;
                break;
            case 1:
                nextX = units[creatureIdx][1];
                nextY = units[creatureIdx][2] + 1;
                break;
            case 2:
                nextX = units[creatureIdx][1] - 1;
                nextY = units[creatureIdx][2];
                break;
            case 3:
                nextX = units[creatureIdx][1] + 1;
                nextY = units[creatureIdx][2];
                break;
            }

            int canMove = 0;
            // Bounds here are in tiles. A neighbour is blocked if any creature index above 0 is on
            // it, or if layer 3 there does not hold 1.
            if (nextX >= 0 && nextX < mapScene.mapWidth && nextY >= 0 && nextY < mapScene.mapHeight)
                canMove = mapScene.tileMap[1][nextY][nextX] > 0 ? 0 : mapScene.tileMap[3][nextY][nextX] == 1 ? 1 : 0;

            // If every direction is blocked, the loop ends with the reverse direction set.
            if (canMove == 1)
                break;
        }
    }

    // Returns 1 if the monster's kind is 4 or 5
    public final int isShooter(int creatureIdx) {
        // The result is 1 or 0, not a boolean.
        return unitTable[units[creatureIdx][0]][1] == 4 || unitTable[units[creatureIdx][0]][1] == 5 ? 1 : 0;
    }

    // Returns 1 if the monster's kind is 2, 3 or 4
    public final int isAttacker(int creatureIdx) {
        return unitTable[units[creatureIdx][0]][1] == 2 || unitTable[units[creatureIdx][0]][1] == 3 ||
               unitTable[units[creatureIdx][0]][1] == 4 ? 1 : 0;
    }
}
