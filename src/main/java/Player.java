/*
 * Runs one player character as a state machine of animation states, driven by key presses and a
 * per-tick update. handleKey and stopMoving pick states; update steps the state's frame table,
 * calls move to resolve tile and block collisions, and stores the draw position in drawX and
 * drawY. reset then draws the current frame through drawSprites from that position, skipping
 * alternate ticks while the damage cooldown runs. The fields width and height act as the x and y
 * position, and velX and velY act as the body size set by setFrameData; onGround is set by the
 * left and right keys and selects mirrored drawing and offsets.
 */
import java.util.Vector;

public class Player extends Entity {

   public static final byte MAX_SPEED = 5;

   /**
    * Static and shared by every Player; each constructor call replaces it with the newest screen.
    */
   public static GameScreen game;

   short[][] boxes;

   public static byte frameIndex;

   short drawX;

   short drawY;

   static byte tickCounter;

   /**
    * Ticks left of hit protection: onEvent sets it to 10, update counts it down, and damage is
    * ignored until it reaches 0.
    */
   byte cooldown;

   byte spriteFrame;

   /**
    * Horizontal step applied each tick while jumping or falling: -5, 0 or 5.
    */
   byte moveX;

   /**
    * Holds int[8] entries built by enqueue; drawQueued reads only the first four values of each.
    */
   Vector drawQueue = new Vector();

   public Player(GameScreen screen) {
      super();
      game = screen;
   }

   public void setStage(int stage) {
      // Sixteen {x, y, w, h} source rectangles. The reference is dropped right after the group is
      // built, so later code cannot read them.
      this.boxes = new short[][]{{0, 0, 22, 27}, {22, 0, 20, 19}, {43, 0, 7, 22}, {51, 0, 9, 19}, {61, 0, 20, 21}, {0, 27, 20, 19}, {20, 28, 22, 18}, {42, 22, 14, 25}, {56, 22, 20, 21}, {76, 22, 6, 21}, {0, 47, 21, 17}, {21, 46, 22, 19}, {43, 49, 13, 22}, {56, 48, 19, 25}, {75, 47, 7, 19}, {0, 65, 25, 11}};
      SpriteRenderer.buildImageGroup((byte)24, this.boxes, 2);
      this.boxes = null;
      SpriteRenderer.getCachedImage((byte)9);
      SpriteRenderer.getCachedImage((byte)21);
      // Every stage starts in idle state 9 with no cooldown. A stage outside 0..5 keeps the
      // previous position.
      this.state = 9;
      this.onGround = false;
      this.cooldown = 0;
      switch(stage) {
         case 0:
            this.width = 0;
            this.height = 245;
            break;
         case 1:
            this.width = 0;
            this.height = 365;
            break;
         case 2:
            this.width = 0;
            this.height = 317;
            break;
         case 3:
            this.width = 0;
            this.height = 317;
            break;
         case 4:
            this.width = 0;
            this.height = 293;
            break;
         case 5:
            this.width = 0;
            this.height = 293;
      }

      game.mMap.centerCamera(this.width, this.height);
   }

   private void checkStateChange() {
      if(this.state == 15) {
         this.onStatus((byte)29);
      }

      if(this.state == 28) {
         this.onStatus((byte)30);
      }

   }

   public void move(int dx, int dy) {
      // Pushes the body out of a wall it already overlaps before moving. When onGround is false,
      // the left edge is tested at chest level (height-6) and head level, and width snaps to the
      // next tile start: with tileWidth 24, width 50 becomes 48+24=72.
      if(!game.mMap.isAirAt(this.width, this.height - 6) && !this.onGround) {
         this.width = (short)((this.width/game.mMap.tileWidth)*game.mMap.tileWidth + game.mMap.tileWidth);
      } else if(!game.mMap.isAirAt(this.width, this.height - this.velY + 2) && !this.onGround) {
         this.width = (short)((this.width/game.mMap.tileWidth)*game.mMap.tileWidth + game.mMap.tileWidth);
      }

      // When onGround is true, the right edge (width+velX) is tested instead, and width snaps left
      // so that the right edge sits on the tile boundary.
      if(!game.mMap.isAirAt(this.width + this.velX, this.height - 6) && this.onGround) {
         this.width = (short)((this.width + this.velX)/game.mMap.tileWidth*game.mMap.tileWidth - this.velX);
      } else if(!game.mMap.isAirAt(this.width + this.velX, this.height - this.velY + 2) && this.onGround) {
         this.width = (short)((this.width + this.velX)/game.mMap.tileWidth*game.mMap.tileWidth - this.velX);
      }

      if(dy > 0) {
         // A hit on a flyer puts the feet on its top (standY) and adds the flyer's horizontal
         // shift (standX), so the player rides along.
         if(game.mMap.checkFloorHit(this.width + dx, this.height + dy, this.velX,  10, game.mMap.flyers)) {
            this.height = game.mMap.standY;
            this.width = (short)(this.width + game.mMap.standX);
            this.checkStateChange();
         } else if(!game.mMap.isClearAt(this.width + 2, this.height + dy)) {
            // Lands on the tile below: the feet go to the tile top plus 5. With tileHeight 24,
            // height 100 and dy 10, 110/24=4 gives 96+5=101.
            this.height = (short)((this.height + dy)/game.mMap.tileHeight*game.mMap.tileHeight + 5);
            this.checkStateChange();
         } else if(!game.mMap.isClearAt(this.width + this.velX - 2, this.height + dy)) {
            this.height = (short)((this.height + dy)/game.mMap.tileHeight*game.mMap.tileHeight + 5);
            this.checkStateChange();
         } else {
            this.height = (short)(this.height + dy);
            // No floor while walking or idle means the player has stepped off an edge, so walking
            // and idle states switch to their falling counterparts.
            if(this.state == 9 || this.state == 0 || this.state == 1) {
               this.onStatus((byte)15);
            } else if(this.state == 25 || this.state == 23 || this.state == 24) {
               this.onStatus((byte)28);
            }
         }
      } else if(dy < 0) {
         // Tests the head point at the body's horizontal centre. A blocked head ends the rise
         // early in the matching fall state.
         if(game.mMap.isFreeAt(this.width + this.velX / 2, this.height + dy - this.velY)) {
            this.height = (short)(this.height + dy);
         } else if(this.state == 5) {
            this.onStatus((byte)15);
         } else if(this.state == 26) {
            this.onStatus((byte)28);
         }
      }

      // leading edge: left side when facing left, right side otherwise
      int edge;
      if(this.onGround) {
         edge = 0;
      } else {
         edge = this.velX;
      }

      // A block collision undoes the step by restoring the inherited posX. active reports whether
      // the horizontal step was taken.
      if(game.mMap.checkBlockHit(this, this.width + dx, this.height, this.velX, this.velY)) {
         active = false;
         this.width = this.posX;
      } else if(!game.mMap.isAirAt(this.width + dx + edge, this.height - 6)) {
         active = false;
         if(this.onGround) {
            this.width = (short)((this.width + dx + edge)/game.mMap.tileWidth*game.mMap.tileWidth + game.mMap.tileWidth);
         } else {
            this.width = (short)((this.width + dx + edge)/game.mMap.tileWidth*game.mMap.tileWidth - this.velX);
         }
      } else if(!game.mMap.isAirAt(this.width + dx + edge, this.height - this.velY)) {
         active = false;
         if(this.onGround) {
            this.width = (short)((this.width + dx + edge)/game.mMap.tileWidth*game.mMap.tileWidth + game.mMap.tileWidth);
         } else {
            this.width = (short)((this.width + dx + edge)/game.mMap.tileWidth*game.mMap.tileWidth - this.velX);
         }
      } else {
         this.width = (short)(this.width + dx);
         active = true;
      }

      // The clamp applies only during play. With velX 19 and mapSize[0] 10, width stays within
      // 0..221.
      if(MainCanvas.state == MainCanvas.STATE_PLAY) {
         this.width = (short)Math.max(0, this.width);
         this.width = (short)Math.min(this.width, game.mMap.mapSize[0] * 24 - this.velX);
      }

   }

   public void reset() {
      // Odd cooldown values skip drawing, so the player blinks while hit protection lasts.
      if(this.cooldown%2 == 1) {
          return;
      }
      drawSprites(this.drawX,this.drawY,this.spriteFrame,this.onGround);
   }

   public void update() {
      // The draw position is rebuilt from zero each tick: each state adds the position, and the
      // frame offset is subtracted at the end.
      this.drawX = 0;
      this.drawY = 0;
      if(this.cooldown > 0) {
         --this.cooldown;
      }

      switch(this.state) {
      case 0:
         // data and id are inherited. id indexes the frame table, and onStatus resets it to 0, so
         // a new state starts at its first frame.
         data = new byte[]{0, 1};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         this.move(-5, 5);
         this.drawX += this.width;
         this.drawY += this.height;

         byte[] dxs;
         byte[] dys;
         dxs = new byte[] {0, 0};
         dys = new byte[] {0, 0};

         drawY += dys[id];
         drawX += dxs[id];
         ++this.id;

         if(this.id >= data.length) this.id = 0;

         break;
      case 1:
         data = new byte[]{0, 1};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         this.move(5, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         dxs = new byte[] {0, 0};
         dys = new byte[] {0, 0};

         drawY += dys[id];
         drawX += dxs[id];
         ++this.id;

         if(this.id >= data.length) this.id = 0;

         break;
      case 5:
         // Jump: six ticks rising by -10 to -5 (45 pixels in all), then falling in state 15.
         // Switching at id 6 keeps dys[id] in range.
         data = new byte[]{5, 5, 10, 10, 10, 10};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         dys = new byte[] {-10, -9, -8, -7, -6, -5};
         this.move(this.moveX, dys[this.id]);
         this.drawX += this.width;
         this.drawY += this.height;
         ++this.id;

         if(this.id >= data.length) {
            this.onStatus((byte)15);
         }
         break;
      case 7:
         this.spriteFrame = 0;
         // Calls setState once, on the fourth tick of state 7. This state neither moves nor sets
         // frame data.
         if(this.id == 3) {
            MainCanvas.setState(MainCanvas.STATE_TRANSITION);
         }

         ++this.id;
         this.drawX += this.width;
         this.drawY += this.height;
         break;
      case 9:
         this.spriteFrame = 0;
         this.setFrameData(this.spriteFrame);
         this.move(0, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         break;
      case 15:
         this.spriteFrame = 6;
         this.setFrameData(this.spriteFrame);
         this.move(this.moveX, 10);
         this.drawX += this.width;
         this.drawY += this.height;
         break;
      case 17:
         this.spriteFrame = 4;
         this.setFrameData(this.spriteFrame);
         this.move(0, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         ++this.id;
         // Hit reaction lasts four ticks, then returns to idle.
         if(this.id >= 4) {
            this.onStatus((byte)9);
         }
         break;
      case 23:
         data = new byte[]{2, 3};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         this.move(-5, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         dxs = new byte[] {0, 0};
         dys = new byte[] {0, 0};

         drawY += dys[id];
         drawX += dxs[id];
         ++this.id;

         if(this.id >= data.length) this.id = 0;
         break;
      case 24:
         data = new byte[]{2, 3};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         this.move(5, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         dxs = new byte[] {0, 0};
         dys = new byte[] {0, 0};

         drawY += dys[id];
         drawX += dxs[id];
         ++this.id;

         if(this.id >= data.length) this.id = 0;
         break;
      case 25:
         this.spriteFrame = 2;
         this.setFrameData(this.spriteFrame);
         this.move(0, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         break;
      case 26:
         // Variant jump with the same 6-step rise as state 5, ending in variant fall state 28.
         data = new byte[]{9, 9, 7, 7, 7, 7};
         this.spriteFrame = data[this.id];
         this.setFrameData(this.spriteFrame);
         dys = new byte[] {-10, -9, -8, -7, -6, -5};
         this.move(this.moveX, dys[this.id]);
         this.drawX += this.width;
         this.drawY += this.height;
         ++this.id;

         if(this.id >= data.length) {
            this.onStatus((byte)28);
         }
         break;
      case 28:
         this.spriteFrame = 8;
         this.setFrameData(this.spriteFrame);
         this.move(this.moveX, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         break;
      case 29:
         this.spriteFrame = 12;
         this.setFrameData(this.spriteFrame);
         this.move(0, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         ++this.id;
         // Landing pose shown for two ticks. checkStateChange enters it from state 15 (29) or from
         // state 28 (30).
         if(this.id >= 2) {
            this.onStatus((byte)9);
         }
         break;
      case 30:
         this.spriteFrame = 11;
         this.setFrameData(this.spriteFrame);
         this.move(0, 5);
         this.drawX += this.width;
         this.drawY += this.height;
         ++this.id;
         if(this.id >= 2) {
            this.onStatus((byte)25);
         }
      }

      // Subtracts the setFrameData offset for the current sprite frame. For frame 4, onGround true
      // subtracts 2 and false subtracts 4.
      if(this.onGround) {
         this.drawX -= this.frame;
      } else {
         this.drawX -= this.health;
      }

   }

   /**
    * 49 to 56 are the MIDP digit key codes ('1' to '8'). Paused players ignore keys.
    */
   public void handleKey(int keyCode) {
      if(this.paused) {
         return;
      }

      switch(keyCode) {
      case -5:
      case 53:
         // Spawns at the body's horizontal centre and top. Setting throwTimer to 0 allows only one
         // spawn until throwTimer is 6 again.
         if((this.state == 9 || this.state == 25) && GameMIDlet.throwTimer == 6) {
            GameScreen.addParticle(this.width + this.velX / 2, this.height - this.velY, 21, false, 0, -8, 8, 12, 0, game.thrownItems);
            GameMIDlet.throwTimer = 0;
         }
         break;
      case -4:
      case 54:
         // From idle, left or right starts walking. In the air, the key only sets the drift, so
         // the arc continues in the new direction.
         if(this.state == 9) {
            this.onGround = false;
            this.onStatus((byte)1);
         } else if(this.state == 25) {
            this.onGround = false;
            this.onStatus((byte)24);
         } else if(this.state == 26 || this.state == 5 || this.state == 15 || this.state == 28) {
            this.onGround = false;
            this.moveX = 5;
         }
         break;
      case -3:
      case 52:
         if(this.state == 9) {
            this.onGround = true;
            this.onStatus((byte)0);
         } else if(this.state == 25) {
            this.onGround = true;
            this.onStatus((byte)23);
         } else if(this.state == 26 || this.state == 5 || this.state == 15 || this.state == 28) {
            this.onGround = true;
            this.moveX = -5;
         }
         break;
      case -2:
      case 56:
         // Toggles between each state and its variant by assigning state directly, without
         // onStatus. id is kept, so a jump continues at the same step: states 5 and 26 both have
         // six-entry tables.
         switch(this.state) {
            case 5:
               this.state = 26;
               break;
            case 9:
               this.state = 25;
               break;
            case 15:
               this.state = 28;
               break;
            case 25:
               this.state = 9;
               break;
            case 26:
               this.state = 5;
               break;
            case 28:
               this.state = 15;
               break;
            case 29:
               this.state = 30;
               break;
            case 30:
               this.state = 29;
         }
         break;
      case -1:
      case 50:
         // Jumps start only from the two idle states.
         if(this.state == 9) {
            this.onStatus((byte)5);
         } else if(this.state == 25) {
            this.onStatus((byte)26);
         }
         break;
      case 49:
         // Clears the screen's playerOneActive flag, but only while idle.
         if(this.state == 9 || this.state == 25) {
            game.playerOneActive = false;
         }
         break;
      }

   }

   public void stopMoving() {
      // Walking states fall back to their idle form. Airborne states keep their state, and only
      // the horizontal drift is cleared below.
      if(this.state != 0 && this.state != 1) {
         if(this.state == 23 || this.state == 24) {
            this.onStatus((byte)25);
         }
      } else {
         this.onStatus((byte)9);
      }

      this.moveX = 0;
   }

   /**
    * spriteFrame must be one of 0..12, the values update assigns. flipped is the onGround flag.
    */
   private void drawSprites(int x, int y, int spriteFrame, boolean flipped) {
      // records of 5: image offset, x offset, y offset, mirrored x offset, flip flag
      byte[] parts=null;
      switch(spriteFrame) {
      case 0:
         parts = new byte[]{0, 0, -10, 0, 0, 5, 0, 0, 2, 0};
         break;
      case 1:
         parts = new byte[]{0, 0, -9, 0, 0, 6, 0, 0, 0, 0};
         break;
      case 2:
         parts = new byte[]{1, 0, -19, 0, 0, 5, 0, 0, 0, 0};
         break;
      case 3:
         parts = new byte[]{1, 0, -18, 2, 0, 6, 0, 0, 0, 0};
         break;
      case 4:
         parts = new byte[]{4, 0, -17, 5, 0, 11, 3, 0, 0, 0};
         break;
      case 5:
         parts = new byte[]{9, 2, -17, 14, 0, 7, 8, -13, 0, 0, 10, 0, 0, 1, 0};
         break;
      case 6:
         parts = new byte[]{2, 1, -17, 14, 0, 7, 8, -13, 0, 0, 10, 0, 0, 1, 0};
         break;
      case 7:
         parts = new byte[]{14, 0, -20, 15, 0, 12, 7, -17, 2, 0, 10, 1, 0, 0, 0};
         break;
      case 8:
         parts = new byte[]{3, 0, -20, 15, 0, 12, 9, -17, 2, 0, 10, 3, 0, 0, 0};
         break;
      case 9:
         parts = new byte[]{1, 0, -19, 2, 0, 11, 0, 0, 0, 0};
         break;
      case 10:
         parts = new byte[]{9, 2, -17, 14, 0, 7, 8, -13, 0, 0, 11, 0, 0, 0, 0};
         break;
      case 11:
         parts = new byte[]{8, 2, -11, 3, 0, 15, 0, 0, 0, 0};
         break;
      case 12:
         parts = new byte[]{13, 5, -9, 1, 0, 15, 0, 0, 0, 0};
      }

      // Each record draws group image 200+id. For frame 0 with flipped set, the second record
      // {5,0,0,2,0} draws image 205 at (x+2, y+0) with flip flag 1. Unflipped, it uses x+0 with
      // flip flag 0.
      for(int index=0;index < parts.length; index+=5){
          // Whole image, anchor 36, layer 21. Mirroring inverts each record's stored flip flag.
          SpriteRenderer.addImageRegionCmd(parts[index]+200,x+parts[index+(flipped?3:1)],y+parts[index+2],
            0,0,SpriteRenderer.getGroupImage(parts[index]+200).getWidth(),SpriteRenderer.getGroupImage(parts[index]+200).getHeight(),36,
                    flipped?(parts[index+4]==0? (byte)1:0):(parts[index+4]==0?(byte)0:1),21);
      }

   }

   /**
    * Every frame has the same 19x37 body. Each row holds {mirrored-side x offset, normal-side x
    * offset, unused, unused}, and update subtracts one of the first two from drawX.
    */
   public void setFrameData(int frameId) {
      this.velX = 19;
      this.velY = 37;
      byte[][] offsets = new byte[][]{{3, 0, 0, 0}, {3, 0, -1, 0}, {1, 0, 1, 0}, {1, 2, 0, 0}, {4, 2, 1, 0}, {3, 0, 1, 0}, {3, 0, 2, 0}, {1, 2, 2, 0}, {3, 2, 2, 0}, {1, 2, 1, 0}, {3, 0, 1, 0}, {3, 3, -5, 0}, {5, 1, -3, 0}};
      this.health = (short)offsets[frameId][0];
      this.frame = (short)offsets[frameId][1];
   }

   /**
    * The only call that resets the animation index. Direct state assignments elsewhere keep id.
    */
   public void onStatus(byte newState) {
      this.id = 0;
      this.state = newState;
   }

   public void onEvent(int damage) {
      if(this.cooldown == 0) {
         // Health is floored at 0. Hits during the 10-tick cooldown change nothing, and each
         // accepted hit restarts the hit animation.
         game.health -= damage;
         if(game.health <= 0) {
            game.health = 0;
         }

         this.cooldown = 10;
         this.onStatus((byte)17);
      }

   }

   public void updateQueue() {
      int i;
      for(i = 0; i < this.drawQueue.size(); ++i) {
         int[] entry = (int[])this.drawQueue.elementAt(i);
      }
   }

   public void drawQueued() {
      for(int i = 0; i < this.drawQueue.size(); ++i){
          int[] entry = (int[])this.drawQueue.elementAt(i);
          // Draws queued images at their stored x and y. Entries queued with flipped true get flip
          // flag 1, and the rest get 0.
          SpriteRenderer.addImageCmd(entry[2],entry[0],entry[1],36,entry[3]==1?(byte)0:(byte)1,21);
      }
   }

   public void enqueue(int x, int y, int imageId, boolean flipped, int offsetX, int offsetY, int imageWidth, int imageHeight) {
      // Stores flipped as -1 or 1 rather than as a boolean, so that every value fits in the int
      // array.
      int[] entry = new int[]{x, y, imageId, flipped?-1:1, offsetX, offsetY, imageWidth, imageHeight};
      this.drawQueue.addElement(entry);
   }
}
