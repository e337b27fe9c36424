/*
 * Runs one playable map scene. loadMap reads a five-layer tile map, its floor and item tile images
 * and its NPC sprites, then places the player and marks NPCs on layer 1 and events on layer 3. On
 * each tick, update moves NPCs, projectiles on layer 4 and ground pickups, and processPending
 * advances the single interaction that setPending queued over several ticks. paintWorld scrolls
 * the camera and draws the layers row by row, adding shake, flash, battle numbers and the HUD.
 * paintPending, paintPanel and paintMenu then draw overlays selected by pendingAction, dialogState
 * and dialogSelection, while other objects read and change map state through the public fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map scene
//   Renders the tile map, manages camera, floor/item images, sprite caches,
//   menus and pending action processing.
final class MapScene {
    private UiRenderer gfx;
    DialogRenderer hud;
    /**
     * Resource folder prefixes. sceneDir holds DEvt.n, DNpc.n and DMap.n plus the floorN.p and
     * itemN.p tile images. animDir holds the npcN sheets, shadow, arrow and fireball images.
     * skillDir holds the mg0..mg6 icons and the numbered skill descriptions that updateMenu loads.
     */
    private static String sceneDir = "/Ysence/";
    public static String animDir = "/Yanim/";
    private static String skillDir = "/skill/";

    /**
     * Top-left world pixel of the visible area. paintWorld moves these halfway toward targetCamX
     * and targetCamY on every frame, and the shake effect adds its offsets to them directly, so
     * they can briefly differ from any clamped target.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Written only by centerCamera, setCamera and centerOnNpc, which clamp it to the map's pixel
     * extent before paintWorld eases the camera toward it.
     */
    private int targetCamX = 0;
    private int targetCamY = 0;
    /**
     * Layout is {x, y, width, height}. The constructor replaces the width and height with the
     * screen size. The first two entries act as the lower clamp for the camera target.
     */
    private int[] viewport = {0, 0, 240, 320};
    /**
     * Layout is {firstCol, firstRow, endCol, endRow}, with both end values exclusive and capped at
     * the map size. paintWorld recomputes it on every frame from the camera position, and the tile
     * loops iterate only over this range.
     */
    private int[] viewBounds = {0, 0, 0, 0};

    /**
     * Both arrays are indexed by map id, and all fifteen entries stay loaded. Only the entry at
     * mapIndex is drawn, updated and marked into tileMap.
     */
    public TileMarker[] events;
    public Monster[] npcs;
    public Animations player;
    public EventPlayer scripts;
    public TaskList taskList;
    public ItemSlotTable bullets;
    public SlotTable pickups;
    public ConsumableStorage shopStock;

    /**
     * These three values must agree: 1 << tileShift equals tileSize, and halfTile is half of it.
     * Pixel-to-tile conversion uses the shift, so x = 37 gives 37 >> 4 = tile column 2, and tile
     * column 2 starts at pixel 2 << 4 = 32.
     */
    public static int tileSize = 16;
    public static int halfTile = 8;
    public static int tileShift = 4;
    /**
     * Indexed as [layer][row][col]. Layer 0 holds ground tile numbers into floorCoords, layer 1
     * holds playerMarker or an NPC entry index, layer 2 holds item tile numbers into itemCoords,
     * layer 3 holds an event index or 1, and layer 4 holds a projectile slot index. Readers mask
     * with 0xff, so indices up to 255 survive the byte cast.
     */
    public byte[][][] tileMap;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Entry n holds the source x and y of tile n in its image. Entry 0 is never filled, so a 0 in
     * tileMap means no tile and is never drawn.
     */
    private int[][] floorCoords; // floor tile source coords
    private int[][] itemCoords; // item tile source coords
    private Image floorImage;
    private Image itemImage;
    /**
     * Indexed by the sheet id in column 0 of an NPC entry and sized to Monster.unitTable.length,
     * so every sheet id used by an NPC must be below that length.
     */
    private SpriteSheet[] spriteCache; // cached SpriteSheets per NPC type
    private SpriteSheet eff2Sprite;
    private Image shadowImage;
    private Image headImage;
    private Image effect1Image;
    private Image effect2Image;
    private Image arrowImage;
    private Image fireballImage;
    private Image mapImage;

    // Shake offsets: [0] = index/countdown, [1..12] = dx,dy pairs
    private int[][] shakeOffsets = {
        {0, 0},
        {-2, -2}, {0, 4}, {2, -2},
        {2, -2}, {0, 4}, {-2, -2},
        {-2, -2}, {0, 4}, {2, -2},
        {2, -2}, {0, 4}, {-2, -2}
    };
    // Flash color table: [0] = index/countdown, [1..20] = colors
    private int[] flashColors = {
        0x000000,
        0xffff0000, 0xffff0000, 0xff000000, 0xff000000,
        0xffff0000, 0xffff0000, 0xff000000, 0xff000000,
        0xffff0000, 0xffff0000, 0xff000000, 0xff000000,
        0xffff0000, 0xffff0000, 0xff000000, 0xff000000,
        0xffff0000, 0xffff0000, 0xff000000, 0xff000000
    };

    /**
     * mapCount sets how many map ids initEntities loads. mapIndex is the current map and selects
     * npcs, events, battleMaps, mapAnchors and the map names.
     */
    public int mapCount;
    public int mapIndex;
    /**
     * Number of paintWorld frames still showing the map-name banner. loadMap sets it and
     * paintWorld decrements it.
     */
    private int bannerTimer = 0;

    // Per-map flag: 1 = battle effects are drawn and NPC markers are skipped
    public static byte[] battleMaps = {
        1, 0, 1, 1, 1,
        0, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1
    };

    // Marker position of each map on the world map image
    private static int[][] mapAnchors = {
        {124, 164}, {72, 194}, {28, 194},
        {23, 149}, {51, 121}, {43, 77},
        {88, 122}, {78, 49}, {129, 41},
        {177, 196}, {154, 238}, {50, 266},
        {184, 148}, {161, 87}, {200, 55}
    };

    /**
     * Values are set by refreshNpcStatus and indexed by NPC type. A value of 1 means an NPC of
     * that type has a script that findTriggeredScript reports, and 2 means a task naming that type
     * passes its check. paintWorld draws effect1Image or effect2Image above every NPC of the type.
     */
    private int[] npcStatus; // per-type marker shown above NPCs
    /**
     * Layout: [0] is the source kind (0 nothing pending, 1 event, 2 NPC, 99 when weapon slots were
     * full). [1] is the owner map id, [2] the entry index and [3] the tick counter. [4] is the
     * action type copied from entry column 3, and [5] to [7] hold entry columns 4 to 6. Case 7
     * reuses [6] to store whether the door opened.
     */
    public int[] pendingAction = {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };

    /**
     * 0 means no panel. The codes 1000 to 2410 select what paintPanel draws, and any positive
     * value hides the world HUD in paintWorld. resetDialog only ever sets 1000 or 2000.
     */
    public int dialogState = 0;
    /**
     * shopChoice picks which box of a two-choice panel is highlighted (0 upper, 1 lower).
     * selectCol and selectRow are the grid cursor. selectIndex is a chosen amount in the 1110,
     * 1210 and 1310 panels and a weapon slot in 2210.
     */
    public int shopChoice;
    public int selectCol;
    public int selectRow;
    public int selectIndex;
    /**
     * paintPanel reads only [1] and [3]. [1] is multiplied by the chosen amount in the amount
     * panels, shown alone in 2110 and 2410, and used as an item icon column in 2211 and 2311. [3]
     * picks the equipment entry whose weapon icon 2211 and 2311 show.
     */
    public int[] statValues = {0, 0, 0, 0, 0, 0};

    private Image menuIcons;
    /**
     * dialogSelection is 0 or less when the menu is closed. Otherwise its tens digit minus one is
     * the tab and its ones digit picks an overlay. tabIndex and subIndex are the menu's column and
     * row cursor, with subIndex 0 meaning nothing is selected, and menuPos is the cursor inside
     * choice boxes.
     */
    public int dialogSelection = 0;
    public int tabIndex = 0;
    public int subIndex = 0;
    public int menuPos = 0;

    private Image titleImage;
    private Image starImage;
    private Image wordImage;
    private Image pointsImage;
    private Image skillImage;
    public Image itemsImage;
    private Image weaponsImage;
    public Image moneyImage;
    private Image cornerImage;
    private Image keyImage;
    private Image infoImage;
    private Image statusImage;
    /**
     * Index 0 is the empty or locked slot icon, and indices 1 to 6 are the skill icons matching
     * player.stats[24] to stats[29].
     */
    private Image[] bandIcons;

    /**
     * Builds the subsystems, loads event and NPC data for all fifteen maps, and loads the shared
     * images. No map is loaded here: tileMap stays null until loadMap runs, so loadMap must be
     * called before update or paintWorld.
     */
    MapScene(UiRenderer ui, DialogRenderer hud, MusicManager music, int mapId) {
        this.gfx = ui;
        this.hud = hud;
        this.mapCount = 15;
        this.mapIndex = 1;

        // The viewport always covers the whole screen, and its size drives camera clamping and the
        // visible tile range.
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameView.screenWidth;
        this.viewport[3] = GameView.screenHeight;
        // One entry per map id, matching mapCount and the 15 mapAnchors.
        this.events = new TileMarker[15];
        this.npcs = new Monster[15];
        this.initEntities();

        // spriteCache and npcStatus are both indexed by NPC type, so each is sized to the type
        // table.
        this.spriteCache = new SpriteSheet[Monster.unitTable.length];
        this.player = new Animations();
        this.player.init(this, this.gfx);
        this.scripts = new EventPlayer();
        this.scripts.init(this.gfx, this.hud);
        this.taskList = new TaskList();
        this.taskList.init(this.hud);
        this.bullets = new ItemSlotTable();
        this.pickups = new SlotTable();
        this.npcStatus = new int[Monster.unitTable.length];
        this.shopStock = new ConsumableStorage();
        // Panel 1100 lays out shopStock.capacity slots in rows of ten, drawing an icon only where
        // the entry's kind and count are both positive.
        this.shopStock.resetAll(20);

        // The shop's stock
        this.shopStock.add(1, 20);
        this.shopStock.add(2, 20);
        this.shopStock.add(3, 20);
        this.shopStock.add(4, 20);
        this.shopStock.add(7, 10);
        this.shopStock.add(8, 10);

        // Load UI images from /UI folder
        this.menuIcons   = UiRenderer.loadImage("/UI/sword.png");
        this.titleImage  = UiRenderer.loadImage("/UI/mtitle.png");
        this.starImage   = UiRenderer.loadImage("/UI/mstar.png");
        this.wordImage   = UiRenderer.loadImage("/UI/mword.png");
        this.pointsImage = UiRenderer.loadImage("/UI/msxd.png");
        this.skillImage  = UiRenderer.loadImage("/UI/mjnd.png");
        this.itemsImage  = UiRenderer.loadImage("/UI/mitem.png");
        this.weaponsImage = UiRenderer.loadImage("/UI/msword.png");
        this.moneyImage  = UiRenderer.loadImage("/UI/mmoney.png");
        this.cornerImage = UiRenderer.loadImage("/UI/rr.png");
        UiRenderer.loadImage("/UI/e.png");
        this.keyImage    = UiRenderer.loadImage("/UI/key.png");
        this.infoImage   = UiRenderer.loadImage("/UI/winfo.png");
        this.statusImage = UiRenderer.loadImage("/UI/wz.png");
        this.bandIcons = new Image[7];

        // Loads mg0.png to mg6.png, so bandIcons[0] is the empty icon and indices 1 to 6 are the
        // skill icons.
        for (int i = 0; i < 7; i++) {
            this.bandIcons[i] = UiRenderer.loadImage(skillDir + "mg" + String.valueOf(i) + ".png");
        }

        // These images are shared by every map: the shadow under the player and attacking NPCs,
        // the two marker effects above NPCs, the projectile images, the HUD head and the world
        // map.
        this.shadowImage    = UiRenderer.loadImage(animDir + "shadow.png");
        this.effect1Image   = UiRenderer.loadImage("/Xeffect/a1.png");
        this.effect2Image   = UiRenderer.loadImage("/Xeffect/a2.png");
        this.arrowImage    = UiRenderer.loadImage(animDir + "arrow.png");
        this.fireballImage = UiRenderer.loadImage(animDir + "fball.png");
        this.headImage     = UiRenderer.loadImage("/UI/head1.png");
        this.mapImage      = UiRenderer.loadImage("/SYS/map.png");
    }

    // Load all map entity data from resource files
    private void initEntities() {
        // Creates a marker table and a monster table for every map id below mapCount, from DEvt.i
        // and DNpc.i. loadMap never reloads them, so whatever state these objects hold carries
        // across map changes and across returns to a map.
        for (int i = 0; i < this.mapCount; i++) {
            this.events[i] = new TileMarker();
            String folder = sceneDir + "DEvt." + String.valueOf(i);
            TileMarker marker = this.events[i];
            marker.load(folder, 1);

            this.npcs[i] = new Monster();
            folder = sceneDir + "DNpc." + String.valueOf(i);
            this.npcs[i].init(i, folder);
        }
    }

    // Load sprites for a specific map
    private void loadMapSprites(int mapId) {
        // Unload previous map's entity sprites
        if (this.spriteCache != null) {
            // Drops every cached sheet, so only the NPC types used by the new map get loaded again
            // below.
            for (int i = 0; i < this.spriteCache.length; i++) {
                this.spriteCache[i] = null;
            }
        }
        this.npcs[mapId].sprites = null;
        // Sized to the NPC count with index 0 left null. The loop starts at 1, matching layer 1 of
        // tileMap, where 0 means an empty cell.
        this.npcs[mapId].sprites = new Sprite[this.npcs[mapId].count];
        for (int i = 1; i < this.npcs[mapId].count; i++) {
            int sheetId = this.npcs[mapId].entries[i][0];
            // All NPCs of the same sheet id share one SpriteSheet, which is loaded once from
            // npcN.p and npcN.gnp. Each NPC still gets its own Sprite, so animation and position
            // stay per NPC.
            if (this.spriteCache[sheetId] == null) {
                String frameFile = animDir + "npc" + String.valueOf(sheetId) + ".p";
                String gnpFile = animDir + "npc" + String.valueOf(sheetId) + ".gnp";
                Image sheetImage = UiRenderer.loadImage(frameFile);
                this.spriteCache[sheetId] = new SpriteSheet(sheetImage, gnpFile);
            }
            this.npcs[mapId].sprites[i] = new Sprite(this.spriteCache[sheetId]);
            // The NPC's pixel position comes from state columns 1 and 2, the same columns that
            // centerOnNpc and paintWorld read.
            this.npcs[mapId].sprites[i].setPosition(this.npcs[mapId].state[i][1], this.npcs[mapId].state[i][2]);
            this.npcs[mapId].sprites[i].setAnimation(0);
        }

        // Load effect sprites (eff2)
        this.eff2Sprite = null;
        // The eff2 sheet is rebuilt on every map load, and every NPC's effect Sprite in the loop
        // below shares it.
        this.eff2Sprite = new SpriteSheet(UiRenderer.loadImage("/Xeffect/eff2.p"), "/Xeffect/eff2.gnp");

        this.npcs[mapId].effects = null;
        // One effect Sprite per NPC from index 1. paintWorld draws it only on battle maps, for
        // active NPCs where isShooter returns 1.
        this.npcs[mapId].effects = new Sprite[this.npcs[mapId].count];
        for (int i = 1; i < this.npcs[mapId].count; i++) {
            this.npcs[mapId].effects[i] = new Sprite(this.eff2Sprite);
        }
    }

    // Calculate source coordinates for floor/ground image
    private void buildFloorCoords() {
        // Without a floor image the old table is kept. Otherwise tiles are numbered from 1, left
        // to right then top to bottom. For a 64×32 image, cols = 4 and rows = 2, giving 9 entries,
        // and tile 5 maps to (0, 16). A partial tile at the right or bottom edge is dropped by the
        // integer division.
        if (this.floorImage == null) return;
        int cols = this.floorImage.getWidth() / tileSize;
        int rows = this.floorImage.getHeight() / tileSize;
        this.floorCoords = null;
        this.floorCoords = new int[cols * rows + 1][2];
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                index++;
                this.floorCoords[index][0] = col * tileSize;
                this.floorCoords[index][1] = row * tileSize;
            }
        }
    }

    // Calculate source coordinates for item/tile image
    private void buildItemCoords() {
        // Builds itemCoords for layer 2 with the same numbering as buildFloorCoords, so tile n of
        // a 64-pixel-wide image is at ((n-1) % 4 * 16, (n-1) / 4 * 16).
        if (this.itemImage == null) return;
        int cols = this.itemImage.getWidth() / tileSize;
        int rows = this.itemImage.getHeight() / tileSize;
        this.itemCoords = null;
        this.itemCoords = new int[cols * rows + 1][2];
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                index++;
                this.itemCoords[index][0] = col * tileSize;
                this.itemCoords[index][1] = row * tileSize;
            }
        }
    }

    // Reload a map from resource files
    public final void loadMap(int mapIndex, int startX, int startY) {
        // Loads the map in a fixed order and reports progress 10, 20, 30, 40 and 50 through
        // gfx.loadProgress. The order is: tile data, tile images, NPC sprites, coordinate tables,
        // player placement and camera target, NPC and tile flags, clearing projectiles and
        // pickups, the auto-script check, then the status markers and the banner. Later steps read
        // what earlier steps wrote.
        this.mapIndex = mapIndex;

        // Load binary map data from DMap.<id>: width, height, then rows of layers 0, 2 and 3
        String mapPath = sceneDir + "DMap." + String.valueOf(this.mapIndex);
        // mapPath.getClass() is String.class, so the absolute resource path is resolved from the
        // application's resources. Any exception during reading is caught silently.
        try {
            InputStream in = mapPath.getClass().getResourceAsStream(mapPath);
            byte[] header = new byte[2];
            in.read(header);
            // Both header bytes are masked as unsigned, so a map can be up to 255 tiles in each
            // direction.
            this.mapWidth = header[0] & 0xff;
            this.mapHeight = header[1] & 0xff;
            byte[] rowData = new byte[this.mapWidth];
            this.tileMap = null;
            // Five layers are allocated but the file provides only three. Layer 1 is filled by
            // updateTileFlags and the player, and layer 4 by moving projectiles.
            this.tileMap = new byte[5][this.mapHeight][this.mapWidth];
            this.pixelWidth = this.mapWidth * tileSize;
            this.pixelHeight = this.mapHeight * tileSize;
            // The file stores layers 0, 2 and 3 in that order, each as mapHeight rows of mapWidth
            // bytes, so a 20×15 map is 2 + 3 × 300 = 902 bytes.
            for (int layer = 0; layer < 4; layer++) {
                if (layer != 1) {
                    for (int row = 0; row < this.mapHeight; row++) {
                        in.read(rowData);
                        for (int col = 0; col < this.mapWidth; col++) {
                            this.tileMap[layer][row][col] = rowData[col];
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Clear layer 4 (projectile layer)
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                this.tileMap[4][row][col] = 0;
            }
        }
        // Progress is published between the stages so a loading screen can draw a bar while this
        // call runs.
        this.gfx.loadProgress = 10;

        // Load map-specific floor and item images
        int mapId = this.mapIndex;
        // Both images are cleared first, so a map id with no case below keeps nothing from the
        // previous map, and the coordinate builders then return without rebuilding.
        this.floorImage = null;
        this.itemImage = null;

        // Maps are grouped onto six shared tilesets. For example, maps 6, 7 and 8 all use floor3.p
        // and item3.p.
        switch (mapId) {
            case 0: case 2: case 12: case 13: // floor1/item1
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor1.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item1.p");
                break;
            case 1: case 3: case 4: // floor2/item2
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor2.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item2.p");
                break;
            case 5: // floor5/item5
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor5.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item5.p");
                break;
            case 6: case 7: case 8: // floor3/item3
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor3.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item3.p");
                break;
            case 9: case 10: case 11: // floor4/item4
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor4.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item4.p");
                break;
            case 14: // floor6/item6
                this.floorImage = UiRenderer.loadImage(sceneDir + "floor6.p");
                this.itemImage  = UiRenderer.loadImage(sceneDir + "item6.p");
                break;
            default:
                break;
        }
        this.gfx.loadProgress = 20;

        // Load entity sprites for this map
        this.loadMapSprites(this.mapIndex);
        this.gfx.loadProgress = 30;

        // Build tile coordinate lookups
        this.buildFloorCoords();
        this.gfx.loadProgress = 40;
        this.buildItemCoords();

        // Set player starting position
        if (startX >= this.tileMap[0][0].length) { startX = this.tileMap[0][0].length / 2; }
        if (startY >= this.tileMap[0].length) { startY = this.tileMap[0].length / 2; }
        // The player is placed before updateTileFlags runs, and updateTileFlags keeps any layer-1
        // cell that holds playerMarker, so the player's cell survives the reset.
        this.player.reset();
        this.player.placeAt(startX, startY);
        this.player.settle();
        int i = 0;
        // Only targetCamX and targetCamY change here. cameraX and cameraY approach them over the
        // following paintWorld frames.
        while (i < 10) {
            this.centerCamera();
            i++;
        }
        this.gfx.loadProgress = 50;

        // Initialize entity states
        this.updateNpcFlags(this.mapIndex);
        this.updateTileFlags(this.mapIndex);

        // Layer 4 was zeroed above. Clearing both tables as well means no leftover projectile or
        // pickup from the previous map is moved or drawn.
        this.bullets.clearStatus();
        this.pickups.clearStatus();

        // Check for auto-triggered scripted events
        int scriptId = this.scripts.findTriggeredScript(this, 0);
        // A script triggered by entry 0 starts immediately. When none triggers, the map's NPCs are
        // unfrozen instead, so during a starting script they are left as they were.
        if (scriptId > 0) {
            this.scripts.startScript(this, scriptId);
        } else {
            this.npcs[mapIndex].unfreeze();
        }

        // Refresh NPC status indicators
        this.refreshNpcStatus();
        // messageOffsetY is set to -40. The map-name banner then runs for 40 painted frames while
        // bannerTimer counts down in paintWorld.
        this.hud.messageOffsetY = -40;
        this.bannerTimer = 40;
    }

    /**
     * Rebuilds the dynamic parts of layers 1 and 3 from the current NPC and event entries. Entry
     * columns 1 and 2 are the tile column and row. Indices are cast to byte, so indices must stay
     * within 0 to 255, and an NPC index equal to playerMarker would be read as the player.
     */
    private void updateTileFlags(int mapId) {
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                // Layer 1 is wiped except for the player's cell. Layer 3 keeps the file's 0 and 1
                // values but loses any event index left from an earlier call.
                if (this.tileMap[1][row][col] != Animations.playerMarker) {
                    this.tileMap[1][row][col] = 0;
                }
                if (this.tileMap[3][row][col] > 1) {
                    this.tileMap[3][row][col] = 1;
                }
            }
        }

        // Mark NPC positions
        for (int idx = 1; idx < this.npcs[mapId].entries.length; idx++) {
            // An NPC with a nonzero type (column 0) and a nonzero column 6 claims its cell with
            // its own index. Otherwise its cell is cleared, so deactivated NPCs stop blocking and
            // stop being drawn.
            if (this.npcs[mapId].entries[idx][0] != 0 && this.npcs[mapId].entries[idx][6] != 0) {
                this.tileMap[1][this.npcs[mapId].entries[idx][2]][this.npcs[mapId].entries[idx][1]] = (byte) idx;
            } else {
                this.tileMap[1][this.npcs[mapId].entries[idx][2]][this.npcs[mapId].entries[idx][1]] = 0;
            }
        }

        // Mark event tile positions
        for (int idx = 2; idx < this.events[mapId].entries.length; idx++) {
            // Column 3 is the action type that setPending copies into pendingAction[4]. Type 1 is
            // the map change in processPending, and those events are always marked whatever their
            // other columns hold.
            if (this.events[mapId].entries[idx][3] == 1) {
                this.tileMap[3][this.events[mapId].entries[idx][2]][this.events[mapId].entries[idx][1]] = (byte) idx;
            } else if (this.events[mapId].entries[idx][0] != 0 && this.events[mapId].entries[idx][6] != 0) {
                // An active event with a negative column 0 leaves its cell as the reset loop left
                // it, which is 0 or 1 from the file.
                if (this.events[mapId].entries[idx][0] > 0) {
                    this.tileMap[3][this.events[mapId].entries[idx][2]][this.events[mapId].entries[idx][1]] = (byte) idx;
                }
            } else {
                this.tileMap[3][this.events[mapId].entries[idx][2]][this.events[mapId].entries[idx][1]] = 1;
            }
        }
    }

    /**
     * For each NPC whose unit class (unitTable column 1) is 4 or 5, resets state column 8, copies
     * unitTable column 4 into entry column 5 and sets entry column 6 to 1. This makes the NPC
     * eligible for marking, drawing and setPending.
     */
    private void updateNpcFlags(int mapId) {
        for (int idx = 1; idx < this.npcs[mapId].entries.length; idx++) {
            int kind;
            if ((kind = this.npcs[mapId].entries[idx][0]) > 0 &&
                (Monster.unitTable[kind][1] == 4 || Monster.unitTable[kind][1] == 5)) {
                this.npcs[mapId].state[idx][8] = 0;
                this.npcs[mapId].entries[idx][5] = Monster.unitTable[kind][4];
                this.npcs[mapId].entries[idx][6] = 1;
            }
        }
    }

    // Aim the camera at the player
    public final void centerCamera() {
        // Centres the target on the player's pixel position and clamps it. On a 240-wide screen, a
        // player at x = 100 gives -20, which is clamped to 0. On a 640-pixel map, a player at x =
        // 500 gives 380, which is under the right limit of 640 - 240 = 400 and stays.
        this.targetCamX = this.player.playerState[1] - this.viewport[2] / 2;
        this.targetCamY = this.player.playerState[2] - this.viewport[3] / 2;

        if (this.targetCamX < this.viewport[0]) { this.targetCamX = this.viewport[0]; }
        // The right clamp runs after the left one, so on a map narrower than the view the target
        // ends up negative. For example, a 160-pixel map on a 240 screen gives 160 - 240 = -80,
        // and viewBounds later clamps the first column to 0.
        if (this.targetCamX + this.viewport[2] > this.pixelWidth) {
            this.targetCamX = this.pixelWidth - this.viewport[2];
        }
        if (this.targetCamY < this.viewport[1]) { this.targetCamY = this.viewport[1]; }
        if (this.targetCamY + this.viewport[3] > this.pixelHeight) {
            this.targetCamY = this.pixelHeight - this.viewport[3];
        }
    }

    // Aim the camera at a position
    public final void setCamera(int x, int y) {
        // Centres the target on an arbitrary pixel point using the same clamping as centerCamera,
        // so a point near a map edge leaves the point off-centre.
        this.targetCamX = x - this.viewport[2] / 2;
        this.targetCamY = y - this.viewport[3] / 2;

        if (this.targetCamX < this.viewport[0]) { this.targetCamX = this.viewport[0]; }
        if (this.targetCamX + this.viewport[2] > this.pixelWidth) {
            this.targetCamX = this.pixelWidth - this.viewport[2];
        }
        if (this.targetCamY < this.viewport[1]) { this.targetCamY = this.viewport[1]; }
        if (this.targetCamY + this.viewport[3] > this.pixelHeight) {
            this.targetCamY = this.pixelHeight - this.viewport[3];
        }
    }

    // Move camera to center on an NPC
    public final void centerOnNpc(int npcId) {
        // Uses the NPC's pixel position from state columns 1 and 2 of the current map, with the
        // same clamping as centerCamera. npcId must be a valid entry of npcs[mapIndex].
        this.targetCamX = this.npcs[mapIndex].state[npcId][1] - this.viewport[2] / 2;
        this.targetCamY = this.npcs[mapIndex].state[npcId][2] - this.viewport[3] / 2;

        if (this.targetCamX < this.viewport[0]) { this.targetCamX = this.viewport[0]; }
        if (this.targetCamX + this.viewport[2] > this.pixelWidth) {
            this.targetCamX = this.pixelWidth - this.viewport[2];
        }
        if (this.targetCamY < this.viewport[1]) { this.targetCamY = this.viewport[1]; }
        if (this.targetCamY + this.viewport[3] > this.pixelHeight) {
            this.targetCamY = this.pixelHeight - this.viewport[3];
        }
    }

    // Called every game loop tick; returns the player's tick result
    public final int update() {
        // Per-tick order: NPCs think first, then projectiles and pickups move, then the player
        // ticks, and its result is returned to the caller.
        Monster.bonusCount++;
        this.npcs[this.mapIndex].think(this);

        // Move all projectiles
        ItemSlotTable table = this.bullets;
        // While a script runs, projectiles keep their slots and layer-4 marks but neither age nor
        // move.
        if (this.scripts.activeScript > 0) {
            // Projectiles paused during script
        } else {
            byte[][] effectLayer = this.tileMap[4];
            for (int idx = 1; idx < table.slots.length; idx++) {
                // Slot column 0 is the state: 0 free, 1 stationary, 2 moving. Column 11 is the
                // remaining life in ticks, columns 1 and 2 the tile cell, columns 7 and 8 the
                // pixel position, and columns 9 and 10 the per-tick velocity.
                switch (table.slots[idx][0]) {
                    case 1:
                        // A stationary projectile only counts down. When it expires, it clears its
                        // own layer-4 cell and frees the slot.
                        table.slots[idx][11]--;
                        if (table.slots[idx][11] <= 0) {
                            effectLayer[table.slots[idx][2]][table.slots[idx][1]] = 0;
                            table.slots[idx][0] = 0;
                        }
                        break;
                    case 2: // Moving projectile
                        // The old cell is cleared before moving, so the projectile's index never
                        // stays behind on a cell it has left.
                        effectLayer[table.slots[idx][2]][table.slots[idx][1]] = 0;
                        table.slots[idx][11]--;
                        if (table.slots[idx][11] <= 0) {
                            table.slots[idx][0] = 0;
                        } else {
                            table.slots[idx][7] += table.slots[idx][9];    // vel x
                            table.slots[idx][8] += table.slots[idx][10];   // vel y

                            // Still inside the map?
                            if (table.slots[idx][7] >= 0 && table.slots[idx][7] < this.pixelWidth &&
                                    table.slots[idx][8] >= 0 && table.slots[idx][8] < this.pixelHeight) {
                                // The new cell comes from the pixel position. For example, x = 250
                                // with velocity 6 becomes 256, which is column 256 >> 4 = 16. A
                                // projectile that leaves the map is freed without marking any
                                // cell.
                                table.slots[idx][1] = table.slots[idx][7] >> tileShift;
                                table.slots[idx][2] = table.slots[idx][8] >> tileShift;
                                effectLayer[table.slots[idx][2]][table.slots[idx][1]] = (byte) idx;
                            } else {
                                table.slots[idx][0] = 0;
                            }
                        }
                        break;
                }
            }
        }

        // Move pickups (money/items) toward the player
        SlotTable pickups = this.pickups;
        if (this.scripts.activeScript > 0) {
            // Paused
        } else {
            // A pickup slot is live while column 0 is nonzero. Columns 7 and 8 are its pixel
            // position, column 3 its item kind and column 4 the amount.
            for (int idx = 1; idx < pickups.cells.length; idx++) {
                if (pickups.cells[idx][0] != 0) {
                    // If within 8 pixels of player, auto-pickup
                    if (GameView.absoluteValue(pickups.cells[idx][7] - this.player.playerState[1]) < 8 &&
                        GameView.absoluteValue(pickups.cells[idx][8] - this.player.playerState[2]) < 8) {
                        if (pickups.cells[idx][0] == 2) {
                            // Item pickup
                            this.player.items.add(pickups.cells[idx][3], pickups.cells[idx][4]);
                            DialogRenderer.dialogText = "获得" + this.hud.itemNames[pickups.cells[idx][3]] + pickups.cells[idx][4] + "个";
                            this.hud.showMessage(DialogRenderer.dialogText);
                        }
                        if (pickups.cells[idx][0] == 1) {
                            // Money pickup
                            this.player.gold += pickups.cells[idx][4];
                            DialogRenderer.dialogText = "获得" + pickups.cells[idx][4] + "金";
                            this.hud.showMessage(DialogRenderer.dialogText);
                        }
                        pickups.cells[idx][0] = 0;
                    } else {
                        // Pull toward player
                        if (pickups.cells[idx][7] > this.player.playerState[1]) {
                            pickups.cells[idx][7] -= 4;
                        }
                        if (pickups.cells[idx][7] < this.player.playerState[1]) {
                            pickups.cells[idx][7] += 4;
                        }
                        if (pickups.cells[idx][8] > this.player.playerState[2]) {
                            pickups.cells[idx][8] -= 4;
                        }
                        if (pickups.cells[idx][8] < this.player.playerState[2]) {
                            pickups.cells[idx][8] += 4;
                        }
                    }
                }
            }
        }

        int result = this.player.tick();
        return result;
    }

    // Trigger a screen shake effect
    public final void triggerShake() {
        // Starts a ten-frame shake only when none is running, so repeated calls do not restart it.
        // paintWorld reads shakeOffsets[10] down to [1], one pair per frame.
        if (this.shakeOffsets[0][0] == 0) {
            this.shakeOffsets[0][0] = 10;
        }
    }

    // Trigger a full-screen color flash
    public final void triggerFlash() {
        // Starts a twenty-frame flash only when none is running. paintWorld fills the viewport
        // with flashColors[20] down to [1], one per frame, in place of the ground.
        if (this.flashColors[0] == 0) {
            this.flashColors[0] = 20;
        }
    }

    // Set up a pending event or NPC interaction
    public final void setPending(int kind, int owner, int index) {
        // Copies entry columns 3 to 6 of an event (kind 1) or NPC (any other kind) into
        // pendingAction[4] to [7]. Entries with action type 0 or 1 are always accepted, while
        // higher types are ignored unless column 6 is 1. The tick counter is reset, so a newly
        // queued action replaces the one pending.
        if (kind == 1) { // event
            if (this.events[owner].entries[index][3] > 1 &&
                    this.events[owner].entries[index][6] != 1) {
                return;
            }
            this.pendingAction[4] = this.events[owner].entries[index][3];
            this.pendingAction[5] = this.events[owner].entries[index][4];
            this.pendingAction[6] = this.events[owner].entries[index][5];
            this.pendingAction[7] = this.events[owner].entries[index][6];
        } else { // npc
            if (this.npcs[owner].entries[index][3] > 1 &&
                    this.npcs[owner].entries[index][6] != 1) {
                return;
            }
            this.pendingAction[4] = this.npcs[owner].entries[index][3];
            this.pendingAction[5] = this.npcs[owner].entries[index][4];
            this.pendingAction[6] = this.npcs[owner].entries[index][5];
            this.pendingAction[7] = this.npcs[owner].entries[index][6];
        }
        // Source identity is stored so processPending can later remove the event or deactivate the
        // NPC that caused the action.
        this.pendingAction[0] = kind;
        this.pendingAction[1] = owner;
        this.pendingAction[2] = index;
        this.pendingAction[3] = 0;
    }

    // Process the pending interaction
    public final void processPending(GameView view) {
        // Called once per tick. Each action type either finishes at once or returns early while
        // pendingAction[3] counts ticks. Actions that reach the end of the switch clear
        // pendingAction[0], and the counted cases clear it themselves after removing their source.
        if (this.pendingAction[0] <= 0)
            return;

        switch (this.pendingAction[4]) {
            // Map change uses [5] as the target map id and [6] and [7] as the start tile. The
            // pending action is cleared after loadMap returns.
            case 1: // Change map
                view.beginLoading((short) 2);
                this.loadMap(this.pendingAction[5], this.pendingAction[6], this.pendingAction[7]);
                break;
            case 2: // Message dialog
                // Loads text number [5] on the first tick, then counts. The action is cleared once
                // the counter passes 15, so the box is up for 16 ticks, and paintPending only
                // draws from counter 2 on.
                if (this.pendingAction[3] == 0) {
                    DialogRenderer.dialogText = DialogRenderer.loadText(EventPlayer.scriptPath + String.valueOf(this.pendingAction[5]));
                    this.pendingAction[3] = 1;
                } else {
                    this.pendingAction[3]++;
                }
                if (this.pendingAction[3] > 15) { break; }
                return; // Wait
            case 3: // Purchase reminder
                // Shows a fixed message through the HUD and clears the action on the same tick.
                this.hud.showMessage("请购买正版!");
                break;
            case 4: // Get item
                // Adds the item once on the first tick. After the counter passes 8, the source
                // event or NPC is removed so the item cannot be taken again.
                if (this.pendingAction[3] == 0) {
                    this.player.items.add(this.pendingAction[5], this.pendingAction[6]);
                    DialogRenderer.dialogText = "获得" + this.hud.itemNames[this.pendingAction[5]] +
                            this.pendingAction[6] + "个";
                    this.pendingAction[3] = 1;
                } else {
                    this.pendingAction[3]++;
                }
                if (this.pendingAction[3] > 8) {
                    if (this.pendingAction[0] == 1) { // event
                        this.events[this.pendingAction[1]].clearPlacement(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) { // npc
                        this.npcs[this.pendingAction[1]].deactivate(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                    return;
                }
                return; // Wait
            case 5: // Get weapon
                if (this.pendingAction[3] == 0) {
                    // With no free weapon slot, [0] becomes 99. After the countdown neither
                    // removal branch matches, so the weapon's source stays in place and can be
                    // tried later.
                    if (this.player.equipment.allocateSlot(this.pendingAction[5]) < 0) {
                        // Weapon slots full
                        DialogRenderer.dialogText = "您的武器栏已经满了";
                        this.pendingAction[0] = 99;
                    } else {
                        DialogRenderer.dialogText = "获得武器--" + this.hud.weaponNames[this.pendingAction[5]] + this.pendingAction[6];
                    }
                    this.pendingAction[3] = 1;
                } else {
                    this.pendingAction[3]++;
                }
                if (this.pendingAction[3] > 8) {
                    if (this.pendingAction[0] == 1) {
                        this.events[this.pendingAction[1]].clearPlacement(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) {
                        this.npcs[this.pendingAction[1]].deactivate(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                    return;
                }
                return; // Wait
            case 6: // Get money
                if (this.pendingAction[3] == 0) {
                    this.player.gold += this.pendingAction[5];
                    DialogRenderer.dialogText = "获得" + String.valueOf(this.pendingAction[5]) + "金";
                    this.pendingAction[3] = 1;
                } else {
                    this.pendingAction[3]++;
                }
                if (this.pendingAction[3] > 8) {
                    if (this.pendingAction[0] == 1) {
                        this.events[this.pendingAction[1]].clearPlacement(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) {
                        this.npcs[this.pendingAction[1]].deactivate(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                    return;
                }
                return; // Wait
            case 7: // Locked door
                if (this.pendingAction[3] == 0) {
                    // Checks for key item [5] once and stores the outcome in [6], overwriting the
                    // copied entry column. After the countdown the source is removed only when the
                    // door opened, and the action clears either way through the break.
                    if (this.player.items.findCharges(this.pendingAction[5]) > 0) {
                        DialogRenderer.dialogText = "咔咔....";
                        this.pendingAction[6] = 1;
                    } else {
                        DialogRenderer.dialogText = "门锁着,需要钥匙";
                        this.pendingAction[6] = 0;
                    }
                    this.pendingAction[3] = 1;
                } else {
                    this.pendingAction[3]++;
                }
                if (this.pendingAction[3] > 8) {
                    if (this.pendingAction[6] == 1) {
                        if (this.pendingAction[0] == 1) {
                            this.events[this.pendingAction[1]].clearPlacement(this.pendingAction[2], this);
                        }
                        if (this.pendingAction[0] == 2) {
                            this.npcs[this.pendingAction[1]].deactivate(this.pendingAction[2], this);
                        }
                    }
                    break;
                }
                return; // Wait
            // Action types without a case return without clearing pendingAction[0], so such an
            // action stays pending.
            default:
                return;
        }
        // Reset pending action
        this.pendingAction[0] = 0;
    }


    // Initialize dialog panel state
    public final void resetDialog(int type) {
        // Type 1 opens panel 1000 and any other type opens panel 2000. Both are two-choice panels
        // in paintPanel. All cursors are reset so the new panel starts on the first box and slot.
        if (type == 1) {
            this.dialogState = 1000;
        } else {
            this.dialogState = 2000;
        }
        this.shopChoice = 0;
        this.selectCol = 0;
        this.selectRow = 0;
        this.selectIndex = 0;
    }

    // Open the in-game menu
    public final void openMenu() {
        // Opens the menu on tab 0 with nothing selected. Tasks are refreshed first, so the task
        // tab shows current data when at least one task exists.
        this.dialogSelection = 10;
        this.tabIndex = 0;
        this.subIndex = 0;
        this.taskList.refresh();
        if (this.taskList.count > 0) {
            this.taskList.showTask();
        }
    }

    // Update the current menu display (called each tick while menu is open)
    public final void updateMenu() {
        // Runs on every tick while the menu is open and updates only the description text for the
        // current selection.
        int icon = 0;
        // subIndex 0 means nothing is selected, so the panel text is cleared and no description
        // loads.
        if (this.subIndex == 0) {
            DialogRenderer.panelText = "";
            return;
        }
        switch (this.dialogSelection) {
            case 20: // Skill menu
                // On the skill tab the description number is tabIndex + 1 when that skill is
                // learned, or 0 when it is not. For example, a learned skill at tabIndex 2 loads
                // /skill/3.
                if (this.player.stats[24 + this.tabIndex] > 0) {
                    icon = this.tabIndex + 1;
                }
                // Load the description of the selected skill, or of none
                DialogRenderer.loadText(skillDir + String.valueOf(icon));
                return;
            case 50: // Task menu
                this.taskList.showTask();
                break;
        }
    }

    // Rebuild NPC status markers
    public final void refreshNpcStatus() {
        // Recomputes the per-type markers from scratch, so markers for types that no longer
        // qualify disappear.
        for (int i = 0; i < this.npcStatus.length; i++) {
            this.npcStatus[i] = 0;
        }
        // Maps with flag 1 show no markers: the cleared npcStatus stays so.
        if (battleMaps[this.mapIndex] == 1) {
            return;
        }
        for (int idx = 0; idx < this.npcs[this.mapIndex].entries.length; idx++) {
            int npcId = this.npcs[this.mapIndex].entries[idx][0];
            // Marks the NPC's type when getKind returns 2 and findTriggeredScript reports a script
            // for this entry. Because the mark is per type, every NPC of that type shows it.
            if (this.npcs[this.mapIndex].getKind(idx) == 2 &&
                    this.scripts.findTriggeredScript(this, idx) > 0) {
                this.npcStatus[npcId] = 1;
            }
        }
        // Check task completion marks
        this.taskList.refresh();
        // Task marks run after the script marks, so a type qualifying for both ends up with 2.
        // Task entry column 2 names the NPC type to mark.
        for (int idx = 0; idx < this.taskList.count; idx++) {
            if (this.taskList.check(this, this.taskList.entries[idx][0])) {
                this.npcStatus[this.taskList.entries[idx][2]] = 2;
            }
        }
    }

    // Draw pending action message box
    public final void paintPending(Graphics graphics) {
        // Draws a 176×40 box centred on screen with the current dialog text. Types 2, 4, 5 and 6
        // wait until the counter reaches 2, and type 7 draws from counter 1. Type 1 and type 3
        // draw nothing here.
        if (this.pendingAction[0] <= 0)
            return;

        switch (this.pendingAction[4]) {
            case 2: // Message dialog
                if (this.pendingAction[3] < 2) return;
                // On a 240×320 screen the box sits at (32, 140), with the text inset by 10 pixels.
                int ty = (GameView.screenWidth - 176) / 2;
                int uy = (GameView.screenHeight - 40) / 2;
                this.gfx.drawBox(graphics, ty, uy, 176, 40, -13819622);
                this.hud.drawText(graphics, DialogRenderer.dialogText, ty + 10, uy + 10, -986896);
                break;
            case 4: // Get item
                if (this.pendingAction[3] < 2) return;
                int czx = (GameView.screenWidth - 176) / 2;
                int czy = (GameView.screenHeight - 40) / 2;
                this.gfx.drawBox(graphics, czx, czy, 176, 40, -13819622);
                this.hud.drawText(graphics, DialogRenderer.dialogText, czx + 10, czy + 10, -986896);
                break;
            case 5: // Get weapon
                if (this.pendingAction[3] < 2) return;
                int czx2 = (GameView.screenWidth - 176) / 2;
                int czy2 = (GameView.screenHeight - 40) / 2;
                this.gfx.drawBox(graphics, czx2, czy2, 176, 40, -13819622);
                this.hud.drawText(graphics, DialogRenderer.dialogText, czx2 + 10, czy2 + 10, -986896);
                break;
            case 6: // Get money
                if (this.pendingAction[3] < 2) return;
                int czx3 = (GameView.screenWidth - 176) / 2;
                int czy3 = (GameView.screenHeight - 40) / 2;
                this.gfx.drawBox(graphics, czx3, czy3, 176, 40, -13819622);
                this.hud.drawText(graphics, DialogRenderer.dialogText, czx3 + 10, czy3 + 10, -986896);
                break;
            case 7: // Locked door
                {
                    if (this.pendingAction[3] <= 0) return;
                    int czx4 = (GameView.screenWidth - 176) / 2;
                    int czy4 = (GameView.screenHeight - 40) / 2;
                    this.gfx.drawBox(graphics, czx4, czy4, 176, 40, -13819622);
                    this.hud.drawText(graphics, DialogRenderer.dialogText, czx4 + 10, czy4 + 10, -986896);
                    break;
                }
        }
    }

    // Render the game world
    public final void paintWorld(Graphics graphics) {
        // Smooth camera scroll toward target
        if (this.cameraX != this.targetCamX || this.cameraY != this.targetCamY) {
            // Eases the camera by half the remaining distance per frame. From 0 toward a target of
            // 100 it moves to 50, then 75, then 87.
            this.cameraX += (this.targetCamX - this.cameraX) >> 1;
            this.cameraY += (this.targetCamY - this.cameraY) >> 1;
        }

        // Calculate visible tile range
        this.viewBounds[0] = this.cameraX >> tileShift;
        if (this.viewBounds[0] < 0) { this.viewBounds[0] = 0; }
        this.viewBounds[1] = this.cameraY >> tileShift;
        if (this.viewBounds[1] < 0) { this.viewBounds[1] = 0; }
        this.viewBounds[2] = this.cameraX + this.viewport[2] >> tileShift;
        if ((this.cameraX + this.viewport[2]) % tileSize != 0) { this.viewBounds[2]++; }
        if (this.viewBounds[2] > this.mapWidth) { this.viewBounds[2] = this.mapWidth; }
        this.viewBounds[3] = this.cameraY + this.viewport[3] >> tileShift;
        if ((this.cameraY + this.viewport[3]) % tileSize != 0) { this.viewBounds[3]++; }
        if (this.viewBounds[3] > this.mapHeight) { this.viewBounds[3] = this.mapHeight; }

        // Bobbing offset for the markers above NPCs
        int frame = GameView.frameCount % 5;

        // Apply shake offset to camera
        if (this.shakeOffsets[0][0] > 0) {
            // The shake offset is added after the visible range was computed, and it stays in
            // cameraX and cameraY until the next frame's easing pulls the camera back toward the
            // target.
            int shake = this.shakeOffsets[0][0];
            this.cameraX += this.shakeOffsets[shake][0];
            this.cameraY += this.shakeOffsets[shake][1];
            this.shakeOffsets[0][0]--;
        }

        // Apply color flash overlay
        if (this.flashColors[0] > 0) {
            // During a flash, the solid fill replaces the ground layer and pickups. Sprites and
            // projectiles are still drawn over it, and the item layer is skipped.
            int flash = this.flashColors[0];
            graphics.setColor(this.flashColors[flash]);
            graphics.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            this.flashColors[0]--;
        } else {
            // Render base ground layer (layer 0)
            for (int row = this.viewBounds[1]; row < this.viewBounds[3]; row++) {
                int py = (row << tileShift) - this.cameraY;
                for (int col = this.viewBounds[0]; col < this.viewBounds[2]; col++) {
                    int px = (col << tileShift) - this.cameraX;
                    int tile;
                    if ((tile = this.tileMap[0][row][col] & 0xff) > 0) {
                        graphics.drawRegion(this.floorImage, this.floorCoords[tile][0], this.floorCoords[tile][1],
                                tileSize, tileSize, 0, px, py, 20);
                    }
                }
            }

            // Draw pickups (items/money on ground)
            SlotTable pickups = this.pickups;
            for (int idx = 1; idx < pickups.cells.length; idx++) {
                if (pickups.cells[idx][0] != 0) {
                    // Column 3 of 0 is drawn with the money image. Otherwise column 3 is the item
                    // kind and selects a 16-pixel column of itemsImage, for example kind 3 at
                    // source x 48. Anchor 3 centres the icon on the pickup's pixel position.
                    if (pickups.cells[idx][3] == 0) { // money
                        graphics.drawImage(this.moneyImage, pickups.cells[idx][7] - this.cameraX, pickups.cells[idx][8] - this.cameraY, 3);
                    } else { // item
                        int sx = pickups.cells[idx][3] << 4;
                        graphics.drawRegion(this.itemsImage, sx, 0, 16, 16, 0, pickups.cells[idx][7] - this.cameraX, pickups.cells[idx][8] - this.cameraY, 3);
                    }
                }
            }
        }

        // Render layer 1 (player, NPCs), projectiles and the item layer
        for (int row = this.viewBounds[1]; row < this.viewBounds[3]; row++) {
            int py = (row << tileShift) - this.cameraY;
            for (int col = this.viewBounds[0]; col < this.viewBounds[2]; col++) {
                int px = (col << tileShift) - this.cameraX;
                int tile;
                // playerMarker on layer 1 is the player's cell. Other nonzero values are NPC
                // indices.
                if ((tile = this.tileMap[1][row][col] & 0xff) == Animations.playerMarker) {
                    // Draw player
                    if (this.player.playerState[11] != 1) {
                        if (this.player.fireEffect.active) {
                            this.player.fireEffect.draw(graphics, this.cameraX, this.cameraY);
                        }
                        if (this.player.iceEffect.active) {
                            this.player.iceEffect.draw(graphics, this.cameraX, this.cameraY);
                        }
                        graphics.drawImage(this.shadowImage, this.player.playerSprite.posX - this.cameraX, this.player.playerSprite.posY - this.cameraY, 3);
                        this.player.playerSprite.draw(graphics, this.cameraX, this.cameraY);
                    }
                } else if (tile > 0 && this.npcs[this.mapIndex].entries[tile][6] == 1 && this.npcs[this.mapIndex].state[tile][11] == 0) {
                    this.npcs[this.mapIndex].sprites[tile].setPosition(this.npcs[this.mapIndex].state[tile][1], this.npcs[this.mapIndex].state[tile][2]);
                    if (this.npcs[this.mapIndex].isAttacker(tile) == 1) {
                        graphics.drawImage(this.shadowImage, this.npcs[this.mapIndex].sprites[tile].posX - this.cameraX, this.npcs[this.mapIndex].sprites[tile].posY - this.cameraY, 3);
                    }
                    this.npcs[this.mapIndex].sprites[tile].draw(graphics, this.cameraX, this.cameraY);
                    // Status markers above NPCs
                    if (this.npcStatus[this.npcs[this.mapIndex].entries[tile][0]] == 1) {
                        // Anchor 33 is HCENTER|BOTTOM, so the marker's bottom edge sits 36 pixels
                        // above the cell's top, centred on the cell and bobbing by frame.
                        graphics.drawImage(this.effect1Image, px + halfTile, py - 36 - frame, 33);
                    } else if (this.npcStatus[this.npcs[this.mapIndex].entries[tile][0]] == 2) {
                        graphics.drawImage(this.effect2Image, px + halfTile, py - 36 - frame, 33);
                    }
                }

                int bulletTile;

                // A projectile is drawn only where its slot's column 12 (kind) is positive: 1 is
                // an arrow and 2 is a fireball.
                if ((bulletTile = this.tileMap[4][row][col] & 0xff) > 0 && this.bullets.slots[bulletTile][12] > 0) {
                    int bulletId = bulletTile;
                    Graphics canvas = graphics;
                    switch (this.bullets.slots[bulletId][12]) {
                        case 1: // Arrow
                            // Arrows are drawn only while their life is 20 or less, so an arrow
                            // spawned with more life stays invisible until it counts down to 20.
                            if (this.bullets.slots[bulletId][11] <= 20) {
                                // Column 13 picks the rotation of the one arrow image: 0 uses
                                // TRANS_ROT270, 1 TRANS_ROT90, 2 no transform and 3 TRANS_MIRROR.
                                // Every direction except 1 is raised by 30 pixels.
                                switch (this.bullets.slots[bulletId][13]) { // direction
                                    case 0:
                                        canvas.drawRegion(this.arrowImage, 0, 0, 35, 4, 6, this.bullets.slots[bulletId][7] - this.cameraX, this.bullets.slots[bulletId][8] - this.cameraY - 30, 3);
                                        break;
                                    case 1:
                                        canvas.drawRegion(this.arrowImage, 0, 0, 35, 4, 5, this.bullets.slots[bulletId][7] - this.cameraX, this.bullets.slots[bulletId][8] - this.cameraY, 3);
                                        break;
                                    case 2:
                                        canvas.drawRegion(this.arrowImage, 0, 0, 35, 4, 0, this.bullets.slots[bulletId][7] - this.cameraX, this.bullets.slots[bulletId][8] - this.cameraY - 30, 3);
                                        break;
                                    case 3:
                                        canvas.drawRegion(this.arrowImage, 0, 0, 35, 4, 2, this.bullets.slots[bulletId][7] - this.cameraX, this.bullets.slots[bulletId][8] - this.cameraY - 30, 3);
                                        break;
                                }
                            }
                            break;
                        case 2: // Fire ball
                            canvas.drawImage(this.fireballImage, this.bullets.slots[bulletId][7] - this.cameraX, this.bullets.slots[bulletId][8] - this.cameraY, 3);
                            break;
                    }
                }
            }

            // Item layer, skipped while the screen flashes
            if (this.flashColors[0] <= 0) {
                for (int col = this.viewBounds[0]; col < this.viewBounds[2]; col++) {
                    int px = (col << tileShift) - this.cameraX;
                    int itemTile;
                    if ((itemTile = this.tileMap[2][row][col] & 0xff) > 0) {
                        graphics.drawRegion(this.itemImage, this.itemCoords[itemTile][0], this.itemCoords[itemTile][1],
                                tileSize, tileSize, 0, px, py, 20);
                    }
                }
            }
        }

        // Draw battle effects and damage numbers
        if (battleMaps[this.mapIndex] == 1) {
            // Player effects
            if (this.player.overlayEffect.active) {
                this.player.overlayEffect.draw(graphics, this.cameraX, this.cameraY);
            }
            if (this.player.trailEffect.active) {
                this.player.trailEffect.draw(graphics, this.cameraX, this.cameraY);
            }
            for (int i = 0; i < this.player.hitEffects.length; i++) {
                if (this.player.hitEffects[i].active) {
                    this.player.hitEffects[i].draw(graphics, this.cameraX, this.cameraY);
                }
            }
            for (int i = 0; i < this.player.waveEffects.length; i++) {
                if (this.player.waveEffects[i].active) {
                    this.player.waveEffects[i].draw(graphics, this.cameraX, this.cameraY);
                }
            }
            for (int i = 0; i < this.player.boomEffects.length; i++) {
                if (this.player.boomEffects[i].active) {
                    this.player.boomEffects[i].draw(graphics, this.cameraX, this.cameraY);
                }
            }
            for (int i = 0; i < this.player.smokeEffects.length; i++) {
                if (this.player.smokeEffects[i].active) {
                    this.player.smokeEffects[i].draw(graphics, this.cameraX, this.cameraY);
                }
            }
            // When playerState[13] is 1 a damage value is shown. A value of 0 in [14] draws the
            // miss image, and anything else draws [14] as a big number, raised by [15] pixels
            // above the player.
            if (this.player.playerState[13] == 1) {
                if (this.player.playerState[14] == 0) {
                    graphics.drawImage(this.gfx.miss2Image, this.player.playerState[1] - this.cameraX, this.player.playerState[2] - this.player.playerState[15] - this.cameraY, 0);
                } else {
                    this.gfx.drawBigNumber(graphics, this.player.playerState[1] - this.cameraX, this.player.playerState[2] - this.player.playerState[15] - this.cameraY, this.player.playerState[14], 1);
                }
            }

            // NPC battle effects
            for (int i = 0; i < this.npcs[this.mapIndex].entries.length; i++) {
                // Only NPCs with a nonzero column 6 and isShooter returning 1 get damage numbers
                // and effects, using the same columns 13 to 15 as the player.
                if (this.npcs[this.mapIndex].entries[i][6] != 0 && this.npcs[this.mapIndex].isShooter(i) == 1) {
                    if (this.npcs[this.mapIndex].state[i][13] == 1) {
                        if (this.npcs[this.mapIndex].state[i][14] == 0) {
                            graphics.drawImage(this.gfx.missImage, this.npcs[this.mapIndex].state[i][1] - this.cameraX, this.npcs[this.mapIndex].state[i][2] - this.npcs[this.mapIndex].state[i][15] - this.cameraY, 0);
                        } else {
                            this.gfx.drawBigNumber(graphics, this.npcs[this.mapIndex].state[i][1] - this.cameraX, this.npcs[this.mapIndex].state[i][2] - this.npcs[this.mapIndex].state[i][15] - this.cameraY, this.npcs[this.mapIndex].state[i][14], 0);
                        }
                    }
                    if (this.npcs[this.mapIndex].effects[i].active) {
                        this.npcs[this.mapIndex].effects[i].draw(graphics, this.cameraX, this.cameraY);
                    }
                }
            }
        }

        // Draw world HUD when no script, menu or dialog is active
        if (this.scripts.activeScript == 0) {
            // The HUD is hidden while any script, menu or panel is open.
            if (this.dialogSelection <= 0 && this.dialogState <= 0 && this.scripts.activeScript <= 0) {
                // Top-left status display
                graphics.drawImage(this.headImage, 0, 0, 0);
                // Each bar's fill is the ratio of current to maximum scaled to the bar width. For
                // example, stats[6] = 30 with stats[7] = 60 fills 25 of 50 pixels. The maxima must
                // be nonzero.
                this.gfx.drawProgressFill(graphics, 54, 21, 2, this.player.stats[6] * 50 / this.player.stats[7], 50);
                this.gfx.drawProgressFill(graphics, 54, 32, 1, this.player.stats[12] * 42 / this.player.stats[13], 42);
                this.gfx.drawProgressFill(graphics, 58, 43, 0, this.player.stats[15] * 30 / this.player.stats[16], 30);
                this.gfx.drawSmallNumber(graphics, 22, 42, this.player.stats[14]);

                // Skill bar
                int[][] offsets = { {32, 4}, {55, 3}, {78, 3}, {101, 3} };
                // The skill bar image is centred horizontally and sits on the bottom screen edge.
                // Icons go at the fixed offsets inside it.
                int x = (GameView.screenWidth - this.statusImage.getWidth()) / 2;
                int y = GameView.screenHeight - this.statusImage.getHeight();
                graphics.drawImage(this.statusImage, x, y, 0);

                // Skill icons, partly covered while cooling down
                for (int i = 0; i < 4; i++) {
                    if (this.player.stats[i + 24] > 0) {
                        if (this.player.cooldowns[0][i + 1] > 0) {
                            // h is the cooling fraction of a 20-pixel icon. For example, 5 of 20
                            // ticks left gives h = 5, so the empty icon is drawn and then the top
                            // 15 rows of the skill icon, leaving the bottom 5 rows empty.
                            int h = this.player.cooldowns[0][i + 1] * 20 / this.player.cooldowns[1][i + 1];
                            graphics.drawImage(this.bandIcons[0], x + offsets[i][0], y + offsets[i][1], 0);
                            UiRenderer.drawImageRegion(graphics, this.bandIcons[i + 1], 0, 0, 20, 20 - h, x + offsets[i][0], y + offsets[i][1]);
                        } else {
                            graphics.drawImage(this.bandIcons[i + 1], x + offsets[i][0], y + offsets[i][1], 0);
                        }
                    } else {
                        graphics.drawImage(this.bandIcons[0], x + offsets[i][0], y + offsets[i][1], 0);
                    }
                }

                // Key labels
                UiRenderer.drawImageRegion(graphics, this.keyImage, 0, 0, 5, 7, x + offsets[0][0], y + offsets[0][1]);
                UiRenderer.drawImageRegion(graphics, this.keyImage, 5, 0, 8, 7, x + offsets[1][0], y + offsets[1][1]);
                UiRenderer.drawImageRegion(graphics, this.keyImage, 13, 0, 8, 7, x + offsets[2][0], y + offsets[2][1]);
                UiRenderer.drawImageRegion(graphics, this.keyImage, 21, 0, 8, 7, x + offsets[3][0], y + offsets[3][1]);
            }
        }

        // Map name banner
        if (this.bannerTimer > 0) {
            // The banner shows the current map's name for as many frames as loadMap set, counting
            // down one per painted frame.
            this.bannerTimer--;
            this.gfx.drawTiledPanel(graphics, 0, 50, GameView.screenWidth, 40);
            this.hud.drawText(graphics, this.hud.mapNames[this.mapIndex], 100, 55, -1);
        }
    }

    // Draw dialog panels over the world
    public final void paintPanel(Graphics graphics) {
        // dialogState picks the panel. 1000 and 2000 are two-choice boxes, 1100, 1200, 2200 and
        // 2300 are 176×204 item grids, 1110, 1210 and 1310 pick amounts, 2100 and 2210 show five
        // weapon slots, 2110 and 2410 confirm a value, and 2211 and 2311 show an item-for-weapon
        // exchange. Any other code draws nothing.
        switch (this.dialogState) {
            case 1000: // Two-choice panel (60×80)
                {
                    // The box is centred, and the selected choice (shopChoice 0 upper, 1 lower)
                    // gets a different fill plus animated corner brackets. The menuIcons rows at y
                    // 0 and 13 are the two labels.
                    int x = (GameView.screenWidth - 60) / 2;
                    int y = (GameView.screenHeight - 80) / 2;
                    this.gfx.drawBox(graphics, x, y, 60, 80, -13819622);
                    if (this.shopChoice == 0) {
                        this.gfx.drawBox(graphics, x + 10, y + 10, 40, 25, -6521493);
                    } else {
                        this.gfx.drawBox(graphics, x + 10, y + 10, 40, 25, -9875648);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 0, 25, 13, x + 17, y + 16);
                    if (this.shopChoice == 0) {
                        paintCorners(graphics, x + 10, y + 10, 40, 25);
                    }
                    if (this.shopChoice == 1) {
                        this.gfx.drawBox(graphics, x + 10, y + 45, 40, 25, -6521493);
                    } else {
                        this.gfx.drawBox(graphics, x + 10, y + 45, 40, 25, -9875648);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 17, y + 51);
                    if (this.shopChoice == 1) {
                        paintCorners(graphics, x + 10, y + 45, 40, 25);
                    }
                    break;
                }
            case 1100: // Item grid panel (176×204)
                {
                    int x = (GameView.screenWidth - 176) / 2;
                    int y = (GameView.screenHeight - 204) / 2;
                    this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
                    this.gfx.drawBox(graphics, x + 13, y + 100, 150, 95, -13819622);
                    this.hud.drawPanel(graphics, x + 18, y + 105, 140, 85);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 0, 25, 13, x + 75, y + 5);
                    graphics.setColor(-13819622);
                    graphics.fillRoundRect(x + 103, y + 26, 64, 15, 6, 6);
                    graphics.drawImage(this.moneyImage, x + 104, y + 28, 0);
                    this.gfx.drawNumber(graphics, x + 117, y + 29, this.player.gold);

                    // Slots are laid out ten per row at a 16-pixel pitch. For example, slot 13 is
                    // row 1, column 3, at (x + 56, y + 59).
                    for (int slot = 0; slot < this.shopStock.capacity; slot++) {
                        int row = slot / 10;
                        int col = slot % 10;
                        if (this.shopStock.entries[slot][4] > 0 && this.shopStock.entries[slot][0] > 0) {
                            UiRenderer.drawImageRegion(graphics, this.itemsImage, 16 * this.shopStock.entries[slot][0], 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                        }
                        // The empty slot frame from itemsImage column 0 is drawn after the icon
                        // for every slot, so it always lies on top.
                        UiRenderer.drawImageRegion(graphics, this.itemsImage, 0, 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                    }
                    // The cursor is placed from selectCol and selectRow, one pixel inside the slot
                    // at the same 16-pixel pitch.
                    paintCorners(graphics, x + 9 + (this.selectCol << 4), y + 44 + (this.selectRow << 4), 16, 16);
                    return;
                }
            case 1110: // Amount select panel
                {
                    int x = (GameView.screenWidth - 100) / 2;
                    int y = (GameView.screenHeight - 100) / 2;
                    this.gfx.drawBox(graphics, x, y, 100, 100, -9875648);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 0, 25, 13, x + 37, y + 5);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 26, 25, 13, x + 10, y + 30);
                    this.gfx.drawLeftArrow(graphics, x + 50, y + 32);
                    this.gfx.drawRightArrow(graphics, x + 90, y + 32);
                    this.gfx.drawNumber(graphics, x + 65, y + 32, this.selectIndex);

                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 39, 25, 13, x + 10, y + 50);
                    // Shows the chosen amount and its total. With selectIndex 3 and statValues[1]
                    // = 20, the total shown is 60.
                    this.gfx.drawNumber(graphics, x + 60, y + 52, this.selectIndex * this.statValues[1]);

                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 65, 13, 13, x + 10, y + 80);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 13, 65, 12, 13, x + 77, y + 80);
                    return;
                }
            case 1200: // Player item grid panel (176×204)
                {
                    int x = (GameView.screenWidth - 176) / 2;
                    int y = (GameView.screenHeight - 204) / 2;
                    this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
                    this.gfx.drawBox(graphics, x + 13, y + 100, 150, 95, -13819622);
                    this.hud.drawPanel(graphics, x + 18, y + 105, 140, 85);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 75, y + 5);
                    graphics.setColor(-13819622);
                    graphics.fillRoundRect(x + 103, y + 26, 64, 15, 6, 6);
                    graphics.drawImage(this.moneyImage, x + 104, y + 28, 0);
                    this.gfx.drawNumber(graphics, x + 117, y + 29, this.player.gold);
                    for (int slot = 0; slot < this.player.items.capacity; slot++) {
                        int row = slot / 10;
                        int col = slot % 10;
                        if (this.player.items.entries[slot][4] > 0 && this.player.items.entries[slot][0] > 0) {
                            UiRenderer.drawImageRegion(graphics, this.itemsImage, 16 * this.player.items.entries[slot][0], 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                            this.gfx.drawSmallNumber(graphics, x + 9 + (col << 4), y + 44 + (row << 4), this.player.items.entries[slot][4]);
                        }
                        UiRenderer.drawImageRegion(graphics, this.itemsImage, 0, 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                    }
                    paintCorners(graphics, x + 9 + (this.selectCol << 4), y + 44 + (this.selectRow << 4), 16, 16);
                    return;
                }
            // 1210 and 1310 share one layout, which differs from 1110 only in the title and total
            // label rows of menuIcons.
            case 1210: // Amount select panels
            case 1310:
                {
                    int x = (GameView.screenWidth - 100) / 2;
                    int y = (GameView.screenHeight - 100) / 2;
                    this.gfx.drawBox(graphics, x, y, 100, 100, -9875648);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 37, y + 5);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 26, 25, 13, x + 10, y + 30);
                    this.gfx.drawLeftArrow(graphics, x + 50, y + 32);
                    this.gfx.drawRightArrow(graphics, x + 90, y + 32);
                    this.gfx.drawNumber(graphics, x + 65, y + 32, this.selectIndex);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 52, 25, 13, x + 10, y + 50);
                    this.gfx.drawNumber(graphics, x + 60, y + 52, this.selectIndex * this.statValues[1]);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 65, 13, 13, x + 10, y + 80);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 13, 65, 12, 13, x + 77, y + 80);
                    return;
                }
            case 2000: // Two-choice panel (60×80)
                {
                    int x = (GameView.screenWidth - 60) / 2;
                    int y = (GameView.screenHeight - 80) / 2;
                    this.gfx.drawBox(graphics, x, y, 60, 80, -13819622);
                    if (this.shopChoice == 0) {
                        this.gfx.drawBox(graphics, x + 10, y + 10, 40, 25, -6521493);
                    } else {
                        this.gfx.drawBox(graphics, x + 10, y + 10, 40, 25, -9875648);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 17, y + 16);
                    if (this.shopChoice == 0) {
                        paintCorners(graphics, x + 10, y + 10, 40, 25);
                    }
                    if (this.shopChoice == 1) {
                        this.gfx.drawBox(graphics, x + 10, y + 45, 40, 25, -6521493);
                    } else {
                        this.gfx.drawBox(graphics, x + 10, y + 45, 40, 25, -9875648);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 78, 25, 13, x + 17, y + 51);
                    if (this.shopChoice == 1) {
                        paintCorners(graphics, x + 10, y + 45, 40, 25);
                    }
                    break;
                }
            case 2100: // Weapon slots panel (176×204)
                {
                    int x = (GameView.screenWidth - 176) / 2;
                    int y = (GameView.screenHeight - 204) / 2;
                    this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
                    this.gfx.drawBox(graphics, x + 8, y + 64, 160, 80, -13819622);
                    this.hud.drawPanel(graphics, x + 13, y + 69, 150, 80);
                    // Details appear only when the weapon slot under selectCol holds a weapon.
                    // Equipment columns 2 to 5 are drawn as two number-and-amount lines, and
                    // columns 8 and 9 as a pair.
                    if (this.player.equipment.entries[this.selectCol][0] > 0) {
                        graphics.drawImage(this.infoImage, x + 8, y + 147, 0);
                        int afterFirst = this.gfx.drawNumber(graphics, x + 40, y + 150, this.player.equipment.entries[this.selectCol][2]);
                        this.gfx.drawCoinAmount(graphics, afterFirst, y + 150, this.player.equipment.entries[this.selectCol][3]);
                        int afterSecond = this.gfx.drawNumber(graphics, x + 40, y + 165, this.player.equipment.entries[this.selectCol][4]);
                        this.gfx.drawCoinAmount(graphics, afterSecond, y + 165, this.player.equipment.entries[this.selectCol][5]);
                        this.gfx.drawPairNumbers(graphics, x + 40, y + 180, this.player.equipment.entries[this.selectCol][8], this.player.equipment.entries[this.selectCol][9]);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 75, y + 5);
                    graphics.setColor(-13819622);
                    graphics.fillRoundRect(x + 103, y + 16, 64, 15, 6, 6);
                    graphics.drawImage(this.moneyImage, x + 104, y + 18, 0);
                    this.gfx.drawNumber(graphics, x + 117, y + 19, this.player.gold);
                    // Five weapon slots at a 32-pixel pitch use 30-pixel icons, so icon n starts
                    // at source x 30 × (n - 1).
                    for (int slot = 0; slot < 5; slot++) {
                        if (this.player.equipment.entries[slot][0] > 0) {
                            UiRenderer.drawImageRegion(graphics, this.weaponsImage, 30 * (this.player.equipment.entries[slot][0] - 1), 0, 30, 30, x + 9 + slot * 32, y + 31);
                        }
                        paintFrame(graphics, x + 9 + slot * 32, y + 31, 30, 30);
                    }
                    // selectCol << 5 multiplies by 32, matching the slot pitch. For example, slot
                    // 2 puts the cursor at x + 73.
                    paintCorners(graphics, x + 9 + (this.selectCol << 5), y + 31, 30, 30);
                    return;
                }
            case 2110: // Confirm panels
            case 2410:
                {
                    int x = (GameView.screenWidth - 100) / 2;
                    int y = (GameView.screenHeight - 100) / 2;
                    this.gfx.drawBox(graphics, x, y, 100, 100, -9875648);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 13, 25, 13, x + 37, y + 5);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 91, 25, 13, x + 10, y + 50);
                    this.gfx.drawNumber(graphics, x + 60, y + 52, this.statValues[1]);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 65, 13, 13, x + 10, y + 80);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 13, 65, 12, 13, x + 77, y + 80);
                    return;
                }
            case 2200: // Player item grid panels
            case 2300:
                {
                    int x = (GameView.screenWidth - 176) / 2;
                    int y = (GameView.screenHeight - 204) / 2;
                    this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
                    this.gfx.drawBox(graphics, x + 13, y + 100, 150, 95, -13819622);
                    this.hud.drawPanel(graphics, x + 18, y + 105, 140, 85);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 78, 25, 13, x + 75, y + 5);
                    graphics.setColor(-13819622);
                    graphics.fillRoundRect(x + 103, y + 26, 64, 15, 6, 6);
                    graphics.drawImage(this.moneyImage, x + 104, y + 28, 0);
                    this.gfx.drawNumber(graphics, x + 117, y + 29, this.player.gold);
                    for (int slot = 0; slot < this.player.items.capacity; slot++) {
                        int row = slot / 10;
                        int col = slot % 10;
                        if (this.player.items.entries[slot][4] > 0 && this.player.items.entries[slot][0] > 0) {
                            UiRenderer.drawImageRegion(graphics, this.itemsImage, 16 * this.player.items.entries[slot][0], 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                            this.gfx.drawSmallNumber(graphics, x + 9 + (col << 4), y + 44 + (row << 4), this.player.items.entries[slot][4]);
                        }
                        UiRenderer.drawImageRegion(graphics, this.itemsImage, 0, 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                    }
                    paintCorners(graphics, x + 9 + (this.selectCol << 4), y + 44 + (this.selectRow << 4), 16, 16);
                    return;
                }
            // This variant uses selectIndex instead of selectCol for both the details and the
            // cursor, and skips the details box entirely when that slot is empty.
            case 2210: // Weapon slots panel
                {
                    int x = (GameView.screenWidth - 176) / 2;
                    int y = (GameView.screenHeight - 204) / 2;
                    this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
                    if (this.player.equipment.entries[this.selectIndex][0] > 0) {
                        this.gfx.drawBox(graphics, x + 8, y + 64, 160, 80, -13819622);
                        this.hud.drawPanel(graphics, x + 13, y + 69, 150, 80);
                        graphics.drawImage(this.infoImage, x + 8, y + 147, 0);
                        int afterFirst = this.gfx.drawNumber(graphics, x + 40, y + 150, this.player.equipment.entries[this.selectIndex][2]);
                        this.gfx.drawCoinAmount(graphics, afterFirst, y + 150, this.player.equipment.entries[this.selectIndex][3]);
                        int afterSecond = this.gfx.drawNumber(graphics, x + 40, y + 165, this.player.equipment.entries[this.selectIndex][4]);
                        this.gfx.drawCoinAmount(graphics, afterSecond, y + 165, this.player.equipment.entries[this.selectIndex][5]);
                        this.gfx.drawPairNumbers(graphics, x + 40, y + 180, this.player.equipment.entries[this.selectIndex][8], this.player.equipment.entries[this.selectIndex][9]);
                    }
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 78, 25, 13, x + 75, y + 5);
                    graphics.setColor(-13819622);
                    graphics.fillRoundRect(x + 103, y + 16, 64, 15, 6, 6);
                    graphics.drawImage(this.moneyImage, x + 104, y + 18, 0);
                    this.gfx.drawNumber(graphics, x + 117, y + 19, this.player.gold);
                    for (int slot = 0; slot < 5; slot++) {
                        if (this.player.equipment.entries[slot][0] > 0) {
                            UiRenderer.drawImageRegion(graphics, this.weaponsImage, 30 * (this.player.equipment.entries[slot][0] - 1), 0, 30, 30, x + 9 + slot * 32, y + 31);
                        }
                        paintFrame(graphics, x + 9 + slot * 32, y + 31, 30, 30);
                    }
                    paintCorners(graphics, x + 9 + (this.selectIndex << 5), y + 31, 30, 30);
                    return;
                }
            case 2211: // Item-for-weapon panels
            case 2311:
                {
                    int x = (GameView.screenWidth - 100) / 2;
                    int y = (GameView.screenHeight - 100) / 2;
                    this.gfx.drawBox(graphics, x, y, 100, 100, -13819622);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 78, 25, 13, x + 37, y + 5);
                    this.gfx.drawBox(graphics, x + 10, y + 25, 80, 40, -9875648);
                    // Shows the item from statValues[1] and the weapon in equipment entry
                    // statValues[3], with a small divider between them taken from gfx.utilImage.
                    UiRenderer.drawImageRegion(graphics, this.itemsImage, 16 * this.statValues[1], 0, 16, 16, x + 20, y + 35);
                    UiRenderer.drawImageRegion(graphics, this.gfx.utilImage, 58, 9, 5, 5, x + 40, y + 40);
                    UiRenderer.drawImageRegion(graphics, this.weaponsImage, 16 * this.player.equipment.entries[this.statValues[3]][0], 0, 16, 16, x + 50, y + 35);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 0, 65, 13, 13, x + 10, y + 80);
                    UiRenderer.drawImageRegion(graphics, this.menuIcons, 13, 65, 12, 13, x + 77, y + 80);
                    break;
                }
        }
    }

    // Render the full-screen menu overlay
    public final void paintMenu(Graphics graphics) {
        // Tab positions for 6 menu categories
        int[] tabX = new int[] { 6, 33, 60, 87, 114, 141 };

        // The frame is centred, 176×204. On a 240×320 screen it sits at (32, 58).
        int x = (GameView.screenWidth - 176) / 2;
        int y = (GameView.screenHeight - 204) / 2;
        // The tens digit of dialogSelection picks the tab and the ones digit the overlay. 10 gives tab
        // 0, 21 gives tab 1 and 42 gives tab 3.
        int tab = this.dialogSelection / 10 - 1;

        // Draw main menu frame
        this.gfx.drawBox(graphics, x, y, 176, 204, -9875648);
        graphics.setColor(-1385776);
        graphics.drawRect(x + 6, y + 23, 163, 176);

        // Draw tab headers
        for (int k = 0; k < 6; k++) {
            int tx = x + tabX[k];
            int ty = y + 5;

            // Tab header: 3D look
            graphics.setColor(-1385776);
            graphics.drawLine(tx + 2, ty, tx + 26, ty);
            graphics.drawLine(tx, ty + 1, tx, ty + 14);
            graphics.drawLine(tx + 1, ty + 1, tx + 1, ty + 14);
            graphics.drawLine(tx + 27, ty + 1, tx + 27, ty + 14);
            graphics.drawLine(tx + 28, ty + 1, tx + 28, ty + 14);
            graphics.setColor(-16777216);
            graphics.drawLine(tx + 2, ty + 16, tx + 26, ty + 16);
            graphics.drawLine(tx, ty + 15, tx + 1, ty + 15);
            graphics.drawLine(tx + 27, ty + 15, tx + 28, ty + 15);
        }

        // Draw selected tab highlight and tab labels
        for (int k = 0; k < 6; k++) {
            if (tab == k) {
                graphics.drawImage(this.titleImage, x + tabX[k], y + 5, 0);
                this.gfx.drawTabMarker(graphics, x + tabX[k] + 11, y + 20);
            }
            UiRenderer.drawImageRegion(graphics, this.wordImage, 0, k * 13, 25, 13, x + tabX[k] + 2, y + 7);
        }

        // Switch over tabs, draw contents
        switch (tab) {
            case 0: // Character stats
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 195, 25, 13, x + 21, y + 27);
                this.gfx.drawNumber(graphics, x + 50, y + 29, this.player.stats[14]);

                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 78, 25, 13, x + 10, y + 42);
                int pitch;
                // Star spacing is 8 pixels for up to four stars. From five stars on it is 40 /
                // count, so five stars use 8 and ten stars use 4, keeping the row near 40 pixels
                // wide. A count of 0 draws nothing.
                if (this.player.stats[19] < 5) { pitch = 8; } else { pitch = 40 / this.player.stats[19]; }
                for (int i = 0; i < this.player.stats[19]; i++) {
                    graphics.drawImage(this.starImage, x + 38 + i * pitch, y + 44, 0);
                }

                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 91, 25, 13, x + 10, y + 58);
                int pitch2;
                if (this.player.stats[20] < 5) { pitch2 = 8; } else { pitch2 = 40 / this.player.stats[20]; }
                for (int i = 0; i < this.player.stats[20]; i++) {
                    graphics.drawImage(this.starImage, x + 38 + i * pitch2, y + 60, 0);
                }

                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 104, 25, 13, x + 10, y + 74);
                int pitch3;
                if (this.player.stats[21] < 5) { pitch3 = 8; } else { pitch3 = 40 / this.player.stats[21]; }
                for (int i = 0; i < this.player.stats[21]; i++) {
                    graphics.drawImage(this.starImage, x + 38 + i * pitch3, y + 76, 0);
                }

                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 117, 25, 13, x + 10, y + 90);
                int pitch4;
                if (this.player.stats[22] < 5) { pitch4 = 8; } else { pitch4 = 40 / this.player.stats[22]; }
                for (int i = 0; i < this.player.stats[22]; i++) {
                    graphics.drawImage(this.starImage, x + 38 + i * pitch4, y + 92, 0);
                }

                graphics.drawImage(this.pointsImage, x + 10, y + 106, 0);
                this.gfx.drawNumber(graphics, x + 50, y + 108, this.player.stats[17]);

                // Help info
                this.gfx.drawBox(graphics, x + 10, y + 121, 153, 76, -13819622);
                // subIndex 1 to 5 highlights the stat label rows at 16-pixel steps starting at y +
                // 42 and shows the matching statDescs text.
                if (this.subIndex > 0) {
                    paintCorners(graphics, x + 10, y + 26 + 16 * this.subIndex, 26, 14);
                    this.hud.drawWrappedText(graphics, this.hud.statDescs[this.subIndex], x + 14, y + 125, 145, 68, 0x0);
                }

                // Bars and values
                graphics.setColor(-13819622);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 130, 25, 13, x + 80, y + 26);
                int bar1 = this.player.stats[6] * 50 / this.player.stats[7];
                this.gfx.drawProgressBar(graphics, x + 108, y + 34, 2, bar1, 50);
                this.gfx.drawPairNumbers(graphics, x + 110, y + 27, this.player.stats[6], this.player.stats[7]);

                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 143, 25, 13, x + 80, y + 42);
                int bar2 = this.player.stats[12] * 50 / this.player.stats[13];
                this.gfx.drawProgressBar(graphics, x + 108, y + 50, 1, bar2, 50);
                this.gfx.drawPairNumbers(graphics, x + 110, y + 43, this.player.stats[12], this.player.stats[13]);

                graphics.fillRoundRect(x + 78, y + 57, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 156, 25, 13, x + 80, y + 58);
                // drawNumber returns the x after the drawn digits, so the negated stats[4] value
                // is drawn right after stats[3].
                int afterStat = this.gfx.drawNumber(graphics, x + 110, y + 60, this.player.stats[3]);
                this.gfx.drawNumber(graphics, afterStat, y + 60, -this.player.stats[4]);

                graphics.fillRoundRect(x + 78, y + 73, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 169, 25, 13, x + 80, y + 74);
                this.gfx.drawNumber(graphics, x + 110, y + 76, this.player.stats[11]);

                graphics.fillRoundRect(x + 78, y + 89, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 182, 25, 13, x + 80, y + 90);
                this.gfx.drawNumber(graphics, x + 110, y + 92, this.player.stats[10]);

                // Gold
                graphics.fillRoundRect(x + 78, y + 105, 84, 15, 6, 6);
                graphics.drawImage(this.moneyImage, x + 80, y + 106, 0);
                this.gfx.drawNumber(graphics, x + 94, y + 108, this.player.gold);
                break;

            case 1: // Skills
                // Skill points
                graphics.setColor(-13819622);
                graphics.fillRoundRect(x + 104, y + 25, 64, 15, 6, 6);
                graphics.drawImage(this.skillImage, x + 105, y + 26, 0);
                this.gfx.drawNumber(graphics, x + 144, y + 28, this.player.stats[18]);

                // Learned skills icons
                for (int i = 0; i < 6; i++) {
                    if (this.player.stats[i + 24] > 0) {
                        graphics.drawImage(this.bandIcons[i + 1], x + 13 + i * 26, y + 42, 0);
                        int afterSlot = this.gfx.drawLevelLabel(graphics, x + 13 + i * 26, y + 65);
                        this.gfx.drawSmallNumber(graphics, afterSlot, y + 65, this.player.stats[i + 24]);
                    } else {
                        graphics.drawImage(this.bandIcons[0], x + 13 + i * 26, y + 42, 0);
                    }
                }

                // Selection frame & details
                this.gfx.drawBox(graphics, x + 10, y + 72, 153, 125, -13819622);
                if (this.subIndex > 0) {
                    paintCorners(graphics, x + 14 + 26 * this.tabIndex, y + 43, 19, 19);
                    this.hud.drawPanel(graphics, x + 14, y + 76, 145, 117);
                }
                break;

            case 2: // Items inventory
                // Money
                graphics.setColor(-13819622);
                graphics.fillRoundRect(x + 103, y + 26, 64, 15, 6, 6);
                graphics.drawImage(this.moneyImage, x + 104, y + 28, 0);
                this.gfx.drawNumber(graphics, x + 117, y + 29, this.player.gold);

                // Item slots grid
                for (int slot = 0; slot < this.player.items.capacity; slot++) {
                    int row = slot / 10;
                    int col = slot % 10;
                    if (this.player.items.entries[slot][4] > 0 && this.player.items.entries[slot][0] > 0) {
                        UiRenderer.drawImageRegion(graphics, this.itemsImage, 16 * this.player.items.entries[slot][0], 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                        this.gfx.drawSmallNumber(graphics, x + 9 + (col << 4), y + 44 + (row << 4), this.player.items.entries[slot][4]);
                    }
                    UiRenderer.drawImageRegion(graphics, this.itemsImage, 0, 0, 16, 16, x + 8 + (col << 4), y + 43 + (row << 4));
                }

                // Help info box
                this.gfx.drawBox(graphics, x + 10, y + 80, 153, 115, -13819622);
                if (this.subIndex > 0) {
                    // The cursor is column tabIndex and row subIndex - 1, and the slot index is
                    // (subIndex - 1) × 10 + tabIndex. For example, subIndex 2 with tabIndex 3
                    // gives slot 13. The subtraction binds before the shift.
                    paintCorners(graphics, x + 9 + (this.tabIndex << 4), y + 44 + (this.subIndex - 1 << 4), 16, 16);
                    int idx = this.subIndex * 10 - 10 + this.tabIndex;
                    if (this.player.items.entries[idx][0] > 0) {
                        this.hud.drawWrappedText(graphics, this.hud.itemDescs[this.player.items.entries[idx][0]], x + 14, y + 84, 145, 107, 0x0);
                    }
                }
                break;

            case 3: // Equipment / weapons inventory
                int[] slotX = { 15, 75, 135 };

                // Labels for equipment slots
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 221, 25, 13, x + slotX[0], y + 30);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 234, 25, 13, x + slotX[1], y + 30);
                UiRenderer.drawImageRegion(graphics, this.wordImage, 0, 247, 25, 13, x + slotX[2], y + 30);

                // Frames for equipment slots
                graphics.setColor(-1);
                graphics.drawRect(x + slotX[0] + 2, y + 45, 20, 20);
                graphics.drawRect(x + slotX[1] + 2, y + 45, 20, 20);
                graphics.drawRect(x + slotX[2] + 2, y + 45, 20, 20);

                // Equipped weapons icons
                if (this.player.equipment.slots[0][0] > 0) {
                    UiRenderer.drawImageRegion(graphics, this.weaponsImage, 16 * this.player.equipment.slots[0][0], 0, 16, 16, x + slotX[0] + 4, y + 47);
                }
                if (this.player.equipment.slots[1][0] > 0) {
                    UiRenderer.drawImageRegion(graphics, this.weaponsImage, 16 * this.player.equipment.slots[1][0], 0, 16, 16, x + slotX[1] + 4, y + 47);
                }
                if (this.player.equipment.slots[2][0] > 0) {
                    UiRenderer.drawImageRegion(graphics, this.weaponsImage, 16 * this.player.equipment.slots[2][0], 0, 16, 16, x + slotX[2] + 4, y + 47);
                }

                // Weapons storage grid
                for (int slot = 0; slot < this.player.equipment.capacity; slot++) {
                    int row = slot / 10;
                    int col = slot % 10;
                    if (this.player.equipment.entries[slot][0] > 0) {
                        UiRenderer.drawImageRegion(graphics, this.weaponsImage, 16 * this.player.equipment.entries[slot][0], 0, 16, 16, x + 8 + (col << 4), y + 73 + (row << 4));
                    }
                    UiRenderer.drawImageRegion(graphics, this.weaponsImage, 0, 0, 16, 16, x + 8 + (col << 4), y + 73 + (row << 4));
                }

                // Selection cursor
                if (this.subIndex == 1) {
                    paintCorners(graphics, x + slotX[this.tabIndex] + 3, y + 46, 20, 20);
                } else if (this.subIndex > 1) {
                    paintCorners(graphics, x + 9 + (this.tabIndex << 4), y + 74 + (this.subIndex - 2 << 4), 16, 16);
                }

                // Details box
                this.gfx.drawBox(graphics, x + 10, y + 110, 153, 85, -13819622);
                if (this.subIndex == 1) { // equipped weapon
                    int r = this.tabIndex;
                    if (this.player.equipment.slots[r][0] > 0) {
                        this.hud.drawText(graphics, this.hud.weaponNames[this.player.equipment.slots[r][0]], x + 18, y + 115, -1);
                        graphics.drawImage(this.infoImage, x + 18, y + 147, 0);
                        int afterFirst = this.gfx.drawNumber(graphics, x + 50, y + 150, this.player.equipment.slots[r][2]);
                        this.gfx.drawCoinAmount(graphics, afterFirst, y + 150, this.player.equipment.slots[r][3]);
                        int afterSecond = this.gfx.drawNumber(graphics, x + 50, y + 165, this.player.equipment.slots[r][4]);
                        this.gfx.drawCoinAmount(graphics, afterSecond, y + 165, this.player.equipment.slots[r][5]);
                        this.gfx.drawPairNumbers(graphics, x + 50, y + 180, this.player.equipment.slots[r][8], this.player.equipment.slots[r][9]);
                    }
                } else if (this.subIndex > 1) { // weapons grid
                    int idx = this.subIndex * 10 - 20 + this.tabIndex;
                    if (this.player.equipment.entries[idx][0] > 0) {
                        this.hud.drawText(graphics, this.hud.weaponNames[this.player.equipment.entries[idx][0]], x + 18, y + 115, -1);
                        graphics.drawImage(this.infoImage, x + 18, y + 147, 0);
                        int afterFirst = this.gfx.drawNumber(graphics, x + 50, y + 150, this.player.equipment.entries[idx][2]);
                        this.gfx.drawCoinAmount(graphics, afterFirst, y + 150, this.player.equipment.entries[idx][3]);
                        int afterSecond = this.gfx.drawNumber(graphics, x + 50, y + 165, this.player.equipment.entries[idx][4]);
                        this.gfx.drawCoinAmount(graphics, afterSecond, y + 165, this.player.equipment.entries[idx][5]);
                        this.gfx.drawPairNumbers(graphics, x + 50, y + 180, this.player.equipment.entries[idx][8], this.player.equipment.entries[idx][9]);
                    }
                }
                break;

            case 4: // Tasks log
                this.gfx.drawBox(graphics, x + 10, y + 49, 153, 140, -13819622);
                graphics.setColor(-13819622);
                graphics.fillRoundRect(x + 33, y + 27, 110, 20, 8, 8);
                if (this.subIndex > 0) {
                    paintCorners(graphics, x + 33, y + 27, 110, 20);
                }
                // Arrows appear only when there is more than one task. With no tasks, only the
                // empty frame is drawn. The page counter shows currentIndex + 1 of count.
                if (this.taskList.count > 1) {
                    this.gfx.drawLeftArrow(graphics, x + 24, y + 32);
                    this.gfx.drawRightArrow(graphics, x + 33 + 113, y + 32);
                }
                if (this.taskList.count <= 0) break;
                this.gfx.drawPairNumbers(graphics, x + 79, y + 189, this.taskList.currentIndex + 1,
                        this.taskList.count);
                this.hud.drawText(graphics, this.taskList.title, x + 40, y + 30, -987120);
                this.hud.drawWrappedText(graphics, this.taskList.description,
                        x + 17, y + 54, 150, 130, 0);
                break;

            case 5:
                // Four fixed option boxes at a 31-pixel pitch. subIndex 1 to 4 places the cursor
                // on box subIndex - 1.
                this.gfx.drawBox(graphics, x + 25, y + 39, 128, 23, -13819622);
                this.gfx.drawStatusIcon(graphics, 9, x + 64, y + 44);
                this.gfx.drawBox(graphics, x + 25, y + 39 + 31, 128, 23, -13819622);
                this.gfx.drawStatusIcon(graphics, 4, x + 64, y + 44 + 31);
                this.gfx.drawBox(graphics, x + 25, y + 39 + 62, 128, 23, -13819622);
                this.gfx.drawStatusIcon(graphics, 5, x + 64, y + 44 + 62);
                this.gfx.drawBox(graphics, x + 25, y + 39 + 93, 128, 23, -13819622);
                this.gfx.drawStatusIcon(graphics, 11, x + 64, y + 44 + 93);
                if (this.subIndex > 0) {
                    paintCorners(graphics, x + 25, y + 39 + 31 * (this.subIndex - 1), 128, 23);
                }
                break;
        }

        // Draw sub-menus (messages / choices)
        switch (this.dialogSelection) {
            // Overlays keyed by the full dialogSelection code are drawn over the tab contents. 11
            // and 21 show the dialog text in a centred footer band.
            case 11: // Message box
            case 21:
                this.gfx.drawFooter(graphics, 0, (GameView.screenHeight - 70) / 2, GameView.screenWidth, 70, 2);
                this.hud.drawText(graphics, DialogRenderer.dialogText, 8, (GameView.screenHeight - 70) / 2 + 8, -986896);
                return;
            case 31: // Three-choice box
                {
                    // Choice boxes use a 25-pixel row pitch, so menuPos 0 to 2 moves the cursor
                    // from y2 + 5 to y2 + 55.
                    int x2 = (GameView.screenWidth - 80) / 2;
                    int y2 = (GameView.screenHeight - 80) / 2;
                    this.gfx.drawBox(graphics, x2, y2, 80, 80, -13819622);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 5, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 17, x2 + 28, y2 + 8);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 30, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 19, x2 + 28, y2 + 8 + 25);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 55, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 16, x2 + 28, y2 + 8 + 50);
                    paintCorners(graphics, x2 + 10, y2 + 5 + 25 * this.menuPos, 60, 20);
                    return;
                }
            case 32: // Message text
                this.gfx.drawFooter(graphics, 0, 100, GameView.screenWidth, 80, 2);
                this.hud.drawText(graphics, DialogRenderer.dialogText, 10, 110, -987120);
                break;
            case 41: // Two-choice box
                {
                    int x2 = (GameView.screenWidth - 80) / 2;
                    int y2 = (GameView.screenHeight - 55) / 2;
                    this.gfx.drawBox(graphics, x2, y2, 80, 55, -13819622);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 5, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 18, x2 + 28, y2 + 8);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 30, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 16, x2 + 28, y2 + 8 + 25);
                    paintCorners(graphics, x2 + 10, y2 + 5 + 25 * this.menuPos, 60, 20);
                    return;
                }
            case 42: // Four-choice box
                {
                    int x2 = (GameView.screenWidth - 80) / 2;
                    int y2 = (GameView.screenHeight - 105) / 2;
                    this.gfx.drawBox(graphics, x2, y2, 80, 105, -13819622);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 5, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 20, x2 + 28, y2 + 8);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 30, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 17, x2 + 28, y2 + 8 + 25);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 55, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 19, x2 + 28, y2 + 8 + 50);
                    this.gfx.drawBox(graphics, x2 + 10, y2 + 80, 60, 20, -9875648);
                    this.gfx.drawStatusIcon(graphics, 16, x2 + 28, y2 + 8 + 75);
                    paintCorners(graphics, x2 + 10, y2 + 5 + 25 * this.menuPos, 60, 20);
                    break;
                }
        }
    }

    // Draw corner bracket decorations for UI selections
    private void paintCorners(Graphics graphics, int x, int y, int w, int h) {
        // Animate the corner brackets based on frame count for a pulsing effect
        switch (GameView.frameCount % 7) {
            // Over the seven phases of frameCount % 7 the brackets sit 1 pixel in, then flush,
            // then 1 and 2 pixels out, then 1 pixel out, flush and 1 pixel in again. Phases 1 and
            // 5 leave the rectangle unchanged.
            case 0: case 6:
                x++;
                y++;
                w -= 2;
                h -= 2;
                break;
            case 3:
                x -= 2;
                y -= 2;
                w += 4;
                h += 4;
                break;
            case 2: case 4:
                x--;
                y--;
                w += 2;
                h += 2;
                break;
        }
        // Draw corner sprites: top-left, top-right, bottom-left, bottom-right
        graphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 0, x, y, 3); // top-left
        // One 8×8 corner image is reused for all four corners, using no transform, TRANS_MIRROR,
        // TRANS_ROT270 and TRANS_ROT180. Anchor 3 centres each bracket on its rectangle corner.
        graphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 2, x + w, y, 3); // top-right
        graphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 6, x, y + h, 3); // bottom-left
        graphics.drawRegion(this.cornerImage, 0, 0, 8, 8, 3, x + w, y + h, 3); // bottom-right
    }

    // Draw the world map with the current map marked
    public final void paintWorldMap(Graphics graphics) {
        // Draws the world map with a pulsing bracket on the current map's anchor point and its
        // name in a box at the top left. mapAnchors must have an entry for mapIndex.
        graphics.drawImage(this.mapImage, 0, 0, 0);
        // Offsetting by 5 with a 10×10 rectangle centres the bracket square on the anchor point.
        paintCorners(graphics, mapAnchors[mapIndex][0] - 5, mapAnchors[mapIndex][1] - 5, 10, 10);
        this.hud.drawText(graphics, "按0键返回游戏", 0, GameView.screenHeight - 20, -13819622);
        this.gfx.drawBox(graphics, 0, 0, 70, 30, -9875648);
        this.hud.drawText(graphics, this.hud.mapNames[this.mapIndex], 7, 5, -1);
    }

    // Draw a small frame box around a single item slot
    private static void paintFrame(Graphics graphics, int x, int y, int w, int h) {
        // Draws 30-pixel lines whatever width and height are passed, with the top and left edges
        // in one colour and the right and bottom edges in another.
        graphics.setColor(-13819622);
        graphics.drawLine(x, y, x + 30, y); // top
        graphics.drawLine(x, y, x, y + 30); // left
        graphics.setColor(-1385003);
        graphics.drawLine(x + 30, y + 1, x + 30, y + 30); // right
        graphics.drawLine(x + 1, y + 30, x + 30, y + 30); // bottom
    }

    // Draw the skill acquisition notification screen
    public final void paintSkillTitle(Graphics graphics) {
        // Fills the screen with a header box, a title, the HUD panel and a key hint, all sized
        // from the current screen dimensions.
        int dwidth = GameView.screenWidth;
        int dheight = GameView.screenHeight;
        this.gfx.drawHeaderBox(graphics, 0, 0, dwidth, dheight, -9875648);
        this.hud.drawText(graphics, "学会新技能", (dwidth - 80) / 2, 15, -16711936);
        this.hud.drawPanel(graphics, 10, 30, dwidth - 20, dheight - 40);
        this.hud.drawText(graphics, "按0键继续", 40, dheight + 0 - 25, -987136);
    }
}
