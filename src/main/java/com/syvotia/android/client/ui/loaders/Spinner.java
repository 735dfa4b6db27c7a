/*
 * Draws a looping loader animation: a blob that morphs through a sequence of shapes inside a ring
 * that morphs between two outlines, with their colors cycling alongside. The first constructor
 * builds unit-scale path and color tables of 128 frames that every instance shares. onLayout
 * scales each instance's own copies of those paths to its width. While the view is attached,
 * doFrame invalidates on every vsync, and dispatchDraw picks an eased frame index into the tables
 * and turns the whole view a quarter turn once per cycle. A nonzero mSolidColor replaces the
 * cycling colors.
 */
package com.syvotia.android.client.ui.loaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.widget.FrameLayout;

import com.syvotia.android.client.svg.SvgPath;

public class Spinner extends FrameLayout implements Choreographer.FrameCallback {

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the redraw loop; doFrame re-posts itself, so this one post keeps frames coming
        // until the view is detached.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop; without this the Choreographer would keep calling back and invalidating
        // a view that is no longer on screen.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    /**
     * Splits a packed 32-bit color into its four bytes, lowest byte first, so that two colors can
     * be blended channel by channel.
     */
    class Color {
        int mC1, mC2, mC3, mC4;

        Color(int c) {
            mC1 = (c >>> 0) & 0xFF;
            mC2 = (c >>> 8) & 0xFF;
            mC3 = (c >>> 16) & 0xFF;
            mC4 = (c >>> 24) & 0xFF;
        }

        /**
         * Blends each byte linearly, with t=0 giving this color and t=1 the argument; e.g.
         * channels 0xCC and 0x87 at t=0.5 give (int)(204*0.5+135*0.5)=169. Each channel stays
         * within a byte only while t is in [0,1].
         */
        public int interpolate(Color color, float t) {
            int c1 = (int)(mC1 * (1 - t) + color.mC1 * t);
            int c2 = (int)(mC2 * (1 - t) + color.mC2 * t);
            int c3 = (int)(mC3 * (1 - t) + color.mC3 * t);
            int c4 = (int)(mC4 * (1 - t) + color.mC4 * t);
            // Shifting a top byte of 0x80 or more into bit 24 yields a negative int, which is
            // still the correct packed color.
            return c1 | c2 << 8 | c3 << 16 | c4 << 24;
        }
    }

    /**
     * Number of precomputed frames; every table below is indexed from 0 to 127.
     */
    static final int mAnimationLength = 128;
    /**
     * Per-instance copies of the shared paths, scaled to this view's size and filled in onLayout;
     * dispatchDraw reads them, so layout has to run before drawing.
     */
    Path mBlob_transformed[] = new Path[mAnimationLength];
    Path mFrame_transformed[] = new Path[mAnimationLength];
    /**
     * Unit-scale paths and per-frame colors shared by all instances and built once by the first
     * constructor.
     */
    static Path mBlob[], mFrame[];
    static int[] mBlobColors, mFrameColors;
    /**
     * mFrameCount counts draws, mRotateAngle holds the current rotation in degrees, and mLastframe
     * holds the previous eased frame for doRotate.
     */
    int mFrameCount = 0, mRotateAngle, mLastframe;
    /**
     * When nonzero, both shapes are filled with this color instead of the colors from the cycling
     * tables.
     */
    public int mSolidColor;
    static Paint mPaint= new Paint();
    static Color mBlob1Color;
    static Color mBlob2Color;
    static Color mFrame1Color;
    static Color mFrame2Color;

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tables are static, so every instance after the first skips the build.
        if (mBlob != null)
            return;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mBlob = new Path[mAnimationLength];
        mFrame = new Path[mAnimationLength];

        // Keyframes run 5, 4, 3, 2, 1 and back up to 4, so wrapping from the last one to the first
        // continues the loop smoothly. The 1/3072 factor scales the coordinates down.
        SvgPath[] blob = {
            new SvgPath(pathBlob5, 1f / 3072),
            new SvgPath(pathBlob4, 1f / 3072),
            new SvgPath(pathBlob3, 1f / 3072),
            new SvgPath(pathBlob2, 1f / 3072),
            new SvgPath(pathBlob1, 1f / 3072),
            new SvgPath(pathBlob2, 1f / 3072),
            new SvgPath(pathBlob3, 1f / 3072),
            new SvgPath(pathBlob4, 1f / 3072),
        };

        SvgPath svgFrameA = new SvgPath(frameA, 1f / 3072);
        SvgPath svgFrameB = new SvgPath(frameB, 1f / 3072);

        for (int i = 0; i < mBlob.length; i++) {
            // Spreads the 128 frames over 8 keyframes, 16 frames per segment; i=20 gives k=1.25,
            // p1=1, p2=2 and t=0.25, while i=127 gives p1=7 and p2 wraps to 0.
            float k = (blob.length * i) / (float)mBlob.length;
            int p1 = (int)k;
            int p2 = (p1 + 1) % blob.length;
            float t = k - p1;
            mBlob[i] = SvgPath.interpolatePath(blob[p1], blob[p2], t);
        }

        for (int i = 0; i < mFrame.length; i++) {
            // The first half morphs frameA into frameB with t=i/64, and the second half goes back
            // with t=(i%64)/64. So i=64 is exactly frameB, and i=127 stops 1/64 short of frameA,
            // which frame 0 then reaches.
            if (i < mFrame.length / 2)
                mFrame[i] = SvgPath.interpolatePath(svgFrameA, svgFrameB, i / (float)(mFrame.length / 2));
            else
                mFrame[i] = SvgPath.interpolatePath(svgFrameB, svgFrameA, (i % (mFrame.length / 2)) / (float)(mFrame.length / 2));
        }

        mBlob1Color = new Color(0xFFCCCCCC);
        mBlob2Color = new Color(0xFF878C95);
        mFrame1Color = new Color(0xFF878C95);
        mFrame2Color = new Color(0x33A5A7AD);

        mFrameColors = new int[mAnimationLength];
        mBlobColors = new int[mAnimationLength];

        // Colors use the same half-and-half ping-pong: the blob goes from mBlob1Color to
        // mBlob2Color and back, and the ring from mFrame2Color to mFrame1Color and back.
        // mFrame2Color has a different top byte, so the ring's alpha changes too.
        for (int frame = 0; frame < mAnimationLength; frame++) {
            int b_color;
            if (frame < mAnimationLength / 2)
                b_color = mBlob1Color.interpolate(mBlob2Color, (frame % (mAnimationLength / 2)) / (float)(mAnimationLength / 2));
            else
                b_color = mBlob2Color.interpolate(mBlob1Color, (frame % (mAnimationLength / 2)) / (float)(mAnimationLength / 2));

            int o_color;
            if (frame < mAnimationLength / 2)
                o_color = mFrame2Color.interpolate(mFrame1Color, (frame % (mAnimationLength / 2)) / (float)(mAnimationLength / 2));
            else
                o_color = mFrame1Color.interpolate(mFrame2Color, (frame % (mAnimationLength / 2)) / (float)(mAnimationLength / 2));
            mFrameColors[frame] = o_color;
            mBlobColors[frame] = b_color;
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Re-posting on each vsync keeps the animation running; invalidate then leads to
        // dispatchDraw.
        Choreographer.getInstance().postFrameCallback(this);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Uses the width for both scale axes, so the shapes keep their aspect ratio and the height
        // is ignored. The paths are rebuilt on every layout pass, even when the size has not
        // changed.
        Matrix matrix = new Matrix();
        matrix.setScale((float) getWidth(), (float) getWidth());
        matrix.postTranslate(getWidth() * 0.5f, getWidth() * 0.5f);
        for (int i = 0; i < mBlob.length; i++) {
            mBlob_transformed[i] = new Path();
            mBlob[i].transform(matrix, mBlob_transformed[i]);
        }
        for (int i = 0; i < mFrame.length; i++) {
            mFrame_transformed[i] = new Path();
            mFrame[i].transform(matrix, mFrame_transformed[i]);
        }
    }

    // Maps a linear frame index onto a sine-squared ease curve.
    int easeFrame(int frame_t, int frame_count) {
        // For frame_t in [0, frame_count) the result stays in [0, frame_count), so it is always a
        // valid table index. For example, 32 of 128 gives sin(π/8)²≈0.146, which becomes 18, and
        // 64 maps to 64; the motion is slow near both ends.
        float t = frame_t / (float)frame_count;
        float v = (float)Math.sin(t * Math.PI / 2);
        v *= v;
        return (int)(v * frame_count);
    }

    /**
     * Returns true only on the draw where the eased frame crosses from below 64 to 64 or above,
     * which happens once per pass through the table; mLastframe is updated either way.
     */
    boolean doRotate(int frame) {
        if (mLastframe < mAnimationLength / 2 && frame >= mAnimationLength / 2) {
            mLastframe = frame;
            return true;
        }
        mLastframe = frame;
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Advances 4 linear steps per draw, so one pass through the 128 frames takes 32 draws; the
        // easing then picks the table index.
        int frame = easeFrame((mFrameCount << 2) % mAnimationLength, mAnimationLength);

        // Adds a quarter turn once per pass, so the orientation keeps building up across cycles.
        if (doRotate(frame))
            mRotateAngle = (mRotateAngle + 90) % 360;

        mPaint.setColor(mSolidColor);
        // setRotation rotates the whole view as a view property, not just the content drawn on the
        // canvas.
        setRotation(mRotateAngle);

        // Zero means no solid color is set, so the table color for this frame overrides the one
        // set above.
        if (mSolidColor == 0) mPaint.setColor(mBlobColors[frame]);
        canvas.drawPath(mBlob_transformed[frame], mPaint);
        if (mSolidColor == 0) mPaint.setColor(mFrameColors[frame]);
        canvas.drawPath(mFrame_transformed[frame], mPaint);
        mFrameCount++;
    }

    /**
     * Blob keyframe outlines in SVG path syntax, parsed by SvgPath in the constructor.
     */
    static String pathBlob5 = "M1039.68,1043.84C1059.11,1024.11 1148.86,933.148 1300.22,1002.66C1324.18,1013.67 1396.2,1069.46 1413.49,1151.58C1425.23,1207.34 1410.88,1363.57 1570.4,1519.62C1729.92,1675.67 1892.95,1624.79 1976.57,1672.56C2011.89,1692.74 2045.96,1718.14 2072.43,1774.1C2134.95,1906.31 2051.13,2004.57 2027.17,2029.04C2003.04,2053.68 1911.58,2130.41 1779.11,2075.21C1710.73,2046.71 1685.4,2007.52 1665.88,1965.1C1632.13,1891.76 1665.86,1724.12 1516.2,1573.26C1357.98,1413.78 1221.79,1433.36 1145.01,1419.88C1085.6,1409.45 1024.39,1354.35 1000.17,1309.08C921.822,1162.63 1019.56,1064.27 1039.68,1043.84Z";
    static String pathBlob4 = "M1074.03,1083.37C1093.45,1063.64 1184.8,970.241 1336.15,1039.75C1360.12,1050.76 1434.22,1108.41 1451.52,1190.53C1463.26,1246.3 1445.8,1395.2 1570.4,1517.1C1688.96,1633.08 1849.61,1586.81 1932.83,1634.34C1968.15,1654.52 2008.2,1679.52 2034.67,1735.48C2097.19,1867.69 2014.24,1969.47 1990.29,1993.93C1966.16,2018.58 1871.81,2092.23 1739.34,2037.03C1670.96,2008.53 1643.43,1957.22 1623.91,1914.8C1604.39,1872.38 1613.42,1677.03 1514.72,1574.19C1404.38,1459.23 1229.66,1466.38 1184.42,1458.44C1125.01,1448.01 1063.05,1391.66 1038.84,1346.4C960.484,1199.94 1053.91,1103.8 1074.03,1083.37Z";
    static String pathBlob3 = "M1178.18,1176.39C1197.6,1156.67 1282.46,1067.85 1433.81,1137.36C1457.78,1148.37 1531.73,1209.34 1549.03,1291.46C1561.77,1351.97 1543.77,1445.62 1582.24,1483.25C1635.4,1535.26 1751.88,1487.72 1844.77,1540.78C1880.09,1560.95 1910.83,1586.36 1937.3,1642.33C1999.82,1774.54 1917.13,1872.18 1893.18,1896.64C1869.05,1921.28 1775.9,1996.12 1643.43,1940.92C1575.05,1912.42 1546.27,1858.87 1526.75,1816.45C1501.08,1760.69 1525.57,1634.34 1485.46,1592.55C1447.82,1553.33 1364.97,1569.59 1277.22,1554.18C1217.81,1543.75 1157.7,1487.86 1133.48,1442.6C1055.13,1296.14 1158.05,1196.83 1178.18,1176.39Z";
    static String pathBlob2 = "M1272.77,1277.33C1292.19,1257.6 1378.78,1164.54 1530.13,1234.05C1554.1,1245.06 1601.4,1285.28 1623.81,1324.09C1637.69,1348.15 1647.5,1376.66 1668.76,1397.46C1696.11,1424.21 1728.26,1424.91 1772.07,1461.26C1796.56,1481.58 1819.72,1498.92 1843.86,1549.45C1906.9,1681.41 1812.56,1779.49 1788.61,1803.95C1764.48,1828.6 1684.28,1894.78 1549.49,1845.51C1511.52,1831.63 1469.83,1789.76 1446.64,1755.91C1437.33,1742.32 1419.24,1699.12 1405.62,1682.48C1388.05,1660.99 1348.32,1647.17 1328.18,1634.34C1302.36,1617.88 1257.69,1586.28 1233.48,1541.01C1155.12,1394.56 1252.64,1297.76 1272.77,1277.33Z";
    static String pathBlob1 = "M1380.28,1378.34C1399.7,1358.62 1436.28,1322.05 1521.28,1315.58C1547.58,1313.58 1578.73,1316.09 1620.43,1332.51C1643.04,1341.41 1667.07,1358.58 1688.22,1379.49C1695.59,1386.78 1711.84,1402.23 1732.9,1441.55C1744.54,1463.29 1752.32,1490.14 1753.26,1538.46C1754.76,1616.44 1706.36,1674.49 1682.4,1698.95C1658.27,1723.59 1599.75,1755.3 1541.43,1756.31C1501.01,1757 1469.87,1748.65 1452.03,1741.56C1432.7,1733.88 1393.07,1711.18 1379.46,1694.54C1361.88,1673.05 1342.94,1653.95 1332.81,1631.77C1320.08,1603.92 1312.29,1577.2 1312.58,1546.94C1313.63,1438.25 1360.15,1398.77 1380.28,1378.34Z";
    /**
     * Ring outlines, each made of an outer and an inner closed subpath; the constructor morphs
     * between frameA and frameB.
     */
    static String frameA = "M1535.98,304.642C2576.58,312.604 2750.74,704.043 2767.16,1536C2787.51,2567.13 2336.47,2762.81 1535.97,2766.99C490.939,2772.45 303.28,2332.43 305.05,1536.01C306.886,709.376 506.764,296.767 1535.98,304.642ZM1536.17,447.513C720.025,447.639 448.528,656.954 448.528,1535.95C448.528,2414.94 722.351,2622.89 1536.06,2622.89C2300.72,2622.89 2623.34,2450.5 2623.34,1535.61C2623.34,659.503 2352.31,447.388 1536.17,447.513Z";
    static String frameB = "M1537.63,470.455C2438.98,477.33 2589.83,815.317 2604.06,1533.67C2621.68,2424 2231,2592.96 1537.62,2596.57C632.434,2601.28 469.887,2221.35 471.419,1533.68C473.01,819.922 646.141,463.656 1537.63,470.455ZM1537.8,593.817C830.864,593.926 595.698,774.658 595.698,1533.63C595.698,2292.59 832.878,2472.14 1537.7,2472.14C2200.04,2472.14 2479.48,2323.29 2479.48,1533.34C2479.48,776.86 2244.73,593.709 1537.8,593.817Z";
}
