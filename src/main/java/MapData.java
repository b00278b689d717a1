/*
 * Parses one actor kind's animation template from a stream and serves it to drawing and collision
 * code. The constructor reads each block right after its count, so it must follow the stream's
 * layout exactly. advance steps a caller-owned int[4] animation state through one action's frame
 * list, and getFrame reads the same lists. draw, getBodyBox and getAttackBox then index frameData
 * with the resulting frame number, mirroring for the actor's facing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One actor kind's template: its images, its motion rows (five bytes per action), its frames
 * with their boxes, and its actions as frame lists. Read from /sprites.bin by GameEngine.
 */
public final class MapData {
  public short[] imageIds;
  public int typeFlags;
  public byte[] motions;
  // per frame: image slot, sx, sy, w, h, dx, dy, body x1, y1, x2, y2, attack x1, y1, x2, y2
  private short[][] frameData;
  // per action: ticks per frame, then the frame indexes
  private byte[][] actions;

  /**
   * Layout after the kind: byte typeFlags; byte n, n shorts image ids; byte rows, rows * 5
   * motion bytes; byte n frames of a byte image slot and 14 shorts; byte n actions of a byte
   * ticks per frame, a byte count and that many frame indexes.
   */
  public MapData(DataInputStream in) throws Exception {
    this.typeFlags = in.readByte();
    // Every count in this layout is read with readByte, which is signed, so a block holds at most
    // 127 entries.
    this.imageIds = new short[in.readByte()];
    for (int j = 0; j < this.imageIds.length; j++) {
      this.imageIds[j] = in.readShort();
    }
    this.motions = new byte[in.readByte() * 5];
    in.readFully(this.motions);
    this.frameData = new short[in.readByte()][15];
    for (int j = 0; j < this.frameData.length; j++) {
      this.frameData[j][0] = in.readByte();
      for (int k = 1; k < 15; k++) {
        this.frameData[j][k] = in.readShort();
      }
    }
    this.actions = new byte[in.readByte()][];
    for (int j = 0; j < this.actions.length; j++) {
      byte ticks = in.readByte();
      // One extra cell in front keeps the ticks value at index 0, which is why getFrame and
      // advance add 1 to a frame position.
      this.actions[j] = new byte[in.readByte() + 1];
      this.actions[j][0] = ticks;
      in.readFully(this.actions[j], 1, this.actions[j].length - 1);
    }
  }

  /**
   * Frame shown at index of action; an action the kind lacks shows frame 0.
   */
  public final int getFrame(int action, int index) {
    if (action < 0 || action >= this.actions.length) {
      return 0;
    }
    return this.actions[action][1 + index];
  }

  /**
   * Steps anim = {frame, action, index, tick}. Returns true when the action has played to its
   * end: on every call after the last frame when not looping, and on each wrap when looping.
   */
  public final boolean advance(int[] anim, boolean loop) {
    if (anim[1] < 0 || anim[1] >= this.actions.length) {
      return true;
    }
    byte[] action = this.actions[anim[1]];
    int count = action.length - 1;
    // anim[3] counts ticks, and the frame moves only when it reaches the action's tick count. With
    // ticks 3 and two frames, calls 1 and 2 return false, call 3 shows the second frame, and call
    // 6 ends the action. Without loop the index then stays on the last frame, and true comes back
    // on every third call.
    if (++anim[3] < action[0]) {
      return false;
    }
    anim[3] = 0;
    boolean ended = false;
    if (++anim[2] >= count) {
      ended = true;
      anim[2] = loop ? 0 : count - 1;
    }
    anim[0] = action[1 + anim[2]];
    return ended;
  }

  /**
   * Draws the frame's part of the actor's image with its top-left offset, mirrored when flipX.
   */
  public final void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flipX, boolean flipY) {
    short[] f = this.frameData[frame];
    Image image = GameEngine.images[actor.frames[f[0]]];
    // On its own, TRANS_MIRROR_ROT180 flips vertically; XORed with TRANS_MIRROR it gives
    // TRANS_ROT180, which is both flips at once.
    int transform = (flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    if (flipY) {
      transform ^= Sprite.TRANS_MIRROR_ROT180;
    }
    // Mirrored, the region covers the reflection of its plain span about x. With dx 4 and width 20
    // at x 100, plain draws 104 to 124 and flipped draws 76 to 96.
    g.drawRegion(image, f[1], f[2], f[3], f[4], transform, flipX ? x - f[5] - f[3] : x + f[5], y + f[6],
        Graphics.TOP | Graphics.LEFT);
  }

  public final int getBodyBox(int frame, int i, boolean flip) {
    return corner(frame, 7, i, flip);
  }

  public final int getAttackBox(int frame, int i, boolean flip) {
    return corner(frame, 11, i, flip);
  }

  /**
   * Corner i of a box as an offset from the actor; mirrored in x when flip, so that x1 stays the
   * smaller side.
   */
  private int corner(int frame, int base, int i, boolean flip) {
    short[] f = this.frameData[frame];
    // Even i are the x corners. Flipped, x1 becomes minus x2 and x2 becomes minus x1, so a box
    // from -5 to 15 turns into -15 to 5, with y unchanged.
    if (flip && (i & 1) == 0) {
      return -f[base + 2 - i];
    }
    return f[base + i];
  }
}
