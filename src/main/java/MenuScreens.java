/*
 * Builds the game's modal overlay screens: a guided move-and-attack tutorial, a one-shot animation
 * screen, an upgrade shop, a typed two-line dialogue panel, a confirm or message box, an
 * end-of-stage score tally and a cross-fading text crawl. Each show method captures its arguments
 * in final fields of an anonymous Sprite subclass, adds it with addWidget and raises it with
 * setTopWidget; afterwards update reads key presses each frame and onPaint draws while advancing
 * animations and timers. When a screen closes it removes itself (the text crawl only when asked
 * to) and, if its owner is an Actor, calls stepScript so the owner's script carries on. The
 * dialogue panel keeps its wrapped lines and page position in the static fields below, so a second
 * showPagedText call replaces the text of an open one. Several screens reuse the inherited depth
 * field as their own state: hint x position, selected shop row, dialog result or current crawl
 * page.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreens {
   /**
    * Wrapped lines of the dialogue panel's text, set by showPagedText and cleared to null when the
    * panel closes.
    */
   public static String[] lines;
   /**
    * Page of the dialogue panel being shown; each page holds two consecutive entries of lines.
    */
   public static int pageIndex;
   /**
    * Copy of lines.length, used to count pages; reset to 0 on close.
    */
   public static int lineCount;
   /**
    * Index into iconIds for the dialogue icon, or a negative value for none; checked again on
    * close to release the same image.
    */
   public static int iconIndex;
   /**
    * UI image ids looked up by the iconId passed to showPagedText; the panel loads the image at
    * that index and releases it on close.
    */
   public static final int[] iconIds = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
   /**
    * Height of the dialogue panel: two text lines plus 4 pixels, so a line height of 16 gives 36.
    */
   public static final int panelHeight = GameCanvas.lineHeight * 2 + 4;
   /**
    * Centres the panel in the 208-pixel-high screen; with a height of 36 the top is (208 - 36) / 2
    * = 86.
    */
   public static final int panelTop = (208 - panelHeight) / 2;
   /**
    * Icon is drawn 4 pixels below the panel top, matching the text's 4-pixel inset.
    */
   public static final int iconY = panelTop + 4;
   public static final int rowHeight = GameCanvas.lineHeight + 2;
   /**
    * True while a text crawl from showScrollingText runs; its finish method sets it back to false.
    */
   public static boolean scrollingTextOpen = false;

   /**
    * Walks the player through eight lessons in order, one key per lesson; each accepted key plays
    * the move on the hero, and the next hint appears only after that move has finished.
    */
   public static void showTutorial(GameCanvas canvas, Object owner, String title) {
      // Drops keys still held from the screen that opened the tutorial so they cannot pass the
      // first lesson by accident.
      GameCanvas.clearKeys();
      // Hero flag 8 stays set through the movement lessons and is cleared once the attack lessons
      // begin at stage 4.
      Actor.hero.setFlag(8, true);
      Sprite tutorial;
      (tutorial = new Sprite(canvas, title, 0, 0, 176, 208) {
         public int step = 0;
         // Index of the current lesson, 0 to 7; 8 means finishing and 9 means done, which no
         // branch of update handles.
         public int stage = 0;
         public String hint = "";
         // True while the hero acts out the last lesson; update then only watches for the move to
         // end, and onPaint hides the hint.
         public boolean waiting = false;
         private final Object callbackOwner = owner;
         private final String titleText = title;
         // Overlay animation drawn at the hero's position; each accepted lesson switches it to the
         // state for the next lesson.
         public Actor tutorSprite = (new Actor()).initSprite(-1, 47, 0);

         // Two phases per frame: while waiting, it watches for the hero's move to end and then
         // returns the hero to state 0; otherwise it shows the current hint, and on the matching
         // key it starts the move, advances stage, sets waiting and restarts the hint at x 88.
         public final void update() {
            if(this.waiting) {
               // State 14 is the one the turbo lesson sets, and it ends by landing, so it finishes
               // on reaching ground rather than on animDone.
               if(Actor.hero.state == 14) {
                  if(Actor.hero.posY >= Actor.hero.groundY && this.step > 10) {
                     // Snaps the hero onto groundY so a landing that overshoots does not leave the
                     // hero below the ground line for the next lesson.
                     Actor.hero.posY = Actor.hero.groundY;
                     this.waiting = false;
                     this.step = 0;
                     Actor.hero.setState(0);
                     Actor.hero.walking = false;
                  }
               } else if(Actor.hero.animDone) {
                  Actor.hero.setState(0);
                  Actor.hero.walking = false;
                  this.waiting = false;
                  this.step = 0;
               }
            } else if(this.stage == 0) {
               this.hint = "请按数字键2进行角色向上移动。";
               if(GameCanvas.isKeyPressed(4)) {
                  // Moves 20 pixels up from the ground line; the next three lessons move 40 left,
                  // 20 right, then 20 below groundY.
                  Actor.hero.setMoveTarget(Actor.hero.posX, Actor.hero.groundY - 20, 4, 1);
                  ++this.stage;
                  this.waiting = true;
                  // Restarts the scrolling hint at x 88, so the next lesson's text enters from
                  // mid-screen.
                  this.depth = 88;
                  this.tutorSprite.applyState(1, true);
               }
            } else if(this.stage == 1) {
               this.hint = "按数字键4进行角色向左移动。";
               if(GameCanvas.isKeyPressed(1)) {
                  Actor.hero.setMoveTarget(Actor.hero.posX - 40, Actor.hero.groundY, 4, 1);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(2, true);
               }
            } else if(this.stage == 2) {
               this.hint = "按数字键6进行角色向右移动。";
               if(GameCanvas.isKeyPressed(2)) {
                  Actor.hero.setMoveTarget(Actor.hero.posX + 20, Actor.hero.groundY, 4, 1);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(3, true);
               }
            } else if(this.stage == 3) {
               this.hint = "按数字键8进行角色向下移动。";
               if(GameCanvas.isKeyPressed(8)) {
                  Actor.hero.setMoveTarget(Actor.hero.posX, Actor.hero.groundY + 20, 4, 1);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(6, true);
               }
            } else if(this.stage == 4) {
               this.hint = "按数字键5进行普通攻击。";
               // From the attack lessons on, this runs every frame the stage is shown, keeping
               // canvas input locked and hero flag 8 cleared.
               GameCanvas.inputLocked = true;
               Actor.hero.setFlag(8, false);
               if(GameCanvas.isKeyPressed(16)) {
                  // Attack state 3 is not a ground-landing state, so the waiting phase ends it
                  // through animDone.
                  Actor.hero.setState(3);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(5, true);
               }
            } else if(this.stage == 5) {
               this.hint = "按数字3键使用涡轮装置进行挑起攻击。";
               if(GameCanvas.isKeyPressed(8192)) {
                  // State 14 is finished by the ground check in the waiting branch instead of by
                  // animDone.
                  Actor.hero.setState(14);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(9, true);
               }
            } else if(this.stage == 6) {
               this.hint = "按数字键0释放能量弹。如果能量弹使用完再使用此功能则会扣除一定的生命值";
               if(GameCanvas.isKeyPressed(65536)) {
                  Actor.hero.setState(24);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  this.tutorSprite.applyState(8, true);
               }
            } else if(this.stage == 7) {
               this.hint = "按数字9键臂部装置进行冲刺攻击。";
               if(GameCanvas.isKeyPressed('耀')) {
                  Actor.hero.setState(18);
                  ++this.stage;
                  this.waiting = true;
                  this.depth = 88;
                  // The last lesson sets engaged on the overlay instead of switching its state as
                  // the earlier lessons do.
                  this.tutorSprite.engaged = true;
               }
            }

            // Key 64 skips the rest: jumping to stage 8 with waiting cleared lets the closing
            // block below run in this same frame.
            if(GameCanvas.isKeyPressed('\u0040')) {
               this.waiting = false;
               this.stage = 8;
            }

            // Closing block; raising stage to 9 means it runs once, and it puts the hero back in
            // state 0 on the ground before resuming the owner's script.
            if(!this.waiting && this.stage == 8) {
               this.waiting = false;
               Actor.hero.setState(0);
               Actor.hero.posY = Actor.hero.groundY;
               ++this.stage;
               if(this.callbackOwner instanceof Actor) {
                  ((Actor)this.callbackOwner).stepScript();
               }

               // Clears the keys again so the key that ended the tutorial does not reach whatever
               // screen is on top next.
               GameCanvas.clearKeys();
               this.remove();
            }
         }

         // Draws only between demonstrations: a black two-line band with a white border, the hint
         // at x depth, and the overlay animation at the hero's screen position (world position
         // minus camera).
         public final void onPaint(Graphics graphics) {
            int color = graphics.getColor();
            if(!this.waiting) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, GameCanvas.lineHeight * 2);
               graphics.setColor(16777215);
               graphics.drawRect(-1, 0, 177, GameCanvas.lineHeight * 2);
               // The hint scrolls leftwards, depth holds its x position
               graphics.drawString(this.hint, this.depth, 0 + (GameCanvas.lineHeight * 2 - GameCanvas.lineHeight >> 1), 0);
               this.tutorSprite.updateAnimation();
               this.tutorSprite.drawAt(graphics, Actor.hero.posX - GameCanvas.cameraX, Actor.hero.posY - GameCanvas.cameraY, false, false);
               graphics.setColor(color);
               // Moves the hint 3 pixels left each frame; once its right edge passes x 0 it
               // restarts at the right edge, 176. A 300-pixel hint starting at 88 wraps after 130
               // frames.
               this.depth -= 3;
               if(this.depth + GameCanvas.font.stringWidth(this.hint) < 0) {
                  this.depth = 176;
               }

               graphics.setClip(0, 0, 176, 208);
            }

         }
      }).depth = 88;
      canvas.addWidget(tutorial);
      canvas.setTopWidget(tutorial, false, true);
   }

   /**
    * Plays one animation of the given actor centred on screen, then hands control back to the
    * owner's script; clearImages also drops the images of that actor's sprite sheet.
    */
   public static void showSpriteScreen(GameCanvas canvas, Actor sprite, boolean clearImages, Object owner, String title) {
      GameCanvas.clearKeys();
      Sprite screen;
      canvas.addWidget(screen = new Sprite(canvas, title, 0, 0, 176, 208) {
         // The actor is drawn as given; this screen never changes its state.
         private final Actor screenSprite = sprite;
         private final Object callbackOwner = owner;
         private final boolean releaseImagesOnClose = clearImages;

         // No input is handled; the screen closes only when the animation ends.
         public final void update() {
         }

         public final void onPaint(Graphics graphics) {
            Actor shown;
            // Closes when there is no actor or its animation has finished; otherwise it advances
            // one frame and draws at the screen centre (88, 104).
            if((shown = this.screenSprite) != null && !this.screenSprite.animDone) {
               this.screenSprite.updateAnimation();
               this.screenSprite.drawAt(graphics, 176 >> 1, 208 >> 1, false, false);
            } else {
               ((Actor)this.callbackOwner).stepScript();
               this.remove();
               if(this.releaseImagesOnClose) {
                  // Looks up the sheet by the actor's kind and sets every image id that sheet
                  // lists to null in GameCanvas.sheetImages.
                  SpriteSheet sheet = GameCanvas.spriteSheets[shown.kind];

                  for(int i = 0; i < sheet.imageIds.length; ++i) {
                     int imageId = sheet.imageIds[i];
                     GameCanvas.sheetImages[imageId] = null;
                  }
               }

            }
         }
      });
      canvas.setTopWidget(screen, false, true);
   }

   /**
    * Upgrade shop with five rows: turbo, arm, energy, ammo and wrist. Each purchase checks the
    * row's maximum, then coins against the cost for the current level, and shows the outcome in a
    * confirm box.
    */
   public static void showUpgradeMenu(GameCanvas canvas, Object owner, String title) {
      Actor background;
      (background = (new Actor()).initSprite(-1, 39, 0)).posX = 0;
      background.posY = 0;
      Actor cursor;
      (cursor = (new Actor()).initSprite(-1, 39, 1)).posX = 1;
      cursor.posY = 106;
      Actor ammo = (new Actor()).initSprite(-1, 39, 2);
      Actor icon;
      (icon = (new Actor()).initSprite(-1, 8, 0)).posX = 190;
      icon.posY = 80;
      // Shows the next turbo level: levels 0 to 2 map to states 15 to 17, and level 3 stays on 17;
      // level 1 gives state 16.
      if(GameCanvas.turboLevel + 1 >= 4) {
         icon.applyState(17, true);
      } else {
         icon.applyState(GameCanvas.turboLevel + 1 + 14, true);
      }

      Sprite menu;
      canvas.addWidget(menu = new Sprite(canvas, title, 0, 0, 176, 208) {
         private final Actor iconSprite = icon;
         private final Actor backgroundSprite = background;
         private final Actor ammoSprite = ammo;
         private final Actor cursorSprite = cursor;
         private final Object callbackOwner = owner;

         // depth is the selected row, 0 to 4. Key 4 moves up and key 8 moves down, both clamped;
         // key 48 buys the selected row, and key 64 closes the shop and resumes the owner's
         // script.
         public final void update() {
            int moved = 0;
            boolean buy = false;
            if(GameCanvas.isKeyPressed(4)) {
               --this.depth;
               if(this.depth < 0) {
                  this.depth = 0;
               }

               // Any navigation or purchase sets moved, so the block below refreshes the preview
               // icon and resets the description scroll.
               moved = 1;
               // Keys are cleared after each accepted press so one press counts once, not on every
               // frame the key stays down.
               GameCanvas.clearKeys();
            } else if(GameCanvas.isKeyPressed(8)) {
               ++this.depth;
               if(this.depth > 4) {
                  this.depth = 4;
               }

               GameCanvas.clearKeys();
               moved = 1;
            } else if(GameCanvas.isKeyPressed(48)) {
               GameCanvas.clearKeys();
               moved = 1;
               buy = true;
            } else if(GameCanvas.isKeyPressed('\u0040')) {
               GameCanvas.clearKeys();
               if(this.callbackOwner instanceof Actor) {
                  ((Actor)this.callbackOwner).stepScript();
               }

               this.remove();
            }

            // Runs the purchase when buy is set, then always updates the preview icon for the
            // selected row at the next level.
            if(moved != 0) {
               this.textScroll = 0;
               if(this.depth == 0) {
                  if(buy) {
                     if(GameCanvas.turboLevel + 1 >= 4) {
                        // The result box gets a null owner and result index -1, so it only
                        // displays the message and steps no script.
                        MenuScreens.showConfirmDialog(this.screen, "已达到最高级", -1, 1, false, null, null);
                     } else if(GameCanvas.coins < this.costs[this.depth][GameCanvas.turboLevel]) {
                        MenuScreens.showConfirmDialog(this.screen, "金币不足！", -1, 1, false, null, null);
                     } else {
                        GameCanvas.coins -= this.costs[this.depth][GameCanvas.turboLevel];
                        ++GameCanvas.turboLevel;
                        MenuScreens.showConfirmDialog(this.screen, "强化成功！", -1, 1, false, null, null);
                     }
                  }

                  if(GameCanvas.turboLevel + 1 >= 4) {
                     this.iconSprite.applyState(17, true);
                  } else {
                     this.iconSprite.applyState(GameCanvas.turboLevel + 1 + 14, true);
                  }
               } else if(this.depth == 1) {
                  if(buy) {
                     if(GameCanvas.armLevel + 1 >= 4) {
                        MenuScreens.showConfirmDialog(this.screen, "已达到最高级", -1, 1, false, null, null);
                     } else if(GameCanvas.coins < this.costs[this.depth][GameCanvas.armLevel]) {
                        MenuScreens.showConfirmDialog(this.screen, "金币不足！", -1, 1, false, null, null);
                     } else {
                        GameCanvas.coins -= this.costs[this.depth][GameCanvas.armLevel];
                        ++GameCanvas.armLevel;
                        MenuScreens.showConfirmDialog(this.screen, "强化成功！", -1, 1, false, null, null);
                     }
                  }

                  if(GameCanvas.armLevel + 1 >= 4) {
                     this.iconSprite.applyState(21, true);
                  } else {
                     this.iconSprite.applyState(GameCanvas.armLevel + 1 + 18, true);
                  }
               } else if(this.depth == 2) {
                  if(buy) {
                     // Energy can be raised only once: level 1 counts as maximum, and the single
                     // cost is 800.
                     if(GameCanvas.energyLevel + 1 >= 2) {
                        MenuScreens.showConfirmDialog(this.screen, "已达到最高级", -1, 1, false, null, null);
                     } else if(GameCanvas.coins < this.costs[this.depth][GameCanvas.energyLevel]) {
                        MenuScreens.showConfirmDialog(this.screen, "金币不足！", -1, 1, false, null, null);
                     } else {
                        GameCanvas.coins -= this.costs[this.depth][GameCanvas.energyLevel];
                        ++GameCanvas.energyLevel;
                        MenuScreens.showConfirmDialog(this.screen, "强化成功！", -1, 1, false, null, null);
                     }
                  }

                  if(GameCanvas.energyLevel + 1 >= 2) {
                     this.iconSprite.applyState(25, true);
                  } else {
                     this.iconSprite.applyState(GameCanvas.energyLevel + 1 + 24, true);
                  }
               } else if(this.depth == 3) {
                  if(buy) {
                     // Ammo has no level: each purchase costs 30 and adds one, up to 3. With 3
                     // held and enough coins, the count message is shown and nothing is charged.
                     if(GameCanvas.coins < this.costs[this.depth][0]) {
                        MenuScreens.showConfirmDialog(this.screen, "金币不足！", -1, 1, false, null, null);
                     } else if(GameCanvas.ammoCount < 3) {
                        ++GameCanvas.ammoCount;
                        GameCanvas.coins -= this.costs[this.depth][0];
                        MenuScreens.showConfirmDialog(this.screen, "装备成功！", -1, 1, false, null, null);
                     } else {
                        MenuScreens.showConfirmDialog(this.screen, "数量过多", -1, 1, false, null, null);
                     }
                  }

                  this.iconSprite.applyState(0, true);
               } else if(this.depth == 4) {
                  if(buy) {
                     // Wrist stops at level 2, with 100 coins for each step.
                     if(GameCanvas.wristLevel + 1 >= 3) {
                        MenuScreens.showConfirmDialog(this.screen, "已达到最高级", -1, 1, false, null, null);
                     } else if(GameCanvas.coins < this.costs[this.depth][GameCanvas.wristLevel]) {
                        MenuScreens.showConfirmDialog(this.screen, "金币不足！", -1, 1, false, null, null);
                     } else {
                        GameCanvas.coins -= this.costs[this.depth][GameCanvas.wristLevel];
                        ++GameCanvas.wristLevel;
                        MenuScreens.showConfirmDialog(this.screen, "强化成功！", -1, 1, false, null, null);
                     }
                  }

                  if(GameCanvas.wristLevel + 1 >= 3) {
                     // The wrist preview is taken from Actor.variantTable: at the maximum, column
                     // 3 of the current level's row; at level 0, column 2 of row 1; otherwise
                     // column 3 of the next level's row.
                     this.iconSprite.applyState(Actor.variantTable[GameCanvas.wristLevel][3], true);
                  } else if(GameCanvas.wristLevel == 0) {
                     this.iconSprite.applyState(Actor.variantTable[GameCanvas.wristLevel + 1][2], true);
                  } else {
                     this.iconSprite.applyState(Actor.variantTable[GameCanvas.wristLevel + 1][3], true);
                  }
               }
            }

         }

         // Redraws the whole shop each frame: background, coin count, one ammo icon per charge,
         // cursor, five labelled rows with their current cost, and the selected row's description
         // scrolling in a clipped box.
         public final void onPaint(Graphics graphics) {
            int color = graphics.getColor();
            String[] descLines;
            // Wraps the selected row's description to 166 pixels each frame, with '^' as the break
            // character passed to wrapText.
            int descLineCount = (descLines = GameCanvas.wrapText(this.descriptions[this.depth], GameCanvas.font, 166, '\u005e')).length;
            GameCanvas.fillScreen(graphics, 0);
            this.backgroundSprite.updateAnimation();
            this.backgroundSprite.drawAt(graphics, 0, 0, false, false);
            // Draws the coin count at (36, 8) from the digit strip in UI image 22, mapping each
            // character through "0123456789".
            GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(22), String.valueOf(GameCanvas.coins), "0123456789", 36, 8, GameCanvas.digitWidth, 8, 0, 0, 4);
            this.ammoSprite.updateAnimation();

            for(int i = 0; i < GameCanvas.ammoCount; ++i) {
               // Ammo icons are spaced 20 pixels apart from x 116, so three charges sit at 116,
               // 136 and 156.
               this.ammoSprite.drawAt(graphics, 116 + 20 * i, 6, false, false);
            }

            this.cursorSprite.updateAnimation();
            // The cursor keeps the x it was given and sits 22 pixels lower per row, from y 20.
            this.cursorSprite.drawAt(graphics, this.cursorSprite.posX, 20 + this.depth * 22, false, false);

            for(int row = 0; row < 5; ++row) {
               graphics.setColor(16777215);
               // Clips each label to a 110 by 30 box starting at x 24 so long labels cannot run
               // into the cost column.
               graphics.setClip('\u0018', 24 + row * 22, 110, 30);
               GameCanvas.drawText(graphics, this.labels[row], 24, 24 + row * 22, 0);
               int cost = 0;
               // Each row shows its cost at the current level; at the maximum this reads the
               // trailing 0, so turbo at level 3 shows costs[0][3] = 0.
               if(row == 0) {
                  cost = this.costs[row][GameCanvas.turboLevel];
               } else if(row == 1) {
                  cost = this.costs[row][GameCanvas.armLevel];
               } else if(row == 2) {
                  cost = this.costs[row][GameCanvas.energyLevel];
               } else if(row == 3) {
                  cost = this.costs[row][0];
               } else if(row == 4) {
                  cost = this.costs[row][GameCanvas.wristLevel];
               }

               graphics.setClip(0, 0, 176, 208);
               GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(22), String.valueOf(cost), "0123456789", 136, 29 + row * 22, GameCanvas.digitWidth, 8, 0, 0, 4);
            }

            int visibleLines;
            // Fits only whole lines in the 74-pixel description area: with a line height of 16
            // that gives 4 lines in a 64-pixel clip starting at y 130.
            int clipHeight = (visibleLines = 74 / GameCanvas.lineHeight) * GameCanvas.lineHeight;
            graphics.setClip(0, 130, this.width, clipHeight);
            // Scroll the description one line every 30 frames while it overflows
            if(this.textTimer >= 30 && descLineCount - this.textScroll > visibleLines) {
               ++this.textScroll;
               this.textTimer = 0;
            }

            for(int i = 0; i < descLines.length; ++i) {
               // Lines are drawn from y 130 and shifted up one line height for each step of
               // textScroll; the clip hides lines above and below the area.
               int y = 130 + i * GameCanvas.lineHeight - this.textScroll * GameCanvas.lineHeight;
               graphics.drawString(descLines[i], 0, y, 0);
            }

            // textTimer counts frames for the 30-frame scroll interval and returns to 0 after each
            // scroll step.
            ++this.textTimer;
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawRightIcon(graphics);
            GameCanvas.drawLeftIcon(graphics);
            graphics.setColor(color);
            graphics.setClip(0, 0, 176, 208);
         }

         // One row per shop row in label order; columns are indexed by that row's current level,
         // and the trailing zeros are what the cost column shows at the maximum.
         public final int[][] costs = new int[][]{{50, 150, 300, 0}, {150, 250, 300, 0}, {800, 0, 0, 0}, {30, 30, 0, 0}, {100, 100, 100, 0}};
         public final String[] labels = new String[]{"升级涡轮装置", "升级臂部装置", "改造能量装置", "购买能量弹", "升级腕部装置"};
         // Shown for the selected row; wrapText splits on '^' as well as by width.
         public final String[] descriptions = new String[]{"提升涡轮装置的动能，增加w威力。", "改造臂部能量装置，使冲刺攻击更具威力。", "使能量弹效果提升为火焰型，更具破坏力，", "补充能量弹数目", "使攻击提升为火焰型"};
         public int textTimer;
         // Number of description lines scrolled off the top; set back to 0 whenever the selection
         // changes.
         public int textScroll;
      });
      canvas.setTopWidget(menu, false, true);
   }

   /**
    * Shows text two lines at a time in a centred panel, typing one character every other frame;
    * key 16 first completes the page, then moves to the next page, and on the last page closes the
    * panel.
    */
   public static void showPagedText(GameCanvas canvas, String speaker, String text, int iconId, Object owner, String title) {
      iconIndex = iconId;
      pageIndex = 0;
      Actor arrowSprite = (new Actor()).initSprite(-1, 10, 10);
      if(GameCanvas.playerName != "艾亚") {
         speaker.equals("艾亚");
      }

      // The text is wrapped to 125 pixels, which leaves room for the icon to the left of the text
      // column at x 48.
      lines = GameCanvas.wrapText(text, GameCanvas.font, 125, '^');
      lineCount = lines.length;
      if(iconIndex >= 0) {
         // Requests the icon image as the panel opens; the close path in update releases the same
         // id.
         GameCanvas.getUiImage(iconIds[iconId]);
      }

      GameCanvas.clearKeys();
      Sprite panel;
      canvas.addWidget(panel = new Sprite(canvas, title, 0, 0, 176, 208) {
         private final Actor arrow = arrowSprite;
         private final Object callbackOwner = owner;
         private final String titleText = title;

         // Key 16 acts in three steps: it finishes a page still being typed, then moves to the
         // next page, and on the last page releases the icon, clears the shared static text and
         // resumes the owner.
         public final void update() {
            if(GameCanvas.isKeyPressed('\u0010')) {
               // Each page holds lines pageIndex * 2 and pageIndex * 2 + 1; slot selects which of
               // the two is being typed.
               int index = MenuScreens.pageIndex * 2 + this.slot;
               boolean unfinished = this.typed.length() < MenuScreens.lines[index].length();
               int oddLines = MenuScreens.lineCount % 2;
               // The page count is lineCount / 2 rounded up: 5 lines make pages 0 to 2, so only
               // page 2 has no next page.
               boolean hasNextPage = MenuScreens.pageIndex + 1 < MenuScreens.lineCount / 2 + (oddLines == 0?0:1);
               if(unfinished) {
                  // Skip the typing effect and show the whole page at once
                  this.slot = 1;
                  if(!hasNextPage) {
                     this.slot = oddLines == 0?1:oddLines - 1;
                  }

                  index = MenuScreens.pageIndex * 2 + this.slot;
                  this.typed = new StringBuffer(MenuScreens.lines[index]);
                  this.typedLength = this.typed.length();
               } else if(hasNextPage) {
                  this.slot = 0;
                  this.typedLength = 0;
                  // StringBuffer.delete clamps its end to the current length, so deleting up to
                  // capacity empties the buffer.
                  this.typed.delete(0, this.typed.capacity());
                  ++MenuScreens.pageIndex;
                  this.timer = 0;
               } else {
                  this.remove();
                  MenuScreens.pageIndex = 0;
                  MenuScreens.lineCount = 0;
                  MenuScreens.lines = null;
                  if(MenuScreens.iconIndex >= 0) {
                     GameCanvas.releaseImage(MenuScreens.iconIds[MenuScreens.iconIndex]);
                  }

                  if(this.callbackOwner instanceof Actor) {
                     ((Actor)this.callbackOwner).stepScript();
                  }
               }
            }

         }

         // Advances the typing effect, then draws the panel box, the optional icon, and the page's
         // two rows.
         public final void onPaint(Graphics graphics) {
            int color = graphics.getColor();
            ++this.timer;
            this.arrow.updateAnimation();
            int index = MenuScreens.pageIndex * 2 + this.slot;
            // Types the current line one character every other frame
            if(this.typedLength == MenuScreens.lines[index].length() - 1 && this.slot < 1 && index + 1 < MenuScreens.lines.length) {
               ++this.slot;
               this.typed.delete(0, this.typed.capacity());
               this.typedLength = 0;
            } else if(this.timer % 2 == 0 && this.typedLength < MenuScreens.lines[index].length()) {
               this.typed.append(MenuScreens.lines[index].charAt(this.typedLength));
               ++this.typedLength;
            }

            // The box is never shorter than 43 pixels: a panel height of 36 gives 43, and 40 gives
            // 45.
            int boxHeight = MenuScreens.panelHeight < '&'?43:MenuScreens.panelHeight + 5;
            graphics.setColor(0);
            graphics.fillRect(this.getScreenX(), this.getScreenY() + MenuScreens.panelTop, 176, boxHeight);
            graphics.setColor(8566252);
            graphics.drawRect(this.getScreenX(), this.getScreenY() + MenuScreens.panelTop, 175, boxHeight);
            graphics.setColor(16777215);
            // The icon first plays its animation; once it reports done, engaged stays true and the
            // plain UI image is drawn from then on.
            if(MenuScreens.iconIndex != -1) {
               this.icon.updateAnimation();
               if(this.icon.animDone) {
                  this.icon.engaged = true;
               }

               if(this.icon.engaged) {
                  graphics.drawImage(GameCanvas.getUiImage(MenuScreens.iconIds[MenuScreens.iconIndex]), 4, MenuScreens.iconY, 0);
               } else {
                  this.icon.drawAt(graphics, 4, MenuScreens.iconY, false, false);
               }
            }

            graphics.setColor(16777215);

            // The row being typed shows the typed buffer, and rows before it show their full line,
            // so rows after slot stay blank.
            for(int row = 0; row < 2; ++row) {
               int lineIndex = MenuScreens.pageIndex * 2 + row;
               if(this.slot == row) {
                  graphics.drawString(this.typed.toString(), 48, MenuScreens.panelTop + GameCanvas.lineHeight * row + 4, 0);
               } else if(row < this.slot && lineIndex < MenuScreens.lines.length) {
                  graphics.drawString(MenuScreens.lines[lineIndex], 48, MenuScreens.panelTop + GameCanvas.lineHeight * row + 4, 0);
               }
            }

            graphics.setColor(color);
         }

         public Actor icon = (new Actor()).initSprite(-1, 10, 11);
         // Holds the characters typed so far for the current line; cleared when typing moves to a
         // new line or page.
         public StringBuffer typed = new StringBuffer();
         public int typedLength;
         // Frame counter whose parity paces typing; if the short overflows, 32767 is followed by
         // -32768, which is even, so the alternation continues.
         public short timer;
         // Which of the two rows on the page is being typed, 0 or 1.
         public int slot;
      });
      canvas.setTopWidget(panel, false, false);
   }

   /**
    * Modal box with three modes: mode 0 accepts key 48 (result 1) or key 64 (result 0), mode 1
    * accepts only key 48, and mode 2 accepts only key 64. The result is stored in depth and passed
    * back through scriptVars when requested.
    */
   public static void showConfirmDialog(GameCanvas canvas, String message, int resultVar, int dialogMode, boolean wrap, Object owner, String tag) {
      String[] wrapped = GameCanvas.wrapText(message, GameCanvas.font, 120, '^');
      int boxHeight;
      if(wrap) {
         // With wrap the box is tall enough for every wrapped line; otherwise it has room for one
         // line, plus 8 pixels either way.
         boxHeight = GameCanvas.lineHeight * wrapped.length + 8;
      } else {
         boxHeight = GameCanvas.lineHeight + 8;
      }

      Sprite dialog;
      // Subtraction binds tighter than >>, so y is (208 - boxHeight) / 2; a 24-pixel box sits at y
      // 92, and x is 24.
      canvas.addWidget(dialog = new Sprite(canvas, tag, 24, 208 - boxHeight >> 1, 176, 208) {
         private final int mode = dialogMode;
         private final Object callbackOwner = owner;
         private final int resultVarIndex = resultVar;
         private final String action = tag;
         private final boolean multiline = wrap;
         private final int dialogHeight = boxHeight;
         private final String[] textLines = wrapped;
         private final String text = message;

         public final void update() {
            int closed = 0;
            if(this.mode == 0) {
               if(GameCanvas.isKeyPressed(48)) {
                  closed = 1;
                  this.depth = 1;
               } else if(GameCanvas.isKeyPressed('\u0040')) {
                  closed = 1;
                  this.depth = 0;
               }
            } else if(this.mode == 1) {
               if(GameCanvas.isKeyPressed(48)) {
                  closed = 1;
                  this.depth = 1;
               }
            } else if(this.mode == 2 && GameCanvas.isKeyPressed('\u0040')) {
               closed = 1;
               this.depth = 0;
            }

            // On close the result is written to scriptVars[resultVar] before the owner's script
            // resumes, so the script can read the answer; a result index of -1 skips the write.
            if(closed != 0) {
               this.remove();
               if(this.callbackOwner instanceof Actor) {
                  if(this.resultVarIndex != -1) {
                     GameCanvas.scriptVars[this.resultVarIndex] = this.depth;
                  }

                  ((Actor)this.callbackOwner).stepScript();
               }

               // A tag of "newGame" with result 1 also sets newGameRequested and moves the canvas
               // to state 10.
               if(this.depth == 1 && this.action != null && this.action.equals("newGame")) {
                  GameCanvas.getInstance().newGameRequested = true;
                  GameCanvas.getInstance().setState(10, true, true, true, null);
               }

            }
         }

         public final void onPaint(Graphics graphics) {
            int color = graphics.getColor();
            // Dims the whole screen behind the box before drawing the 127-pixel-wide frame.
            GameCanvas.drawFade(graphics, 0, 0, 176, 208, true, 2);
            graphics.setColor(0);
            graphics.fillRect(this.getScreenX() + 0, this.getScreenY(), 127, this.dialogHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.getScreenX() + 0, this.getScreenY(), 127, this.dialogHeight);
            graphics.setColor(16777215);
            if(this.multiline) {
               for(int i = 0; i < this.textLines.length; ++i) {
                  // Anchor 17 is Graphics.HCENTER | TOP, so each line is centred on x + 64, the
                  // middle of the box.
                  graphics.drawString(this.textLines[i], this.getScreenX() + 64, this.getScreenY() + i * GameCanvas.lineHeight, 17);
               }
            } else {
               graphics.drawString(this.text, this.getScreenX() + 64, this.getScreenY(), 17);
            }

            // The soft-key icons match the keys each mode accepts: both keys in mode 0, one in
            // mode 1 and mode 2.
            if(this.mode == 0) {
               GameCanvas.drawLeftIcon(graphics);
               GameCanvas.drawRightIcon(graphics);
            } else if(this.mode == 1) {
               GameCanvas.drawLeftIcon(graphics);
            } else if(this.mode == 2) {
               GameCanvas.drawRightIcon(graphics);
            }

            graphics.setColor(color);
         }
      });
      canvas.setTopWidget(dialog, false, false);
   }

   /**
    * Score tally that reveals its rows on a frame timeline, totals a fixed base, a health bonus
    * and a combo bonus, and adds them to the running score on finish.
    */
   public static void showScoreScreen(GameCanvas canvas, Actor owner, String title) {
      Actor bg;
      (bg = (new Actor()).initSprite(-1, 44, 0)).loopAnim = false;
      Actor pulseSprite = (new Actor()).initSprite(-1, 44, 2);
      bg.loopAnim = false;
      Actor row1;
      (row1 = (new Actor()).initSprite(-1, 44, 1)).loopAnim = false;
      Actor row2;
      (row2 = (new Actor()).initSprite(-1, 44, 1)).loopAnim = false;
      Actor row3;
      (row3 = (new Actor()).initSprite(-1, 44, 1)).loopAnim = false;
      Actor sparkleSprite = (new Actor()).initSprite(-1, 44, 3);
      row3.loopAnim = false;
      Sprite scoreScreen;
      canvas.addWidget(scoreScreen = new Sprite(canvas, title, 0, 0, 176, 208) {
         private final Actor background = bg;
         private final Actor pulse = pulseSprite;
         private final Actor rowOne = row1;
         private final Actor rowTwo = row2;
         private final Actor rowThree = row3;
         private final Actor sparkles = sparkleSprite;
         private final Actor callbackActor = owner;

         // Commits the tally: score becomes totalScore and maxCombo resets for the next stage,
         // then the screen removes itself and resumes the owner's script.
         private void finish() {
            GameCanvas.maxCombo = 0;
            GameCanvas.score = this.totalScore;
            GameCanvas.clearKeys();
            this.remove();
            if(this.callbackActor != null) {
               this.callbackActor.stepScript();
            }

         }

         public final void update() {
            // Key 80 skips the reveal by jumping the frame counter to 100, which shows every row;
            // a second press finishes.
            if(GameCanvas.isKeyPressed(80)) {
               if(this.frame < 100) {
                  this.frame = 100;
               } else {
                  this.finish();
               }
            }

         }

         // The frame counter drives the reveal: row one after frame 15 (its number after 25), row
         // two after 35 (45), row three after 55 (65), the subtotal after 76 and the total after
         // 90; finish runs automatically after frame 150.
         public final void onPaint(Graphics graphics) {
            GameCanvas.fillScreen(graphics, 0);
            int rowY = 0;
            int color = graphics.getColor();
            graphics.setColor(16777215);
            this.background.updateAnimation();
            this.background.drawAt(graphics, 0, 0, false, false);
            // Rows appear one after another as the frame counter advances
            if(this.frame > 15) {
               this.pulse.updateAnimation();
               // The pulse sprite moves back and forth: the offset rises to 31, then falls to 0,
               // so its x moves between 52 and 83.
               this.pulse.drawAt(graphics, 52 + this.pulseOffset, 6, false, false);
               this.sparkles.drawFrameWithOffset(graphics, 52, 6, 3, 0, false, false);
               if(this.pulseUp) {
                  ++this.pulseOffset;
                  if(this.pulseOffset > 30) {
                     this.pulseUp = false;
                  }
               } else {
                  --this.pulseOffset;
                  if(this.pulseOffset <= 0) {
                     this.pulseUp = true;
                  }
               }

               // rowY receives its first 46 only after frame 15, which has always passed by the
               // time later rows appear; rows land at y 46, 76, 106, 136 and finally 166.
               rowY += 46;
               this.rowOne.updateAnimation();
               this.rowOne.drawAt(graphics, 0, 46, false, false);
               if(this.frame > 20) {
                  this.sparkles.drawFrameWithOffset(graphics, 0, 46, 4, 0, false, false);
               }

               if(this.frame > 25) {
                  GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(21), "" + this.baseScore, "0123456789", 100, 52, 8, 8, 20, 0, 4);
               }
            }

            rowY += 30;
            if(this.frame > 35) {
               this.rowTwo.updateAnimation();
               this.rowTwo.drawAt(graphics, 0, rowY, false, false);
               if(this.frame > 40) {
                  this.sparkles.drawFrameWithOffset(graphics, 0, rowY, 5, 0, false, false);
               }

               if(this.frame > 45) {
                  GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(21), this.hpBonus + "", "0123456789", 100, rowY + 6, 8, 8, 20, 0, 4);
               }
            }

            rowY += 30;
            if(this.frame > 55) {
               this.rowThree.updateAnimation();
               this.rowThree.drawAt(graphics, 0, rowY, false, false);
               if(this.frame > 60) {
                  this.sparkles.drawFrameWithOffset(graphics, 0, rowY, 6, 0, false, false);
               }

               if(this.frame > 65) {
                  GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(21), this.comboBonus + "", "0123456789", 100, rowY + 6, 8, 8, 20, 0, 4);
               }
            }

            rowY += 30;
            if(this.frame > 75) {
               this.sparkles.drawFrameWithOffset(graphics, 0, rowY, 7, 0, false, false);
               if(this.frame > 76) {
                  GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(21), "" + this.subtotal, "0123456789", 100, rowY + 6, 8, 8, 20, 0, 4);
               }
            }

            if(this.frame > 90) {
               rowY += 30;
               this.sparkles.drawFrameWithOffset(graphics, 0, rowY, 8, 0, false, false);
               GameCanvas.drawNumber(graphics, GameCanvas.getUiImage(21), this.totalScore + "", "0123456789", 100, rowY + 6, 8, 8, 20, 0, 4);
            }

            graphics.setColor(16777215);
            ++this.frame;
            GameCanvas.drawRightIcon(graphics);
            graphics.setColor(color);
            if(this.frame > 150) {
               this.finish();
            }

            graphics.setClip(0, 0, 176, 208);
         }

         public int frame;
         public int pulseOffset;
         public boolean pulseUp = true;
         // These initialisers run in declaration order when the screen is built, so the bonuses
         // use the hero's health and the combo count at that moment.
         public int baseScore = 20000;
         public int hpBonus = Actor.hero.hp * 100;
         public int comboBonus = GameCanvas.maxCombo * 100;
         // With 5 hp and a best combo of 12, subtotal is 20000 + 500 + 1200 = 21700; with a prior
         // score of 3000 the total is 24700.
         public int subtotal = this.baseScore + this.hpBonus + this.comboBonus;
         public int totalScore = GameCanvas.score + this.subtotal;
      });
      canvas.setTopWidget(scoreScreen, false, false);
   }

   /**
    * Cross-fades the given pages on a black screen. Two text slots pulse in opposite directions,
    * and each slot is refilled with a later page as it dims, so pages follow one another with a
    * pause after each peak.
    */
   public static void showScrollingText(GameCanvas canvas, String[] texts, boolean closeOnEnd, Object owner, String title) {
      scrollingTextOpen = true;
      GameCanvas.resetFade();
      Sprite scroller;
      (scroller = new Sprite(canvas, title, 0, 0, 176, 208) {
         private final boolean autoClose = closeOnEnd;
         private final Object callbackOwner = owner;
         private final String[] pages = texts;
         private final String titleText = title;

         public final void update() {
            // Input and the pause countdown run only while this crawl is the top widget.
            if(GameCanvas.getInstance().topWidget() != this) {
               return;
            }

            if(this.pausing) {
               // Because of the post-increment, a pause ends on the 38th update call, when the
               // count read is 37.
               if(this.waitFrames++ > 36) {
                  this.pausing = false;
                  this.waitFrames = 0;
               }
            }

            // Key 16 or key 64 ends a pause early, and key 48 ends the whole crawl.
            if(GameCanvas.isKeyPressed('\u0010')) {
               this.pausing = false;
            } else if(GameCanvas.isKeyPressed(48)) {
               GameCanvas.clearKeys();
               this.finish();
            } else if(GameCanvas.isKeyPressed('\u0040')) {
               GameCanvas.clearKeys();
               this.pausing = false;
            }

         }

         // Marks the crawl as finished, which stops its text drawing, removes it only when
         // autoClose is set, and resumes the owner's script.
         private void finish() {
            MenuScreens.scrollingTextOpen = false;
            this.finished = true;
            if(this.autoClose) {
               this.remove();
            }

            if(this.callbackOwner instanceof Actor) {
               ((Actor)this.callbackOwner).stepScript();
            }

         }

         public final void onPaint(Graphics graphics) {
            int color = graphics.getColor();
            int currentHeight = GameCanvas.lineHeight * this.currentLines.length;
            int nextHeight = GameCanvas.lineHeight * this.nextLines.length;
            // Each page is centred vertically on its own, so pages of different line counts share
            // the screen's middle.
            int currentTop = this.height - currentHeight >> 1;
            int nextTop = this.height - nextHeight >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if(this.pages != null && !this.finished) {
               int i;
               // The brighter of the two pages is drawn on top
               if(this.brightP < this.brightQ) {
                  graphics.setColor(this.brightP, this.brightP, this.brightP);

                  for(i = 0; i < this.currentLines.length; ++i) {
                     graphics.drawString(this.currentLines[i], this.width / 2, currentTop + i * GameCanvas.lineHeight, 17);
                  }

                  graphics.setColor(this.brightQ, this.brightQ, this.brightQ);

                  for(i = 0; i < this.nextLines.length; ++i) {
                     graphics.drawString(this.nextLines[i], this.width / 2, nextTop + i * GameCanvas.lineHeight, 17);
                  }
               } else {
                  graphics.setColor(this.brightQ, this.brightQ, this.brightQ);

                  for(i = 0; i < this.nextLines.length; ++i) {
                     graphics.drawString(this.nextLines[i], this.width / 2, nextTop + i * GameCanvas.lineHeight, 17);
                  }

                  graphics.setColor(this.brightP, this.brightP, this.brightP);

                  for(i = 0; i < this.currentLines.length; ++i) {
                     graphics.drawString(this.currentLines[i], this.width / 2, currentTop + i * GameCanvas.lineHeight, 17);
                  }
               }

               // Both brightness values step by 8 each frame; with the starting values 210 and 40,
               // brightP reaches 242 and brightQ reaches 8 on the fourth step, so both reverse
               // together.
               if(!this.pausing && !this.finished) {
                  this.brightP += this.stepB;
                  this.brightQ += this.stepC;
                  // The lower limit is the step size, 8, and the upper limit is 240; reaching
                  // either reverses that slot's direction.
                  if(this.brightP <= GameCanvas.absValue(this.stepC) || this.brightP >= 240) {
                     this.stepB = -this.stepB;
                  }

                  if(this.brightQ <= GameCanvas.absValue(this.stepC) || this.brightQ >= 240) {
                     this.stepC = -this.stepC;
                  }

                  // When currentLines peaks, the dark slot nextLines takes the next page by
                  // nextIndex; a pause follows unless the crawl is on its first page, and finish
                  // runs once depth reaches the last page.
                  if(this.brightP >= 240) {
                     if(this.nextIndex < this.pages.length - 1) {
                        ++this.nextIndex;
                        this.nextLines = GameCanvas.wrapText(this.pages[this.nextIndex], GameCanvas.font, 176 - 2, '^');
                     }

                     if(this.depth + 1 >= this.pages.length) {
                        this.finish();
                     } else if(this.depth != 0) {
                        this.pausing = true;
                     }
                  } else if(this.brightP <= GameCanvas.absValue(this.stepC) && this.depth < this.pages.length - 1) {
                     ++this.depth;
                     this.currentLines = GameCanvas.wrapText(this.pages[this.depth], GameCanvas.font, 176 - 2, '^');
                  }

                  // The same rules with the roles swapped: when nextLines peaks, currentLines
                  // moves on by depth, and when it dims, nextLines moves on by nextIndex.
                  if(this.brightQ >= 240) {
                     if(this.depth < this.pages.length - 1) {
                        ++this.depth;
                        this.currentLines = GameCanvas.wrapText(this.pages[this.depth], GameCanvas.font, 176 - 2, '^');
                     }

                     if(this.depth + 1 >= this.pages.length) {
                        this.finish();
                     } else if(this.depth != 0) {
                        this.pausing = true;
                     }
                  } else if(this.brightQ <= GameCanvas.absValue(this.stepC)) {
                     if(this.nextIndex < this.pages.length - 1) {
                        ++this.nextIndex;
                        this.nextLines = GameCanvas.wrapText(this.pages[this.nextIndex], GameCanvas.font, 176 - 2, '^');
                     }

                     if(this.nextIndex + 1 >= this.pages.length) {
                        this.finish();
                     }
                  }
               }
            }

            graphics.setColor(color);
            if(this.pausing) {
               GameCanvas.drawRightIcon(graphics);
            }

         }

         public boolean finished;
         public boolean pausing;
         public int waitFrames;
         // The pages field is declared above, so it is already set when this initialiser wraps the
         // first page to 174 pixels.
         public String[] currentLines = GameCanvas.wrapText(this.pages[this.depth], GameCanvas.font, 176 - 2, '^');
         public String[] nextLines = new String[0];
         // Starts below the first page so the first refill of nextLines loads pages[0].
         public int nextIndex = -1;
         // brightP is the grey level of currentLines and brightQ that of nextLines; they start
         // apart so one page fades in as the other fades out.
         public int brightP = 210;
         public int brightQ = 40;
         public int stepC = -8;
         public int stepB = 8;
      }).depth = 0;
      canvas.addWidget(scroller);
      canvas.setTopWidget(scroller, false, true);
   }
}
