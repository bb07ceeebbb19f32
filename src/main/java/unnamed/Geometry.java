/*
 * Wraps one SpriteData for a single sprite. It tracks which animation and frame are playing, draws
 * the current frame with optional flipping, and reports body and hit boxes shifted by offsetX and
 * offsetY for collision tests. setAnimation picks an animation and advanceAnim steps it once per
 * tick. The drawing and bounds methods read the resulting frame number from animState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//动画造型与碰撞框
public class Geometry {
    public int offsetX; //整体偏移量
    public int offsetY;
    public int groundY;
    public SpriteData frames; //该动画所采用的造型数据
    private int forcedFrame = -1;
    private int[] animState = new int[4];   //0当前帧 1当前动画 2动画内序号
    private boolean hidden;
    public boolean finished;
    public Image[] images;
    
    public boolean collisionDisabled;
    public boolean looping = true;   //循环播放
    private short[] bodyBounds = new short[4];
       
    private short[] hitBounds = new short[4];
    
    /**
     * Set by setAnimation so the next advanceAnim is skipped and the first frame of a new
     * animation stays up for a full tick.
     */
    private boolean justChanged;

    //切换动画
    public final void setAnimation(int index, boolean force, boolean loop) {
        // Asking for the animation already playing does nothing unless forced, so calling this
        // every tick does not restart it.
        if (!force && index == this.animState[1]) {
            return;
        }
        this.animState[1] = index;
        animState[3] = 0;
        animState[2] = 0;
        animState[0] = frames.getFrame(animState[1], animState[2]);
        finished = false;
        forcedFrame = -1;
        looping = loop;
        justChanged = true;
    }
     

    public final void advanceAnim() {
        if (justChanged) {
            justChanged = false;
            return;
        }
        finished = frames.advance(animState, looping);
    }

    //绘制当前帧
    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        if (hidden) {
            return;
        }
        drawFrame(g, x, y, forcedFrame != -1 ? forcedFrame : animState[0], flipX, flipY);
    }

    //绘制指定帧
    public final void drawFrame(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
        if (hidden) {
            return;
        }
        frames.draw(g, images, x, y, frame, flipX, flipY);
    }

    public final int getAnimation() {
        return animState[1];
    }

    public final int getFrame() {
        return animState[0];
    }

    //当前帧的第一组范围框（加上偏移量）
    public final short[] getBodyBounds(boolean mirror) {
        int frame = animState[0];
        bodyBounds[0] = (short) (offsetX + frames.getBodyBox(frame, 0, mirror));
        bodyBounds[1] = (short) (offsetY + frames.getBodyBox(frame, 1, mirror));
        bodyBounds[2] = (short) (offsetX + frames.getBodyBox(frame, 2, mirror));
        bodyBounds[3] = (short) (offsetY + frames.getBodyBox(frame, 3, mirror));
        return bodyBounds;
    }

    //当前帧的第二组范围框（加上偏移量）
    public final short[] getHitBounds(boolean mirror) {
        int frame = animState[0];
        hitBounds[0] = (short) (offsetX + frames.getHitBox(frame, 0, mirror));
        hitBounds[1] = (short) (offsetY + frames.getHitBox(frame, 1, mirror));
        hitBounds[2] = (short) (offsetX + frames.getHitBox(frame, 2, mirror));
        hitBounds[3] = (short) (offsetY + frames.getHitBox(frame, 3, mirror));
        return hitBounds;
    }

    //两个范围框是否相交（不可碰撞或隐藏时为否）
    public final boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (collisionDisabled || hidden) {
            return false;
        }
        // A box whose corners coincide, with zero width and zero height, never collides.
        if (top1 == bottom1 && left1 == right1 || top2 == bottom2 && left2 == right2) {
            return false;
        }
        // The comparisons are strict, so boxes that only share an edge do not overlap: a right1 of
        // 10 against a left2 of 10 fails 10 < 10.
        return top2 < bottom1 && left2 < right1 && bottom2 > top1 && right2 > left1;
    }


    //矩形(x,y,w,h)相交判断，边界相接也算相交
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
                // With x1 of 0 and w1 of 10, a second rectangle at x2 of 10 still passes, since 10
                // <= 10.
                return (y2 + h2 >= y1 &&
                    y2 <= y1 + h1 &&
                    x2 + w2 >= x1 &&
                    x2 <= x1 + w1);
	}
        
        

    /**
     * Returns to animation 0 without asking frames for its first frame, and leaves finished and
     * looping unchanged.
     */
    public final void resetAnimation() {
        this.animState[0] = 0;
        this.animState[1] = 0;
        this.animState[2] = 0;
        this.animState[3] = 0;
        this.justChanged = false;
    }
}
