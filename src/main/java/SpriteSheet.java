import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private short transforms[];
    public short[][] elements;
    private short[][] sequences;
    private short offsetsA[][];
    private short offsetsB[][];

    private short rectangles[][];
    private short roundRects[][];
    private short lineShapes[][];
    private short arcShapes[][];
    public byte maskData[];
    public byte frameCounts[];
    public byte frameFlags[];
    public int version;
    public int frameOffsets[];

    public final void load(DataInputStream dis)
        throws Exception
    {
        version = dis.readInt();
        int ptShift = readValue(dis, 0, true);
        int ptCount = readValue(dis, 1, true);
        int relShift = readValue(dis, 0, true);
        int imgShift = readValue(dis, 1, true);
        int elemShift = readValue(dis, 0, true);
        int seqShift = readValue(dis, 0, true);
        int imgCount = readValue(dis, 1, true);
        int seqFlagShift = readValue(dis, 0, true);
        int cntFrames = readValue(dis, 0, true);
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

        frameOffsets = new int[cntFrames];
        for(int frame = 0; frame < cntFrames; frame++)
            frameOffsets[frame] = dis.readUnsignedShort();
        transforms = new short[ptCount * 5];
        for(int idx = 0; idx < ptCount * 5; idx++)
            transforms[idx] = (short)readValue(dis, ptShift, true);
        elements = new short[imgShift][];
        offsetsA = new short[imgShift][];
        offsetsB = new short[imgShift][];
        for(int i = 0; i < imgShift; i++)
        {
            int pSize = readValue(dis, 0, false);
            offsetsA[i] = new short[4];
            offsetsB[i] = new short[4];
            if(((pSize >> 4) & 0xff) > 0)
            {
                for(int k = 0; k < 4; k++)
                    offsetsA[i][k] = (short)readValue(dis, relShift, false);

                if(offsetsA[i][2] < offsetsA[i][0] || offsetsA[i][3] < offsetsA[i][1])
                {
                    for(int z = 0; z < 4; z++)
                        offsetsA[i][z] = 0;
                }
            }
            if((pSize & 0xf) > 0)
            {
                for(int k = 0; k < 4; k++)
                    offsetsB[i][k] = (short)readValue(dis, relShift, false);

                if(offsetsB[i][2] < offsetsB[i][0] || offsetsB[i][3] < offsetsB[i][1])
                {
                    for(int z = 0; z < 4; z++)
                        offsetsB[i][z] = 0;
                }
            }

            int shapeCount = readValue(dis, 1, true);
            elements[i] = new short[shapeCount * 4];
            for(int j = 0; j < shapeCount; j++)
            {
                elements[i][j * 4 + 0] = (short)readValue(dis, 0, true);
                elements[i][j * 4 + 1] = (short)readValue(dis, elemShift, true);
                elements[i][j * 4 + 2] = (short)readValue(dis, elemShift, false);
                elements[i][j * 4 + 3] = (short)readValue(dis, elemShift, false);

                if(elements[i][j * 4 + 1] == -1)
                {
                    rectangles[rItr] = new short[5];
                    rectangles[rItr][0] = (short)readValue(dis, elemShift, false);
                    rectangles[rItr][1] = (short)readValue(dis, elemShift, false);
                    rectangles[rItr][2] = (short)readValue(dis, elemShift, false);

                    rectangles[rItr][3] = (short)readValue(dis, elemShift, false);
                    rectangles[rItr][4] = (short)readValue(dis, elemShift, false);
                    rItr++;
                }
                else if(elements[i][j * 4 + 1] == -2)
                {
                    roundRects[rrItr] = new short[5];
                    roundRects[rrItr][0] = (short)readValue(dis, elemShift, false);

                    roundRects[rrItr][1] = (short)readValue(dis, elemShift, false);
                    roundRects[rrItr][2] = (short)readValue(dis, elemShift, false);
                    roundRects[rrItr][3] = (short)readValue(dis, elemShift, false);

                    roundRects[rrItr][4] = (short)readValue(dis, elemShift, false);
                    rrItr++;
                }
                else if(elements[i][j * 4 + 1] == -3)
                {
                    lineShapes[lsItr] = new short[5];
                    lineShapes[lsItr][0] = (short)readValue(dis, elemShift, false);
                    lineShapes[lsItr][1] = (short)readValue(dis, elemShift, false);
                    lineShapes[lsItr][2] = (short)readValue(dis, elemShift, false);
                    lineShapes[lsItr][3] = (short)readValue(dis, elemShift, false);
                    lineShapes[lsItr][4] = (short)readValue(dis, elemShift, false);
                    lsItr++;
                }
                else if(elements[i][j * 4 + 1] == -4)
                {
                    arcShapes[asItr] = new short[5];
                    arcShapes[asItr][0] = (short)readValue(dis, elemShift, false);
                    arcShapes[asItr][1] = (short)readValue(dis, elemShift, false);
                    arcShapes[asItr][2] = (short)readValue(dis, elemShift, false);
                    arcShapes[asItr][3] = (short)readValue(dis, elemShift, false);
                    arcShapes[asItr][4] = (short)readValue(dis, elemShift, false);
                    asItr++;
                }
            }
        }

        sequences = new short[imgCount][];
        frameCounts = new byte[imgCount];
        frameFlags = new byte[imgCount * 5];
        for(int seq = 0; seq < imgCount; seq++)
        {
            int cntSeqFrames = readValue(dis, 1, false);
            frameCounts[seq] = (byte)cntSeqFrames;
            sequences[seq] = new short[cntSeqFrames * 2];
            for(int frame = 0; frame < cntSeqFrames; frame++)
            {
                sequences[seq][frame * 2] = (short)readValue(dis, seqShift, false);
                sequences[seq][frame * 2 + 1] = (short)readValue(dis, 0, false);
            }

            int fPackedFlags = readValue(dis, 0, false);
            frameFlags[seq * 5 + 0] = (byte)((fPackedFlags & 0xf0) >> 4);
            if((fPackedFlags & 0xf) != 0)
            {
                for(int frame = 1; frame < 5; frame++)
                {
                    frameFlags[seq * 5 + frame] = (byte)readValue(dis, seqFlagShift, false);
                }

            }
        }

        dis.readShort();
        int cntCols = dis.readByte() - 1;
        int cntRows = dis.readByte();
        maskData = new byte[cntRows * cntCols];
        for(int mItr = 0, row = 0; row < cntRows; row++)
        {
            boolean isMaskedFrame = false;
            for(int col = 0; col < cntCols; col++)
            {
                if(col == 0)
                    isMaskedFrame = dis.readByte() == 1;
                if(isMaskedFrame)
                    maskData[mItr++] = dis.readByte();
                else
                    maskData[mItr++] = -1;
            }
        }

    }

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

    public final int getSequenceFrame(int seq, int frame)
    {
        return sequences[seq][frame << 1] & 0xff;
    }

    public final boolean advanceFrame(int seqState[], boolean loop)
    {
        seqState[3]++;
        if(seqState[3] < sequences[seqState[1]][(seqState[2] << 1) + 1])
            return false;
        seqState[2]++;
        boolean isLastFrame = false;
        if(seqState[2] > frameCounts[seqState[1]] - 1)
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

    public static DirectGraphics dg;

    public final void paint(Graphics g, Image tiles[], int x, int y, int seq, boolean h, boolean v)
    {
        short element[] = elements[seq];
        int elemItr = 0;
        int indexShift = 0;
        int num = 0;

        int sx = 0;
        int sy = 0;
        int screenWidth = g.getClipWidth();
        int screenHeight = g.getClipHeight();

        while(elemItr < element.length)
        {
            indexShift = element[elemItr + 1];
            int partIndex = indexShift * 5;
            if(indexShift == -1)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = rectangles[num][0];
                int fW = rectangles[num][1];
                int fH = rectangles[num][2];
                int drawX = h ? x - sx - fW : x + sx;
                int drawY = v ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    int color = ((rectangles[num][3] << 16) & 0xffff0000) | ((rectangles[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.fillRect(drawX, drawY, fW, fH);
                    else
                        g.drawRect(drawX, drawY, fW, fH);
                }
            } else
            if(indexShift == -2)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = roundRects[num][0];
                int fW = roundRects[num][1];
                int fH = roundRects[num][2];
                int drawX = h ? x - sx - fW : x + sx;
                int drawY = v ? y - sy - fH : y + sy;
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
            if(indexShift == -3)
            {
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = lineShapes[num][0];
                int fW = lineShapes[num][1];
                int fH = lineShapes[num][2];
                int drawX = h ? x - sx - fW : x + sx;
                int drawY = v ? y - sy - fH : y + sy;
                if(Actor.rectsIntersect(drawX, drawY, fW, fH, 0, 0, screenWidth, screenHeight))
                {
                    int color = ((lineShapes[num][3] << 16) & 0xffff0000) | ((lineShapes[num][4] << 0)  & 0x0000ffff);
                    g.setColor(color >> 4);
                    if((color & 1) != 0)
                        g.drawLine(drawX, drawY, drawX + fW, drawY + fH);
                    else
                        g.drawLine(drawX, drawY, drawX + fW, drawY + fH);
                }
            } else
            if(indexShift == -4)
            {
                int arcAngleStart = 0;
                int arcAngleSweep = 360;
                num = element[elemItr + 2];
                sx = element[elemItr + 3];
                sy = arcShapes[num][0];
                int fW = arcShapes[num][1];
                int fH = arcShapes[num][2];
                int drawX = h ? x - sx - fW : x + sx;
                int drawY = v ? y - sy - fH : y + sy;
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
                int tile = transforms[partIndex + 0];
                sx = transforms[partIndex + 1];
                sy = transforms[partIndex + 2];
                int fW = transforms[partIndex + 3];
                int fH = transforms[partIndex + 4];
                boolean flipH = h ^ (flags & 1) != 0;
                boolean flipV = v ^ (flags & 2) != 0;
                boolean rotate = (flags & 4) != 0;
                int posX = h ? x - element[elemItr + 2] : x + element[elemItr + 2];
                int posY = v ? y - element[elemItr + 3] : y + element[elemItr + 3];
                int rotW = rotate ? fH : fW;
                int rotH = rotate ? fW : fH;
                int drawX = posX - (flipH ^ rotate ? rotW : 0);
                int drawY = posY - (flipV ? rotH : 0);
                if(Actor.rectsIntersect(drawX, drawY, rotW, rotH, 0, 0, screenWidth, screenHeight))
                {
                    int transform;
                    if(rotate)
                        transform = (flipH ? 0 : 1) + (flipV ? 2 : 0) + 4;
                    else
                        transform = (flipH ? 2 : 0) + (flipV ? 1 : 0);
                    drawTileBorder(g, tiles[tile], sx, sy, fW, fH, transform, drawX, drawY, 0);
                }
            }
            elemItr += 4;
        }
    }

    public final short getOffsetA(int index, int side, boolean flip)
    {
        if(flip)
        {
            if(side == 0)
                return (short)-offsetsA[index][2];
            if(side == 2)
                return (short)-offsetsA[index][0];
        }
        return offsetsA[index][side];
    }

    public final short getOffsetB(int index, int side, boolean flip)
    {
        if(flip)
        {
            if(side == 0)
                return (short)-offsetsB[index][2];
            if(side == 2)
                return (short)-offsetsB[index][0];
        }
        return offsetsB[index][side];
    }


    public static void drawTile(DirectGraphics dg, Graphics g, Image img, int width, int height, int sx, int sy, int w, int h, int tr, int x, int y, int anc)
    {
        boolean rot = (tr & 4) != 0;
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
            dg.drawImage(img, x - sx, y - sy, 0, 0);
            break;

        case 1:
            dg.drawImage(img, x - sx, y - (height - sy - h), 0, 2 << 13);
            break;

        case 2:
            dg.drawImage(img, x - (width - sx - w), y - sy, 0, 1 << 13);
            break;

        case 3:
            dg.drawImage(img, x - (width - sx - w), y - (height - sy - h), 0, 180);
            break;

        case 4:
            dg.drawImage(img, x - sy, y - sx, 0, 1 << 13 | 270);
            break;

        case 5:
            dg.drawImage(img, x - (height - sy - w), y - sx, 0, 270);
            break;

        case 6:
            dg.drawImage(img, x - sy, y - (width - sx - h), 0, 90);
            break;

        case 7:
            dg.drawImage(img, x - (height - sy - w), y - (width - sx - h), 0, 1 << 13 | 90);
            break;
        }
        g.setClip(0, 0, 176, 208);
    }



    private static void drawTileBorder(Graphics g, Image img, int sx, int sy, int w, int h, int tr, int x, int y, int anc)
    {
        drawTile(dg, g, img, img.getWidth(), img.getHeight(), sx, sy, w, h, tr, x, y, anc);
    }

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
        if((anc & 0x40) != 0)
            throw new IllegalArgumentException();
        if((anc & 1) != 0)
            ancX = w >> 1;
        else
        if((anc & 8) != 0)
            ancX = w;
        if((anc & 2) != 0)
            ancY = h >> 1;
        else
        if((anc & 0x20) != 0)
            ancY = h;
        return ancX << 16 | ancY;
    }


}
