import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads an animated sprite description from a binary stream and draws its frames. load fills
 * tables of image parts, per-frame element lists, attack and body boxes, inline primitive shapes,
 * sequences with per-frame durations, motion bytes and an action table. paint walks one frame's
 * elements and draws each one as a clipped image region, rectangle, rounded rectangle, line or
 * ellipse, mirrored about the anchor when asked. advanceFrame steps a caller-owned four-int
 * animation state through the sequences, and the static dg must be set before any image part is
 * painted.
 */
public final class SpriteSheet {

    /**
     * Five shorts per image part: image index, source x, source y, width, height.
     */
    private short parts[];
    /**
     * Per frame, four shorts per element: flags, part id, then two values that are placement
     * offsets for image parts; for primitive shapes the first is a shape-table index.
     */
    public short[][] frameShapes;
    /**
     * Per sequence, pairs of frame id and duration in ticks.
     */
    private short[][] sequences;
    /**
     * Per frame, the edges left, top, right, bottom; all zero when the frame has no box or the
     * stored box is inverted.
     */
    private short attackBoxes[][];
    private short bodyBoxes[][];

    /**
     * Each primitive-shape table holds five shorts per entry: y offset, width, height, then the
     * high and low halves of a packed colour word.
     */
    private short rectangles[][];
    private short roundRects[][];
    private short lineShapes[][];
    private short arcShapes[][];
    /**
     * Row-major bytes, cntCols per row, with -1 throughout any row marked absent.
     */
    public byte actionTable[];
    public byte sequenceLengths[];
    /**
     * Five bytes per sequence: a value from the high nibble of a packed byte, then four optional
     * values.
     */
    public byte sequenceMotion[];
    public int flags;
    public int imageIds[];

    public final void load(DataInputStream dis)
        throws Exception
    {
        flags = dis.readInt();
        // The header gives a width code for several later fields (0 byte, 1 short, any other value
        // int, as decoded by readValue) and the counts that size the tables.
        int partType = readValue(dis, 0, true);
        int partCount = readValue(dis, 1, true);
        int boxType = readValue(dis, 0, true);
        int frameCount = readValue(dis, 1, true);
        int shapeType = readValue(dis, 0, true);
        int seqFrameType = readValue(dis, 0, true);
        int sequenceCount = readValue(dis, 1, true);
        int motionType = readValue(dis, 0, true);
        int imageCount = readValue(dis, 0, true);
        // Each count must be at least the number of elements of that primitive kind read below,
        // since the iterators index arrays of exactly these lengths.
        int cntRectangles = readValue(dis, 1, true);
        int cntRoundRects = readValue(dis, 1, true);
        int cntLineShapes = readValue(dis, 1, true);
        int cntArcShapes = readValue(dis, 1, true);
        int rItr = 0;
        int rrItr = 0;
        int lsItr = 0;
        int asItr = 0;
        rectangles = new short[cntRectangles][];
        roundRects = new short[cntRoundRects][];
        lineShapes = new short[cntLineShapes][];
        arcShapes = new short[cntArcShapes][];

        imageIds = new int[imageCount];
        for(int image = 0; image < imageCount; image++)
            imageIds[image] = dis.readUnsignedShort();
        // Parts are stored flat, so part p starts at index p*5.
        parts = new short[partCount * 5];
        for(int idx = 0; idx < partCount * 5; idx++)
            parts[idx] = (short)readValue(dis, partType, true);
        frameShapes = new short[frameCount][];
        attackBoxes = new short[frameCount][];
        bodyBoxes = new short[frameCount][];
        for(int i = 0; i < frameCount; i++)
        {
            // Read as a signed byte; masking after the shift keeps the high-nibble test positive,
            // e.g. 0xF0 read as -16 gives 255.
            int pSize = readValue(dis, 0, false);
            attackBoxes[i] = new short[4];
            bodyBoxes[i] = new short[4];
            if(((pSize >> 4) & 0xff) > 0)
            {
                for(int k = 0; k < 4; k++)
                    attackBoxes[i][k] = (short)readValue(dis, boxType, false);

                // A box whose right edge lies left of its left edge, or whose bottom lies above
                // its top, is cleared to zeros rather than kept inverted.
                if(attackBoxes[i][2] < attackBoxes[i][0] || attackBoxes[i][3] < attackBoxes[i][1])
                {
                    for(int z = 0; z < 4; z++)
                        attackBoxes[i][z] = 0;
                }
            }
            if((pSize & 0xf) > 0)
            {
                for(int k = 0; k < 4; k++)
                    bodyBoxes[i][k] = (short)readValue(dis, boxType, false);

                if(bodyBoxes[i][2] < bodyBoxes[i][0] || bodyBoxes[i][3] < bodyBoxes[i][1])
                {
                    for(int z = 0; z < 4; z++)
                        bodyBoxes[i][z] = 0;
                }
            }

            // Element count is an unsigned 16-bit value; each element takes four shorts.
            int shapeCount = readValue(dis, 1, true);
            frameShapes[i] = new short[shapeCount * 4];
            for(int j = 0; j < shapeCount; j++)
            {
                // Element layout: flags as an unsigned byte, the part id, then two signed values;
                // the part id is cast to short before the -1 to -4 tests below.
                frameShapes[i][j * 4 + 0] = (short)readValue(dis, 0, true);
                frameShapes[i][j * 4 + 1] = (short)readValue(dis, shapeType, true);
                frameShapes[i][j * 4 + 2] = (short)readValue(dis, shapeType, false);
                frameShapes[i][j * 4 + 3] = (short)readValue(dis, shapeType, false);

                // A primitive shape carries five more values inline right after its element, in
                // this order: y offset, width, height, colour high half, colour low half.
                if(frameShapes[i][j * 4 + 1] == -1)
                {
                    rectangles[rItr] = new short[5];
                    rectangles[rItr][0] = (short)readValue(dis, shapeType, false);
                    rectangles[rItr][1] = (short)readValue(dis, shapeType, false);
                    rectangles[rItr][2] = (short)readValue(dis, shapeType, false);

                    rectangles[rItr][3] = (short)readValue(dis, shapeType, false);
                    rectangles[rItr][4] = (short)readValue(dis, shapeType, false);
                    rItr++;
                }
                else if(frameShapes[i][j * 4 + 1] == -2)
                {
                    roundRects[rrItr] = new short[5];
                    roundRects[rrItr][0] = (short)readValue(dis, shapeType, false);

                    roundRects[rrItr][1] = (short)readValue(dis, shapeType, false);
                    roundRects[rrItr][2] = (short)readValue(dis, shapeType, false);
                    roundRects[rrItr][3] = (short)readValue(dis, shapeType, false);

                    roundRects[rrItr][4] = (short)readValue(dis, shapeType, false);
                    rrItr++;
                }
                else if(frameShapes[i][j * 4 + 1] == -3)
                {
                    lineShapes[lsItr] = new short[5];
                    lineShapes[lsItr][0] = (short)readValue(dis, shapeType, false);
                    lineShapes[lsItr][1] = (short)readValue(dis, shapeType, false);
                    lineShapes[lsItr][2] = (short)readValue(dis, shapeType, false);
                    lineShapes[lsItr][3] = (short)readValue(dis, shapeType, false);
                    lineShapes[lsItr][4] = (short)readValue(dis, shapeType, false);
                    lsItr++;
                }
                else if(frameShapes[i][j * 4 + 1] == -4)
                {
                    arcShapes[asItr] = new short[5];
                    arcShapes[asItr][0] = (short)readValue(dis, shapeType, false);
                    arcShapes[asItr][1] = (short)readValue(dis, shapeType, false);
                    arcShapes[asItr][2] = (short)readValue(dis, shapeType, false);
                    arcShapes[asItr][3] = (short)readValue(dis, shapeType, false);
                    arcShapes[asItr][4] = (short)readValue(dis, shapeType, false);
                    asItr++;
                }
            }
        }

        sequences = new short[sequenceCount][];
        sequenceLengths = new byte[sequenceCount];
        sequenceMotion = new byte[sequenceCount * 5];
        for(int seq = 0; seq < sequenceCount; seq++)
        {
            int cntSeqFrames = readValue(dis, 1, false);
            sequenceLengths[seq] = (byte)cntSeqFrames;
            sequences[seq] = new short[cntSeqFrames * 2];
            for(int frame = 0; frame < cntSeqFrames; frame++)
            {
                // Each sequence step is a frame id followed by its duration in ticks as a signed
                // byte.
                sequences[seq][frame * 2] = (short)readValue(dis, seqFrameType, false);
                sequences[seq][frame * 2 + 1] = (short)readValue(dis, 0, false);
            }

            // The high nibble becomes motion slot 0; a nonzero low nibble means four more motion
            // values follow, otherwise slots 1 to 4 stay 0.
            int packedMotion = readValue(dis, 0, false);
            sequenceMotion[seq * 5 + 0] = (byte)((packedMotion & 0xf0) >> 4);
            if((packedMotion & 0xf) != 0)
            {
                for(int frame = 1; frame < 5; frame++)
                {
                    sequenceMotion[seq * 5 + frame] = (byte)readValue(dis, motionType, false);
                }

            }
        }

        // A short is skipped; the stored column count includes the leading presence column, hence
        // the minus one.
        dis.readShort();
        int cntCols = dis.readByte() - 1;
        int cntRows = dis.readByte();
        actionTable = new byte[cntRows * cntCols];
        for(int mItr = 0, row = 0; row < cntRows; row++)
        {
            boolean rowPresent = false;
            for(int col = 0; col < cntCols; col++)
            {
                // Each row starts with a presence byte read alongside column 0. A present row then
                // reads one byte per column, so it takes cntCols+1 bytes; an absent row takes one
                // byte and fills -1.
                if(col == 0)
                    rowPresent = dis.readByte() == 1;
                if(rowPresent)
                    actionTable[mItr++] = dis.readByte();
                else
                    actionTable[mItr++] = -1;
            }
        }

    }

    /**
     * Width is chosen by type: 0 a byte, 1 a short, any other value a signed int; the unsigned
     * flag only affects the byte and short widths.
     */
    private static int readValue(DataInputStream dis, int type, boolean unsigned)
        throws IOException
    {
        if(type == 0)
        {
            if(unsigned)
                return dis.readUnsignedByte();
            else
                return dis.readByte();
        }
        if(type == 1)
        {
            if(unsigned)
                return dis.readUnsignedShort();
            else
                return dis.readShort();
        } else
        {
            return dis.readInt() ;
        }
    }

    /**
     * Frame ids are taken as unsigned bytes, so a stored -1 yields 255.
     */
    public final int getSequenceFrame(int seq, int frame)
    {
        return sequences[seq][frame << 1] & 0xff;
    }

    /**
     * seqState holds the current frame id, sequence index, position within the sequence and ticks
     * spent at that position. Each call adds one tick. Only when the ticks reach the position's
     * duration does it move on, reset the ticks and refresh the frame id. Returns true when the
     * step passes the last position: it wraps to 0 when looping, otherwise it stays on the last
     * position. Example: a sequence of length 3 at position 2 moves to 3, which exceeds 2, so with
     * loop it returns to 0.
     */
    public final boolean advanceFrame(int seqState[], boolean loop)
    {
        seqState[3]++;
        if(seqState[3] < sequences[seqState[1]][(seqState[2] << 1) + 1])
            return false;
        seqState[2]++;
        boolean isLastFrame = false;
        if(seqState[2] > sequenceLengths[seqState[1]] - 1)
        {
            if(loop)
                seqState[2] = 0;
            else
                seqState[2]--;
            isLastFrame = true;
        }
        seqState[0] = getSequenceFrame(seqState[1], seqState[2]);
        seqState[3] = 0;
        return isLastFrame;
    }

    /**
     * Shared Nokia graphics handle passed on by drawImageRegion; it must be assigned before paint
     * draws any image part.
     */
    public static DirectGraphics dg;

    /**
     * Draws every element of the given frame relative to anchor x,y, skipping elements that lie
     * wholly outside the clip rectangle read at the start.
     */
    public final void paint(Graphics g, Image images[], int x, int y, int frame, boolean mirrorX, boolean mirrorY)
    {
        short element[] = frameShapes[frame];
        int elemItr = 0;
        int partId = 0;
        int num = 0;

        int sx = 0;
        int sy = 0;
        // Read once before drawing, because drawTile replaces the clip while drawing each image
        // part.
        int screenWidth = g.getClipWidth();
        int screenHeight = g.getClipHeight();

        while(elemItr < element.length)
        {
            partId = element[elemItr + 1];
            int partIndex = partId * 5;
            if(partId == -1)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = rectangles[num][0];
                int fW = rectangles[num][1];
                int fH = rectangles[num][2];
                // Mirroring reflects the shape about the anchor: with x 100, offset 10 and width
                // 20 it covers 70..90 instead of 110..130.
                int drawX = mirrorX ? x - sx - fW : x + sx;
                int drawY = mirrorY ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    // The two stored halves form one int, shifted right by 4 to give the colour,
                    // with bit 0 choosing fill over outline. Example: halves 0x000F and 0xFFF1
                    // give 0x000FFFF1, colour 0x0000FFFF, filled.
                    int color = ((rectangles[num][3] << 16) & 0xffff0000) | ((rectangles[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.fillRect(drawX, drawY, fW, fH);
                    else
                        g.drawRect(drawX, drawY, fW, fH);
                }
            } else
            if(partId == -2)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = roundRects[num][0];
                int fW = roundRects[num][1];
                int fH = roundRects[num][2];
                int drawX = mirrorX ? x - sx - fW : x + sx;
                int drawY = mirrorY ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    int color = ((roundRects[num][3] << 16) & 0xffff0000) | ((roundRects[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.fillRoundRect(drawX, drawY, fW, fH, 10, 10);
                    else
                        g.drawRoundRect(drawX, drawY, fW, fH, 10, 10);
                }
            } else
            if(partId == -3)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = lineShapes[num][0];
                int fW = lineShapes[num][1];
                int fH = lineShapes[num][2];
                int drawX = mirrorX ? x - sx - fW : x + sx;
                int drawY = mirrorY ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    // For lines, the shape's width and height are the x and y extents from the
                    // start point.
                    int color = ((lineShapes[num][3] << 16) & 0xffff0000) | ((lineShapes[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.drawLine(drawX, drawY, drawX + fW, drawY + fH);
                    else
                        g.drawLine(drawX, drawY, drawX + fW, drawY + fH);
                }
            } else
            if(partId == -4)
            {
                // Arcs always sweep the full 360 degrees, so each one is a whole ellipse inside
                // its width by height box.
                int arcAngleStart = 0;
                int arcAngleSweep = 360;
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = arcShapes[num][0];
                int fW = arcShapes[num][1];
                int fH = arcShapes[num][2];
                int drawX = mirrorX ? x - sx - fW : x + sx;
                int drawY = mirrorY ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    int color = ((arcShapes[num][3] << 16) & 0xffff0000) | ((arcShapes[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.fillArc(drawX, drawY, fW, fH, arcAngleStart, arcAngleSweep);
                    else
                        g.drawArc(drawX, drawY, fW, fH, arcAngleStart, arcAngleSweep);
                }
            } else
            {
                // image part: bit 0 flips horizontally, bit 1 vertically, bit 2 rotates
                int flags = element[elemItr + 0] & 0xff;
                // For image parts, the element's third and fourth values place the part, while the
                // part table supplies the source region.
                int tile = parts[partIndex + 0];
                sx = parts[partIndex + 1];
                sy = parts[partIndex + 2];
                int fW = parts[partIndex + 3];
                int fH = parts[partIndex + 4];
                // The frame-level mirror and the element's own flip flag cancel each other when
                // both are set.
                boolean flipH = mirrorX ^ (flags & 1) != 0;
                boolean flipV = mirrorY ^ (flags & 2) != 0;
                boolean rotate = (flags & 4) != 0;
                int posX = mirrorX ? x - element[elemItr + 2] : x + element[elemItr + 2];
                int posY = mirrorY ? y - element[elemItr + 3] : y + element[elemItr + 3];
                // A rotated region swaps its on-screen width and height.
                int rotW = rotate ? fH : fW;
                int rotH = rotate ? fW : fH;
                // Flipped or rotated regions extend left or up from the placement point, so the
                // drawing corner is pulled back by their extent.
                int drawX = posX - (flipH ^ rotate ? rotW : 0);
                int drawY = posY - (flipV ? rotH : 0);
                if(Actor.rectsIntersect(drawX, drawY, rotW, rotH, 0, 0, screenWidth, screenHeight))
                {
                    int transform;
                    // These codes match the cases in drawTile: 0 none, 1 vertical flip, 2
                    // horizontal flip, 3 both, 4 to 7 the rotated variants.
                    if(rotate)
                        transform = (flipH ? 0 : 1) + (flipV ? 2 : 0) + 4;
                    else
                        transform = (flipH ? 2 : 0) + (flipV ? 1 : 0);
                    drawImageRegion(g, images[tile], sx, sy, fW, fH, transform, drawX, drawY, 0);
                }
            }
            // Every element, image or primitive, is four shorts wide.
            elemItr += 4;
        }
    }

    /**
     * Returns one box edge, indexed left, top, right, bottom. When flipped, left and right swap
     * and are negated, e.g. -5..10 becomes -10..5; top and bottom are unchanged.
     */
    public final short getAttackBoxEdge(int index, int side, boolean flip)
    {
        if(flip)
        {
            if(side == 0)
                return (short)-attackBoxes[index][2];
            if(side == 2)
                return (short)-attackBoxes[index][0];
        }
        return attackBoxes[index][side];
    }

    /**
     * Same mirroring rule as for attack boxes, applied to body boxes.
     */
    public final short getBodyBoxEdge(int index, int side, boolean flip)
    {
        if(flip)
        {
            if(side == 0)
                return (short)-bodyBoxes[index][2];
            if(side == 2)
                return (short)-bodyBoxes[index][0];
        }
        return bodyBoxes[index][side];
    }


    /**
     * Draws the w by h region at sx,sy of an image of the given width and height, transformed by
     * tr, at x,y. It clips to the destination rectangle and draws the whole image offset so that
     * only the chosen region shows. Any tr outside 0..7 throws IllegalArgumentException.
     */
    public static void drawTile(DirectGraphics dg, Graphics g, Image img, int width, int height, int sx, int sy, int w, int h, int tr, int x, int y, int anc)
    {
        boolean rot = (tr & 4) != 0;
        // The anchor uses the unswapped sizes, because computeAnchor does its own swap for rotated
        // transforms.
        int tmp = computeAnchor(anc, tr, w, h);
        int ancX = (short)((tmp >> 16) & 0xffff);
        int ancY = (short)(tmp & 0xffff);
        if(rot)
        {
            tmp = w;
            w = h;
            h = tmp;
        }
        x -= ancX;
        y -= ancY;
        g.setClip(x, y, w, h);
        switch(tr)
        {
        default:
            throw new IllegalArgumentException();

        case 0:
            // Example: with sx 16 and x 50 the image is placed at 34, so source column 16 lands on
            // the clip's left edge.
            dg.drawImage(img, x - sx, y - sy, 0, 0);
            break;

        case 1:
            dg.drawImage(img, x - sx, y - (height - sy - h), 0, DirectGraphics.FLIP_VERTICAL);
            break;

        case 2:
            // After a horizontal flip the region's left edge sits at width-sx-w; for width 64, sx
            // 16 and w 8 the image is placed at x-40.
            dg.drawImage(img, x - (width - sx - w), y - sy, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;

        case 3:
            dg.drawImage(img, x - (width - sx - w), y - (height - sy - h), 0, 180);
            break;

        case 4:
            // Rotated cases use the swapped w and h, and the source axes trade places, so sy
            // offsets x and sx offsets y.
            dg.drawImage(img, x - sy, y - sx, 0, DirectGraphics.FLIP_HORIZONTAL | 270);
            break;

        case 5:
            dg.drawImage(img, x - (height - sy - w), y - sx, 0, 270);
            break;

        case 6:
            dg.drawImage(img, x - sy, y - (width - sx - h), 0, 90);
            break;

        case 7:
            dg.drawImage(img, x - (height - sy - w), y - (width - sx - h), 0, DirectGraphics.FLIP_HORIZONTAL | 90);
            break;
        }
        // The clip is reset to a fixed rectangle rather than restored, so any clip the caller had
        // set is not kept.
        g.setClip(0, 0, 176, 208);
    }



    /**
     * Passes the static dg and the image's own dimensions on to drawTile.
     */
    private static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int tr, int x, int y, int anc)
    {
        drawTile(dg, g, img, img.getWidth(), img.getHeight(), sx, sy, w, h, tr, x, y, anc);
    }

    /**
     * Returns the anchor offset packed with x in the high 16 bits and y in the low 16, using
     * swapped sizes when tr has bit 2 set; BASELINE is rejected. Example: HCENTER|BOTTOM with w
     * 10, h 6 and no rotation gives 5<<16 | 6, and anc 0 gives 0.
     */
    public static int computeAnchor(int anc, int tr, int w, int h)
    {
        int ancX = 0;
        int ancY = 0;
        boolean rot = (tr & 4) != 0;
        if(rot)
        {
            int tmp = w;
            w = h;
            h = tmp;
        }
        if((anc & Graphics.BASELINE) != 0)
            throw new IllegalArgumentException();
        if((anc & Graphics.HCENTER) != 0)
            ancX = w >> 1;
        else
        if((anc & Graphics.RIGHT) != 0)
            ancX = w;
        if((anc & Graphics.VCENTER) != 0)
            ancY = h >> 1;
        else
        if((anc & Graphics.BOTTOM) != 0)
            ancY = h;
        return ancX << 16 | ancY;
    }


}
