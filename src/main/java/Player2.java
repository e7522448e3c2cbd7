/**
 * Moves, animates and draws a second player figure on the shared tile map, using `width` and
 * `height` as its x and y position. Each tick `update()` picks a sprite frame and a step for the
 * current state and calls `moveWithCollision()`, which pushes the position out of solid tiles and
 * can change state. `reset()` then draws the figure at `drawX`/`drawY` through `drawSprite()`.
 * `onKey`, `finishAction` and `onEvent` change state through `onStatus`, which also rewinds the
 * `id` step counter. `setLevel()` must run before the first update, because it builds image group
 * 5 and sets the start position.
 */
public class Player2 extends Entity
{
  public static final byte STEP = 5;
  /**
   * Static, so all instances share one screen, and each constructor call replaces it.
   */
  public static GameScreen game;
  short[][] boxes;
  public static byte tickCounter;
  /**
   * `drawX` and `drawY` are recomputed by every `update()` and read by `reset()`, so drawing shows
   * the position reached after the last move.
   */
  short drawX;
  short drawY;
  /**
   * Set to 10 on a hit and counted down once per update; `onEvent` ignores damage until it reaches
   * 0, and `reset()` skips drawing on odd values, so the figure blinks meanwhile.
   */
  byte hurtTimer;
  byte spriteFrame;
  /**
   * Sideways step used by states 5 and 15: the left and right keys set it to -5 or 5, and
   * `finishAction()` clears it.
   */
  byte moveX;
  
  public Player2(GameScreen screen)
  {
    game = screen;
  }
  
  public void setLevel(int stage)
  {
    this.boxes = new short[][] { { 0, 0, 19, 16 }, { 19, 0, 18, 14 }, { 37, 0, 19, 22 }, { 0, 16, 15, 22 }, { 15, 16, 13, 23 }, { 28, 15, 5, 8 }, { 28, 23, 10, 11 }, { 28, 34, 10, 11 }, { 39, 22, 10, 23 }, { 49, 32, 3, 5 }, { 52, 23, 6, 7 }, { 49, 39, 7, 6 }, { 0, 39, 17, 24 }, { 17, 45, 16, 18 }, { 33, 45, 6, 6 }, { 39, 45, 13, 16 }, { 0, 63, 13, 17 }, { 13, 64, 6, 8 }, { 14, 75, 8, 6 }, { 22, 65, 14, 14 }, { 36, 66, 7, 9 }, { 43, 61, 15, 21 } };
    
    // boxes is needed only to build image group 5 and is released right after.
    SpriteRenderer.buildImageGroup((byte)5, this.boxes, 3);
    
    this.boxes = null;
    // The state is set directly, not through `onStatus`, so `id` keeps its old value; state 9
    // never reads `id`, so this does no harm.
    this.state = 9;
    this.onGround = false;
    this.hurtTimer = 0;
    // Places the figure at x = -20 and a fixed y for each stage; a stage outside 0 to 5 keeps the
    // previous position.
    switch (stage)
    {
    case 0: 
      this.width = -20;
      this.height = 245;
      break;
    case 1: 
      this.width = -20;
      this.height = 365;
      break;
    case 2: 
      this.width = -20;
      this.height = 317;
      break;
    case 3: 
      this.width = -20;
      this.height = 317;
      break;
    case 4: 
      this.width = -20;
      this.height = 293;
      break;
    case 5: 
      this.width = -20;
      this.height = 293;
    }
  }
  
  /**
   * Ends state 15 or 33 by switching to 29 once a landing has been resolved.
   */
  private void checkStateChange()
  {
    if ((this.state == 15) || (this.state == 33)) {
      onStatus((byte)29);
    }
  }
  
  /**
   * Resolves one step of (dx, dy) against the map: horizontal push-out, then vertical landing or
   * rising, then the sideways move with wall checks, then clamping. `velX`/`velY` (11 and 19)
   * serve as the probe extents, and the `onGround` flag chooses which side is probed.
   */
  public void moveWithCollision(int dx, int dy)
  {
    // Must come first: it sets `velX`/`velY` for every probe below, and the offsets that
    // `update()` reads after the move.
    loadFrameData(this.spriteFrame);
    if ((!game.mMap.isAirAt(this.width, this.height - 6)) && (!this.onGround))
    {
      // Snaps x to the start of the next tile column. With a tile width of 24 and x = -20, integer
      // division truncates toward zero, so -20/24*24+24 gives 24.
      this.width = ((short)(this.width / game.mMap.tileWidth * game.mMap.tileWidth + game.mMap.tileWidth));
    }
    else if ((!game.mMap.isAirAt(this.width, this.height - this.velY + 2)) && (!this.onGround))
    {
      this.width = ((short)(this.width / game.mMap.tileWidth * game.mMap.tileWidth + game.mMap.tileWidth));
    }
    if ((!game.mMap.isAirAt(this.width + this.velX, this.height - 6)) && (this.onGround)) {
      // Pulls x back so that x + `velX` sits on a tile boundary: with x = 60, `velX` = 11 and a
      // tile width of 24, 71/24*24-11 gives 37.
      this.width = ((short)((this.width + this.velX) / game.mMap.tileWidth * game.mMap.tileWidth - this.velX));
    } else if ((!game.mMap.isAirAt(this.width + this.velX, this.height - this.velY + 2)) && (this.onGround)) {
      this.width = ((short)((this.width + this.velX) / game.mMap.tileWidth * game.mMap.tileWidth - this.velX));
    }
    if (dy > 0) {
      // Checks run in a fixed order: landing on `game.hero`, then landing on a map flyer (which
      // also carries x by `standX`), then solid tiles, then free fall.
      if (game.mMap.checkHeadHit(this.width + dx, this.height + dy, this.velX, this.velY, game.hero))
      {
        this.height = game.mMap.landY;
        if ((this.state == 15) || (this.state == 33)) {
          onStatus((byte)29);
        }
      }
      else if (game.mMap.checkFloorHit(this.width + dx, this.height + dy, this.velX, 10, game.mMap.flyers))
      {
        this.height = TileMap.standY;
        this.width = ((short)(this.width + TileMap.standX));
        checkStateChange();
      }
      else if (!game.mMap.isClearAt(this.width + dx + this.velX / 2, this.height + dy))
      {
        if (this.state == 32)
        {
          // In state 32 a breakable tile underneath is broken and the figure starts falling
          // instead of standing on it.
          if (game.mMap.breakTileAt(this.width + dx, this.height + dy)) {
            onStatus((byte)15);
          }
        }
        else {
          // Rests y five units below the tile row edge: with a tile height of 24 and y+dy = 50,
          // 50/24*24+5 gives 53.
          this.height = ((short)((this.height + dy) / game.mMap.tileHeight * game.mMap.tileHeight + 5));
        }
        checkStateChange();
      }
      else
      {
        this.height += dy;
        // Walking off a ledge from state 9, 0, 1 or 29 starts the fall state 15.
        if ((this.state == 9) || (this.state == 0) || (this.state == 1) || (this.state == 29)) {
          onStatus((byte)15);
        }
      }
    } else if (dy < 0) {
      // Rising needs free space above the top edge; while climbing (state 19) it also needs
      // climbable tiles 8 units higher, and a blocked rise in state 5 turns into a fall.
      if (game.mMap.isFreeAt(this.width + this.velX / 2, this.height + dy - this.velY))
      {
        if ((this.state != 19) || (game.mMap.isClimbableAt(this.width + this.velX / 2, this.height + dy - this.velY - 8))) {
          this.height += dy;
        }
      }
      else if (this.state == 5) {
        onStatus((byte)15);
      }
    }
    // When the flag is false the probe adds `velX`, testing the far edge in the direction of
    // travel.
    int edgeDx = dx + (this.onGround ? 0 : this.velX);
    if (game.mMap.checkBlockHit(this, this.width + dx, this.height, this.velX, this.velY))
    {
      // A block hit reverts x to `posX` and clears `active`, cancelling the sideways move.
      this.width = this.posX;
      this.active = false;
    }
    else if (!game.mMap.isAirAt(this.width + edgeDx, this.height - 6))
    {
      this.active = false;
      // A breakable wall at head height is broken and triggers state 31; the figure is still kept
      // outside that tile column.
      if (game.mMap.breakTileAt(this.width + edgeDx, this.height - 6)) {
        onStatus((byte)31);
      }
      if (this.onGround) {
        this.width = ((short)((this.width + edgeDx) / game.mMap.tileWidth * game.mMap.tileWidth + game.mMap.tileWidth));
      } else {
        this.width = ((short)((this.width + edgeDx) / game.mMap.tileWidth * game.mMap.tileWidth - this.velX));
      }
    }
    else if (!game.mMap.isAirAt(this.width + edgeDx, this.height - this.velY))
    {
      this.active = false;
      if (game.mMap.breakTileAt(this.width + edgeDx, this.height - this.velY)) {
        onStatus((byte)31);
      }
      if (this.onGround) {
        this.width = ((short)((this.width + edgeDx) / game.mMap.tileWidth * game.mMap.tileWidth + game.mMap.tileWidth));
      } else {
        this.width = ((short)((this.width + edgeDx) / game.mMap.tileWidth * game.mMap.tileWidth - this.velX));
      }
    }
    else
    {
      this.width += dx;
      // `active` marks a completed sideways move, except in states 10, 31 and 32.
      if ((this.state != 10) && (this.state != 31) && (this.state != 32)) {
        this.active = true;
      } else {
        this.active = false;
      }
    }
    // Clamping applies only while `MainCanvas` is in play, so x ranges from 0 to `mapSize[0]`*24 -
    // `velX`; with 40 columns the limit is 949.
    if (MainCanvas.state == MainCanvas.STATE_PLAY)
    {
      this.width = ((short)Math.max(0, this.width));
      this.width = ((short)Math.min(this.width, game.mMap.mapSize[0] * 24 - this.velX));
    }
  }
  
  /**
   * Draws only on even `hurtTimer` ticks, which makes the figure blink after a hit.
   */
  public void reset()
  {
    if (this.hurtTimer % 2 == 1) {
      return;
    }
    drawSprite(this.drawX, this.drawY, this.spriteFrame, this.onGround);
  }
  
  /**
   * For each state, `id` indexes the `data` frame list; looping states wrap `id` to 0, while
   * one-shot states switch state through `onStatus`, which rewinds `id`.
   */
  public void update()
  {
    this.drawY = 0;
    this.drawX = 0;
    if (this.hurtTimer > 0) {
      this.hurtTimer = ((byte)(this.hurtTimer - 1));
    }
    switch (this.state)
    {
    case 0: 
      this.data = new byte[] { 2, 3, 4, 5, 6, 7 };
      this.spriteFrame = this.data[this.id];
      moveWithCollision(-5, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= this.data.length) {
        this.id = 0;
      }
      break;
    case 1: 
      this.data = new byte[] { 2, 3, 4, 5, 6, 7 };
      this.spriteFrame = this.data[this.id];
      moveWithCollision(5, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= this.data.length) {
        this.id = 0;
      }
      break;
    case 5: 
      this.data = new byte[] { 7, 8, 8, 8, 8, 8, 8 };
      this.spriteFrame = this.data[this.id];
      // Jump profile: no rise on the first tick, then -10 shrinking to -5; after seven ticks the
      // figure switches to falling (15).
      byte[] steps = { 0, -10, -9, -8, -7, -6, -5 };
      moveWithCollision(this.moveX, steps[this.id]);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= this.data.length) {
        onStatus((byte)15);
      }
      break;
    case 9: 
      this.data = new byte[] { 0, 1 };
      // `frameCount`%4/2 gives 0,0,1,1, so each of the two idle frames is held for two frames.
      this.spriteFrame = this.data[(GameMIDlet.frameCount % 4 / 2)];
      moveWithCollision(0, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      break;
    case 10: 
      this.data = new byte[] { 0, 9, 0 };
      this.spriteFrame = this.data[this.id];
      steps = new byte[] { 0, -6, 6 };
      // Moves -6 then +6, mirrored by the flag, so an unblocked three-tick sway ends where it
      // started.
      moveWithCollision(this.onGround ? steps[this.id] : -steps[this.id], 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= this.data.length) {
        onStatus((byte)9);
      }
      break;
    case 15: 
      this.spriteFrame = 7;
      moveWithCollision(this.moveX, 10);
      this.drawX += this.width;
      this.drawY += this.height;
      break;
    case 17: 
      this.spriteFrame = 10;
      moveWithCollision(0, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= 4) {
        onStatus((byte)9);
      }
      break;
    case 19: 
      this.data = new byte[] { 11, 11, 12, 12 };
      this.spriteFrame = this.data[this.id];
      // Climbing rises 4 on even `id` only: 8 units per four-tick cycle.
      moveWithCollision(0, this.id % 2 == 0 ? -4 : 0);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id == this.data.length) {
        this.id = 0;
      }
      break;
    case 29: 
      this.spriteFrame = 8;
      moveWithCollision(0, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= 2) {
        onStatus((byte)9);
      }
      break;
    case 32: 
      this.spriteFrame = 9;
      moveWithCollision(0, 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id > 1) {
        onStatus((byte)9);
      }
      break;
    case 31: 
      this.data = new byte[] { 0, 9, 0 };
      this.spriteFrame = this.data[this.id];
      steps = new byte[] { 0, -6, 6 };
      moveWithCollision(this.onGround ? steps[this.id] : -steps[this.id], 5);
      this.drawX += this.width;
      this.drawY += this.height;
      this.id = this.id + 1;
      if (this.id >= this.data.length) {
        onStatus((byte)9);
      }
      break;
    case 33: 
      this.spriteFrame = 11;
      moveWithCollision(0, 1);
      this.drawX += this.width;
      this.drawY += this.height;
    }
    // Shifts the draw anchor by the frame's offset column 1 when the flag is true, or column 0
    // otherwise, as loaded for this tick's frame.
    this.drawX += (this.onGround ? -this.frame : -this.health);
  }
  
  /**
   * Ignored while `paused`; each key acts only in the states listed under it, and key codes paired
   * on one case act the same.
   */
  public void onKey(int keyCode)
  {
    if (this.paused) {
      return;
    }
    switch (keyCode)
    {
    case 49: 
      switch (this.state)
      {
      case 9: 
        game.playerOneActive = true;
      }
      break;
    case 50: 
    case -1: 
      switch (this.state)
      {
      case 9: 
        // Climbing starts only if tiles are climbable at x near the feet and at x+14 above the
        // top; otherwise state 9 jumps (5).
        if ((game.mMap.isClimbableAt(this.width, this.height - 6)) && (game.mMap.isClimbableAt(this.width + 14, this.height - this.velY - 8))) {
          onStatus((byte)19);
        } else {
          onStatus((byte)5);
        }
        break;
      case 5: 
        if ((game.mMap.isClimbableAt(this.width, this.height - 6)) && (game.mMap.isClimbableAt(this.width + 14, this.height - this.velY - 8))) {
          onStatus((byte)19);
        }
        break;
      case 15: 
        if ((game.mMap.isClimbableAt(this.width, this.height - 6)) && (game.mMap.isClimbableAt(this.width + 14, this.height - this.velY - 8))) {
          onStatus((byte)19);
        }
        break;
      case 33: 
        onStatus((byte)19);
      }
      break;
    case 54: 
    case -4: 
      switch (this.state)
      {
      case 9: 
        // From standing, the right key starts walk state 1; while in the air it only steers,
        // through `moveX` and the flag.
        this.onGround = false;
        onStatus((byte)1);
        break;
      case 5: 
        this.onGround = false;
        this.moveX = 5;
        break;
      case 15: 
        this.onGround = false;
        this.moveX = 5;
        break;
      case 33: 
        this.onGround = false;
        onStatus((byte)5);
        this.moveX = 5;
      }
      break;
    case 52: 
    case -3: 
      switch (this.state)
      {
      case 9: 
        this.onGround = true;
        onStatus((byte)0);
        break;
      case 5: 
        this.onGround = true;
        this.moveX = -5;
        break;
      case 15: 
        this.onGround = true;
        this.moveX = -5;
        break;
      case 33: 
        this.onGround = true;
        this.moveX = -5;
        onStatus((byte)5);
      }
      break;
    case 56: 
    case -2: 
      switch (this.state)
      {
      case 9: 
        onStatus((byte)32);
        break;
      case 33: 
        onStatus((byte)15);
      }
      break;
    case 53: 
    case -5: 
      switch (this.state)
      {
      case 9: 
        onStatus((byte)10);
      }
      break;
    }
  }
  
  /**
   * Ends walking (0 or 1) back to state 9, and turns climbing (19) into state 33.
   */
  public void finishAction()
  {
    if ((this.state == 0) || (this.state == 1)) {
      onStatus((byte)9);
    } else if (this.state == 19) {
      onStatus((byte)33);
    }
    // Clearing moveX stops sideways drift for the rest of a jump or fall.
    this.moveX = 0;
  }
  
  /**
   * Queues one image-region command per five-byte record of the chosen frame.
   */
  private void drawSprite(int x, int y, int spriteFrame, boolean flipped)
  {
    // records of 5: image index, x offset, y offset, mirrored x offset, flip flag
    byte[] parts = null;
    switch (spriteFrame)
    {
    case 0: 
      parts = new byte[] { 6, 12, -9, 0, 0, 0, 0, 0, 3, 0 };
      break;
    case 1: 
      parts = new byte[] { 6, 13, -8, 0, 0, 1, 0, 0, 5, 0 };
      break;
    case 2: 
      parts = new byte[] { 6, 13, -9, 0, 0, 2, 0, 0, 4, 0 };
      break;
    case 3: 
      parts = new byte[] { 6, 10, -8, 0, 0, 3, 0, 0, 5, 0 };
      break;
    case 4: 
      parts = new byte[] { 6, 9, -10, 0, 0, 5, 13, -3, 1, 0, 4, 0, 0, 6, 0 };
      break;
    case 5: 
      parts = new byte[] { 6, 9, -10, 0, 0, 10, 13, -4, 0, 0, 9, 10, -8, 6, 0, 8, 0, 0, 9, 0 };
      break;
    case 6: 
      parts = new byte[] { 6, 10, -9, 0, 0, 12, 0, 0, 3, 0 };
      break;
    case 7: 
      parts = new byte[] { 6, 11, -9, 0, 0, 13, 0, 0, 5, 0, 11, 3, -18, 11, 0 };
      break;
    case 8: 
      parts = new byte[] { 6, 9, -11, 0, 0, 15, 0, 0, 6, 0, 11, 0, -16, 12, 0 };
      break;
    case 9: 
      parts = new byte[] { 6, 9, -10, 4, 0, 4, 0, 0, 10, 0, 17, 17, -6, 0, 0 };
      break;
    case 10: 
      parts = new byte[] { 7, 8, -12, 0, 0, 19, 3, 0, 1, 0, 20, 0, -13, 11, 0 };
      break;
    case 11: 
      parts = new byte[] { 21, 0, 0, 0, 0 };
      break;
    case 12: 
      parts = new byte[] { 21, 0, 0, 0, 1 };
    }
    for (int i = 0; i < parts.length; i += 5) {
      // Image ids are 300 plus the record's index; when flipped, the mirrored x offset is used and
      // the record's flip flag is inverted, so `flipped` XOR flag sets the mirroring.
      SpriteRenderer.addImageRegionCmd(300 + parts[i], x + parts[(i + (flipped ? 3 : 1))], y + parts[(i + 2)], 0, 0, SpriteRenderer.getGroupImage(300 + parts[i]).getWidth(), SpriteRenderer.getGroupImage(300 + parts[i]).getHeight(), 36, flipped ? parts[(i + 4)] == 0 ? (byte)1 : (byte)0 : parts[(i + 4)] == 0 ? (byte)0 : (byte)1, 21);
    }
  }
  
  /**
   * Always resets `velX`/`velY` to 11 and 19, then reads the first two columns of the row for
   * `frameId` (0 to 12); for example, frame 7 gives `health` 0 and `frame` 10.
   */
  public void loadFrameData(int frameId)
  {
    this.velX = 11;
    this.velY = 19;
    byte[][] offsets = { { 6, 5, 1, 0 }, { 7, 5, 0, 0 }, { 2, 10, 3, 0 }, { 0, 9, 3, 0 }, { 2, 6, 4, 0 }, { 0, 8, 4, 0 }, { 0, 9, 5, 0 }, { 0, 10, 5, 0 }, { 0, 8, 3, 0 }, { 2, 10, 4, 0 }, { 3, 4, 4, 0 }, { 2, 2, 2, 0 }, { 3, 1, 2, 0 } };
    this.health = offsets[frameId][0];
    this.frame = offsets[frameId][1];
  }
  
  /**
   * Rewinding `id` makes every state start its sequence from the first entry.
   */
  public void onStatus(byte newState)
  {
    this.id = 0;
    this.state = newState;
  }
  
  /**
   * Subtracts damage from the shared `game.health`, floored at 0, then shows state 17 for four
   * updates before returning to 9; further hits are ignored for 10 updates.
   */
  public void onEvent(int damage)
  {
    if (this.hurtTimer == 0)
    {
      game.health -= damage;
      if (game.health <= 0)
      {
        game.health = 0;
      }
      this.hurtTimer = 10;
      onStatus((byte)17);
    }
  }
}
