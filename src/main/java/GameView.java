/*
 * Runs the game's screens and main loop on one full-screen MIDP canvas. The constructor picks soft
 * key codes and screen size from a device profile and loads the save header. Key and touch input
 * become menu, shop, forge, skill and movement actions, and once startThread is called a loop
 * advances the world about every 50 ms while playing. Input handlers and the loop share
 * screenState, gamePhase, the held-key flags and the MapScene's menu and panel fields, which form
 * a menu tree: fire opens or advances a choice, the left soft key confirms it and the right soft
 * key backs out. Saves go to record stores: one header store holds per-slot summaries, and three
 * slot stores hold a byte image of the world that saveToSlot writes and startOrLoadGame reads back
 * in the same order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also runs the game loop. screenState picks the screen: 2 menu, 4 play, 9
 * pause, 110/120 slot lists, 124 game over. During play, gamePhase picks loading 1, world 2, skill
 * title 4 or world map 6.
 */
final class GameView extends Canvas implements Runnable {
   /**
    * Starts at 240x320 and stays there unless the constructor's profile suffix checks pick another
    * size; paint layout and the pointer strip read these values.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   /**
    * Target frame length in milliseconds; run waits out whatever part of it a frame did not use.
    */
   private int frameDelay = 50;
   /**
    * Soft key codes set from the profile. While they stay 0 they never match, because keyPressed
    * ignores key code 0, so only altSoftKeyLeft and altSoftKeyRight act as soft keys.
    */
   private static int softKeyLeft = 0;
   private static int softKeyRight = 0;
   private static int altSoftKeyLeft = -21;
   private static int altSoftKeyRight = -22;
   public boolean paused = false;
   /**
    * Identifies the live loop thread: run keeps looping only while its own thread is this one, so
    * replacing it makes an older loop exit at its next check.
    */
   private volatile Thread gameThread = null;
   private GTS midlet;
   private DialogRenderer ui;
   private UiRenderer images;
   private MusicManager music;
   /**
    * Counts loop frames. setState resets it for states 0, 1 and 2, game start resets it, and the
    * splash sequence in paint times itself against it.
    */
   public static int frameCount = 0;
   private int menuIndex = 0;
   /**
    * Highest menu index rather than a count: menuIndex wraps over 0..5, six entries that match the
    * cases in handleMenuSelect.
    */
   private int menuCount = 5;
   /**
    * Held-key flags are 1 while a key is down. keyPressed sets them, keyReleased and resume from
    * pause clear them, and the play loop reads them each frame to turn, stop or idle the player.
    */
   private int fireHeld = 0;
   private int upHeld = 0;
   private int downHeld = 0;
   private int leftHeld = 0;
   private int rightHeld = 0;
   /**
    * Current screen. previousState keeps the screen that pauseGame replaced, so fire on the pause
    * screen can go back to it.
    */
   private short screenState = 0;
   private short previousState = 0;
   private long frameTime = 0L;
   /**
    * gamePhase is acted on only in state 4; nextPhase is the phase the loading step switches to
    * once both progress counters reach 50.
    */
   private short gamePhase = 1;
   private short nextPhase = 2;
   /**
    * Loading bar value, raised by one per frame toward images.loadProgress.
    */
   private int loadProgress = 0;
   public MapScene world;
   public SaveData saveData;
   /**
    * Index 0..2 into the slot list and saveData.slotInfo; the record store used for it is
    * selectedSlot + 1.
    */
   private int selectedSlot = 0;
   private int skillIndex = 0;
   private int subIndex = 0;
   private static Random random = new Random();
   /**
    * Index 0 is the header store with slot summaries; indexes 1 to 3 are the three save slots.
    */
   private String[] saveStoreNames = new String[]{"ZY_HEAD", "ZY_SAVE1", "ZY_SAVE2", "ZY_SAVE3"};

   GameView(GTS midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.images = new UiRenderer();
      this.images.setStage(0);
      this.ui = new DialogRenderer(this.images);
      this.ui.init();
      if(this.ui != null) {
         // The text returned here is not kept. settings[0]'s suffix then picks the soft key codes
         // and settings[1]'s suffix picks the screen size.
         DialogRenderer.loadText("/SYS/def.pp");
         DialogRenderer.setConfig(DialogRenderer.configIndex);
         // Each suffix check runs on its own, so a later match overrides an earlier one, and with
         // no match the defaults stay. A "160" suffix sets a 128-wide screen, not a 160-wide one.
         if(DialogRenderer.settings[0].endsWith("NK")) {
            softKeyLeft = -6;
            softKeyRight = -7;
            if(DialogRenderer.settings[1].endsWith("640")) {
               screenWidth = 640;
               screenHeight = 360;
            }

            if(DialogRenderer.settings[1].endsWith("352")) {
               screenWidth = 352;
               screenHeight = 416;
            }

            if(DialogRenderer.settings[1].endsWith("320")) {
               screenWidth = 320;
               screenHeight = 240;
            }

            if(DialogRenderer.settings[1].endsWith("240")) {
               screenWidth = 240;
               screenHeight = 320;
            }

            if(DialogRenderer.settings[1].endsWith("208")) {
               screenWidth = 208;
               screenHeight = 208;
            }

            if(DialogRenderer.settings[1].endsWith("176")) {
               screenWidth = 176;
               screenHeight = 208;
            }

            if(DialogRenderer.settings[1].endsWith("160")) {
               screenWidth = 128;
               screenHeight = 160;
            }

            if(DialogRenderer.settings[1].endsWith("128")) {
               screenWidth = 128;
               screenHeight = 128;
            }
         }

         // This profile uses the same soft key codes as the one above but a 220 height for the 176
         // width.
         if(DialogRenderer.settings[0].endsWith("SE")) {
            softKeyLeft = -6;
            softKeyRight = -7;
            if(DialogRenderer.settings[1].endsWith("240")) {
               screenWidth = 240;
               screenHeight = 320;
            }

            if(DialogRenderer.settings[1].endsWith("176")) {
               screenWidth = 176;
               screenHeight = 220;
            }

            if(DialogRenderer.settings[1].endsWith("160")) {
               screenWidth = 128;
               screenHeight = 160;
            }

            if(DialogRenderer.settings[1].endsWith("128")) {
               screenWidth = 128;
               screenHeight = 128;
            }
         }

         // This profile uses positive codes 21 and 22 for the soft keys, and its "149" suffix
         // gives a 128x149 screen.
         if(DialogRenderer.settings[0].endsWith("MT")) {
            softKeyLeft = 21;
            softKeyRight = 22;
            if(DialogRenderer.settings[1].endsWith("240")) {
               screenWidth = 240;
               screenHeight = 320;
            }

            if(DialogRenderer.settings[1].endsWith("176")) {
               screenWidth = 176;
               screenHeight = 204;
            }

            if(DialogRenderer.settings[1].endsWith("160")) {
               screenWidth = 128;
               screenHeight = 160;
            }

            if(DialogRenderer.settings[1].endsWith("128")) {
               screenWidth = 128;
               screenHeight = 128;
            }

            if(DialogRenderer.settings[1].endsWith("149")) {
               screenWidth = 128;
               screenHeight = 149;
            }
         }
      }

      if(this.ui != null) {
         // Help and about texts are loaded once here and drawn by paint in states 5 or 82 and 6.
         this.ui.helpText = DialogRenderer.loadText("/SYS/he.pp");
         this.ui.aboutText = DialogRenderer.loadText("/SYS/ab.pp");
      }

      this.music = new MusicManager();
      this.music.init();
      this.saveData = new SaveData();
      // Reading the header fills saveData's slot summaries so the load and save lists can show
      // which slots are used. If the header store is missing it fails quietly and the summaries
      // keep their initial values.
      this.loadHeader();
      // State 1 is the splash sequence, which paint moves on to the sound choice screen (state 0)
      // after 80 frames.
      this.setState((short)1);
   }

   protected final void pointerPressed(int x, int y) {
      // Only taps in the bottom 25 pixels count; taps anywhere else on the screen do nothing. All
      // x ranges are fixed pixel values, not scaled to screenWidth.
      if(y >= screenHeight - 25 && y <= screenHeight) {
         if(this.screenState == 4) {
            if(this.gamePhase == 2) {
               // With no script, action, menu or panel open, the strip acts as a toolbar. Its left
               // end is the left soft key, and the buttons send the same quick keys as '*', '#', 0,
               // 1, 3, 7 and 9. Otherwise the strip splits into thirds: left soft key, fire and
               // right soft key, so fire can end a script's dialog line.
               if(this.world.scripts.activeScript == 0 && this.world.pendingAction[0] == 0 && this.world.dialogSelection == 0 && this.world.dialogState == 0) {
                  if(x >= 0 && x < 30) {
                     this.handleLeftAction();
                  } else if(x >= 158 && x < 171) {
                     this.handleQuickKey(10);
                  } else if(x >= 171 && x < 185) {
                     this.handleQuickKey(11);
                  } else if(x >= 50 && x < 65) {
                     this.handleQuickKey(0);
                  } else if(x >= 66 && x < 88) {
                     this.handleQuickKey(1);
                  } else if(x >= 89 && x < 112) {
                     this.handleQuickKey(3);
                  } else if(x >= 112 && x < 133) {
                     this.handleQuickKey(7);
                  } else if(x >= 135 && x < 156) {
                     this.handleQuickKey(9);
                  }
               } else if(x >= 0 && x < 80) {
                  this.handleLeftAction();
               } else if(x >= 80 && x < 160) {
                  this.onFireAction();
               } else if(x >= 160 && x < 240) {
                  this.handleRightAction();
               }
            } else if(this.gamePhase == 6) {
               // On the world map only the left half of the strip closes it, through quick key 0.
               if(x < 120) {
                  this.handleQuickKey(0);
               }
            } else if(this.gamePhase == 4) {
               // The skill title is dismissed by a tap anywhere on the strip.
               this.handleQuickKey(0);
            }
         } else if(x >= 0 && x < 80) {
            this.handleLeftAction();
         } else if(x >= 80 && x < 160) {
            this.handleMenuSelect();
         } else if(x >= 160 && x < 240) {
            this.handleRightAction();
         }

         // serviceRepaints makes the repaint finish before the handler returns.
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Directions and fire are tried first through their game actions. Only when the key has none of
    * those actions are the digit keys and soft keys checked, so on a device that maps key 2 to UP
    * the first switch handles it.
    */
   protected final synchronized void keyPressed(int keyCode) {
      if(keyCode != 0) {
         boolean handled = true;
         // In state 4 every direction and fire goes to the play handlers; on other screens they
         // move menu or slot cursors.
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            this.upHeld = 1;
            if(4 == this.screenState) {
               this.onUpAction();
               break;
            }

            switch(this.screenState) {
            case 5:
            case 6:
            case 82:
               // On the help, about and in-game help screens, up scrolls the text by -1; down
               // passes -2 to the same call.
               this.ui.scrollBy(-1);
               break;
            case 110:
            case 120:
               // The slot cursor is held in 0..2 for the three slots.
               if(this.selectedSlot > 0) {
                  --this.selectedSlot;
               }
            }
            break;
         case Canvas.LEFT:
            this.leftHeld = 1;
            if(4 == this.screenState) {
               this.onLeftAction();
               break;
            }

            switch(this.screenState) {
            case 2:
               // The menu index wraps: left from 0 goes to 5, and right from 5 goes to 0.
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = this.menuCount;
               }
               break;
            case 7:
            case 81:
               // At volume 1 a step down also stops the track, so reaching 0 leaves the music
               // silent; right at volume 0 restarts the current track.
               if(this.music.volume == 1) {
                  this.music.changeVolume(-1);
                  this.music.stopTrack();
               } else {
                  this.music.changeVolume(-1);
               }
            }
            break;
         case 3:
         case 4:
         case 7:
         default:
            handled = false;
            break;
         case Canvas.RIGHT:
            this.rightHeld = 1;
            if(4 == this.screenState) {
               this.onRightAction();
               break;
            }

            switch(this.screenState) {
            case 2:
               ++this.menuIndex;
               if(this.menuIndex > this.menuCount) {
                  this.menuIndex = 0;
               }
               break;
            case 7:
            case 81:
               if(this.music.volume == 0) {
                  this.music.changeVolume(1);
                  this.music.playTrack(this.music.currentTrack);
               } else {
                  this.music.changeVolume(1);
               }
            }
            break;
         case Canvas.DOWN:
            this.downHeld = 1;
            if(4 == this.screenState) {
               this.onDownAction();
               break;
            }

            switch(this.screenState) {
            case 5:
            case 6:
            case 82:
               this.ui.scrollBy(-2);
               break;
            case 110:
            case 120:
               if(this.selectedSlot < 2) {
                  ++this.selectedSlot;
               }
            }
            break;
         case Canvas.FIRE:
            this.fireHeld = 1;
            if(4 == this.screenState) {
               this.onFireAction();
            } else {
               this.handleMenuSelect();
            }
         }

         // A direction or fire key only requests a repaint; any other key also forces the repaint
         // to finish.
         if(handled) {
            this.repaint();
         } else {
            switch(keyCode) {
            case Canvas.KEY_POUND:
               if(4 == this.screenState) {
                  this.handleQuickKey(11);
               }
               break;
            case Canvas.KEY_STAR:
               if(4 == this.screenState) {
                  this.handleQuickKey(10);
               }
               break;
            case Canvas.KEY_NUM0:
               if(4 == this.screenState) {
                  this.handleQuickKey(0);
               }
               break;
            case Canvas.KEY_NUM1:
               if(4 == this.screenState) {
                  this.handleQuickKey(1);
               }
               break;
            case Canvas.KEY_NUM2:
               this.upHeld = 1;
               if(4 == this.screenState) {
                  this.onUpAction();
               }
               break;
            case Canvas.KEY_NUM3:
               if(4 == this.screenState) {
                  this.handleQuickKey(3);
               }
               break;
            case Canvas.KEY_NUM4:
               this.leftHeld = 1;
               if(4 == this.screenState) {
                  this.onLeftAction();
               }
               break;
            case Canvas.KEY_NUM5:
               this.fireHeld = 1;
               if(4 == this.screenState) {
                  this.onFireAction();
               } else {
                  this.handleMenuSelect();
               }
               break;
            case Canvas.KEY_NUM6:
               this.rightHeld = 1;
               if(4 == this.screenState) {
                  this.onRightAction();
               }
               break;
            case Canvas.KEY_NUM7:
               if(4 == this.screenState) {
                  this.handleQuickKey(7);
               }
               break;
            case Canvas.KEY_NUM8:
               this.downHeld = 1;
               if(4 == this.screenState) {
                  this.onDownAction();
               }
               break;
            case Canvas.KEY_NUM9:
               if(4 == this.screenState) {
                  this.handleQuickKey(9);
               }
            }

            // Soft keys are checked after the digit switch, on every screen, against both the
            // profile code and the alternate code.
            if(keyCode == softKeyLeft || keyCode == altSoftKeyLeft) {
               this.handleLeftAction();
            }

            if(keyCode == softKeyRight || keyCode == altSoftKeyRight) {
               this.handleRightAction();
            }

            this.repaint();
            this.serviceRepaints();
         }
      }
   }

   protected final void keyReleased(int keyCode) {
      if(keyCode != 0) {
         // Flags are cleared both by game action and by digit key, mirroring the two ways
         // keyPressed can set them; a key matching neither leaves the flags alone.
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            this.upHeld = 0;
            break;
         case Canvas.LEFT:
            this.leftHeld = 0;
            break;
         case Canvas.RIGHT:
            this.rightHeld = 0;
            break;
         case Canvas.DOWN:
            this.downHeld = 0;
            break;
         case Canvas.FIRE:
            this.fireHeld = 0;
         }

         switch(keyCode) {
         case Canvas.KEY_NUM2:
            this.upHeld = 0;
            return;
         case Canvas.KEY_NUM4:
            this.leftHeld = 0;
            return;
         case Canvas.KEY_NUM5:
            this.fireHeld = 0;
            return;
         case Canvas.KEY_NUM6:
            this.rightHeld = 0;
            return;
         case Canvas.KEY_NUM8:
            this.downHeld = 0;
            return;
         default:
         }
      }
   }

   private void handleLeftAction() {
      switch(this.screenState) {
      // On the sound choice screen the left soft key raises the volume by 5 and the right one
      // lowers it by 5 before both go to the menu, so the first screen decides whether music
      // plays.
      case 0:
         this.music.changeVolume(5);
         this.images.setStage(99);
         this.setState((short)2);
         return;
      case 4:
         GameView wp = this;
         // In play only the world phase reacts; an open panel gets its confirmation, otherwise the
         // menu opens or a menu prompt is confirmed.
         if(this.gamePhase == 2) {
            if(wp.world.dialogState > 0) {
               switch(wp.world.dialogState) {
               case 1110:
                  // Cost is count times unit price: buying 3 at price 40 takes 120 gold. With less
                  // gold only the message shows and the panel stays in 1110.
                  if(wp.world.player.gold < wp.world.selectIndex * wp.world.statValues[1]) {
                     wp.ui.showMessage("您的钱不够");
                     break;
                  }

                  wp.world.player.gold -= wp.world.selectIndex * wp.world.statValues[1];
                  // The shop entry's column 0 is the item id passed to add, with selectIndex as
                  // the count.
                  wp.world.player.items.add(wp.world.shopStock.entries[wp.world.statValues[0]][0], wp.world.selectIndex);
                  wp.ui.showMessage("购买成功");
                  wp.world.dialogState = 1100;
                  break;
               case 1210:
                  // Selling removes selectIndex units from inventory slot statValues[0] and pays
                  // the half price that onFireAction stored in statValues[1]; selling 4 of an item
                  // priced 50 pays 4 x 25 = 100.
                  wp.world.player.items.reduceCharges(wp.world.statValues[0], wp.world.selectIndex);
                  wp.world.player.gold += wp.world.selectIndex * wp.world.statValues[1];
                  wp.ui.showMessage("成功卖出物品");
                  wp.world.dialogState = 1200;
                  break;
               case 1310:
                  // The same sale started from the item menu returns to the item tab instead of
                  // the shop list.
                  wp.world.player.items.reduceCharges(wp.world.statValues[0], wp.world.selectIndex);
                  wp.world.player.gold += wp.world.selectIndex * wp.world.statValues[1];
                  wp.ui.showMessage("成功卖出物品");
                  wp.world.dialogState = 0;
                  wp.world.dialogSelection = 30;
                  wp.world.updateMenu();
                  break;
               case 2110:
                  // stats[23] is read before the discard and lowered by one afterwards when it
                  // lies above selectCol; the sale value in statValues[1] is then paid.
                  wp.world.statValues[3] = wp.world.player.stats[23];
                  wp.world.player.equipment.discard(wp.world.statValues[0]);
                  if(wp.world.statValues[3] > wp.world.selectCol) {
                     wp.world.player.stats[23] = wp.world.statValues[3] - 1;
                  }

                  wp.world.player.gold += wp.world.statValues[1];
                  wp.ui.showMessage("成功卖出武器");
                  wp.world.dialogState = 2100;
                  break;
               case 2211:
                  wp.world.player.items.reduceCharges(wp.world.statValues[0], wp.world.statValues[2]);
                  // Forging spends statValues[2] units (set to 1) of the gem in slot
                  // statValues[0], 200 gold, and upgrades weapon slot statValues[3] with gem id
                  // statValues[1]. The gold and cap checks ran earlier in onFireAction.
                  wp.world.player.gold -= 200;
                  wp.world.player.equipment.applyUpgrade(wp.world.statValues[3], wp.world.statValues[1]);
                  wp.ui.showMessage("武器锻造成功");
                  wp.world.dialogState = 2000;
                  break;
               case 2311:
                  // Same forge step when the weapon was chosen from the equipment menu; afterwards
                  // the menu reopens on tab 40.
                  wp.world.player.items.reduceCharges(wp.world.statValues[0], wp.world.statValues[2]);
                  wp.world.player.gold -= 200;
                  wp.world.player.equipment.applyUpgrade(wp.world.statValues[3], wp.world.statValues[1]);
                  wp.ui.showMessage("武器锻造成功");
                  wp.world.dialogState = 0;
                  wp.world.dialogSelection = 40;
                  wp.world.updateMenu();
                  return;
               case 2410:
                  wp.world.statValues[3] = wp.world.player.stats[23];
                  wp.world.player.equipment.discard(wp.world.statValues[0]);
                  if(wp.world.statValues[3] > wp.world.selectCol) {
                     wp.world.player.stats[23] = wp.world.statValues[3] - 1;
                  }

                  wp.world.player.gold += wp.world.statValues[1];
                  wp.ui.showMessage("成功卖出武器");
                  wp.world.dialogState = 0;
                  wp.world.dialogSelection = 40;
                  wp.world.updateMenu();
                  break;
               default:
                  return;
               }
            } else {
               // The menu opens only when nothing else is open and no script is running.
               if(wp.world.dialogSelection == 0 && wp.world.pendingAction[0] == 0 && wp.world.dialogSelection == 0 && wp.world.dialogState == 0 && wp.world.scripts.activeScript == 0) {
                  wp.world.openMenu();
               }

               // This switch also runs right after openMenu, on whatever dialogSelection holds by
               // then.
               switch(wp.world.dialogSelection) {
               case 11:
                  // Confirming a stat point spends one from stats[17] and adds it to stats 19..22
                  // for rows 1..4, then player.recalc runs.
                  wp.world.player.stats[17]--;
                  switch(wp.world.subIndex) {
                  case 1:
                     wp.world.player.stats[19]++;
                     break;
                  case 2:
                     wp.world.player.stats[20]++;
                     break;
                  case 3:
                     wp.world.player.stats[21]++;
                     break;
                  case 4:
                     wp.world.player.stats[22]++;
                  }

                  wp.world.player.recalc();
                  wp.world.dialogSelection = 10;
                  return;
               case 21:
                  // Spends a skill point from stats[18] on the skill in column tabIndex, one of
                  // stats 24..29.
                  wp.world.player.stats[18]--;
                  wp.world.player.stats[24 + wp.world.tabIndex]++;
                  wp.world.dialogSelection = 20;
                  return;
               case 32:
                  wp.world.player.items.reduceCharges(0, 1);
                  wp.world.dialogSelection = 30;
               }
            }
         }

         return;
      case 33:
      // Both confirmations go to the main menu, whose entry drops the world.
      case 124:
         this.setState((short)2);
         return;
      case 34:
         // Confirms the quit prompt.
         this.midlet.quit();
         break;
      case 121:
         // Overwrite confirmed: the occupied slot is written; on failure a message shows and play
         // resumes.
         if(!this.saveToSlot(this.selectedSlot + 1)) {
            this.ui.showMessage("保存失败");
            this.setState((short)4);
            return;
         }
         this.setState((short)122);
         return;
      default:
         break;
      }

   }

   private void handleRightAction() {
      switch(this.screenState) {
      case 0:
         this.music.changeVolume(-5);
         this.images.setStage(99);
         this.setState((short)2);
         return;
      case 4:
         GameView wp = this;
         // Each panel state steps back one level: buy and sell states 1110 and 1210 go to their
         // lists, the lists to 1000, 1000 closes; forge states return to 2000 and 2000 closes.
         // Panels opened from the item or equipment menus return to tab 30 or 40.
         if(this.world.dialogState > 0) {
            switch(wp.world.dialogState) {
            case 1000:
               wp.world.dialogState = 0;
               break;
            case 1100:
               wp.world.dialogState = 1000;
               break;
            case 1110:
               wp.world.dialogState = 1100;
               break;
            case 1200:
               wp.world.dialogState = 1000;
               break;
            case 1210:
               wp.world.dialogState = 1200;
               break;
            case 1310:
               wp.world.dialogState = 0;
               wp.world.dialogSelection = 30;
               wp.world.updateMenu();
               break;
            case 2000:
               wp.world.dialogState = 0;
               break;
            case 2100:
               wp.world.dialogState = 2000;
               break;
            case 2110:
               wp.world.dialogState = 2100;
               break;
            case 2200:
            case 2210:
            case 2211:
               wp.world.dialogState = 2000;
               break;
            case 2300:
            case 2311:
            case 2410:
               wp.world.dialogState = 0;
               wp.world.dialogSelection = 40;
               wp.world.updateMenu();
            }
         } else {
            // With no panel open, prompts 11, 21 and 32 go back to their tab and 31 to tab 30; any
            // other selection closes the menu, including sub-dialogs 41 and 42.
            switch(wp.world.dialogSelection) {
            case 11:
               wp.world.dialogSelection = 10;
               break;
            case 21:
               wp.world.dialogSelection = 20;
               break;
            case 32:
               wp.world.dialogSelection = 31;
               break;
            default:
               wp.world.dialogSelection = 0;
            }
         }

         return;
      case 5:
      case 6:
      case 7:
      case 110:
         this.setState((short)2);
         return;
      case 33:
         // Assigns screenState directly, so returning to play skips setState's tip load.
         this.screenState = 4;
         return;
      case 34:
         // Direct assignment keeps menuIndex, so the menu comes back on the quit entry.
         this.screenState = 2;
         break;
      case 81:
      case 82:
      case 120:
      case 121:
         // In-game volume, in-game help, the save list and the overwrite prompt all return to
         // play.
         this.setState((short)4);
         return;
      default:
         break;
      }

   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * Each state has entry side effects, which code that assigns screenState directly skips.
    * Entering 2 drops the world and restarts track 0. Entering 4 loads one of 24 texts named
    * tipPrefix plus 0..23.
    */
   public final void setState(short newState) {
      switch(newState) {
      case 0:
      case 1:
         // Resets the frame counter the splash sequence is timed against.
         frameCount = 0;
         break;
      case 2:
         // Entering the menu drops the world, so anything not saved is gone.
         this.world = null;
         this.music.playTrack(0);
         frameCount = 0;
         this.menuIndex = 0;
         break;
      case 4:
         // The random index is 0..23, and the loaded text is not kept by this call.
         DialogRenderer.loadText(this.ui.tipPrefix + String.valueOf(randomBelow(24)));
         break;
      case 5:
      case 6:
      case 82:
         this.ui.refresh();
         break;
      case 124:
         // The game-over image is loaded each time state 124 is entered.
         this.images.gameOverImage = UiRenderer.loadImage("/SYS/over.png");
      }

      this.screenState = newState;
   }

   private void handleMenuSelect() {
      switch(this.screenState) {
      case 2:
         // Menu entries by index: 0 new game, 1 load list, 2 volume, 3 help, 4 about, 5 quit
         // prompt.
         switch(this.menuIndex) {
         case 0:
            this.startOrLoadGame(0);
            this.setState((short)4);
            break;
         case 1:
            this.setState((short)110);
            break;
         case 2:
            this.setState((short)7);
            break;
         case 3:
            this.setState((short)5);
            break;
         case 4:
            this.setState((short)6);
            break;
         case 5:
            this.setState((short)34);
         }
         break;
      case 9:
         // Resume restores the screen saved by pauseGame directly and clears all held flags, so
         // keys pressed before the pause do not keep the player moving.
         this.paused = false;
         this.music.playTrack(this.music.currentTrack);
         this.screenState = this.previousState;
         this.fireHeld = 0;
         this.upHeld = 0;
         this.downHeld = 0;
         this.leftHeld = 0;
         this.rightHeld = 0;
         break;
      case 11:
         this.setState((short)2);
         return;
      case 110:
         // Column 1 of a slot summary is its used flag; 0 means empty, which leads to the
         // cannot-load notice in state 111.
         if(this.saveData.slotInfo[this.selectedSlot][1] == 0) {
            this.setState((short)111);
            return;
         }

         this.startOrLoadGame(1);
         this.setState((short)4);
         return;
      case 111:
         this.setState((short)110);
         return;
      case 120:
         // An empty slot is written at once; an occupied one first asks to overwrite in state 121,
         // confirmed by the left soft key.
         if(this.saveData.slotInfo[this.selectedSlot][1] == 0) {
            if(!this.saveToSlot(this.selectedSlot + 1)) {
               this.ui.showMessage("保存失败");
               this.setState((short)4);
               return;
            }
            this.setState((short)122);
            return;
         }

         this.setState((short)121);
         return;
      case 122:
         this.setState((short)4);
         return;
      case 123:
         this.setState((short)4);
         return;
      case 124:
         this.setState((short)2);
         return;
      default:
         break;
      }

   }

   final synchronized void startThread() {
      // Replacing gameThread makes any earlier loop thread stop at its next check, so one loop
      // runs at a time.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void pauseGame() {
      // Only the first call acts; a second one while paused would overwrite previousState with 9
      // and leave resume stuck on the pause screen.
      if(!this.paused) {
         this.paused = true;
         // Music is stopped only when a player exists; resume restarts currentTrack.
         if(this.music.player != null) {
            this.music.stopTrack();
         }

         this.previousState = this.screenState;
         this.screenState = 9;
      }

   }

   /**
    * Losing visibility pauses; showNotify does nothing, so play resumes only with fire on the
    * pause screen.
    */
   protected final void hideNotify() {
      this.pauseGame();
   }

   protected final void showNotify() {
   }

   public final void run() {
      Thread thread = Thread.currentThread();

      try {
         while(thread == this.gameThread) {
            long startTime = System.currentTimeMillis();
            ++frameCount;
            GameView p = this;
            // Game logic advances only in state 4 while not paused; every other screen just
            // repaints, and paint drives the splash timing.
            if(!this.paused && p.screenState == 4) {
               phase:
               switch(p.gamePhase) {
               case 1:
                  // The bar value rises at most one step per frame and never passes the image
                  // loader's progress, so loading lasts at least 50 frames.
                  if(p.loadProgress < p.images.loadProgress) {
                     ++p.loadProgress;
                  }

                  if(p.loadProgress >= 50 && p.images.loadProgress >= 50) {
                     // Track 2 plays when the map's battle flag is 1, otherwise track 1. The
                     // phase then becomes nextPhase, which beginLoading sets to 2.
                     if(MapScene.battleMaps[p.world.mapIndex] == 1) {
                        p.music.playTrack(2);
                     } else {
                        p.music.playTrack(1);
                     }

                     p.gamePhase = p.nextPhase;
                  }
                  break;
               case 2:
                  try {
                     // processPending runs every frame; while an action is pending or a menu or
                     // panel is open, the rest of the frame's world logic is skipped.
                     p.world.processPending(p);
                     if(p.world.pendingAction[0] > 0 || p.world.dialogSelection > 0 || p.world.dialogState > 0) {
                        break;
                     }

                     // A positive displayMode keeps the camera on that NPC.
                     if(p.world.scripts.displayMode > 0) {
                        p.world.centerOnNpc(p.world.scripts.displayMode);
                     } else if(p.world.scripts.displayMode == 0 || p.world.scripts.activeScript <= 0) {
                        // -1: a script's camera point (command 35) holds while the script runs.
                        p.world.centerCamera();
                     }

                     // scripts.step returning 1 and update returning 1 both lead to the game-over
                     // screen. update returning 2 skips the rest of the frame, including skill
                     // unlocks and movement.
                     if(p.world.scripts.step(p.world, p) == 1) {
                        p.setState((short)124);
                     }

                     switch(p.world.update()) {
                     case 1:
                        p.setState((short)124);
                        break;
                     case 2:
                        break phase;
                     }

                     // While a script runs the unlock checks and the player's own movement are
                     // skipped.
                     if(p.world.scripts.activeScript > 0) {
                        break;
                     }

                     // Unlock skills 2 to 6 once the level (stat 14) reaches each threshold.
                     // Each flag in stats 25..29 is set to 1 when its skill unlocks, so each
                     // unlock fires once. If several thresholds are crossed in one frame, all
                     // their flags are set but only the last skill's text is loaded. A level-7
                     // player with nothing unlocked gets flags 25 and 26 and the text for skill 3.
                     // Phase 4 holds until quick key 0.
                     if(p.world.player.stats[25] <= 0 && p.world.player.stats[14] >= 3) {
                        p.skillIndex = 2;
                        p.world.player.stats[25] = 1;
                        DialogRenderer.loadText("/skill/" + String.valueOf(p.skillIndex));
                        p.gamePhase = 4;
                     }

                     if(p.world.player.stats[26] <= 0 && p.world.player.stats[14] >= 6) {
                        p.skillIndex = 3;
                        p.world.player.stats[26] = 1;
                        DialogRenderer.loadText("/skill/" + String.valueOf(p.skillIndex));
                        p.gamePhase = 4;
                     }

                     if(p.world.player.stats[27] <= 0 && p.world.player.stats[14] >= 9) {
                        p.skillIndex = 4;
                        p.world.player.stats[27] = 1;
                        DialogRenderer.loadText("/skill/" + String.valueOf(p.skillIndex));
                        p.gamePhase = 4;
                     }

                     if(p.world.player.stats[28] <= 0 && p.world.player.stats[14] >= 12) {
                        p.skillIndex = 5;
                        p.world.player.stats[28] = 1;
                        DialogRenderer.loadText("/skill/" + String.valueOf(p.skillIndex));
                        p.gamePhase = 4;
                     }

                     if(p.world.player.stats[29] <= 0 && p.world.player.stats[14] >= 15) {
                        p.skillIndex = 6;
                        p.world.player.stats[29] = 1;
                        DialogRenderer.loadText("/skill/" + String.valueOf(p.skillIndex));
                        p.gamePhase = 4;
                     }

                     // updateFrame runs before input; a statusCode of 1 skips input for this
                     // frame.
                     p.world.player.updateFrame();
                     if(p.world.player.statusCode() == 1) {
                        break;
                     }

                     // While playerState[8] is in 5..8, directions are ignored and the player idles.
                     // A value of 3 skips input for this frame. Fire wins over directions, and
                     // directions are tried up, down, left, right, so only one acts per frame.
                     if(p.world.player.playerState[8] < 5 || p.world.player.playerState[8] > 8) {
                        p.world.player.checkFace();
                        if(p.world.player.playerState[8] == 3) {
                           break;
                        }

                        if(p.fireHeld == 1) {
                           p.world.player.stopMove();
                        } else if(p.upHeld == 1) {
                           p.fireHeld = 0;
                           p.world.player.turn(0);
                        } else if(p.downHeld == 1) {
                           p.fireHeld = 0;
                           p.world.player.turn(1);
                        } else if(p.leftHeld == 1) {
                           p.fireHeld = 0;
                           p.world.player.turn(2);
                        } else if(p.rightHeld == 1) {
                           p.fireHeld = 0;
                           p.world.player.turn(3);
                        } else {
                           p.world.player.idle();
                        }
                        break;
                     } else {
                        p.world.player.idle();
                        break;
                     }
                  } catch (Exception e) {
                     // An exception in world logic is printed and the loop carries on with the
                     // next frame.
                     e.printStackTrace();
                  }
               }
            }

            this.repaint();
            // A frame that took 12 ms waits 38 ms more; one that took 50 ms or more only yields,
            // so slow frames run back to back.
            this.frameTime = System.currentTimeMillis() - startTime;
            if(this.frameTime < this.frameDelay) {
               synchronized(this) {
                  // wait releases this object's monitor, so the synchronized keyPressed can run
                  // while the loop sleeps.
                  this.wait(this.frameDelay - this.frameTime);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (InterruptedException e) {
         // An interrupt during the wait ends the loop.
         e.printStackTrace();
      }
   }

   protected final void paint(Graphics g) {
      // Positions of the right and centre soft key icons and of the bottom icon row.
      int rightX = screenWidth - 20;
      int centerX = (screenWidth - 20) / 2;
      int bottomY = screenHeight - 16;
      switch(this.screenState) {
      case 0:
         g.setColor(-1);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.images.drawSplash(g, 0);
         this.images.drawConfirmIcon(g, 1, screenHeight - 20);
         this.images.drawMuteIcon(g, screenWidth - 20, screenHeight - 20);
         break;
      case 1:
         // Splash timing in frames: image 1 for 0..29, image 2 for 30..60, image 3 for 61..80,
         // then the sound choice screen; at 50 ms per frame that is at least about four seconds.
         if(frameCount < 30) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.images.drawSplash(g, 1);
         } else if(frameCount >= 30 && frameCount <= 60) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.images.drawSplash(g, 2);
         } else if(frameCount > 60 && frameCount <= 80) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.images.drawSplash(g, 3);
         } else if(frameCount > 80) {
            this.setState((short)0);
         }
         break;
      case 2:
         this.drawMenuBar(g);
         this.ui.drawOverlay(g);
         // A particle is spawned on every menu repaint, so the effect's rate follows the repaint
         // rate.
         this.images.spawnParticle();
         this.images.drawParticles(g);
         break;
      case 4:
         this.drawPhase(g);
         break;
      case 5:
      case 82:
         this.images.drawBackground(g);
         this.ui.drawTextBox(g, this.ui.helpText, 10, 10, screenWidth - 20, screenHeight - 30, 1);
         this.images.drawBackIcon(g, rightX, bottomY);
         break;
      case 6:
         this.images.drawBackground(g);
         this.ui.drawTextBox(g, this.ui.aboutText, 10, 10, screenWidth - 20, screenHeight - 30, 1);
         this.images.drawBackIcon(g, rightX, bottomY);
         break;
      case 7:
      case 81:
         this.images.drawBackground(g);
         this.images.drawLeftArrow(g, 30, 103);
         this.images.drawVolume(g, 60, 100, this.music.volume);
         this.images.drawRightArrow(g, 100, 103);
         this.images.drawBackIcon(g, rightX, bottomY);
         break;
      case 9:
         g.setColor(-9875648);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.ui.drawText(g, "游戏暂停", (screenWidth - 80) / 2, screenHeight / 2 - 20, -15663344);
         this.images.drawConfirmIcon(g, centerX, screenHeight - 20);
         break;
      case 11:
         this.images.drawBackground(g);
         break;
      case 33:
         this.drawPhase(g);
         // Confirmation prompts are drawn over the current screen's own content.
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 2);
         this.ui.drawText(g, "是否退到主画面?", 10, 110, -1044464);
         break;
      case 34:
         this.drawMenuBar(g);
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 2);
         this.ui.drawText(g, "是否退出游戏?", 10, 110, -1044464);
         this.ui.drawOverlay(g);
         break;
      case 110:
      case 120:
         this.images.drawBackground(g);
         // The title is four glyphs wide, which centres the four-character title.
         int titleWidth = this.ui.glyphWidth << 2;
         this.ui.drawText(g, "选择存档", (screenWidth - titleWidth) / 2, 10, -986896);
         int[] rowY = new int[]{100, 150, 200};
         String[] labels = new String[]{"主角等级:", "主角等级:", "主角等级:"};

         for(int i = 0; i < 3; ++i) {
            // The selected row uses a different box colour.
            if(i == this.selectedSlot) {
               UiRenderer.drawDialogBox(g, (screenWidth - 170) / 2, rowY[i], 170, 40, -6521493);
            } else {
               UiRenderer.drawDialogBox(g, (screenWidth - 170) / 2, rowY[i], 170, 40, -13819622);
            }

            // Empty slots show one word; used ones show the save number and level held in
            // slotInfo.
            if(this.saveData.slotInfo[i][1] <= 0) {
               labels[i] = "空";
            } else {
               labels[i] = "编号:" + String.valueOf(this.saveData.slotInfo[i][0]) + "," + labels[i] + String.valueOf(this.saveData.slotInfo[i][2]);
            }

            this.ui.drawText(g, labels[i], (screenWidth - 170) / 2 + 5, rowY[i] + 10, -986896);
         }

         this.images.drawConfirmIcon(g, centerX, bottomY);
         this.images.drawBackIcon(g, rightX, bottomY);
         break;
      case 111:
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 1);
         this.ui.drawText(g, "空存档,不能载入", 10, 110, -1044464);
         break;
      case 121:
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 2);
         this.ui.drawText(g, "已有存档,是否覆盖?", 10, 110, -1044464);
         break;
      case 122:
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 1);
         this.ui.drawText(g, "保存成功!", 10, 110, -15663344);
         break;
      case 123:
         this.images.drawFooter(g, 0, 0, screenWidth, screenHeight, 1);
         this.ui.drawText(g, "教学模式不可保存!", 10, 110, -15663344);
         break;
      case 124:
         g.setColor(-16777216);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Anchor 3 is HCENTER plus VCENTER, centring the image on the screen.
         g.drawImage(this.images.gameOverImage, screenWidth / 2, screenHeight / 2, 3);
         this.images.drawConfirmIcon(g, 1, screenHeight - 20);
      }

   }

   private void drawMenuBar(Graphics g) {
      g.drawImage(this.images.titleImage, screenWidth / 2, screenHeight / 2, 3);
      int menuX = (screenWidth - this.images.menuImage.getWidth()) / 2;
      // The menu image is a strip of 20-pixel rows, one per entry; entry 3 is cut from y 60. The y
      // of 280 and the arrow positions are fixed pixels, not scaled to the screen.
      UiRenderer.drawImageRegion(g, this.images.menuImage, 0, 20 * this.menuIndex, this.images.menuImage.getWidth(), 20, menuX, 280);
      this.images.drawLeftArrow(g, 74, 285);
      this.images.drawRightArrow(g, 160, 285);
   }

   private void startOrLoadGame(int mode) {
      // Mode 0 starts a new game with loadMap(5, 2, 2); mode 1 builds the same fresh world and
      // then overwrites it from the chosen slot's record. Both first enter the loading phase.
      if(mode == 0) {
         frameCount = 0;
         this.beginLoading((short)2);
         this.world = null;
         this.world = new MapScene(this.images, this.ui, this.music, 15);
         this.world.loadMap(5, 2, 2);
      }

      if(mode == 1) {
         frameCount = 0;
         this.beginLoading((short)2);
         this.world = null;
         this.world = new MapScene(this.images, this.ui, this.music, 15);
         int slot = this.selectedSlot + 1;
         if(slot > 0) {
            try {
               RecordStore rs;
               // Opening with create true makes a missing slot store empty rather than an error,
               // so nothing is restored and loadMap uses the fresh world's values.
               if((rs = RecordStore.openRecordStore(this.saveStoreNames[slot], true)).getNumRecords() > 0) {
                  byte[] b = rs.getRecord(1);
                  int i = 0;
                  // Reading follows saveToSlot's write order exactly; a change to one must be made
                  // to the other in step.
                  this.world.mapCount = b[i++] & 255;
                  this.world.mapIndex = b[i++] & 255;

                  int j;
                  int k;
                  for(j = 0; j < this.world.mapCount; ++j) {
                     for(k = 0; k < this.world.events[j].entries.length; ++k) {
                        for(int l = 0; l < 7; ++l) {
                           // Each 16-bit value joins an unsigned low byte with a signed high byte,
                           // so values restore in -32768..32767: 300 saved as 44, 1 comes back as
                           // 44 + 256 = 300, and -1 saved as 255, -1 comes back as 255 - 256 = -1.
                           this.world.events[j].entries[k][l] = (b[i] & 255) + (b[i + 1] << 8);
                           i += 2;
                        }
                     }

                     for(k = 0; k < this.world.npcs[j].entries.length; ++k) {
                        for(int l = 0; l < 7; ++l) {
                           this.world.npcs[j].entries[k][l] = (b[i] & 255) + (b[i + 1] << 8);
                           i += 2;
                        }
                     }

                     // After a map's NPC grid is restored, resetState runs on that map's NPC list.
                     this.world.npcs[j].resetState();
                  }

                  for(j = 0; j < this.world.player.stats.length; ++j) {
                     this.world.player.stats[j] = (b[i] & 255) + (b[i + 1] << 8);
                     i += 2;
                  }

                  for(j = 0; j < this.world.player.playerState.length; ++j) {
                     this.world.player.playerState[j] = (b[i] & 255) + (b[i + 1] << 8);
                     i += 2;
                  }

                  // Gold is four little-endian bytes with the top one signed, so the whole int
                  // range survives a save.
                  this.world.player.gold = (b[i] & 255) + ((b[i + 1] & 255) << 8) + ((b[i + 2] & 255) << 16) + (b[i + 3] << 24);
                  i += 4;

                  // Inventory, equipment, task and script grids take one unsigned byte per cell,
                  // so a cell restores as 0..255. A value outside that range does not survive a
                  // save.
                  for(j = 0; j < this.world.player.items.entries.length; ++j) {
                     for(k = 0; k < this.world.player.items.entries[0].length; ++k) {
                        this.world.player.items.entries[j][k] = b[i] & 255;
                        ++i;
                     }
                  }

                  this.world.player.items.count = b[i] & 255;
                  ++i;

                  for(j = 0; j < this.world.player.equipment.entries.length; ++j) {
                     for(k = 0; k < this.world.player.equipment.entries[0].length; ++k) {
                        this.world.player.equipment.entries[j][k] = b[i] & 255;
                        ++i;
                     }
                  }

                  this.world.player.equipment.count = b[i] & 255;
                  ++i;

                  for(j = 0; j < this.world.player.equipment.slots.length; ++j) {
                     for(k = 0; k < this.world.player.equipment.slots[0].length; ++k) {
                        this.world.player.equipment.slots[j][k] = b[i] & 255;
                        ++i;
                     }
                  }

                  for(j = 0; j < this.world.taskList.entries.length; ++j) {
                     for(k = 0; k < this.world.taskList.entries[0].length; ++k) {
                        this.world.taskList.entries[j][k] = b[i] & 255;
                        ++i;
                     }
                  }

                  for(j = 0; j < this.world.scripts.entries.length; ++j) {
                     for(k = 0; k < this.world.scripts.entries[0].length; ++k) {
                        this.world.scripts.entries[j][k] = b[i] & 255;
                        ++i;
                     }
                  }
               }

               rs.closeRecordStore();
            } catch (Exception e) {
               // Any failure while reading is swallowed; whatever was restored before it stays,
               // and the map still loads below.
               ;
            }
         }

         // The map and the two values passed with it come from the restored data: mapIndex,
         // stats[1] and stats[2].
         this.world.loadMap(this.world.mapIndex, this.world.player.stats[1], this.world.player.stats[2]);
      }

   }

   /**
    * Both progress counters are reset so the loading bar starts empty. The music stops, and one of
    * 20 tip texts, tipPrefix plus 0..19, is picked for the loading screen.
    */
   public final void beginLoading(short nextPhase) {
      this.loadProgress = 0;
      this.images.loadProgress = 0;
      this.nextPhase = 2;
      this.music.stopTrack();
      DialogRenderer.dialogText = DialogRenderer.loadText(this.ui.tipPrefix + String.valueOf(randomBelow(20)));
      // Phase 1 shows the tip and the bar until run switches to nextPhase.
      this.gamePhase = 1;
   }

   private void drawPhase(Graphics g) {
      switch(this.gamePhase) {
      case 1:
         g.setColor(-12566464);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.ui.drawText(g, "游戏提示", 90, 5, -240);
         this.ui.drawTextBox(g, DialogRenderer.dialogText, 10, 70, screenWidth - 20, screenHeight, 0);
         // The bar is given loadProgress << 1, which reaches 100 when loading completes at 50; at
         // 25 it is 50.
         this.images.drawProgressBar(g, (screenWidth - 100) / 2, 250, 0, this.loadProgress << 1, 100);
         break;
      case 2:
         // Layers are drawn in this order: world, script, pending action, menu, panel, icons,
         // overlay. Later layers cover earlier ones.
         this.world.paintWorld(g);
         if(this.world.scripts.activeScript > 0) {
            this.world.scripts.draw(g);
         }

         if(this.world.pendingAction[0] > 0) {
            this.world.paintPending(g);
         }

         if(this.world.dialogSelection > 0) {
            this.world.paintMenu(g);
         }

         if(this.world.dialogState > 0) {
            this.world.paintPanel(g);
         }

         // Tab number from the menu state: 42 gives 3 and 50 gives 4. Tab 4 draws no confirm icon,
         // since fire does nothing there.
         int menuTab = this.world.dialogSelection / 10 - 1;
         int rightX = screenWidth - 20;
         int centerX = (screenWidth - 20) / 2;
         int panelY = screenHeight - 15;
         if(this.world.scripts.activeScript == 0 && this.world.pendingAction[0] == 0 && this.world.dialogSelection == 0 && this.world.dialogState == 0) {
            // The menu icon at the left marks the left soft key, which opens the menu when nothing
            // else is open.
            this.images.drawMenuIcon(g, 5, panelY);
         }

         if(this.world.dialogSelection > 0) {
            if(menuTab != 4) {
               this.images.drawConfirmIcon(g, centerX, panelY);
            }

            this.images.drawBackIcon(g, rightX, panelY);
         }

         if(this.world.dialogState > 0) {
            switch(this.world.dialogState) {
            // These confirmation states are accepted with the left soft key, so their confirm icon
            // sits at the left instead of the centre.
            case 1110:
            case 1210:
            case 1310:
            case 2110:
            case 2211:
            case 2311:
               this.images.drawConfirmIcon(g, 5, panelY);
               this.images.drawBackIcon(g, rightX, panelY);
               break;
            default:
               this.images.drawConfirmIcon(g, centerX, panelY);
               this.images.drawBackIcon(g, rightX, panelY);
            }
         }

         this.ui.drawOverlay(g);
         break;
      case 3:
      case 5:
      default:
         break;
      case 4:
         this.world.paintSkillTitle(g);
         break;
      case 6:
         this.world.paintWorldMap(g);
      }

   }

   private void onUpAction() {
      if(this.gamePhase == 2) {
         if(this.world.dialogSelection > 0) {
            // Row 0 is the tab row; tabs 10 and 60 have rows 1..4, 20 and 50 row 1, 30 rows 1..2
            // and 40 rows 1..3. Sub-dialogs 31, 41 and 42 move menuPos instead.
            switch(this.world.dialogSelection) {
            case 10:
            case 20:
            case 30:
            case 50:
            case 60:
               if(this.world.subIndex > 0) {
                  --this.world.subIndex;
               }
               break;
            case 31:
            case 41:
            case 42:
               if(this.world.menuPos > 0) {
                  --this.world.menuPos;
               }
               break;
            case 40:
               // Moving between the equipped row (1, columns 0..2) and the first bag row (2,
               // columns 0..9) resets the column, so a column above 2 never lands on the equipped
               // row.
               if(this.world.subIndex == 2 || this.world.subIndex == 1) {
                  this.world.tabIndex = 0;
               }

               if(this.world.subIndex > 0) {
                  --this.world.subIndex;
               }
            }

            this.world.updateMenu();
         } else if(this.world.dialogState > 0) {
            // Shop and forge roots choose between two options through shopChoice; the grid panels
            // move between the two rows of selectRow.
            switch(this.world.dialogState) {
            case 1000:
               this.world.shopChoice = 0;
               break;
            case 1100:
            case 1200:
            case 2200:
            case 2300:
               this.world.selectRow = 0;
               break;
            case 2000:
               this.world.shopChoice = 0;
            }

         } else {
            // Outside menus and panels, the player walks only when no script is running and
            // playerState[8] is outside 5..8.
            if(this.world.player.playerState[8] < 5 || this.world.player.playerState[8] > 8) {
               if(this.world.scripts.activeScript == 0) {
                  // Direction 0 is up; down, left and right pass 1, 2 and 3, the same codes the
                  // loop passes to turn.
                  this.world.player.move(0);
               }

            }
         }
      }
   }

   private void onDownAction() {
      if(this.gamePhase == 2) {
         if(this.world.dialogSelection > 0) {
            // Limits mirror onUpAction: rows stop at 4 for tabs 10 and 60, 1 for 20 and 50, 2 for
            // 30 and 3 for 40; menuPos stops at 2, 1 and 3 for sub-dialogs 31, 41 and 42.
            switch(this.world.dialogSelection) {
            case 10:
               if(this.world.subIndex < 4) {
                  ++this.world.subIndex;
               }
               break;
            case 20:
               if(this.world.subIndex <= 0) {
                  ++this.world.subIndex;
               }
               break;
            case 30:
               if(this.world.subIndex < 2) {
                  ++this.world.subIndex;
               }
               break;
            case 31:
               if(this.world.menuPos < 2) {
                  ++this.world.menuPos;
               }
               break;
            case 40:
               if(this.world.subIndex < 2) {
                  // Leaving row 0 or 1 of the equipment tab resets the column, for the same reason
                  // as in onUpAction.
                  this.world.tabIndex = 0;
               }

               if(this.world.subIndex < 3) {
                  ++this.world.subIndex;
               }
               break;
            case 41:
               if(this.world.menuPos <= 0) {
                  ++this.world.menuPos;
               }
               break;
            case 42:
               if(this.world.menuPos < 3) {
                  ++this.world.menuPos;
               }
               break;
            case 50:
               if(this.world.subIndex <= 0) {
                  ++this.world.subIndex;
               }
               break;
            case 60:
               if(this.world.subIndex < 4) {
                  ++this.world.subIndex;
               }
            }

            this.world.updateMenu();
         } else if(this.world.dialogState > 0) {
            switch(this.world.dialogState) {
            case 1000:
               this.world.shopChoice = 1;
               break;
            case 1100:
            case 1200:
            case 2200:
            case 2300:
               this.world.selectRow = 1;
               break;
            case 2000:
               this.world.shopChoice = 1;
            }

         } else {
            if(this.world.player.playerState[8] < 5 || this.world.player.playerState[8] > 8) {
               if(this.world.scripts.activeScript == 0) {
                  this.world.player.move(1);
               }

            }
         }
      }
   }

   private void onLeftAction() {
      if(this.gamePhase == 2) {
         if(this.world.dialogSelection > 0) {
            // On the tab row, left cycles the tabs backwards, 10 to 60, 60 to 50 and so on,
            // resetting the column; on other rows it moves the column down to a floor of 0.
            switch(this.world.dialogSelection) {
            case 10:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 60;
                  this.world.tabIndex = 0;
               }
               break;
            case 20:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 10;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex == 1) {
                  if(this.world.tabIndex > 0) {
                     --this.world.tabIndex;
                  }
               }
               break;
            case 30:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 20;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex > 0) {
                  if(this.world.tabIndex > 0) {
                     --this.world.tabIndex;
                  }
               }
               break;
            case 40:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 30;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex > 0) {
                  if(this.world.tabIndex > 0) {
                     --this.world.tabIndex;
                  }
               }
               break;
            case 50:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 40;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex == 1) {
                  // On the task tab's first row, left and right page through taskList.
                  this.world.taskList.previous();
               }
               break;
            case 60:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 50;
                  this.world.tabIndex = 0;
               }
            }

            this.world.updateMenu();
         } else if(this.world.dialogState > 0) {
            switch(this.world.dialogState) {
            case 1100:
            case 1200:
            case 2100:
            case 2200:
            case 2300:
               // Grid cursors stop at column 0; count pickers stop at 1 for buying and selling,
               // and at 0 for the forge's weapon pick, which is a slot index.
               if(this.world.selectCol > 0) {
                  --this.world.selectCol;
               }
               break;
            case 1110:
            case 1210:
            case 1310:
               if(this.world.selectIndex > 1) {
                  --this.world.selectIndex;
               }
               break;
            case 2210:
               if(this.world.selectIndex > 0) {
                  --this.world.selectIndex;
               }
            }

         } else {
            if(this.world.player.playerState[8] < 5 || this.world.player.playerState[8] > 8) {
               if(this.world.scripts.activeScript == 0) {
                  this.world.player.move(2);
               }

            }
         }
      }
   }

   private void onRightAction() {
      if(this.gamePhase == 2) {
         if(this.world.dialogSelection > 0) {
            switch(this.world.dialogSelection) {
            // Tabs cycle forwards 10, 20 and so on to 60, then back to 10. Column limits: skill
            // row 0..5, item rows 0..9, equipped row 0..2, bag rows 0..9.
            case 10:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 20;
                  this.world.tabIndex = 0;
               }
               break;
            case 20:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 30;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex == 1) {
                  if(this.world.tabIndex < 5) {
                     ++this.world.tabIndex;
                  }
               }
               break;
            case 30:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 40;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex > 0) {
                  if(this.world.tabIndex < 9) {
                     ++this.world.tabIndex;
                  }
               }
               break;
            case 40:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 50;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex == 1 && this.world.tabIndex < 2) {
                  ++this.world.tabIndex;
               } else if(this.world.subIndex > 1 && this.world.tabIndex < 9) {
                  ++this.world.tabIndex;
               }
               break;
            case 50:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 60;
                  this.world.tabIndex = 0;
               } else if(this.world.subIndex == 1) {
                  this.world.taskList.next();
               }
               break;
            case 60:
               if(this.world.subIndex == 0) {
                  this.world.dialogSelection = 10;
                  this.world.tabIndex = 0;
               }
            }

            this.world.updateMenu();
         } else if(this.world.dialogState > 0) {
            switch(this.world.dialogState) {
            case 1100:
            case 1200:
            case 2200:
            case 2300:
               // Grid columns stop at 9, so slot row * 10 + col reaches at most 19; counts stop at
               // statValues[2], the quantity available, and the weapon sale list and forge weapon
               // pick stop at 4.
               if(this.world.selectCol < 9) {
                  ++this.world.selectCol;
               }
               break;
            case 1110:
            case 1210:
            case 1310:
               if(this.world.selectIndex < this.world.statValues[2]) {
                  ++this.world.selectIndex;
               }
               break;
            case 2100:
               if(this.world.selectCol < 4) {
                  ++this.world.selectCol;
               }
               break;
            case 2210:
               if(this.world.selectIndex < 4) {
                  ++this.world.selectIndex;
               }
            }

         } else {
            if(this.world.player.playerState[8] < 5 || this.world.player.playerState[8] > 8) {
               if(this.world.scripts.activeScript == 0) {
                  this.world.player.move(3);
               }

            }
         }
      }
   }

   /**
    * Fire while a script runs only ends the waiting dialog line, and only once frameCount is past 10.
    */
   private void onFireAction() {
      if(this.gamePhase == 2) {
         if(this.world.scripts.activeScript > 0) {
            if(this.world.scripts.feelActive > 0 && this.world.scripts.frameCount > 10) {
               this.world.scripts.feelActive = 0;
            }

         } else if(this.world.dialogSelection > 0) {
            switch(this.world.dialogSelection) {
            case 10:
               // Row 0 is the tab row, so the point check applies only on rows 1..4. With points
               // left, the prompt for that stat is set and state 11 waits for the left soft key.
               if(this.world.subIndex > 0 && this.world.player.stats[17] == 0) {
                  this.ui.showMessage("没有属性点,等待升级吧");
                  return;
               }

               switch(this.world.subIndex) {
               case 1:
                  DialogRenderer.dialogText = "要把1个属性点加到强壮上吗?";
                  this.world.dialogSelection = 11;
                  break;
               case 2:
                  DialogRenderer.dialogText = "要把1个属性点加到体质上吗?";
                  this.world.dialogSelection = 11;
                  break;
               case 3:
                  DialogRenderer.dialogText = "要把1个属性点加到敏捷上吗?";
                  this.world.dialogSelection = 11;
                  break;
               case 4:
                  DialogRenderer.dialogText = "要把1个属性点加到内力上吗?";
                  this.world.dialogSelection = 11;
               }
               break;
            case 20:
               if(this.world.subIndex > 0 && this.world.player.stats[18] == 0) {
                  this.ui.showMessage("没有技能点,等待升级吧");
                  return;
               }

               // Only unlocked skills can be raised: column 1 reads stats[25], which the run loop
               // sets to 1 once the level reaches 3.
               if(this.world.subIndex == 1 && this.world.player.stats[24 + this.world.tabIndex] > 0) {
                  DialogRenderer.dialogText = "要升级此技能吗?";
                  this.world.dialogSelection = 21;
               }
               break;
            case 30:
               if(this.world.subIndex != 0) {
                  // Inventory slot from row and column: row 1 column 4 is slot 4, row 2 column 3
                  // is slot 13. Column 0 of an entry is the item id and column 4 the count, and
                  // both must be positive.
                  int slotIdx = this.world.subIndex * 10 - 10 + this.world.tabIndex;
                  if(this.world.player.items.entries[slotIdx][0] > 0 && this.world.player.items.entries[slotIdx][4] > 0) {
                     this.world.menuPos = 0;
                     this.world.dialogSelection = 31;
                  }
               }
               break;
            case 31:
               int selectedSlot = this.world.subIndex * 10 - 10 + this.world.tabIndex;
               if(this.world.menuPos == 0) {
                  // Column 1 is the item kind: only kind 1 can be used here, and kind 3 cannot be
                  // sold.
                  if(this.world.player.items.entries[selectedSlot][1] != 1) {
                     this.ui.showMessage("此物品不能在这里使用!");
                     return;
                  }

                  this.world.player.useItem(selectedSlot);
               } else if(this.world.menuPos == 1) {
                  if(this.world.player.items.entries[selectedSlot][1] == 3) {
                     this.ui.showMessage("这是任务物品,不能买卖!");
                     return;
                  }

                  this.world.statValues[0] = selectedSlot;
                  // The sale price is half of column 5 with integer division, so a price of 7
                  // sells for 3; the count picker starts at the full amount held.
                  this.world.statValues[1] = this.world.player.items.entries[selectedSlot][5] / 2;
                  this.world.statValues[2] = this.world.player.items.entries[selectedSlot][4];
                  this.world.selectIndex = this.world.player.items.entries[selectedSlot][4];
                  this.world.dialogState = 1310;
                  this.world.dialogSelection = 0;
                  return;
               }

               // A successful use and menuPos 2 both end here, back on the item tab.
               this.world.dialogSelection = 30;
               this.world.updateMenu();
               break;
            case 40:
               if(this.world.subIndex != 0) {
                  if(this.world.subIndex == 1) {
                     int equippedSlot = this.world.tabIndex;
                     if(this.world.player.equipment.slots[equippedSlot][0] > 0) {
                        this.world.menuPos = 0;
                        this.world.dialogSelection = 41;
                     }
                  } else {
                     // Bag rows start at row 2: row 2 column 5 is slot 5, row 3 column 0 is slot
                     // 10.
                     int backpackSlot = this.world.subIndex * 10 - 20 + this.world.tabIndex;
                     if(this.world.player.equipment.entries[backpackSlot][0] > 0) {
                        this.world.menuPos = 0;
                        this.world.dialogSelection = 42;
                     }
                  }
               }
               break;
            case 41:
               int actSlot = this.world.tabIndex;
               // menuPos 0 unequips; any other choice just closes the sub-dialog.
               if(this.world.menuPos == 0) {
                  this.world.player.equipment.unequip(actSlot);
               }

               this.world.dialogSelection = 40;
               this.world.updateMenu();
               break;
            case 42:
               int targetSlot = this.world.subIndex * 10 - 20 + this.world.tabIndex;
               if(this.world.menuPos == 0) {
                  // Forging needs 200 gold and column 8 below the cap in column 9; when both hold,
                  // the gem list opens in state 2300 with the weapon slot kept in statValues[3].
                  if(this.world.player.gold < 200) {
                     this.ui.showMessage("金不足,强化一次需要200金");
                     return;
                  }

                  if(this.world.player.equipment.entries[targetSlot][8] >= this.world.player.equipment.entries[targetSlot][9]) {
                     this.ui.showMessage("已经到达锻造上限");
                     return;
                  }

                  this.world.dialogSelection = 0;
                  this.world.statValues[3] = targetSlot;
                  this.world.dialogState = 2300;
                  return;
               } else if(this.world.menuPos == 1) {
                  this.world.player.equipment.equip(targetSlot);
               } else if(this.world.menuPos == 2) {
                  this.world.statValues[0] = targetSlot;
                  // Column 10 of an equipment entry is its sale value, paid on confirmation in
                  // state 2410.
                  this.world.statValues[1] = this.world.player.equipment.entries[targetSlot][10];
                  this.world.dialogState = 2410;
                  this.world.dialogSelection = 0;
                  return;
               }

               this.world.dialogSelection = 40;
               this.world.updateMenu();
               break;
            case 50:
               return;
            case 60:
               // System tab rows: 1 closes the menu, 2 volume, 3 help, 4 the exit prompt.
               switch(this.world.subIndex) {
               case 1:
                  this.world.dialogSelection = 0;
                  return;
               case 2:
                  this.setState((short)81);
                  return;
               case 3:
                  this.setState((short)82);
                  return;
               case 4:
                  this.setState((short)33);
               }
               break;
            default:
               return;
            }

         } else if(this.world.dialogState > 0) {
            switch(this.world.dialogState) {
            case 1000:
               // Choice 0 buys and 1 sells; either way the grid cursor restarts at the top left.
               if(this.world.shopChoice == 0) {
                  this.world.dialogState = 1100;
               } else if(this.world.shopChoice == 1) {
                  this.world.dialogState = 1200;
               }

               this.world.selectCol = 0;
               this.world.selectRow = 0;
               break;
            case 1100:
               // Shop slot from the grid: row 1 column 7 is slot 17. An entry needs an id and
               // stock; the picker starts at 1, with the price in statValues[1] and the stock as
               // its limit in statValues[2].
               int bagSlot = this.world.selectRow * 10 + this.world.selectCol;
               if(this.world.shopStock.entries[bagSlot][0] > 0 && this.world.shopStock.entries[bagSlot][4] > 0) {
                  this.world.statValues[0] = bagSlot;
                  this.world.statValues[1] = this.world.shopStock.entries[bagSlot][5];
                  this.world.statValues[2] = this.world.shopStock.entries[bagSlot][4];
                  this.world.selectIndex = 1;
                  this.world.dialogState = 1110;
               } else {
                  this.ui.showMessage("这是空栏,请选择有效物品");
               }
               break;
            case 1200:
               int grpCursor = this.world.selectRow * 10 + this.world.selectCol;
               if(this.world.player.items.entries[grpCursor][0] > 0 && this.world.player.items.entries[grpCursor][4] > 0) {
                  if(this.world.player.items.entries[grpCursor][1] == 3) {
                     this.ui.showMessage("这是任务物品,不能买卖!");
                  } else {
                     this.world.statValues[0] = grpCursor;
                     this.world.statValues[1] = this.world.player.items.entries[grpCursor][5] / 2;
                     this.world.statValues[2] = this.world.player.items.entries[grpCursor][4];
                     this.world.selectIndex = this.world.player.items.entries[grpCursor][4];
                     this.world.dialogState = 1210;
                  }
               } else {
                  this.ui.showMessage("这是空栏,请选择有效物品");
               }
               break;
            case 2000:
               if(this.world.shopChoice == 0) {
                  this.world.dialogState = 2100;
               } else if(this.world.shopChoice == 1) {
                  // Forging from the shop checks the 200 gold here, before any gem is chosen.
                  if(this.world.player.gold < 200) {
                     this.ui.showMessage("金不足,强化一次需要200金");
                     return;
                  }

                  this.world.dialogState = 2200;
               }

               this.world.selectCol = 0;
               this.world.selectRow = 0;
               break;
            case 2100:
               // The weapon sale list is one row, so the column alone is the equipment slot.
               int eqpSlot = this.world.selectCol;
               if(this.world.player.equipment.entries[eqpSlot][0] == 0) {
                  this.ui.showMessage("这是空栏,请选择有效装备");
               } else {
                  this.world.statValues[0] = eqpSlot;
                  this.world.statValues[1] = this.world.player.equipment.entries[eqpSlot][10];
                  this.world.dialogState = 2110;
               }
               break;
            case 2200:
               int smithCursor = this.world.selectRow * 10 + this.world.selectCol;
               if(this.world.player.items.entries[smithCursor][0] > 0 && this.world.player.items.entries[smithCursor][4] > 0) {
                  // Only item kind 0 counts as a gem; its id goes to statValues[1] and one unit
                  // will be spent.
                  if(this.world.player.items.entries[smithCursor][1] != 0) {
                     this.ui.showMessage("这个不是宝石");
                  } else {
                     this.world.statValues[0] = smithCursor;
                     this.world.statValues[1] = this.world.player.items.entries[smithCursor][0];
                     this.world.statValues[2] = 1;
                     this.world.selectIndex = 0;
                     this.world.dialogState = 2210;
                  }
               } else {
                  this.ui.showMessage("这是空栏,请选择有效物品");
               }
               break;
            case 2210:
               int itemSlot = this.world.selectIndex;
               // Here selectIndex is a weapon slot 0..4, not a count.
               if(this.world.player.equipment.entries[itemSlot][0] == 0) {
                  this.ui.showMessage("这是空栏,请选择有效武器");
               } else if(this.world.player.equipment.entries[itemSlot][8] >= this.world.player.equipment.entries[itemSlot][9]) {
                  this.ui.showMessage("这把武器已经到达锻造上限");
               } else {
                  this.world.statValues[3] = itemSlot;
                  this.world.dialogState = 2211;
               }
               break;
            case 2300:
               int decomposeCursor = this.world.selectRow * 10 + this.world.selectCol;
               if(this.world.player.items.entries[decomposeCursor][0] > 0 && this.world.player.items.entries[decomposeCursor][4] > 0) {
                  if(this.world.player.items.entries[decomposeCursor][1] != 0) {
                     this.ui.showMessage("这个不是宝石");
                  } else {
                     this.world.statValues[0] = decomposeCursor;
                     this.world.statValues[1] = this.world.player.items.entries[decomposeCursor][0];
                     this.world.statValues[2] = 1;
                     this.world.dialogState = 2311;
                  }
               } else {
                  this.ui.showMessage("这是空栏,请选择有效物品");
               }
            }

         } else {
            // With no script, menu or panel, fire passes this view to player.interact unless an
            // action is pending.
            if(this.world.pendingAction[0] <= 0) {
               this.world.player.interact(this);
            }

         }
      }
   }

   private void handleQuickKey(int key) {
      // Key 0 dismisses the skill title or the world map and returns to the world; other keys do
      // nothing outside phase 2.
      if(this.gamePhase == 4 && key == 0) {
         this.gamePhase = 2;
         return;
      }

      if(this.gamePhase == 6 && key == 0) {
         this.gamePhase = 2;
         return;
      }

      if(this.gamePhase != 2) {
         return;
      }

      // Quick keys do nothing while a script runs, with a menu open or with an action pending.
      if(this.world.scripts.activeScript <= 0 && this.world.dialogSelection <= 0 && this.world.pendingAction[0] <= 0) {
         switch(key) {
         case 0:
            // Key 0 opens the world map, and keys 1, 3, 7 and 9 use skills 1 to 4.
            this.gamePhase = 6;
            return;
         case 1:
            this.world.player.useSkill(1);
            return;
         case 3:
            this.world.player.useSkill(2);
            return;
         case 7:
            this.world.player.useSkill(3);
            return;
         case 9:
            this.world.player.useSkill(4);
            return;
         case 10:
            // Healing is refused when stats[6] equals stats[7]; otherwise the slot findItem(1)
            // returns is used, and a negative result means none is held.
            if(this.world.player.stats[6] == this.world.player.stats[7]) {
               this.ui.showMessage("你不需要治疗");
               return;
            }

            int healSlot;
            if((healSlot = this.world.player.findItem(1)) < 0) {
               this.ui.showMessage("没有治伤药了!");
               return;
            }

            this.world.player.useItem(healSlot);
            return;
         case 11:
            // Same rule for stats[12] and stats[13] with findItem(2).
            if(this.world.player.stats[12] == this.world.player.stats[13]) {
               this.ui.showMessage("你的内力是满的");
               return;
            }

            int manaSlot;
            if((manaSlot = this.world.player.findItem(2)) < 0) {
               this.ui.showMessage("没有恢复内力的药了!");
               return;
            }

            this.world.player.useItem(manaSlot);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Takes the absolute value of a random int and reduces it modulo bound: a draw of -17 with
    * bound 24 gives 17. bound must be positive.
    */
   public static int randomBelow(int bound) {
      int value;
      if((value = random.nextInt()) < 0) {
         value = -value;
      }

      return value % bound;
   }

   /**
    * Returns a value from min up to but not including max: min 3, max 8 and a draw of -22 give 3 +
    * 22 % 5 = 5. When min is not below max it returns min.
    */
   public static int randomRange(int min, int max) {
      if(min >= max) {
         return min;
      }

      int value = random.nextInt();
      int span = max - min;
      if(value < 0) {
         value = -value;
      }

      return min + value % span;
   }

   public static int absoluteValue(int value) {
      if(value < 0) {
         return -value;
      }

      return value;
   }

   // Record layout: map counts, event and NPC grids and player stats as 16-bit values,
   // gold as 32 bits, then the inventory, equipment, equipped slots, task and script grids as
   // single bytes.
   private boolean saveToSlot(int slot) {
      // Saving needs a world and a slot number above 0; otherwise it returns false without
      // touching any store.
      if(this.world != null && slot > 0) {
         // Only the first pos bytes are written to the record. If the data needed more than this
         // buffer, the index exception would be caught below and the save would report failure.
         byte[] bs = new byte[15360];

         try {
            int pos = 0;
            RecordStore rs = RecordStore.openRecordStore(this.saveStoreNames[slot], true);
            bs[0] = (byte)this.world.mapCount;
            ++pos;
            bs[1] = (byte)this.world.mapIndex;
            ++pos;

            for(int j = 0; j < this.world.mapCount; ++j) {
               for(int k = 0; k < this.world.events[j].entries.length; ++k) {
                  for(int l = 0; l < 7; ++l) {
                     // Each value is written low byte first, then the next byte; only 16 bits are
                     // kept, and the reader restores them as signed.
                     bs[pos] = (byte)this.world.events[j].entries[k][l];
                     ++pos;
                     bs[pos] = (byte)(this.world.events[j].entries[k][l] >> 8);
                     ++pos;
                  }
               }

               for(int k = 0; k < this.world.npcs[j].entries.length; ++k) {
                  for(int l = 0; l < 7; ++l) {
                     bs[pos] = (byte)this.world.npcs[j].entries[k][l];
                     ++pos;
                     bs[pos] = (byte)(this.world.npcs[j].entries[k][l] >> 8);
                     ++pos;
                  }
               }
            }

            for(int j = 0; j < this.world.player.stats.length; ++j) {
               bs[pos] = (byte)this.world.player.stats[j];
               ++pos;
               bs[pos] = (byte)(this.world.player.stats[j] >> 8);
               ++pos;
            }

            for(int j = 0; j < this.world.player.playerState.length; ++j) {
               bs[pos] = (byte)this.world.player.playerState[j];
               ++pos;
               bs[pos] = (byte)(this.world.player.playerState[j] >> 8);
               ++pos;
            }

            bs[pos] = (byte)this.world.player.gold;
            ++pos;
            bs[pos] = (byte)(this.world.player.gold >> 8);
            ++pos;
            bs[pos] = (byte)(this.world.player.gold >> 16);
            ++pos;
            bs[pos] = (byte)(this.world.player.gold >> 24);
            ++pos;

            for(int j = 0; j < this.world.player.items.entries.length; ++j) {
               for(int k = 0; k < this.world.player.items.entries[0].length; ++k) {
                  // One byte per cell, so each cell keeps only its low 8 bits.
                  bs[pos] = (byte)this.world.player.items.entries[j][k];
                  ++pos;
               }
            }

            bs[pos] = (byte)this.world.player.items.count;
            ++pos;

            for(int j = 0; j < this.world.player.equipment.entries.length; ++j) {
               for(int k = 0; k < this.world.player.equipment.entries[0].length; ++k) {
                  bs[pos] = (byte)this.world.player.equipment.entries[j][k];
                  ++pos;
               }
            }

            bs[pos] = (byte)this.world.player.equipment.count;
            ++pos;

            // The equipped slots are saved too, or a load would wear only a new game's sword.
            for(int j = 0; j < this.world.player.equipment.slots.length; ++j) {
               for(int k = 0; k < this.world.player.equipment.slots[0].length; ++k) {
                  bs[pos] = (byte)this.world.player.equipment.slots[j][k];
                  ++pos;
               }
            }

            for(int j = 0; j < this.world.taskList.entries.length; ++j) {
               for(int k = 0; k < this.world.taskList.entries[0].length; ++k) {
                  bs[pos] = (byte)this.world.taskList.entries[j][k];
                  ++pos;
               }
            }

            for(int j = 0; j < this.world.scripts.entries.length; ++j) {
               for(int k = 0; k < this.world.scripts.entries[0].length; ++k) {
                  bs[pos] = (byte)this.world.scripts.entries[j][k];
                  ++pos;
               }
            }

            // A slot store holds one record: the first save adds it, later saves replace record 1.
            if(rs.getNumRecords() > 0) {
               rs.setRecord(1, bs, 0, pos);
            } else {
               rs.addRecord(bs, 0, pos);
            }
            rs.closeRecordStore();
         } catch (Exception e) {
            // Nothing was stored: the slot keeps what it had, and the caller shows no success.
            return false;
         }

         // The header changes only after the slot record is written: the save counter rises and
         // the slot gets that number, used flag 1 and the level from stats[14]. The result also
         // reports whether the header was written.
         this.saveData.saveNumbers[0]++;
         this.saveData.slotInfo[slot - 1][0] = this.saveData.saveNumbers[0];
         this.saveData.slotInfo[slot - 1][1] = 1;
         this.saveData.slotInfo[slot - 1][2] = (byte)this.world.player.stats[14];
         return this.saveHeader();
      }
      return false;
   }

   public final boolean saveHeader() {
      // Header layout is 20 bytes: 8 header bytes, three 3-byte slot summaries, then three save
      // numbers; loadHeader reads the same order.
      byte[] bs = new byte[256];

      try {
         RecordStore rs = RecordStore.openRecordStore(this.saveStoreNames[0], true);
         int pos = 0;

         for(int i = 0; i < 8; ++i) {
            bs[pos] = this.saveData.headerBytes[i];
            ++pos;
         }

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               bs[pos] = this.saveData.slotInfo[i][j];
               ++pos;
            }
         }

         for(int i = 0; i < 3; ++i) {
            bs[pos] = this.saveData.saveNumbers[i];
            ++pos;
         }

         // Same one-record rule as the slot stores.
         if(rs.getNumRecords() > 0) {
            rs.setRecord(1, bs, 0, pos);
         } else {
            rs.addRecord(bs, 0, pos);
         }
         rs.closeRecordStore();

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private boolean loadHeader() {
      try {
         RecordStore rs;
         // Opens without create, so with no header store yet the open throws and the method
         // returns false, leaving saveData as constructed.
         if((rs = RecordStore.openRecordStore(this.saveStoreNames[0], false)).getNumRecords() <= 0) {
            rs.closeRecordStore();
            return false;
         }

         byte[] b = rs.getRecord(1);
         // The store is closed before parsing; the record is read in the order saveHeader writes
         // it.
         rs.closeRecordStore();
         int pos = 0;

         for(int i = 0; i < 8; ++i) {
            this.saveData.headerBytes[i] = b[pos];
            ++pos;
         }

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               this.saveData.slotInfo[i][j] = b[pos];
               ++pos;
            }
         }

         for(int i = 0; i < 3; ++i) {
            this.saveData.saveNumbers[i] = b[pos];
            ++pos;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
