/*
 * Runs scripted map events. findTriggeredScript picks a script whose trigger conditions hold,
 * startScript loads its command table and dialog text, step then runs one command per call, and
 * draw renders the dialog boxes, portraits, a mood icon and effect sprites. Script rows sit in the
 * inherited entries table: column 1 is the run state, column 2 the NPC group index, column 4 the
 * condition type, and columns 5 to 8 the parameters and lock flags. scriptData holds the running
 * script's commands, with column 0 as the opcode. init must run first, and step and draw are then
 * called each frame, sharing frameCount, the dialog flags and the animation slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EventPlayer extends Creature {
    private DialogRenderer dialogView;
    private UiRenderer panel;
    
    /**
     * Folder for the script list, the per-script command and dialog files and the mood-icon
     * images; for example, script 12 loads "/script/12.spt" and "/script/12.dlg".
     */
    public static String scriptPath = "/script/";
    private static String scriptExt = ".spt";
    private static String dialogExt = ".dlg";

    // 特效资源
    private String[] effectPaths = {"", "/Xeffect/Light06.p", "/Xeffect/Light07.p", "/Xeffect/fireball.p"};
    /**
     * Paired by index with effectPaths: command 29 loads image effectPaths[n] and frame data
     * effectSpritePaths[n] into effectSprites[n] on first use; index 0 is an empty entry that
     * command 29's guard skips.
     */
    private String[] effectSpritePaths = {"", "/Xeffect/Light06.gnp", "/Xeffect/Light07.gnp", "/Xeffect/fireball.gnp"};

    // 头像资源
    private String[] facePaths = {"", "/face/face1.p", "/face/face2.p", "/face/face3.p", "/face/face4.p", "/face/face5.p"};
    /**
     * Portrait image and frame-data pairs, indexed the same way as the effects; command 36 loads
     * entry n into faceSprites[n] and faceAnims[n], and loadCommand's faceSlot picks which one the
     * bottom box shows.
     */
    private String[] faceSpritePaths = {"", "/face/face1.gnp", "/face/face2.gnp", "/face/face3.gnp", "/face/face4.gnp", "/face/face5.gnp"};

    /**
     * Row of DialogRenderer.dialogLines that both dialog boxes print, taken from column 5 of the
     * current command.
     */
    private int speakerIndex;
    private String speakerName;
    private SpriteSheet[] faceSprites;
    private Sprite[] faceAnims;
    private SpriteSheet feelSprite;
    private Sprite feelAnim;
    private SpriteSheet[] effectSprites;
    private Sprite[] effectAnims;
    /**
     * Id of the running script row in entries; 0 means idle, and step, draw and loadCommand do
     * nothing while it is 0 or less.
     */
    public int activeScript = 0;
    /**
     * Row of scriptData to run next; startScript sets it to 1 and step advances it after each
     * command that does not return first.
     */
    private int eventIndex = 0;
    /**
     * Command table of the running script, reloaded by each startScript; its limit is the last row
     * step will run.
     */
    private Creature scriptData = null;

    /**
     * Steps since the last loadCommand; draw uses it to grow the dialog box over the first steps
     * and to delay the mood icon.
     */
    public int frameCount = 0;
    /**
     * Portrait side in the bottom box: 0 draws it at the left edge, any other value at the right
     * edge; taken from column 3 of a speech command.
     */
    private int flip = 0;
    private int faceSlot;
    private int faceExpression;
    /**
     * Steps left to pause before the next command; set by commands 2, 5, 35 and 36.
     */
    private int waitFrames = 0;
    /**
     * While above 0, step returns right after counting the frame and runs no command; commands 3
     * and 6 set it, nothing in this class clears it, so another caller must set it back to 0 for
     * the script to go on.
     */
    public int feelActive = 0;

    /**
     * Which box draw shows; every command that sets one of these clears the other.
     */
    private int bottomDialog = 0;
    private int topDialog = 0;

    /**
     * Actor walked by commands 7 or 8: PLAYER_ID for the player, otherwise an actor index in the
     * script's NPC group; while nonzero, step ticks that actor's movement each call.
     */
    private int moveTarget = 0;
    /**
     * Set by command 11; step waits until feelAnim is no longer active, and draw is what advances
     * that animation.
     */
    private int feelMoving = 0;
    private int effectSlot = 0;
    public int displayMode = 0;
 
    /**
     * Loads the script list, creates scriptData and the mood-icon sprite, and sizes the sprite
     * arrays; effect and face slots start empty until commands 29 and 36 fill them, with 11 effect
     * slots but one effect sheet per path.
     */
    public final void init(UiRenderer uiRenderer, DialogRenderer dialog) {
        panel = uiRenderer;
        this.dialogView = dialog;
        
        // Fills entries with one row per script, which findTriggeredScript and startScript index
        // by script id.
        load(scriptPath + "list" + scriptExt, 1);
        activeScript = 0;
        
        scriptData = new Creature();
        Image image = UiRenderer.loadImage(scriptPath + "feeling.p");
        feelSprite = new SpriteSheet(image, scriptPath + "feel.gnp");
        feelAnim = new Sprite(feelSprite);
        
        effectSprites = new SpriteSheet[effectPaths.length];
        effectAnims = new Sprite[11];
        faceSprites = new SpriteSheet[facePaths.length];
        faceAnims = new Sprite[facePaths.length];
    }

    // MARK: - 脚本判定
    public final int findTriggeredScript(MapScene scene, int trigger) {
        // collectLinks fills links and count for this map and trigger before the scan. The
        // first matching script wins, and 0 means none matched, also for an unknown condition type.
        this.collectLinks(2, scene.mapIndex, 0, 3, trigger, 0, 1);
        
        if (count <= 0) {
            return 0;
        }
        
        int i = 0;
        while (i < count) {
            // Links whose column 1 is above 0 are passed over.
            if (super.links[i][1] <= 0) {
                int scriptId = super.links[i][0];
                if (scriptId != 0) {
                    boolean shouldRun = false;
                    int conditionType = super.entries[scriptId][4];
                    
                    // Type 0 always runs; the other types test up to two ids from columns 5 and 6,
                    // and an id of 0 or less counts as passed.
                    if (conditionType == 0) {
                        shouldRun = true;
                    } else {
                        boolean cond1 = true;
                        boolean cond2 = true;
                        
                        switch (conditionType) {
                            case 1:
                                // Type 1 has the task list check each id against the scene.
                                if (super.entries[scriptId][5] > 0) {
                                    cond1 = scene.taskList.check(scene, super.entries[scriptId][5]);
                                }
                                if (super.entries[scriptId][6] > 0) {
                                    cond2 = scene.taskList.check(scene, super.entries[scriptId][6]);
                                }
                                shouldRun = (cond1 && cond2);
                                break;
                                
                            case 2:
                                // Type 2 needs the named script's run state to equal 2, a value
                                // that commands 1, 24 and 26 can write.
                                if (super.entries[scriptId][5] > 0) {
                                    cond1 = (super.entries[super.entries[scriptId][5]][1] == 2);
                                }
                                if (super.entries[scriptId][6] > 0) {
                                    cond2 = (super.entries[super.entries[scriptId][6]][1] == 2);
                                }
                                shouldRun = (cond1 && cond2);
                                break;
                                
                            case 3:
                                // Type 3 passes when the player's charges of item column 5 reach
                                // column 6; for example, needing 2 while holding 3 passes.
                                int param = scene.player.items.findCharges(super.entries[scriptId][5]);
                                shouldRun = (param >= super.entries[scriptId][6]);
                                break;
                                
                            case 4:
                                // Type 4 asks the task list whether each id is set.
                                if (super.entries[scriptId][5] > 0) {
                                    cond1 = scene.taskList.isSet(super.entries[scriptId][5]);
                                }
                                if (super.entries[scriptId][6] > 0) {
                                    cond2 = scene.taskList.isSet(super.entries[scriptId][6]);
                                }
                                shouldRun = (cond1 && cond2);
                                break;
                        }
                    }
                    
                    if (shouldRun) {
                        return scriptId;
                    }
                }
            }
            i++;
        }
        
        return 0;
    }

    // MARK: - 脚本启动
    public final void startScript(MapScene scene, int scriptId) {
        // Only a script whose run state is 0 or less starts; setting it to 1 stops later calls
        // from restarting it until an end command writes column 1 again.
        if (scriptId > 0 && super.entries[scriptId][1] <= 0) {
            super.entries[scriptId][1] = 1;
            
            // 读取事件文件
            scriptData.load(scriptPath + String.valueOf(scriptId) + scriptExt, 1);
            // Commands are read from row 1 on, and activeScript must be set before step does
            // anything.
            this.activeScript = scriptId;
            this.eventIndex = 1;
            
            // 读取对话文件
            DialogRenderer.loadDialog(scriptPath + String.valueOf(scriptId) + dialogExt);
            DialogRenderer.showDialog(DialogRenderer.dialogText);
            // Commands 35 and 38 change this mode during the script.
            this.displayMode = 0;
            
            // 设置玩家与NPC状态
            if (super.entries[scriptId][7] == 0) {
                scene.player.lockPlayer();
            } else {
                scene.player.unlockPlayer();
            }
            
            if (super.entries[scriptId][8] == 0) {
                scene.npcs[super.entries[scriptId][2]].freeze();
            } else {
                scene.npcs[super.entries[scriptId][2]].unfreeze();
            }
        }
    }

    // MARK: - 指令加载
    private void loadCommand(MapScene scene) {
        // Prepares the speaker for the current command. It returns when idle or past the table;
        // otherwise it resets frameCount, so draw replays the box-opening frames, and it takes the
        // text row from column 5.
        if (this.activeScript <= 0) {
            return;
        }
        
        if (eventIndex >= scriptData.entries.length) {
            return;
        }
        
        this.frameCount = 0;
        this.speakerIndex = scriptData.entries[eventIndex][5];
        this.faceSlot = 0;
        this.faceExpression = 0;
        
        // Only opcode 3 sets a name, a portrait side, a slot and an expression; for any other
        // opcode faceSlot stays 0, so no portrait is drawn.
        if (scriptData.entries[eventIndex][0] == 3) {
            // The player gets a fixed name; any other actor's name comes from column 0 of its row
            // in the script's NPC group, used as an index into dialogView.npcNames.
            if (scriptData.entries[eventIndex][1] == Animations.PLAYER_ID) {
                this.speakerName = "楼萧";
            } else {
                int npcSlot = scriptData.entries[eventIndex][1];
                int titleId = scene.npcs[super.entries[this.activeScript][2]].entries[npcSlot][0];
                this.speakerName = this.dialogView.npcNames[titleId];
            }
            
            if (scriptData.entries[eventIndex][3] == 0) {
                this.flip = 0;
            } else {
                this.flip = 1;
            }
            
            this.faceSlot = scriptData.entries[eventIndex][2];
            this.faceExpression = scriptData.entries[eventIndex][4];
            
            // The expression is applied only if command 36 has already loaded that portrait slot.
            if (this.faceSlot > 0 && this.faceAnims[this.faceSlot] != null) {
                this.faceAnims[this.faceSlot].setAnimation(this.faceExpression);
            }
        }
    }

    // MARK: - 脚本步进
    public final int step(MapScene scene, GameView view) {
        // Runs at most one command per call and returns 1 only for command 23. Before a command
        // runs, step ends a script that has run past limit. It then returns early while a speech
        // hold, a walk, a mood animation or waitFrames is pending, so commands run strictly in
        // order.
        if (this.activeScript <= 0) {
            return 0;
        }
        
        // Running past the last row releases the player and the NPC group the same way the end
        // commands do.
        if (this.eventIndex > scriptData.limit) {
            scene.player.active = 0;
            scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
            this.activeScript = 0;
            this.eventIndex = 1;
            return 0;
        }
        
        // Counted even on blocked steps, so the dialog box keeps opening while the script waits.
        this.frameCount++;
        
        if (this.feelActive > 0) {
            return 0;
        }
        
        // The script continues only once the player's active flag, or the group's pauseTimer, is
        // no longer 1.
        if (this.moveTarget > 0) {
            if (this.moveTarget == Animations.PLAYER_ID) {
                scene.player.tick(scene.tileMap);
                if (scene.player.active == 1) {
                    return 0;
                }
            } else {
                scene.npcs[super.entries[this.activeScript][2]].updateMovement(this.moveTarget, scene.tileMap);
                if (scene.npcs[super.entries[this.activeScript][2]].pauseTimer == 1) {
                    return 0;
                }
            }
        }
        
        if (this.feelMoving > 0) {
            if (this.feelAnim.active) {
                return 0;
            }
            this.feelMoving = 0;
        }
        
        // Effects advance only on steps that get past the blocks above.
        int i = 0;
        while (i < effectAnims.length) {
            if (this.effectAnims[i] != null) {
                this.effectAnims[i].advance();
            }
            ++i;
        }
        
        // Example: command 5 with value 10 makes the next 10 calls return here, and the 11th runs
        // the next command.
        if (this.waitFrames > 0) {
            this.waitFrames--;
            return 0;
        }
        
        switch (scriptData.entries[eventIndex][0]) {
            // Ends the script and stores column 1 of the command as its run state, so it cannot
            // start again unless that value is 0 or less; each end command writes through
            // activeScript before clearing it, because activeScript is the row index.
            case 1:
                super.entries[this.activeScript][1] = scriptData.entries[this.eventIndex][1];
                this.topDialog = 0;
                this.bottomDialog = 0;
                scene.player.active = 0;
                scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                this.activeScript = 0;
                scene.refreshNpcStatus();
                break;
            case 2:
                // Top banner: the script goes on by itself after 15 steps.
                this.topDialog = 1;
                this.bottomDialog = 0;
                this.loadCommand(scene);
                this.waitFrames = 15;
                break;
            case 3:
                // Bottom speech box; feelActive then holds the script while draw shows the waiting
                // icon.
                this.bottomDialog = 1;
                this.topDialog = 0;
                this.loadCommand(scene);
                this.feelActive = 1;
                this.feelAnim.setAnimation(0);
                break;
            case 4:
                this.topDialog = 0;
                this.bottomDialog = 0;
                break;
            case 5:
                // Pauses for column 1 steps.
                this.waitFrames = scriptData.entries[this.eventIndex][1];
                break;
            case 6:
                // Holds the script the way command 3 does, without loading a new line.
                this.feelActive = 1;
                this.feelAnim.setAnimation(0);
                break;
            case 7:
                // Relative walk: the target is the actor's current position plus the offsets in
                // columns 2 and 3; for example, a player at x 48 with offset 16 heads for 64.
                this.moveTarget = scriptData.entries[this.eventIndex][1];
                if (this.moveTarget == Animations.PLAYER_ID) {
                    scene.player.active = 1;
                    scene.player.targetX = scene.player.stats[1] + scriptData.entries[this.eventIndex][2];
                    scene.player.targetY = scene.player.stats[2] + scriptData.entries[this.eventIndex][3];
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 1;
                    scene.npcs[super.entries[this.activeScript][2]].targetX = scene.npcs[super.entries[this.activeScript][2]].entries[this.moveTarget][1] + scriptData.entries[this.eventIndex][2];
                    scene.npcs[super.entries[this.activeScript][2]].targetY = scene.npcs[super.entries[this.activeScript][2]].entries[this.moveTarget][2] + scriptData.entries[this.eventIndex][3];
                }
                break;
            case 8:
                // Absolute walk to the coordinates in columns 2 and 3.
                this.moveTarget = scriptData.entries[this.eventIndex][1];
                if (this.moveTarget == Animations.PLAYER_ID) {
                    scene.player.active = 1;
                    scene.player.targetX = scriptData.entries[this.eventIndex][2];
                    scene.player.targetY = scriptData.entries[this.eventIndex][3];
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 1;
                    scene.npcs[super.entries[this.activeScript][2]].targetX = scriptData.entries[this.eventIndex][2];
                    scene.npcs[super.entries[this.activeScript][2]].targetY = scriptData.entries[this.eventIndex][3];
                }
                break;
            case 9:
                // Releases the actor that command 7 or 8 last moved and stops step from ticking
                // it.
                if (this.moveTarget == Animations.PLAYER_ID) {
                    scene.player.active = 0;
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                }
                this.moveTarget = 0;
                break;
            case 10:
                // Turns an actor to the facing in column 2 and resets its action to 0; frames come
                // from Animations.frameTable[action][facing], and slot 17 gets the same facing as
                // slot 0.
                if (scriptData.entries[this.eventIndex][1] == Animations.PLAYER_ID) {
                    scene.player.playerState[8] = 0;
                    scene.player.playerState[0] = scriptData.entries[this.eventIndex][2];
                    scene.player.playerState[17] = scene.player.playerState[0];
                    scene.player.playerSprite.setAnimation(Animations.frameTable[scene.player.playerState[8]][scene.player.playerState[0]]);
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][8] = 0;
                    scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][0] = scriptData.entries[this.eventIndex][2];
                    scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][17] = scriptData.entries[this.eventIndex][2];
                    scene.npcs[super.entries[this.activeScript][2]].sprites[scriptData.entries[this.eventIndex][1]].setAnimation(Animations.frameTable[scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][8]][scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][0]]);
                }
                break;
            case 11:
                // Plays a mood animation over an actor in screen space, two tiles above its map
                // position; command 3's icon and this one share feelAnim.
                this.feelMoving = 1;
                this.feelAnim.setAnimation(scriptData.entries[this.eventIndex][2]);
                if (scriptData.entries[this.eventIndex][1] == Animations.PLAYER_ID) {
                    this.feelAnim.setPosition(scene.player.playerState[1] - scene.cameraX, scene.player.playerState[2] - scene.cameraY - (MapScene.tileSize << 1));
                } else {
                    this.feelAnim.setPosition(scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][1] - scene.cameraX, scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][2] - scene.cameraY - (MapScene.tileSize << 1));
                }
                break;
            case 12:
                // Ends the script but resets its run state to 0 so it can trigger again, then
                // opens scene dialog 1 if none is open; command 17 does the same with dialog 2.
                this.topDialog = 0;
                this.bottomDialog = 0;
                super.entries[this.activeScript][1] = 0;
                scene.player.active = 0;
                scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                this.activeScript = 0;
                if (scene.dialogState == 0) {
                    scene.resetDialog(1);
                }
                break;
            case 13:
                scene.events[super.entries[this.activeScript][2]].clearPlacement(scriptData.entries[this.eventIndex][1], scene);
                break;
            case 14:
                // Column 1 as PLAYER_ID gives the player column 4 of item column 3, and column 2
                // as PLAYER_ID takes it away; both can apply in one command.
                if (scriptData.entries[this.eventIndex][1] == Animations.PLAYER_ID) {
                    scene.player.items.add(scriptData.entries[this.eventIndex][3], scriptData.entries[this.eventIndex][4]);
                }
                if (scriptData.entries[this.eventIndex][2] == Animations.PLAYER_ID) {
                    scene.player.items.consume(scriptData.entries[this.eventIndex][3], scriptData.entries[this.eventIndex][4]);
                }
                break;
            case 15:
                // Same giver and taker pattern for equipment slots.
                if (scriptData.entries[this.eventIndex][1] == Animations.PLAYER_ID) {
                    scene.player.equipment.allocateSlot(scriptData.entries[this.eventIndex][3]);
                }
                if (scriptData.entries[this.eventIndex][2] == Animations.PLAYER_ID) {
                    scene.player.equipment.drop(scriptData.entries[this.eventIndex][3]);
                }
                break;
            case 16:
                if (scriptData.entries[this.eventIndex][2] == Animations.PLAYER_ID) {
                    // Sets a player flag at stats[23 + n]; for example, n of 2 writes stats[25].
                    scene.player.stats[23 + scriptData.entries[this.eventIndex][3]] = 1;
                }
                break;
            case 17:
                this.topDialog = 0;
                this.bottomDialog = 0;
                super.entries[this.activeScript][1] = 0;
                scene.player.active = 0;
                scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                this.activeScript = 0;
                if (scene.dialogState == 0) {
                    scene.resetDialog(2);
                }
                break;
            case 18:
                if (scriptData.entries[this.eventIndex][2] == Animations.PLAYER_ID) {
                    scene.player.addPoints(scriptData.entries[this.eventIndex][3]);
                }
                break;
            case 19:
                if (scriptData.entries[this.eventIndex][2] == Animations.PLAYER_ID) {
                    // Gold moves in hundreds: 3 gives 300 when column 2 is PLAYER_ID and takes 300
                    // otherwise.
                    scene.player.gold += scriptData.entries[this.eventIndex][3] * 100;
                } else {
                    scene.player.gold -= scriptData.entries[this.eventIndex][3] * 100;
                }
                break;
            case 20:
                // Commands 20 to 22 add, remove or mark done the task in column 1.
                scene.taskList.addTask(scriptData.entries[this.eventIndex][1]);
                break;
            case 21:
                scene.taskList.removeTask(scriptData.entries[this.eventIndex][1]);
                break;
            case 22:
                scene.taskList.markDone(scriptData.entries[this.eventIndex][1]);
                break;
            case 23:
                // Ends the script with run state 0 and returns 1 without advancing eventIndex;
                // this is the only path that returns 1.
                this.topDialog = 0;
                this.bottomDialog = 0;
                super.entries[this.activeScript][1] = 0;
                scene.player.active = 0;
                scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                this.activeScript = 0;
                return 1;
            case 24:
                // Sets another script's run state, which can satisfy a type 2 condition.
                super.entries[scriptData.entries[this.eventIndex][1]][1] = scriptData.entries[this.eventIndex][2];
                break;
            default:
                break;
            case 26:
                // Map change: stores column 4 as the run state and ends the script before leaving
                // the map.
                super.entries[this.activeScript][1] = scriptData.entries[this.eventIndex][4];
                this.topDialog = 0;
                this.bottomDialog = 0;
                scene.player.active = 0;
                scene.npcs[super.entries[this.activeScript][2]].pauseTimer = 0;
                this.activeScript = 0;
                scene.refreshNpcStatus();
                // The loading screen and header save come before loadMap, which reads the map, column
                // and row from the command.
                view.beginLoading((short) 2);
                view.saveHeader();
                scene.loadMap(scriptData.entries[this.eventIndex][1], scriptData.entries[this.eventIndex][2], scriptData.entries[this.eventIndex][3]);
                // A script the new map started begins at its first command, so the index stays.
                return 0;
            case 27:
                // Sets the save-header flag byte picked by column 1.
                view.saveData.headerBytes[scriptData.entries[this.eventIndex][1]] = 1;
                break;
            case 28:
                if (scriptData.entries[this.eventIndex][1] == Animations.PLAYER_ID) {
                    // Writes slot 11 of the player's or actor's state from column 2.
                    scene.player.playerState[11] = scriptData.entries[this.eventIndex][2];
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].state[scriptData.entries[this.eventIndex][1]][11] = scriptData.entries[this.eventIndex][2];
                }
                break;
            case 29:
                // Creates a new sprite in slot column 2 from effect column 1; the sheet is loaded
                // once and shared after that, and indices out of range do nothing.
                int resIndex = scriptData.entries[this.eventIndex][1];
                int slot = scriptData.entries[this.eventIndex][2];
                if (resIndex > 0 && resIndex < this.effectSprites.length && slot > 0 && slot < this.effectAnims.length) {
                    if (this.effectSprites[resIndex] == null) {
                        Image img = UiRenderer.loadImage(this.effectPaths[resIndex]);
                        this.effectSprites[resIndex] = new SpriteSheet(img, this.effectSpritePaths[resIndex]);
                    }
                    this.effectAnims[slot] = new Sprite(this.effectSprites[resIndex]);
                }
                break;
            case 30:
                // Plays animation column 2 of an effect slot at the tile in columns 3 and 4,
                // scaled to pixels by tileShift, together with a screen shake and a flash.
                if (scriptData.entries[this.eventIndex][1] > 0 && scriptData.entries[this.eventIndex][1] < this.effectAnims.length) {
                    this.effectSlot = scriptData.entries[this.eventIndex][1];
                    this.effectAnims[this.effectSlot].setPosition(scriptData.entries[this.eventIndex][3] << MapScene.tileShift, scriptData.entries[this.eventIndex][4] << MapScene.tileShift);
                    this.effectAnims[this.effectSlot].setAnimation(scriptData.entries[this.eventIndex][2]);
                    scene.triggerShake();
                    scene.triggerFlash();
                }
                break;
            case 31:
                // Drops every effect and portrait sprite and sheet, so the next command 29 or 36
                // loads them again.
                for (i = 0; i < this.effectAnims.length; ++i) {
                    this.effectAnims[i] = null;
                }
                for (i = 0; i < this.effectSprites.length; ++i) {
                    this.effectSprites[i] = null;
                }
                for (i = 0; i < this.faceAnims.length; ++i) {
                    this.faceAnims[i] = null;
                }
                for (i = 0; i < this.faceSprites.length; ++i) {
                    this.faceSprites[i] = null;
                }
                this.effectSlot = 0;
                break;
            case 32:
                // Commands 32 and 37 pick the NPC group directly by column 1 rather than using the
                // script's own group.
                scene.npcs[scriptData.entries[this.eventIndex][1]].deactivate(scriptData.entries[this.eventIndex][2], scene);
                break;
            case 33:
                // Like command 10, but the action also comes from the command, in column 2.
                int actor = scriptData.entries[this.eventIndex][1];
                int action = scriptData.entries[this.eventIndex][2];
                int facing = scriptData.entries[this.eventIndex][3];
                if (actor == Animations.PLAYER_ID) {
                    scene.player.playerState[8] = action;
                    scene.player.playerState[0] = facing;
                    scene.player.playerState[17] = facing;
                    scene.player.playerSprite.setAnimation(Animations.frameTable[action][facing]);
                } else {
                    scene.npcs[super.entries[this.activeScript][2]].state[actor][8] = action;
                    scene.npcs[super.entries[this.activeScript][2]].state[actor][0] = facing;
                    scene.npcs[super.entries[this.activeScript][2]].state[actor][17] = facing;
                    scene.npcs[super.entries[this.activeScript][2]].sprites[actor].setAnimation(Animations.frameTable[action][facing]);
                }
                break;
            case 34:
                // Column 1 set to 1 flashes the screen, and column 2 set to 1 shakes it.
                if (scriptData.entries[this.eventIndex][1] == 1) {
                    scene.triggerFlash();
                }
                if (scriptData.entries[this.eventIndex][2] == 1) {
                    scene.triggerShake();
                }
                break;
            case 35:
                // Moves the camera to tile coordinates scaled by tileShift and holds there for
                // column 3 steps.
                scene.setCamera(scriptData.entries[this.eventIndex][1] << MapScene.tileShift, scriptData.entries[this.eventIndex][2] << MapScene.tileShift);
                this.waitFrames = scriptData.entries[this.eventIndex][3];
                // -1 keeps the view on this point until the script ends or command 38 names whom to
                // follow; GameView would otherwise aim at the player again on the next frame.
                this.displayMode = -1;
                break;
            case 36:
                // Loads portrait column 1 on first use, gives it a new sprite and waits column 3
                // steps.
                this.waitFrames = scriptData.entries[this.eventIndex][3];
                int idx = scriptData.entries[this.eventIndex][1];
                if (this.faceSprites[idx] == null) {
                    Image img2 = UiRenderer.loadImage(this.facePaths[idx]);
                    this.faceSprites[idx] = new SpriteSheet(img2, this.faceSpritePaths[idx]);
                }
                this.faceAnims[idx] = new Sprite(this.faceSprites[idx]);
                break;
            case 37:
                scene.npcs[scriptData.entries[this.eventIndex][1]].activate(scriptData.entries[this.eventIndex][2], scene);
                break;
            case 38:
                this.displayMode = scriptData.entries[this.eventIndex][1];
                break;
        }
        
        // Reached by every command except 23 and 26, which return first.
        ++this.eventIndex;
        return 0;
    }

    // MARK: - 绘制
    public final void draw(Graphics graphics) {
        // Draws nothing when idle. Both boxes open over frameCount 0 to 3 as a growing rectangle:
        // on a 240-pixel-wide screen, frame 2 gives a 96 by 32 box at x 72, and frame 0 gives an
        // empty box. From frame 4 on, the full box and its text are drawn.
        if (this.activeScript <= 0) {
            return;
        }
        
        int width;
        int height;
        int x, y;
        
        // 对话框显示
        if (this.topDialog > 0) {
            if (this.frameCount < 4) {
                width = (GameView.screenWidth / 5) * this.frameCount;
                height = 16 * this.frameCount;
                x = (GameView.screenWidth - width) / 2;
                y = (GameView.screenHeight - height) / 2;
                panel.drawBox(graphics, x, y, width, height, 0xff886b1b);
            } else {
                // The top banner spans the screen width and is 64 high, centred vertically.
                width = GameView.screenWidth;
                height = 64;
                x = 0;
                y = (GameView.screenHeight - height) / 2;
                this.dialogView.drawDialog(graphics, DialogRenderer.dialogLines[this.speakerIndex], x, y, width, height, 2);
            }
        }
        
        if (this.bottomDialog > 0) {
            if (this.frameCount < 4) {
                width = (GameView.screenWidth / 5) * this.frameCount;
                height = 16 * this.frameCount;
                x = (GameView.screenWidth - width) / 2;
                // The opening rectangle grows upward from the bottom edge.
                y = GameView.screenHeight - height;
                panel.drawBox(graphics, x, y, width, height, 0xff0a2a40);
            } else {
                // The full box is 100 high at the bottom; the text sits 10 in and 25 down, the
                // name 20 above the text, and the portrait at the panel's top edge.
                x = 0;
                y = GameView.screenHeight - 100;
                width = GameView.screenWidth;
                height = 100;
                panel.drawTiledPanel(graphics, x, y, width, height);
                
                // 绘制角色与人物对话
                x = 10;
                y += 25;
                width -= 20;
                height -= 10;
                this.dialogView.drawDialog(graphics, DialogRenderer.dialogLines[this.speakerIndex], x, y, width, height, 0);
                
                // 绘制角色名称
                this.dialogView.drawText(graphics, this.speakerName, x, y - 20, 0xfffcff00);
                
                // 绘制角色头像
                if (this.faceSlot > 0 && this.faceAnims[this.faceSlot] != null) {
                    this.faceAnims[faceSlot].animate();
                    // Flip 0 puts the portrait at the left edge; otherwise it is placed at the
                    // screen's right edge.
                    if (this.flip == 0) {
                        this.faceAnims[faceSlot].setPosition(0, y - 25);
                        this.faceAnims[faceSlot].draw(graphics, 0, 0);
                    } else {
                        this.faceAnims[faceSlot].setPosition(GameView.screenWidth, y - 25);
                        this.faceAnims[faceSlot].draw(graphics, 0, 0);
                    }
                }
            }
        }
        
        // The waiting icon shows at the bottom-right corner from the ninth step after the last
        // loadCommand.
        if (this.feelActive > 0 && this.frameCount > 8) {
            this.feelAnim.animate();
            
            this.feelAnim.setPosition(GameView.screenWidth - 20, GameView.screenHeight - 10);
            this.feelAnim.draw(graphics, 0, 0);
        }
        
        // draw, not step, advances this animation while step waits for it to finish, so the script
        // stalls if draw is not called.
        if (this.feelMoving > 0) {
            this.feelAnim.advance();
            if (this.feelAnim.active) {
                this.feelAnim.draw(graphics, 0, 0);
            }
        }
        
        // Effects are drawn last, over the boxes, at the positions command 30 set.
        for (int i = 0; i < this.effectAnims.length; i++) {
            if (this.effectAnims[i] != null) {
                this.effectAnims[i].draw(graphics, 0, 0);
            }
        }
    }
}
