/*
 * Draws the sub-categories of one top-level category as a three-column grid, each item an icon
 * above a centred label, and maps tap coordinates back to the tapped item's class ID. SetWidth
 * must be called first, because it sets the horizontal gaps that drawing, GetHeight's layout and
 * GetClassID all use. Items are added with AddClassName into two parallel lists. The owner sizes
 * the view from GetHeight once all items are in. Icons are read from PicDir/cls/<ClassID>.jpg.
 */
package com.gartato.presentapp.main.cls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.gartato.presentapp.common.GlobalData;

import java.io.File;
import java.util.ArrayList;

public class MainClassButtonContainer extends View {

    /**
     * Cell and icon sizes are given in dp and scaled to pixels by ScreenDensity.
     */
    final float ItemWidth = 80 * GlobalData.ScreenDensity;
    final float ItemHeight = 90 * GlobalData.ScreenDensity;
    final float HeightDivide = 20 * GlobalData.ScreenDensity;
    final float ImageSize = 40 * GlobalData.ScreenDensity;

    /**
     * Horizontal layout values, set by SetWidth and 0 until then.
     */
    float side_divide;
    float mid_divide;
    float space;

    public MainClassButtonContainer(Context context) {
        super(context);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty container draws nothing.
        int len = ClassNames.size();
        if (len == 0)return;

        Paint text_paint = new Paint();
        text_paint.setAntiAlias(true);
        text_paint.setColor(Color.parseColor("#666666"));
        text_paint.setTextSize(12 * GlobalData.ScreenDensity);
        text_paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = text_paint.getFontMetrics();

        // Items are laid out in a grid of three columns
        for (int i=0;i<len;i++)
        {
            String ClassName = ClassNames.get(i);

            // Item index 4, for example, lands in row 1, column 1.
            int row = i / 3;
            int col = i % 3;

            float base_x = col * (ItemWidth + mid_divide) + side_divide;
            float base_y = row * (ItemHeight + HeightDivide);

            float text_x = base_x + ItemWidth * 0.5f;
            // metrics.top is negative, so subtracting it puts the text's top edge, rather than its
            // baseline, 20 px below the icon.
            float text_y = base_y - metrics.top + ImageSize + 20;
            canvas.drawText(ClassName, text_x, text_y, text_paint);

            float img_x = base_x + (ItemWidth - ImageSize) / 2;
            float img_y = base_y;
            File img_file = new File(GlobalData.PicDir,"cls/" + ClassIDs.get(i) + ".jpg");

            // Any exception while decoding or drawing the icon is swallowed. The label is already
            // drawn, and the loop goes on to the next item.
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(img_file.getPath());
                // Only the 80x80 source region at the bitmap's top-left is used, scaled into the
                // ImageSize square.
                canvas.drawBitmap(bitmap
                        ,new Rect(0,0,80,80)
                        ,new RectF(img_x,img_y,img_x + ImageSize,img_y + ImageSize)
                        ,null);
            }
            catch (Exception e){}
        }
    }


    private int CanvasWidth;
    /**
     * The space left after three cells is split 0.2, 0.3, 0.3, 0.2 between the margins and gaps.
     * At density 1 and width 360, space is 120, side_divide 24 and mid_divide 36, so columns start
     * at x 24, 140 and 256.
     */
    public void SetWidth(int width)
    {
        CanvasWidth = width;
        space = CanvasWidth - ItemWidth * 3;
        side_divide = space * 0.2f;
        mid_divide = space * 0.3f;
    }


    /**
     * Class ID of the top-level category this grid belongs to; MainClassPage finds the grid by it
     * when attaching children.
     */
    private int ParentClass;
    public void SetParentClass(int parentClass)
    {
        ParentClass = parentClass;
    }



    /**
     * Kept index-aligned: AddClassName appends to both lists together, and onDraw and GetClassID
     * read them by the same index.
     */
    private ArrayList<Integer> ClassIDs = new ArrayList<>();
    private ArrayList<String> ClassNames = new ArrayList<>();
    public void AddClassName(String className, int classID)
    {
        ClassNames.add(className);
        ClassIDs.add(classID);
    }

    /**
     * Rows are rounded up. For example, 7 items need 3 rows, which is 330 px at density 1; 0 items
     * give 0.
     */
    public float GetHeight()
    {
        int len = ClassNames.size();

        int rows = len / 3;
        if (len % 3 != 0)
            rows++;

        return rows * (ItemHeight + HeightDivide);
    }


    public int GetParentClass()
    {
        return ParentClass;
    }


    // Returns the class ID of the item at the given point, or 0 if none is hit
    public int GetClassID(float x,float y)
    {
        // With the widths from SetWidth's example, x=150 gives x_num 1 and x_remain 10, which is
        // inside column 1. A point left of side_divide gives a negative remainder, because the int
        // cast truncates toward zero.
        int x_num = (int)((x - side_divide) / (ItemWidth + mid_divide));
        float x_remain = x - side_divide - x_num * (ItemWidth + mid_divide);
        // A point in the side margin or in the gap to the right of an item hits nothing.
        if (x_remain < 0 || x_remain > ItemWidth)
            return 0;

        int y_num = (int)(y / (ItemHeight + HeightDivide));
        float y_remain = y - y_num * (ItemHeight + HeightDivide);
        // Points in the vertical gap below a cell hit nothing.
        if (y_remain > ItemHeight)
            return 0;
        int index = y_num * 3 + x_num;

        // A cell position past the last item, for example index 4 with only 4 items, hits nothing.
        if (index + 1 > ClassNames.size())
            return 0;
        else
            return ClassIDs.get(index);
    }

}
